/*
 * Shows a notice that a group task was finished with a dubbing work. It includes the message text,
 * the sender's name and avatar, the video cover and a styled "配音作品-<video name>" line. Messages
 * sent by the logged-in user get a blue background with white text, and all others a white
 * background with black text. A tap opens the dub's detail page, or shows a toast when the message
 * has no dub id.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMAddGroupTaskCompleteMessageBean;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

public class TIMAddGroupTaskCompleteMessageHolder extends BaseTIMMessageHolder<TIMAddGroupTaskCompleteMessageBean> {


    public TIMAddGroupTaskCompleteMessageHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(TIMAddGroupTaskCompleteMessageBean msg, int position) {

        ViewHolder holder = new ViewHolder(itemView);

        // The video name is appended to the fixed prefix and is also passed as the search term to
        // TextUtil.matcherSearchTitle, together with a dark colour. The returned SpannableString
        // becomes the video name line.
        String lineText = "配音作品-" + msg.getVideoName();
        SpannableString styledLine = TextUtil.matcherSearchTitle(GeneralUtils.getColors(R.color.black_3c4054), lineText, msg.getVideoName());
        holder.tv_msg_content.setText(msg.getContent());
        holder.tv_nickName.setText(msg.getFromUserName());

        holder.tv_video_name.setText(styledLine);

        // Both image paths are relative and joined to a fixed media host. Unlike the other holders
        // here, this one calls imageLoad rather than imageLoadNoLoadingPic.
        GlobalUtil.imageLoad(holder.iv_head_pic, "https://media.example" + msg.getFromHeadPicture());
        GlobalUtil.imageLoad(holder.iv_video_pic, "https://media.example" + msg.getCoverPath());


        // Comparing the sender id with the stored user id decides whether the message is the
        // user's own.
        if (msg.getFromUserId().equals(SettingUtil.getUserId())) {
            holder.ll_parent_bg.setBackgroundResource(R.drawable.bg_radius5_mainblue);
            holder.tv_msg_content.setTextColor(GeneralUtils.getColors(R.color.white));

        } else {
            holder.ll_parent_bg.setBackgroundResource(R.drawable.bg_radius5_white);
            holder.tv_msg_content.setTextColor(GeneralUtils.getColors(R.color.black));

        }
    }

    @Override
    public void onItemClick(View itemView, TIMAddGroupTaskCompleteMessageBean msg) {


        String dubId = msg.getDubId();

        // An empty or null dub id means the work can't be opened, so a toast saying it can no
        // longer be found is shown instead of navigating.
        if (TextUtils.isEmpty(dubId)) {
            ToastUtil.show(itemView.getContext(),"很抱歉，该配音作品已经找不到了~" );
        } else {
            getContext().startActivity(UserDubVideoDetailActivity.newIntent(getContext(), dubId));
        }

    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_group_task_finish_massege;
    }

    @Override
    public void onItemLongClick(View itemView, TIMAddGroupTaskCompleteMessageBean msg) {

    }

    private static class ViewHolder {
        public View rootView;

        public TextView tv_msg_content;
        public TextView tv_video_name;
        public SelectableRoundedImageView iv_video_pic;
        public CircleImageView iv_head_pic;
        public TextView tv_nickName;
        public LinearLayout ll_parent_bg;

        public ViewHolder(View view) {
            rootView = view;
            this.tv_msg_content = (TextView) view.findViewById(R.id.tv_msg_content);
            this.tv_video_name = (TextView) view.findViewById(R.id.tv_video_name);
            this.iv_video_pic = (SelectableRoundedImageView) view.findViewById(R.id.iv_video_pic);
            this.iv_head_pic = (CircleImageView) view.findViewById(R.id.iv_head_pic);
            this.tv_nickName = (TextView) view.findViewById(R.id.tv_nickName);
            this.ll_parent_bg = (LinearLayout) view.findViewById(R.id.ll_parent_bg);
        }
    }


}
