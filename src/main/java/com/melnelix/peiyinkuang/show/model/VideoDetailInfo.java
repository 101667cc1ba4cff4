/*
 * Plain holder for video detail values, kept entirely as strings: ids, name, cover, description,
 * play path, two open flags and three membership values. The constructor and setVideoDetailInfo
 * fill the same eight core fields. The membership fields are set only through their own setters.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * Not Serializable, unlike the other detail and draft models near it, so it cannot be put into an
 * Intent as a Serializable extra as it is.
 */
public class VideoDetailInfo {

    /**
     * videoId is a String here, while the draft model stores its video id as an int, so moving
     * between them needs a conversion.
     */
    private String videoId;

    private String setId;

    private String videoName;

    private String coverPath;

    private String videoDesc;

    private String videoPath;

    /**
     * openListen and openDub are kept as raw strings and are never parsed into booleans in this
     * class.
     */
    private String openListen;

    private String openDub;
    //会员积分
    private String integralActivate;
    //是否是会员
    private String isActivate;
    //未开通会员提示
    private String activateText;


    /**
     * Leaves every field null.
     */
    public VideoDetailInfo() {
    }

    public VideoDetailInfo(String videoId, String setId, String videoName, String coverPath, String videoDesc, String videoPath, String openListen, String openDub) {
        this.videoId = videoId;
        this.setId = setId;
        this.videoName = videoName;
        this.coverPath = coverPath;
        this.videoDesc = videoDesc;
        this.videoPath = videoPath;
        this.openListen = openListen;
        this.openDub = openDub;
    }

    /**
     * Overwrites the same eight fields as the constructor, so one instance can be refilled in
     * place. It leaves integralActivate, isActivate and activateText untouched, so their old
     * values survive a refill.
     */
    public void setVideoDetailInfo(String videoId, String setId, String videoName, String coverPath, String videoDesc, String videoPath, String openListen, String openDub) {
        this.videoId = videoId;
        this.setId = setId;
        this.videoName = videoName;
        this.coverPath = coverPath;
        this.videoDesc = videoDesc;
        this.videoPath = videoPath;
        this.openListen = openListen;
        this.openDub = openDub;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public void setVideoDesc(String videoDesc) {
        this.videoDesc = videoDesc;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getOpenListen() {
        return openListen;
    }

    public void setOpenListen(String openListen) {
        this.openListen = openListen;
    }

    public String getOpenDub() {
        return openDub;
    }

    public void setOpenDub(String openDub) {
        this.openDub = openDub;
    }

    public String getIntegralActivate() {
        return integralActivate;
    }

    public void setIntegralActivate(String integralActivate) {
        this.integralActivate = integralActivate;
    }

    public String getIsActivate() {
        return isActivate;
    }

    /**
     * Named setIsActivate because the field is a String, not a boolean, so the usual setX bean
     * form for a boolean flag does not apply.
     */
    public void setIsActivate(String isActivate) {
        this.isActivate = isActivate;
    }

    public String getActivateText() {
        return activateText;
    }

    public void setActivateText(String activateText) {
        this.activateText = activateText;
    }
}
