/*
 * Lets each custom message type plug into the chat library's MessageContentHolder through three
 * typed hooks. On each bind, layoutVariableViews stores the position and the item view's context.
 * When the content frame is a MaxWidthFrameLayout, it sets the max width of that frame and of
 * msgArea to 0. It then calls bindView and wires click and long click on the content frame to
 * onItemClick and onItemLongClick with the same message.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.content.Context;
import android.view.View;

import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthFrameLayout;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthLinearLayout;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.MessageContentHolder;

public abstract class BaseTIMMessageHolder<K extends TUIMessageBean> extends MessageContentHolder {

    private Context context;
    private int position;

    public BaseTIMMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void layoutVariableViews(TUIMessageBean msg, int position) {
        this.position = position;
        context = itemView.getContext();
        // 取消内容区域的最大宽度限制
        if (msgContentFrame instanceof MaxWidthFrameLayout) {
            ((MaxWidthFrameLayout) msgContentFrame).setMaxWidthPx(0);
            ((MaxWidthLinearLayout) msgArea).setMaxWidthPx(0);
        }
        // The cast to K is unchecked, so a subclass must only be given messages of its own K type.
        bindView((K) msg, position);
        msgContentFrame.setOnClickListener(v -> onItemClick(v, (K) msg));
        msgContentFrame.setOnLongClickListener(v -> {
            onItemLongClick(v, (K) msg);
            // Returning true consumes the long press, even for subclasses whose onItemLongClick is
            // empty.
            return true;
        });

    }

    public int getDataPosition() {
        return position;
    }

    /**
     * Holds null until layoutVariableViews first runs. By the time the click listeners exist it is
     * set.
     */
    public Context getContext() {
        return context;
    }

    public abstract void bindView(K msg, int position);

    public abstract void onItemClick(View itemView, K msg);

    public abstract void onItemLongClick(View itemView, K msg);
}
