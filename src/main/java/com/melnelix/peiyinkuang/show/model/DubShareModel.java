/*
 * A plain bean for dub share data, with one getter and one setter per field and no other logic.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * What a dub share carries: the dub, its video, its author and the sharing user's name.
 */
public class DubShareModel {

    /**
     * Every field stays null until its setter runs, and nothing is checked or derived. Code that
     * builds a share must fill in every value that is later read, and each value comes back
     * exactly as it was set.
     */
    private String dubId;
    private String videoName;
    private String userName;
    private String coverPath;
    private String headPicture;
    private String myName;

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }
}
