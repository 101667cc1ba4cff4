/*
 * Draws one vertical dashed line down the view, using the view's width as the stroke width. The
 * color comes from the vdl_lineColor attribute, or #006FFF when that attribute is missing.
 * setLineColor changes the color and redraws.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melnelix.peiyinkuang.R;

public class VerticalDottedLineView extends View {
    private Paint rLinePaint;
    private Path mPath;
    private int lineColor;//虚线的颜色

    public VerticalDottedLineView(Context context) {
        this(context, null);
    }

    public VerticalDottedLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalDottedLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public VerticalDottedLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * @param color:设置竖虚线的颜色
     */
    public void setLineColor(int color) {
        this.lineColor = color;
        if (rLinePaint != null) {
            rLinePaint.setColor(color);
            invalidate();
        }
    }

    private void init(Context context, AttributeSet attrs) {

        // attrs may be null here (from the one-argument constructor), in which case the default
        // color applies.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalDottedLineView);
        lineColor = a.getColor(R.styleable.VerticalDottedLineView_vdl_lineColor, Color.parseColor("#006FFF"));
        a.recycle();

        rLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rLinePaint.setColor(lineColor);
        rLinePaint.setStyle(Paint.Style.STROKE);//只绘制图形轮廓（描边），图形内部不填充
        // The dash pattern repeats every 17px and starts with a dash at the top, so a 170px-tall
        // view shows 10 dashes.
        rLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 7}, 0));//10 是实线段的长度，7 是线段之间的间距

        mPath = new Path();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The stroke width is taken from the current width on every draw, so a resize needs no
        // extra call.
        rLinePaint.setStrokeWidth(getWidth());

        // The path is rebuilt on each draw from the top-left corner down to the bottom at x = 0,
        // so it follows the current height.
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(0, getHeight());
        canvas.drawPath(mPath, rLinePaint);

    }
}
