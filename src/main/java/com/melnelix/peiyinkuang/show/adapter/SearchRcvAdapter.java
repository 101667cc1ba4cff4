/*
 * Binds a search result list that mixes user rows and video rows, highlighting the search keyword
 * in names and titles when one is set. getItemViewType maps row type 3 to the user holder and
 * every other row to the video holder, and onBindBaseViewHolder routes each holder to bindUser or
 * bindVideo. The video cover height is computed once in the constructor and handed to every video
 * holder. Follow taps are reported through OnFollowClickListener with the row position, and
 * toggleFollow flips that row's isFollow flag in place and hands the map back to replace.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * Optional. When it is null, bindUser sets no follow click handler, so only rows bound while a
     * listener is set react to follow taps.
     */
    private OnFollowClickListener followListener;
    private int coverHeight;
    /**
     * A null or empty keyword turns highlighting off; a change only shows on rows bound
     * afterwards, since setKeyword does not refresh the list.
     */
    private String keyword;

    public SearchRcvAdapter(Context context, List dataList) {
        super(context, dataList);
        // Two covers fit across the screen: the width is half the display minus 12dp and the
        // height is that width / 1.8. If 12dp is 36px on a 1080px display, the width is 504 and
        // the height 280.
        int windowWidth = DensityUtil.getDisplayWidth(context);
        int padding = DensityUtil.dip2px(context, 12);
        int coverWidth = windowWidth / 2 - padding;
        coverHeight = (int) (coverWidth / 1.8);
    }

    public void setFollowListener(OnFollowClickListener followListener) {
        this.followListener = followListener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Flips the isFollow flag inside the stored map itself: any positive value becomes 0, and zero
     * or missing becomes 1. The position is the raw mData index, the same value bindUser passes to
     * onFollowClick.
     */
    public void toggleFollow(int position) {
        Map<String, Object> user = mData.get(position);
        int isFollow = user.get("isFollow") == null ? 0 : (int) user.get("isFollow");
        if (isFollow > 0) {
            user.put("isFollow", 0);
        } else {
            user.put("isFollow", 1);
        }
        replace(user, position);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        // Only type 3 gets the user layout; every other type, including the 0 that getItemViewType
        // returns for videos, gets the video card with the precomputed cover height.
        if (viewType == 3)
            return new UserViewHolder(parent, R.layout.item_search_user);
        return new VideoViewHolder(parent, R.layout.item_search_video, coverHeight);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            bindUser((UserViewHolder) holder, position);
        } else {
            // Any holder that is not a user holder is treated as a video holder.
            bindVideo((VideoViewHolder) holder, position);
        }
    }

    private void bindVideo(VideoViewHolder holder, int position) {
        Map<String, Object> video = mData.get(position);
        String coverUrl = video.get("coverPath") == null ? "" : video.get("coverPath").toString();
        String title = video.get("name") == null ? "" : video.get("name").toString();
        int playCount = video.get("playCount") == null ? 0 : (int) video.get("playCount");
        String videoId = video.get("id") == null ? "" : video.get("id").toString();
        // The type field is read in two ways: getItemViewType treats 3 as a user row, and here 1
        // (the default) is a plain video, while 2 shows the flag badge and opens
        // SpecialVideoActivity.
        int videoType = video.get("type") == null ? 1 : (int) video.get("type");
        if (videoType == 2) {
            holder.flagText.setVisibility(View.VISIBLE);
        } else {
            holder.flagText.setVisibility(View.GONE);
        }
        // The relative cover path is appended to the fixed media host.
        GlobalUtil.imageLoad(holder.cover, "https://media.dubbing.example" + coverUrl);

        // Same 万 rule as the video list: 123456 shows "12.3万" and 100000 shows "10.0万", whatever
        // the locale's decimal separator.
        if (playCount > 10000) {
            try {
                Double countD = (double) playCount / (double) 10000;
                DecimalFormat df = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                Double finalCountD = Double.parseDouble(df.format(countD));
                holder.countText.setText(finalCountD + "万");
            } catch (NumberFormatException e) {
                holder.countText.setText("");
            }
        } else {
            // Counts up to and including 10000 print as plain integers.
            holder.countText.setText(playCount + "");
        }

        // With no keyword the title is shown unstyled; otherwise TextUtil.matcherSearchTitle
        // builds a span from the title and keyword using the main pink color.
        if (TextUtils.isEmpty(keyword)) {
            holder.nameText.setText(title);
        } else {
            SpannableString titleStr = TextUtil.matcherSearchTitle(GeneralUtils.getColors(R.color.mainPink), title, keyword);
            holder.nameText.setText(titleStr);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types other than 1 and 2 hide the flag badge and make the tap do nothing.
                if (videoType == 1) {
                    getContext().startActivity(VideoDetailActivity.createIntent(getContext(),videoId));
                } else if (videoType == 2) {
                    Intent intent = SpecialVideoActivity.newIntent(getContext(), videoId);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    private void bindUser(UserViewHolder holder, int position) {
        Map<String, Object> user = mData.get(position);
        String userName = user.get("name") == null ? "" : user.get("name").toString();
        // A missing isFollow counts as not followed, the same rule toggleFollow uses, so the label
        // and the toggle agree.
        int isFollow = user.get("isFollow") == null ? 0 : (int) user.get("isFollow");
        String profileId = user.get("id") == null ? "" : user.get("id").toString();

        holder.bind(user);

        // Any positive flag shows the followed label on a gray background; zero shows the follow
        // prompt on the main green background.
        if (isFollow > 0) {
            holder.followText.setText("已关注");
            holder.followText.setBackgroundResource(R.drawable.bg_radius7_gray_d1d2d8);
        } else {
            holder.followText.setText("+关注");
            holder.followText.setBackgroundResource(R.drawable.bg_radius7_maingreen);
        }

        if (TextUtils.isEmpty(keyword)) {
            holder.userNameText.setText(userName);
        } else {
            SpannableString nameStr = TextUtil.matcherSearchTitle(GeneralUtils.getColors(R.color.mainPink), userName, keyword);
            holder.userNameText.setText(nameStr);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tapped user's home page, passing both that profile id and the
                // logged-in user id.
                getContext().startActivity(
                        OtherPeopleHomePageActivity.createIntent(getContext(),profileId, SettingUtil.getUserId())
                );
            }
        });

        if (followListener != null) {
            holder.followText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Following oneself is blocked only when a user id is stored: a match shows a
                    // toast and returns before the listener runs. With no stored id, the listener
                    // is always called.
                    String userId = SettingUtil.getUserId();
                    if (userId != null && !"".equals(userId)) {
                        if (profileId.equals(userId)) {
                            ToastUtil.show("不必关注自己!");
                            return;
                        }
                    }
                    followListener.onFollowClick(profileId, position);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only a header is recognised here, never a footer or empty type; with a header, position
        // 1 reads mData index 0.
        if (getHeader() != null && position == 0) {
            return HEADER_TYPE;
        }

        Map<String, Object> searchItem = mData.get(getHeader() != null ? (position - 1) : position);
        // A missing type reads as 0, which routes the row to the video holder.
        int type = searchItem.get("type") == null ? 0 : (int) searchItem.get("type");
        if (type == 3) return 3;

        return 0;
    }

    public interface OnFollowClickListener {
        void onFollowClick(String userId, int positionIndex);
    }

    public static class VideoViewHolder extends BaseViewHolder {
        public View rootView;
        public SelectableRoundedImageView cover;
        public TextView countText;
        public TextView flagText;
        public TextView nameText;

        /**
         * Passes the cover height on to the base holder; onInitializeView applies it through the
         * inherited height field.
         */
        public VideoViewHolder(ViewGroup viewGroup, int layoutRes, int height) {
            super(viewGroup, layoutRes, height);
        }

        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            cover = (SelectableRoundedImageView) rootView.findViewById(R.id.iv_photo);
            countText = (TextView) rootView.findViewById(R.id.tv_count);
            flagText = (TextView) rootView.findViewById(R.id.iv_flag);
            nameText = (TextView) rootView.findViewById(R.id.tv_name);
            // Applies the precomputed height to the cover's existing layout params, leaving the
            // width as the layout defines it.
            ViewGroup.LayoutParams coverParams = cover.getLayoutParams();
            coverParams.height = height;
            cover.setLayoutParams(coverParams);
        }
    }

    public static class UserViewHolder extends BaseViewHolder {
        public View rootView;
        public PortraitPendantImageView head;
        public TextView userNameText;
        public TextView signText; // 个人描述，即签名
        public TextView followText;
        public TextView fansCountText;
        public TextView workCountText;
        public ImageView vipIcon;
        /**
         * May be absent from the layout, which bind checks before touching it.
         */
        private LinearLayout noLayout;
        private TextView noText;

        public UserViewHolder(ViewGroup viewGroup, int layoutRes) {
            super(viewGroup, layoutRes);
        }

        @Override
        public void onInitializeView(View rootView) {
            this.rootView = rootView;
            head = (PortraitPendantImageView) rootView.findViewById(R.id.ppv_head);
            userNameText = (TextView) this.rootView.findViewById(R.id.tv_user_name);
            signText = (TextView) this.rootView.findViewById(R.id.tv_user_sign);
            followText = (TextView) this.rootView.findViewById(R.id.tv_follow);
            fansCountText = (TextView) this.rootView.findViewById(R.id.tv_fans_count);
            workCountText = (TextView) this.rootView.findViewById(R.id.tv_work_count);
            vipIcon = (ImageView) this.rootView.findViewById(R.id.iv_user_vip);
            noLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_user_no);
            noText = (TextView) this.rootView.findViewById(R.id.tv_user_no);
        }

        public void bind(Map<String, Object> userMap) {

            String headPicture = userMap.get("headPicture") == null ? "" : userMap.get("headPicture").toString();
            String levelIcon = userMap.get("levelIcon") == null ? "" : userMap.get("levelIcon").toString();
            String signature = userMap.get("signature") == null ? "" : userMap.get("signature").toString();
            String fansCount = userMap.get("fansCount") == null ? "0" : userMap.get("fansCount").toString();
            String workCount = userMap.get("dubCount") == null ? "0" : userMap.get("dubCount").toString();
            String sex = userMap.get("sex") == null ? "0" : userMap.get("sex").toString();
            String userNo = userMap.get("userNo") == null ? "" : userMap.get("userNo").toString();
            String faceSurround = userMap.get("faceSurround") == null ? "" : userMap.get("faceSurround").toString();

            // The user number row is updated only on screens at least 1080px wide and only when
            // the layout has it; otherwise its visibility stays as it was.
            if (ScreenUtils.getScreenWidth() >= 1080 && noLayout != null) {
                if(TextUtils.isEmpty(userNo)) {
                    noLayout.setVisibility(View.GONE);
                } else {
                    noLayout.setVisibility(View.VISIBLE);
                    noText.setText(userNo);
                }
                // Long-pressing the number copies it. The listener is reset on each bind so it
                // copies the current row's number.
                noText.setOnLongClickListener(v -> copyUserId(userNo, v));
            }

            // The pendant view gets the raw head picture, level icon and frame paths, with no
            // media host prefix added here, unlike the other images in these adapters.
            head.loadAllImagesNoScheme(headPicture, levelIcon, faceSurround);

            // Missing counts default to "0", giving "0 粉丝" and "0 作品".
            fansCountText.setText(fansCount + " 粉丝");
            workCountText.setText(workCount + " 作品");

            if (TextUtils.isEmpty(signature)) {
                signText.setVisibility(View.GONE);
            } else {
                signText.setText(signature);
                signText.setVisibility(View.VISIBLE);
            }

            // Only sex "1" gets the girl icon; any other value, including a missing one, gets the
            // boy icon.
            if (TextUtils.equals(sex,"1")) {
                GeneralUtils.drawableRight(userNameText, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(userNameText, R.mipmap.icon_sex_boy_big);
            }
        }

        /**
         * Skips the copy when the number is empty. It returns false, so the long click is not
         * reported as consumed.
         */
        private static boolean copyUserId(String userNo, View v) {
            if (!TextUtils.isEmpty(userNo)) {
                GeneralUtils.copyContent(MyApplication.getAppContext(), userNo, "ID已复制到剪贴板");
            }

            return false;
        }
    }
}
