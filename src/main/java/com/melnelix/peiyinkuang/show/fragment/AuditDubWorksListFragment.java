/*
 * Shows a two-column grid of items loaded page by page, 20 rows per page, through a POST request
 * whose replies come back on the shared Handler. Nothing loads until the fragment first becomes
 * visible. At that point it lays a PageLoadingView over fl_parent and requests page 1. After that,
 * pull-to-refresh resets page to 1 and load-more increments it, each before calling requestData.
 * handleResponse either replaces or appends the adapter data, depending on page, and turns
 * load-more on only when a full page arrives. An EventBus subscriber, registered in onCreate and
 * unregistered in onDestroy, removes the item at a posted position.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lzy.imagepicker.view.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.event.DubHotAuditEvent;
import com.melnelix.peiyinkuang.show.adapter.AuditDubWorksRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 作用：热门配音待审核作品列表
 */
public class AuditDubWorksListFragment extends ViewPagerFragment {

    /**
     * Puts the token, the current time, page and a row count of 20 into ApiParams and posts them;
     * the reply reaches handler with what 1, 0 or -1. An exception while building or sending is
     * only printed.
     */
    private void requestData() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // page is set by the caller beforehand (1 on refresh, incremented on load-more), and
            // handleResponse reads the same field later to decide between replacing and appending.
            params.putPaging("pageno", page);
            // This row count must match the threshold of 20 in handleResponse, which treats a full
            // page as a sign that more pages exist.
            params.putPaging("pagerows", 20);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.voiceapp.example/api/app/v1/vshowRim/selectUnauditHotDub", handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AuditDubWorksRcvAdapter adapter;

    /**
     * Fallback empty-state view, used when no loading overlay is present.
     */
    private View emptyView;
    /**
     * Overlay created on the first visible load and set to null once released. handleResponse
     * checks it for null to choose between the overlay's no-content state and emptyView.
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
                // Both indicators are finished before parsing, because handleResponse can return
                // early when the fragment has no context.
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleResponse(msg.obj.toString());
                    break;
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Example: a load-more for page 3 that fails sets page back to 2, so the next
                    // load-more asks for page 3 again.
                    if (page > 1) page--;
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (page > 1) page--;
                    // loadingView may already be null here if an earlier successful load released
                    // it.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    /**
     * 1-based page number shared by requestData, the refresh listener, the handler and
     * handleResponse.
     */
    private int page = 1;

    public static AuditDubWorksListFragment newInstance() {
        AuditDubWorksListFragment fragment = new AuditDubWorksListFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty, so the fragment takes no parameters.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than with the view keeps events arriving while rootView
        // is reused; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so inflation and listener wiring happen once, and later
        // calls return the same view with its state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_integral_detail, container, false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }


    /**
     * Only looks views up. The adapter, layout manager and decoration are attached on the first
     * successful page-1 response.
     */
    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        emptyView = rootView.findViewById(R.id.ll_do_data);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);

    }

    private void setListeners() {

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Resetting to 1 makes handleResponse replace the adapter data instead of
                // appending to it.
                page = 1;
                requestData();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Incremented before the request. The handler and handleResponse decrement it
                // again if the request or its status fails.
                page++;
                requestData();
            }
        });

    }

    private void handleResponse(String response) {
        // A detached fragment drops the response. page keeps the value that was set for the
        // request.
        if (getContext() == null) {
            return;
        }

        ApiParams params = new ApiParams(response);

        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {

            List dataList;
            // A null list is treated as empty, so page 1 shows the empty state and load-more is
            // switched off.
            if (params.getDataList() == null) {
                dataList = new ArrayList<>();
            } else {
                dataList = params.getDataList();
            }
            if (page == 1) {
                // The first success builds the grid with 2 columns and 14dp spacing. The
                // decoration is added only here, so refreshes do not stack extra spacing.
                if (adapter == null) {
                    adapter = new AuditDubWorksRcvAdapter(getContext(), dataList);
                    recyclerView.setHasFixedSize(true);
                    GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
                    recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DensityUtil.dip2px(getContext(), 14), true, false));

                    recyclerView.setLayoutManager(manager);

                    recyclerView.setAdapter(adapter);

                } else {
                    // A refresh reuses the adapter and swaps its data in place.
                    adapter.setmData(dataList);
                }

                if (dataList.size() == 0) {
                    // While the first-load overlay still exists, its no-content state is shown;
                    // otherwise emptyView is made visible.
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂未有记录!");
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                    releaseLoadingView();
                }
            } else {
                // Pages after 1 append. If no adapter exists yet, the data is dropped.
                if (adapter != null) {
                    adapter.addAll(dataList);
                }
            }

            // Example: 20 items keep load-more and auto load-more on, while 7 items mark the last
            // page and turn both off.
            refreshLayout.setEnableLoadmore(dataList.size() >= 20);
            refreshLayout.setAutoLoadMore(dataList.size() >= 20);

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // On a permission status the user sees a toast and a login popup anchored on the list,
            // the overlay is removed, and page steps back.
            ToastUtil.showToast(R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(recyclerView);
            releaseLoadingView();
            if (page > 1) page--;
        } else {
            // On any other status page steps back, and the overlay, if present, shows its error
            // state. Its reload click reruns requestData with that page.
            if (page > 1) page--;
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Needs a view to find fl_parent. If getView() is null the overlay is left in place and the
     * field stays set.
     */
    private void releaseLoadingView() {
        if (loadingView != null && getView() != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) getView().findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            // Setting the field to null marks the overlay as gone, so later empty page-1 results
            // fall back to emptyView.
            loadingView = null;
        }
    }

    /**
     * Delivered on the main thread, so adapter and view changes are made directly. When the last
     * item is removed, the empty view replaces the refresh layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubHotAuditEvent(DubHotAuditEvent event) {
        if (adapter != null) {
            adapter.remove(event.getPosition());
            if (adapter.getData().size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stays true until the first visible-triggered request is sent.
     */
    private boolean firstLoad = true;

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);

        if (getContext() == null) return;

        // Loads only on the first visible change; later visibility changes never reload.
        if (firstLoad && isVisible) {
            // Without rootView no overlay is added, but the request is still sent, and no-content
            // results then use emptyView.
            if (rootView != null) {
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                // Reload reruns requestData with page unchanged, retrying whatever page failed.
                loadingView.setOnReLoadClickListener(this::requestData);
                ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
            }

            requestData();
            // Cleared after the request is sent, so later visibility changes do not create a
            // second overlay.
            firstLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any remaining overlay, then unregisters from EventBus to match the registration
        // in onCreate.
        releaseLoadingView();
        EventBus.getDefault().unregister(this);
    }
}
