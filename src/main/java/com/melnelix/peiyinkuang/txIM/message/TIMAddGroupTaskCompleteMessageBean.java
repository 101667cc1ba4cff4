/*
 * Holds six text fields that describe a finished group task and fills them only in onParseDataMap,
 * from a map keyed by the field names. The getters just return them, so every field stays null
 * until onParseDataMap has run.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A member finished a group task: the dub made for it and who made it.
 */
public class TIMAddGroupTaskCompleteMessageBean extends BaseTIMMessageBean {

    private String dubId;
    private String videoName;
    private String coverPath;
    private String fromUserId;
    private String fromUserName;
    private String fromHeadPicture;

    public TIMAddGroupTaskCompleteMessageBean() {
    }

    public String getDubId() {
        return dubId;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    /**
     * Passes "" as the fallback for each key, so a key missing from the map is left to
     * GeneralUtils.getV rather than checked here; each call overwrites all six fields.
     */
    @Override
    public void onParseDataMap(HashMap dataMap) {
        dubId = GeneralUtils.getV(dataMap, "dubId", "");
        videoName = GeneralUtils.getV(dataMap, "videoName", "");
        coverPath = GeneralUtils.getV(dataMap, "coverPath", "");
        fromUserId = GeneralUtils.getV(dataMap, "fromUserId", "");
        fromUserName = GeneralUtils.getV(dataMap, "fromUserName", "");
        fromHeadPicture = GeneralUtils.getV(dataMap, "fromHeadPicture", "");
    }

}
