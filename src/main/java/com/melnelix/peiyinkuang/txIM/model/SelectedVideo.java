/*
 * Parcels a chosen video's six String fields: the id, file and mp4 paths, play count, name and
 * author. getVideoId is the only accessor with logic: it maps a null or empty id to "-1", while
 * the others return the stored value as is.
 */
package com.melnelix.peiyinkuang.txIM.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SelectedVideo implements Parcelable {
    private String videoId;
    private String filePath;
    private String mp4Path;
    private String playCount;
    private String videoName;
    private String author;

    public String getVideoId() {
        // TextUtils.isEmpty is true for both null and "", so setVideoId("") or an id never set
        // yields "-1"; an id of "0" is returned unchanged.
        return TextUtils.isEmpty(videoId) ? "-1" : videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPlayCount() {
        return playCount;
    }

    public void setPlayCount(String playCount) {
        this.playCount = playCount;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMp4Path() {
        return mp4Path;
    }

    public void setMp4Path(String mp4Path) {
        this.mp4Path = mp4Path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the raw videoId, not getVideoId(), so a missing id stays null or "" across the
        // parcel, and the "-1" substitution still happens on the receiving side. This order must
        // match the Parcel constructor.
        dest.writeString(this.videoId);
        dest.writeString(this.filePath);
        dest.writeString(this.mp4Path);
        dest.writeString(this.playCount);
        dest.writeString(this.videoName);
        dest.writeString(this.author);
    }

    public SelectedVideo() {
    }

    /**
     * Reads the six strings in the same order writeToParcel wrote them.
     */
    protected SelectedVideo(Parcel in) {
        this.videoId = in.readString();
        this.filePath = in.readString();
        this.mp4Path = in.readString();
        this.playCount = in.readString();
        this.videoName = in.readString();
        this.author = in.readString();
    }

    public static final Parcelable.Creator<SelectedVideo> CREATOR = new Parcelable.Creator<SelectedVideo>() {
        @Override
        public SelectedVideo createFromParcel(Parcel source) {
            return new SelectedVideo(source);
        }

        @Override
        public SelectedVideo[] newArray(int size) {
            return new SelectedVideo[size];
        }
    };
}
