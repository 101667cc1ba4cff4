// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout): a pull-to-refresh / load-more container showing its header and footer views.
package com.lcodecore.tkrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one content view (usually a list). Pulling the content down past the header height starts a refresh,
 * pulling it up past the footer height (or, with auto load-more, scrolling the list to its end) starts a
 * load-more; the listener is told, and finishRefreshing()/finishLoadmore() slide the header/footer away again.
 */
public class TwinklingRefreshLayout extends FrameLayout {

    private static final int DRAG_NONE = 0;
    private static final int DRAG_DOWN = 1;
    private static final int DRAG_UP = 2;
    private static final float DRAG_RATE = 0.5f;
    private static final long ANIM_DURATION = 250;

    private final FrameLayout headLayout;
    private final FrameLayout bottomLayout;
    private IHeaderView headerView;
    private IBottomView bottomView;
    private View contentView;
    private View targetView;
    private RefreshListenerAdapter refreshListener;

    private final float headHeight;
    private final float maxHeadHeight;
    private final float bottomHeight;
    private final float maxBottomHeight;
    private final int touchSlop;

    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean autoLoadMore = false;
    private boolean floatRefresh = false;
    private boolean enableOverScroll = true;
    private boolean overScrollTopShow = true;
    private boolean overScrollRefreshShow = true;

