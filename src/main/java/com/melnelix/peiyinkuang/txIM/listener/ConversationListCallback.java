/*
 * Receives an IM conversation-list result, keeps only the conversations of one kind, and posts
 * them to a Handler. filterType V2TIM_C2C keeps one-to-one chats whose user is not a system user;
 * any other value keeps group chats. The filtered list goes out as the message object, with what
 * set to the caller's messageWhat and arg1 set to filterType. The Handler is held weakly, so the
 * result is dropped once its owner has been collected.
 */
package com.melnelix.peiyinkuang.txIM.listener;

import android.os.Handler;
import android.os.Message;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.melnelix.peiyinkuang.txIM.utils.TIMUserHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConversationListCallback implements V2TIMValueCallback {
    /**
     * Weak, so this callback does not keep the Handler's owner alive while the request is pending.
     */
    private WeakReference<Handler> handlerRef;
    /**
     * 1 个人消息  2 群组消息
     */
    private int filterType;
    /**
     * Used as Message.what, so one Handler can tell this result apart from its other messages.
     */
    private int messageWhat;

    //Weak reference Handler
    public ConversationListCallback(Handler handler, int filterType, int messageWhat) {
        this.handlerRef = new WeakReference<>(handler);
        this.filterType = filterType;
        this.messageWhat = messageWhat;
    }

    @Override
    public void onSuccess(Object o) {
        // The callback is raw-typed, so the result arrives as Object and is cast on the assumption
        // that it is a conversation page.
        V2TIMConversationResult conversationResult = (V2TIMConversationResult) o;
        dispatchConversations(conversationResult);
    }

    /**
     * Failures are ignored, so the Handler receives no message at all on error.
     */
    @Override
    public void onError(int code, String desc) {

    }

    public void dispatchConversations(V2TIMConversationResult result) {
        List<V2TIMConversation> conversations = new ArrayList<>();
        List<V2TIMConversation> src = result.getConversationList();
        for (V2TIMConversation v2TIMConversation : src) {
            int type = v2TIMConversation.getType();
            // filterType V2TIM_C2C keeps one-to-one chats minus system users. Any other value
            // keeps only group chats.
            if (filterType == V2TIMConversation.V2TIM_C2C) {
                if (type == V2TIMConversation.V2TIM_C2C) {
                    //剔除系统会话
                    if (!TIMUserHelpers.isSystemUser(v2TIMConversation.getUserID())) {
                        conversations.add(v2TIMConversation);
                    }
                }
            } else {
                if (type == V2TIMConversation.V2TIM_GROUP) {
                    conversations.add(v2TIMConversation);
                }
            }

        }
        // Filtering runs before this check, so the work is simply discarded if the Handler is
        // gone.
        if (handlerRef == null || handlerRef.get() == null) {
            return;
        }
        Handler handler = handlerRef.get();
        Message message = handler.obtainMessage(messageWhat, conversations);
        // arg1 carries the filter, so the receiver knows whether the list holds one-to-one or
        // group chats.
        message.arg1 = filterType;
        handler.sendMessage(message);
    }
}
