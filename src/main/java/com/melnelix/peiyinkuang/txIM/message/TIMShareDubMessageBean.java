/*
 * Carries a shared dub entry as five Strings: an id, two names and two image paths. It is filled
 * either by one of the constructors or by onParseDataMap from a map, which afterwards hands the
 * inherited content field to setExtra.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

public class TIMShareDubMessageBean extends BaseTIMMessageBean {
    private String dubId;
    private String dubName;
    private String userName;
    private String userPhoto;
    private String dubPhoto;

    public TIMShareDubMessageBean() {
    }

    public TIMShareDubMessageBean(String dubId, String dubName, String userName, String userPhoto, String dubPhoto) {
        this.dubId = dubId;
        this.dubName = dubName;
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.dubPhoto = dubPhoto;
    }

    /**
     * Stores the first argument twice, in the inherited sysMsgTypeIden and businessID fields, so
     * both hold the same value; the five-argument constructor sets neither.
     */
    public TIMShareDubMessageBean(String sysMsgTypeIden, String dubId, String dubName, String userName, String userPhoto, String dubPhoto) {
        this.sysMsgTypeIden = sysMsgTypeIden;
        this.businessID = sysMsgTypeIden;
        this.dubId = dubId;
        this.dubName = dubName;
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.dubPhoto = dubPhoto;
    }

    public String getDubId() {
        return dubId;
    }

    public void setDubId(String dubId) {
        this.dubId = dubId;
    }

    public String getDubName() {
        return dubName;
    }

    public void setDubName(String dubName) {
        this.dubName = dubName;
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

    public String getDubPhoto() {
        return dubPhoto;
    }

    public void setDubPhoto(String dubPhoto) {
        this.dubPhoto = dubPhoto;
    }

    @Override
    public void onParseDataMap(HashMap map) {
        dubId = GeneralUtils.getV(map, "dubId", "");
        dubName = GeneralUtils.getV(map, "dubName", "");
        userName = GeneralUtils.getV(map, "userName", "");
        userPhoto = GeneralUtils.getV(map, "userPhoto", "");
        dubPhoto = GeneralUtils.getV(map, "dubPhoto", "");
        setExtra(content);
    }
}
