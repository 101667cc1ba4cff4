/*
 * Renders a shared finished dub work in the same layout_share_dub_message bubble used by the
 * join-invite holder. The bubble shows backgrounds that depend on the sender, a prefixed name
 * line, the cover image, a caption with the sharer's name and a work icon. A tap opens
 * UserDubVideoDetailActivity through newPushIntent for the dub id. A long click goes to
 * TIMSendMessageUtils.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubMessageBean;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;

public class TIMShareDubViewHolder extends BaseTIMMessageHolder<TIMShareDubMessageBean> {
    public TIMShareDubViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(TIMShareDubMessageBean data, int position) {
        // A new ViewHolder is created on each bind, which repeats the lookups and the width call.
        ViewHolder viewHolder = new ViewHolder(itemView);
        // The sender's own message gets a blue outer bubble with a white card, and anyone else's
        // gets a white outer bubble with a gray card. This matches the join-invite holder.
        if (data.isSelf()) {
            viewHolder.fl_message_bg.setBackgroundResource(R.drawable.bg_radius5_blue_006fff);
            viewHolder.ll_content_bg.setBackgroundResource(R.drawable.bg_radius5_white);
        } else {
            viewHolder.fl_message_bg.setBackgroundResource(R.drawable.bg_radius6_white);
            viewHolder.ll_content_bg.setBackgroundResource(R.drawable.bg_radius5_gray_f6f6f8);
        }

        // The line is a fixed prefix joined to dubName. By Java string concatenation, a null name
        // would appear as "null" after the prefix.
        String lineText = "配音作品-"+data.getDubName();
        viewHolder.tv_content.setText(lineText);
        // The cover path is appended to the fixed media base URL before loading.
        GlobalUtil.imageLoad(viewHolder.iv_photo,  "https://media.example"+data.getDubPhoto());
        viewHolder.tv_title.setText(String.format("%s的配音作品", data.getUserName()));
        viewHolder.iv_type.setImageResource(R.mipmap.icon_dub_work);
    }

    @Override
    public void onItemClick(View view, TIMShareDubMessageBean data) {
        // The intent is built and started with the tapped view's context, and false is passed
        // through unchanged.
        view.getContext().startActivity(UserDubVideoDetailActivity.newPushIntent(view.getContext(), data.getDubId(), false));
    }

    @Override
    public void onItemLongClick(View view, TIMShareDubMessageBean data) {
        TIMSendMessageUtils.postMessageLongClick(view.getContext(), data, getDataPosition());
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_share_dub_message;
    }

    /**
     * Mirrors TIMShareDubJoinMessageHolder.ViewHolder for the same layout, so any id or field
     * change there must also be made here.
     */
    public static class ViewHolder {
        public View rootView;
        public TextView tv_content;
        public SelectableRoundedImageView iv_photo;
        public ImageView iv_type;
        public TextView tv_title;
        public FrameLayout fl_message_bg;
        public FrameLayout fl_photo;
        public LinearLayout ll_content_bg;
        public ImageView iv_play;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.tv_content = (TextView) rootView.findViewById(R.id.tv_content);
            this.iv_photo = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_photo);
            this.iv_type = (ImageView) rootView.findViewById(R.id.iv_type);
            this.tv_title = (TextView) rootView.findViewById(R.id.tv_title);
            this.fl_message_bg = (FrameLayout) rootView.findViewById(R.id.fl_message_bg);
            this.fl_photo =rootView.findViewById(R.id.fl_photo);
            this.ll_content_bg = (LinearLayout) rootView.findViewById(R.id.ll_content_bg);
            iv_play = (ImageView) rootView.findViewById(R.id.iv_play);
            // The outer bubble gets the same 0.7 width factor as in the other share holders.
            LayoutUtils.setLayoutWidthForMultiple(fl_message_bg, 0.7f);
        }
    }
}
