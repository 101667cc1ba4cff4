/*
 * Shows the user's collected videos in a two-column pull-to-refresh grid and lets the user remove
 * entries. loadPage and deleteCollect post requests through HttpUtil with this fragment's handler.
 * The handler receives the replies by message code: 1 for a list page, 3 for a removal, 0 and -1
 * for failures. pageNo is shared state: refresh and reload reset it to 1, load-more increments it,
 * and onCollectListResult reads it to choose between replacing and appending. updateEmptyState
 * tells MyCollectActivity whether the list has items.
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.show.adapter.CollectVideoAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 收藏视频列表
 */
public class CollectVideoFragment extends BaseFragment {
    //当前页码
    private int pageNo = 1;
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;
    private View rootView;
    private TwinklingRefreshLayout refreshLayout;
    private CollectVideoAdapter adapter;
    /**
     * Stays null until the first successful list reply, so setEditMode reports false before any
     * data has arrived.
     */
    private List dataList;

    /**
     * Receives the HttpUtil replies for both requests; msg.what tells which request and outcome
     * each message belongs to.
     */
    private Handler handler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://------------------------------请求失败 --------------------------
                    if(refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        // Both indicators are stopped because the handler cannot tell whether a
                        // pull-to-refresh or a load-more started the request.
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(R.string.network_error);
                    break;

                case 1://---------------------请求成功----------------------
                    if(refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    onCollectListResult(msg.obj.toString());
                    break;
                case -1://------------------------请求异常处理 ----------------------
                    // The list request reports its failures here, not in case 0.
                    if(refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Undoes the load-more increment: if the request for page 3 fails, pageNo goes
                    // back to 2, so the next load-more asks for page 3 again. A failed page 1
                    // leaves pageNo at 1.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;

                case 3://取消收藏

                    String  videoCollectResult = msg.obj.toString();
                    ApiParams apiParams = new ApiParams(videoCollectResult);
                    // Any other code leaves the list as it is.
                    if(ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())){
                        if(adapter != null){
                            // Runs only once an adapter exists; updateEmptyState then re-reads
                            // dataList so the activity's edit state follows the list after the
                            // removal.
                            adapter.cancelCollect();
                            updateEmptyState();
                            ToastUtil.showToast("取消收藏成功~");
                        }

                    }else{
                        ToastUtil.showToast("取消收藏失败，请重试~");
                    }
                    break;

                default:
                    break;

            }
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so later calls return the same view without a new
        // first-page request.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_collect_video,container,false  );
            initViews(rootView);
            pageNo = 1;
            loadPage(pageNo);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        if(getActivity() == null){
            return;
        }

        // The loading view covers the grid until a list reply arrives; it is then removed, or it
        // shows the empty message if the first page has no items.
        loadingView =  new PageLoadingView(getActivity());
        loadingView.startLoading();
        FrameLayout fl_parent = rootView.findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);

        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Retry after a failure always starts again from the first page.
                pageNo = 1;
                loadPage(pageNo);
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadPage(pageNo);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Incremented before the request; case -1 in the handler rolls it back if the
                // request fails.
                pageNo++;
                loadPage(pageNo);
            }
        });
    }


    /**
     * Mode 0 turns edit mode on and mode 1 turns it off, returning the adapter's result. It
     * returns false for any other mode, or when no list has loaded yet.
     */
    public boolean setEditMode(int mode){
        switch (mode) {
            case 0:
                if(adapter != null && dataList!= null){
                    return adapter.setEditMode(true);
                }
                break;
            case 1:
                if(adapter != null && dataList!= null){
                    return adapter.setEditMode(false);
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * 加载页面
     *
     * @param pageNo
     */
    private void loadPage(int pageNo) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putInt("pageno", pageNo);
            // The page size of 14 must match the threshold in onCollectListResult that decides
            // whether more pages exist.
            apiParams.putInt("pagerows", 14);
            // The reply comes back as message 1. An exception while building or sending the
            // request is only printed.
            HttpUtil.sendPostEncode(apiParams.build(), "https://api.app.example/api/app/v1/vshow/getUserCollects", handler, 1, true, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 收藏数据移除
     */
    private void deleteCollect(String videoId,String collectId) {
        String  userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        // Without a token no request is made; the login popup is anchored to the grid instead.
        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.show(getActivity(), "请先注册或登录，以便记录学习结果~");
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getActivity());
            loginPopupWindow.show(recyclerView);
            return;
        }

        try {
            ApiParams collectParam = new ApiParams();
            collectParam.put("videoId",videoId);
            collectParam.put("token", userToken);
            collectParam.put("collectId", collectId);
            collectParam.put("currentTime",GlobalUtil.getCurrentTime());
            ToastUtil.showLongToast("收藏删除请求中...");

            // The reply comes back as message 3, where only a success status changes the list.
            HttpUtil.sendPostEncode(collectParam.build(), "https://api.app.example/api/app/v1/vshow/videoCollect", handler, 3, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 视频列表结果
     */
    private void onCollectListResult(String  collectResult) {
        // Skips the reply when the fragment is no longer attached, since the adapter needs the
        // activity.
        if (getActivity() == null) {
            return;
        }

        ApiParams apiParams = new ApiParams(collectResult);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {

            List videoInfoBeans;
            if (apiParams.getData() == null) {
                //如果解析数据为null则避免发生异常，newList
                videoInfoBeans = new ArrayList<>();
            } else {
                videoInfoBeans = apiParams.getData();
            }
            // The first successful reply builds the adapter and grid around this page, whatever
            // pageNo is. Later replies change dataList and notify the existing adapter.
            if (adapter == null) {
                dataList = videoInfoBeans;
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                adapter = new CollectVideoAdapter(getActivity(), dataList);
                adapter.setCollectListener(new CollectVideoAdapter.OnCollectClickListener() {
                    @Override
                    public void onCollectClick(String videoId, String collectId) {
                        CollectVideoFragment.this.deleteCollect(videoId,collectId);
                    }
                });
                recyclerView.setAdapter(adapter);

                // 性能优化
                recyclerView.setHasFixedSize(true);

                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
                recyclerView.setLayoutManager(gridLayoutManager);
                // An empty first page keeps the loading view and switches it to the "no
                // collections" message instead of removing it.
                if (videoInfoBeans.isEmpty()) {
                    if(loadingView != null){
                        loadingView.showNoContentView(true,-1,"暂无收藏~");
                    }else{
                        releaseLoadingView();
                    }
                } else {
                    releaseLoadingView();
                }
            } else {
                releaseLoadingView();
                // Page 1 replaces everything. For a later page, the new items are inserted after
                // the current count; for example, with 14 shown and 5 new, positions 14 to 18 are
                // inserted.
                if (pageNo == 1) {
                    dataList.clear();
                    dataList.addAll(videoInfoBeans);
                    adapter.notifyDataSetChanged();
                } else {
                    int positionStart = adapter.getItemCount();
                    dataList.addAll(videoInfoBeans);
                    adapter.notifyItemRangeInserted(positionStart, videoInfoBeans.size());
                }
            }

            if (refreshLayout != null) {
                // A full page of 14 means more may follow, so load-more stays on. With 9 items it
                // is turned off until the next refresh.
                refreshLayout.setEnableLoadmore(videoInfoBeans.size() >= 14);
                refreshLayout.setAutoLoadMore(videoInfoBeans.size() >= 14);
                updateEmptyState();
            }

        } else {
            ToastUtil.show(getActivity(), "收藏列表获取失败~");
            releaseLoadingView();
        }
    }

    /**
     * 收藏列表空状态监听结果
     */
    private void updateEmptyState() {
        // While edit mode is active and items remain, the activity's state is left alone.
        // Otherwise it receives 0 when items exist and 2 when the list is empty.
        boolean hasData = dataList.size() > 0;
        if (adapter != null && adapter.isEditMode() && hasData) {
            return;
        }
        FragmentActivity activity = getActivity();
        // Only MyCollectActivity is told; any other host activity gets no state update.
        if (activity instanceof MyCollectActivity) {
            ((MyCollectActivity) activity).setEditState(hasData ? 0 : 2);
        }
    }

    /**
     * 释放LoadingView
     */
    private void releaseLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            // The view is taken out of its parent so the grid underneath becomes reachable.
            FrameLayout fl_parent = rootView.findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView.stopLoading();
            // Clearing the field makes later calls do nothing; the loading view is not recreated
            // while the cached rootView is in use.
            loadingView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLoadingView();
        if (handler != null) {
            // Drops pending replies so no message is handled after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
