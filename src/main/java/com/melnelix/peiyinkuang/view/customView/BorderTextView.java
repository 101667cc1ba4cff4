/*
 * Draws the normal text first, then strokes a pill-shaped outline just inside the view bounds. The
 * outline uses the colour given to setStrokeColor or, until one is set, the current text colour.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView framed by a rounded border (a tag); the border colour is set with setStrokeColor and
 * defaults to the text colour.
 */
public class BorderTextView extends AppCompatTextView {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Null until setStrokeColor is called; while null the outline follows the text colour,
     * including its state changes.
     */
    private Integer strokeColor;

    public BorderTextView(Context context) {
        super(context);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokePaint.setStyle(Paint.Style.STROKE);
        // One dp wide but at least one pixel: 3 px at density 3, 1 px at density 0.75.
        strokePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole line inside the view, since a stroke is
        // centred on its path.
        float half = strokePaint.getStrokeWidth() / 2;
        rect.set(half, half, getWidth() - half, getHeight() - half);
        strokePaint.setColor(strokeColor != null ? strokeColor : getCurrentTextColor());
        // A corner radius of half the height turns the short sides into semicircles.
        float radius = rect.height() / 2;
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
    }
}
