/*
 * Tracks the finger itself. While the scroll position is at the top and the finger moves down, it
 * shifts the first child by translationY at 40% of the finger travel, capped at 150 dp, and
 * consumes those events. On release or cancel the child animates back to zero, and a release with
 * at least 60 dp of translation calls the refresh listener. Every scroll change is forwarded to
 * the scroll listener.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

/**
 * ScrollView whose content can be pulled down past the top with resistance and springs back on
 * release; a pull further than the refresh distance asks for a refresh. Scroll changes are
 * reported to the listener (e.g. to show a title bar).
 */
public class BounceScrollView extends ScrollView {

    private static final float RESISTANCE = 0.4f;
    private static final int REFRESH_DISTANCE_DP = 60;
    private static final int MAX_PULL_DP = 150;

    /**
     * The first child, taken after inflation or lazily on the first touch; without one every touch
     * goes to the plain ScrollView.
     */
    private View contentView;
    /**
     * Last finger Y, so each MOVE uses only the delta since the previous event.
     */
    private float lastY;
    /**
     * Set once a pull starts; only then does UP or CANCEL spring back and check for a refresh.
     */
    private boolean pulling;
    private OnRefreshListener onRefreshListener;
    private OnScrollChangedListener onScrollChangedListener;

    public BounceScrollView(Context context) {
        super(context);
    }

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BounceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRefresh(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recording DOWN here too matters because a DOWN taken by a child may never reach
            // onTouchEvent; later MOVE deltas then start from the real touch point.
            lastY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null && getChildCount() > 0) {
            contentView = getChildAt(0);
        }
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                float translation = contentView.getTranslationY();
                // A pull continues while the content is displaced even if the finger moves up, so
                // it can be pushed back toward zero before normal scrolling resumes.
                if (getScrollY() == 0 && (dy > 0 || translation > 0)) {
                    pulling = true;
                    float max = MAX_PULL_DP * getResources().getDisplayMetrics().density;
                    // Example: a 50 px finger move at density 2 adds 20 px, and the result is
                    // clamped to 0..300 px.
                    float next = Math.max(0, Math.min(max, translation + dy * RESISTANCE));
                    contentView.setTranslationY(next);
                    // Events are consumed only while the content is displaced; back at zero the
                    // move falls through to normal scrolling.
                    if (next > 0) {
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // The translation is read before the animation starts, so the refresh check
                    // uses the distance the pull reached.
                    float translation = contentView.getTranslationY();
                    contentView.animate().translationY(0).setDuration(300)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    // Only a real release can trigger a refresh; a cancelled pull just springs
                    // back. At density 2 the threshold is 120 px of translation, which takes 300
                    // px of finger travel.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && translation >= REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density
                            && onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                    // A displaced release is consumed, so the ScrollView does not handle it as
                    // well.
                    if (translation > 0) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(BounceScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
