package com.melnelix.peiyinkuang.base

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.androidkun.xtablayout.XTabLayout
import java.lang.ref.WeakReference
import java.lang.reflect.Method

/**
 * Mediator to link a [XTabLayout] with a [ViewPager2]. Note that the
 * ViewPager2's adapter must be set before calling [attach].
 */
class TabLayoutMediator(
    private val tabLayout: XTabLayout,
    private val viewPager: ViewPager2,
    private val autoRefresh: Boolean,
    private val tabConfigurator: TabConfigurator
) {


    /**
     * Captured once in attach(). An adapter set on the pager later is not picked up.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    private var attached = false
    private var onPageChangeCallback: PageChangeCallback? = null
    private var onTabSelectedListener: XTabLayout.OnTabSelectedListener? = null
    private var pagerAdapterObserver: AdapterChangeObserver? = null


    /**
     * A callback interface that must be implemented to set the text and styling of newly created
     * tabs.
     */
    fun interface TabConfigurator {
        /**
         * Called to configure the tab for the page at the specified position.
         *
         * @param tab The Tab which should be configured to represent the title of the item at the given
         * position in the data set.
         * @param position The position of the item in the RecyclerView data set associated with this tab.
         */
        fun onConfigureTab(tab: XTabLayout.Tab, position: Int)
    }

    /**
     * A [ViewPager2.OnPageChangeCallback] which keeps the tab position of the provided
     * [XTabLayout] in sync. The XTabLayout is stored weakly.
     */
    private class PageChangeCallback(tabLayout: XTabLayout) : ViewPager2.OnPageChangeCallback() {
        /**
         * Held weakly so the callback registered on the pager doesn't keep the tab layout alive.
         */
        private val tabLayoutRef: WeakReference<XTabLayout>
        private var previousScrollState = 0

        private var currentState = 0

        init {
            tabLayoutRef = WeakReference(tabLayout)
            resetState()
        }

        override fun onPageScrollStateChanged(state: Int) {
            // The previous state tells a settle after a drag apart from a settle that
            // setCurrentItem started from idle.
            previousScrollState = currentState
            currentState = state
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val tabLayout = tabLayoutRef.get()
            if (tabLayout != null) {
                // Only update the text selection if we're not settling, or we are settling after
                // being dragged

                val updateText = currentState != ViewPager2.SCROLL_STATE_SETTLING || previousScrollState == ViewPager2.SCROLL_STATE_DRAGGING
                // Update the indicator if we're not settling after being idle. This is caused
                // from a setCurrentItem() call and will be handled by an animation from
                // onPageSelected() instead.
                val updateIndicator = ! (currentState == ViewPager2.SCROLL_STATE_SETTLING && previousScrollState == ViewPager2.SCROLL_STATE_IDLE)
                setScrollPositionReflect(tabLayout, position, positionOffset, updateText, updateIndicator)
            }
        }

        override fun onPageSelected(position: Int) {
            val tabLayout = tabLayoutRef.get()
            // Skips when the tab is already selected. Also skips when the pager reports a position
            // past the current tab count, such as before the tabs are rebuilt for a grown adapter.
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position && position < tabLayout.getTabCount()) {
                // Select the tab, only updating the indicator if we're not being dragged/settling
                // (i.e. being selected via a tap)
                val updateIndicator = currentState == ViewPager2.SCROLL_STATE_IDLE || currentState == ViewPager2.SCROLL_STATE_SETTLING && previousScrollState == ViewPager2.SCROLL_STATE_IDLE
                selectTabReflect(tabLayout, tabLayout.getTabAt(position), updateIndicator)
            }
        }

        fun resetState() {
            currentState = ViewPager2.SCROLL_STATE_IDLE
            previousScrollState = currentState
        }

    }

    private class ViewPagerTabSelectedListener(private val viewPager: ViewPager2) : XTabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: XTabLayout.Tab) {
            // A tab selection moves the pager to tab.getPosition() with a smooth scroll.
            viewPager.setCurrentItem(tab.getPosition(), true)
        }

        override fun onTabUnselected(tab: XTabLayout.Tab) {
            // No-op
        }

        override fun onTabReselected(tab: XTabLayout.Tab) {
            // No-op
        }
    }



    /**
     * Every kind of change, whatever its range, rebuilds all the tabs from scratch.
     */
    private inner class AdapterChangeObserver constructor() : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            populateTabs()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            populateTabs()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            populateTabs()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            populateTabs()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            populateTabs()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            populateTabs()
        }
    }

    /**
     * Create a mediator with `autoRefresh = true`.
     */
    constructor(
        tabLayout: XTabLayout,
        viewPager: ViewPager2,
        tabConfigurator: TabConfigurator
    ) : this(tabLayout, viewPager, true, tabConfigurator)

    /**
     * Link the TabLayout and the ViewPager2 together. Must be called after ViewPager2 has an adapter
     * set.
     *
     * @throws IllegalStateException If the mediator is already attached, or the ViewPager2 has no
     * adapter.
     */
    fun attach() {
        // attached is set only after the adapter check passes, so a failed attach can be retried.
        if (attached) {
            throw IllegalStateException("TabLayoutMediator is already attached")
        }
        adapter = viewPager.adapter
        if (adapter == null) {
            throw IllegalStateException("TabLayoutMediator attached before ViewPager2 has an " + "adapter")
        }
        attached = true

        // Add our custom OnPageChangeCallback to the ViewPager
        onPageChangeCallback = PageChangeCallback(tabLayout)
        onPageChangeCallback!!.let { viewPager.registerOnPageChangeCallback(it) }

        // Now we'll add a tab selected listener to set ViewPager's current item
        onTabSelectedListener = ViewPagerTabSelectedListener(viewPager)
        onTabSelectedListener?.let { tabLayout.addOnTabSelectedListener(it) }

        // Now we'll populate ourselves from the pager adapter, adding an observer if
        // autoRefresh is enabled
        if (autoRefresh) {
            // Register our observer on the new adapter
            pagerAdapterObserver =  AdapterChangeObserver()
            // Without autoRefresh the tabs are built once here, and later adapter changes are not
            // reflected.
            pagerAdapterObserver?.let { adapter!!.registerAdapterDataObserver(it) }
        }

        populateTabs()
        // Finally, let's update the XTabLayout's scroll position to the current ViewPager2 item
        tabLayout.setScrollPosition(viewPager.currentItem, 0f, true)
    }



    /**
     * Populate all the tabs based on the adapter's item count. Any current tabs are cleared out
     * first, then new tabs are created for the adapter's items.
     */
    fun populateTabs() {

        tabLayout.removeAllTabs()
        if (adapter != null) {
            // An adapter with zero items leaves the tab layout empty and skips the selection step.
            val adapterCount = adapter!!.itemCount
            for (i in 0 until adapterCount) {
                val tab = tabLayout.newTab()
                tabConfigurator.onConfigureTab(tab, i)
                tabLayout.addTab(tab, false)
            }

            // Make sure we reflect the currently set ViewPager item
            if (adapterCount > 0) {
                val currItem = viewPager.currentItem
                if (currItem != tabLayout.getSelectedTabPosition()) {
                    tabLayout.getTabAt(currItem).select()
                }
            }
        }
    }

    companion object {

        // XTabLayout 的 setScrollPosition / selectTab 通过反射调用
        private var setScrollPositionMethod: Method? = null
        private var selectTabMethod: Method? = null


        /**
         * Both lookups run once, when the class is first used. If either method is missing, the
         * exception aborts class initialization as ExceptionInInitializerError, and no mediator
         * can be created.
         */
        init {
            try {
                // The lookup goes by XTabLayout method name and exact parameter types, so renaming
                // or changing those methods makes it fail.
                setScrollPositionMethod = XTabLayout::class.java.getDeclaredMethod("setScrollPosition",Int::class.javaPrimitiveType,Float::class.javaPrimitiveType,Boolean::class.javaPrimitiveType,Boolean::class.javaPrimitiveType)
                // Allows the call even when the method is not public.
                setScrollPositionMethod!!.isAccessible = true
                selectTabMethod = XTabLayout::class.java.getDeclaredMethod("selectTab",XTabLayout.Tab::class.java,Boolean::class.javaPrimitiveType)
                selectTabMethod!!.isAccessible = true
            } catch (e: NoSuchMethodException) {
                throw IllegalStateException("Can't reflect into method TabLayout.setScrollPosition(int, float, boolean, boolean)")
            }
        }

        /* Reflectively calls TabLayout.setScrollPosition(int, float, boolean, boolean) */
        fun setScrollPositionReflect(
            tabLayout: XTabLayout,
            position: Int,
            positionOffset: Float,
            updateSelectedText: Boolean,
            updateIndicatorPosition: Boolean
        ) {
            // Any failure here, including the null-method branch, surfaces as the "Couldn't
            // invoke" IllegalStateException without the original cause.
            try {
                val method = setScrollPositionMethod
                if (method != null) {
                    method.invoke(tabLayout, position, positionOffset, updateSelectedText, updateIndicatorPosition)
                } else {
                    throwMethodNotFound("TabLayout.setScrollPosition(int, float, boolean, boolean)")
                }
            } catch (e: Exception) {
                throwInvokeFailed("TabLayout.setScrollPosition(int, float, boolean, boolean)")
            }
        }

        /* Reflectively calls TabLayout.selectTab(TabLayout.Tab, boolean) */
        fun selectTabReflect(
            tabLayout: XTabLayout,
            tab: XTabLayout.Tab,
            updateIndicator: Boolean
        ) {
            // Failures end the same way as in setScrollPositionReflect, as the "Couldn't invoke"
            // IllegalStateException.
            try {
                val method = selectTabMethod
                if (method != null) {
                    method.invoke(tabLayout, tab, updateIndicator)
                } else {
                    throwMethodNotFound("TabLayout.selectTab(TabLayout.Tab, boolean)")
                }
            } catch (e: Exception) {
                throwInvokeFailed("TabLayout.selectTab(TabLayout.Tab, boolean)")
            }}

        private fun throwMethodNotFound(methodBrief: String) {
            throw IllegalStateException("Method $methodBrief not found")
        }

        private fun throwInvokeFailed(methodBrief: String) {
            throw IllegalStateException("Couldn't invoke method $methodBrief")
        }
    }
}
