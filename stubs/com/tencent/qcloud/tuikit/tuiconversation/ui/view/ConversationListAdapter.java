// Stand-in for the Tencent chat kit's conversation module (TUIConversation): rows of the conversation list: avatar, name, last message or draft, time and unread count.
package com.tencent.qcloud.tuikit.tuiconversation.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuicore.util.AvatarUtil;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.ConversationViewHolder> {
    private final List<ConversationInfo> data = new ArrayList<>();
    private ConversationListLayout listLayout;
    int topTextSize = 15;
    int bottomTextSize = 13;
    int dateTextSize = 11;
    int avatarRadius = -1;

    void setListLayout(ConversationListLayout listLayout) {
        this.listLayout = listLayout;
    }

    /** Replaces the rows, reporting removed, inserted and changed ranges. */
    public void setDataSource(List<ConversationInfo> list) {
        int oldSize = data.size();
        data.clear();
        data.addAll(list);
        int newSize = data.size();
        if (newSize < oldSize) {
            notifyItemRangeRemoved(newSize, oldSize - newSize);
        } else if (newSize > oldSize) {
            notifyItemRangeInserted(oldSize, newSize - oldSize);
        }
        if (newSize > 0) {
            notifyItemRangeChanged(0, newSize);
        }
    }

    public List<ConversationInfo> getDataSource() {
        return data;
    }

    public ConversationInfo getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public int getIndexInAdapter(ConversationInfo info) {
        if (info == null) {
            return -1;
        }
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(data.get(i).getConversationId(), info.getConversationId())) {
                return i;
            }
        }
        return -1;
    }

    public int getDataCount() {
        return data.size();
    }

    public void onViewNeedRefresh() {
        if (!data.isEmpty()) {
            notifyItemRangeChanged(0, data.size());
        } else {
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ConversationViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        ConversationInfo info = data.get(position);
        Context context = holder.itemView.getContext();
        holder.itemView.setBackgroundColor(info.isTop() ? Color.rgb(0xF3, 0xF4, 0xF7) : Color.WHITE);
        int size = AvatarUtil.dp(context, 48);
        AvatarUtil.show(holder.avatar, info.getIconUrl(), avatarRadius >= 0 ? avatarRadius : size / 2);
        holder.avatar.setClipToOutline(true);

        holder.title.setText(info.getTitle());
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, topTextSize);

        SpannableStringBuilder bottom = new SpannableStringBuilder();
        int red = Color.rgb(0xE8, 0x3B, 0x3B);
        if (info.getAtInfoText() != null) {
            bottom.append(info.getAtInfoText());
            bottom.setSpan(new ForegroundColorSpan(red), 0, bottom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(info.getDraftText())) {
            int start = bottom.length();
            bottom.append("[草稿]");
            bottom.setSpan(new ForegroundColorSpan(red), start, bottom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bottom.append(info.getDraftText());
        } else if (info.getLastMessageText() != null) {
            bottom.append(info.getLastMessageText());
        }
        holder.message.setText(bottom);
        holder.message.setTextSize(TypedValue.COMPLEX_UNIT_SP, bottomTextSize);

        holder.time.setText(info.getLastMessageTime() > 0 ? formatTime(info.getLastMessageTime()) : "");
        holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, dateTextSize);
        if (info.getUnRead() > 0) {
            holder.unread.setVisibility(TextView.VISIBLE);
            holder.unread.setText(info.getUnRead() > 99 ? "99+" : String.valueOf(info.getUnRead()));
        } else {
            holder.unread.setVisibility(TextView.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            ConversationListLayout.OnItemClickListener l = listLayout == null ? null : listLayout.onItemClickListener;
            if (l != null && pos != RecyclerView.NO_POSITION) {
                l.onItemClick(v, pos, data.get(pos));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            ConversationListLayout.OnItemLongClickListener l = listLayout == null ? null : listLayout.onItemLongClickListener;
            if (l != null && pos != RecyclerView.NO_POSITION) {
                l.onItemLongClick(v, data.get(pos));
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private static String formatTime(long seconds) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000L);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return DateFormat.format(today ? "HH:mm" : "MM-dd", new Date(seconds * 1000L)).toString();
    }

    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView title;
        final TextView message;
        final TextView time;
        final TextView unread;

        ConversationViewHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = AvatarUtil.dp(context, 12);
            row.setPadding(pad, pad, pad, pad);

            avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = AvatarUtil.dp(context, 48);
            row.addView(avatar, new LinearLayout.LayoutParams(size, size));

            LinearLayout middle = new LinearLayout(context);
            middle.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            mp.leftMargin = pad;
            mp.rightMargin = pad;
            row.addView(middle, mp);
            title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            middle.addView(title);
            message = new TextView(context);
            message.setTextColor(Color.GRAY);
            message.setSingleLine(true);
            message.setEllipsize(TextUtils.TruncateAt.END);
            middle.addView(message);

            LinearLayout right = new LinearLayout(context);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(Gravity.END);
            row.addView(right);
            time = new TextView(context);
            time.setTextColor(Color.GRAY);
            right.addView(time);
            unread = new TextView(context);
            unread.setTextColor(Color.WHITE);
            unread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            unread.setGravity(Gravity.CENTER);
            int p = AvatarUtil.dp(context, 5);
            unread.setPadding(p, 0, p, 0);
            unread.setMinWidth(AvatarUtil.dp(context, 18));
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.rgb(0xE8, 0x3B, 0x3B));
            badge.setCornerRadius(AvatarUtil.dp(context, 9));
            unread.setBackground(badge);
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            up.topMargin = p;
            up.gravity = Gravity.END;
            right.addView(unread, up);
        }
    }
}
