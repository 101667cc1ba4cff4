/*
 * Holds a user card to share as six strings that the constructor fixes and getters read back.
 * There are no checks, so any of them may be null.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * A user card to share: id, name, photo, signature, level icon and sex.
 */
public class SimpleUserInfo {

    private String userId;
    private String userName;
    private String userPhoto;
    private String signature;
    private String levelIcon;
    /**
     * Kept as a string exactly as passed; nothing in this class maps it to a meaning.
     */
    private String sex;

    public SimpleUserInfo(String userId, String userName, String userPhoto, String signature, String levelIcon, String sex) {
        this.userId = userId;
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.signature = signature;
        this.levelIcon = levelIcon;
        this.sex = sex;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getSignature() {
        return signature;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public String getSex() {
        return sex;
    }
}
