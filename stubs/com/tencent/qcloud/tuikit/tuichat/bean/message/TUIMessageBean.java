// Stand-in for the Tencent chat kit (TUIChat): a message as the chat list shows it; subclasses read their element or payload in onProcessMessage.
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

/**
 * Fields are transient: the project turns its own subclasses into JSON payloads with Gson, and
 * only their own fields belong there.
 */
public abstract class TUIMessageBean {
    private transient V2TIMMessage v2TIMMessage;
    private transient String id;
    private transient String extra;
    private transient int msgType;
    private transient long messageTime;

    /** Binds the bean to its message; the chat kit calls this before onProcessMessage. */
    public void setCommonAttribute(V2TIMMessage message) {
        v2TIMMessage = message;
        if (message != null) {
            msgType = message.getElemType();
            messageTime = message.getTimestamp();
        }
    }

    public String getId() {
        if (id != null) {
            return id;
        }
        return v2TIMMessage == null ? null : v2TIMMessage.getMsgID();
    }

    public void setId(String id) {
        this.id = id;
    }

    public V2TIMMessage getV2TIMMessage() {
        return v2TIMMessage;
    }

    /** The element type: 1 text, 2 custom, 3 image, 4 sound, 5 video, 6 file. */
    public int getMsgType() {
        return msgType;
    }

    /** Seconds since the epoch. */
    public long getMessageTime() {
        return messageTime;
    }

    public boolean isSelf() {
        return v2TIMMessage != null && v2TIMMessage.isSelf();
    }

    public boolean isGroup() {
        return v2TIMMessage != null && v2TIMMessage.getGroupID() != null;
    }

    public boolean isRevoked() {
        return v2TIMMessage != null && v2TIMMessage.getStatus() == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
    }

    public String getSender() {
        return v2TIMMessage == null ? null : v2TIMMessage.getSender();
    }

    public String getNameCard() {
        return v2TIMMessage == null ? null : v2TIMMessage.getNameCard();
    }

    public String getNickName() {
        return v2TIMMessage == null ? null : v2TIMMessage.getNickName();
    }

    public String getFaceUrl() {
        return v2TIMMessage == null ? null : v2TIMMessage.getFaceUrl();
    }

    public String getUserId() {
        return v2TIMMessage == null ? null : v2TIMMessage.getUserID();
    }

    public String getGroupId() {
        return v2TIMMessage == null ? null : v2TIMMessage.getGroupID();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** The short text shown for this message in lists and previews. */
    public abstract String onGetDisplayString();

    public abstract void onProcessMessage(V2TIMMessage v2TIMMessage);
}
