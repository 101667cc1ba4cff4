/*
 * Builds one TextView per adapter page inside a horizontal LinearLayout held by this scroll view,
 * and follows the ViewPager through a page-change listener added in setViewPager. onPageScrolled
 * stores the left page and the scroll fraction in currentTab and currentPositionOffset. It then
 * scrolls the strip to centre that tab and redraws. onDraw reads the same two fields to place the
 * indicator between the current tab and the next. onPageSelected separately records selectedTab
 * and restyles the titles. Tabs are built from the pager's adapter when setViewPager runs; with no
 * adapter set by then, no tabs are built.
 */
package com.melnelix.peiyinkuang.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page titled by the adapter's page titles, an indicator
 * line that slides under the current tab while paging, and a tap on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int SELECTED_COLOR = 0xFF333333;
    private static final int NORMAL_COLOR = 0xFF999999;
    private static final int INDICATOR_COLOR = 0xFF3A8CFF;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /** Page under the indicator while paging (left one of the two in view). */
    private int currentTab;
    /**
     * Fraction from 0 to 1 of the way from currentTab toward the next page, as onPageScrolled
     * reports it; 0 when paging has settled.
     */
    private float currentPositionOffset;
    /** Page selected. */
    private int selectedTab;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stretches the tab row to the strip's full width when the tabs together are narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ScrollView skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes a single child, so tabs go into this container, not into
        // the strip itself.
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(INDICATOR_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentTab = position;
                currentPositionOffset = positionOffset;
                scrollToCurrentTab();
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                updateTabSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs after the listener is attached and needs the pager's adapter already set.
        notifyDataSetChanged();
    }

    public int getCurrentTab() {
        return selectedTab;
    }

    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter there are zero tabs; scrolling and drawing then find no child and return
        // early.
        int count = adapter == null ? 0 : adapter.getCount();
        int padding = dp(12);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(padding, 0, padding, 0);
            // A final copy of the index gives each click lambda its own page.
            final int position = i;
            tab.setOnClickListener(v -> {
                // Tapping the tab of the page already shown does nothing.
                if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // No page event has fired for the new tabs yet, so both indices and the title styles are
        // taken from the pager's current item.
        currentTab = viewPager.getCurrentItem();
        selectedTab = currentTab;
        updateTabSelection(currentTab);
    }

    private void updateTabSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            boolean selected = i == position;
            tab.setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
            tab.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    private void scrollToCurrentTab() {
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab == null) return;
        // The scroll target centres the tab, shifted by the paging fraction of its width; e.g. tab
        // left 300, width 100, offset 0.5 and strip width 400 give 300 + 50 - 150 = 200.
        int offset = (int) (currentPositionOffset * tab.getWidth());
        int target = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
        // Clamped at 0 so the first tabs never ask for a negative scroll; HorizontalScrollView's
        // scrollTo limits the far end itself.
        scrollTo(Math.max(0, target), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab == null) return;
        float left = tab.getLeft();
        float right = tab.getRight();
        // At the last page there is no next tab, so the indicator stays under the current one.
        View next = tabsContainer.getChildAt(currentTab + 1);
        if (next != null && currentPositionOffset > 0) {
            // Both edges move toward the next tab by the paging fraction, so the indicator slides
            // across while paging.
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        // Only the midpoint of the span is used; the indicator is a fixed bar 16dp wide and 3dp
        // tall, 2dp above the bottom, with fully rounded ends.
        float indicatorWidth = dp(16);
        float center = (left + right) / 2;
        float height = dp(3);
        canvas.drawRoundRect(center - indicatorWidth / 2, getHeight() - height - dp(2), center + indicatorWidth / 2,
                getHeight() - dp(2), height / 2, height / 2, indicatorPaint);
    }

    private int dp(float value) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel; e.g. 3dp at
        // density 2.75 is 8.25 + 0.5, which gives 8.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
