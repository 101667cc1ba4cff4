// Stand-in for the Tencent chat kit's conversation module (TUIConversation): one row of the conversation list.
package com.tencent.qcloud.tuikit.tuiconversation.bean;

public class ConversationInfo {
    String id;
    String conversationId;
    String title;
    String iconUrl;
    boolean group;
    boolean top;
    int unRead;
    String lastMessageText;
    long lastMessageTime;
    String draftText;
    String atInfoText;

    public ConversationInfo(String id, String conversationId, String title, String iconUrl, boolean group, boolean top,
                            int unRead, String lastMessageText, long lastMessageTime, String draftText, String atInfoText) {
        this.id = id;
        this.conversationId = conversationId;
        this.title = title;
        this.iconUrl = iconUrl;
        this.group = group;
        this.top = top;
        this.unRead = unRead;
        this.lastMessageText = lastMessageText;
        this.lastMessageTime = lastMessageTime;
        this.draftText = draftText;
        this.atInfoText = atInfoText;
    }

    /** The user id (one-to-one) or the group id. */
    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isTop() {
        return top;
    }

    public int getUnRead() {
        return unRead;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    /** Seconds since the epoch. */
    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public String getDraftText() {
        return draftText;
    }

    /** "[有人@我]" / "[@所有人]" while the login user is mentioned and has not read it, else null. */
    public String getAtInfoText() {
        return atInfoText;
    }
}
