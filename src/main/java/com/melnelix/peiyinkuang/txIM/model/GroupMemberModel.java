/*
 * Plain data holder for one group member, with getters and setters and no logic. Nothing here
 * computes letters, so whoever fills the list must set it before the list is sorted.
 */
package com.melnelix.peiyinkuang.txIM.model;

/**
 * A group member in the member lists, sorted by letters (the first pinyin letter of the name).
 */
public class GroupMemberModel {

    private String userId;
    private String name;
    private String headPicture;
    private String letters;
    private String state;
    private String sex;
    /**
     * ownerOrAdmin and me are separate flags, both false until set; the setters do not check them
     * against each other or against userId.
     */
    private boolean ownerOrAdmin;
    private boolean me;
    /**
     * A long that stays 0 until setLoginTime is called; this class does not fix its unit.
     */
    private long loginTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public String getLetters() {
        return letters;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public boolean isOwnerOrAdmin() {
        return ownerOrAdmin;
    }

    public void setOwnerOrAdmin(boolean ownerOrAdmin) {
        this.ownerOrAdmin = ownerOrAdmin;
    }

    public boolean isMe() {
        return me;
    }

    public void setMe(boolean me) {
        this.me = me;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
