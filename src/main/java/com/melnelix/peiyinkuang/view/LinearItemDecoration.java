/*
 * Reserves divider space around items of a LinearLayoutManager list. It only sets offsets and
 * draws nothing. The orientation decides the layout: in vertical mode every item is the only
 * column, and in horizontal mode every item is the only row. Between neighbours, an item always
 * gets dividerHeight on its trailing side along the list axis. The four edge flags add
 * dividerHeight on the cross-axis sides and before the first or after the last item. The setters
 * return this, so the flags can be chained before adding the decoration.
 */
package com.melnelix.peiyinkuang.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.utils.DensityUtil;

public class LinearItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * RecyclerView's orientation
         */
        private int mOrientation = LinearLayoutManager.VERTICAL;

        /**
         * Pixel size used for every offset, both between items and on any enabled edge.
         */
        private int dividerHeight;


        /**
         * Whether drawing divider before first col.
         * e.g. true: draw divider at left of first col
         */
        private boolean mIsDrawFirstCol;

        /**
         * Whether drawing divider before first row.
         * e.g. true: draw divider above the first row
         */
        private boolean mIsDrawFirstRow;

        /**
         * Whether drawing divider after last col.
         * e.g. true: draw divider at right of last col
         */
        private boolean mIsDrawLastCol;

        /**
         * Whether drawing divider after last row.
         * e.g. true: draw divider below the last row
         */
        private boolean mIsDrawLastRow;


        /**
         * The default is 8dp, converted to pixels through the application context.
         */
        public LinearItemDecoration() {
            this.dividerHeight = DensityUtil.dip2px(MyApplication.getAppContext(), 8.0F);
        }

        public LinearItemDecoration(int dividerHeight) {
            this.dividerHeight = dividerHeight;
        }

        /**
         * Any value other than LinearLayoutManager.VERTICAL is treated as horizontal by the
         * position helpers.
         */
        public LinearItemDecoration(int orientation, int dividerHeight) {
            this.mOrientation = orientation;
            this.dividerHeight = dividerHeight;
        }

        /**
         * Orientation is not read from the layout manager, so it must be kept matching the
         * manager's orientation by hand. Otherwise the gaps land on the wrong sides.
         */
        public void setOrientation(int orientation) {
            mOrientation = orientation;
        }


        public LinearItemDecoration dividerHeight(int dividerHeight) {
            this.dividerHeight = dividerHeight;
            return this;
        }


        public LinearItemDecoration drawFirstRowBefore(boolean drawFirstRowBefore){
            mIsDrawFirstRow = drawFirstRowBefore;
            return this;
        }

        public LinearItemDecoration drawFirstColBefore(boolean drawFirstColBefore){
            mIsDrawFirstCol = drawFirstColBefore;
            return this;
        }

        public LinearItemDecoration drawLastRowAfter(boolean drawLastRowAfter){
            mIsDrawLastRow = drawLastRowAfter;
            return this;
        }

        public LinearItemDecoration drawLastColAfter(boolean drawLastColAfter){
            mIsDrawLastCol = drawLastColAfter;
            return this;
        }

        /**
         * Turns on all four outer edges, so the list is padded on every side as well as between
         * items.
         */
        public LinearItemDecoration drawAll(){
            mIsDrawFirstCol = true;
            mIsDrawLastCol = true;
            mIsDrawFirstRow = true;
            mIsDrawLastRow = true;
            return this;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // GridLayoutManager extends LinearLayoutManager, so a grid passes this check. It is
            // still treated as a single line of items.
            if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
                throw new IllegalStateException("The RecyclerView.LayoutManager is not LinearLayoutManager.");
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The layout position is compared with the adapter's item count to detect the last
            // item.
            int currentPosition = layoutParams.getViewLayoutPosition();

            // Get the adapter
            RecyclerView.Adapter adapter = parent.getAdapter();
            // With no adapter the method returns early and outRect is left as passed in.
            if (adapter == null)
                return;

            int total = adapter.getItemCount();

            boolean firstCol = isFirstCol(currentPosition);
            boolean firstRow = isFirstRow(currentPosition);
            boolean lastCol = isLastCol(total, currentPosition);
            boolean lastRow = isLastRow(total, currentPosition);

            // Need to draw first cols if it is first col
            boolean needDrawFirstCol = firstCol && mIsDrawFirstCol;

            // Need to draw last cols if it is last col
            boolean needDrawLastCol = lastCol && mIsDrawLastCol;

            // Need to draw first row if it is first row
            boolean needDrawFirstRow = firstRow && mIsDrawFirstRow;

            // Need to draw last row if it is last row
            boolean needDrawLastRow = lastRow && mIsDrawLastRow;

            // For example, take a vertical list with 3 items, dividerHeight 8 and no flags. Items
            // 0 and 1 get only bottom 8, and item 2 gets nothing. With drawAll, item 0 gets 8 on
            // all sides, item 1 gets left, right and bottom 8, and item 2 gets left, right and
            // bottom 8.
            if (lastRow) {
                if (lastCol) {
                    outRect.set(needDrawFirstCol ? dividerHeight : 0, needDrawFirstRow ? dividerHeight : 0,
                            needDrawLastCol ? dividerHeight : 0, needDrawLastRow ? dividerHeight : 0);
                } else {
                    // This is reached only in horizontal mode for a non-last item. Its right side
                    // always gets the divider separating it from the next item.
                    outRect.set(needDrawFirstCol ? dividerHeight : 0, needDrawFirstRow ? dividerHeight : 0,
                            dividerHeight, needDrawLastRow ? dividerHeight : 0);
                }
            } else {
                if (lastCol) {
                    outRect.set(needDrawFirstCol ? dividerHeight : 0, needDrawFirstRow ? dividerHeight : 0,
                            needDrawLastCol ? dividerHeight : 0, dividerHeight);
                } else {
                    outRect.set(needDrawFirstCol ? dividerHeight : 0, needDrawFirstRow ? dividerHeight : 0,
                            dividerHeight, dividerHeight);

                }

            }
        }


        /**
         * In vertical mode each item fills the single column, so it is both first and last column.
         */
        private boolean isFirstCol(int childIndex) {
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                return true;
            } else {
                return childIndex == 0;
            }
        }

        private boolean isFirstRow(int childIndex) {
            if (mOrientation != LinearLayoutManager.VERTICAL) {
                return true;
            } else {
                return childIndex == 0;
            }
        }

        private boolean isLastCol(int totalCount, int childIndex) {
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                return true;
            } else {
                // True only for the final position, for example index 4 of 5 items.
                return childIndex +1 == totalCount;
            }
        }

        private boolean isLastRow(int totalCount, int childIndex) {
            if (mOrientation != LinearLayoutManager.VERTICAL) {
                return true;
            } else {
                // In vertical mode only the final item is the last row, so it alone skips the
                // mandatory bottom divider.
                return childIndex +1 == totalCount;
            }
        }
    }
