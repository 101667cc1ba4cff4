/*
 * Adjusts how an AppBarLayout reacts to flings from a nested scrolling child. Each pre-scroll
 * records whether its dy was positive, and a later fling whose sign disagrees with that direction
 * has its velocity flipped. For negative velocities it looks for a RecyclerView, searching inside
 * the target if needed, and sets the consumed flag from how far that list has scrolled before
 * handing the result to the base behavior.
 */
package com.melnelix.peiyinkuang.music.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * AppBarLayout Behavior of {@link RecyclerView}
 */
public final class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * True when the latest pre-scroll had positive dy; false before any pre-scroll.
     */
    private boolean lastScrollDown;

    @Override
    public boolean onNestedFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target,
                                 float velocityX, float velocityY, boolean consumed) {
        return dispatchFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        dispatchPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean dispatchFling(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, float velocityX, float velocityY, boolean consumed) {
        // velocityY方向与上次滚动方向不一致时，反转velocityY的值
        if (velocityY > 0 && !lastScrollDown || velocityY < 0 && lastScrollDown) {
            velocityY = velocityY * -1f;
        }

        // 如果目标view不是RecyclerView,尝试在目标view内搜寻RecyclerView
        View scrollTarget = target;
        // The search only runs for negative velocity.
        if (!(target instanceof RecyclerView) && velocityY < 0) {
            RecyclerView recyclerView = findRecyclerView((ViewGroup) target);
            if (recyclerView != null) {
                scrollTarget = recyclerView;
            }
        }

        // 第一个可见子view的adapter位置大于3时，视为已消费
        if (scrollTarget instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) scrollTarget;
            // Adapter position of the first laid-out child; position 5 sets consumed true,
            // position 2 sets it false, overriding the flag passed in.
            final int pos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            consumed = pos > 3;
        }

        return super.onNestedFling(coordinatorLayout, abl, scrollTarget, velocityX, velocityY, consumed);
    }

    public void dispatchPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // A dy of zero counts as not scrolling down.
        lastScrollDown = dy > 0;
    }

    // 递归查找目标view内子view是否RecyclerView
    private RecyclerView findRecyclerView(ViewGroup parent) {
        // Depth-first in child order; the first RecyclerView found wins, and null means none
        // exists below this parent.
        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            } else if (child instanceof ViewGroup) {
                final RecyclerView found = findRecyclerView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