    private boolean refreshing;
    private boolean loadingMore;
    /** Distance the content is pulled: positive down (header side), negative up (footer side). */
    private float offset;
    private int dragMode = DRAG_NONE;
    private float downY;
    private float lastY;
    private ValueAnimator animator;
    /** Auto load-more fires once per arrival at the end of the list. */
    private boolean autoLoadArmed = true;

    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkAutoLoadMore();
        }
    };

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The header and footer heights are fixed here, and any of the library's tr_ XML
        // attributes in attrs are ignored. The library reads its styled attributes in this
        // constructor, such as the head and bottom heights and the enable-refresh and load-more
        // flags.
        headHeight = dp(60);
        maxHeadHeight = dp(120);
        bottomHeight = dp(50);
        maxBottomHeight = dp(100);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headLayout = new FrameLayout(context);
        LayoutParams headParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) maxHeadHeight, Gravity.TOP);
        super.addView(headLayout, -1, headParams);
        bottomLayout = new FrameLayout(context);
        LayoutParams bottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) maxBottomHeight, Gravity.BOTTOM);
        super.addView(bottomLayout, -1, bottomParams);

        setHeaderView(new DefaultProgressView(context));
        setBottomView(new DefaultProgressView(context));
        applyOffset();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header and footer stay above the content (they are drawn over it when floating).
        headLayout.bringToFront();
        bottomLayout.bringToFront();
        findContentView();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child != headLayout && child != bottomLayout && headLayout != null && bottomLayout != null) {
            headLayout.bringToFront();
            bottomLayout.bringToFront();
            findContentView();
        }
    }

    private void findContentView() {
        contentView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headLayout && child != bottomLayout) {
                contentView = child;
                break;
            }
        }
        applyOffset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    // ---- settings ----

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setHeaderView(IHeaderView headerView) {
        if (headerView == null) {
            return;
        }
        this.headerView = headerView;
        headLayout.removeAllViews();
        View view = headerView.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        headLayout.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) headHeight, Gravity.BOTTOM));
        applyOffset();
    }

    public void setBottomView(IBottomView bottomView) {
        if (bottomView == null) {
            return;
        }
        this.bottomView = bottomView;
        bottomLayout.removeAllViews();
        View view = bottomView.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        bottomLayout.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) bottomHeight, Gravity.TOP));
        applyOffset();
    }

    /** The view whose scroll position decides whether a pull refreshes/loads (default: the content view). */
    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    public void setEnableLoadmore(boolean enableLoadmore) {
        this.enableLoadmore = enableLoadmore;
    }

    /** Starts a load-more by itself when the list is scrolled to its end. */
    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    /** The header floats over the content, which then stays in place while pulled. */
    public void setFloatRefresh(boolean floatRefresh) {
        this.floatRefresh = floatRefresh;
        applyOffset();
    }

    /** With refresh or load-more off, the content can still be pulled past its edge and springs back. */
    public void setEnableOverScroll(boolean enableOverScroll) {
        this.enableOverScroll = enableOverScroll;
    }

    /** Whether the header shows while the content is pulled past its top with refreshing off. */
    public void setOverScrollTopShow(boolean overScrollTopShow) {
        this.overScrollTopShow = overScrollTopShow;
    }

    /** Whether the header or footer shows at all while the content is pulled past an edge with refresh/load-more off. */
    public void setOverScrollRefreshShow(boolean overScrollRefreshShow) {
        this.overScrollRefreshShow = overScrollRefreshShow;
    }

    // ---- refresh / load-more ----

    /** Begins a refresh after the caller returns, as the header's opening animation does. */
    public void startRefresh() {
        if (refreshing || loadingMore) {
            return;
        }
        dragMode = DRAG_NONE;
        post(new Runnable() {
            @Override
            public void run() {
                if (!refreshing && !loadingMore) {
                    beginRefresh();
                }
            }
        });
    }

    public void startLoadMore() {
        if (refreshing || loadingMore) {
            return;
        }
        dragMode = DRAG_NONE;
        beginLoadMore();
    }

    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        headerView.onFinish(new OnAnimEndListener() {
            @Override
            public void onAnimEnd() {
                if (refreshing || dragMode != DRAG_NONE) {
                    return;
                }
                animateOffsetTo(0, false, new Runnable() {
                    @Override
                    public void run() {
                        headerView.reset();
                    }
                });
            }
        });
    }

    public void finishLoadmore() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        bottomView.onFinish();
        animateOffsetTo(0, false, new Runnable() {
            @Override
            public void run() {
                bottomView.reset();
            }
        });
    }

    /** Ends a running load-more, as finishLoadmore() does. */
    public void onFinishLoadMore() {
        finishLoadmore();
    }

    private void beginRefresh() {
        refreshing = true;
        headLayout.setVisibility(View.VISIBLE);
        animateOffsetTo(headHeight, false, null);
        headerView.startAnim(maxHeadHeight, headHeight);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void beginLoadMore() {
        loadingMore = true;
        autoLoadArmed = false;
        bottomLayout.setVisibility(View.VISIBLE);
        animateOffsetTo(-bottomHeight, false, null);
        bottomView.startAnim(maxBottomHeight, bottomHeight);
        if (refreshListener != null) {
            refreshListener.onLoadMore(this);
        }
    }

    private void checkAutoLoadMore() {
        View target = target();
        if (target == null) {
            return;
        }
        if (canScroll(target, 1)) {
            autoLoadArmed = true;
            return;
        }
        if (autoLoadMore && enableLoadmore && autoLoadArmed && !refreshing && !loadingMore
                && dragMode == DRAG_NONE && canScroll(target, -1)) {
            beginLoadMore();
        }
    }

    // ---- touch ----

    private View target() {
        return targetView != null ? targetView : contentView;
    }

    /** Whether the view, or a shown view inside it, can still scroll in that direction (-1 up, 1 down). */
    private static boolean canScroll(View view, int direction) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canPullDown() {
        return !refreshing && !loadingMore && (enableRefresh || enableOverScroll);
    }

    private boolean canPullUp() {
        return !refreshing && !loadingMore && (enableLoadmore || enableOverScroll);
    }

    private boolean startDragIfPulled(float y) {
        View target = target();
        if (dragMode != DRAG_NONE || target == null) {
            return dragMode != DRAG_NONE;
        }
        float dy = y - downY;
        if (Math.abs(dy) <= touchSlop) {
            return false;
        }
        if (dy > 0 && canPullDown() && !canScroll(target, -1)) {
            dragMode = DRAG_DOWN;
        } else if (dy < 0 && canPullUp() && !canScroll(target, 1)) {
            dragMode = DRAG_UP;
        }
        if (dragMode != DRAG_NONE) {
            if (animator != null) {
                animator.cancel();
            }
            lastY = y;
            showPullViews();
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    private void showPullViews() {
        if (dragMode == DRAG_DOWN) {
            headLayout.setVisibility(enableRefresh || (overScrollTopShow && overScrollRefreshShow) ? View.VISIBLE : View.INVISIBLE);
        } else if (dragMode == DRAG_UP) {
            bottomLayout.setVisibility(enableLoadmore || overScrollRefreshShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || contentView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                dragMode = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                return startDragIfPulled(ev.getY());
            default:
                break;
        }
        return dragMode != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || contentView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                dragMode = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_NONE) {
                    startDragIfPulled(ev.getY());
                    return true;
                }
                float dy = (ev.getY() - lastY) * DRAG_RATE;
                lastY = ev.getY();
                if (dragMode == DRAG_DOWN) {
                    setOffset(Math.max(0, Math.min(maxHeadHeight, offset + dy)));
                    headerView.onPullingDown(offset / headHeight, maxHeadHeight, headHeight);
                } else {
                    setOffset(Math.min(0, Math.max(-maxBottomHeight, offset + dy)));
                    bottomView.onPullingUp(-offset / bottomHeight, maxBottomHeight, bottomHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return true;
        }
    }

    private void release() {
        int mode = dragMode;
        dragMode = DRAG_NONE;
        if (mode == DRAG_DOWN) {
            if (enableRefresh && offset >= headHeight) {
                beginRefresh();
            } else {
                animateOffsetTo(0, true, new Runnable() {
                    @Override
                    public void run() {
                        headerView.reset();
                    }
                });
            }
        } else if (mode == DRAG_UP) {
            if (enableLoadmore && -offset >= bottomHeight) {
                beginLoadMore();
            } else {
                animateOffsetTo(0, true, new Runnable() {
                    @Override
                    public void run() {
                        bottomView.reset();
                    }
                });
            }
        }
    }

    // ---- moving ----

    private void animateOffsetTo(float to, final boolean releasing, final Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(offset, to);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
                if (releasing) {
                    if (offset > 0) {
                        headerView.onPullReleasing(offset / headHeight, maxHeadHeight, headHeight);
                    } else if (offset < 0) {
                        bottomView.onPullReleasing(-offset / bottomHeight, maxBottomHeight, bottomHeight);
                    }
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && end != null) {
                    end.run();
                }
            }
        });
        animator.start();
    }

    private void setOffset(float value) {
        offset = value;
        applyOffset();
    }

    private void applyOffset() {
        if (headLayout == null || bottomLayout == null) {
            return;
        }
        float down = Math.max(0, offset);
        float up = Math.min(0, offset);
        headLayout.setTranslationY(down - maxHeadHeight);
        bottomLayout.setTranslationY(maxBottomHeight + up);
        if (contentView != null) {
            contentView.setTranslationY(floatRefresh && offset > 0 ? 0 : offset);
        }
    }

    /** The header/footer used until the app sets its own: a spinner that turns with the pull and spins while busy. */
    private static final class DefaultProgressView extends FrameLayout implements IHeaderView, IBottomView {
        private final ProgressBar progressBar;

        DefaultProgressView(Context context) {
            super(context);
            progressBar = new ProgressBar(context);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
            addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
            reset();
        }

        @Override
        public View getView() {
            return this;
        }

        private void pulled(float fraction) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAlpha(Math.min(1f, fraction));
            progressBar.setRotation(fraction * 360f);
        }

        @Override
        public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
            pulled(fraction);
        }

        @Override
        public void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight) {
            pulled(fraction);
        }

        @Override
        public void onPullReleasing(float fraction, float maxHeight, float height) {
            pulled(fraction);
        }

        @Override
        public void startAnim(float maxHeight, float height) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAlpha(1f);
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onFinish(OnAnimEndListener animEndListener) {
            animEndListener.onAnimEnd();
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void reset() {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setRotation(0f);
        }
    }
}
