// Stand-in for the Tencent chat kit (TUIChat): a text message, with the message it replies to or quotes if any.
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

import org.json.JSONObject;

public class TextMessageBean extends TUIMessageBean {
    private String text;
    private String replyQuote;
    private String replyRootID;

    public String getText() {
        return text;
    }

    /** "sender: abstract" of the message replied to, or null. */
    public String getReplyQuote() {
        return replyQuote;
    }

    public String getReplyRootID() {
        return replyRootID;
    }

    @Override
    public String onGetDisplayString() {
        return text == null ? "" : text;
    }

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        text = message.getTextElem() == null ? "" : message.getTextElem().getText();
        String data = message.getCloudCustomData();
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject reply = new JSONObject(data).optJSONObject("messageReply");
                if (reply != null) {
                    replyQuote = reply.optString("messageSender") + ": " + reply.optString("messageAbstract");
                    replyRootID = reply.optString("messageRootID", null);
                }
            } catch (Exception ignored) {
                // not a reply
            }
        }
    }
}
