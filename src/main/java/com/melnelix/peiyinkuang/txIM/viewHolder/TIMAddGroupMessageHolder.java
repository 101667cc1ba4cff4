/*
 * Shows a group join notice with its text, the sender's avatar, a title chosen from the join state
 * and a formatted date. On tap it hands the whole message to the join-approval screen.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.activity.GroupAgreeJoinActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMAddGroupMessageBean;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

public class TIMAddGroupMessageHolder extends BaseTIMMessageHolder<TIMAddGroupMessageBean> {

    public TIMAddGroupMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(final TIMAddGroupMessageBean msg, final int position) {

        ViewHolder holder = new ViewHolder(itemView);
        // A null content is shown as empty text.
        holder.tvContent.setText(msg.getContent() == null ? "" : msg.getContent());

        GlobalUtil.imageLoadNoLoadingPic(holder.iv_from_user, "https://media.example" + msg.getFromHeadPicture(), true);

        // The title is made visible before the branch, so a state of "1" or "2" shows it even if
        // an earlier bind of this view hid it. "1" shows the group invitation title and "2" the
        // user join-request title. Any other value, including null, hides the title.
        holder.tv_title.setVisibility(View.VISIBLE);
        if ("1".equals(msg.getJoinState())) {
            holder.tv_title.setText("群组邀请通知");
        } else if ("2".equals(msg.getJoinState())) {
            holder.tv_title.setText("用户申请入群通知");
        }else holder.tv_title.setVisibility(View.GONE);

        // The time field follows the same reset-then-decide pattern. A create time of 0 means no
        // time and hides the field; any other value is formatted as year, month and day.
        holder.tv_time.setVisibility(View.VISIBLE);
        if (msg.getCreateTime() == 0) {
            holder.tv_time.setVisibility(View.GONE);
        } else {
            holder.tv_time.setText(DateUtil.longToString(msg.getCreateTime(), "yyyy年MM月dd日"));
        }
    }

    @Override
    public void onItemClick(View itemView, TIMAddGroupMessageBean msg) {
        GroupAgreeJoinActivity.start(itemView.getContext(), msg);
    }




    @Override
    public int getVariableLayout() {
        return R.layout.item_im_add_group;
    }

    @Override
    public void onItemLongClick(View itemView, TIMAddGroupMessageBean msg) {
    }

    private static class ViewHolder {
        public TextView tvContent;
        public SelectableRoundedImageView iv_from_user;
        public TextView tv_title;
        public TextView tv_time;

        public ViewHolder(View view) {
            this.tvContent = (TextView) view.findViewById(R.id.tv_content);
            this.iv_from_user = (SelectableRoundedImageView) view.findViewById(R.id.iv_from_user);
            this.tv_title = (TextView) view.findViewById(R.id.tv_title);
            this.tv_time = (TextView) view.findViewById(R.id.tv_time);
        }
    }
}
