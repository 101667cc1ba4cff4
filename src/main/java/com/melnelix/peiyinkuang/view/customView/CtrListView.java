/*
 * Watches touches itself and feeds a listener. DOWN records the start line. The first move beyond
 * the touch slop, or any move while recording, marks the list as moved, and UP reports whether the
 * first line is showing. After a moved touch, rebound runs from a post made right after release
 * or, when a fling is running, from the scroll listener once the list goes idle. rebound snaps the
 * nearest line to the top and reports it only when it differs from the line at touch start.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Subtitle list of the dubbing pages: the line at the top is the current one. After a drag the
 * list springs back so that the nearest line sits at the top, then reports that line
 * (onReboundFinish); the touch itself is reported as down / move (the list was dragged) / up
 * (whether it is back at the first line).
 */
public class CtrListView extends ListView {

    /**
     * Platform drag threshold in pixels, read once per view.
     */
    private final int touchSlop;
    /**
     * Defaults to a main-looper handler; setHandler can replace it but ignores null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private onReboundFinishedListener reboundFinishedListener;
    private boolean isRecord;
    private float downY;
    private boolean moved;
    /**
     * True from DOWN until UP or CANCEL; rebound does nothing while it is set.
     */
    private boolean touching;
    /**
     * Set when a snap was made for this gesture, so the check posted after release does not snap
     * again.
     */
    private boolean rebounding;
    private int startPosition;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public CtrListView(Context context) {
        this(context, null);
    }

    public CtrListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public CtrListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                CtrListView.this.scrollState = scrollState;
                // Only the list settling after a moved, released touch triggers the snap from
                // here.
                if (scrollState == SCROLL_STATE_IDLE && !touching && moved) {
                    handler.post(CtrListView.this::rebound);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * @param record true：正在录音，拖动列表立即算作移动
     */
    public void setRecord(boolean record) {
        this.isRecord = record;
    }

    /**
     * Handler of the page's thread, used to post the rebound after a fling has stopped.
     */
    public void setHandler(Handler handler) {
        if (handler != null) {
            this.handler = handler;
        }
    }

    public void setOnReboundFinishedListener(onReboundFinishedListener listener) {
        this.reboundFinishedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                moved = false;
                rebounding = false;
                downY = ev.getY();
                // Remembered so that a drag ending on the same line reports no change.
                startPosition = getFirstVisiblePosition();
                if (reboundFinishedListener != null) {
                    reboundFinishedListener.onActionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While recording the threshold is 0, so any vertical movement counts. Otherwise
                // the finger must travel more than touchSlop. The listener hears about the move
                // only once per gesture.
                if (!moved && Math.abs(ev.getY() - downY) > (isRecord ? 0 : touchSlop)) {
                    moved = true;
                    if (reboundFinishedListener != null) {
                        reboundFinishedListener.onActionMove(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (moved && reboundFinishedListener != null) {
                    // The first-line check runs before super handles UP, so it reflects the
                    // position at release, before any fling.
                    reboundFinishedListener.onActionUp(isAtFirstItem());
                }
                // super runs first so a fling can start; the posted check then sees
                // SCROLL_STATE_FLING and leaves the snap to the scroll listener.
                boolean result = super.onTouchEvent(ev);
                // no fling: spring back now, otherwise when the fling has stopped
                if (moved) {
                    handler.post(() -> {
                        if (!touching && !rebounding && scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                            rebound();
                        }
                    });
                }
                return result;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtFirstItem() {
        View first = getChildAt(0);
        // At the first line only when position 0 is first visible and its top is not scrolled
        // above the top padding; with no child views the position alone decides.
        return getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= getPaddingTop());
    }

    /**
     * Scrolls the nearest line to the top, then reports it.
     */
    private void rebound() {
        if (touching || !moved) return;
        View first = getChildAt(0);
        if (first == null) return;
        int position = getFirstVisiblePosition();
        // Offset is how far the top line is scrolled up past the padding. If more than half of it
        // is hidden, and a next line exists, the next line is nearer. Example: a 100 px line with
        // its top at -60 moves on to the next line; at -40 it stays.
        int offset = first.getTop() - getPaddingTop();
        if (offset < 0 && -offset > first.getHeight() / 2 && position + 1 < getCount()) {
            position++;
        }
        rebounding = true;
        // Clearing moved makes any later rebound call for the same gesture do nothing.
        moved = false;
        final int target = position;
        setSelectionFromTop(target, 0);
        if (reboundFinishedListener != null && target != startPosition) {
            reboundFinishedListener.onReboundFinish(target);
        }
    }

    public interface onReboundFinishedListener {
        void onActionDown();

        void onActionMove(boolean hasMoved);

        void onActionUp(boolean firstItem);

        void onReboundFinish(int resetPos);
    }
}
