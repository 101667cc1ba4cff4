/*
 * Lays out children as a LinearLayout. The first time its first child, a TextView, is drawn, it
 * caps that text's maximum width so there is room for the second child and a margin read from the
 * wcl_margin attribute. onMeasure records the available width the cap is computed from.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;

public class WrapContentLinearLayout extends LinearLayout {

    private int width;
    private int margin;
    private boolean isLoad;

    public WrapContentLinearLayout(Context context) {
        this(context, null);
    }

    public WrapContentLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrapContentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WrapContentLinearLayout);
            margin = (int) a.getDimension(R.styleable.WrapContentLinearLayout_wcl_margin, 0);
            a.recycle();
        }
    }

    public WrapContentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WrapContentLinearLayout);
            margin = (int) a.getDimension(R.styleable.WrapContentLinearLayout_wcl_margin, 0);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size from the spec, not the measured width, is kept for the cap.
        width = MeasureSpec.getSize(widthMeasureSpec);


    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        View firstView = getChildAt(0);
        // Runs once, since isLoad stops it on later draws, including those after the relayout that
        // setMaxWidth requests. A TextView first child needs a second child, because that child's
        // width is read next.
        if (!isLoad && child instanceof TextView && firstView == child) {
            View lastView = getChildAt(1);
            ((TextView) firstView).setMaxWidth(width - margin - lastView.getWidth());
            isLoad = true;
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
