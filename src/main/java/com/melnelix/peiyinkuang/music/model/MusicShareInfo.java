/*
 * Mutable holder for seven string fields about a track and its user, filled through setters and
 * rendered as text by toString.
 */
package com.melnelix.peiyinkuang.music.model;

/**
 * @描述 用于实现分享的实体类
 */
public class MusicShareInfo {

    /**
     * No constructor is declared, so every field starts as null until its setter runs, and the
     * setters store whatever they get with no checks, so null or empty values pass straight
     * through.
     */
    private String musicId;
    private String musicName;
    private String singerName;
    private String userName;
    private String userPhoto;
    private String coverPath;
    private String nationality;

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    /**
     * Each field is printed between single quotes, so an unset field shows as the text null, for
     * example musicId='null', and an empty one as musicId=''.
     */
    @Override
    public String toString() {
        return "MusicShareInfo{" +
                "musicId='" + musicId + '\'' +
                ", musicName='" + musicName + '\'' +
                ", singerName='" + singerName + '\'' +
                ", userName='" + userName + '\'' +
                ", userPhoto='" + userPhoto + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", nationality='" + nationality + '\'' +
                '}';
    }
}
