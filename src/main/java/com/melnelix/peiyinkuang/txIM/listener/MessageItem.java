/*
 * Holds a chat message bean together with the list position it was given; only the message is
 * exposed through a getter.
 */
package com.melnelix.peiyinkuang.txIM.listener;

import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;

public class MessageItem {
    private int position;
    private TUIMessageBean message;

    public MessageItem(TUIMessageBean message, int position) {
        this.message = message;
        this.position = position;
    }

    public TUIMessageBean getMessage() {
        return message;
    }

}
