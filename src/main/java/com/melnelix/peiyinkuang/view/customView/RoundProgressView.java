/*
 * Draws a clockwise progress arc that starts at twelve o'clock, plus a small square outline in the
 * centre, both with one stroke paint. The XML constructors read progress, max and colour and set a
 * 3 dp stroke; the one-argument constructor keeps the 1 px field default and the default colour.
 * setProgress and setColor redraw at once, while setMax only takes effect on the next redraw.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.DensityUtil;

public class RoundProgressView extends View {
    // stroke, color, progress, max
    private int strokeWidth = 1;
    /**
     * Resolved from resources during field initialisation, before any constructor body runs; it
     * becomes the fallback when rpv_color is absent.
     */
    private int color = getResources().getColor(R.color.mainPink);
    private int progress = 100;
    private int max = 100;
    private Paint progressPaint;
    private Context context;

    public RoundProgressView(Context context) {
        super(context);
        this.context = context;
        progressPaint = new Paint();
        progressPaint.setColor(color);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setRoundProgressAttributes(attrs);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setRoundProgressAttributes(attrs);
    }

    private void setRoundProgressAttributes(AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressView);
        // Without an rpv_progress attribute the arc starts empty, overriding the field's initial
        // 100.
        progress = ta.getInt(R.styleable.RoundProgressView_rpv_progress, 0);
        max = ta.getInt(R.styleable.RoundProgressView_rpv_max, 100);
        color = ta.getColor(R.styleable.RoundProgressView_rpv_color, color);
        ta.recycle();	// release
        strokeWidth = DensityUtil.dip2px(context, 3);

        progressPaint = new Paint();
        progressPaint.setColor(color);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int radius;
        // The radius follows the shorter side minus the stroke and only sizes the centre square;
        // the arc uses the full inset rectangle, so in a non-square view it becomes an oval.
        if(getWidth() / 2 <= getHeight() / 2) {
            radius = (getWidth() / 2) - strokeWidth;
        } else {
            radius = (getHeight() / 2) - strokeWidth;
        }
        RectF oval = new RectF(strokeWidth, strokeWidth, (getWidth() - strokeWidth), getHeight() - strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        // The sweep uses integer division: progress 30 of max 100 gives 30*360/100 = 108 degrees
        // clockwise from 270, which is twelve o'clock; progress above max, or a max of 0, draws no
        // arc, which also avoids dividing by zero.
        if(progress <= max && max != 0) {
            canvas.drawArc(oval, 270, progress * 360 / max, false, progressPaint);//第一个参数是RectF对象,第二个是起始角度,第三个是弧线弧度的角度,第四个是是否显示半径,第五个是Pain.
        }

        progressPaint.setStyle(Paint.Style.STROKE);
        // Half the square's side is (radius - 2*stroke)/3; in a 100 px square view with a 3 px
        // stroke the radius is 47, so the square spans 50 ± 41/3, about 13.7 px, on each axis.
        canvas.drawRect(getWidth() / 2 - (radius - strokeWidth * 2) / 3.0f, getHeight() / 2 - (radius - strokeWidth * 2) / 3.0f,
                getWidth() / 2 + (radius - strokeWidth * 2) / 3.0f,
                getHeight() / 2 + (radius - strokeWidth * 2) / 3.0f, progressPaint);
    }

    public synchronized void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setColor(int color) {
        this.color = color;
        progressPaint.setColor(color);
        invalidate();
    }
}
