/*
 * Stores the wheel as selectedIndex plus moveOffset, a pixel offset that scrollBy keeps within
 * half a row either side of zero. onTouchEvent feeds finger movement to scrollBy, which steps
 * selectedIndex whenever the offset passes half a row. On release, settle brings the offset back
 * to 0, animated when canShowAnim is on, then notifySelected reports the result. setDataList,
 * setSelected, onDestroy and detaching each cancel a running settle before changing state.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: the items scroll vertically under the finger and snap to the middle row, whose
 * item is the chosen one. When the wheel settles after a drag, both select listeners get the
 * chosen text (and index).
 */
public class PickerView extends View {

    /**
     * Each row takes a fifth of the content height, with the chosen row in the middle.
     */
    private static final int VISIBLE_COUNT = 5;
    private static final int SELECTED_COLOR = 0xFF333333;
    private static final int NORMAL_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFE5E5E5;
    private static final float MAX_TEXT_SP = 18f;
    private static final float MIN_TEXT_SP = 13f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> dataList = new ArrayList<>();
    /**
     * Index into dataList of the centre row. It changes during a drag, not only on release.
     */
    private int selectedIndex;
    /** Drag offset of the wheel from the selected row, in px (positive = moved down). */
    private float moveOffset;
    private float lastTouchY;
    private boolean canScroll = true;
    private boolean canScrollLoop = true;
    private boolean canShowAnim = true;
    private ValueAnimator settleAnimator;
    private OnSelectListener onSelectListener;
    private OnSelectListener2 onSelectListener2;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
    }

    public void setDataList(List<String> list) {
        cancelSettle();
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // An index that still fits is kept. Any other index, including every index for an empty
        // list, resets to 0.
        if (selectedIndex >= dataList.size()) {
            selectedIndex = 0;
        }
        moveOffset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        // Out-of-range indexes are ignored, and no listener is notified here; only a settled drag
        // reports a selection.
        if (index < 0 || index >= dataList.size()) return;
        cancelSettle();
        selectedIndex = index;
        moveOffset = 0;
        invalidate();
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setCanScrollLoop(boolean canScrollLoop) {
        this.canScrollLoop = canScrollLoop;
        invalidate();
    }

    /**
     * @param canShowAnim true：离中间越远文字越小越淡，松手后平滑回位
     */
    public void setCanShowAnim(boolean canShowAnim) {
        this.canShowAnim = canShowAnim;
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedText() {
        if (selectedIndex < 0 || selectedIndex >= dataList.size()) return "";
        return dataList.get(selectedIndex);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public void setOnSelectListener2(OnSelectListener2 onSelectListener2) {
        this.onSelectListener2 = onSelectListener2;
    }

    /**
     * 停止滚动动画。数据与选中项保留，关闭弹窗后仍可读取
     */
    public void onDestroy() {
        cancelSettle();
        moveOffset = 0;
    }

    private float itemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the height is 0, so a 40 dp row is assumed. A 500 px view with no padding
        // has 100 px rows.
        return height > 0 ? (float) height / VISIBLE_COUNT : 40 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = dataList.size();
        if (size == 0) return;
        float itemHeight = itemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float scaled = getResources().getDisplayMetrics().scaledDensity;

        // The two divider lines sit half a row above and below the centre, framing the selected
        // row.
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2, getWidth() - getPaddingRight(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2, getWidth() - getPaddingRight(), centerY + itemHeight / 2, linePaint);

        // half is 3, one row more than the two visible on each side, so a row sliding in from the
        // edge is already drawn.
        int half = VISIBLE_COUNT / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selectedIndex + i;
            if (canScrollLoop && size > 1) {
                // The double modulo keeps the index non-negative. With 10 items and selectedIndex
                // 1, i = -3 gives -2, which maps to 8.
                index = ((index % size) + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            float y = centerY + i * itemHeight + moveOffset;
            // distance is 0 at the centre and reaches 1 at three rows away. With canShowAnim on,
            // one row away (1/3) gives about 16.3 sp and alpha 196.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * half));
            float textSize;
            int alpha;
            if (canShowAnim) {
                textSize = (MAX_TEXT_SP - (MAX_TEXT_SP - MIN_TEXT_SP) * distance) * scaled;
                alpha = (int) (255 - 175 * distance);
            } else {
                textSize = (i == 0 ? MAX_TEXT_SP : MIN_TEXT_SP) * scaled;
                alpha = 255;
            }
            textPaint.setTextSize(textSize);
            // The selected colour goes to whichever row is within half a row of the centre, so it
            // moves mid-drag together with selectedIndex.
            textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2 ? SELECTED_COLOR : NORMAL_COLOR);
            textPaint.setAlpha(alpha);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Subtracting the mean of ascent and descent centres the glyphs on y instead of
            // putting the baseline there.
            canvas.drawText(dataList.get(index), centerX, y - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrolling off or fewer than two items, the touch goes to View's default handling
        // and no selection is reported.
        if (!canScroll || dataList.size() < 2) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelSettle();
                lastTouchY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag until the finger
                // lifts.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                lastTouchY = event.getY();
                scrollBy(dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                settle();
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the wheel by dy px; every half item crossed moves the selection by one.
     */
    private void scrollBy(float dy) {
        float itemHeight = itemHeight();
        int size = dataList.size();
        moveOffset += dy;
        // Dragging down selects earlier items. With 100 px rows, an offset of 130 becomes 30 with
        // the previous item selected. At item 0 without looping, the offset is held at +50
        // instead.
        while (moveOffset > itemHeight / 2) {
            if (!canScrollLoop && selectedIndex == 0) {
                moveOffset = Math.min(moveOffset, itemHeight / 2);
                break;
            }
            selectedIndex = (selectedIndex - 1 + size) % size;
            moveOffset -= itemHeight;
        }
        while (moveOffset < -itemHeight / 2) {
            if (!canScrollLoop && selectedIndex == size - 1) {
                moveOffset = Math.max(moveOffset, -itemHeight / 2);
                break;
            }
            selectedIndex = (selectedIndex + 1) % size;
            moveOffset += itemHeight;
        }
        invalidate();
    }

    private void settle() {
        // With no animation, or when already centred, the offset resets at once and the listeners
        // are told straight away.
        if (!canShowAnim || moveOffset == 0) {
            moveOffset = 0;
            invalidate();
            notifySelected();
            return;
        }
        settleAnimator = ValueAnimator.ofFloat(moveOffset, 0);
        settleAnimator.setDuration(150);
        settleAnimator.setInterpolator(new DecelerateInterpolator());
        settleAnimator.addUpdateListener(animation -> {
            moveOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        // A settle cancelled by a new touch, setDataList, setSelected, onDestroy or detaching
        // still resets the offset in onAnimationEnd. The flag stops it from reporting a selection.
        settleAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                moveOffset = 0;
                invalidate();
                if (!cancelled) {
                    notifySelected();
                }
            }
        });
        settleAnimator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    private void notifySelected() {
        String text = getSelectedText();
        if (onSelectListener != null) {
            onSelectListener.onSelect(this, text);
        }
        if (onSelectListener2 != null) {
            onSelectListener2.onSelect(this, text, selectedIndex);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelSettle();
        super.onDetachedFromWindow();
    }

    public interface OnSelectListener {
        void onSelect(View view, String selected);
    }

    public interface OnSelectListener2 {
        void onSelect(View view, String selected, int index);
    }
}
