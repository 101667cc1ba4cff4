/*
 * Holds a comment invitation's four text fields, an int messageType and a long currentTime, set
 * only by onParseDataMap from a map keyed by the field names and read back through the getters;
 * before that call the strings are null and the numbers 0.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * An invitation to comment on a dub.
 */
public class TIMDubInvitationToCommentMessageBean extends BaseTIMMessageBean {

    private String title;
    private String dubId;
    private String logId;
    private String fromHeadPicture;
    private int messageType;
    private long currentTime;

    public TIMDubInvitationToCommentMessageBean() {
    }

    public String getTitle() {
        return title;
    }

    public String getDubId() {
        return dubId;
    }

    public String getLogId() {
        return logId;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        title = GeneralUtils.getV(dataMap, "title", "");
        dubId = GeneralUtils.getV(dataMap, "dubId", "");
        logId = GeneralUtils.getV(dataMap, "logId", "");
        fromHeadPicture = GeneralUtils.getV(dataMap, "fromHeadPicture", "");
        // Fallbacks match each field's type: 0 for the int messageType and 0L for the long
        // currentTime, against "" for the strings.
        messageType = GeneralUtils.getV(dataMap, "messageType", 0);
        currentTime = GeneralUtils.getV(dataMap, "currentTime", 0L);
    }

}
