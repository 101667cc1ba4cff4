/*
 * Binds a user's dub works, each a string-keyed map, into grid cards sized from the screen width.
 * The holder's bindData turns the map into text, badge visibility, praise styling, an optional
 * score block and a cover image, and the adapter adds click handling. Three optional listeners
 * change behaviour. A view listener enables long press, the more icon and the change-cover icon. A
 * tag listener receives the dub id from the change-cover icon. An item listener replaces the
 * default tap, which otherwise opens the dub detail screen for the dub id.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.listener.OnViewClickListener;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * 功能：用户视频适配器
 */
public class OtherUserDubRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {


    /**
     * When set, a row tap reports only the position and the detail screen is not opened.
     */
    private OnIntClickListener itemClickListener;
    /**
     * Receives dubId and position from the change-cover icon; taps are ignored while it is null.
     */
    private OnStringIntClickListener tagClickListener;
    /**
     * Gates the extra controls: bind wires long press, the more icon and the change-cover icon
     * only when this is non-null.
     */
    private OnViewClickListener viewClickListener;

    public void setItemClickListener(OnIntClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setTagClickListener(OnStringIntClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    public void setViewClickListener(OnViewClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    public OtherUserDubRcvAdapter(Context context, List<Map<String, Object>> mData) {
        super(context, mData);
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(parent, R.layout.item_user_dub);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, final int position) {
        final ContentViewHolder itemHolder = (ContentViewHolder) holder;

        Map<String, Object> item = mData.get(position);
        // Fills the views before any listeners are attached; dubId below is an empty string when
        // the key is absent.
        itemHolder.bindData(item);

        final String dubId = item.get("dubId") == null ? "" : item.get("dubId").toString();

        // Checked at bind time, so a listener set later only affects rows bound after it.
        if (viewClickListener != null) {
            itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener receives nameView rather than the long-pressed view. Returning
                    // true consumes the long press so the item click does not also fire.
                    viewClickListener.onClick(itemHolder.nameView, position);
                    return true;
                }
            });

            itemHolder.moreIcon.setVisibility(View.VISIBLE);

            itemHolder.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewClickListener.onClick(v, position);
                }
            });

            itemHolder.exchangeCoverView.setVisibility(View.VISIBLE);
            itemHolder.exchangeCoverView.setOnClickListener((v) -> onTagClick(dubId, position, v));
        }

        // 点击条目跳转
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so an item listener set after binding still takes over the
                // tap.
                if (itemClickListener != null) {
                    itemClickListener.onClick(position);
                } else {
                    getContext().startActivity(UserDubVideoDetailActivity.newIntent(getContext(), dubId));
                }
            }
        });
    }

    private void onTagClick(String dubId, int position, View view) {
        if (tagClickListener != null) {
            tagClickListener.onClick(dubId, position);
        }
    }

    /**
     * Looks up every card view once per holder, and bindData maps one row's data onto them.
     */
    public static class ContentViewHolder extends BaseViewHolder {
        /**
         * Public so the adapter can attach long-press and click listeners to the whole card.
         */
        public View itemView;
        public SelectableRoundedImageView photoView;
        public TextView rankView;
        public TextView nameView;
        public TextView descView;
        public TextView commentCountView;
        public TextView praiseCountView;
        public TextView timeView;

        // 置顶、合配、热门、更多图标
        private ImageView topIcon, combineIcon, hotIcon, moreIcon;

        // 显示配音评分
        public LinearLayout scoreLayout;
        public CircleImageView scoreUserPicView;
        public TextView scoreView;
        public ImageView exchangeCoverView;


        public ContentViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View itemView) {
            this.itemView = itemView;
            photoView = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_photo);
            rankView = (TextView) itemView.findViewById(R.id.tv_rank);
            nameView = (TextView) itemView.findViewById(R.id.tv_dub_name);
            descView = (TextView) itemView.findViewById(R.id.tv_dub_desc);
            commentCountView = (TextView) itemView.findViewById(R.id.tv_comment_count);
            praiseCountView = (TextView) itemView.findViewById(R.id.tv_praise_count);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);

            // 角标图标
            topIcon = (ImageView) itemView.findViewById(R.id.iv_top);
            combineIcon = (ImageView) itemView.findViewById(R.id.iv_combine);
            hotIcon = (ImageView) itemView.findViewById(R.id.iv_hot);
            moreIcon = (ImageView) itemView.findViewById(R.id.iv_more);

            // 评分
            scoreLayout = (LinearLayout) itemView.findViewById(R.id.ll_score);
            scoreUserPicView = (CircleImageView) itemView.findViewById(R.id.iv_score_user_pic);
            scoreView = (TextView) itemView.findViewById(R.id.tv_score);
            exchangeCoverView = (ImageView) itemView.findViewById(R.id.iv_exchange_cover);

            final View llParent = itemView.findViewById(R.id.ll_parent); // 外层容器
            final View photoLayout = itemView.findViewById(R.id.fl_photo);

            // 根据屏幕宽度设置布局的高度
            final int sidePadding = DensityUtil.dip2px(this.itemView.getContext(), 21f);
            // Worked example: with a 1080 px screen and dip2px giving 63 px, the width is 540 - 63
            // = 477 and the height below is (int) (477 / 1.8) = 265.
            final double layoutWidth = (ScreenUtils.getScreenWidth() / 2 - sidePadding);
            final int parentHeight = (int) (layoutWidth / 1.8);
            LayoutUtils.setLayoutHeight(llParent, parentHeight);

            // 调整容器的宽度
            final int photoLayoutWidth = (ScreenUtils.getScreenWidth() - sidePadding * 2) / 2;
            // On the same 1080 px screen, (1080 - 126) / 2 = 477, which matches the width used for
            // the height above, so the photo area keeps the 1.8 ratio.
            LayoutUtils.setLayoutWidth(photoLayout, photoLayoutWidth);
        }

        /**
         * Each badge, the praise style, the score block and the description is set in both
         * branches of its condition, so a recycled holder never keeps the previous row's state.
         */
        public void bindData(Map<String, Object> item) {
            final String coverPath = item.get("coverPath") == null ? "" : item.get("coverPath").toString();
            final String videoName = item.get("videoName") == null ? "" : item.get("videoName").toString();
            final String productionIden = item.get("productionIden") == null ? "" : item.get("productionIden").toString();
            // A missing createTime parses as 0; a non-numeric value throws NumberFormatException.
            final long createTime = Long.parseLong(item.get("createTime") == null ? "0" : item.get("createTime").toString());
            // These casts need Integer values in the map; an absent key gives 0.
            final int playCount = item.get("playCount") == null ? 0 : (int) item.get("playCount");
            final int praiseCount = item.get("praiseCount") == null ? 0 : (int) item.get("praiseCount");
            // A missing isPraise defaults to "1", which selects the grey unpraised style below.
            final String isPraise = item.get("isPraise") == null ? "1" : item.get("isPraise").toString();
            final String representIden = item.get("representIden") == null ? "" : item.get("representIden").toString();
            final String joinIden = item.get("joinIden") == null ? "" : item.get("joinIden").toString();
            final String remark = item.get("remark") == null ? "" : item.get("remark").toString();

            // The combine badge shows only for joinIden "0", the hot badge only for productionIden
            // "hot" and the top badge only for representIden "1". Any other value, including
            // empty, hides them.
            if ("0".equals(joinIden)) {
                combineIcon.setVisibility(View.VISIBLE);
            } else {
                combineIcon.setVisibility(View.GONE);
            }

            if ("hot".equals(productionIden)) {
                hotIcon.setVisibility(View.VISIBLE);
            } else {
                hotIcon.setVisibility(View.GONE);
            }

            if ("1".equals(representIden)) {
                topIcon.setVisibility(View.VISIBLE);
            } else {
                topIcon.setVisibility(View.GONE);
            }

            // 根据是否点赞显示不同颜色
            if ("0".equals(isPraise)) {
                GeneralUtils.drawableLeft(praiseCountView, R.mipmap.icon_praise_count_blue);
                praiseCountView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
            } else {
                GeneralUtils.drawableLeft(praiseCountView, R.mipmap.icon_dub_rank_praise_count);
                praiseCountView.setTextColor(GeneralUtils.getColors(R.color.black_818597));
            }

            // findViewById returns null when the inflated layout has no ll_score view, and in that
            // case the whole score step is skipped.
            if (scoreLayout != null) {
                final String score = item.get("score") == null ? "" : item.get("score").toString();
                // An empty or absent score hides the block, so the commenter picture loads only
                // when a score is shown.
                if (!TextUtils.isEmpty(score)) {
                    scoreView.setText(score);
                    final String commentHeadPicture = item.get("commentHeadPicture") == null ? "" : item.get("commentHeadPicture").toString();
                    // Picture paths are relative and get the media host prefix before loading.
                    GlobalUtil.imageLoadRoundPic(scoreUserPicView, "https://media.dubapp.example" + commentHeadPicture);
                    scoreLayout.setVisibility(View.VISIBLE);
                } else {
                    scoreLayout.setVisibility(View.GONE);
                }
            }

            timeView.setText(DateUtil.longToString(createTime, "yyyy-MM-dd")); // 发表时间
            commentCountView.setText(TextUtil.intFormatFloat(playCount));
            praiseCountView.setText(TextUtil.intFormatFloat(praiseCount));
            nameView.setText(videoName);

            // An empty remark sets the description to GONE, so rows without a remark take no space
            // for it.
            if (TextUtils.isEmpty(remark)) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setText(remark);
                descView.setVisibility(View.VISIBLE);
            }

            // The cover path also gets the media host prefix.
            GlobalUtil.imageLoad(photoView, "https://media.dubapp.example" + coverPath);
        }
    }
}
