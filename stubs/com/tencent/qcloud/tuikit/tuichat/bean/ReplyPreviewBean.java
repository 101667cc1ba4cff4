// Stand-in for the Tencent chat kit (TUIChat): the message a reply or quote refers to, as shown above the input.
package com.tencent.qcloud.tuikit.tuichat.bean;

public class ReplyPreviewBean {
    private String messageID;
    private String messageRootID;
    private String messageSender;
    private String messageAbstract;
    private int messageType;
    private long messageTime;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    /** The first message of the reply thread; null for a plain quote. */
    public String getMessageRootID() {
        return messageRootID;
    }

    public void setMessageRootID(String messageRootID) {
        this.messageRootID = messageRootID;
    }

    public String getMessageSender() {
        return messageSender;
    }

    public void setMessageSender(String messageSender) {
        this.messageSender = messageSender;
    }

    public String getMessageAbstract() {
        return messageAbstract;
    }

    public void setMessageAbstract(String messageAbstract) {
        this.messageAbstract = messageAbstract;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }
}
