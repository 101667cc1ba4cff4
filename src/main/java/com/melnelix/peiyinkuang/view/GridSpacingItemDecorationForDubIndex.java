/*
 * Reserves spacing around grid items so columns keep equal widths, using the GridLayoutManager's
 * span lookup to find each item's column. Items that take more than one span get no offsets at
 * all.
 */
package com.melnelix.peiyinkuang.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecorationForDubIndex extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecorationForDubIndex(int spanCount, int spacing, boolean includeEdge) {
        super();
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int currentSpanSize = layoutManager.getSpanSizeLookup().getSpanSize(position);
        // Only single-span items get offsets, so wider items keep whatever outRect RecyclerView
        // passed in.
        if (currentSpanSize != 1) {
            return;
        }
        int column = layoutManager.getSpanSizeLookup().getSpanIndex(position, spanCount);
        if (includeEdge) {
            // Splits the spacing so that left plus right is the same for every column. For
            // example, with spacing 30 and spanCount 3, column 0 gets 30/10, column 1 gets 20/20
            // and column 2 gets 10/30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first spanCount positions get top spacing, so rows are not doubled.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Both outer edges are forced to a full spacing. For example, with spacing 30 and 2
            // columns, column 0 gets left 0→30 and right 15, and column 1 gets left 15 and right
            // 0→30.
            int leftVal = column * spacing / spanCount;
            int rightVal = spacing - (column + 1) * spacing / spanCount;
            if (rightVal == 0) {
                rightVal = spacing;
            }
            outRect.left = leftVal == 0 ? spacing : leftVal;
            outRect.right = rightVal;
            // No top spacing directly below a full-width (span size 2) item
            int previousSpanSize = layoutManager.getSpanSizeLookup().getSpanSize(position - 1);
            // Checks the two preceding positions, so items laid out after a span-2 item start with
            // no top gap.
            if (previousSpanSize == 2 || layoutManager.getSpanSizeLookup().getSpanSize(position - 2) == 2) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }

}
