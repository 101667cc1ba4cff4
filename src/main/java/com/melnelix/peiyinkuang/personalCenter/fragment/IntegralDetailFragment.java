/*
 * Shows a paged history of the user's integral records inside a view pager, loading the first page
 * only the first time the fragment becomes visible. type, read from the arguments, picks one of
 * two list endpoints and is also handed to the adapter. loadData posts a request that answers on
 * the handler, and handleResponse replaces the list on page 1, appends on later pages and steps
 * page back when a request fails. A PageLoadingView laid over the list shows progress, empty and
 * error states until the first non-empty page removes it.
 */
package com.melnelix.peiyinkuang.personalCenter.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.personalCenter.adapter.IntegralDetailRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 积分明细界面
 */
public class IntegralDetailFragment extends ViewPagerFragment {

    private IntegralDetailRcvAdapter adapter;
    /**
     * 0 selects the first endpoint in loadData; any other value selects the second.
     */
    private int type;

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;

    /**
     * Codes -1, 0 and 1 all call finishRefreshing() and finishLoadmore() on the refresh layout. -1
     * then hands loadingView and arg1 to NetRequestFailManager, and 1 parses the reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // A failed load-more steps back so the next pull asks for the same page again;
                    // page 1 stays 1.
                    if (page > 1) page--;
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    public IntegralDetailFragment() {
    }

    public static IntegralDetailFragment newInstance(int type) {
        IntegralDetailFragment fragment = new IntegralDetailFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing type defaults to 0.
            type = getArguments().getInt("type", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is built once and returned again when onCreateView runs later, so views
        // and listeners are not set up twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_integral_detail, container, false);
            initViews(rootView);
            initListeners();
        }
        return rootView;
    }

    private void initViews(View root) {
        // The loading view is created in code and added over the list inside fl_parent, already
        // animating.
        loadingView = new PageLoadingView(getContext());
        loadingView.startLoading();
        FrameLayout parentLayout = root.findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);
        recyclerView = root.findViewById(R.id.rcv);
        refreshLayout = root.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }

    private void initListeners() {
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // The reload button repeats the request for the current page.
                loadData();
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refresh restarts at page 1 so handleResponse replaces the list rather than
                // appending.
                page = 1;
                loadData();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                page = page + 1;
                loadData();
            }
        });
    }


    private int page = 1;
    /**
     * Makes onFragmentVisibleChange load data only on the first visible change.
     */
    private boolean isFirstLoad = true;

    private void loadData() {
        try {
            ApiParams params = new ApiParams();
            // Sends the token and the page at 15 rows each; the reply comes back to the handler as
            // code 1.
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putPageParam("pageno", page);
            params.putPageParam("pagerows", 15);
            String url = type == 0 ? "https://api.service.example/api/app/v1/integral/selectIntegralInfo"
                    : "https://api.service.example/api/app/v1/integral/selectIntegralUse";
            HttpUtil.sendPostEncodeAndResultDecode(params.encode(), url, handler, 1,
                    true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleResponse(String resp) {
        // A detached fragment has no context, so the reply is dropped before any view is touched.
        if (getContext() == null) {
            return;
        }
        ApiParams params = new ApiParams(resp);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A null list is treated as empty so the size checks below need no null test.
            List<Map<String, Object>> items = params.getList() == null ? new ArrayList<>() : params.getList();
            if (page == 1) {
                // Layout manager, 6dp item spacing and adapter are set only once, on the first
                // successful page-1 reply; later page-1 replies just replace the data.
                if (adapter == null) {
                    adapter = new IntegralDetailRcvAdapter(getContext(), items, type);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(getContext(), 6))
                            .drawLastRowAfter(true));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);
                } else {
                    if (adapter != null) adapter.setmData(items);
                }
                // An empty first page keeps the loading view as an empty-state message; a
                // non-empty one removes it.
                if (items.size() == 0) {
                    loadingView.showNoContentView(true, -1, "暂未有记录!");
                } else {
                    hideLoadingView();
                }
            } else {
                if (adapter != null) adapter.addAll(items);
            }
            // Load-more stays on only after a full page of 15; a shorter page, such as 4 items,
            // marks the end.
            refreshLayout.setEnableLoadmore(items.size() >= 15);
            refreshLayout.setAutoLoadMore(items.size() >= 15);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // A login error undoes the page increment, shows a toast and the login popup, then
            // removes the loading view.
            if (page > 1) page--;
            ToastUtil.showToast(R.string.user_permission_error);
            LoginPopupWindow loginPopup = new LoginPopupWindow(getActivity());
            loginPopup.show(recyclerView);
            hideLoadingView();
        } else {
            if (page > 1) page--;
            // Other errors switch the loading view to its error state, whose reload button calls
            // loadData; once it has been removed nothing is shown.
            if (loadingView != null) loadingView.setNetLoadError();
        }
    }

    private void hideLoadingView() {
        // Needs both the loading view and the fragment's view; the field is nulled after removal,
        // so later calls do nothing.
        if (loadingView != null && getView() != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentLayout = getView().findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // Only the first change to visible starts a load; later visibility changes leave the list
        // as it is.
        if (isFirstLoad && isVisible) {
            loadData();
            isFirstLoad = false;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the loading view only if it and the fragment's view are both still present.
        hideLoadingView();
    }

}
