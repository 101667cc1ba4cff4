/*
 * Custom message for a follow notice that carries the sender's id, name and avatar. The fields are
 * read from the payload map by the base class's parsing, or can be set directly through the
 * constructor.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

public class TIMAddAttentionMessageBean extends BaseTIMMessageBean {
    private String fromUserId;
    private String fromUserName;
    private String fromHeadPicture;

    public TIMAddAttentionMessageBean() {
    }

    /**
     * Builds the bean directly without parsing; content and the other base fields stay unset.
     */
    public TIMAddAttentionMessageBean(String fromUserId, String fromUserName, String fromHeadPicture) {

        this.fromUserId = fromUserId;
        this.fromUserName = fromUserName;
        this.fromHeadPicture = fromHeadPicture;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public void setFromHeadPicture(String fromHeadPicture) {
        this.fromHeadPicture = fromHeadPicture;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        this.fromUserId = GeneralUtils.getV(dataMap, "fromUserId", "");
        this.fromUserName = GeneralUtils.getV(dataMap, "fromUserName", "");
        this.fromHeadPicture = GeneralUtils.getV(dataMap, "fromHeadPicture", "");
    }
}
