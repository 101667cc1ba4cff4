// Stand-in for the Tencent chat kit (TUIChat): builds the preview of the message a reply or quote refers to.
package com.tencent.qcloud.tuikit.tuichat.util;

import android.text.TextUtils;

import com.tencent.qcloud.tuikit.tuichat.bean.ReplyPreviewBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageBuilder {
    public static ReplyPreviewBean buildReplyPreviewBean(TUIMessageBean message) {
        ReplyPreviewBean bean = new ReplyPreviewBean();
        String id = message.getV2TIMMessage() == null ? message.getId() : message.getV2TIMMessage().getMsgID();
        bean.setMessageID(id);
        String sender = !TextUtils.isEmpty(message.getNameCard()) ? message.getNameCard()
                : !TextUtils.isEmpty(message.getNickName()) ? message.getNickName() : message.getSender();
        bean.setMessageSender(sender);
        bean.setMessageAbstract(message.onGetDisplayString());
        bean.setMessageType(message.getMsgType());
        bean.setMessageTime(message.getMessageTime());
        String root = message instanceof TextMessageBean ? ((TextMessageBean) message).getReplyRootID() : null;
        bean.setMessageRootID(TextUtils.isEmpty(root) ? id : root);
        return bean;
    }

    /** The cloud custom data a reply carries: {"messageReply": {...}}. */
    public static String replyData(ReplyPreviewBean bean) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("messageID", bean.getMessageID());
            reply.put("messageAbstract", bean.getMessageAbstract());
            reply.put("messageSender", bean.getMessageSender());
            reply.put("messageType", bean.getMessageType());
            if (bean.getMessageRootID() != null) {
                reply.put("messageRootID", bean.getMessageRootID());
            }
            return new JSONObject().put("messageReply", reply).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
