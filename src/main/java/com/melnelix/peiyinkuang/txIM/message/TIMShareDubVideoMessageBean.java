/*
 * Keeps a video's id, name and photo; the fields are filled either by the setters or by
 * onParseDataMap, and the getters read them either way.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A shared dubbing video; gson writes it by these field names and onParseDataMap reads them back.
 */
public class TIMShareDubVideoMessageBean extends BaseTIMMessageBean {

    private String videoId;
    private String videoName;
    private String videoPhoto;

    public TIMShareDubVideoMessageBean() {
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoPhoto() {
        return videoPhoto;
    }

    public void setVideoPhoto(String videoPhoto) {
        this.videoPhoto = videoPhoto;
    }

    /**
     * Each key string equals its field name; renaming a field without changing its key here would
     * break reading back a bean written under the new name.
     */
    @Override
    public void onParseDataMap(HashMap dataMap) {
        videoId = GeneralUtils.getV(dataMap, "videoId", "");
        videoName = GeneralUtils.getV(dataMap, "videoName", "");
        videoPhoto = GeneralUtils.getV(dataMap, "videoPhoto", "");
    }

}
