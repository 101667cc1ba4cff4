/*
 * Binds a list of comment maps to RecyclerView rows and turns taps on those rows into actions.
 * onBindBaseViewHolder reads each map by key, falling back to defaults, and fills the row. The
 * body is shown one of three ways: a boxed text with a rules link for status 2, a "回复 name:text"
 * line for replies, or plain text. Row taps, body taps, long presses and praise taps act only for
 * status 0, while an avatar tap always opens that user's home page. togglePraise flips a row's
 * praise flag and count in the shared map list and, if the row is on screen, redraws its praise
 * views at once.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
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
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each item is a Map keyed by server field names; values read with an (int) cast (praise_count,
 * comment_status, topIden) must be Integer objects, or the cast throws ClassCastException.
 */
public class CommentListAdapter extends RcvBaseAdapter<Map<String, Object>> {

    /**
     * Read at bind time: rows bound while this is null get no praise click listener at all.
     */
    private OnPraiseListener praiseListener;

    /**
     * 切换点赞
     */
    public void togglePraise(RecyclerView recyclerView, int pos) {
        // Changes only the map and the row's views and sends nothing, so reporting the praise
        // anywhere else is left to the caller.
        Map<String, Object> itemBean = mData.get(pos);

        if (itemBean == null) {
            return;
        }

        // Returns null when the row is not laid out, which sends control to the data-only branch
        // at the end.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);

        if (viewHolder instanceof ViewHolder) {
            ViewHolder itemHolder = (ViewHolder) viewHolder;

            LottieAnimationView imageView = itemHolder.praiseIcon;

            if (imageView == null) {
                return;
            }
            // A missing praise_count counts as 0 and a missing isPraise as not praised, the same
            // defaults onBindBaseViewHolder uses.
            int praiseCount = 0;
            if (itemBean.get("praise_count") == null) {
                praiseCount = 0;
            } else {
                praiseCount = (int) itemBean.get("praise_count");
            }

            String isPraise = "0";
            if (itemBean.get("isPraise") == null) {
                isPraise = "0";
            } else {
                isPraise = itemBean.get("isPraise").toString();
            }

            // Worked example: isPraise "1" with praise_count 3 becomes "0" with 2; "0" or missing
            // with 3 becomes "1" with 4.
            if ("1".equals(isPraise)) {//已经点赞
                praiseCount--;//减一
                itemBean.put("isPraise", "0");
                itemBean.put("praise_count", praiseCount);
                itemHolder.praiseIcon.setImageResource(R.mipmap.icon_recommend_normal);
                itemHolder.praiseCountText.setTextColor(GeneralUtils.getColors(R.color.gray_9294A0));
                // Resetting progress and cancelling stops a praise animation that may still be
                // running on this view.
                imageView.setProgress(0f);
                imageView.cancelAnimation();
            } else {//未点赞
                praiseCount++;//加1
                itemBean.put("isPraise", "1");
                itemBean.put("praise_count", praiseCount);

                try {
                    // The asset loads asynchronously; the listener passes the result to
                    // playPraiseAnimation when the load completes, and the try only covers
                    // starting the load.
                    LottieCompositionFactory.fromAsset(getContext(), "comment_praise_blue.json").addListener((result) -> {
                        playPraiseAnimation(imageView, result);
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                itemHolder.praiseIcon.setImageResource(R.mipmap.icon_recommend_yes);
                itemHolder.praiseCountText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
            }

            // A count that reaches 0 (for example un-praising a count of 1) hides the number
            // instead of showing "0", as the bind step does.
            if (praiseCount == 0) {
                itemHolder.praiseCountText.setVisibility(View.GONE);
            } else {
                itemHolder.praiseCountText.setText(String.valueOf(praiseCount));
                itemHolder.praiseCountText.setVisibility(View.VISIBLE);
            }
        } else {
            // No laid-out row: update the data only, so the next bind shows the new state.
            int praiseCount = itemBean.get("praise_count") == null ? 0 : (int) itemBean.get("praise_count");
            boolean praised = itemBean.get("isPraise") != null && "1".equals(itemBean.get("isPraise").toString());
            itemBean.put("isPraise", praised ? "0" : "1");
            // Same arithmetic as the on-screen branch: "1" with 5 becomes "0" with 4, and a
            // missing flag with 0 becomes "1" with 1.
            itemBean.put("praise_count", praised ? praiseCount - 1 : praiseCount + 1);
        }
    }

    /**
     * Ignores a null composition; otherwise stops any running animation before installing the
     * loaded composition and playing it.
     */
    private static void playPraiseAnimation(LottieAnimationView img, LottieComposition composition) {
        if (composition != null) {
            img.cancelAnimation();
            img.setComposition(composition);
            img.playAnimation();
        }
    }

    public CommentListAdapter(Context context, List<Map<String, Object>> list) {
        super(context, list);
    }

    public void setPraiseListener(OnPraiseListener praiseListener) {
        this.praiseListener = praiseListener;
    }

    /**
     * Receives the author's user id, the comment id and the bound position on a long press of a
     * status-0 row; rows bound while this is null get no long-press listener.
     */
    private OnStringStringIntClickListener actionListener;

    public void setActionListener(OnStringStringIntClickListener listener) {
        this.actionListener = listener;
    }

    /**
     * Called with the bound position and comment_id when the praise area of a status-0 row is
     * tapped.
     */
    public interface OnPraiseListener {
        void onPraise(int position, String comment_id);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateBaseViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same comment layout; viewType is not consulted.
        return new ViewHolder(parent, R.layout.item_video_detail_comment_list);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> itemBean = mData.get(position);

        String headPicture = itemBean.get("headPicture") == null ? "" : itemBean.get("headPicture").toString();
        // create_time must be whole-number text; Long.parseLong throws otherwise. It is read as
        // milliseconds, and a missing value gives 0, which is the epoch.
        long createTime = Long.parseLong(itemBean.get("create_time") == null ? "0" : itemBean.get("create_time").toString());
        String commentText = itemBean.get("comment_text") == null ? "" : itemBean.get("comment_text").toString();
        String userName = itemBean.get("userName") == null ? "" : itemBean.get("userName").toString();
        String replyUserName = itemBean.get("reply_user_name") == null ? "" : itemBean.get("reply_user_name").toString();
        String replyUserId = itemBean.get("reply_user_id") == null ? "" : itemBean.get("reply_user_id").toString();
        String userId = itemBean.get("user_id") == null ? "" : itemBean.get("user_id").toString();
        String commentId = itemBean.get("comment_id") == null ? "" : itemBean.get("comment_id").toString();
        String isPraise = itemBean.get("isPraise") == null ? "0" : itemBean.get("isPraise").toString();
        int praiseCount = itemBean.get("praise_count") == null ? 0 : (int) itemBean.get("praise_count");
        int commentStatus = itemBean.get("comment_status") == null ? 0 : (int) itemBean.get("comment_status");
        int topIden = itemBean.get("topIden") == null ? 0 : (int) itemBean.get("topIden");
        String levelIcon = itemBean.get("levelIcon") == null ? "" : itemBean.get("levelIcon").toString();
        // A missing sex defaults to "1", which gets the girl icon; every other value gets the boy
        // icon.
        String sex = itemBean.get("sex") == null ? "1" : itemBean.get("sex").toString();

        viewHolder.nameText.setText(userName);
        viewHolder.timeText.setText(com.melnelix.peiyinkuang.utils.DateUtil.format(new Date(createTime)));
        // levelIcon and headPicture are stored as paths and are joined onto a fixed host prefix
        // before loading.
        GlobalUtil.imageLoadNoDefault(viewHolder.levelIcon, "https://static.example" + levelIcon);
        if (sex.equals("1")) {
            GeneralUtils.drawableRight(viewHolder.nameText, R.mipmap.icon_sex_girl_big);
        } else {
            GeneralUtils.drawableRight(viewHolder.nameText, R.mipmap.icon_sex_boy_big);
        }

        if (topIden == 1) {
            viewHolder.stateText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the marker's space, so the layout does not shift
            // between pinned and unpinned rows.
            viewHolder.stateText.setVisibility(View.INVISIBLE);
        }
        // Status 2 draws the body as a padded grey box with a question icon on the right, followed
        // by a link that opens the rules page.
        if (commentStatus == 2) {//审核
            int hPadding = DensityUtil.dip2px(getContext(), 8);
            int vPadding = DensityUtil.dip2px(getContext(), 5);
            viewHolder.contentText.setPadding(hPadding, vPadding, hPadding, vPadding);
            viewHolder.contentText.setBackgroundResource(R.drawable.bg_radius5_gray_f6f6f8);

            GeneralUtils.drawableRight(viewHolder.contentText, R.mipmap.icon_level_question);

            // The rule phrase is added after a space, and the loop links every match, so that
            // phrase inside the comment text itself would also become a link.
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
            // Without LinkMovementMethod the ClickableSpan would draw but would not receive taps.
            viewHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.contentText.setText(spannableString);
        } else {
            //显示回复
            viewHolder.contentText.setPadding(0, 0, 0, 0);
            // A recycled holder may come from a status-2 row, so its padding, box background and
            // right icon are cleared before the text is set.
            viewHolder.contentText.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.contentText.setCompoundDrawables(null, null, null, null);

            // Example: reply name X and text hi give "回复X:hi", where only X is a link that opens
            // user X's home page via replyUserId.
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
                // Clearing first and then appending keeps the span confined to the name part.
                viewHolder.contentText.setText("");
                viewHolder.contentText.append("回复");
                viewHolder.contentText.append(spannableString);
                viewHolder.contentText.append(":" + commentText);
                viewHolder.contentText.setMovementMethod(LinkMovementMethod.getInstance());

                // The body gets its own click listener, routed to the same reply logic as a tap on
                // the row.
                viewHolder.contentText.setOnClickListener(v -> {
                    onReplyContentClick(commentStatus, position, v);
                });
            } else {
                viewHolder.contentText.setText(commentText);
            }
        }

        GlobalUtil.imageLoad(viewHolder.avatar, "https://static.example" + headPicture);

        // A count of 0 hides the number rather than showing "0".
        if (praiseCount == 0) {
            viewHolder.praiseCountText.setVisibility(View.GONE);
        } else {
            viewHolder.praiseCountText.setText(String.valueOf(praiseCount));
            viewHolder.praiseCountText.setVisibility(View.VISIBLE);
        }
        if ("1".equals(isPraise)) {
            viewHolder.praiseIcon.setImageResource(R.mipmap.icon_recommend_yes);
            viewHolder.praiseCountText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
        } else {
            viewHolder.praiseIcon.setImageResource(R.mipmap.icon_recommend_normal);
            viewHolder.praiseCountText.setTextColor(GeneralUtils.getColors(R.color.gray_9294A0));
        }

        //点赞
        if (praiseListener != null) {
            // The lambda captures the position and commentId bound now; dispatchPraise forwards
            // only status-0 rows.
            viewHolder.praiseLayout.setOnClickListener(view -> dispatchPraise(commentStatus, position, commentId, view));
        }

        //回复
        viewHolder.rootView.setOnClickListener(view -> onItemClick(commentStatus, position, view));

        //头像
        viewHolder.avatar.setOnClickListener(view -> openUserHomePage(userId, view));

        if (actionListener != null) {
            viewHolder.rootView.setOnLongClickListener(view -> dispatchLongPress(commentStatus, userId, commentId, position, view));
        }
    }

    private void onReplyContentClick(int commentStatus, int position, View view) {
        replyToComment(commentStatus, position, view);
    }

    /**
     * Comments under review (2) or with any other non-zero status are not forwarded, so they
     * cannot be praised from the list.
     */
    private void dispatchPraise(int commentStatus, int position, String commentId, View view) {
        if (commentStatus == 0) {
            praiseListener.onPraise(position, commentId);
        }
    }

    private void onItemClick(int commentStatus, int position, View view) {
        replyToComment(commentStatus, position, view);
    }

    private void openUserHomePage(String userId, View view) {
        String loginId = SettingUtil.getUserId();
        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(), userId, loginId));
    }

