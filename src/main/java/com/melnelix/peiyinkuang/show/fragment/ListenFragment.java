/*
 * Shows a paged list for the current user inside MyDubListActivity, fetching eight rows per
 * request from the selectUserListen endpoint. The first load runs on the first onResume.
 * loadListData posts a request whose reply reaches handler with code 1 for page one or code 2 for
 * a further page, and handler routes it to handleListResponse or handleMoreResponse. A page-one
 * reply with rows replaces the full-page loading view with the RecyclerView and turns on auto
 * load-more, which calls loadListData(true) again. Each successful reply also passes the server's
 * total row count to the activity's tab.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.adapter.LoadMoreRecyclerView;
import com.melnelix.peiyinkuang.show.adapter.RecyclerListenListAdapter;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.List;

public class ListenFragment extends BaseFragment{

    private PageLoadingView loadingView ;		//正在加载，无数据，网络加载失败页面
    private LoadMoreRecyclerView recyclerView;
    private RecyclerListenListAdapter adapter;

    /**
     * Holds the page-one rows and is replaced on each page-one reply, while handleMoreResponse
     * appends later pages to it. The load-more listener is only set in setupRecyclerView, which
     * runs only after a non-empty first page, so dataList is non-null whenever a further page
     * arrives.
     */
    private List dataList;
    private View rootView;

    /**
     * Last requested page. It is reset to 1 for page one and incremented before each load-more
     * request, so after page one, two load-mores request pages 2 and then 3.
     */
    private int pageNo;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and cached, so a recreated fragment view reuses the same
        // widgets and loading state instead of building them again.
        if (rootView == null){
            rootView = View.inflate(getActivity(), R.layout.fragment_listen, null);
            initViews();
        }
        return rootView;
    }

    private boolean firstResume = true;
    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume triggers a request; later resumes keep whatever is already shown.
        if (firstResume){
            loadListData(false);
            firstResume = false;
        }
    }


    /**初始化界面*/
    private void initViews() {

        // The loading view sits on top inside the fl_parent frame and starts in its loading state;
        // its reload button always restarts from page one.
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();
        FrameLayout parent = (FrameLayout)rootView.findViewById(R.id.fl_parent);
        parent.addView(loadingView);
        recyclerView = (LoadMoreRecyclerView) rootView.findViewById(R.id.rcv);
        recyclerView.setAutoLoadMoreEnable(true);
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                //重新加载时，从第一页开始请求
                loadListData(false);
            }
        });
    }

    //请求列表，isLoadMoreData 为 true 时加载下一页
    private void loadListData(boolean isLoadMoreData){
        try {
            ApiParams params = new ApiParams();
            // The user id comes from stored user info. Any exception thrown while building or
            // sending the request is caught and only printed, which leaves the screen as it was.
            params.put("userId",SettingUtil.getUserInfo(getActivity()).getUserId());
            params.putPaging("pagerows",8);
            // Page one is sent with handler code 1 and later pages with code 2, which is how
            // handler tells a fresh list from an appended page.
            if (!isLoadMoreData){
                pageNo =1;
                params.putPaging("pageno",1);
                HttpUtil.sendPost(params.build(), "https://api.appserver.example/api/app/v1/vshow/selectUserListen", handler, 1,true,getCurrTag());
            }else{
                pageNo++;
                params.putPaging("pageno",pageNo);
                HttpUtil.sendPost(params.build(), "https://api.appserver.example/api/app/v1/vshow/selectUserListen", handler, 2,getCurrTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleListResponse(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            dataList = params.getList();
            // rowsall is cast straight to Integer, so a missing value or one that is not an
            // Integer throws here.
            updateTotalCount(((Integer)params.get("rowsall")).intValue());
            if (dataList != null && dataList.size() != 0){
                hideLoadingView();
                setupRecyclerView();
                // A page shorter than the page size of 8 means there are no further pages, so load
                // more is switched off. For example, 5 rows stop it, while exactly 8 leave it on.
                if (dataList.size() < 8)
                    recyclerView.setIsNoData(true);
                else
                    recyclerView.setIsNoData(false);
            }else{
                // With no rows, the loading view switches to its empty page. This is skipped once
                // the loading view has been removed.
                if (null != loadingView) {
                    loadingView.showNoContentView(true, -1, "");
                }
            }
        }else{
            if (null != loadingView) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**隐藏等待、错误页面*/
    private void hideLoadingView(){
        // Removing and nulling the loading view cannot be undone, so later empty or error replies
        // find it null and show no full-page state.
        if (null != loadingView) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = (FrameLayout) rootView.findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    // 初始化列表
    private void setupRecyclerView() {
        // A new adapter is built with the current dataList on each page-one reply that has rows.
        adapter = new RecyclerListenListAdapter(getActivity(), dataList);

        recyclerView.setHasFixedSize(true);				//固定视图大小，RecyclerView内部不会去检查Adapter的数据改变是否影响布局大小
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());	//设置条目添加、移除动画

        recyclerView.setAdapter(adapter);

        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadListData(true);
            }
        });
    }

    private void handleMoreResponse(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            updateTotalCount(((Integer)params.get("rowsall")).intValue());
            List list = params.getList();
            // A non-empty page ends the loading-more state and appends its rows to dataList. An
            // empty page or a failed status turns load more off, and finishLoadMore runs in every
            // case.
            if (list != null && list.size() != 0){
                recyclerView.setLoadingMore(false);
                dataList.addAll(list);
            }else{
                recyclerView.setIsNoData(true);
            }
        }else{
            ToastUtil.show(getActivity(), R.string.data_load_error);
            recyclerView.setIsNoData(true);
        }
        recyclerView.finishLoadMore(true);
    }


    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Codes 1 and 2 are the ones passed to HttpUtil in loadListData. Code 0 logs the
            // failure, stops load more and shows a network toast. Code -1 hands the loading view
            // and arg1 to NetRequestFailManager.
            switch (msg.what) {

                case 0:
                    if (msg.obj != null) {
                        LogUtil.i("failure=" + msg.obj.toString());
                    }
                    recyclerView.setIsNoData(true);
                    ToastUtil.show(getActivity(), R.string.network_error);
                    break;

                case 1:
                    handleListResponse(msg.obj.toString());
                    break;

                case 2:
                    handleMoreResponse(msg.obj.toString());

                    break;

                case -1:
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
            }
        }

        ;
    };

    //更新总数量
    private void updateTotalCount(int count){
        // The host activity must be MyDubListActivity, since the cast throws otherwise. The count
        // goes to tab index 3, and the update is skipped while dataList is null or the fragment is
        // detached.
        if (null != dataList ){
            MyDubListActivity activity = (MyDubListActivity) getActivity();
            if (activity != null){
                activity.setTabCount(3,count);
            }

        }
    }


}
