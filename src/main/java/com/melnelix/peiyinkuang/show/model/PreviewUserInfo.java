/*
 * An immutable holder for the user in a preview card: the constructor sets all six values once,
 * and they are only read back. There are no checks, so any of them may be null.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * The user shown in a preview card: id, head picture, name, level icon, signature and remark.
 */
public class PreviewUserInfo {

    /**
     * There are no setters, so showing a different user means building a new instance.
     */
    private String userId;
    private String headPicture;
    private String userName;
    private String levelIcon;
    private String signature;
    private String desc;

    public PreviewUserInfo(String userId, String headPicture, String userName, String levelIcon, String signature, String desc) {
        this.userId = userId;
        this.headPicture = headPicture;
        this.userName = userName;
        this.levelIcon = levelIcon;
        this.signature = signature;
        this.desc = desc;
    }

    public String getUserId() {
        return userId;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public String getUserName() {
        return userName;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public String getSignature() {
        return signature;
    }

    public String getDesc() {
        return desc;
    }
}
