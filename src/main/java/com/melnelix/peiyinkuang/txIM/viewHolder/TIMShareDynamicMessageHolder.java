/*
 * Renders a shared dynamic post in the layout_share_dub_message bubble by reusing
 * TIMShareDubJoinMessageHolder.ViewHolder. A tap opens DynamicDetailActivity for the post's
 * numeric id, and a long click goes to TIMSendMessageUtils.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDynamicMessageBean;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

public class TIMShareDynamicMessageHolder extends BaseTIMMessageHolder<TIMShareDynamicMessageBean> {
    public TIMShareDynamicMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(TIMShareDynamicMessageBean data, int position) {
        // This file has no holder of its own, so it borrows the join-invite holder's public one,
        // which matches the same layout.
        TIMShareDubJoinMessageHolder.ViewHolder viewHolder = new TIMShareDubJoinMessageHolder.ViewHolder(itemView);
        if (data.isSelf()) {
            viewHolder.fl_message_bg.setBackgroundResource(R.drawable.bg_radius5_blue_006fff);
            viewHolder.ll_content_bg.setBackgroundResource(R.drawable.bg_radius5_white);
        } else {
            // Unlike the dub holders, other people's messages here use bg_radius5_white for the
            // outer bubble.
            viewHolder.fl_message_bg.setBackgroundResource(R.drawable.bg_radius5_white);
            viewHolder.ll_content_bg.setBackgroundResource(R.drawable.bg_radius5_gray_f6f6f8);
        }

        viewHolder.tv_content.setText(data.getDynamicName());
        GlobalUtil.imageLoad(viewHolder.iv_photo,  "https://media.example"+data.getDynamicPhoto());
        viewHolder.tv_title.setText(String.format("%s的碎片动态", data.getUserName()));
        viewHolder.iv_type.setImageResource(R.mipmap.icon_dynamic_small);
        // The play icon is hidden with INVISIBLE rather than GONE, so it still takes up its space
        // in the layout.
        viewHolder.iv_play.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(View view, TIMShareDynamicMessageBean data) {
        // The dynamic id is parsed as an int, so a null or non-numeric id throws
        // NumberFormatException when the item is tapped.
        DynamicDetailActivity.start(view.getContext(), Integer.parseInt(data.getDynamicId()));
    }

    @Override
    public void onItemLongClick(View view, TIMShareDynamicMessageBean data) {
        TIMSendMessageUtils.postMessageLongClick(view.getContext(), data, getDataPosition());
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_share_dub_message;
    }
}
