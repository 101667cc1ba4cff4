/*
 * Carries six strings for a shared user card, with sex and levelIcon also kept as text. The
 * setters fill a bean to be written out, and onParseDataMap fills one from a map keyed by the
 * field names.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A shared user card; gson writes it by these field names and onParseDataMap reads them back.
 */
public class TIMShareUserMessageBean extends BaseTIMMessageBean {

    private String userId;
    private String userName;
    private String signature;
    private String userPhoto;
    private String levelIcon;
    private String sex;

    public TIMShareUserMessageBean() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setLevelIcon(String levelIcon) {
        this.levelIcon = levelIcon;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Reassigns all six fields on each call with "" as the fallback, overwriting whatever the
     * setters put there before; the keys must stay equal to the field names.
     */
    @Override
    public void onParseDataMap(HashMap dataMap) {
        userId = GeneralUtils.getV(dataMap, "userId", "");
        userName = GeneralUtils.getV(dataMap, "userName", "");
        signature = GeneralUtils.getV(dataMap, "signature", "");
        userPhoto = GeneralUtils.getV(dataMap, "userPhoto", "");
        levelIcon = GeneralUtils.getV(dataMap, "levelIcon", "");
        sex = GeneralUtils.getV(dataMap, "sex", "");
    }

}
