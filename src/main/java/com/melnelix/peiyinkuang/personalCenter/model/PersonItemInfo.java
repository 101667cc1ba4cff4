/*
 * Holds the data for one row of the personal-center item list: a string id, a display name, an int
 * icon id, a new-message flag and a message count. The three constructors fill progressively more
 * fields. An item built with one of the shorter ones starts with isNewMessage false and
 * messageCount null until the setters run. The static string constants are keys for permission and
 * permission-tip entries; they sit beside the model but are not stored in it.
 */
package com.melnelix.peiyinkuang.personalCenter.model;

public class PersonItemInfo {
    public final static String AUDIT_DUB_PERMIT = "auditDubPermit";//是否允许审核配音
    public final static String AUDIT_DUB_PERMIT_TIPS = "auditDubPermitTips";//是否允许审核配音Tips
    public final static String TOP_HOT_DUB_PERMIT = "topHotDubPermit";//是否允许提交热门配音
    public final static String TOP_HOT_DUB_PERMIT_TIPS = "topHotDubPermitTips";//是否允许提交热门配音Tips
    public final static String COMMENT_DUB_PERMIT = "commentDubPermit";//是否允许审核评论
    public final static String COMMENT_DUB_PERMIT_TIPS = "commentDubPermitTips";//是否允许评论审核Tips

    private String itemId;
    private String itemName;
    private int iconId;
    private boolean isNewMessage;
    /**
     * Kept as text rather than a number, so it is shown as given. It stays null unless the
     * five-argument constructor or setMessageCount sets it.
     */
    private String messageCount;


    public PersonItemInfo(String itemId, String itemName, int iconId) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.iconId = iconId;
    }

    public PersonItemInfo(String itemId, String itemName, int iconId,boolean isNewMessage) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.iconId = iconId;
        this.isNewMessage = isNewMessage;
    }

    public PersonItemInfo(String itemId, String itemName, int iconId, boolean isNewMessage,String messageCount) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.iconId = iconId;
        this.isNewMessage = isNewMessage;
        this.messageCount = messageCount;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public boolean isNewMessage() {
        return isNewMessage;
    }

    public void setNewMessage(boolean newMessage) {
        isNewMessage = newMessage;
    }

    public String getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(String messageCount) {
        this.messageCount = messageCount;
    }
}
