/*
 * Lists past popular dubbing works for one month offset in a two-column grid, with pull-to-refresh
 * and load-more at 20 rows per page. The month offset comes from newInstance arguments and is sent
 * as monthIden with each request. A load starts when setUserVisibleHint marks the page visible. If
 * monthIden is not read yet, or an adapter already exists, the load waits for onStart through
 * pendingLoad. Both paths show a loading overlay and request page 1 after 300 ms. The handler
 * stops the refresh and load-more animations before handleResponse builds, replaces or extends the
 * adapter's data.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.adapter.NetFriendRecommendAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;

public class PastDubHostChildFragment extends BaseFragment  {


    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private NetFriendRecommendAdapter adapter;
    private FrameLayout parentLayout;
    private PageLoadingView loadingView;
    /**
     * Set when the page becomes visible but the load was not started; onStart consumes it.
     */
    private boolean pendingLoad;
    /**
     * Message codes: -1 is a failed request (page rolled back, arg1 and the overlay passed to
     * NetRequestFailManager), 0 is a network error toast, 1 carries the response body. Each first
     * ends any refresh or load-more in progress.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) pageNo--;
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
                case 0:
                    if (refreshLayout!=null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    hideLoading();
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    if (refreshLayout!=null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * -1 means the arguments have not been read yet; setUserVisibleHint defers the load while it
     * holds.
     */
    private int monthIden = -1;
    private int pageNo = 1;

    public static PastDubHostChildFragment newInstance(int monthIden){
        PastDubHostChildFragment fragment = new PastDubHostChildFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("monthIden",monthIden);
        // onCreate reads the month back from these arguments.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Picks up a load that setUserVisibleHint left pending.
        if (pendingLoad) {
            pendingLoad = false;
            showLoading();
            pageNo = 1;
            // The request is delayed 300 ms; it runs at once only if there is no handler.
            if (handler!=null)handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            },300);
            else requestData();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of 1 applies only when the bundle lacks the key; with no arguments the value
        // stays -1.
        if (getArguments()!=null) monthIden = getArguments().getInt("monthIden",1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_past_dub_host_child, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after bindViews has set refreshLayout in onCreateView.
        setListeners();
    }

    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        parentLayout = rootView.findViewById(R.id.fl_parent);
        refreshLayout.setFloatRefresh(true);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Pull-down refresh restarts at page 1, and handleResponse then replaces the
                // adapter's data.
                pageNo = 1;
                requestData();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Incremented before the request; the failure paths decrement it again.
                pageNo++;
                requestData();
            }
        });
    }

    private void showLoading() {
        if (getContext() == null) return;
        try {
            // Any existing overlay is removed first, so parentLayout holds only one loading view.
            hideLoading();
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            parentLayout.addView(loadingView);
            loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
                @Override
                public void click() {
                    // Reload always restarts at page 1.
                    pageNo = 1;
                    requestData();
                }
            });
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
    }


    private void hideLoading() {
        // Skipped once detached.
        if (getContext() == null) return;
        if (loadingView!=null) {
            parentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * 请求数据
     */
    private void requestData() {
        try {
            ApiParams apiParams = new ApiParams();
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)){
                apiParams.addParam("token",token);
            }
            apiParams.addParam("dateIden","month");
            apiParams.addParam("monthIden",monthIden);
            apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
            apiParams.addPageParam("pageno",pageNo);
            // 20 rows per page, matching the 20-row check in handleResponse.
            apiParams.addPageParam("PAGE_ROWS",20);
            // The reply arrives at the handler with what 1.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/vshow/pastHotDubList", handler,
                    1,true,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * 处理返回数据
     */
    private void handleResponse(String response) {
        // Responses that arrive after detach are ignored.
        if (getContext()==null)return;
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())){
            List list = apiParams.getList() == null?new ArrayList<>():apiParams.getList();
            if (pageNo == 1){
                // The adapter is null on the first load and after onDestroyView, so the layout
                // manager, spacing decoration and adapter are attached once to each new
                // RecyclerView.
                if (adapter == null){
                    adapter = new NetFriendRecommendAdapter(getContext(),list);
                    GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
                    manager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
                    recyclerView.setLayoutManager(manager);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(),14))
                            .drawFirstColBefore(true)
                            .drawLastColAfter(true)
                            .drawLastRowAfter(true));
                    recyclerView.setAdapter(adapter);
                    // On an empty first page the overlay turns into a no-content view instead of
                    // being removed.
                    if (list.isEmpty()) {
                        if (loadingView!=null) {
                            loadingView.showNoContentView(true, -1, "暂无作品");
                        }else {
                            hideLoading();
                        }
                    }else {
                        hideLoading();
                    }
                }else {
                    // A page-1 reply with an existing adapter is a refresh and replaces the data.
                    if (adapter!=null) adapter.setmData(list);
                    hideLoading();
                }
            }else {
                if (adapter!=null){
                    // Later pages append.
                    adapter.addAll(list);
                }
            }
            if (refreshLayout!=null){
                // Example: 20 rows enable both manual and automatic load-more; 12 rows disable
                // both, so the list stops asking.
                refreshLayout.setEnableLoadmore(list.size() >= 20);
                refreshLayout.setAutoLoadMore(list.size() >= 20);
            }
        }else {
            // Undoes the page step so a retry asks for the same page.
            if (pageNo > 1) pageNo--;
            ToastUtil.showToast(R.string.data_load_error);
            hideLoading();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            pendingLoad = true;
            // Loads at once only when the month is known and no adapter exists. Otherwise
            // pendingLoad stays true, so a page already showing data reloads page 1 at its next
            // onStart.
            if (monthIden != -1 && adapter == null) {
                pendingLoad = false;
                showLoading();
                pageNo = 1;
                if (handler!=null)handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestData();
                    }
                },300);
                else requestData();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view, so the next page-1 reply builds a fresh adapter for the new
        // RecyclerView and the next visible hint starts a load.
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        // Drops pending delayed requests and queued replies so none runs after destruction.
        if (handler!=null)handler.removeCallbacksAndMessages(null);
    }
}
