/*
 * Shows a two-column grid of videos fetched 14 per page, with pull-to-refresh and load-more. The
 * first request comes from firstLoadPager, which also adds a loading view whose reload action
 * restarts from page 1. Replies return through a Handler keyed by msg.what, where -1 and 0 are
 * failures and 1 is a page. pageNo is shared state: refresh sets it to 1, load-more raises it, and
 * failures or non-success replies step it back. The loading view is removed once rows arrive, or
 * switched to a no-content state when the first page is empty.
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
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.adapter.CommonVideoListAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;

public class CommonVideoFragment extends BaseFragment {
    private View contentView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;

    public static CommonVideoFragment newInstance() {
        return new CommonVideoFragment();
    }

    private int pageNo = 1;
    private CommonVideoListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is inflated once and reused, so the listeners and the grid setup are not
        // repeated when the view is requested again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_common_video, container, false);
            initViews(contentView);
        }

        return contentView;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rcv);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Refresh resets pageNo to 1 and load-more raises it before requesting, so
        // handleListResponse treats pageNo == 1 as a full replace.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo += 1;
                requestList();
            }
        });
        GeneralUtils.setRcvDefaultAnim(recyclerView,false);
    }

    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putInt("pageno", pageNo);
            // Page size 14 matches the threshold used to enable load-more.
            apiParams.putInt("pagerows", 14);
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/oftenVideo", handler, 1, true, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Like cases 0 and 1, this path finishes the refresh layout's state.
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Example: a failed page 2 resets pageNo to 1, so the next load-more requests
                    // page 2 again; page 1 stays at 1.
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                    ToastUtil.show(R.string.network_error);
                    break;
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleListResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Returns early when detached, because the adapter and layout manager need the activity.
     */
    private void handleListResponse(String response) {
        if (getActivity() == null) {
            return;
        }
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList() == null ? new ArrayList() : apiParams.getList();
            if (pageNo == 1) {
                // The first successful page builds the adapter, spacing and two-column grid, so
                // the decoration is added only once. An empty first page leaves the loading view
                // up in its no-content state instead of removing it.
                if (adapter == null) {
                    adapter = new CommonVideoListAdapter(getActivity(), list);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(14)).drawAll(true));
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                    recyclerView.setLayoutManager(layoutManager);
                    if (list.isEmpty() && loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂无内容~");
                    }else {
                        hideLoading();
                    }
                    recyclerView.setAdapter(adapter);
                }else {
                    // Later refreshes remove any loading view and replace the grid's data.
                    hideLoading();
                    adapter.setmData(list);
                }
            } else {
                hideLoading();
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
            // Example: a page of 14 rows keeps load-more on; a page of 9 turns load-more and auto
            // load-more off.
            if (refreshLayout != null) {
                refreshLayout.setEnableLoadmore(list.size() >= 14);
                refreshLayout.setAutoLoadMore(list.size() >= 14);
            }
        } else {
            // A non-success reply also steps a load-more back and shows the server's message.
            if (pageNo > 1) {
                pageNo -= 1;
            }
            ToastUtil.showToast(apiParams.getMessage());
            hideLoading();
        }
    }

    /**
     * Clears the field after removing the view, so later calls do nothing until firstLoadPager
     * creates a new one.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout rootLayout = contentView.findViewById(R.id.fl_parent);
            rootLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected boolean firstLoadPager() {
        // Runs only while isLoad() is false, then adds a loading view with a reload action and
        // requests page 1.
        if (!isLoad()) {
            loadingView = new PageLoadingView(getActivity());
            loadingView.startLoading();
            FrameLayout rootLayout = contentView.findViewById(R.id.fl_parent);
            rootLayout.addView(loadingView);
            loadingView.setOnReLoadClickListener(() -> reloadData());
            pageNo = 1;
            requestList();
        }
        return true;
    }

    /**
     * Restarts from page 1 while keeping the current loading view.
     */
    private void reloadData() {
        pageNo = 1;
        requestList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        // Removes all queued messages so that no reply is handled after the fragment is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
