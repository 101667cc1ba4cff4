/*
 * Shows recommended dub works in a two-column grid inside a view pager tab, with pull-to-refresh
 * and paged load-more. requestList posts the current page with 24 rows and gets the reply on the
 * handler as message 1. handleResponse builds the grid on the first successful reply, and after
 * that replaces or appends data depending on page. There is no loading view: failures only show
 * toasts, and page is rolled back so a retry asks for the same page.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.adapter.NetFriendRecommendAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 网友推荐 页面fragment
 */
public class NetFriendRecommendFragment extends ViewPagerFragment {
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;

    private NetFriendRecommendAdapter adapter;
    /**
     * Only -1 and 0 (failed request) and 1 (list response) are handled; other codes are ignored.
     * On 1, msg.obj is used without a null check.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both failure codes stop the refresh and load-more animations, step page back without
            // going below 1, and show the network error toast.
            switch (msg.what) {
                case -1:
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (page > 1) {
                        page--;
                    }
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
    /**
     * 1-based page shared by the refresh listener and the handler.
     */
    private int page = 1;
    /**
     * Guards the single automatic request on first visibility.
     */
    private boolean firstLoad=true;

    /**
     * Takes no arguments; the fragment is given no data.
     */
    public static NetFriendRecommendFragment newInstance(){
        return new NetFriendRecommendFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and kept in rootView, so the listeners are registered only once.
        if(rootView==null){
            rootView=inflater.inflate(R.layout.fragment_net_friend_rcd, container, false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }

    private void initViews(View parentView){
        recyclerView=parentView.findViewById(R.id.rcv);
        // 8dp of top padding with clipping turned off lets rows scroll through the padded area
        // instead of being cut off at its edge.
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(0, DensityUtil.dip2px(getContext(), 8),0,0);
        refreshLayout = parentView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }
    private void setListeners(){
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Page 1 makes handleResponse replace the data instead of appending to it.
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Advanced before the request; the handler and handleResponse step it back on
                // failure.
                page++;
                requestList();
            }
        });
    }

    private void requestList(){
        try {
            ApiParams params=new ApiParams();
            String token=SettingUtil.getUserToken();
            if(!TextUtils.isEmpty(token)){
                params.put("token",token);
            }
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putNumber("pageno",page);
            // 24 rows per page; the same number decides below whether load-more stays enabled.
            params.putNumber("pagerows",24);
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.app-server.example/api/app/v1/vshow/userRecommendDubList", handler, 1, true, getCurrTag());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void handleResponse(String response){
        // Drops replies that arrive after the fragment has lost its context.
        if(getContext()==null){
            return;
        }
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List<Map<Object, Object>> mDatas;
            if (params.getList() == null) {
                mDatas = new ArrayList<>();
            } else {
                mDatas = params.getList();
            }
            // The adapter is built on the first successful reply even when page is above 1, so a
            // load-more reply never appends to a missing adapter.
            if (page == 1 || adapter == null) {
                if (adapter == null) {
                    adapter = new NetFriendRecommendAdapter(getContext(), mDatas);
                    // Two equal columns; caching span indexes makes span lookups faster while
                    // scrolling a long grid.
                    GridLayoutManager lm = new GridLayoutManager(getContext(), 2);
                    lm.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
                    recyclerView.setLayoutManager(lm);
                    recyclerView.setHasFixedSize(true);
                    // 14dp gaps, with extra space before the first column, after the last column
                    // and after the last row.
                    recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(), 14)).
                            drawFirstColBefore(true).drawLastColAfter(true).drawLastRowAfter(true));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(mDatas);
                }
            } else {
                adapter.addAll(mDatas);
            }
            // 24 items keep load-more and auto-load on; 10 items mean this is the last page, so
            // both are turned off.
            refreshLayout.setEnableLoadmore(mDatas.size() >= 24);
            refreshLayout.setAutoLoadMore(mDatas.size() >= 24);
        } else {
            // An error shows a toast, and a failed load-more steps page back.
            if (page > 1) {
                page--;
            }
            ToastUtil.showToast(R.string.data_load_error);
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // Requests data only the first time the tab becomes visible; later data comes from refresh
        // and load-more.
        if(firstLoad&&isVisible){
            requestList();
            firstLoad=false;
        }
    }
}
