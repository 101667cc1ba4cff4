/*
 * Binds a mixed list of comment maps to a RecyclerView whose rows are comment rows or two kinds of
 * views supplied by the caller: a most-liked header and a no-comment placeholder. getItemViewType
 * picks the row kind from each map's "type" value, after allowing for an optional header and
 * footer. onCreateBaseViewHolder wraps the supplied views in NormalHolder, and
 * onBindBaseViewHolder fills only comment rows. replaceComments rebuilds the shared list as the
 * stored star comments followed by the given normal ones, and getOwnCommentCount subtracts the
 * star part again. Row and body taps open the reply dialog and long presses reach the action
 * listener, both only for status 0; avatar taps open the author's home page.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BasePromptActivity;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.OnStringStringIntClickListener;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Items are Maps with camelCase keys; commentStatus and topIden are read with an (int) cast, so
 * they must be Integer objects or the cast throws ClassCastException.
 */
public class CommentListAdapter2 extends RcvBaseAdapter<Map<String, Object>> {

    private OnPraiseListener praiseListener;

    /**
     * Used as the item view of every view-type-21 row, so it must be set before such a row is
     * created.
     */
    private View noCommentView;//还没有留言
    /**
     * Used as the item view of every view-type-20 row, so it must be set before such a row is
     * created.
     */
    private View starCommentView;//最热评论
    /**
     * Kept so that replaceComments can put these at the head of the list and getOwnCommentCount
     * can leave them out of the count.
     */
    private List<Map<String, Object>> starComments;//最热评论集合

    public void setStarComments(List<Map<String, Object>> starComments) {
        this.starComments = starComments;
    }

    /**
     * Rebuilds the list in place as star comments followed by normal ones and redraws every row;
     * it does nothing when mData is null.
     */
    public void replaceComments(List<Map<String, Object>> normalComment) {
        if (mData != null){
            mData.clear();
            if (starComments != null){
                mData.addAll(starComments);
            }
            // normalComment must not be null, or addAll throws NullPointerException after the list
            // has already been cleared.
            mData.addAll(normalComment);
            notifyDataSetChanged();
        }
    }


    public int getOwnCommentCount() {
        if (mData == null) {
            return 0;
        }
        if (starComments == null) {
            return mData.size();
        }
        // Example: 3 star comments plus 10 normal ones give 13 items and a result of 10. This is
        // correct only while starComments is the same list that was last merged in.
        return mData.size() - starComments.size();
    }

