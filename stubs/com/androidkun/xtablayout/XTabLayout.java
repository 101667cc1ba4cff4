// Stand-in for XTabLayout (com.androidkun.xtablayout): a scrolling strip of tabs that selects, tells its listeners and follows a ViewPager.
package com.androidkun.xtablayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class XTabLayout extends HorizontalScrollView {

    private static final int INVALID_POSITION = -1;
    private static final int ANIMATION_DURATION = 300;

    private final ArrayList<Tab> tabs = new ArrayList<>();
    private Tab selectedTab;
    private final SlidingTabStrip tabStrip;
    private ColorStateList tabTextColors;

    private final ArrayList<OnTabSelectedListener> selectedListeners = new ArrayList<>();
    /** The listener given to setOnTabSelectedListener; a later call replaces it. */
    private OnTabSelectedListener setListener;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private DataSetObserver pagerAdapterObserver;
    private TabLayoutOnPageChangeListener pageChangeListener;
    private OnTabSelectedListener viewPagerTabSelectedListener;
    private ViewPager.OnAdapterChangeListener adapterChangeListener;

    public XTabLayout(Context context) {
        this(context, null);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs and defStyleAttr go only to the scroll view. None of the xTab* layout attributes the
     * library reads (text colours, indicator colour, mode) are applied, so tab colours, padding
     * and the 14sp text size stay fixed here until the setters change them.
     */
    public XTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        super.addView(tabStrip, 0, new HorizontalScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabTextColors = createColorStateList(0xFF818597, 0xFF383C50);
        tabStrip.setSelectedIndicatorColor(themeAccentColor(context));
    }

    private static int themeAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, 0xFFFF4081);
        } finally {
            a.recycle();
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static ColorStateList createColorStateList(int defaultColor, int selectedColor) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{selectedColor, defaultColor});
    }

    // ---- tabs ----

    @NonNull
    public Tab newTab() {
        Tab tab = new Tab();
        tab.parent = this;
        tab.view = new TabView(getContext(), tab);
        return tab;
    }

    public void addTab(@NonNull Tab tab) {
        addTab(tab, tabs.isEmpty());
    }

    public void addTab(@NonNull Tab tab, int position) {
        addTab(tab, position, tabs.isEmpty());
    }

    public void addTab(@NonNull Tab tab, boolean setSelected) {
        addTab(tab, tabs.size(), setSelected);
    }

    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        if (tab.parent != this) {
            throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        }
        tabs.add(position, tab);
        for (int i = position; i < tabs.size(); i++) {
            tabs.get(i).position = i;
        }
        tabStrip.addView(tab.view, position, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (setSelected) {
            tab.select();
        }
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.position : INVALID_POSITION;
    }

    public void removeTabAt(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        int selectedPosition = selectedTab != null ? selectedTab.position : 0;
        Tab removed = tabs.remove(position);
        tabStrip.removeViewAt(position);
        removed.reset();
        for (int i = position; i < tabs.size(); i++) {
            tabs.get(i).position = i;
        }
        if (selectedPosition == position) {
            selectTab(tabs.isEmpty() ? null : tabs.get(Math.max(0, position - 1)));
        }
    }

    public void removeAllTabs() {
        tabStrip.removeAllViews();
        for (Tab tab : tabs) {
            tab.reset();
        }
        tabs.clear();
        selectedTab = null;
    }

    // ---- look ----

    public void setTabTextColors(int normalColor, int selectedColor) {
        tabTextColors = createColorStateList(normalColor, selectedColor);
        for (Tab tab : tabs) {
            tab.view.update();
        }
    }

    public void setSelectedTabIndicatorColor(int color) {
        tabStrip.setSelectedIndicatorColor(color);
    }

    // ---- listeners ----

    public void addOnTabSelectedListener(@NonNull OnTabSelectedListener listener) {
        if (!selectedListeners.contains(listener)) {
            selectedListeners.add(listener);
        }
    }

    public void removeOnTabSelectedListener(@NonNull OnTabSelectedListener listener) {
        selectedListeners.remove(listener);
    }

    /** Replaces the listener set by an earlier call; listeners added with addOnTabSelectedListener stay. */
    public void setOnTabSelectedListener(@Nullable OnTabSelectedListener listener) {
        if (setListener != null) {
            removeOnTabSelectedListener(setListener);
        }
        setListener = listener;
        if (listener != null) {
            addOnTabSelectedListener(listener);
        }
    }

    // ---- selection and scrolling ----

    void selectTab(Tab tab) {
        selectTab(tab, true);
    }

    /** Selects tab (null clears the selection) and tells the listeners; looked up by name in base/TabLayoutMediator.kt. */
    private void selectTab(Tab tab, boolean updateIndicator) {
        Tab current = selectedTab;
        if (current == tab) {
            if (current != null) {
                for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) {
                    l.onTabReselected(current);
                }
                animateToTab(tab.position);
            }
            return;
        }
        int newPosition = tab != null ? tab.position : INVALID_POSITION;
        if (updateIndicator) {
            if ((current == null || current.position == INVALID_POSITION) && newPosition != INVALID_POSITION) {
                setScrollPosition(newPosition, 0f, true);
            } else {
                animateToTab(newPosition);
            }
        }
        if (newPosition != INVALID_POSITION) {
            setSelectedTabView(newPosition);
        }
        if (current != null) {
            for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) {
                l.onTabUnselected(current);
            }
        }
        selectedTab = tab;
        if (tab != null) {
            for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) {
                l.onTabSelected(tab);
            }
        }
    }

    /** Moves the indicator and the strip to position + positionOffset, as while a pager is dragged. */
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        setScrollPosition(position, positionOffset, updateSelectedText, true);
    }

    /** Looked up by name in base/TabLayoutMediator.kt. */
    private void setScrollPosition(int position, float positionOffset, boolean updateSelectedText,
                                   boolean updateIndicatorPosition) {
        int roundedPosition = Math.round(position + positionOffset);
        if (roundedPosition < 0 || roundedPosition >= tabStrip.getChildCount()) {
            return;
        }
        if (updateIndicatorPosition) {
            tabStrip.setIndicatorPositionFromTabPosition(position, positionOffset);
        }
        scrollTo(calculateScrollXForTab(position, positionOffset), 0);
        if (updateSelectedText) {
            setSelectedTabView(roundedPosition);
        }
    }

    private void setSelectedTabView(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void animateToTab(int newPosition) {
        if (newPosition == INVALID_POSITION) {
            return;
        }
        if (getWindowToken() == null || !isLaidOut()) {
            setScrollPosition(newPosition, 0f, true);
            return;
        }
        smoothScrollTo(calculateScrollXForTab(newPosition, 0f), 0);
        tabStrip.animateIndicatorToPosition(newPosition);
    }

    private int calculateScrollXForTab(int position, float positionOffset) {
        View selectedChild = tabStrip.getChildAt(position);
        if (selectedChild == null) {
            return 0;
        }
        View nextChild = position + 1 < tabStrip.getChildCount() ? tabStrip.getChildAt(position + 1) : null;
        int selectedWidth = selectedChild.getWidth();
        int nextWidth = nextChild != null ? nextChild.getWidth() : 0;
        int scrollBase = selectedChild.getLeft() + selectedWidth / 2 - getWidth() / 2;
        int scrollOffset = (int) ((selectedWidth + nextWidth) * 0.5f * positionOffset);
        return scrollBase + scrollOffset;
    }

    // ---- ViewPager ----

    /** Builds the tabs from the pager's page titles and keeps tabs and pager in step both ways. */
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        if (this.viewPager != null) {
            if (pageChangeListener != null) {
                this.viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            if (adapterChangeListener != null) {
                this.viewPager.removeOnAdapterChangeListener(adapterChangeListener);
            }
        }
        if (viewPagerTabSelectedListener != null) {
            removeOnTabSelectedListener(viewPagerTabSelectedListener);
            viewPagerTabSelectedListener = null;
        }
        if (viewPager != null) {
            this.viewPager = viewPager;
            if (pageChangeListener == null) {
                pageChangeListener = new TabLayoutOnPageChangeListener(this);
            }
            pageChangeListener.reset();
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPagerTabSelectedListener = new ViewPagerOnTabSelectedListener(viewPager);
            addOnTabSelectedListener(viewPagerTabSelectedListener);
            if (adapterChangeListener == null) {
                adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
                    @Override
                    public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter,
                                                 @Nullable PagerAdapter newAdapter) {
                        if (XTabLayout.this.viewPager == pager) {
                            setPagerAdapter(newAdapter);
                        }
                    }
                };
            }
            viewPager.addOnAdapterChangeListener(adapterChangeListener);
            setPagerAdapter(viewPager.getAdapter());
            setScrollPosition(viewPager.getCurrentItem(), 0f, true);
        } else {
            this.viewPager = null;
            setPagerAdapter(null);
        }
    }

    private void setPagerAdapter(@Nullable PagerAdapter adapter) {
        if (pagerAdapter != null && pagerAdapterObserver != null) {
            pagerAdapter.unregisterDataSetObserver(pagerAdapterObserver);
        }
        pagerAdapter = adapter;
        if (adapter != null) {
            if (pagerAdapterObserver == null) {
                pagerAdapterObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        populateFromPagerAdapter();
                    }

                    @Override
                    public void onInvalidated() {
                        populateFromPagerAdapter();
                    }
                };
            }
            adapter.registerDataSetObserver(pagerAdapterObserver);
        }
        populateFromPagerAdapter();
    }

    private void populateFromPagerAdapter() {
        removeAllTabs();
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(newTab().setText(pagerAdapter.getPageTitle(i)), false);
        }
        if (viewPager != null && count > 0) {
            int current = viewPager.getCurrentItem();
            if (current != getSelectedTabPosition() && current < getTabCount()) {
                selectTab(getTabAt(current));
            }
        }
    }

    // ---- types ----

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private CharSequence text;
        private View customView;
        private Object tag;
        private int position = INVALID_POSITION;
        private XTabLayout parent;
        private TabView view;

        Tab() {
        }

        @NonNull
        public Tab setText(@Nullable CharSequence text) {
            this.text = text;
            if (view != null) {
                view.update();
            }
            return this;
        }

        @Nullable
        public CharSequence getText() {
            return text;
        }

        @NonNull
        public Tab setCustomView(@Nullable View view) {
            this.customView = view;
            if (this.view != null) {
                this.view.update();
            }
            return this;
        }

        @Nullable
        public View getCustomView() {
            return customView;
        }

        @NonNull
        public Tab setTag(@Nullable Object tag) {
            this.tag = tag;
            return this;
        }

        @Nullable
        public Object getTag() {
            return tag;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            if (parent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            parent.selectTab(this);
        }

        public boolean isSelected() {
            return parent != null && parent.getSelectedTabPosition() == position;
        }

        void reset() {
            position = INVALID_POSITION;
        }
    }

    /** One tab on screen: its custom view, or else its text. */
    private final class TabView extends LinearLayout {
        private final Tab tab;
        private final TextView textView;
        private View shownCustomView;

        TabView(Context context, Tab tab) {
            super(context);
            this.tab = tab;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(dp(12), 0, dp(12), 0);
            setClickable(true);
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabView.this.tab.select();
                }
            });
            update();
        }

        void update() {
            View custom = tab.customView;
            if (custom != shownCustomView) {
                if (shownCustomView != null) {
                    removeView(shownCustomView);
                }
                if (custom != null) {
                    ViewParent parent = custom.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(custom);
                    }
                    addView(custom);
                }
                shownCustomView = custom;
            }
            textView.setVisibility(custom != null ? GONE : VISIBLE);
            // as the library does: a custom view's android.R.id.text1 shows the tab's text
            View customText = custom == null ? null : custom.findViewById(android.R.id.text1);
            if (customText instanceof TextView && tab.text != null) {
                ((TextView) customText).setText(tab.text);
            }
            textView.setText(tab.text);
            textView.setTextColor(tabTextColors);
            setContentDescription(tab.text);
        }
    }

    /** The row of tab views, with the selection indicator drawn under it. */
    private final class SlidingTabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition = -1;
        private float selectionOffset;
        private int indicatorLeft = -1;
        private int indicatorRight = -1;
        private ValueAnimator indicatorAnimator;

        SlidingTabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = dp(2);
        }

        void setSelectedIndicatorColor(int color) {
            indicatorPaint.setColor(color);
            postInvalidateOnAnimation();
        }

        void setIndicatorPositionFromTabPosition(int position, float positionOffset) {
            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();
            }
            selectedPosition = position;
            selectionOffset = positionOffset;
            updateIndicatorPosition();
        }

        private void updateIndicatorPosition() {
            View selected = getChildAt(selectedPosition);
            int left = -1;
            int right = -1;
            if (selected != null && selected.getWidth() > 0) {
                left = selected.getLeft();
                right = selected.getRight();
                if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                    View next = getChildAt(selectedPosition + 1);
                    left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                }
            }
            setIndicatorPosition(left, right);
        }

        private void setIndicatorPosition(int left, int right) {
            if (left != indicatorLeft || right != indicatorRight) {
                indicatorLeft = left;
                indicatorRight = right;
                postInvalidateOnAnimation();
            }
        }

        void animateIndicatorToPosition(final int position) {
            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();
            }
            View target = getChildAt(position);
            if (target == null) {
                updateIndicatorPosition();
                return;
            }
            final int targetLeft = target.getLeft();
            final int targetRight = target.getRight();
            final int startLeft = indicatorLeft < 0 ? targetLeft : indicatorLeft;
            final int startRight = indicatorRight < 0 ? targetRight : indicatorRight;
            selectedPosition = position;
            selectionOffset = 0f;
            if (startLeft == targetLeft && startRight == targetRight) {
                setIndicatorPosition(targetLeft, targetRight);
                return;
            }
            indicatorAnimator = ValueAnimator.ofFloat(0f, 1f);
            indicatorAnimator.setDuration(ANIMATION_DURATION);
            indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = animation.getAnimatedFraction();
                    setIndicatorPosition(startLeft + Math.round(f * (targetLeft - startLeft)),
                            startRight + Math.round(f * (targetRight - startRight)));
                }
            });
            indicatorAnimator.start();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (indicatorAnimator == null || !indicatorAnimator.isRunning()) {
                updateIndicatorPosition();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (indicatorLeft >= 0 && indicatorRight > indicatorLeft) {
                canvas.drawRect(indicatorLeft, getHeight() - indicatorHeight, indicatorRight, getHeight(), indicatorPaint);
            }
        }
    }

    /** Keeps the strip in step while the pager is dragged or settles on a page. */
    private static final class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<XTabLayout> tabLayoutRef;
        private int previousScrollState;
        private int scrollState;

        TabLayoutOnPageChangeListener(XTabLayout tabLayout) {
            tabLayoutRef = new WeakReference<>(tabLayout);
        }

        void reset() {
            previousScrollState = ViewPager.SCROLL_STATE_IDLE;
            scrollState = ViewPager.SCROLL_STATE_IDLE;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            previousScrollState = scrollState;
            scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            XTabLayout tabLayout = tabLayoutRef.get();
            if (tabLayout != null) {
                boolean updateText = scrollState != ViewPager.SCROLL_STATE_SETTLING
                        || previousScrollState == ViewPager.SCROLL_STATE_DRAGGING;
                boolean updateIndicator = !(scrollState == ViewPager.SCROLL_STATE_SETTLING
                        && previousScrollState == ViewPager.SCROLL_STATE_IDLE);
                tabLayout.setScrollPosition(position, positionOffset, updateText, updateIndicator);
            }
        }

        @Override
        public void onPageSelected(int position) {
            XTabLayout tabLayout = tabLayoutRef.get();
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position
                    && position < tabLayout.getTabCount()) {
                boolean updateIndicator = scrollState == ViewPager.SCROLL_STATE_IDLE
                        || (scrollState == ViewPager.SCROLL_STATE_SETTLING
                        && previousScrollState == ViewPager.SCROLL_STATE_IDLE);
                tabLayout.selectTab(tabLayout.getTabAt(position), updateIndicator);
            }
        }
    }

    /** Moves the pager to the tab the user picked. */
    private static final class ViewPagerOnTabSelectedListener implements OnTabSelectedListener {
        private final ViewPager viewPager;

        ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(Tab tab) {
        }

        @Override
        public void onTabReselected(Tab tab) {
        }
    }
}
