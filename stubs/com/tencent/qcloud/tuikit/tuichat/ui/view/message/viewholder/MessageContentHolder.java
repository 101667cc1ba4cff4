// Stand-in for the Tencent chat kit (TUIChat): base of a chat row holder; lays out time, avatar, name and clicks, then lets the subclass fill the body frame.
package com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuicore.util.AvatarUtil;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.interfaces.OnItemClickListener;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageRecyclerView;

import java.util.Calendar;
import java.util.Date;

public abstract class MessageContentHolder extends RecyclerView.ViewHolder {
    /** Rows more than this many seconds apart get a time line. */
    private static final long TIME_GAP = 5 * 60;

    protected FrameLayout msgContentFrame;
    protected LinearLayout msgArea;
    protected TextView chatTimeText;
    protected TextView usernameText;
    protected ImageView leftUserIcon;
    protected ImageView rightUserIcon;
    private TextView revokeText;
    private LinearLayout contentRow;

    public MessageContentHolder(@NonNull View itemView) {
        super(itemView);
        MessageRowView row = itemView instanceof MessageRowView ? (MessageRowView) itemView
                : new MessageRowView(itemView.getContext());
        msgContentFrame = row.msgContentFrame;
        msgArea = row.msgArea;
        chatTimeText = row.chatTimeText;
        usernameText = row.usernameText;
        leftUserIcon = row.leftUserIcon;
        rightUserIcon = row.rightUserIcon;
        revokeText = row.revokeText;
        contentRow = row.contentRow;
        int layout = getVariableLayout();
        if (layout != 0) {
            LayoutInflater.from(itemView.getContext()).inflate(layout, msgContentFrame, true);
        }
    }

    /** The body layout inflated into msgContentFrame; 0 when the subclass builds it in code. */
    public abstract int getVariableLayout();

    /** Fills the body for msg. */
    public abstract void layoutVariableViews(TUIMessageBean msg, int position);

    /** Whether the body frame gets the list's chat bubble as background. */
    protected boolean useBubble() {
        return false;
    }

    /**
     * This stub draws no sending progress, failed-send mark or read receipt beside the body, which
     * TUIChat's row holder shows.
     */
    public void layoutViews(TUIMessageBean msg, TUIMessageBean previous, int position, MessageRecyclerView list) {
        OnItemClickListener listener = list.onItemClickListener;

        long time = msg.getMessageTime();
        if (previous == null || time - previous.getMessageTime() > TIME_GAP) {
            chatTimeText.setVisibility(View.VISIBLE);
            chatTimeText.setText(formatTime(time));
            chatTimeText.setTextColor(list.chatTimeFontColor);
            chatTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, list.chatTimeFontSize);
            chatTimeText.setBackground(MessageRecyclerView.copy(list.chatTimeBubble));
        } else {
            chatTimeText.setVisibility(View.GONE);
        }

        if (msg.isRevoked()) {
            contentRow.setVisibility(View.GONE);
            revokeText.setVisibility(View.VISIBLE);
            revokeText.setTextColor(Color.GRAY);
            revokeText.setOnClickListener(null);
            if (msg.isSelf()) {
                SpannableStringBuilder text = new SpannableStringBuilder("你撤回了一条消息");
                if (msg.getMsgType() == 1) {
                    int start = text.length();
                    text.append(" 重新编辑");
                    text.setSpan(new ForegroundColorSpan(Color.rgb(0x00, 0x6F, 0xFF)), start, text.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    revokeText.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onReEditRevokeMessage(v, position, msg);
                        }
                    });
                }
                revokeText.setText(text);
            } else {
                revokeText.setText(displayName(msg) + "撤回了一条消息");
            }
            return;
        }
        revokeText.setVisibility(View.GONE);
        contentRow.setVisibility(View.VISIBLE);

        boolean self = msg.isSelf();
        contentRow.setGravity(self ? Gravity.END : Gravity.START);
        msgArea.setGravity(self ? Gravity.END : Gravity.START);
        leftUserIcon.setVisibility(self ? View.GONE : list.leftIconVisibility);
        rightUserIcon.setVisibility(self ? View.VISIBLE : View.GONE);
        ImageView icon = self ? rightUserIcon : leftUserIcon;
        int width = AvatarUtil.dp(icon.getContext(), list.avatarSize[0]);
        int height = AvatarUtil.dp(icon.getContext(), list.avatarSize[1]);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        icon.setLayoutParams(params);
        int radius = AvatarUtil.dp(icon.getContext(), list.avatarRadius);
        AvatarUtil.show(icon, msg.getFaceUrl(), radius);
        icon.setClipToOutline(true);
        icon.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUserIconClick(v, position, msg);
            }
        });
        icon.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onUserIconLongClick(v, position, msg);
            }
            return true;
        });

        usernameText.setVisibility(self ? list.rightNameVisibility : list.leftNameVisibility);
        usernameText.setText(displayName(msg));
        usernameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, list.nameFontSize);
        usernameText.setTextColor(list.nameFontColor);

        if (msgContentFrame instanceof com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthFrameLayout) {
            int max = (int) (itemView.getResources().getDisplayMetrics().widthPixels * 0.65f);
            ((com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthFrameLayout) msgContentFrame).setMaxWidthPx(max);
            ((com.tencent.qcloud.tuikit.tuichat.ui.view.message.MaxWidthLinearLayout) msgArea).setMaxWidthPx(max);
        }
        msgContentFrame.setBackground(useBubble() ? MessageRecyclerView.copy(self ? list.rightBubble : list.leftBubble) : null);
        msgContentFrame.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMessageClick(v, position, msg);
            }
        });
        msgContentFrame.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onMessageLongClick(v, position, msg);
            }
            return true;
        });

        layoutVariableViews(msg, position);
    }

    static String displayName(TUIMessageBean msg) {
        if (!TextUtils.isEmpty(msg.getNameCard())) {
            return msg.getNameCard();
        }
        if (!TextUtils.isEmpty(msg.getNickName())) {
            return msg.getNickName();
        }
        return msg.getSender() == null ? "" : msg.getSender();
    }

    static String formatTime(long seconds) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000L);
        String pattern = then.get(Calendar.YEAR) != now.get(Calendar.YEAR) ? "yyyy-MM-dd HH:mm"
                : then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) ? "MM-dd HH:mm" : "HH:mm";
        return DateFormat.format(pattern, new Date(seconds * 1000L)).toString();
    }
}
