/*
 * Binds a music item's comment list to RecyclerView rows, each row backed by a map with keys such
 * as userName, content, createTime, praiseCount and isPraise. An empty data list still yields one
 * row built from the no-comment layout. In the map, isPraise 0 means the current user has praised
 * the comment, while 1, which is also assumed when the key is missing, means not praised.
 * togglePraise flips that state and the count in the map, and for a row on screen it also updates
 * the icon, color and Lottie animation. Praise taps and long presses go to the registered
 * listeners, while row taps open the reply dialog in MusicMainActivity and avatar or reply-name
 * taps open a profile.
 */
package com.melnelix.peiyinkuang.music.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.listener.ClickableSpanTouchListener;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.Date;
import java.util.Map;

/**
 * @Description 音乐详情评论列表
 */

public class MusicCommentRcvAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * Used for resources and for starting profile activities. replyToComment casts it to
     * MusicMainActivity, so replies need the adapter to be built with that activity.
     */
    private Context context;
    /**
     * Optional. When null at bind time, rows get no long-press delete handler.
     */
    private OnCommentDeleteListener deleteListener;
    /**
     * Optional. When null at bind time, the praise area gets no click handler.
     */
    private OnPraiseListener praiseListener;
    public MusicCommentRcvAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public void setDeleteListener(OnCommentDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setPraiseListener(OnPraiseListener praiseListener) {
        this.praiseListener = praiseListener;
    }

    /**
     * Flips the praise state stored for position on the device only; no request is made here.
     */
    public void togglePraise(RecyclerView recyclerView, int position) {
        Map<String, Object> map = mData.get(position);
        if (map == null){
            return;
        }
        // A row that is on screen is toggled with its views. If no holder is found, only the map
        // is toggled.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            LottieAnimationView praiseAnimation = holder.praiseAnimation;
            if (praiseAnimation == null) {
                return;
            }
            // The (int) casts need Integer values in the map. A missing count is read as 0 and a
            // missing isPraise as 1, not praised.
            int praiseCount = (map.get("praiseCount") == null) ? 0 : (int) map.get("praiseCount");
            int isPraise = (map.get("isPraise") == null) ? 1 : (int) map.get("isPraise");
            // Already praised (0): for example, count 5 becomes 4, isPraise becomes 1, and the
            // icon and count turn gray.
            if (isPraise == 0) {
                praiseCount -= 1;
                map.put("isPraise", 1);
                map.put("praiseCount", praiseCount);
                holder.praiseAnimation.setImageResource(R.mipmap.icon_music_comment_praise_no);
                holder.praiseCountText.setTextColor(context.getResources().getColor(R.color.gray_9294A0));
                // Resets the progress and stops any running praise animation so the static
                // unpraised image stays.
                praiseAnimation.setProgress(0);
                praiseAnimation.cancelAnimation();
            } else {
                // Not praised: for example, count 4 becomes 5 and isPraise becomes 0, then the
                // white praise animation plays once its asset has loaded.
                praiseCount += 1;
                map.put("isPraise", 0);
                map.put("praiseCount", praiseCount);
                try {
                    // The composition loads asynchronously, and its listener plays it on the view
                    // captured here. An exception while starting the load is only logged, and the
                    // map and icon still change.
                    LottieCompositionFactory.fromAsset(getContext(), "comment_praise_white.json").addListener(composition -> playCommentAnimation(praiseAnimation, composition));
                }catch (Exception e){
                    e.printStackTrace();
                }
                holder.praiseAnimation.setImageResource(R.mipmap.icon_music_comment_praise_yes);
                holder.praiseCountText.setTextColor(context.getResources().getColor(R.color.white));
            }
            // A zero count hides the number instead of showing 0.
            if (praiseCount == 0) {
                holder.praiseCountText.setVisibility(View.GONE);
            } else {
                holder.praiseCountText.setText(String.valueOf(praiseCount));
                holder.praiseCountText.setVisibility(View.VISIBLE);
            }
        } else {
            // No laid-out row: update the data only, so the next bind shows the new state.
            int praiseCount = (map.get("praiseCount") == null) ? 0 : (int) map.get("praiseCount");
            int isPraise = (map.get("isPraise") == null) ? 1 : (int) map.get("isPraise");
            map.put("isPraise", isPraise == 0 ? 1 : 0);
            // Same flip without views: isPraise 0 with count 5 becomes 1 with count 4, and 1 with
            // count 4 becomes 0 with count 5.
            map.put("praiseCount", isPraise == 0 ? praiseCount - 1 : praiseCount + 1);
        }
    }

    /**
     * Cancels any running animation before swapping in the composition. A null composition leaves
     * the view unchanged.
     */
    private static void playCommentAnimation(LottieAnimationView view, LottieComposition composition) {
        if (composition != null) {
            view.cancelAnimation();
            view.setComposition(composition);
            view.playAnimation();
        }
    }


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup viewGroup, int viewType) {
        // getItemViewType returns 1 only for the placeholder row of an empty list. Every other
        // type uses the comment layout.
        if (viewType == 1) {
            return new NoViewHolder(viewGroup, R.layout.layout_no_comment);
        } else if(viewType == 2) {
            return new ViewHolder(viewGroup, R.layout.item_music_detail_comment_list);
        }else{
            return new ViewHolder(viewGroup, R.layout.item_music_detail_comment_list);
        }
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        // The placeholder row has nothing to bind.
        if (holder instanceof NoViewHolder) {
        } else if (holder instanceof ViewHolder) {
            ViewHolder itemHolder = (ViewHolder) holder;
            Map map = mData.get(position);
            String content = (map.get("content") == null) ? "" : map.get("content").toString();
            String userName = (map.get("userName") == null) ? "" : map.get("userName").toString();
            int isPraise = (map.get("isPraise") == null) ? 1 : (int) map.get("isPraise");
            int praiseCount =  (map.get("praiseCount") == null) ? 0 : (int) map.get("praiseCount") ;
            String headPicture = (map.get("headPicture") == null) ? "" : map.get("headPicture").toString();
            String levelIcon = (map.get("levelIcon") == null) ? "" : map.get("levelIcon").toString();
            // createTime must be a whole number in string form. A missing value becomes 0 and is
            // formatted from new Date(0).
            long time = Long.parseLong((map.get("createTime") == null) ? "0" : map.get("createTime").toString());
            String replyUserName = (map.get("replyUserName") == null) ? "" : map.get("replyUserName").toString();
            String replyUserId = (map.get("replyUserId") == null) ? "" : map.get("replyUserId").toString();
            String userId = (map.get("userId") == null) ? "" : map.get("userId").toString();
            String commentId = (map.get("commentId") == null) ? "" : map.get("commentId").toString();
            itemHolder.nameText.setText(userName);
            itemHolder.timeText.setText(DateUtil.format(new Date(time)));
            // A reply reads "回复", then the replied-to user's name, "：" and the content. The name
            // is tinted mainBlue and opens that user's profile when tapped.
            if(!"".equals(replyUserName)){
                final SpannableString sp = new SpannableString(replyUserName);
                sp.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(context.getResources().getColor(R.color.mainBlue));
                    }

                    @Override
                    public void onClick(View view) {
                        context.startActivity(OtherPeopleHomePageActivity.createIntent(context, replyUserId,SettingUtil.getUserInfo(context).getUserId()));
                    }
                }, 0, replyUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Cleared first because a recycled holder still shows another row's text.
                itemHolder.contentText.setText("");
                itemHolder.contentText.append("回复");
                itemHolder.contentText.append(sp);
                itemHolder.contentText.append("：");
                itemHolder.contentText.append(content);
                // A tap on the name opens the profile; other taps on the text reply, as the row does.
                itemHolder.contentText.setOnTouchListener(new ClickableSpanTouchListener(() -> replyToComment(map, itemHolder.contentText)));
            }else{
                // A recycled holder may still carry a reply row's touch listener, so it is removed
                // for plain comments.
                itemHolder.contentText.setOnTouchListener(null);
                itemHolder.contentText.setText(content);
            }
            // headPicture and levelIcon are appended to the media host prefix. An empty value
            // leaves only the prefix.
            GlobalUtil.imageLoad(itemHolder.avatar, "https://media.service.example" + headPicture);
            GlobalUtil.imageLoadNoDefault(itemHolder.levelIcon, "https://media.service.example" + levelIcon);
            if (praiseCount == 0) {
                itemHolder.praiseCountText.setVisibility(View.GONE);
            } else {
                itemHolder.praiseCountText.setText(String.valueOf(praiseCount));
                itemHolder.praiseCountText.setVisibility(View.VISIBLE);
            }
            // Uses the same display rule as togglePraise: 0 shows the praised icon with white
            // text, and any other value shows the unpraised icon with gray text.
            if (isPraise == 0) {
                itemHolder.praiseAnimation.setImageResource(R.mipmap.icon_music_comment_praise_yes);
                itemHolder.praiseCountText.setTextColor(this.context.getResources().getColor(R.color.white));
            } else {
                itemHolder.praiseAnimation.setImageResource(R.mipmap.icon_music_comment_praise_no);
                itemHolder.praiseCountText.setTextColor(this.context.getResources().getColor(R.color.gray_9294A0));
            }
            if (praiseListener != null) {
                // The click only reports position and commentId. The shown state changes only if
                // the listener calls togglePraise or the row is rebound.
                itemHolder.praiseLayout.setOnClickListener(view -> onItemPraise(position, commentId, view));
            }
            // Tapping anywhere on the row starts a reply to that comment's author.
            itemHolder.itemView.setOnClickListener(view -> replyToComment(map,view));
            itemHolder.avatar.setOnClickListener(view -> onAvatarClick(userId,view));
            if(deleteListener != null){
                // userId, position and commentId are captured at bind time.
                itemHolder.itemView.setOnLongClickListener(view -> deleteComment(userId,position,commentId,view));
            }
        }
    }
    private void onItemPraise(int position, String id, View view) {
        praiseListener.onPraise(position, id);
    }
    private void replyToComment(Map map, View view){
        UserInfo userInfo = SettingUtil.getUserInfo(context);
        // A null or empty user id means no one is logged in, so the login popup is shown at the
        // tapped view instead.
        if (userInfo.getUserId() == null || "".equals(userInfo.getUserId())){
            //未登录
            new LoginPopupWindow(context).show(view);
        }else{
            // The reply dialog opens with the comment author's id and name. The cast of context
            // throws ClassCastException for any activity other than MusicMainActivity.
            String commentUserId = (map.get("userId") == null) ? "" : map.get("userId").toString();
            String commentUserName = (map.get("userName") == null) ? "" : map.get("userName").toString();
            ((MusicMainActivity)context).openCommentDialog(true,commentUserId,commentUserName);
        }
    }
    private void onAvatarClick(String userId, View view) {
        // Opens the author's profile and passes the current user's id as the second argument.
        context.startActivity(OtherPeopleHomePageActivity.createIntent(context, userId,SettingUtil.getUserId()));
    }
    private boolean deleteComment(String userId,int position,String commentId,View view){
        // Only the comment's own author reaches the delete listener, and for any other user the
        // long press does nothing more.
        if(userId.equals(SettingUtil.getUserId())){
            deleteListener.onDelete(position,commentId);
        }
        // Returning true consumes the long press in every case, so the row's tap handler does not
        // also fire.
        return true;
    }

    public interface OnCommentDeleteListener{
        void onDelete(int position,String commentId);
    }
    @Override
    public int getItemViewType(int position) {
        // With no data, position 0 is the placeholder (type 1). getItemCount reports that single
        // row.
        if (getData().size() == 0 && position == 0) {
            return 1;
        }else{
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // Never 0: for example, 0 comments give 1 placeholder row and 3 comments give 3 rows.
        return getData().size() == 0 ? 1 : getData().size();
    }

    public interface OnPraiseListener {
        void onPraise(int position, String commentId);
    }
    public static class ViewHolder extends BaseViewHolder {
        public View rootView;
        public CircleImageView avatar;
        public ImageView levelIcon;
        public TextView nameText,contentText,timeText,replyText, praiseCountText;
        public LottieAnimationView praiseAnimation;
        public LinearLayout praiseLayout;

        public ViewHolder(ViewGroup viewGroup, int layoutId) {
            super(viewGroup, layoutId);
        }

        /**
         * Looks up the row views once per holder and gives the avatar a 1dp border in gray_f6f6f8.
         */
        @Override
        public void onInitializeView(View convertView) {
            this.rootView = convertView;
            avatar = (CircleImageView)convertView.findViewById(R.id.iv);
            levelIcon = (ImageView) rootView.findViewById(R.id.iv_level);
            nameText = rootView.findViewById(R.id.tv_name);
            timeText = rootView.findViewById(R.id.tv_time);
            replyText = rootView.findViewById(R.id.tv_replay);
            praiseCountText = rootView.findViewById(R.id.tv_text_praise);
            praiseAnimation = rootView.findViewById(R.id.iv_text_praise);
            praiseLayout = rootView.findViewById(R.id.ll_text_praise);
            contentText = rootView.findViewById(R.id.tv_content);
            avatar.setBorderWidth(DensityUtil.dip2px(rootView.getContext(),1));
            avatar.setBorderColor(GeneralUtils.getColors(R.color.gray_f6f6f8));
        }
    }

    /**
     * Holder for layout_no_comment, which has no views to look up.
     */
    public static class NoViewHolder extends BaseViewHolder {
        public NoViewHolder(ViewGroup viewGroup, int layoutId) {
            super(viewGroup, layoutId);
        }

        @Override
        public void onInitializeView(View convertView) {

        }
    }
}
