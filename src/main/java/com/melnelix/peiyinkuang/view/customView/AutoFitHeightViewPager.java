package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager (e.g. inside a list header) whose height wraps the page shown: it measures the
 * current page and takes its height, and measures again when another page is selected or the
 * page's height changes.
 */
public class AutoFitHeightViewPager extends ViewPager {

    private int lastPageHeight = -1;
    /** The page whose height the last measure took. */
    private View measuredPage;

    public AutoFitHeightViewPager(Context context) {
        super(context);
        init();
    }

    public AutoFitHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            View current = findCurrentPage();
            if (current == null && lastPageHeight < 0 && getChildCount() > 0) {
                // nothing laid out yet: the first page added is the one shown first
                current = firstPage();
            }
            if (current != null) {
                lastPageHeight = measurePage(current, widthMeasureSpec);
                measuredPage = current;
            }
            int height = Math.max(0, lastPageHeight) + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // a page added for the new item is only placed now: measure again with that page
        View current = findCurrentPage();
        if (current != null && current != measuredPage) {
            measuredPage = current;
            post(this::requestLayout);
        }
    }

    private int measurePage(View page, int widthMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        page.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return page.getMeasuredHeight();
    }

    private View firstPage() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!((LayoutParams) child.getLayoutParams()).isDecor) {
                return child;
            }
        }
        return null;
    }

    /**
     * The page laid out at the current item's place (pages sit side by side, one width plus the
     * page margin apart).
     */
    private View findCurrentPage() {
        int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        if (pageWidth <= 0) return null;
        int target = getCurrentItem() * (pageWidth + getPageMargin());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (params.isDecor || child.getWidth() == 0) continue;
            if (child.getLeft() - getPaddingLeft() == target) {
                return child;
            }
        }
        return null;
    }
}
