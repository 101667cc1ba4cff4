// Stand-in for the Tencent chat kit (TUIChat): the chat view's title bar, showing the chat's name.
package com.tencent.qcloud.tuikit.tuichat.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qcloud.tuicore.util.AvatarUtil;

public class TitleBarLayout extends LinearLayout {
    private final TextView middleTitle;

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinimumHeight(AvatarUtil.dp(context, 48));
        setBackgroundColor(Color.WHITE);
        // Only a middle title here, while TUIChat's title bar also has left (back) and right
        // groups.
        middleTitle = new TextView(context);
        middleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        middleTitle.setTextColor(Color.BLACK);
        addView(middleTitle);
    }

    public TextView getMiddleTitle() {
        return middleTitle;
    }

    public void setTitle(String title) {
        middleTitle.setText(title);
    }
}
