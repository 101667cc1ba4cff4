/*
 * Stretches a background image inside an AppBarLayout when the user keeps dragging down past the
 * fully expanded bar, and shrinks it back on the way up or on release. Each layout pass re-reads
 * the bar height, image height and the two views. Touch pre-scroll deltas go to applyZoom, which
 * accumulates pullDistance (capped at 500 px) and derives both the image scale and the top of the
 * view below it. Stopping the scroll resets everything through restoreZoom, with an animation
 * unless a fast fling turned zoomEnabled off. Starting a new scroll cancels that animation and
 * rebuilds pullDistance from the current scale.
 */
package com.melnelix.peiyinkuang.music.behavior;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.utils.LogUtil;

public class AppbarZoomBehavior extends AppBarLayout.Behavior {
    private View topView;
    private ImageView backgroundImage;
    private boolean zoomEnabled;
    private float pullDistance;
    private float zoomScale;
    private int appBarHeight;
    private int imageHeight;
    private int zoomTop;
    /**
     * Return animation from restoreZoom; it is kept so a new scroll can cancel it and pre-scroll
     * can tell whether it is still running.
     */
    ValueAnimator zoomAnimator;

    public AppbarZoomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, int layoutDirection) {
        boolean result = super.onLayoutChild(parent, child, layoutDirection);
        bindViews(child);
        return result;
    }

    /**
     * Runs on every layout, so the cached heights follow size changes; if the image is absent,
     * imageHeight keeps its old value.
     */
    private void bindViews(@NonNull AppBarLayout child) {
        // 取消裁剪
        child.setClipChildren(false);

        // 获取AppBarLayout的高度，用于还原过度拉伸
        appBarHeight = child.getHeight();
        // 缩放效果所作用的view
        backgroundImage = child.findViewById(R.id.iv_user_bg);
        // 随缩放移动的view
        topView = child.findViewById(R.id.v_top);

        // 获取背景图高度，拉伸时用于计算偏移量，需判空
        if (backgroundImage != null)
            imageHeight = backgroundImage.getHeight();
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        LogUtil.i("onNestedScroll.type:"+type);
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        LogUtil.i("onStartNestedScroll.type:"+type);
        // 新的滚动开始时停止回弹动画，从当前缩放继续
        if (zoomAnimator != null && zoomAnimator.isRunning()) {
            zoomAnimator.cancel();
            // Inverse of the scale formula in applyZoom, e.g. scale 1.2 gives back pullDistance
            // 100, so dragging resumes from the size shown.
            pullDistance = (backgroundImage.getScaleX() - 1) * 500;
        }
        // 开始滚动后 就使能缩放
        zoomEnabled = true;
        // 必须得为true，才能触发以下事件
        return true;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        LogUtil.i("onNestedPreScroll.dy:"+dy);

        // case1:手指向下滑动,AppBar与手指同步放大
        if (backgroundImage != null && abl.getBottom() >= appBarHeight && dy < 0 && type == ViewCompat.TYPE_TOUCH) {
            applyZoom(abl,dy);
        }
        // case2:手指向上滑动，AppBar与手指同步缩小
        else if (backgroundImage != null && pullDistance > 0 && dy > 0 && type == ViewCompat.TYPE_TOUCH) {
            // Claims the whole delta so the scrolling child stays put while the image shrinks.
            consumed[1] = dy;
            applyZoom(abl, dy);
        }
        // 回弹动画运行时不交给父类处理滚动
        else if (zoomAnimator == null || !zoomAnimator.isRunning()) {
            super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        }
    }

    private void applyZoom(@NonNull AppBarLayout abl,int dy) {
        // Downward drags have negative dy, so -dy grows the pull. If an upward dy exceeds the
        // pull, pullDistance goes negative, e.g. 30 - 50 = -20, and the scale below is clamped to
        // 1.
        pullDistance = Math.min(pullDistance + -dy, 500);
        zoomScale = Math.max(1f, 1 + pullDistance / 500);
        ViewCompat.setScaleX(backgroundImage, zoomScale);
        ViewCompat.setScaleY(backgroundImage, zoomScale);
        // imageHeight/2 is integer division; with pull 100 (scale 1.2) and imageHeight 400,
        // zoomTop = appBarHeight + 200 * 0.2 = appBarHeight + 40.
        zoomTop = appBarHeight + (int)(imageHeight/2 * (zoomScale-1));
        topView.setTop(zoomTop);
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target, float velocityX, float velocityY) {
        return onPreFlingAppBar(coordinatorLayout, child, target, velocityX, velocityY);
    }

    public boolean onPreFlingAppBar(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, @NonNull View target, float velocityX, float velocityY) {
        // Positive velocityY above 100 clears zoomEnabled, so the next restore snaps back instead
        // of animating.
        if (velocityY > 100) {
            // 快速fling后，还原时不使用动画
            zoomEnabled = false;
        }
        return super.onNestedPreFling(coordinatorLayout, abl, target, velocityX, velocityY);
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, @NonNull View target, int type) {
        // Reset happens before the base behavior finishes the nested scroll.
        restoreZoom(abl);
        super.onStopNestedScroll(coordinatorLayout, abl, target, type);
    }

    private void restoreZoom(@NonNull AppBarLayout abl) {
        // A zero or negative pull leaves the views as they are.
        if (pullDistance > 0) {
            pullDistance = 0;

            // 使用动画回弹
            if (zoomEnabled) {
                zoomAnimator = ValueAnimator.ofFloat(zoomScale, 1f).setDuration(220);
                zoomAnimator.addUpdateListener(this::onZoomAnimationUpdate);
                zoomAnimator.start();
            } else {
                // fling后直接还原，无需使用动画
                ViewCompat.setScaleX(backgroundImage, 1f);
                ViewCompat.setScaleY(backgroundImage, 1f);
                topView.setTop(appBarHeight);
            }
        }
    }

    private void onZoomAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        ViewCompat.setScaleX(backgroundImage, value);
        ViewCompat.setScaleY(backgroundImage, value);
        // Moves topView linearly from zoomTop back to appBarHeight; with zoomTop = appBarHeight +
        // 40 and fraction 0.5 the top is appBarHeight + 20.
        topView.setTop((int) (zoomTop-(zoomTop-appBarHeight)*animation.getAnimatedFraction()));
    }
}
