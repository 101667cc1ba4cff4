// Stand-in for the Tencent chat kit (TUIChat): the list of a chat's messages, with the look settings the rows use.
package com.tencent.qcloud.tuikit.tuichat.ui.view.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuichat.ui.interfaces.OnItemClickListener;

public class MessageRecyclerView extends RecyclerView {
    /** Read by the rows: avatar radius and size in dp, text sizes in sp. */
    public int avatarRadius = 4;
    public int[] avatarSize = {40, 40};
    public int leftIconVisibility = View.VISIBLE;
    public int leftNameVisibility = View.VISIBLE;
    public int rightNameVisibility = View.GONE;
    public Drawable leftBubble;
    public Drawable rightBubble;
    public int leftChatContentFontColor = Color.BLACK;
    public int rightChatContentFontColor = Color.BLACK;
    public Drawable chatTimeBubble;
    public int chatTimeFontColor = Color.GRAY;
    public int chatTimeFontSize = 12;
    public int nameFontSize = 12;
    public int nameFontColor = Color.GRAY;
    public OnItemClickListener onItemClickListener;

    public MessageRecyclerView(Context context) {
        this(context, null);
    }

    public MessageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub adds no scroll listener, while TUIChat's message list asks for older messages
        // when it is scrolled to the top.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setStackFromEnd(true);
        setLayoutManager(manager);
    }

    private void refresh() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setAvatarRadius(int radius) {
        avatarRadius = radius;
        refresh();
    }

    public void setAvatarSize(int[] size) {
        if (size != null && size.length == 2) {
            avatarSize = size;
            refresh();
        }
    }

    public void setLeftIconVisibility(int visibility) {
        leftIconVisibility = visibility;
        refresh();
    }

    public void setLeftNameVisibility(int visibility) {
        leftNameVisibility = visibility;
        refresh();
    }

    public void setRightNameVisibility(int visibility) {
        rightNameVisibility = visibility;
        refresh();
    }

    public void setLeftBubble(Drawable bubble) {
        leftBubble = bubble;
        refresh();
    }

    public void setRightBubble(Drawable bubble) {
        rightBubble = bubble;
        refresh();
    }

    public void setLeftChatContentFontColor(int color) {
        leftChatContentFontColor = color;
        refresh();
    }

    public void setRightChatContentFontColor(int color) {
        rightChatContentFontColor = color;
        refresh();
    }

    public void setChatTimeBubble(Drawable bubble) {
        chatTimeBubble = bubble;
        refresh();
    }

    public void setChatTimeFontColor(int color) {
        chatTimeFontColor = color;
        refresh();
    }

    public void setChatTimeFontSize(int size) {
        chatTimeFontSize = size;
        refresh();
    }

    public void setNameFontSize(int size) {
        nameFontSize = size;
        refresh();
    }

    public void setNameFontColor(int color) {
        nameFontColor = color;
        refresh();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void scrollToEnd() {
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            scrollToPosition(getAdapter().getItemCount() - 1);
        }
    }

    /** A copy of d for one row (a drawable must not be shared by several views). */
    public static Drawable copy(Drawable d) {
        if (d == null) {
            return null;
        }
        Drawable.ConstantState state = d.getConstantState();
        return state == null ? d : state.newDrawable().mutate();
    }
}
