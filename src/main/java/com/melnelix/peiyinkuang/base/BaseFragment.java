package com.melnelix.peiyinkuang.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the app's fragments: a request tag of its own (pending requests are cancelled when the
 * fragment is destroyed), a first load that runs when the page is first shown, and the app's events
 * for the fragments marked {@link TypeMarker} (their @Subscribe methods).
 */
public abstract class BaseFragment extends Fragment {

    private static final AtomicLong TAGS = new AtomicLong(500_000L);

    private final long currTag = TAGS.incrementAndGet();
    private boolean isLoad;

    /** The tag this fragment's requests are sent with. */
    public long getCurrTag() {
        return currTag;
    }

    /** Whether the first load has been done. */
    public boolean isLoad() {
        return isLoad;
    }

    /**
     * Runs once, when the page is first shown; returns whether the page is loaded (false lets it
     * run again the next time the page is shown).
     */
    protected boolean firstLoadPager() {
        return false;
    }

    private void tryFirstLoad() {
        if (!isLoad && getView() != null && isResumed() && getUserVisibleHint() && !isHidden()) {
            isLoad = firstLoadPager();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tryFirstLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            tryFirstLoad();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            tryFirstLoad();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getClass().isAnnotationPresent(TypeMarker.class) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        OkHttpUtils.getInstance().cancelTag(currTag);
        if (getClass().isAnnotationPresent(TypeMarker.class) && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
