package com.melnelix.peiyinkuang.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearSpacingItemDecoration for a vertical list whose first item may be a header: the header
 * gets no spacing.
 */
public class LinearWithHeaderSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeEdge;
    private final boolean hasHeader;

    public LinearWithHeaderSpacingItemDecoration(int spacing, boolean includeEdge, boolean hasHeader) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.hasHeader = hasHeader;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasHeader && position == 0) {
            return;
        }
        int lastPosition = parent.getAdapter() == null ? -1 : parent.getAdapter().getItemCount() - 1;
        if (includeEdge || position != lastPosition) {
            outRect.bottom = spacing;
        }
    }
}
