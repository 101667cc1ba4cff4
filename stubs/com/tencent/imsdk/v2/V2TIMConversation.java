// Stand-in for the Tencent IM SDK (in-process IM on this device): one conversation of the login user, with unread count, draft and @-info.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;
    public static final int V2TIM_GROUP = 2;

    final String conversationID;
    final int type;
    final String userID;
    final String groupID;
    String showName;
    String faceUrl = "";
    String draftText;
    long draftTimestamp;
    int unreadCount;
    boolean pinned;
    V2TIMMessage lastMessage;
    final List<V2TIMGroupAtInfo> groupAtInfoList = new ArrayList<>();

    V2TIMConversation(String conversationID) {
        this.conversationID = conversationID;
        if (conversationID.startsWith(V2TIMManager.GROUP_PREFIX)) {
            type = V2TIM_GROUP;
            groupID = conversationID.substring(V2TIMManager.GROUP_PREFIX.length());
            userID = null;
        } else {
            type = V2TIM_C2C;
            userID = conversationID.startsWith(V2TIMManager.C2C_PREFIX)
                    ? conversationID.substring(V2TIMManager.C2C_PREFIX.length()) : conversationID;
            groupID = null;
        }
        // The name starts as the group or user id, whereas the SDK's show name prefers the group
        // name for a group, and the friend remark, then the nickname, for a user.
        showName = type == V2TIM_GROUP ? groupID : userID;
    }

    /** A copy, so that what the caller holds does not change under it. */
    V2TIMConversation copy() {
        V2TIMConversation c = new V2TIMConversation(conversationID);
        c.showName = showName;
        c.faceUrl = faceUrl;
        c.draftText = draftText;
        c.draftTimestamp = draftTimestamp;
        c.unreadCount = unreadCount;
        c.pinned = pinned;
        c.lastMessage = lastMessage;
        c.groupAtInfoList.addAll(groupAtInfoList);
        return c;
    }

    long orderKey() {
        long t = lastMessage == null ? 0 : lastMessage.timestamp;
        return Math.max(t, draftTimestamp);
    }

    public String getConversationID() {
        return conversationID;
    }

    public int getType() {
        return type;
    }

    public String getUserID() {
        return userID;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getShowName() {
        return showName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getDraftText() {
        return draftText;
    }

    /** Seconds since the epoch; 0 without a draft. */
    public long getDraftTimestamp() {
        return draftTimestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isPinned() {
        return pinned;
    }

    public V2TIMMessage getLastMessage() {
        return lastMessage;
    }

    public List<V2TIMGroupAtInfo> getGroupAtInfoList() {
        return groupAtInfoList;
    }
}
