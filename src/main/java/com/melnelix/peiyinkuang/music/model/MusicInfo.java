/*
 * Carries one track between components as a Parcelable. The play-list index is the only field that
 * can change after creation.
 */
package com.melnelix.peiyinkuang.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music to play: id, name, cover, audio URL and its position in the play list.
 */
public class MusicInfo implements Parcelable {

    private String musicId;
    private String musicName;
    private String coverPath;
    private String musicPath;
    /**
     * Index of this track in the play list; it is the only field with a setter, so the same object
     * can be moved without being rebuilt.
     */
    private int currentPosition;

    public MusicInfo(String musicId, String musicName, String coverPath, String musicPath, int currentPosition) {
        this.musicId = musicId;
        this.musicName = musicName;
        this.coverPath = coverPath;
        this.musicPath = musicPath;
        this.currentPosition = currentPosition;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Reads in the exact order writeToParcel writes: four strings, then the int. Changing one side
     * alone would shift every later field.
     */
    protected MusicInfo(Parcel in) {
        musicId = in.readString();
        musicName = in.readString();
        coverPath = in.readString();
        musicPath = in.readString();
        currentPosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(musicId);
        dest.writeString(musicName);
        dest.writeString(coverPath);
        dest.writeString(musicPath);
        dest.writeInt(currentPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static field to rebuild MusicInfo objects and arrays from a Parcel.
     */
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

}
