// Stand-in for the Tencent chat kit (TUIChat): a LinearLayout whose width is capped (0 means no cap); holds a message body.
package com.tencent.qcloud.tuikit.tuichat.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {
    private int maxWidthPx;

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidthPx(int maxWidthPx) {
        this.maxWidthPx = maxWidthPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxWidthPx > 0) {
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            int mode = View.MeasureSpec.getMode(widthMeasureSpec);
            if (mode == View.MeasureSpec.UNSPECIFIED || size > maxWidthPx) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidthPx, View.MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
