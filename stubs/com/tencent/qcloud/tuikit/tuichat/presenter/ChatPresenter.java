// Stand-in for the Tencent chat kit (TUIChat): loads one conversation's messages into the chat list, sends what is typed, keeps the draft and marks the conversation read while shown.
package com.tencent.qcloud.tuikit.tuichat.presenter;

import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.bean.ChatInfo;
import com.tencent.qcloud.tuikit.tuichat.bean.ReplyPreviewBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageAdapter;
import com.tencent.qcloud.tuikit.tuichat.util.ChatMessageBuilder;
import com.tencent.qcloud.tuikit.tuichat.util.ChatMessageParser;
import com.tencent.qcloud.tuikit.tuichat.util.TUIChatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ChatPresenter {
    protected ChatInfo chatInfo;
    private MessageAdapter adapter;
    private boolean chatFragmentShow;
    private boolean listening;
    /** Beans by message id, so a message keeps its bean across reloads. */
    private final Map<String, TUIMessageBean> beans = new HashMap<>();

    private final V2TIMConversationListener conversationListener = new V2TIMConversationListener() {
        @Override
        public void onConversationChanged() {
            loadMessages();
        }
    };

    public void initListener() {
        if (!listening) {
            V2TIMManager.getConversationManager().addConversationListener(conversationListener);
            listening = true;
        }
    }

    public void setMessageListAdapter(MessageAdapter adapter) {
        this.adapter = adapter;
        loadMessages();
    }

    public ChatInfo getChatInfo() {
        return chatInfo;
    }

    public void setChatFragmentShow(boolean show) {
        chatFragmentShow = show;
        if (show) {
            markRead();
        }
    }

    public boolean isChatFragmentShow() {
        return chatFragmentShow;
    }

    public boolean isGroup() {
        return chatInfo != null && chatInfo.getType() == ChatInfo.TYPE_GROUP;
    }

    public String getConversationId() {
        return chatInfo == null ? "" : TUIChatUtils.getConversationIdByUserId(chatInfo.getId(), isGroup());
    }

    /**
     * Each call fetches the conversation's history in one request and replaces the adapter's whole
     * list, and every conversation change repeats it; the public TUIChat presenter instead loads
     * history in pages and adds new messages as they arrive.
     */
    public void loadMessages() {
        String conversationId = getConversationId();
        if (adapter == null || conversationId.isEmpty()) {
            return;
        }
        V2TIMManager.getMessageManager().getHistoryMessageList(conversationId, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> messages) {
                if (!conversationId.equals(getConversationId()) || adapter == null) {
                    return;
                }
                List<TUIMessageBean> list = new ArrayList<>();
                for (V2TIMMessage m : messages) {
                    TUIMessageBean bean = beans.get(m.getMsgID());
                    if (bean == null) {
                        bean = ChatMessageParser.parse(m);
                        beans.put(m.getMsgID(), bean);
                    }
                    list.add(bean);
                }
                adapter.setDataSource(list);
                if (chatFragmentShow) {
                    markRead();
                }
            }

            @Override
            public void onError(int code, String desc) {
                if (adapter != null) {
                    adapter.setDataSource(new ArrayList<>());
                }
            }
        });
    }

    private void markRead() {
        String conversationId = getConversationId();
        if (!conversationId.isEmpty()) {
            V2TIMManager.getConversationManager().markConversationRead(conversationId, null);
        }
    }

    /** Sends text to this chat; atUserIds are the group members mentioned, reply the message answered (both may be null). */
    public void sendTextMessage(String text, List<String> atUserIds, ReplyPreviewBean reply, V2TIMSendCallback<V2TIMMessage> callback) {
        if (chatInfo == null) {
            return;
        }
        V2TIMMessage message = atUserIds != null && !atUserIds.isEmpty()
                ? V2TIMManager.getMessageManager().createTextAtMessage(text, atUserIds)
                : V2TIMManager.getMessageManager().createTextMessage(text);
        if (reply != null) {
            message.setCloudCustomData(ChatMessageBuilder.replyData(reply));
        }
        V2TIMManager.getMessageManager().sendMessage(message, isGroup() ? null : chatInfo.getId(),
                isGroup() ? chatInfo.getId() : null, 0, false, null, callback);
    }

    public void saveDraft(String text) {
        String conversationId = getConversationId();
        if (!conversationId.isEmpty() && V2TIMManager.getInstance().getLoginUser() != null) {
            V2TIMManager.getConversationManager().setConversationDraft(conversationId, text, null);
        }
    }

    public void exitChat() {
        if (listening) {
            V2TIMManager.getConversationManager().removeConversationListener(conversationListener);
            listening = false;
        }
        chatFragmentShow = false;
    }
}
