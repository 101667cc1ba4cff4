// Stand-in for the Tencent IM SDK (in-process IM on this device): creates, sends, keeps, deletes and revokes messages and holds receive options.
package com.tencent.imsdk.v2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMMessageManager {
    /** Put in the @-list of a group message to mention every member. */
    public static final String AT_ALL_TAG = "__kImSDK_AtAllMembers__";

    private final List<V2TIMAdvancedMsgListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMMessageManager() {
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.remove(listener);
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM;
        m.customElem = new V2TIMCustomElem(data);
        return m;
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage m = new V2TIMMessage();
        m.elemType = V2TIMMessage.V2TIM_ELEM_TYPE_TEXT;
        m.textElem = new V2TIMTextElem(text);
        return m;
    }

    public V2TIMMessage createTextAtMessage(String text, List<String> atUserList) {
        V2TIMMessage m = createTextMessage(text);
        if (atUserList != null) {
            m.groupAtUserList.addAll(atUserList);
        }
        return m;
    }

    /**
     * Sends to one user (receiver) or to a group (groupID). The message is kept in the sender's
     * conversation and in each recipient's conversation (unread there); recipients that set
     * receive option 1 do not get it. Returns the message id.
     */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority,
                              boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                              V2TIMSendCallback<V2TIMMessage> callback) {
        // onlineUserOnly and offlinePushInfo are not used here, whereas in the SDK an online-only
        // message is neither stored nor counted as unread, and the push info shapes the offline
        // notification.
        V2TIMManager im = V2TIMManager.getInstance();
        if (message == null || TextUtils.isEmpty(receiver) == TextUtils.isEmpty(groupID)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "a message needs one receiver or one group");
            return null;
        }
        String login = im.getLoginUser();
        if (login == null) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        boolean toLoginUser = false;
        synchronized (im) {
            V2TIMUserFullInfo me = im.profile(login);
            message.seq = im.nextMessageSeq();
            message.msgID = login + "-" + System.currentTimeMillis() + "-" + message.seq;
            message.sender = login;
            message.nickName = me.nickName;
            message.faceUrl = me.faceUrl;
            message.timestamp = System.currentTimeMillis() / 1000L;
            message.receiver = TextUtils.isEmpty(receiver) ? null : receiver;
            message.groupID = TextUtils.isEmpty(groupID) ? null : groupID;
            message.priority = priority;
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;

            Set<String> owners = new LinkedHashSet<>();
            owners.add(login);
            if (message.receiver != null) {
                owners.add(message.receiver);
            } else {
                // A sender who is not a member is added to the group here, whereas the SDK rejects
                // a group message from a non-member.
                im.addMember(groupID, login);
                owners.addAll(im.membersOf(groupID).keySet());
            }
            long seq = 0;
            for (String owner : owners) {
                boolean isSender = owner.equals(login);
                String conversationID;
                if (message.receiver != null) {
                    String peer = isSender ? message.receiver : login;
                    if (!isSender && V2TIMManager.option(im.c2cReceiveOpts, owner, peer) == 1) {
                        continue;
                    }
                    conversationID = V2TIMManager.C2C_PREFIX + peer;
                } else {
                    if (!isSender && V2TIMManager.option(im.groupReceiveOpts, owner, groupID) == 1) {
                        continue;
                    }
                    conversationID = V2TIMManager.GROUP_PREFIX + groupID;
                }
                List<V2TIMMessage> list = im.messagesOf(owner, conversationID);
                list.add(message);
                seq = list.size();
                V2TIMConversation c = im.conversation(owner, conversationID, true);
                c.lastMessage = message;
                if (!isSender) {
                    c.unreadCount++;
                    if (message.groupAtUserList.contains(owner) || message.groupAtUserList.contains(AT_ALL_TAG)) {
                        V2TIMGroupAtInfo at = new V2TIMGroupAtInfo();
                        at.seq = seq;
                        // When both the owner and everyone are mentioned, this gives 1, whereas
                        // the SDK reports 3 for that case.
                        at.atType = message.groupAtUserList.contains(owner) ? 1 : 2;
                        c.groupAtInfoList.add(at);
                    }
                }
                if (!isSender && owner.equals(login)) {
                    toLoginUser = true;
                }
            }
        }
        V2TIMManager.succeed(callback, message);
        im.getConversationManager().notifyChanged();
        if (toLoginUser) {
            for (V2TIMAdvancedMsgListener l : listeners) {
                V2TIMManager.post(() -> l.onRecvNewMessage(message));
            }
        }
        return message.msgID;
    }

    /** Removes the messages from the login user's conversations. */
    public void deleteMessages(List<V2TIMMessage> messages, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (messages == null || messages.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "no messages");
            return;
        }
        synchronized (im) {
            for (V2TIMMessage m : messages) {
                if (m == null || m.msgID == null) {
                    continue;
                }
                String conversationID = conversationIdOf(m);
                List<V2TIMMessage> list = im.messagesOf(login, conversationID);
                for (Iterator<V2TIMMessage> it = list.iterator(); it.hasNext(); ) {
                    if (m.msgID.equals(it.next().msgID)) {
                        it.remove();
                    }
                }
                V2TIMConversation c = im.conversation(login, conversationID, false);
                if (c != null) {
                    c.lastMessage = list.isEmpty() ? null : list.get(list.size() - 1);
                }
            }
        }
        V2TIMManager.succeed(callback);
        im.getConversationManager().notifyChanged();
    }

    /** Only the sender may revoke; the message stays in place, marked revoked, for every party. */
    public void revokeMessage(V2TIMMessage message, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        if (message == null || message.msgID == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "no message");
            return;
        }
        // Only the sender passes this check and no time limit applies, whereas the SDK also lets
        // group owners and admins revoke, and its server refuses once a set period has passed.
        if (!message.isSelf()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SVR_MSG_REVOKE_DENIED, "only the sender can revoke");
            return;
        }
        synchronized (im) {
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
        }
        V2TIMManager.succeed(callback);
        im.getConversationManager().notifyChanged();
        for (V2TIMAdvancedMsgListener l : listeners) {
            V2TIMManager.post(() -> l.onRecvMessageRevoked(message.msgID));
        }
    }

    /** The login user's messages of one conversation, oldest first. */
    public void getHistoryMessageList(String conversationID, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        // The whole conversation comes back in one call, whereas the SDK's history getters take a
        // count and an anchor message to fetch it page by page.
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMMessage> copy;
        synchronized (im) {
            copy = new ArrayList<>(im.messagesOf(login, conversationID));
        }
        V2TIMManager.succeed(callback, copy);
    }

    public void getC2CReceiveMessageOpt(List<String> userIDList, V2TIMValueCallback<List<V2TIMReceiveMessageOptInfo>> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (userIDList == null || userIDList.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "userIDList is empty");
            return;
        }
        List<V2TIMReceiveMessageOptInfo> result = new ArrayList<>();
        synchronized (im) {
            for (String id : userIDList) {
                result.add(new V2TIMReceiveMessageOptInfo(id, V2TIMManager.option(im.c2cReceiveOpts, login, id)));
            }
        }
        V2TIMManager.succeed(callback, result);
    }

    /** opt: 0 receive, 1 do not receive, 2 receive without notice. */
    public void setC2CReceiveMessageOpt(List<String> userIDList, int opt, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (userIDList == null || userIDList.isEmpty() || opt < 0 || opt > 2) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid parameters");
            return;
        }
        synchronized (im) {
            for (String id : userIDList) {
                optionsOf(im.c2cReceiveOpts, login).put(id, opt);
            }
        }
        V2TIMManager.succeed(callback);
    }

    public void setGroupReceiveMessageOpt(String groupID, int opt, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (TextUtils.isEmpty(groupID) || opt < 0 || opt > 2) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid parameters");
            return;
        }
        synchronized (im) {
            optionsOf(im.groupReceiveOpts, login).put(groupID, opt);
        }
        V2TIMManager.succeed(callback);
    }

    private static Map<String, Integer> optionsOf(Map<String, Map<String, Integer>> opts, String owner) {
        Map<String, Integer> map = opts.get(owner);
        if (map == null) {
            map = new HashMap<>();
            opts.put(owner, map);
        }
        return map;
    }

    /** The conversation id of a message as the login user sees it. */
    static String conversationIdOf(V2TIMMessage m) {
        if (m.groupID != null) {
            return V2TIMManager.GROUP_PREFIX + m.groupID;
        }
        return V2TIMManager.C2C_PREFIX + m.getUserID();
    }
}
