/*
 * Renders a ranking of dubs from DubRankEntry objects and treats list order as rank. Each bind
 * copies the entry's fields with empty-string defaults, then shows the creator's name with a sex
 * icon, the signature, the counts, the dub name and an optional description. It also paints a rank
 * badge whose colour marks the first three rows. Tapping the avatar frame opens the creator's home
 * page, and tapping the row opens the dub's detail page.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.model.DubRankEntry;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;

public class DubRankRcvAdapter extends RcvBaseAdapter<DubRankEntry> {
    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int viewType) {
        return new ContentViewHolder(viewGroup, R.layout.item_dub_rank_rcv);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder baseViewHolder, int i) {
        // The cast holds because onCreateBaseViewHolder only ever creates a ContentViewHolder.
        ContentViewHolder holder = (ContentViewHolder) baseViewHolder;
        DubRankEntry entry = mData.get(i);
        String userName = entry.getUserName()==null?"":entry.getUserName();//作者昵称
        String signature = entry.getSignature() == null ? "" : entry.getSignature();//签名
        String headPicture = entry.getHeadPicture() == null ? "" : entry.getHeadPicture();//头像
        String levelIcon = entry.getLevelIcon() == null ? "" : entry.getLevelIcon();//等级标识
        String coverPath = entry.getCoverPath() == null ? "" : entry.getCoverPath();//封面
        String videoName = entry.getVideoName() == null ? "" : entry.getVideoName();//配音名称
        String remark = entry.getRemark()==null?"":entry.getRemark();//配音简介
        // A missing sex counts as "1", which shows the girl icon; every other value gets the boy
        // icon.
        String sex = entry.getSex() == null ? "1" : entry.getSex();
        int praiseCount = entry.getPraiseCount();
        int commentCount = entry.getCommentCount();
        int createId = entry.getCreateId();
        int dubId = entry.getDubId();

        if (sex.equals("1")) {//女
            GeneralUtils.drawableRight(holder.userNameText, R.mipmap.icon_sex_girl_big);
        } else {//男
            GeneralUtils.drawableRight(holder.userNameText, R.mipmap.icon_sex_boy_big);
        }

        holder.userNameText.setText(userName);
        holder.signText.setText(signature);
        holder.commentCountText.setText(TextUtil.intFormatFloat(commentCount));
        holder.praiseCountText.setText(TextUtil.intFormatFloat(praiseCount));
        holder.dubNameText.setText(videoName);
        // The description is made visible again when present, because a recycled holder may have
        // been hidden by an earlier row with no remark.
        if (TextUtils.isEmpty(remark))holder.dubDescText.setVisibility(View.GONE);
        else {
            holder.dubDescText.setText(remark);
            holder.dubDescText.setVisibility(View.VISIBLE);
        }

        // The badge number is position + 1, so mData must already be in rank order; indices 0, 1
        // and 2 get purple, red and orange, and all later rows get blue.
        holder.rankText.setText(String.valueOf(i+1));//从1开始
        //排名前3设置不同背景
        if (i== 0){
            holder.rankText.setBackgroundResource(R.drawable.bg_radius5_purple_9900ff);
        }else if (i==1){
            holder.rankText.setBackgroundResource(R.drawable.bg_radius5_red_ff4954);
        }else if (i==2){
            holder.rankText.setBackgroundResource(R.drawable.bg_radius5_orange_ff7d00);
        }else {
            holder.rankText.setBackgroundResource(R.drawable.bg_radius5_blue_006fff);
        }

        GlobalUtil.imageLoad(holder.headPicView, "https://media.example" + headPicture);
        GlobalUtil.imageLoad(holder.coverView, "https://media.example" + coverPath);
        GlobalUtil.imageLoadNoDefault(holder.levelIconView, "https://media.example" + levelIcon);

        //点击头像进入用户主页
        holder.headLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createId and dubId are the ints captured when this row was bound; they are
                // turned into strings only when the click starts the activity.
                getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(),String.valueOf(createId),
                        SettingUtil.getUserId()));
            }
        });

        //进入排行榜配音详情页
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(UserDubVideoDetailActivity.newIntent(getContext(),String.valueOf(dubId)));
            }
        });
    }

    /**
     * Both constructors are protected, so instances come from this package or from a subclass.
     */
    protected DubRankRcvAdapter() {
        super(null);
    }

    protected DubRankRcvAdapter(Context context, List<DubRankEntry> list) {
        super(context, list);
    }

    /**
     * Holder for one ranking row; onInitializeView finds each view once and sizes the row and
     * cover area for a two-column width.
     */
    public static class ContentViewHolder extends BaseViewHolder{

        public View itemView;
        public CircleImageView headPicView;//头像
        public ImageView levelIconView;//用户等级标识
        public FrameLayout headLayout;//头像进入用户主页

        public TextView userNameText;//用户昵称
        public TextView signText;//用户签名

        public SelectableRoundedImageView coverView;//封面
        public TextView rankText;//排行榜序号
        public TextView dubNameText;//配音名称
        public TextView dubDescText;//配音简介

        public TextView commentCountText;//评论数
        public TextView praiseCountText;//点赞数


        public ContentViewHolder(ViewGroup parent, int layoutResId) {
            super(parent, layoutResId);
        }

        @Override
        public void onInitializeView(View childView) {
            itemView = childView;
            headPicView = childView.findViewById(R.id.iv_head_pic);
            levelIconView = itemView.findViewById(R.id.iv_level);
            headLayout = itemView.findViewById(R.id.fl_head);

            userNameText = childView.findViewById(R.id.tv_user_name);
            signText = childView.findViewById(R.id.tv_user_sign);

            coverView = childView.findViewById(R.id.iv_photo);
            rankText = childView.findViewById(R.id.tv_rank);
            dubNameText = childView.findViewById(R.id.tv_dub_name);
            dubDescText = childView.findViewById(R.id.tv_dub_desc);

            commentCountText = childView.findViewById(R.id.tv_comment_count);
            praiseCountText = childView.findViewById(R.id.tv_praise_count);

            View parentLayout=  childView.findViewById(R.id.ll_parent);
            View photoLayout = childView.findViewById(R.id.fl_photo);

            // With count 2 and 63 px of padding on a 1080 px screen, the row height is (540 - 63)
            // / 1.8 = 265 px and the cover width is (1080 - 126) / 2 = 477 px, so the cover keeps
            // a width-to-height ratio of 1.8.
            int count = 2;
            int parentPadding = DensityUtil.dip2px(itemView.getContext(), 21);
            int photoHeight = (int) ((ScreenUtils.getScreenWidth() / count - parentPadding)/1.8);
            LayoutUtils.setLayoutHeight(parentLayout, photoHeight );
            LayoutUtils.setLayoutWidth(photoLayout, (ScreenUtils.getScreenWidth() - parentPadding*count) / count);
        }
    }
}
