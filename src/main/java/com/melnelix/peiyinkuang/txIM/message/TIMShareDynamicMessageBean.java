/*
 * Keeps five strings for a shared dynamic: its id, name and photo plus a user name and a user
 * photo, each with a getter and a setter. The setters fill a bean to be written out, and
 * onParseDataMap fills one from a received map.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A shared dynamic; gson writes it by these field names and onParseDataMap reads them back.
 */
public class TIMShareDynamicMessageBean extends BaseTIMMessageBean {

    private String dynamicId;
    private String dynamicName;
    private String dynamicPhoto;
    private String userName;
    private String userPhoto;

    public TIMShareDynamicMessageBean() {
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getDynamicName() {
        return dynamicName;
    }

    public void setDynamicName(String dynamicName) {
        this.dynamicName = dynamicName;
    }

    public String getDynamicPhoto() {
        return dynamicPhoto;
    }

    public void setDynamicPhoto(String dynamicPhoto) {
        this.dynamicPhoto = dynamicPhoto;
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

    /**
     * Keys repeat the field names exactly, matching the written form; every field is reassigned on
     * each call, with "" passed as the fallback for a missing key.
     */
    @Override
    public void onParseDataMap(HashMap dataMap) {
        dynamicId = GeneralUtils.getV(dataMap, "dynamicId", "");
        dynamicName = GeneralUtils.getV(dataMap, "dynamicName", "");
        dynamicPhoto = GeneralUtils.getV(dataMap, "dynamicPhoto", "");
        userName = GeneralUtils.getV(dataMap, "userName", "");
        userPhoto = GeneralUtils.getV(dataMap, "userPhoto", "");
    }

}
