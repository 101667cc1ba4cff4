/*
 * getItemOffsets finds each item's column, span width and row from the GridLayoutManager's span
 * lookup, or treats the list as one column otherwise. Horizontal gaps are split so each cell's
 * left plus right offset is the same amount. Vertical gaps go below every row but the last, and
 * the edge flags add top and bottom space.
 */
package com.melnelix.peiyinkuang.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid sibling of LinearItemDecoration: dividerHeight pixels between columns and rows, every cell
 * the same width. The fluent flags add the same amount on the outer edges.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int dividerHeight;
    private boolean mIsDrawFirstCol;
    private boolean mIsDrawFirstRow;
    private boolean mIsDrawLastCol;
    private boolean mIsDrawLastRow;

    public GridItemDecoration(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public GridItemDecoration drawFirstRowBefore(boolean drawFirstRowBefore) {
        mIsDrawFirstRow = drawFirstRowBefore;
        return this;
    }

    public GridItemDecoration drawFirstColBefore(boolean drawFirstColBefore) {
        mIsDrawFirstCol = drawFirstColBefore;
        return this;
    }

    public GridItemDecoration drawLastRowAfter(boolean drawLastRowAfter) {
        mIsDrawLastRow = drawLastRowAfter;
        return this;
    }

    public GridItemDecoration drawLastColAfter(boolean drawLastColAfter) {
        mIsDrawLastCol = drawLastColAfter;
        return this;
    }

    public GridItemDecoration drawAll(boolean drawAll) {
        mIsDrawFirstCol = drawAll;
        mIsDrawLastCol = drawAll;
        mIsDrawFirstRow = drawAll;
        mIsDrawLastRow = drawAll;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position, or a list without an adapter, get no offsets.
        if (adapter == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = 1;
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.DefaultSpanSizeLookup();
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
            spanCount = manager.getSpanCount();
            lookup = manager.getSpanSizeLookup();
        }
        int total = adapter.getItemCount();
        int spanSize = lookup.getSpanSize(position);
        int column = lookup.getSpanIndex(position, spanCount);
        int row = lookup.getSpanGroupIndex(position, spanCount);
        int lastRow = lookup.getSpanGroupIndex(total - 1, spanCount);

        // Every cell takes the same share of the horizontal gaps, so the cells stay equal in width.
        int leftEdge = mIsDrawFirstCol ? dividerHeight : 0;
        int rightEdge = mIsDrawLastCol ? dividerHeight : 0;
        // perItem is each cell's total horizontal offset. With 3 columns, divider 30 and both
        // edges on, perItem = (30+30+60)/3 = 40. Columns 0, 1 and 2 then get left/right 30/10,
        // 20/20 and 10/30, so every gap is 30 and every cell loses 40.
        float perItem = (leftEdge + rightEdge + (spanCount - 1) * dividerHeight) / (float) spanCount;
        // An item spanning several columns takes its left offset from its first column and its
        // right offset from its last.
        int lastColumn = column + spanSize - 1;
        outRect.left = Math.round(leftEdge + column * (dividerHeight - perItem));
        outRect.right = Math.round(perItem - (leftEdge + lastColumn * (dividerHeight - perItem)));

        outRect.top = row == 0 && mIsDrawFirstRow ? dividerHeight : 0;
        // lastRow is the span group of the last adapter item, so a short final row still counts as
        // the last row.
        if (row == lastRow) {
            outRect.bottom = mIsDrawLastRow ? dividerHeight : 0;
        } else {
            outRect.bottom = dividerHeight;
        }
    }
}
