/*
 * Renders a shared video as a chat bubble with a cover picture and a text line made of a fixed
 * prefix plus the video name, where the name is colored in the main blue. A tap opens
 * VideoDetailActivity for the video id. A long click goes to TIMSendMessageUtils, as in the other
 * share holders.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMShareDubVideoMessageBean;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.TextUtil;

public class TIMShareDubVideoMessageHolder extends BaseTIMMessageHolder<TIMShareDubVideoMessageBean> {

    public TIMShareDubVideoMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(TIMShareDubVideoMessageBean data, int position) {
        ViewHolder viewHolder = new ViewHolder(itemView);
        // Only the single message container changes color by sender. This layout has no inner
        // card.
        if (data.isSelf()) {
            viewHolder.ll_message.setBackgroundResource(R.drawable.bg_radius5_blue_006fff);
        } else {
            viewHolder.ll_message.setBackgroundResource(R.drawable.bg_radius5_white);
        }
        String lineText = "外语配音-"+data.getVideoName();
        // The color, the full line and the name are passed to TextUtil.matcherSearchTitle, with
        // the name as the search term to color. The prefix is left uncolored.
        SpannableString spannableString = TextUtil.matcherSearchTitle(getContext().getResources().getColor(R.color.mainBlue), lineText, data.getVideoName());
        viewHolder.tvContent.setText(spannableString);
        GlobalUtil.imageLoad(viewHolder.ivPic,"https://media.example"+data.getVideoPhoto());

    }

    @Override
    public void onItemClick(View view, TIMShareDubVideoMessageBean data) {
        // The activity is started from the holder's getContext(), not from the tapped view's
        // context, and false is passed through unchanged.
        getContext().startActivity(VideoDetailActivity.createIntent(getContext(), data.getVideoId(),false));

    }

    @Override
    public void onItemLongClick(View view, TIMShareDubVideoMessageBean data) {
        TIMSendMessageUtils.postMessageLongClick(getContext(), data, getDataPosition());

    }

    @Override
    public int getVariableLayout() {
        return R.layout.item_im_share_dub_video;
    }

    /**
     * This holder is private and bound to the ids of item_im_share_dub_video, unlike the public
     * holder used by the other share holders. Its constructor also applies the 0.7 width factor to
     * ll_message.
     */
    private static class ViewHolder {

        TextView tvContent;
        SelectableRoundedImageView ivPic;
        LinearLayout ll_message;
        public ViewHolder(View rootView) {
            tvContent = rootView.findViewById(R.id.tv_content);
            ivPic = rootView.findViewById(R.id.iv_group_pic);
            ll_message = rootView.findViewById(R.id.ll_message);
            LayoutUtils.setLayoutWidthForMultiple(ll_message, 0.7f);
        }
    }
}
