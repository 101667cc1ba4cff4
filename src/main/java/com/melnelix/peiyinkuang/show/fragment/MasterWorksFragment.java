/*
 * Shows a paged list of dub works with a follow button on each row, inside a view pager tab. The
 * first time the tab becomes visible, and on pull-to-refresh, load-more or a tap on the loading
 * view's reload, requestList posts the current page and gets the reply on a Handler as message 1.
 * handleResponse then builds the adapter or fills it. A follow tap stores its row in
 * selectedPosition and sends a request that is answered as message 7; that message flips the row's
 * cached isFollow flag and restyles its button if the row is on screen. All of these paths share
 * the page field.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.adapter.MasterDubRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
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
import java.util.Map;

/**
 * 大神作品列表 页面fragment
 */
public class MasterWorksFragment extends ViewPagerFragment {
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;
    private TwinklingRefreshLayout refreshLayout;
    private MasterDubRcvAdapter adapter;
    /**
     * Runs on the main thread and switches on msg.what: 1 carries the list reply and 7 the follow
     * reply, the two codes this class passes to its requests, while 0 and -1 report failures. The
     * refresh and load-more animations are stopped first in every case, so neither the header nor
     * the footer keeps spinning.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    if (msg.obj != null) {
                        handleResponse(msg.obj.toString());
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                    break;
                case -1:
                    // Keeps page at 1 or above; for example, a failure on page 3 leaves page 2, so
                    // the next load-more asks for page 3 again.
                    if (page > 1) page--;
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 7:
                    ApiParams params = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
                        // selectedPosition was set by the follow tap just before the request. The
                        // cached map is changed in place, and only the values "0" and "1" are
                        // toggled; any other value is left as it is.
                        Map<Object, Object> map = adapter.getData().get(selectedPosition);
                        String isFollow = String.valueOf(map.get("isFollow"));
                        if ("0".equals(isFollow)) {
                            map.put("isFollow", "1");
                        } else if ("1".equals(isFollow)) {
                            map.put("isFollow", "0");
                        }
                        // Returns null when the row is off screen, and then only the map changes.
                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                        if (viewHolder instanceof MasterDubRcvAdapter.ViewHolder) {
                            MasterDubRcvAdapter.ViewHolder holder = (MasterDubRcvAdapter.ViewHolder) viewHolder;
                            if ("0".equals(isFollow)) {
                                holder.followButton.setText("+关注");
                                holder.followButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                            } else if ("1".equals(isFollow)) {
                                holder.followButton.setText("已关注");
                                holder.followButton.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                            }
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
                        ToastUtil.show(getActivity(), R.string.user_permission_error);
                    }
                    break;
            }
        }
    };
    /**
     * 1-based page sent by requestList; refresh and reload set it back to 1.
     */
    private int page = 1;
    /**
     * Written by the follow tap and read when message 7 arrives; a second tap before the reply
     * overwrites it.
     */
    private int selectedPosition;//当前点击的position
    /**
     * Makes the automatic first request run only once.
     */
    private boolean firstLoad=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept in rootView, so its views and listeners are reused
        // when the pager recreates this fragment's view.
        if(rootView==null){
            rootView=inflater.inflate(R.layout.fragment_master_works, container, false);
            initViews(rootView);
            initListeners();
        }
        return rootView;
    }
    private void initViews(View parentView){
        // The loading view is laid over the list inside fl_parent and stays until hideLoading
        // removes it; while it is present it also shows the error, empty and reload states.
        loadingView = new PageLoadingView(getContext());
        loadingView.startLoading();
        ((FrameLayout)parentView.findViewById(R.id.fl_parent)).addView(loadingView);
        recyclerView=parentView.findViewById(R.id.rcv);
        refreshLayout = parentView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
    }
    private void initListeners(){
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refresh starts again from page 1, which makes handleResponse replace the adapter
                // data instead of appending to it.
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page advances before the request and is stepped back if the request
                // fails.
                page++;
                requestList();
            }
        });
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // A reload from the error view also starts again at page 1.
                page=1;
                requestList();
            }
        });
    }

    private void requestList(){
        try {
            ApiParams params=new ApiParams();
            params.putNumber("pageno",page);
            // Page size 14; handleResponse compares the returned count with the same number to
            // decide whether more pages exist.
            params.putNumber("pagerows",14);
            String token=SettingUtil.getUserToken();
            // The token is sent only when the user is logged in, so guests can load the list as
            // well.
            if (!TextUtils.isEmpty(token)){
                params.put("token",token);
            }
            params.put("currentTime",GlobalUtil.getCurrentTime());
            // The reply arrives on handler as message 1.
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.app-server.example/api/app/v1/vshow/selectHotDubList", handler, 1, true, getCurrTag());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void handleResponse(String response){
        // A reply that arrives after the fragment has lost its context is dropped.
        if(getContext()==null){
            return;
        }
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List<Map<Object, Object>> mDatas;
            // A missing list counts as empty, so the size checks below still work.
            if (params.getList() == null) {
                mDatas = new ArrayList<>();
            } else {
                mDatas = params.getList();
            }
            if (page == 1) {
                // The adapter, layout manager and spacing decoration are set up only once; later
                // page-1 replies just replace the data, so the decoration is never added twice.
                if (adapter == null) {
                    adapter = new MasterDubRcvAdapter(getContext(), mDatas);
                    adapter.setOnFollowClickListener(new OnStringIntClickListener() {
                        @Override
                        public void onClick(String userId, int position) {
                            // Guests get a login popup instead, and tapping follow on one's own
                            // row does nothing.
                            if (TextUtils.isEmpty(SettingUtil.getUserToken())) {//用户未登录
                                new LoginPopupWindow(getContext()).show(recyclerView);
                            } else {//已登录
                                if (!userId.equals(SettingUtil.getUserId())) {//成员不是自己
                                    selectedPosition = position;
                                    ApiRequests.followUserDefault(handler, userId, 7);
                                }
                            }
                        }
                    });
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    // The 14dp spacing decoration is added only on API 21 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 14), false, true));
                    }
                    recyclerView.setAdapter(adapter);
                    // An empty first page turns the loading view into a no-content message instead
                    // of removing it.
                    if (mDatas.isEmpty()) {
                        if(loadingView!=null){
                            loadingView.showNoContentView(true, -1, "暂无作品");
                        }else {
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                    }
                } else {
                    adapter.setmData(mDatas);
                    hideLoading();
                }
            } else {
                // Pages after the first are appended to the list.
                adapter.addAll(mDatas);
                hideLoading();
            }
            if (refreshLayout != null) {
                // A full page suggests that more data exists: 14 items keep load-more on, while 9
                // items turn it off and stop auto-loading.
                refreshLayout.setEnableLoadmore(mDatas.size() >= 14);
                refreshLayout.setAutoLoadMore(mDatas.size() >= 14);
            }
        } else {
            // Rolls back the page that load-more advanced. The error state appears only while the
            // loading view is still present, which is before the first successful load.
            if (page > 1) page--;
            if(loadingView!=null){
                loadingView.setNetLoadError();
            }
        }
    }
    //隐藏加载页面
    private void hideLoading(){
        // Once the loading view is removed, loadingView is null, so later calls do nothing and the
        // reload listener can no longer be reached.
        if(loadingView!=null){
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout)getView().findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // Only the first time the tab becomes visible sends a request; later loads come from
        // refresh, load-more or reload.
        if(firstLoad&&isVisible){
            requestList();
            firstLoad=false;
        }
    }
}
