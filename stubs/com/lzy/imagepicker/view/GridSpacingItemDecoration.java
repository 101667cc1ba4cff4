// Stand-in for lzy ImagePicker's GridSpacingItemDecoration (fork with 4/5-arg forms): even spacing between the cells of a grid.
package com.lzy.imagepicker.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives each grid cell a share of the spacing so that all gaps come out equal. Items spanning the whole row
 * (headers) get no spacing. includeEdge: the outer left/right edges, the top of the first row and the bottom
 * of each row get spacing too. includeTopEdge: with includeEdge, whether the first row gets its top spacing.
 * hasHeader: the adapter's first item is a full-width header outside the grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;
    private final boolean includeTopEdge;
    private final boolean hasHeader;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this(spanCount, spacing, includeEdge, true, false);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean includeTopEdge) {
        this(spanCount, spacing, includeEdge, includeTopEdge, false);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean includeTopEdge,
                                     boolean hasHeader) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.includeTopEdge = includeTopEdge;
        this.hasHeader = hasHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || (hasHeader && position == 0)) {
            return;
        }
        int first = hasHeader ? 1 : 0;
        int column;
        int row;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) manager).getSpanSizeLookup();
            if (lookup.getSpanSize(position) >= spanCount) {
                return;
            }
            column = lookup.getSpanIndex(position, spanCount);
            row = lookup.getSpanGroupIndex(position, spanCount) - lookup.getSpanGroupIndex(first, spanCount);
        } else {
            column = (position - first) % spanCount;
            row = (position - first) / spanCount;
        }
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (row == 0 && includeTopEdge) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (row > 0) {
                outRect.top = spacing;
            }
        }
    }
}