    /**
     * Returns true even when nothing is dispatched, so a long press on any row is consumed and
     * does not also fire the row's click.
     */
    private boolean dispatchLongPress(int commentStatus, String userId, String commentId, int position, View view) {
        if (commentStatus == 0) {
            actionListener.onClick(userId, commentId, position);
        }

        return true;
    }

    /**
     * Only status-0 comments can be replied to; every other status ignores the tap.
     */
    private void replyToComment(int commentStatus, int position, View view) {
        if (commentStatus == 0) {
            UserInfo userInfo = SettingUtil.getUserInfo(MyApplication.getAppContext());
            // A null or empty stored user id counts as logged out, and the login popup is anchored
            // to the tapped view.
            if (null == userInfo.getUserId() || "".equals(userInfo.getUserId())) {
                new LoginPopupWindow(getContext()).show(view);
            } else {
                String replyUserId = "";
                String replyName = "";
                // The reply goes to the comment's own author, read from the bound map. The context
                // must be a UserDubVideoDetailActivity, which opens the comment dialog; any other
                // context throws ClassCastException.
                Map<String, Object> themeMap = mData.get(position);
                replyUserId = themeMap.get("user_id") == null ? "" : themeMap.get("user_id").toString();
                replyName = themeMap.get("userName") == null ? "" : themeMap.get("userName").toString();

                ((UserDubVideoDetailActivity) getContext()).showCommentDialog(replyUserId, replyName);
            }
        }
    }

