/*
 * Lists the dubs of one type id in a two-column grid with pull-to-refresh and load-more, twenty
 * per page. Loading is driven by setUserVisibleHint. It either loads at once or sets pendingLoad
 * so onStart loads later. refreshData resets to page 1 and sends the request after a 300ms delay.
 * Pulling down resets pageNo and swiping up advances it. The handler ends the refresh and
 * load-more indicators for each handled code, then handleResponse replaces or appends items.
 * Load-more stays enabled only while full pages arrive.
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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.adapter.UserNewDubListRcvAdapter2;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserNewDubListChildFragment extends BaseFragment {

    /**
     * "-1" marks that the arguments have not been read yet; setUserVisibleHint skips the immediate
     * load while it holds.
     */
    private String typeId = "-1";

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FrameLayout parentLayout;

    private UserNewDubListRcvAdapter2 adapter;

    private PageLoadingView loadingView;

    public static UserNewDubListChildFragment newInstance(String typeId) {

        UserNewDubListChildFragment fragment = new UserNewDubListChildFragment();
        Bundle args = new Bundle();
        args.putString("typeId", typeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the load deferred by setUserVisibleHint once the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (pendingLoad) {
            pendingLoad = false;
            showLoading();
            refreshData();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key becomes an empty type id, meaning no type filter.
            typeId = getArguments().getString("typeId", "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_past_dub_host_child, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up after onCreateView, so refreshLayout already exists.
        setupRefresh();
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        parentLayout = rootView.findViewById(R.id.fl_parent);
        refreshLayout.setFloatRefresh(true);
    }

    /**
     * 设置刷新加载控件
     */
    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Pull-down always restarts from page 1.
                pageNo = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Advanced before the request; failure branches in the handler and handleResponse
                // step it back.
                pageNo++;
                requestList();
            }
        });
    }

    /**
     * 显示加载View
     */
    private void showLoading() {
        if (getContext() == null) {
            return;
        }
        try {
            // Removes any previous loading view first, so parentLayout holds at most one.
            hideLoading();
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            parentLayout.addView(loadingView);
            loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
                @Override
                public void click() {
                    // Retry restarts at page 1 with no delay, unlike refreshData.
                    pageNo = 1;
                    requestList();
                }
            });
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }

    }

    /**
     * 隐藏加载View
     */
    private void hideLoading() {
        if (getContext() == null) {
            return;
        }
        // After the first call clears the field, later calls do nothing.
        if (loadingView != null) {
            parentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * 页号
     */
    private int pageNo = 1;

    /**
     * 获取往期配音列表
     */
    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            // An empty type id sends no typeId parameter, so the server's full list is requested.
            if (!TextUtils.isEmpty(typeId)) {
                apiParams.putParam("typeId", typeId);
            }
            apiParams.putParam("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putPageParam("pageno", pageNo);
            // Must match the 20 in handleResponse, which decides whether load-more stays enabled.
            apiParams.putPageParam("pagerows", 20);
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(),
                    "https://api.app.example/api/app/v1/vshow/dubShowList",
                    handler, 1, true, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //--------- NETWORK ERROR -----------
                case -1:
                    // Ends both indicators whichever gesture started the request.
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Network error: a failed later page is rolled back, and the loading view,
                    // possibly null, is passed on for the failure display.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

                //----网络加载失败----
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // This failure removes the spinner and shows a toast.
                    hideLoading();
                    ToastUtil.showToast(R.string.network_error);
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

    private void handleResponse(String result) {
        // Replies arriving after the fragment is detached are dropped.
        if (getContext() == null) {
            return;
        }

        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> list = apiParams.getList() == null ?
                    new ArrayList<>() : apiParams.getList();
            if (pageNo == 1) {
                // The layout manager and item decoration are set up only with the first adapter,
                // because each addItemDecoration call would add another spacing layer.
                if (adapter == null) {
                    adapter = new UserNewDubListRcvAdapter2(getContext(), list);
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                    layoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setHasFixedSize(true);
                    // 14dp gaps, drawn also before the first column, after the last column and
                    // after the last row.
                    int space = DensityUtil.dip2px(getContext(), 14);
                    recyclerView.addItemDecoration(new GridItemDecoration(space)
                            .drawFirstColBefore(true)
                            .drawLastColAfter(true).drawLastRowAfter(true));
                    recyclerView.setAdapter(adapter);
                    // An empty first page turns the loading view into a no-content message instead
                    // of removing it.
                    if (list.isEmpty()) {
                        if (loadingView != null) {
                            loadingView.showNoContentView(true, -1, "暂无作品");
                        } else {
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                    }
                } else {
                    // A later page-1 load, such as pull-to-refresh, replaces the items.
                    adapter.setmData(list);
                    hideLoading();
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }

            if (refreshLayout != null) {
                // A full page keeps load-more on: 20 rows enable it, while 7 rows disable both
                // manual and automatic loading.
                refreshLayout.setEnableLoadmore(list.size() >= 20);
                refreshLayout.setAutoLoadMore(list.size() >= 20);
            }
        } else {
            // Error code: a later page is rolled back so the next load-more asks for it again.
            if (pageNo > 1) {
                pageNo--;
            }
            ToastUtil.showToast(R.string.data_load_error);
            hideLoading();
        }
    }

    /**
     * Set when the fragment became visible but could not load at once; cleared by whichever path
     * loads.
     */
    private boolean pendingLoad;

    private void refreshData() {
        pageNo = 1;
        if (handler != null) {
            // The 300ms delay lets the loading view appear before the request is sent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestList();
                }
            }, 300);
        } else {
            requestList();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Loads at once only when the arguments are read and no adapter or loading view exists
        // yet. Otherwise pendingLoad stays true, and the next onStart shows the loading view and
        // reloads page 1.
        if (isVisibleToUser) {
            pendingLoad = true;
            if (!typeId.equals("-1")) {
                // 还没有数据时立即加载
                if (adapter == null && loadingView == null) {
                    pendingLoad = false;
                    showLoading();
                    refreshData();
                }
            }
        }
        // The base class is told after the load decision has been made.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter makes the next view build a new adapter and layout manager, and
        // lets setUserVisibleHint load at once again.
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        if (handler != null) {
            // Removes queued replies and a pending delayed requestList.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
