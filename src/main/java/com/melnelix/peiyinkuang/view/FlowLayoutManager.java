/*
 * onLayoutChildren places every item, not just the visible ones, and records the content height in
 * totalHeight. scrollVerticallyBy moves the children and keeps verticalOffset between 0 and
 * totalHeight minus the view height. Layout subtracts verticalOffset, so a relayout keeps the
 * scroll position.
 */
package com.melnelix.peiyinkuang.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays tags out in lines from left to right, starting a new line when the next tag does not fit
 * the width. Scrolls vertically when the lines are taller than the RecyclerView; with wrap_content
 * the RecyclerView grows to all its lines.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {

    /**
     * How far the content is scrolled up, in pixels.
     */
    private int verticalOffset;
    private int totalHeight;


    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) {
            verticalOffset = 0;
            totalHeight = 0;
            return;
        }
        // Pre-layout returns after scrapping, so no views stay attached for it.
        if (state.isPreLayout()) {
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            // The x > left check stops a tag wider than the line from leaving an empty line before
            // it; such a tag sits alone on its line and overflows. With width 300 and tags 120,
            // 120 and 100, the third starts a new line at y plus the first line's tallest height.
            if (x + width > right && x > left) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecorated(child, x, y - verticalOffset, x + width, y + height - verticalOffset);
            x += width;
            lineHeight = Math.max(lineHeight, height);
        }
        totalHeight = y + lineHeight + getPaddingBottom();
        int maxOffset = Math.max(0, totalHeight - getHeight());
        // If the content got shorter, e.g. offset 500 but maxOffset 200, the children move down by
        // 300 so no gap shows below.
        if (verticalOffset > maxOffset) {
            offsetChildrenVertical(verticalOffset - maxOffset);
            verticalOffset = maxOffset;
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, totalHeight - getHeight());
        // Clamped: with totalHeight 1000, height 400 and offset 550, a dy of 100 gives 600 and
        // consumes only 50, which is returned to RecyclerView.
        int target = Math.max(0, Math.min(maxOffset, verticalOffset + dy));
        int consumed = target - verticalOffset;
        verticalOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
