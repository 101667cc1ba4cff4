// Stand-in for the Tencent IM SDK (in-process IM on this device): groups' profiles and member lists, kept in memory.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupManager {
    private static final int MEMBER_PAGE = 100;

    V2TIMGroupManager() {
    }

    /** Puts the login user in the group's member list. */
    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (TextUtils.isEmpty(groupID)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "groupID is empty");
            return;
        }
        // The group is created if it is unknown, the join always succeeds and message is not used,
        // whereas the SDK fails for a group that does not exist and may need approval.
        synchronized (im) {
            im.group(groupID);
            im.addMember(groupID, login);
        }
        V2TIMManager.succeed(callback);
    }

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (groupIDList == null || groupIDList.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "groupIDList is empty");
            return;
        }
        List<V2TIMGroupInfoResult> result = new ArrayList<>();
        synchronized (im) {
            for (String id : groupIDList) {
                // An unknown id gives a new empty group with result code 0, whereas the SDK
                // reports a failing result code for that group.
                V2TIMGroupInfo info = im.group(id).copy();
                info.recvOpt = V2TIMManager.option(im.groupReceiveOpts, login, id);
                result.add(new V2TIMGroupInfoResult(info));
            }
        }
        V2TIMManager.succeed(callback, result);
    }

    /** Sets the fields given (not null) on the kept profile of info's group. */
    public void setGroupInfo(V2TIMGroupInfo info, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (info == null || TextUtils.isEmpty(info.groupID)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "groupID is empty");
            return;
        }
        // No role or membership is checked before the profile changes, whereas the SDK lets only
        // members with permission edit a group's profile.
        synchronized (im) {
            V2TIMGroupInfo g = im.group(info.groupID);
            if (info.groupName != null) {
                g.groupName = info.groupName;
            }
            if (info.introduction != null) {
                g.introduction = info.introduction;
            }
            if (info.faceUrl != null) {
                g.faceUrl = info.faceUrl;
            }
            String conversationID = V2TIMManager.GROUP_PREFIX + info.groupID;
            for (String member : im.membersOf(info.groupID).keySet()) {
                V2TIMConversation c = im.conversation(member, conversationID, false);
                if (c != null) {
                    V2TIMManager.applyGroup(c, g);
                }
            }
        }
        V2TIMManager.succeed(callback);
        im.getConversationManager().notifyChanged();
    }

    /** filter is not used (every member counts); nextSeq is the index to start from, 0 after the last page. */
    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        if (im.getLoginUser() == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (TextUtils.isEmpty(groupID)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "groupID is empty");
            return;
        }
        List<V2TIMGroupMemberFullInfo> all = new ArrayList<>();
        synchronized (im) {
            for (V2TIMGroupMemberFullInfo m : im.membersOf(groupID).values()) {
                all.add(m.copy());
            }
        }
        int from = (int) Math.min(Math.max(nextSeq, 0), all.size());
        int to = Math.min(from + MEMBER_PAGE, all.size());
        V2TIMManager.succeed(callback, new V2TIMGroupMemberInfoResult(new ArrayList<>(all.subList(from, to)),
                to >= all.size() ? 0 : to));
    }
}
