/*
 * Shows a competition jury invitation in the chat list and opens the invitation notice screen when
 * the item is tapped. Each bind creates a fresh field lookup and fills the title and body text. It
 * loads the sender avatar and the poster from relative paths placed after one shared media host.
 * It shows the creation date or hides it when the time is 0. The nested ViewHolder also resizes
 * the poster each time it is built.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.competition.activity.CompetitionJuryInviteNoticeActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMCompetitionJuryInviteMessageBean;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;

/**
 * 比赛：邀请评委
 */
public class TIMCompetitionJuryInviteMessageHolder extends BaseTIMMessageHolder<TIMCompetitionJuryInviteMessageBean> {

    public TIMCompetitionJuryInviteMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        // Layout resource for this message type; every id the ViewHolder below looks up must exist
        // in it.
        return R.layout.item_im_jury_invite;
    }

    @Override
    public void bindView(TIMCompetitionJuryInviteMessageBean message, int position) {

        // A new ViewHolder is built on every bind, so the ids are looked up again and the poster
        // height is reset each time.
        ViewHolder viewHolder = new ViewHolder(itemView);


        viewHolder.tvContent.setText(message.getContext());
        viewHolder.tv_title.setText(message.getTitle());

        // Both paths are relative and get the same host in front; Java string concatenation turns
        // a null path into the text "null" after the host.
        GlobalUtil.imageLoadNoLoadingPic(viewHolder.iv_from_user, "https://media.example" + message.getFromHeadPicture(), true);
        GlobalUtil.imageLoadNoLoadingPic(viewHolder.iv_pic, "https://media.example" + message.getPosterPath(), true);

        // A createTime of 0 means there is no time to show, so the view is hidden instead of
        // showing the epoch date. The else branch sets VISIBLE explicitly so the view does not
        // stay GONE from an earlier bind of the same view.
        if (message.getCreateTime() == 0) {
            viewHolder.tv_time.setVisibility(View.GONE);
        } else {
            viewHolder.tv_time.setVisibility(View.VISIBLE);
            viewHolder.tv_time.setText(DateUtil.longToString(message.getCreateTime(), "yyyy年MM月dd日"));
        }
    }

    /**
     * Holds the views of one bound item; its constructor also sets the poster height.
     */
    private static class ViewHolder {
        public TextView tv_title;
        public TextView tv_time;
        public SelectableRoundedImageView iv_from_user;
        public TextView tvContent;
        public SelectableRoundedImageView iv_pic;


        public ViewHolder(View rootView) {
            this.tv_title = rootView.findViewById(R.id.tv_title);
            this.tv_time = rootView.findViewById(R.id.tv_time);
            this.iv_from_user = rootView.findViewById(R.id.iv_from_user);
            this.tvContent = rootView.findViewById(R.id.tv_content);
            this.iv_pic = rootView.findViewById(R.id.iv_pic);
            int screenWidth, maxWidth;

            screenWidth = ScreenUtils.getScreenWidth();
            // Poster height is half of the screen width less 55dp. For example, on a 1080px screen
            // where 55dp converts to 165px, maxWidth is 915 and integer division gives a height of
            // 457px.
            maxWidth = screenWidth - DensityUtil.dip2px(rootView.getContext(), 55);
            LayoutUtils.setLayoutHeight(iv_pic, maxWidth / 2);
        }
    }

    @Override
    public void onItemClick(View view, TIMCompetitionJuryInviteMessageBean message) {
        CompetitionJuryInviteNoticeActivity.start(view.getContext(), message.getJuryId());
    }

    /**
     * A long press has no action for this message.
     */
    @Override
    public void onItemLongClick(View view, TIMCompetitionJuryInviteMessageBean message) {

    }

}
