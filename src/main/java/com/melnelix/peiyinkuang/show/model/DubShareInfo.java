/*
 * Parcelable carrier of four strings (dub id, video name, video path, cover path) for sharing a
 * dub between Android components. writeToParcel writes the fields in a fixed order and the
 * protected Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.melnelix.peiyinkuang.show.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no no-argument constructor. It is built either from the four strings or from a Parcel.
 */
public class DubShareInfo implements Parcelable {
    private String dubId;
    private String videoName;
    private String videoPath;
    private String coverPath;

    /**
     * Stores the four strings as given, with no null or empty checks.
     */
    public DubShareInfo(String dubId, String videoName, String videoPath, String coverPath) {
        this.dubId = dubId;
        this.videoName = videoName;
        this.videoPath = videoPath;
        this.coverPath = coverPath;
    }

    /**
     * Android finds this public static field named CREATOR when unparcelling. Renaming it or
     * making it non-static breaks reading DubShareInfo from a Parcel.
     */
    public static final Creator<DubShareInfo> CREATOR = new Creator<DubShareInfo>() {
        @Override
        public DubShareInfo createFromParcel(Parcel source) {
            return new DubShareInfo(source);
        }

        @Override
        public DubShareInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects.
            return new DubShareInfo[size];
        }
    };

    public String getDubId() {
        return dubId;
    }

    public void setDubId(String dubId) {
        this.dubId = dubId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor. Adding a field
        // means adding it at the same position in both places.
        dest.writeString(this.dubId);
        dest.writeString(this.videoName);
        dest.writeString(this.videoPath);
        dest.writeString(this.coverPath);
    }

    /**
     * Reads the strings in the same order writeToParcel wrote them. A null written by writeString
     * reads back as null.
     */
    protected DubShareInfo(Parcel in) {
        this.dubId = in.readString();
        this.videoName = in.readString();
        this.videoPath = in.readString();
        this.coverPath = in.readString();
    }
}