    /**
     * Holds the comment layout's child views, looked up once so that each bind only sets values on
     * them.
     */
    public static class ViewHolder extends BaseViewHolder {

        public CircleImageView avatar;
        public ImageView levelIcon;
        public TextView nameText;
        public TextView timeText;
        public TextView praiseCountText;
        public LottieAnimationView praiseIcon;
        public LinearLayout praiseLayout;
        public TextView contentText;
        public TextView stateText;

        public View rootView;

        public ViewHolder(ViewGroup parent, int itemResId) {
            super(parent, itemResId);
        }

        @Override
        public void onInitializeView(View itemView) {
            rootView = itemView;
            avatar = itemView.findViewById(R.id.iv);
            levelIcon = rootView.findViewById(R.id.iv_level);
            nameText = rootView.findViewById(R.id.tv_name);
            timeText = rootView.findViewById(R.id.tv_time);
            praiseCountText = rootView.findViewById(R.id.tv_text_praise);
            praiseIcon = rootView.findViewById(R.id.iv_text_praise);
            praiseLayout = rootView.findViewById(R.id.ll_text_praise);
            contentText = rootView.findViewById(R.id.tv_content);
            stateText = rootView.findViewById(R.id.tv_state);

            // Zero border width keeps the circular avatar free of an outline ring.
            avatar.setBorderWidth(0);
        }
    }
}
