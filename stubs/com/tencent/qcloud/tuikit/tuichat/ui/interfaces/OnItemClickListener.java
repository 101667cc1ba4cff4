// Stand-in for the Tencent chat kit (TUIChat): clicks on a chat row (its body, the avatar, the "re-edit" of a revoked message).
package com.tencent.qcloud.tuikit.tuichat.ui.interfaces;

import android.view.View;

import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;

public interface OnItemClickListener {
    void onMessageLongClick(View view, int position, TUIMessageBean messageInfo);

    void onUserIconClick(View view, int position, TUIMessageBean messageInfo);

    void onUserIconLongClick(View view, int position, TUIMessageBean messageInfo);

    void onReEditRevokeMessage(View view, int position, TUIMessageBean messageInfo);

    default void onMessageClick(View view, int position, TUIMessageBean messageInfo) {
    }

    default void onTextSelected(View view, int position, TUIMessageBean messageInfo) {
    }
}
