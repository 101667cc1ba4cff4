// Stand-in for the Tencent IM SDK: one in-process IM on this device; login state, profiles and the message/conversation store live here in memory.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    /** Error codes the stand-in reports. */
    public static final int ERR_INVALID_PARAMETERS = 6017;
    public static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    public static final int ERR_SVR_MSG_REVOKE_DENIED = 20016;

    static final String C2C_PREFIX = "c2c_";
    static final String GROUP_PREFIX = "group_";

    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static Handler mainHandler;

    private final V2TIMMessageManager messageManager = new V2TIMMessageManager();
    private final V2TIMConversationManager conversationManager = new V2TIMConversationManager();
    private final V2TIMGroupManager groupManager = new V2TIMGroupManager();
    private final V2TIMOfflinePushManager offlinePushManager = new V2TIMOfflinePushManager();

    private String loginUser;
    private long messageSeq;

    /** owner user id -> conversation id -> conversation. */
    private final Map<String, Map<String, V2TIMConversation>> conversations = new HashMap<>();
    /** owner user id + "/" + conversation id -> messages, oldest first. */
    private final Map<String, List<V2TIMMessage>> messages = new HashMap<>();
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    /** owner user id -> peer or group id -> receive option. */
    final Map<String, Map<String, Integer>> c2cReceiveOpts = new HashMap<>();
    final Map<String, Map<String, Integer>> groupReceiveOpts = new HashMap<>();
    final Map<String, V2TIMGroupInfo> groups = new HashMap<>();
    final Map<String, LinkedHashMap<String, V2TIMGroupMemberFullInfo>> groupMembers = new HashMap<>();

    private V2TIMManager() {
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMMessageManager getMessageManager() {
        return INSTANCE.messageManager;
    }

    public static V2TIMConversationManager getConversationManager() {
        return INSTANCE.conversationManager;
    }

    public static V2TIMGroupManager getGroupManager() {
        return INSTANCE.groupManager;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return INSTANCE.offlinePushManager;
    }

    /** The signature is not checked: there is no server on this device to check it against. */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (TextUtils.isEmpty(userID)) {
            fail(callback, ERR_INVALID_PARAMETERS, "userID is empty");
            return;
        }
        synchronized (this) {
            loginUser = userID;
            profile(userID);
        }
        succeed(callback);
        conversationManager.notifyChanged();
    }

    public void logout(V2TIMCallback callback) {
        synchronized (this) {
            loginUser = null;
        }
        succeed(callback);
        conversationManager.notifyChanged();
    }

    public synchronized int getLoginStatus() {
        // This never returns V2TIM_STATUS_LOGINING, because login finishes at once here instead of
        // waiting on a server as the SDK does.
        return loginUser == null ? V2TIM_STATUS_LOGOUT : V2TIM_STATUS_LOGINED;
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        // No login is checked and no server is asked: an empty id is skipped and any other id gets
        // a new empty profile if none is kept.
        if (userIDList == null || userIDList.isEmpty()) {
            fail(callback, ERR_INVALID_PARAMETERS, "userIDList is empty");
            return;
        }
        List<V2TIMUserFullInfo> result = new ArrayList<>();
        synchronized (this) {
            for (String id : userIDList) {
                if (!TextUtils.isEmpty(id)) {
                    result.add(profile(id));
                }
            }
        }
        succeed(callback, result);
    }

    // ---- store, used by the managers of this package ----

    synchronized V2TIMUserFullInfo profile(String userID) {
        V2TIMUserFullInfo info = profiles.get(userID);
        if (info == null) {
            info = new V2TIMUserFullInfo();
            info.userID = userID;
            profiles.put(userID, info);
        }
        return info;
    }

    synchronized long nextMessageSeq() {
        return ++messageSeq;
    }

    /** The owner's conversations, created on first use. */
    synchronized Map<String, V2TIMConversation> conversationsOf(String owner) {
        Map<String, V2TIMConversation> map = conversations.get(owner);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(owner, map);
        }
        return map;
    }

    synchronized V2TIMConversation conversation(String owner, String conversationID, boolean create) {
        Map<String, V2TIMConversation> map = conversationsOf(owner);
        V2TIMConversation c = map.get(conversationID);
        if (c == null && create) {
            c = new V2TIMConversation(conversationID);
            if (c.getType() == V2TIMConversation.V2TIM_GROUP) {
                V2TIMGroupInfo g = groups.get(c.getGroupID());
                if (g != null) {
                    applyGroup(c, g);
                }
            } else {
                V2TIMUserFullInfo p = profile(c.getUserID());
                if (!TextUtils.isEmpty(p.nickName)) {
                    c.showName = p.nickName;
                }
                if (p.faceUrl != null) {
                    c.faceUrl = p.faceUrl;
                }
            }
            map.put(conversationID, c);
        }
        return c;
    }

    static void applyGroup(V2TIMConversation c, V2TIMGroupInfo g) {
        if (!TextUtils.isEmpty(g.groupName)) {
            c.showName = g.groupName;
        }
        if (g.faceUrl != null) {
            c.faceUrl = g.faceUrl;
        }
    }

    synchronized List<V2TIMMessage> messagesOf(String owner, String conversationID) {
        String key = owner + "/" + conversationID;
        List<V2TIMMessage> list = messages.get(key);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(key, list);
        }
        return list;
    }

    synchronized void removeConversation(String owner, String conversationID) {
        conversationsOf(owner).remove(conversationID);
        messages.remove(owner + "/" + conversationID);
    }

    synchronized V2TIMGroupInfo group(String groupID) {
        V2TIMGroupInfo g = groups.get(groupID);
        if (g == null) {
            g = new V2TIMGroupInfo();
            g.groupID = groupID;
            groups.put(groupID, g);
        }
        return g;
    }

    synchronized LinkedHashMap<String, V2TIMGroupMemberFullInfo> membersOf(String groupID) {
        LinkedHashMap<String, V2TIMGroupMemberFullInfo> map = groupMembers.get(groupID);
        if (map == null) {
            map = new LinkedHashMap<>();
            groupMembers.put(groupID, map);
        }
        return map;
    }

    synchronized void addMember(String groupID, String userID) {
        LinkedHashMap<String, V2TIMGroupMemberFullInfo> map = membersOf(groupID);
        if (!map.containsKey(userID)) {
            V2TIMUserFullInfo p = profile(userID);
            V2TIMGroupMemberFullInfo m = new V2TIMGroupMemberFullInfo();
            m.userID = userID;
            m.nickName = p.nickName;
            m.faceUrl = p.faceUrl;
            map.put(userID, m);
        }
    }

    static int option(Map<String, Map<String, Integer>> opts, String owner, String id) {
        Map<String, Integer> map = opts.get(owner);
        Integer opt = map == null ? null : map.get(id);
        return opt == null ? 0 : opt;
    }

    // ---- callbacks, delivered on the main thread as the SDK does ----

    static void post(Runnable r) {
        synchronized (V2TIMManager.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }

    static void succeed(V2TIMCallback cb) {
        if (cb != null) {
            post(cb::onSuccess);
        }
    }

    static void fail(V2TIMCallback cb, int code, String desc) {
        if (cb != null) {
            post(() -> cb.onError(code, desc));
        }
    }

    static <T> void succeed(V2TIMValueCallback<T> cb, T value) {
        if (cb != null) {
            post(() -> cb.onSuccess(value));
        }
    }

    static void fail(V2TIMValueCallback<?> cb, int code, String desc) {
        if (cb != null) {
            post(() -> cb.onError(code, desc));
        }
    }
}