    public CommentListAdapter2(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    public void setPraiseListener(OnPraiseListener praiseListener) {
        this.praiseListener = praiseListener;
    }

    private OnStringStringIntClickListener actionListener;

    public void setActionListener(OnStringStringIntClickListener listener) {
        this.actionListener = listener;
    }

    public interface OnPraiseListener {
        void onClick(String userId, View view);
    }

    public void setNoCommentView(View noCommentView) {
        this.noCommentView = noCommentView;
    }


    public void setStarCommentView(View starCommentView) {
        this.starCommentView = starCommentView;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateBaseViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 21 and 20 are the values getItemViewType returns for the no-comment and star rows; every
        // other type gets an inflated comment row.
        switch (viewType) {
            case 21:
                return new CommentListAdapter2.NormalHolder(noCommentView);

            case 20:
                return new CommentListAdapter2.NormalHolder(starCommentView);

            default:
                return new ViewHolder(parent, R.layout.item_video_detail_comment_list);
        }
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Star and no-comment rows keep their supplied views unchanged; only comment rows are
        // filled.
        if (holder instanceof ViewHolder) {
            final CommentListAdapter2.ViewHolder viewHolder = (CommentListAdapter2.ViewHolder) holder;
            Map<String, Object> itemBean = mData.get(position);

            String headPicture = itemBean.get("headPicture") == null ? "" : itemBean.get("headPicture").toString();
            // createTime must be whole-number text read as milliseconds; a missing value gives 0,
            // which is the epoch, and non-numeric text makes parseLong throw.
            long createTime = Long.parseLong(itemBean.get("createTime") == null ? "0" : itemBean.get("createTime").toString());
            String commentText = itemBean.get("commentText") == null ? "" : itemBean.get("commentText").toString();
            String userName = itemBean.get("userName") == null ? "" : itemBean.get("userName").toString();
            String replyUserName = itemBean.get("replyUserName") == null ? "" : itemBean.get("replyUserName").toString();
            String replyUserId = itemBean.get("replyUserId") == null ? "" : itemBean.get("replyUserId").toString();
            String userId = itemBean.get("userId") == null ? "" : itemBean.get("userId").toString();
            String commentId = itemBean.get("commentId") == null ? "" : itemBean.get("commentId").toString();
            int commentStatus = itemBean.get("commentStatus") == null ? 0 : (int) itemBean.get("commentStatus");
            int topIden = itemBean.get("topIden") == null ? 0 : (int) itemBean.get("topIden");
            String levelIcon = itemBean.get("levelIcon") == null ? "" : itemBean.get("levelIcon").toString();
            // A missing sex defaults to "1", which gets the girl icon; every other value gets the
            // boy icon.
            String sex = itemBean.get("sex") == null ? "1" : itemBean.get("sex").toString();
            String faceSurround = itemBean.get("faceSurround") == null ? "" : itemBean.get("faceSurround").toString();
            viewHolder.nameText.setText(userName);

            viewHolder.timeText.setText(com.melnelix.peiyinkuang.utils.DateUtil.format(new Date(createTime)));
            if (sex.equals("1")) {
                GeneralUtils.drawableRight(viewHolder.nameText, R.mipmap.icon_sex_girl_big);
            } else {
                GeneralUtils.drawableRight(viewHolder.nameText, R.mipmap.icon_sex_boy_big);
            }

            if (topIden == 1) {
                viewHolder.stateText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space, so pinned and unpinned rows line up.
                viewHolder.stateText.setVisibility(View.INVISIBLE);
            }
            if (commentStatus == 2) {//审核
                // A holder recycled from a reply row still has that row's tap listener.
                viewHolder.contentText.setOnClickListener(null);
                int hPadding = DensityUtil.dip2px(getContext(), 8);
                int vPadding = DensityUtil.dip2px(getContext(), 5);
                viewHolder.contentText.setPadding(hPadding, vPadding, hPadding, vPadding);
                // Status 2 draws the body as a padded box with a question icon on the right,
                // followed by a link to the rules page.
                viewHolder.contentText.setBackgroundResource(R.drawable.bg_radius10_black_f5f6fa);

                GeneralUtils.drawableRight(viewHolder.contentText, R.mipmap.icon_level_question);

                // Every match is linked, so the rule phrase inside the comment text itself would
                // also become a link.
                SpannableString spannableString = new SpannableString(commentText + " " + "了解规则");
                String pattern = "了解规则";
                Matcher matcher = Pattern.compile(pattern).matcher(spannableString);

                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();

                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            BasePromptActivity.start(getContext(), R.layout.layout_comment_rule_on_violations, "违规评论规则说明");
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // 设置文本颜色
                            ds.setColor(GeneralUtils.getColors(R.color.mainBlue));
                            // 设置是否有下划线
                            ds.setUnderlineText(false);
                        }
                    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // LinkMovementMethod is what lets the ClickableSpan receive taps.
                viewHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.contentText.setText(spannableString);
            } else {
                //显示回复
                viewHolder.contentText.setPadding(0, 0, 0, 0);
                // Clears the box padding, background and icon that a recycled status-2 holder may
                // still carry.
                viewHolder.contentText.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.contentText.setCompoundDrawables(null, null, null, null);

                // Example: reply name X and text hi give "回复X:hi", where only X is a link that
                // opens user X's home page.
                if (!"".equals(replyUserName)) {
                    SpannableString spannableString = new SpannableString(replyUserName);
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), replyUserId, SettingUtil.getUserId()));
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // 设置文本颜色
                            ds.setColor(GeneralUtils.getColors(R.color.mainBlue));
                        }
                    }, 0, replyUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.contentText.setText("");
                    viewHolder.contentText.append("回复");
                    viewHolder.contentText.append(spannableString);
                    viewHolder.contentText.append(":" + commentText);
                    viewHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

                    // The body gets its own click listener, routed to the same reply logic as a
                    // tap on the row.
                    viewHolder.contentText.setOnClickListener(v -> {
                        onReplyContentClick(commentStatus, position, v);
                    });
                } else {
                    // Undoes a recycled reply row's link handling, so the text takes no taps and
                    // they reach the row again.
                    viewHolder.contentText.setMovementMethod(null);
                    viewHolder.contentText.setText(commentText);
                }
            }

            // Passes the avatar, level icon and face-surround strings to the portrait view in a
            // single call.
            viewHolder.avatar.loadAllImagesNoScheme(headPicture, levelIcon, faceSurround);
            //回复
            viewHolder.rootView.setOnClickListener(view -> onItemClick(commentStatus, position, view));

            //头像
            viewHolder.avatar.setOnClickListener(view -> openUserHomePage(userId, view));

            if (actionListener != null) {
                // The lambda captures the values bound now; dispatchLongPress forwards only
                // status-0 rows.
                viewHolder.rootView.setOnLongClickListener(view -> dispatchLongPress(commentStatus, userId, commentId, position, view));
            }
        }
    }

    private void onReplyContentClick(int commentStatus, int position, View view) {
        replyToComment(commentStatus, position, view);
    }

    private void onItemClick(int commentStatus, int position, View view) {
        replyToComment(commentStatus, position, view);
    }

    private void openUserHomePage(String userId, View view) {
        String loginId = SettingUtil.getUserId();
        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), userId, loginId));
    }

    /**
     * Returns true even when nothing is dispatched, so every long press is consumed and does not
     * also fire the row's click.
     */
    private boolean dispatchLongPress(int commentStatus, String userId, String commentId, int position, View view) {
        if (commentStatus == 0) {
            actionListener.onClick(userId, commentId, position);
        }

        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with a header, position 0 is the header and position 3 maps to mData index 2;
        // without one, positions map to mData directly.
        int headerViewCount = getHeader() == null ? 0 : 1;

        if (getHeader() != null && position == 0) {
            return HEADER_TYPE;
        }

        // With a footer, the last position is the footer and is never looked up in mData.
        if (getFooter() != null && position == getItemCount() - 1) {
            return FOOT_TYPE;
        }

        Map<String, Object> itemBean = mData.get(position - headerViewCount);
        String type = itemBean.get("type") == null ? "" : itemBean.get("type").toString();

        // The "type" value marks rows that show a supplied view; any other or missing type is left
        // to the base class.
        if ("TYPE_STAR_COMMENT".equals(type)) {
            return 20;
        } else if ("TYPE_NO_COMMENT".equals(type)) {
            return 21;
        }

        return super.getItemViewType(position);
    }

    private void replyToComment(int commentStatus, int position, View view) {
        // Only status-0 comments can be replied to; a null or empty stored user id counts as
        // logged out and shows the login popup anchored to the tapped view.
        if (commentStatus == 0) {
            UserInfo userInfo = SettingUtil.getUserInfo(MyApplication.getAppContext());
            if (null == userInfo.getUserId() || "".equals(userInfo.getUserId())) {
                new LoginPopupWindow(getContext()).show(view);
            } else {
                String replyUserId = "";
                String replyName = "";
                // The reply goes to the comment's author; the context must be a
                // UserDubVideoDetailActivity or the cast throws ClassCastException.
                Map<String, Object> themeMap = mData.get(position);
                replyUserId = themeMap.get("userId") == null ? "" : themeMap.get("userId").toString();
                replyName = themeMap.get("userName") == null ? "" : themeMap.get("userName").toString();

                ((UserDubVideoDetailActivity) getContext()).showCommentDialog(replyUserId, replyName);
            }
        }
    }

    /**
     * Wraps a view the caller has already built, so there are no children to look up.
     */
    public static class NormalHolder extends BaseViewHolder {

        public NormalHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onInitializeView(View itemView) {

        }
    }

    /**
     * Holds the comment row's child views, looked up once per holder; the private avatar is still
     * reachable from the enclosing adapter.
     */
    public static class ViewHolder extends BaseViewHolder {

        private PortraitPendantImageView avatar;
        public TextView nameText;
        public TextView timeText;
        public TextView contentText;
        public TextView stateText;

        public View rootView;

        public ViewHolder(ViewGroup parent, int itemResId) {
            super(parent, itemResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            avatar = itemView.findViewById(R.id.ppv_head);
            nameText = rootView.findViewById(R.id.tv_name);
            timeText = rootView.findViewById(R.id.tv_time);
            contentText = rootView.findViewById(R.id.tv_content);
            stateText = rootView.findViewById(R.id.tv_state);

        }
    }
}
