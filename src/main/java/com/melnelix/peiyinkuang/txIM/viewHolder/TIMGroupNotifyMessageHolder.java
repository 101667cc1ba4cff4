/*
 * Shows a group notification as a single text line holding the message title, with no click or
 * long-press action.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.message.TIMGroupNotifyMessageBean;

public class TIMGroupNotifyMessageHolder extends BaseTIMMessageHolder<TIMGroupNotifyMessageBean> {

    public TIMGroupNotifyMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        return R.layout.item_message_group_notify;
    }

    @Override
    public void bindView(TIMGroupNotifyMessageBean message, int position) {
        ViewHolder holder = new ViewHolder(itemView);
        // Only the title is shown. The enclosing class can read the private field tv because the
        // holder is nested inside it.
        holder.tv.setText(message.getTitle());
    }

    /**
     * Taps on the item have no action for this message.
     */
    @Override
    public void onItemClick(View view, TIMGroupNotifyMessageBean message) {
    }

    @Override
    public void onItemLongClick(View view, TIMGroupNotifyMessageBean message) {
    }

    public static class ViewHolder {
        private TextView tv;

        public ViewHolder(View rootView) {
            this.tv = rootView.findViewById(R.id.tv);
        }
    }
}
