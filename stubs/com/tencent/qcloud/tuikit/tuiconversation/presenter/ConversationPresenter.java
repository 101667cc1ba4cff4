// Stand-in for the Tencent chat kit's conversation module (TUIConversation): loads the login user's conversations into the list, pins and deletes them, follows changes.
package com.tencent.qcloud.tuikit.tuiconversation.presenter;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMGroupAtInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.util.ChatMessageParser;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.ui.view.ConversationListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationPresenter {
    private static final int PAGE = 100;

    private ConversationListAdapter adapter;
    private boolean listening;
    private final List<ConversationInfo> loaded = new ArrayList<>();

    private final V2TIMConversationListener conversationListener = new V2TIMConversationListener() {
        @Override
        public void onConversationChanged() {
            loadConversation(0);
        }
    };

    public void setConversationListener() {
        if (!listening) {
            V2TIMManager.getConversationManager().addConversationListener(conversationListener);
            listening = true;
        }
    }

    public void removeConversationListener() {
        V2TIMManager.getConversationManager().removeConversationListener(conversationListener);
        listening = false;
    }

    public void setAdapter(ConversationListAdapter adapter) {
        this.adapter = adapter;
    }

    /** nextSeq 0 reloads from the top; the following pages are loaded one after another. */
    public void loadConversation(long nextSeq) {
        if (V2TIMManager.getInstance().getLoginUser() == null) {
            return;
        }
        V2TIMManager.getConversationManager().getConversationList(nextSeq, PAGE, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult result) {
                if (nextSeq == 0) {
                    loaded.clear();
                }
                for (V2TIMConversation c : result.getConversationList()) {
                    loaded.add(toInfo(c));
                }
                if (!result.isFinished()) {
                    loadConversation(result.getNextSeq());
                } else if (adapter != null) {
                    adapter.setDataSource(new ArrayList<>(loaded));
                }
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    public void clearConversation() {
        loaded.clear();
        if (adapter != null) {
            adapter.setDataSource(new ArrayList<>());
        }
    }

    /** Pins an unpinned conversation and unpins a pinned one. */
    public void setConversationTop(ConversationInfo info, TUICallback callback) {
        V2TIMManager.getConversationManager().pinConversation(info.getConversationId(), !info.isTop(), wrap(callback));
    }

    public void deleteConversation(ConversationInfo info) {
        V2TIMManager.getConversationManager().deleteConversation(info.getConversationId(), null);
    }

    private static ConversationInfo toInfo(V2TIMConversation c) {
        boolean group = c.getType() == V2TIMConversation.V2TIM_GROUP;
        V2TIMMessage last = c.getLastMessage();
        String text = "";
        long time = c.getDraftTimestamp();
        if (last != null) {
            time = Math.max(time, last.getTimestamp());
            if (last.getStatus() == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) {
                text = (last.isSelf() ? "你" : name(last)) + "撤回了一条消息";
            } else {
                TUIMessageBean bean = ChatMessageParser.parse(last);
                text = bean.onGetDisplayString();
                if (group && !last.isSelf()) {
                    text = name(last) + ": " + text;
                }
            }
        }
        String atText = null;
        for (V2TIMGroupAtInfo at : c.getGroupAtInfoList()) {
            atText = at.getAtType() == 1 ? "[有人@我]" : (atText == null ? "[@所有人]" : atText);
        }
        return new ConversationInfo(group ? c.getGroupID() : c.getUserID(), c.getConversationID(), c.getShowName(),
                c.getFaceUrl(), group, c.isPinned(), c.getUnreadCount(), text, time, c.getDraftText(), atText);
    }

    private static String name(V2TIMMessage m) {
        return m.getNickName() != null && !m.getNickName().isEmpty() ? m.getNickName() : m.getSender();
    }

    private static V2TIMCallback wrap(TUICallback callback) {
        if (callback == null) {
            return null;
        }
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        };
    }
}
