// Stand-in for the Tencent IM SDK (in-process IM on this device): the login user's conversation list, unread counts, drafts and pins.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMConversationManager {
    private final List<V2TIMConversationListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMConversationManager() {
    }

    public void addConversationListener(V2TIMConversationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeConversationListener(V2TIMConversationListener listener) {
        listeners.remove(listener);
    }

    void notifyChanged() {
        for (V2TIMConversationListener l : listeners) {
            // Listeners get no list of the changed conversations, whereas the Tencent IM SDK
            // passes them to onConversationChanged, so a listener here must fetch the list again.
            V2TIMManager.post(l::onConversationChanged);
        }
    }

    /** Pinned ones first, then the most recent; nextSeq is the index to start from. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (count <= 0 || nextSeq < 0) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "invalid parameters");
            return;
        }
        List<V2TIMConversation> all = new ArrayList<>();
        synchronized (im) {
            for (V2TIMConversation c : im.conversationsOf(login).values()) {
                all.add(c.copy());
            }
        }
        Collections.sort(all, (a, b) -> {
            if (a.pinned != b.pinned) {
                return a.pinned ? -1 : 1;
            }
            int byTime = Long.compare(b.orderKey(), a.orderKey());
            if (byTime != 0) {
                return byTime;
            }
            return Long.compare(b.lastMessage == null ? 0 : b.lastMessage.seq, a.lastMessage == null ? 0 : a.lastMessage.seq);
        });
        // Here nextSeq is a plain index into the sorted list, whereas the IM SDK's nextSeq is a
        // cursor that the caller passes back from the previous page; e.g. 25 conversations,
        // nextSeq 20 and count 10 give indexes 20 to 24, finished true and nextSeq 0.
        int from = (int) Math.min(nextSeq, all.size());
        int to = (int) Math.min((long) from + count, all.size());
        boolean finished = to >= all.size();
        V2TIMManager.succeed(callback, new V2TIMConversationResult(new ArrayList<>(all.subList(from, to)),
                finished ? 0 : to, finished));
    }

    /** An unknown id gives an empty conversation that is not kept. */
    public void getConversation(String conversationID, V2TIMValueCallback<V2TIMConversation> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (conversationID == null || conversationID.isEmpty()) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "conversationID is empty");
            return;
        }
        V2TIMConversation result;
        synchronized (im) {
            V2TIMConversation c = im.conversation(login, conversationID, false);
            result = c != null ? c.copy() : new V2TIMConversation(conversationID);
        }
        V2TIMManager.succeed(callback, result);
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        long total = 0;
        synchronized (im) {
            for (V2TIMConversation c : im.conversationsOf(login).values()) {
                total += c.unreadCount;
            }
        }
        V2TIMManager.succeed(callback, total);
    }

    /** An empty or null text removes the draft. */
    public void setConversationDraft(String conversationID, String draftText, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        boolean empty = draftText == null || draftText.isEmpty();
        synchronized (im) {
            V2TIMConversation c = im.conversation(login, conversationID, !empty);
            if (c != null) {
                c.draftText = empty ? null : draftText;
                c.draftTimestamp = empty ? 0 : System.currentTimeMillis() / 1000L;
            }
        }
        V2TIMManager.succeed(callback);
        notifyChanged();
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        synchronized (im) {
            V2TIMConversation c = im.conversation(login, conversationID, false);
            if (c == null) {
                V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "no such conversation");
                return;
            }
            c.pinned = isPinned;
        }
        V2TIMManager.succeed(callback);
        notifyChanged();
    }

    /** Removes the conversation and its messages from the login user's list. */
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        im.removeConversation(login, conversationID);
        V2TIMManager.succeed(callback);
        notifyChanged();
    }

    /** Clears the unread count and @-info of one conversation of the login user. */
    public void markConversationRead(String conversationID, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        String login = im.getLoginUser();
        if (login == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        boolean changed = false;
        synchronized (im) {
            V2TIMConversation c = im.conversation(login, conversationID, false);
            if (c != null && (c.unreadCount != 0 || !c.groupAtInfoList.isEmpty())) {
                c.unreadCount = 0;
                c.groupAtInfoList.clear();
                changed = true;
            }
        }
        V2TIMManager.succeed(callback);
        if (changed) {
            notifyChanged();
        }
    }
}
