/*
 * Renders a comment or like notice about one of three content kinds (image and text posts,
 * foreign-language dubs, music) and routes a tap to that content's detail page. bindView fills the
 * shared user row (avatar, level icon, name with sex icon, time and notice label) and the optional
 * comment text. It then picks the type icon, type label and preview block from the inform type,
 * and setContentData switches between the post/dub block and the music block. A tap on the avatar
 * frame opens the sender's home page, while the content frame's click goes through onItemClick.
 */
package com.melnelix.peiyinkuang.txIM.viewHolder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.message.TIMAddCommentOrPraiseMessageBean;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.Date;

public class TIMAddCommentOrPraiseMessageItemHolder extends BaseTIMMessageHolder<TIMAddCommentOrPraiseMessageBean> {

    public TIMAddCommentOrPraiseMessageItemHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindView(final TIMAddCommentOrPraiseMessageBean msg, final int position) {

        ViewHolder holder = new ViewHolder(itemView);

        // An empty or null comment hides the text line, and a non-empty one sets it visible again.
        // Each bind therefore decides visibility itself and does not inherit it from an earlier
        // bind.
        if (TextUtils.isEmpty(msg.getContent())) {
            holder.tv_content.setVisibility(View.GONE);
        } else {
            holder.tv_content.setText(msg.getContent());
            holder.tv_content.setVisibility(View.VISIBLE);
        }


        // A null inform type becomes the empty string, because switching on a null String throws
        // NullPointerException. Any unknown type leaves the icon, label and both preview blocks
        // untouched.
        String informType = msg.getInformType() == null ? "" : msg.getInformType();
        switch (informType) {
            case "dynamic":
                holder.iv_type_icon.setImageResource(R.mipmap.icon_dynamic_small);
                holder.tv_type_text.setText("图文动态");
                // Posts and dubs share the picture-and-title block; only music uses the round
                // cover block.
                setContentData(false, msg, holder);

                break;
            case "dub":
                holder.iv_type_icon.setImageResource(R.mipmap.dub_btn);
                holder.tv_type_text.setText("外语配音");
                setContentData(false, msg, holder);
                break;
            case "music":
                holder.iv_type_icon.setImageResource(R.mipmap.icon_music_small);

                holder.tv_type_text.setText("遇见音乐");
                setContentData(true, msg, holder);
                break;
            default:
                break;
        }

        holder.tv_type.setText(msg.getInformIden());
        holder.tv_user_name.setText(msg.getFromUserName());
        GlobalUtil.imageLoadNoLoadingPic(holder.iv_head_pic, "https://media.example" + msg.getFromHeadPicture(), true);
        GlobalUtil.imageLoadNoLoadingPic(holder.iv_level, "https://media.example" + msg.getLevelIcon(), true);

        // A missing sex value counts as "1", which shows the girl icon. Every other value, such as
        // "2", shows the boy icon.
        String fromUserSex = msg.getFromUserSex() == null ? "1" : msg.getFromUserSex();
        if (fromUserSex.equals("1")) {
            GeneralUtils.drawableRight(holder.tv_user_name, R.mipmap.icon_sex_girl);
        } else {
            GeneralUtils.drawableRight(holder.tv_user_name, R.mipmap.icon_sex_boy);
        }

        // A null create time falls back to the current time, so the row shows the moment of
        // binding instead of failing on unboxing.
        long createTime = msg.getCreateTime() == null ? new Date().getTime() : msg.getCreateTime();
        holder.tv_time.setText(DateUtil.format(new Date(createTime)));

        // Avatar taps open the sender's home page. getContext is already set here, because the
        // base holder stores it before calling bindView.
        holder.fl_head.setOnClickListener(v->{
            getContext().startActivity(OtherPeopleHomePageActivity.createIntent(holder.rootView.getContext(), msg.getFromUserId(), SettingUtil.getUserId()));
        });
    }



