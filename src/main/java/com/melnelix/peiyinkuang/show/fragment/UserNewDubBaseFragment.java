/*
 * Builds a tab strip of dub lists, one tab per type the server returns. The first time the
 * fragment becomes visible, it shows a loading view and requests the type list, which arrives on
 * the handler with what 1. On success a leading entry with an empty type id is added, and each
 * type becomes a UserNewDubListChildFragment in the ViewPager, linked to the XTabLayout. The raw
 * reply is also cached under an MD5 key when no entry exists yet. The loading view's retry action
 * sends the type request again.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.adapter.ViewPagerFragmentStateAdapter;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 往期配音
 */

public class UserNewDubBaseFragment extends ViewPagerFragment {

    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private PageLoadingView loadingView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused if the fragment's view is recreated, so views are looked up
        // only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_past_dubhost, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.vp);
    }

    /**
     * Must run after loadingView is created; retrying sends the type request again.
     */
    private void setupReload(){
        loadingView.setOnReLoadClickListener(() -> UserNewDubBaseFragment.this.reload());
    }

    private void reload() {
        requestTypes();
    }

    private void requestTypes(){
        ApiRequests.loadDubTypes(handler, 1);
    }

    /**
     * The what codes match the 1 passed to ApiRequests.loadDubTypes, with -1 and 0 handled as
     * failures.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //--------- NETWORK ERROR -----------
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

                //----网络加载失败----
                case 0:
                    // The loading view is left in place here; only a later success or error code
                    // removes it.
                    ToastUtil.showToast(R.string.network_error);
                    break;

                case 1:
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private void handleResponse(String result) {
        // Replies arriving after the fragment is detached are dropped.
        if (getContext() == null){
            return;
        }

        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> types = apiParams.getList();

            // With a null or empty list no tabs are built, but the reply is still cached and the
            // loading view still removed.
            if (types != null && !types.isEmpty()) {
                Map<String, Object> allDubs = new HashMap<>();
                // An empty type id makes the child fragment omit the typeId parameter, so the
                // first tab lists every type; three server types give four tabs.
                allDubs.put("typeId", "");
                allDubs.put("typeName", "全部");
                types.add(0, allDubs);

                ArrayList<Fragment> fragments = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();
                for (Map<String, Object> type : types){
                    String typeId = type.get("typeId") == null ? "" : type.get("typeId").toString();
                    String typeName = type.get("typeName") == null ? "" : type.get("typeName").toString();
                    UserNewDubListChildFragment childFragment =
                            UserNewDubListChildFragment.newInstance(typeId);
                    fragments.add(childFragment);
                    titles.add(typeName);
                }
                // Children are held by the child fragment manager, so they belong to this fragment
                // rather than the activity.
                viewPager.setAdapter(new ViewPagerFragmentStateAdapter(getChildFragmentManager(),
                        fragments, titles));
                tabLayout.setupWithViewPager(viewPager);
                viewPager.setOffscreenPageLimit(0);
            }
            String kCacheDataUrl = "https://api.app.example/api/app/v1/vshow/selectDubTypeList";
            String md5Key = MD5Util.MD5(kCacheDataUrl);

            // An existing cache entry is never overwritten; the reply is stored, with 86400 as the
            // lifetime argument, only when none is present.
            if (TextUtils.isEmpty(CacheUtils.getInstance().getString(md5Key))) {
                CacheUtils.getInstance().put(md5Key, result, 86400);
            }
        } else {
            ToastUtil.showToast(R.string.data_load_error);
        }
        // Runs after both success and an error code, so the spinner never stays after a reply.
        hideLoading();
    }

    private void hideLoading() {
        // Uses getView(), so nothing is removed once the view is gone.
        if (loadingView != null && getView() != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = getView().findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    // true until the fragment becomes visible for the first time
    private boolean firstLoad = true;

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        if (firstLoad && isVisible) {
            // The loading view needs the inflated layout, but the request is sent even without it.
            if (rootView != null) {
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                setupReload();
                FrameLayout parent = rootView.findViewById(R.id.fl_parent);
                parent.addView(loadingView);
            }
            requestTypes();
            firstLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
    }
}
