package com.melnelix.peiyinkuang.view;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Page of a ViewPager that learns when it is shown and hidden: onFragmentInit() once, the first
 * time it is shown, and onFragmentVisibleChange() on every change. Subclasses keep their view in
 * rootView. Pending requests made with getCurrTag() are cancelled when it is destroyed.
 */
public abstract class ViewPagerFragment extends Fragment {

    private static final AtomicLong TAGS = new AtomicLong(900_000L);

    protected View rootView;

    private final long currTag = TAGS.incrementAndGet();
    private boolean initialized;
    private boolean fragmentVisible;

    /** The tag this page's requests are sent with. */
    public long getCurrTag() {
        return currTag;
    }

    /** The page is shown for the first time. */
    protected void onFragmentInit() {
    }

    /** The page was shown (true) or hidden (false). */
    protected void onFragmentVisibleChange(boolean isVisible) {
    }

    private void dispatchVisible(boolean visible) {
        if (visible && (getView() == null || !isResumed())) {
            return;
        }
        if (visible && !initialized) {
            initialized = true;
            onFragmentInit();
        }
        if (visible != fragmentVisible) {
            fragmentVisible = visible;
            onFragmentVisibleChange(visible);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchVisible(isVisibleToUser && !isHidden());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        dispatchVisible(!hidden && getUserVisibleHint());
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchVisible(getUserVisibleHint() && !isHidden());
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisible(false);
    }

    @Override
    public void onDestroy() {
        OkHttpUtils.getInstance().cancelTag(currTag);
        super.onDestroy();
    }
}