    @Override
    public void onItemClick(View itemView, TIMAddCommentOrPraiseMessageBean msg) {
        String id = msg.getId();
        // Without an id there is nothing to open, so the tap is ignored.
        if (TextUtils.isEmpty(id)) return;
        String informType = msg.getInformType() == null ? "" : msg.getInformType();
        Context context = itemView.getContext();
        switch (informType) {
            case "dynamic":
                // Post ids go through Integer.parseInt, so for this type the id must be a decimal
                // number within int range; otherwise a NumberFormatException is thrown.
                context.startActivity(DynamicDetailActivity.createIntent(context, Integer.parseInt(id), "1" ));
                break;
            case "dub":
                // Dub and music ids are passed on unchanged as strings.
                context.startActivity(UserDubVideoDetailActivity.newPushIntent(context, id, false));

                break;
            case "music":

                context.startActivity(MusicMainActivity.createIntent(context, id));

                break;
            // Unknown types do nothing on tap.
            default:
                break;
        }
    }

    /**
     * When isMusic is true, this hides the post/dub block and fills the music block with cover and
     * title; when false, it does the reverse using the post/dub title and picture. After each call
     * exactly one of the two blocks is visible.
     */
    private void setContentData(boolean isMusic, TIMAddCommentOrPraiseMessageBean msg, ViewHolder holder) {
        if (isMusic) {
            holder.ll_dub.setVisibility(View.GONE);
            holder.fl_yujian.setVisibility(View.VISIBLE);

            GlobalUtil.imageLoadNoLoadingPic(holder.iv_music_photo, "https://media.example" + msg.getImageUrl(), true);
            holder.tv_title.setText(msg.getInformTitle());
        } else {
            holder.fl_yujian.setVisibility(View.GONE);
            holder.ll_dub.setVisibility(View.VISIBLE);

            holder.tv_informTitle.setText(msg.getInformTitle());
            GlobalUtil.imageLoadNoLoadingPic(holder.iv_photo, "https://media.example" + msg.getImageUrl(), true);
        }
    }

    @Override
    public int getVariableLayout() {
        return R.layout.layout_message_comment_and_praise;
    }

    @Override
    public void onItemLongClick(View itemView, TIMAddCommentOrPraiseMessageBean msg) {

    }

    /**
     * Holds the views of the comment-and-praise layout. A new instance is built on every bind.
     */
    public static class ViewHolder {
        public View rootView;
        public SelectableRoundedImageView iv_head_pic;
        public ImageView iv_level;
        public FrameLayout fl_head;
        public TextView tv_user_name;
        public TextView tv_type;
        public RelativeLayout rl_user;
        public TextView tv_time;

        public TextView tv_content;

        public TextView tv_informTitle;
        public SelectableRoundedImageView iv_photo;

        public ImageView iv_type_icon;
        public TextView tv_type_text;
        public LinearLayout ll_dub;


        public FrameLayout fl_yujian;
        public TextView tv_title;
        public TextView tv_music_author;
        public CircleImageView iv_music_photo;


        public ViewHolder(View view) {
            rootView = view;
            iv_head_pic = (SelectableRoundedImageView) view.findViewById(R.id.iv_head_pic);
            iv_level = (ImageView) view.findViewById(R.id.iv_level);
            fl_head = (FrameLayout) view.findViewById(R.id.fl_head);
            tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            tv_type = (TextView) view.findViewById(R.id.tv_type);
            rl_user = (RelativeLayout) view.findViewById(R.id.rl_user);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_content = (TextView) view.findViewById(R.id.tv_content);
            tv_informTitle = (TextView) view.findViewById(R.id.tv_informTitle);
            iv_photo = (SelectableRoundedImageView) view.findViewById(R.id.iv_photo);
            iv_type_icon = (ImageView) view.findViewById(R.id.iv_type_icon);
            tv_type_text = (TextView) view.findViewById(R.id.tv_type_text);
            ll_dub = (LinearLayout) view.findViewById(R.id.ll_dub);


            fl_yujian = (FrameLayout) view.findViewById(R.id.fl_yujian);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_music_author = (TextView) view.findViewById(R.id.tv_music_author);
            iv_music_photo = (CircleImageView) view.findViewById(R.id.iv_music_photo);
        }
    }
}
