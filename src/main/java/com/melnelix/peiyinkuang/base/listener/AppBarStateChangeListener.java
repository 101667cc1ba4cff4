/*
 * Turns app bar offset changes into three states, calling the state callback only when the state
 * changes, and reports scroll progress on every offset change.
 */
package com.melnelix.peiyinkuang.base.listener;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts as IDLE, so a first offset that is partly scrolled fires no state callback.
     */
    private State state = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 means fully expanded; with a range of 300, an offset of -300 or below counts as
        // collapsed, and -120 counts as idle.
        if (verticalOffset == 0) {
            if (state != State.EXPANDED) {
                onStateChanged(appBarLayout, State.EXPANDED, verticalOffset);
            }
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED, verticalOffset);

            }
            state = State.COLLAPSED;
        } else {
            if (state != State.IDLE) {
                onStateChanged(appBarLayout, State.IDLE, verticalOffset);

            }
            state = State.IDLE;
        }

        // Runs on every change, so with a range of 300 and an offset of -120 it receives 300 and
        // 120.
        onScrollProgress(appBarLayout.getTotalScrollRange(), Math.abs(verticalOffset));
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state, int scrollY);

    /**
     * 实时变动回调
     *
     * @param totalScrollY   最大可滚动高度
     * @param currentScrollY 当前滚动高度
     */
    public abstract void onScrollProgress(int totalScrollY, int currentScrollY);
}
