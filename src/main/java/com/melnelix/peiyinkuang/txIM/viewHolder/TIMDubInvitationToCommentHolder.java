/*
 * Shows an invitation to comment on a dubbed work. The messageType read in bindView decides
 * whether the sender avatar is shown and where the check button leads. Types 0 to 2 open the
 * invitation notice by logId, and type 3 opens the work detail by dubId. Taps and long presses on
 * the item itself do nothing, so the check button is the only way to navigate.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.InvitationToCommentNotifyActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMDubInvitationToCommentMessageBean;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

/**
 * 作品 - 邀请评价
 */
public class TIMDubInvitationToCommentHolder extends BaseTIMMessageHolder<TIMDubInvitationToCommentMessageBean> {

    public TIMDubInvitationToCommentHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_im_message_dub_comment;
    }

    @Override
    public void bindView(TIMDubInvitationToCommentMessageBean message, int position) {
        ViewHolder viewHolder = new ViewHolder(itemView);
        int messageType = message.getMessageType();

        viewHolder.tv_title.setText(message.getTitle());//标题
        // The time is always formatted, with no zero check; the pattern gives the year, a
        // zero-padded month and a zero-padded day with Chinese unit characters.
        viewHolder.tv_time.setText(DateUtil.longToString(message.getCurrentTime(), "yyyy年MM月dd日"));//时间
        // Only type 0 shows the sender avatar. Every other type sets it GONE explicitly, so an
        // avatar shown for an earlier type 0 bind of the same view does not remain.
        if (0 == messageType) {
            viewHolder.tv_content.setText(message.getContent());
            GlobalUtil.imageLoadRoundPic(viewHolder.iv_user_pic, "https://media.example" + message.getFromHeadPicture());
            viewHolder.iv_user_pic.setVisibility(View.VISIBLE);

        } else {
            viewHolder.iv_user_pic.setVisibility(View.GONE);
        }
        viewHolder.tv_content.setText(message.getContent());//提示语

        // The ids are read once into final locals that the click lambda captures, so a tap uses
        // the values from this bind.
        final String dubId = message.getDubId();
        final String logId = message.getLogId();

        //类型0-2跳转到邀请评价通知，类型3跳转到作品详情
        viewHolder.tv_check.setOnClickListener(v -> {

            // Any messageType outside 0 to 3 matches neither branch, and the tap then does
            // nothing.
            if (0 == messageType || 1 == messageType || 2 == messageType) {
                viewHolder.tv_content.setText(message.getContent());//提示语
                InvitationToCommentNotifyActivity.start(getContext(), logId);
            } else if (3 == messageType) {
                UserDubVideoDetailActivity.startDubDetail(getContext(), dubId);

            }

        });
    }

    /**
     * Taps on the item have no action here; the click listener on tv_check handles navigation.
     */
    @Override
    public void onItemClick(View view, TIMDubInvitationToCommentMessageBean message) {

    }

    @Override
    public void onItemLongClick(View view, TIMDubInvitationToCommentMessageBean message) {

    }


    /**
     * Views of one bound item, looked up from the layout above.
     */
    private static class ViewHolder {
        public TextView tv_title;
        public TextView tv_time;
        public CircleImageView iv_user_pic;
        public TextView tv_content;
        public TextView tv_check;

        public ViewHolder(View rootView) {
            this.tv_title = rootView.findViewById(R.id.tv_title);
            this.tv_time = rootView.findViewById(R.id.tv_time);
            this.iv_user_pic = rootView.findViewById(R.id.iv_user_pic);
            this.tv_content = rootView.findViewById(R.id.tv_content);
            this.tv_check = rootView.findViewById(R.id.tv_check);
        }
    }
}
