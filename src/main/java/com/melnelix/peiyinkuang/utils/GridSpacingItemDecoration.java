package com.melnelix.peiyinkuang.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid spacing after view.GridSpacingItemDecorationForDubIndex: single-span cells get their
 * spacing, items spanning more columns (a header) get none. The column is the cell's span index,
 * so a header above the grid does not shift the columns.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;
    /** With includeEdge false: the last row also gets bottom spacing. */
    private final boolean includeBottom;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this(spanCount, spacing, false, false);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this(spanCount, spacing, includeEdge, false);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean includeBottom) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.includeBottom = includeBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        GridLayoutManager.SpanSizeLookup lookup = parent.getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup()
                : new GridLayoutManager.DefaultSpanSizeLookup();
        if (lookup.getSpanSize(position) != 1) {
            return;
        }
        int column = lookup.getSpanIndex(position, spanCount);
        int row = lookup.getSpanGroupIndex(position, spanCount);
        int headerRow = lastFullWidthRow(lookup, position);
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (row == headerRow + 1) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            int leftVal = column * spacing / spanCount;
            int rightVal = spacing - (column + 1) * spacing / spanCount;
            // An outer edge would get 0, so it gets full spacing instead.
            outRect.left = leftVal == 0 ? spacing : leftVal;
            outRect.right = rightVal == 0 ? spacing : rightVal;
            // No top spacing directly below a full-width item (a header)
            outRect.top = headerRow >= 0 && row == headerRow + 1 ? 0 : spacing;
            if (includeBottom) {
                int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
                if (count > 0 && row == lookup.getSpanGroupIndex(count - 1, spanCount)) {
                    outRect.bottom = spacing;
                }
            }
        }
    }

    /**
     * Row index of the last full-width item before this position, -1 when there is none.
     */
    private int lastFullWidthRow(GridLayoutManager.SpanSizeLookup lookup, int position) {
        for (int i = position - 1; i >= 0; i--) {
            if (lookup.getSpanSize(i) != 1) {
                return lookup.getSpanGroupIndex(i, spanCount);
            }
        }
        return -1;
    }
}
