/*
 * Holds five user strings set once by the constructor; there are no setters, and userId and
 * signature have no getters, so those two are visible only through toString.
 */
package com.melnelix.peiyinkuang.music.model;

/**
 * @描述 音乐用户详情
 */
public class MusicUserInfo {

    private String userId;
    private String userName;
    private String levelIcon;
    private String headPicture;
    private String signature;

    public MusicUserInfo(String userId, String userName, String levelIcon, String headPicture, String signature) {
        this.userId = userId;
        this.userName = userName;
        this.levelIcon = levelIcon;
        this.headPicture = headPicture;
        this.signature = signature;
    }

    public String getUserName() {
        return userName;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    /**
     * A null field prints as the word null inside its quotes, for example signature='null'.
     */
    @Override
    public String toString() {
        return "MusicUserInfo{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", levelIcon='" + levelIcon + '\'' +
                ", headPicture='" + headPicture + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
