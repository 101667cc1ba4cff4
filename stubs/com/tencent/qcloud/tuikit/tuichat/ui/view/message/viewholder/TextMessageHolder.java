// Stand-in for the Tencent chat kit (TUIChat): chat row of a text message (or of any message as its display string), in the list's bubble.
package com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qcloud.tuicore.util.AvatarUtil;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TextMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.MessageRecyclerView;

public class TextMessageHolder extends MessageContentHolder {
    private final TextView quoteText;
    private final TextView msgBodyText;
    private final boolean displayStringOnly;
    private MessageRecyclerView list;

    /** displayStringOnly: shows onGetDisplayString() of any bean (custom messages no holder handles). */
    public TextMessageHolder(View itemView, boolean displayStringOnly) {
        super(itemView);
        this.displayStringOnly = displayStringOnly;
        LinearLayout body = new LinearLayout(itemView.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = AvatarUtil.dp(itemView.getContext(), 10);
        body.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
        quoteText = new TextView(itemView.getContext());
        quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        quoteText.setTextColor(Color.GRAY);
        body.addView(quoteText);
        msgBodyText = new TextView(itemView.getContext());
        msgBodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.addView(msgBodyText);
        msgContentFrame.addView(body);
    }

    @Override
    public int getVariableLayout() {
        // Always 0 in this stub, which builds the quote and body views in code in the constructor
        // instead; TUIChat's own text holder returns a layout resource id here, from which the
        // row's content is inflated.
        return 0;
    }

    @Override
    protected boolean useBubble() {
        return true;
    }

    @Override
    public void layoutViews(TUIMessageBean msg, TUIMessageBean previous, int position, MessageRecyclerView list) {
        this.list = list;
        super.layoutViews(msg, previous, position, list);
    }

    @Override
    public void layoutVariableViews(TUIMessageBean msg, int position) {
        String quote = !displayStringOnly && msg instanceof TextMessageBean ? ((TextMessageBean) msg).getReplyQuote() : null;
        quoteText.setVisibility(quote == null ? View.GONE : View.VISIBLE);
        quoteText.setText(quote);
        msgBodyText.setText(msg.onGetDisplayString());
        if (list != null) {
            msgBodyText.setTextColor(msg.isSelf() ? list.rightChatContentFontColor : list.leftChatContentFontColor);
        }
    }
}
