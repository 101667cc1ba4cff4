/*
 * Carries seven strings for a shared music item: its id, name, singer and cover path plus a user
 * name, a user photo and nationality. The setters fill a bean to be written out, and
 * onParseDataMap fills one from a received map keyed by the field names.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A shared music; gson writes it by these field names and onParseDataMap reads them back.
 */
public class TIMShareMusicMessageBean extends BaseTIMMessageBean {

    private String musicId;
    private String musicName;
    private String singerName;
    private String coverPath;
    private String userName;
    private String userPhoto;
    private String nationality;

    public TIMShareMusicMessageBean() {
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    /**
     * All seven fields are reassigned on each call with "" passed as the fallback, so a map
     * lacking a key does not leave a value that was set earlier through a setter.
     */
    @Override
    public void onParseDataMap(HashMap dataMap) {
        musicId = GeneralUtils.getV(dataMap, "musicId", "");
        musicName = GeneralUtils.getV(dataMap, "musicName", "");
        singerName = GeneralUtils.getV(dataMap, "singerName", "");
        coverPath = GeneralUtils.getV(dataMap, "coverPath", "");
        userName = GeneralUtils.getV(dataMap, "userName", "");
        userPhoto = GeneralUtils.getV(dataMap, "userPhoto", "");
        nationality = GeneralUtils.getV(dataMap, "nationality", "");
    }

}
