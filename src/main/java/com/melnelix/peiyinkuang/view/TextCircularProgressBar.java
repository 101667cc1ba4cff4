package com.melnelix.peiyinkuang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Round button with a text in the middle (e.g. the splash screen's "skip") and a progress ring
 * around it that fills clockwise from the top as the progress grows.
 */
public class TextCircularProgressBar extends View {

    private static final int BACKGROUND_COLOR = 0x80000000;
    private static final int TRACK_COLOR = 0x40FFFFFF;
    private static final int PROGRESS_COLOR = 0xFF3A8CFF;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private int max = 100;
    private int progress;
    private int circleWidth;
    private int padding;
    private String text = "";

    public TextCircularProgressBar(Context context) {
        super(context);
        init();
    }

    public TextCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setColor(BACKGROUND_COLOR);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        circleWidth = dp(2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    /**
     * @param circleWidth 进度环宽度（px）
     */
    public void setCircleWidth(int circleWidth) {
        this.circleWidth = circleWidth;
        invalidate();
    }

    /**
     * @param padding 背景圆与进度环之间的间距（dp）
     */
    public void setBackgroundAndProgressPadding(int padding) {
        this.padding = dp(padding);
        invalidate();
    }

    /**
     * @param textSize 文字大小（sp）
     */
    public void setTextSize(int textSize) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (radius <= 0) return;
        float ringRadius = radius - circleWidth / 2f;
        // the filled background sits inside the ring, separated from it by the padding
        float backgroundRadius = radius - circleWidth - padding;
        if (backgroundRadius > 0) {
            canvas.drawCircle(cx, cy, backgroundRadius, backgroundPaint);
        }
        ringRect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        ringPaint.setStrokeWidth(circleWidth);
        ringPaint.setColor(TRACK_COLOR);
        canvas.drawArc(ringRect, 0, 360, false, ringPaint);
        ringPaint.setColor(PROGRESS_COLOR);
        canvas.drawArc(ringRect, -90, 360f * progress / max, false, ringPaint);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
