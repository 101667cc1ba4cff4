/*
 * Shows the user's audit tasks in a two-column grid, 20 per page, with pull-to-refresh and
 * load-more. A loading overlay is added when the view is built. The first request waits until the
 * fragment first becomes visible in its pager (onFragmentVisibleChange guarded by firstLoad).
 * requestTasks posts through HttpUtil, and handler passes successes to handleResponse, which
 * builds or updates MyTaskRcvAdapter and removes the overlay. pageNo is shared by refresh,
 * load-more, reload and the failure branches. updateItem lets the host change one task's status in
 * place.
 */
package com.melnelix.peiyinkuang.material.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.material.adapter.MyTaskRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.MProgressRefreshView;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description: 我的任务Fragment
 */
public class MyTaskFragment extends ViewPagerFragment {
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private PageLoadingView loadingView;
    private MyTaskRcvAdapter adapter;
    /**
     * What 1 is a success, 0 a network error and -1 a failed request. The refresh layout calls run
     * for 1, 0 and -1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://网络错误
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // A failed load-more is rolled back so the same page is requested next time;
                    // page 1 stays at 1.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    ToastUtil.show(R.string.network_error);
                    break;
                case 1://获取我的任务列表
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleResponse(msg.obj.toString());
                    break;
                case -1://网页请求失败
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    // For a failed request, the overlay and the message's arg1 go to
                    // NetRequestFailManager.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };
    /**
     * The 1-based page being requested; it is raised before load-more and taken back on failure.
     */
    private int pageNo = 1;
    /**
     * Makes the visibility callback send only the first request.
     */
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from ViewPagerFragment. Keeping it lets a recreated view reuse the
        // same list and listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_task_square, container, false);
            initViews(rootView);
            initListeners();
        }
        return rootView;
    }

    private void initViews(View contentView) {
        // The overlay is added at view creation and stays until hideLoadingView removes it.
        loadingView = new PageLoadingView(getActivity());
        loadingView.setContentBackground(getResources().getColor(R.color.black_11));
        loadingView.startLoading();
        ((FrameLayout) contentView.findViewById(R.id.fl_parent)).addView(loadingView);
        recyclerView = contentView.findViewById(R.id.rcv);
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        MProgressRefreshView headerView = new MProgressRefreshView(getContext());
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(true);
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Page 1 makes handleResponse replace the adapter data.
                pageNo = 1;

                requestTasks();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo++;

                requestTasks();
            }
        });

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Reload starts over from page 1.
                pageNo = 1;
                requestTasks();
            }
        });
    }

    /**
     * 获取我的任务列表
     */
    private void requestTasks() {
        try {
            ApiParams api = new ApiParams();
            // The token is read from the stored user info on each request.
            api.putParam("token", SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            api.putParam("currentTime", GlobalUtil.getCurrentTime());
            api.putPageParam("pageno", pageNo);
            api.putPageParam("pagerows", 20);
            // Results come back on the handler as what 1.
            HttpUtil.sendPostEncodeAndResultDecode(api.buildParams(), "https://api.voiceapp.example/api/app/v1/element/myAuditTasks", handler, 1, true,  getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        LogUtil.e("我的任务:" + response);
        ApiParams api = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(api.getStatus())) {
            // A null list becomes an empty one, so the size checks below are safe.
            List<Map<String, Object>> rows = api.getList() == null ? new ArrayList<>() : api.getList();
            if (adapter == null) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                adapter = new MyTaskRcvAdapter(getActivity(), rows);
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
                // Two columns per row.
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                recyclerView.setLayoutManager(layoutManager);
                // When the first response is empty and the overlay exists, the overlay turns into
                // the no-content message instead of being removed.
                if (rows.isEmpty()) {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂无领取的任务~");
                    } else {
                        hideLoadingView();
                    }
                } else {
                    hideLoadingView();
                }
            } else {
                // Once the adapter exists, page 1 replaces the rows and later pages append them.
                hideLoadingView();
                if (pageNo == 1) {
                    adapter.setmData(rows);
                } else {
                    adapter.addAll(rows);
                }
            }
            if (refreshLayout != null) {
                // A full page of 20 keeps load-more on. Fewer rows, such as 12, mark the last
                // page.
                refreshLayout.setEnableLoadmore(rows.size() >= 20);
                refreshLayout.setAutoLoadMore(rows.size() >= 20);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(api.getStatus())) {
            // On a permission error, a toast and the login popup are shown and the overlay
            // removed; pageNo is left as is.
            ToastUtil.show(getContext(), R.string.user_permission_error);
            new LoginPopupWindow(getContext()).show(recyclerView);
            hideLoadingView();
        } else {
            // A failed later page is rolled back before the failure toast.
            if (pageNo > 1) {
                pageNo--;
            }
            ToastUtil.show(getActivity(), "我的任务列表获取失败~");
            hideLoadingView();
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay and drops every pending handler message, so a late response is not
        // handled after destroy.
        hideLoadingView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // Sends the first request only on the first visible change; later visibility changes do
        // nothing.
        if (firstLoad && isVisible) {
            firstLoad = false;
            requestTasks();
        }
    }

    /**
     * 更新我的任务列表
     */
    public void updateItem(String taskId, String newStatus) {
        // Does nothing until the first successful response has created the adapter.
        if (adapter != null) {
            adapter.updateTaskStatus(taskId, newStatus);
        }
    }
}
