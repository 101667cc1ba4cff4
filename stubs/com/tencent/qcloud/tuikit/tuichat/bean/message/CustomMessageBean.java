// Stand-in for the Tencent chat kit (TUIChat): a custom message whose business id no registered bean handles; shows its payload's text.
package com.tencent.qcloud.tuikit.tuichat.bean.message;

import com.tencent.imsdk.v2.V2TIMMessage;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class CustomMessageBean extends TUIMessageBean {
    private String displayText;

    @Override
    public String onGetDisplayString() {
        return displayText == null ? "[自定义消息]" : displayText;
    }

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        if (message.getCustomElem() == null || message.getCustomElem().getData() == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(message.getCustomElem().getData(), StandardCharsets.UTF_8));
            String text = json.optString("content", json.optString("title", ""));
            displayText = text.isEmpty() ? null : text;
        } catch (Exception ignored) {
            // payload is not JSON: the placeholder is shown
        }
    }
}
