/*
 * Draws 27 index labels stacked evenly in the padded height and maps a touch's Y position to one
 * of them. dispatchTouchEvent handles every touch itself. While the finger is down, it tints the
 * background. When the row under the finger changes, it notifies the listener, shows the letter in
 * the TextView, stores the row in choose and redraws, so onDraw highlights that row. Up or cancel
 * clears choose, the tint and the TextView. The listener and the TextView are both optional and
 * are set through their setters.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical A-Z (and #) index bar beside a sorted member list. Touching or sliding over it
 * reports the letter under the finger and shows it in the given TextView while pressed.
 */
public class SideBar extends View {

    /**
     * The 27 labels in draw order; choose and the index computed from a touch both point into this
     * array.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private static final int TEXT_COLOR = 0xFF686868;
    private static final int CHOSEN_COLOR = 0xFF3A8CFF;
    private static final int PRESSED_BACKGROUND = 0x22000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted label, or -1 when not pressed; also lets a letter be reported only
     * when the finger reaches a different row.
     */
    private int choose = -1;
    private TextView textDialog;
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置触摸时显示当前字母的TextView
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the padded height is split into rows, so drawing and touch mapping both start below
        // the top padding.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        // Nothing is drawn before layout, or when padding leaves no height, which would give zero
        // or negative rows.
        if (height <= 0) return;
        float singleHeight = (float) height / LETTERS.length;
        // Text is 70% of a row's height, capped at 12sp; e.g. 540 px of padded height gives 20 px
        // rows and 14 px text, unless 12sp is smaller.
        paint.setTextSize(Math.min(singleHeight * 0.7f, 12 * getResources().getDisplayMetrics().scaledDensity));
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? CHOSEN_COLOR : TEXT_COLOR);
            paint.setFakeBoldText(i == choose);
            float centerY = getPaddingTop() + singleHeight * i + singleHeight / 2;
            // Subtracting the mean of ascent and descent puts the glyphs' vertical middle on
            // centerY rather than their baseline.
            canvas.drawText(LETTERS[i], width / 2f, centerY - (metrics.ascent + metrics.descent) / 2, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Y maps to a row by its share of the padded height; e.g. Y 150 with top padding 10 and
        // height 540 gives 140/540*27 = 7, which is "H". The cast truncates toward zero, so a Y
        // just above the padding still gives 0.
        int index = height <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        // Release or cancel ends the press without a listener call.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
            choose = -1;
            invalidate();
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        // Every other action, DOWN and MOVE included, counts as pressed.
        setBackgroundColor(PRESSED_BACKGROUND);
        // Reports only a new row that lies within the labels, so sliding inside one row or past
        // either end reports nothing.
        if (index != choose && index >= 0 && index < LETTERS.length) {
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
            choose = index;
            invalidate();
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
