/*
 * Binds each comment map on a post's detail page into a row with the author's avatar and pendant
 * frame, name, formatted time and text. A reply shows as a fixed prefix, then the replied user's
 * name as a pink link to that user's profile, then the content. Every map value is null-checked
 * and turned into a string, so absent keys show as empty text. Tapping a row opens the host
 * activity's comment dialog for that comment's author, and tapping the avatar opens the author's
 * profile. A long press goes to the listener from setClickListener, which must be set before rows
 * bind to take effect.
 */
package com.melnelix.peiyinkuang.dynamic.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

public class DynamicDetailCommentListAdapter extends RcvBaseAdapter<Map<String, Object>> {
    /**
     * Read only at bind time, so rows bound while this is null get no long-press handler.
     */
    private CommentLongClickListener clickListener;

    public DynamicDetailCommentListAdapter(Context context, List data) {
        super(context, data);
    }

    public void setClickListener(CommentLongClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new CommentViewHolder(parent, R.layout.item_dynamic_comment_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            Map<String, Object> data = mData.get(position);
            String headPicture = data.get("headPicture") == null ? "" : data.get("headPicture").toString();
            // A missing createTime becomes "0", so DateUtil formats time zero; a non-numeric value
            // makes Long.parseLong throw NumberFormatException.
            long createTime = Long.parseLong(data.get("createTime") == null ? "0" : data.get("createTime").toString());
            String content = data.get("content") == null ? "" : data.get("content").toString();
            String userName = data.get("userName") == null ? "" : data.get("userName").toString();
            String replyUserName = data.get("replyUserName") == null ? "" : data.get("replyUserName").toString();
            String replyUserId = data.get("replyUserId") == null ? "" : data.get("replyUserId").toString();
            String createId = data.get("createId") == null ? "" : data.get("createId").toString();
            String commentId = data.get("commentId") == null ? "" : data.get("commentId").toString();
            String faceSurround = data.get("faceSurround") == null ? "" : data.get("faceSurround").toString();
            viewHolder.nameView.setText(userName);
            viewHolder.timeView.setText(DateUtil.formatToEn(createTime));
            // A reply shows a clickable name of the replied user before the content
            if (!"".equals(replyUserName)) {
                // The span covers the whole name, from 0 to its length; a five-character name
                // spans 0..5, so every character of the name is the link.
                SpannableString spannableString = new SpannableString(replyUserName);
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(),
                                replyUserId,
                                SettingUtil.getUserId()));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(GeneralUtils.getColors(R.color.mainPink));
                    }
                }, 0, replyUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Holders are recycled, so the text is cleared first; without this, the appends
                // below would add to a previous row's text.
                viewHolder.contentView.setText("");
                viewHolder.contentView.append("回复");
                viewHolder.contentView.append(spannableString);
                viewHolder.contentView.append(":" + content);
                // Without LinkMovementMethod the TextView passes no taps to the ClickableSpan.
                viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                viewHolder.contentView.setText(content);
            }
            // The stored picture value is a path appended to a fixed media host.
            GlobalUtil.imageLoad(viewHolder.headView.getIvHeadPic(), "https://media.example" + headPicture);
            viewHolder.headView.loadPortraitPendantImg(faceSurround);
            // Tapping the item replies to this comment's author; a guest is asked to log in
            viewHolder.itemView.setOnClickListener(v -> {
                // A non-empty token means a user is logged in. The cast requires the adapter's
                // context to be a DynamicDetailActivity; any other context throws
                // ClassCastException here.
                if (!TextUtils.isEmpty(SettingUtil.getUserToken())) {
                    ((DynamicDetailActivity) getContext()).openCommentDialog(true, createId, userName);
                } else {
                    new LoginPopupWindow(getContext()).show(v);
                }
            });
            viewHolder.headView.setOnClickListener(v -> {
                getContext().startActivity(OtherPeopleHomePageActivity.createIntent(getContext(),
                        createId,
                        SettingUtil.getUserId()));
            });
            if (this.clickListener != null) {
                viewHolder.itemView.setOnLongClickListener(v -> {
                    // Position is captured when the row is bound. Returning true consumes the long
                    // press, so the row's click listener does not also fire.
                    this.clickListener.click(position, commentId, createId);
                    return true;
                });
            }
        }
    }

    /**
     * Caches the row's views so binding needs no view lookups.
     */
    private static class CommentViewHolder extends BaseViewHolder {
        private View itemView;
        private PortraitPendantImageView headView;
        private TextView nameView;
        private TextView timeView;
        private TextView contentView;

        public CommentViewHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
        }

        @Override
        public void onInitializeView(View rootView) {
            itemView = rootView;
            headView = rootView.findViewById(R.id.ppv_head);
            nameView = rootView.findViewById(R.id.tv_name);
            timeView = rootView.findViewById(R.id.tv_time);
            contentView = rootView.findViewById(R.id.tv_content);
        }
    }

    /**
     * Receives the bound position, comment id and author id of a long-pressed row.
     */
    public interface CommentLongClickListener {
        void click(int position, String commentId, String createId);
    }
}
