/*
 * Sizes a GridView or ListView to the summed height of its rows plus gaps and padding. Both
 * methods take the same steps and differ only in the gap: vertical spacing for grids, divider
 * height for lists.
 */
package com.melnelix.peiyinkuang.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gives a GridView or ListView inside a scrolling layout the height of all its rows, so it shows every
 * item instead of scrolling itself.
 */
public class GridViewUtility {

    public static void setGridViewHeightBasedOnChildren(GridView gridView, int numColumns) {
        ListAdapter adapter = gridView.getAdapter();
        // No adapter or a non-positive column count leaves the height untouched; the column check
        // also keeps the division below from dividing by zero.
        if (adapter == null || numColumns <= 0) {
            return;
        }
        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
        int rows = (adapter.getCount() + numColumns - 1) / numColumns;
        int total = 0;
        for (int row = 0; row < rows; row++) {
            // Only the first item of each row is measured, and its height is taken as the whole
            // row's; each is built fresh with no recycled view.
            View item = adapter.getView(row * numColumns, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        // Gaps fall only between rows: 3 rows add 2 gaps, and 0 rows add none.
        total += Math.max(0, rows - 1) * gridView.getVerticalSpacing();
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Padding is added on top of the rows; the view must already have layout params for this
        // to work.
        params.height = total + gridView.getPaddingTop() + gridView.getPaddingBottom();
        gridView.setLayoutParams(params);
    }

    /**
     * The same for a list with numColumns items per row (1 for a plain list).
     */
    public static void setListHeightBasedOnChildren(ListView listView, int numColumns) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || numColumns <= 0) {
            return;
        }
        int rows = (adapter.getCount() + numColumns - 1) / numColumns;
        int total = 0;
        for (int row = 0; row < rows; row++) {
            View item = adapter.getView(row * numColumns, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        total += Math.max(0, rows - 1) * listView.getDividerHeight();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = total + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
