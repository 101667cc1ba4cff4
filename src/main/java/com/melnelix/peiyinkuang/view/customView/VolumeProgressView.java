/*
 * Draws a level meter as thin filled stripes, one per unit of progress, stepping in from the edge
 * chosen by the orientation constants. setVolume stores the level and requests a redraw; onDraw
 * rereads the measured size and places each stripe. Colour and orientation changes update the
 * fields and paint but appear only at a later redraw.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melnelix.peiyinkuang.R;

public class VolumeProgressView extends View {


    private int width;
    private int height;
    private Paint progressPaint;

    /**
     * Read during construction; setColor replaces both this field and the paint colour.
     */
    private int color = getResources().getColor(R.color.mainPink);


    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int LEFT = 3;
    public static final int BOTTOM = 4;

    /**
     * Number of stripes drawn; ten fill the span, and larger values place stripes past the far
     * edge.
     */
    private int progress = 0;
    /**
     * A value outside 1 to 4 draws nothing.
     */
    private int orientation = BOTTOM;


    public VolumeProgressView(Context context) {
        super(context);
        initPaint(null);
    }

    public VolumeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    public VolumeProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(attrs);
    }

    /**
     * 初始化画笔
     *
     * @param attrs
     */
    private void initPaint(AttributeSet attrs) {
        progressPaint = new Paint();
        progressPaint.setColor(color);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.width = widthMeasureSpec;
        this.height = heightMeasureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing uses the measured size read here, not the values stored by onMeasure or
        // onSizeChanged.
        this.height = getMeasuredHeight();
        this.width = getMeasuredWidth();


        for (int i = 1; i <= progress; i++) {
            if (orientation == RIGHT) {
                // The span is split into ten steps and each stripe fills the last third of its
                // step: width 300 gives steps of 30, stripe 1 at 20 to 30 and stripe 2 at 50 to
                // 60, growing rightward.
                int width = this.width / 10;
                int offset = width / 3;
                canvas.drawRect(i * width - offset, 0, i * width, this.height, progressPaint);
            } else if (orientation == LEFT) {
                int width = this.width / 10;
                int offset = width / 3;
                // Mirror of the case above, measured from the right edge, so stripes grow
                // leftward.
                canvas.drawRect(this.width - i * width, 0, this.width - (i * width - offset), this.height, progressPaint);
            } else if (orientation == TOP) {
                int height = this.height / 10;
                // Vertical stripes fill half a step: height 200 gives steps of 20 and stripe 1
                // from 10 to 20, growing downward.
                int offset = height / 2;
                canvas.drawRect(0, i * height - offset, this.width, i * height, progressPaint);
            } else if (orientation == BOTTOM) {
                int height = this.height / 10;
                int offset = height / 2;
                // Measured from the bottom: height 200 puts stripe 1 at 180 to 190 and stripe 2 at
                // 160 to 170, growing upward.
                canvas.drawRect(0, this.height - i * height, this.width, this.height - i * height + offset, progressPaint);
            }
        }


    }


    public synchronized void setVolume(int progress) {

        this.progress = progress;
        invalidate();

    }

    public void setOrientation(int orientation) {
        // No redraw is requested; the new direction shows on the next draw.
        this.orientation = orientation;
    }

    public void setColor(int color) {
        this.color = color;
        if (progressPaint != null) {
            progressPaint.setColor(color);
        }
    }
}
