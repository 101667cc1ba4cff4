/*
 * Binds each fan dubbing post, held as a raw map, into a card with the cover, the author's
 * portrait with pendant, counts, time, remark, signature and an optional score badge. Missing
 * fields become empty strings, so the matching views are hidden or left blank instead of failing.
 * Taps on the card open the video detail screen. Taps on the portrait open the author's home page.
 * Taps on the share button go to the listener registered through setListener.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;

import java.util.List;
import java.util.Map;

public class UserFansDubListRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * Receives the bound position when the share button is tapped. It is only read during bind, so
     * a listener set later applies once the rows bind again.
     */
    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public UserFansDubListRcvAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_user_fans_dub_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof UserFansDubListRcvAdapter.ViewHolder) {
            bindItem((ViewHolder) holder, position);
        }
    }


    /**
     * Reads every field from the row map first, then fills the views. dubId and createId are final
     * because the click listeners capture them.
     */
    private void bindItem(UserFansDubListRcvAdapter.ViewHolder holder, final int position) {
        Map map = mData.get(position);
        String signature = map.get("signature") == null ? "" : map.get("signature").toString();
        String praiseCount = map.get("praiseCount") == null ? "" : map.get("praiseCount").toString();
        String commentCount = map.get("commentCount") == null ? "" : map.get("commentCount").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
        final String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
        final String createId = map.get("createId") == null ? "" : map.get("createId").toString();
        String levelIcon = map.get("levelIcon") == null ? "" : map.get("levelIcon").toString();
        // Parses the text form of createTime. A missing value becomes 0, which formats as the
        // epoch.
        long createTime = Long.parseLong(map.get("createTime") == null ? "0" : map.get("createTime").toString());
        // A missing sex becomes "0". Only "1" gets the girl icon; every other value gets the boy
        // icon.
        String sex = map.get("sex") == null ? "0" : map.get("sex").toString();
        String remark = map.get("remark") == null ? "" : map.get("remark").toString();
        String score = map.get("score") == null ? "" : map.get("score").toString();
        String faceSurround = map.get("faceSurround") == null ? "" : map.get("faceSurround").toString();

        GlobalUtil.imageLoad(holder.coverImage, "https://media.dubbing.example" + coverPath);
        // Passes the avatar, level icon and frame paths to the pendant view as they stand, with no
        // media host added here.
        holder.headPendant.loadAllImagesNoScheme(headPicture, levelIcon, faceSurround);
        holder.praiseCountText.setText(praiseCount);
        holder.userNameText.setText(userName);
        holder.commentCountText.setText(commentCount + "");
        holder.videoNameText.setText(videoName);
        holder.timeText.setText(DateUtil.format2(createTime, "MM-dd HH:mm"));

        // An empty remark or signature hides its view. A non-empty one is set and shown again,
        // because a reused holder may have hidden it.
        if (TextUtils.isEmpty(remark)) {
            holder.descText.setVisibility(View.GONE);
        } else {
            holder.descText.setText(remark);
            holder.descText.setVisibility(View.VISIBLE);
        }

        if (sex.equals("1")) {
            GeneralUtils.drawableRight(holder.userNameText, R.mipmap.icon_sex_girl_big);
        } else {
            GeneralUtils.drawableRight(holder.userNameText, R.mipmap.icon_sex_boy_big);
        }
        if (TextUtils.isEmpty(signature)) {
            holder.signatureText.setVisibility(View.GONE);
        } else {
            holder.signatureText.setText(signature);
            holder.signatureText.setVisibility(View.VISIBLE);
        }
        //评分
        if (holder.scoreLayout != null) {
            if (TextUtils.isEmpty(score)) {
                holder.scoreLayout.setVisibility(View.GONE);
            } else {
                holder.scoreText.setText(score);
                // The reviewer avatar is only read when a score is present, and it gets the media
                // host prepended.
                String commentHeadPicture = map.get("commentHeadPicture") == null ? "" : map.get("commentHeadPicture").toString();
                GlobalUtil.imageLoadRoundPic(holder.scoreUserImage, "https://media.dubbing.example" + commentHeadPicture);
                holder.scoreLayout.setBackgroundResource(R.drawable.bg_radius10_red_ff4954_left_right);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            }
        }
        // With no listener registered, the share button gets no new click handler during this
        // bind.
        if (listener != null) {
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(position);
                }
            });
        }

        holder.headPendant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's home page with the author's id and the current user's id.
                getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), createId, SettingUtil.getUserId()));
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(UserDubVideoDetailActivity.newIntent(getContext(), dubId));
            }
        });
    }

    /**
     * Holds the card's views. The photo height is computed once when the holder is created.
     */
    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public PortraitPendantImageView headPendant;
        public TextView commentCountText, timeText, userNameText, praiseCountText, videoNameText, signatureText, scoreText;
        public TextView descText;
        public RelativeLayout userLayout;
        public SelectableRoundedImageView coverImage;
        public ImageView shareButton;
        public FrameLayout headContainer, photoContainer;
        private View scoreLayout;
        public CircleImageView scoreUserImage;

        public ViewHolder(ViewGroup parent, int layoutRes) {
            super(parent, layoutRes);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            headPendant = (PortraitPendantImageView) itemView.findViewById(R.id.ppv_head);
            headContainer = (FrameLayout) rootView.findViewById(R.id.fl_head);
            userNameText = (TextView) rootView.findViewById(R.id.tv_user_name);
            userLayout = (RelativeLayout) rootView.findViewById(R.id.rl_user);
            signatureText = (TextView) rootView.findViewById(R.id.tv_user_sign);
            timeText = (TextView) rootView.findViewById(R.id.tv_time);
            descText = (TextView) rootView.findViewById(R.id.tv_desc);
            coverImage = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_photo);
            videoNameText = (TextView) rootView.findViewById(R.id.tv_video_name);
            photoContainer = (FrameLayout) rootView.findViewById(R.id.fl_photo);
            commentCountText = (TextView) rootView.findViewById(R.id.tv_commentCount);
            praiseCountText = (TextView) rootView.findViewById(R.id.tv_praiseCount);
            shareButton = (ImageView) rootView.findViewById(R.id.iv_share);
            scoreText = (TextView) itemView.findViewById(R.id.tv_score);
            scoreLayout = itemView.findViewById(R.id.ll_score);
            scoreUserImage = (CircleImageView) itemView.findViewById(R.id.iv_score_user_pic);
            // Photo height is 0.56 of the screen width minus 28 dp. For example, a 1080 px screen
            // with 84 px of margin gives (1080 - 84) * 0.56 = 557.76, which truncates to 557.
            LayoutUtils.setLayoutHeight(photoContainer,
                    (int) ((ScreenUtils.getScreenWidth() - DensityUtil.dip2px(rootView.getContext(), 28)) * 0.56));
        }
    }
}
