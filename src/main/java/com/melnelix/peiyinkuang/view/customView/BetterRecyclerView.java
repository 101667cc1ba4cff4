/*
 * Records where the tracked finger went down and, on each move before a drag has begun, checks how
 * far it has travelled against the touch slop and which axis dominates. Only when that check
 * passes does it let RecyclerView's own interception run; otherwise the move goes on to the child
 * views.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that takes over a touch only when the finger moves along its own scroll
 * direction, so that sideways swipes on nested horizontal lists or pagers inside it reach them.
 */
public class BetterRecyclerView extends RecyclerView {

    /**
     * Pointer whose motion is followed; -1 until the first down event.
     */
    private int scrollPointerId = -1;
    private int initialTouchX;
    private int initialTouchY;
    private final int touchSlop;

    public BetterRecyclerView(Context context) {
        this(context, null);
    }

    public BetterRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BetterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int actionIndex = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scrollPointerId = e.getPointerId(0);
                initialTouchX = (int) (e.getX() + 0.5f);
                initialTouchY = (int) (e.getY() + 0.5f);
                return super.onInterceptTouchEvent(e);
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes over tracking, and its position becomes the new start.
                scrollPointerId = e.getPointerId(actionIndex);
                initialTouchX = (int) (e.getX(actionIndex) + 0.5f);
                initialTouchY = (int) (e.getY(actionIndex) + 0.5f);
                return super.onInterceptTouchEvent(e);
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(scrollPointerId);
                // The tracked pointer is not in this event, so nothing is intercepted.
                if (index < 0) {
                    return false;
                }
                int x = (int) (e.getX(index) + 0.5f);
                int y = (int) (e.getY(index) + 0.5f);
                // Once dragging, or without a layout manager, RecyclerView decides alone.
                if (getScrollState() != SCROLL_STATE_DRAGGING && getLayoutManager() != null) {
                    int dx = x - initialTouchX;
                    int dy = y - initialTouchY;
                    boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    boolean canScrollVertically = getLayoutManager().canScrollVertically();
                    boolean startScroll = false;
                    // Example for a horizontal-only list with slop 16: dx=20, dy=30 passes the
                    // slop but not |dx|>|dy|, and the vertical test fails because it cannot scroll
                    // vertically, so the swipe is left to the child. A list that scrolls both ways
                    // needs only the slop on either axis.
                    if (canScrollHorizontally && Math.abs(dx) > touchSlop
                            && (canScrollVertically || Math.abs(dx) > Math.abs(dy))) {
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > touchSlop
                            && (canScrollHorizontally || Math.abs(dy) > Math.abs(dx))) {
                        startScroll = true;
                    }
                    // The && skips the super call, so RecyclerView never sees a move that fails
                    // the check.
                    return startScroll && super.onInterceptTouchEvent(e);
                }
                return super.onInterceptTouchEvent(e);
            }
            default:
                return super.onInterceptTouchEvent(e);
        }
    }
}
