/*
 * Shows a vertical list of records loaded from a paged POST request, 15 rows per page. The first
 * time the fragment becomes visible, it places a PageLoadingView over fl_parent and requests page
 * 1. Pull-to-refresh sets page to 1 and load-more increments it, each before calling requestData.
 * handler passes successful replies to handleResponse, which replaces the data on page 1, appends
 * it for later pages and enables load-more only after a full page. Each failing path rolls page
 * back within its own branch.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.adapter.BountySpendRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class BountyDetailSpendFragment extends ViewPagerFragment {

    /**
     * Posts token, current time, page and 15 rows; the reply comes to handler as what 1, 0 or -1.
     * An exception is only printed.
     */
    private void requestData() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putPaging("pageno", page);
            // Keep equal to the 15-row check in handleResponse, which decides whether load-more
            // stays on.
            params.putPaging("pagerows", 15);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.voiceapp.example/api/app/account/selectCashPayLog", handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private BountySpendRcvAdapter adapter;

    /**
     * Overlay shown during the first load. It becomes null after release, after which an empty
     * page 1 leaves only an empty list.
     */
    private PageLoadingView loadingView;

    /**
     * Dispatches by msg.what. 1 carries the response body. 0 and -1 finish the refresh layout
     * and step page back from a failed load-more; -1 also passes the loading view and msg.arg1 to
     * NetRequestFailManager.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Stops both indicators before parsing, because handleResponse may return
                    // early without a context.
                    handleResponse(msg.obj.toString());
                    break;
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Example: a failed load-more at page 5 resets page to 4, so the next
                    // load-more asks for 5 again.
                    if (page > 1) page--;
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (page > 1) page--;
                    // loadingView may already be null if an earlier success released it.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    /**
     * 1-based page number. It is changed before each request and read again in handleResponse to
     * choose between replace and append.
     */
    private int page = 1;

    public static BountyDetailSpendFragment newInstance() {
        BountyDetailSpendFragment fragment = new BountyDetailSpendFragment();
        Bundle args = new Bundle();
        // Empty bundle; no arguments are used.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView survives across calls, so views and listeners are set up once and the list
        // keeps its data.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_integral_detail, container, false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
        // Makes the list background transparent.
        recyclerView.setBackgroundColor(GeneralUtils.getColors(R.color.transparent));
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Resetting to 1 makes the next response replace rather than append.
                page = 1;
                requestData();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Raised before sending; failure paths undo it.
                page++;
                requestData();
            }
        });
    }

    private void handleResponse(String response) {
        // Without a context the response is ignored and page is left as it was set for the
        // request.
        if (getContext() == null) return;

        ApiParams params = new ApiParams(response);

        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {

            List dataList;
            // A null list is handled as empty, which turns load-more off and leaves page 1 with no
            // rows.
            if (params.getDataList() == null) {
                dataList = new ArrayList<>();
            } else {
                dataList = params.getDataList();
            }
            if (page == 1) {
                // The first success creates the adapter, a vertical layout and 8dp spacing. Later
                // page-1 loads skip this, so the decoration is added once.
                if (adapter == null) {
                    adapter = new BountySpendRcvAdapter(getContext(), dataList);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 8), true, false));
                    recyclerView.setAdapter(adapter);
                } else {
                    // Refresh swaps the data in the existing adapter.
                    adapter.setmData(dataList);
                }

                if (dataList.size() == 0) {
                    // the loading view is already gone after an earlier successful load
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂未有记录!");
                    }
                } else {
                    // A non-empty first page removes the overlay permanently.
                    releaseLoadingView();
                }
            } else {
                if (adapter != null) {
                    // Pages after 1 append to the adapter; they are dropped if there is no adapter
                    // yet.
                    adapter.addAll(dataList);
                }
            }

            // Example: 15 rows keep load-more and auto load-more on, while 3 rows mark the last
            // page and disable both.
            refreshLayout.setEnableLoadmore(dataList.size() >= 15);
            refreshLayout.setAutoLoadMore(dataList.size() >= 15);

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // Steps page back, shows a toast and a login popup anchored on the list, and removes
            // the overlay.
            if (page > 1) page--;
            ToastUtil.showToast(R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(recyclerView);
            releaseLoadingView();
        } else {
            // Steps page back and shows the overlay's error state; its reload reruns requestData
            // with that page.
            if (page > 1) page--;
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    private void releaseLoadingView() {
        // Needs a view to reach fl_parent. If getView() is null, the overlay stays and the field
        // is unchanged.
        if (loadingView != null && getView() != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout flParent = getView().findViewById(R.id.fl_parent);
            flParent.removeView(loadingView);
            // Null signals to handleResponse and the handler that the overlay is gone.
            loadingView = null;
        }
    }

    /**
     * True until the first visible-triggered request is made.
     */
    private boolean firstLoad = true;

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);

        if (getContext() == null) return;

        // Only the first visible change starts a load.
        if (firstLoad && isVisible) {
            // If rootView is missing no overlay is added, but the request still runs.
            if (rootView != null) {
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                // The reload button calls requestData without changing page.
                loadingView.setOnReLoadClickListener(this::requestData);
                ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
            }

            requestData();
            // Cleared after sending, so later visibility changes add no second overlay and send no
            // second request.
            firstLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay if it is still attached when the fragment is destroyed.
        releaseLoadingView();
    }
}
