/*
 * Shows a paged two-column grid of tasks and lets the user claim one. The list loads when the
 * fragment first becomes visible, and again on pull-to-refresh, on reload and on load-more. Each
 * request posts its reply to the shared handler, which routes it to onTaskListResult or
 * onClaimResult on the main thread. pageNo and loadingMore together track which page is in flight,
 * so a failed load-more can be undone. Claims are queued in claimItems in send order and removed
 * one per reply, so each reply marks the row it belongs to.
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
import com.melnelix.peiyinkuang.material.adapter.TaskSquareRcvAdapter;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskSquareFragment extends ViewPagerFragment{
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private TaskSquareRcvAdapter adapter;
    private PageLoadingView loadingView;
    /**
     * Set to false after the first load that visibility triggers, so later visibility changes
     * don't reload.
     */
    private boolean firstLoad = true;
    /**
     * 1-based page sent as pageno. Refresh and reload reset it to 1, load-more raises it, and
     * rollBackLoadMore lowers it again.
     */
    private int pageNo = 1;
    /**
     * Row of the latest claim request, -1 until the first claim. Claim results are matched to the
     * rows queued in claimItems, in the order they were sent.
     */
    private int claimPosition = -1;
    /**
     * FIFO of the row objects whose claim requests await a reply. claimTaskAt appends to it, and
     * both the claim reply case and the claim failure case remove its head.
     */
    private final LinkedList<Object> claimItems = new LinkedList<>();
    /**
     * True only between a load-more request and its reply; it tells rollBackLoadMore whether
     * pageNo was raised and must be restored.
     */
    private boolean loadingMore = false;
    /**
     * The what codes match the ones passed to HttpUtil: 1 is a list result and 2 is a claim
     * result. -1 is a failed list request whose arg1 goes to NetRequestFailManager, and 0 is a
     * failed claim request, which drops its queued row and shows a network error toast.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    claimItems.poll();
                    ToastUtil.show(R.string.network_error);
                    break;
                case 1: //请求任务列表
                    // Either indicator may be running, so both are stopped before the reply is
                    // parsed.
                    if(refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    onTaskListResult(msg.obj.toString());
                    // Cleared after the result is handled, not before, because rollBackLoadMore
                    // inside onTaskListResult checks this flag.
                    loadingMore = false;
                    break;
                case 2://领取任务
                    onClaimResult(msg.obj.toString());
                    break;
                case -1:
                    if(refreshLayout != null){
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Undoes the page increment of a failed load-more. For example, pageNo 3 goes
                    // back to 2, so the next load-more asks for page 3 again.
                    rollBackLoadMore();
                    // Hands the loading overlay (null after releaseLoading) and the failure code
                    // from arg1 to NetRequestFailManager.
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused once built, so views and listeners are created only once even if the
        // view is requested again.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_task_square,container,false);
            initViews(rootView);
            initListeners();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        // The loading overlay is added on top of fl_parent and keeps spinning until releaseLoading
        // removes it after a list reply.
        loadingView = new PageLoadingView(getActivity());
        loadingView.setContentBackground(getResources().getColor(R.color.black_11));
        loadingView.startLoading();
        ((FrameLayout)rootView.findViewById(R.id.fl_parent)).addView(loadingView);
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        MProgressRefreshView progressRefreshView=new MProgressRefreshView(getContext());
        refreshLayout.setHeaderView(progressRefreshView);
        refreshLayout.setFloatRefresh(true);//悬停
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refresh always restarts from page 1, which makes onTaskListResult replace the
                // rows instead of appending.
                pageNo = 1;
                loadTasks();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // loadingMore is set before pageNo is raised, so every failure path can tell that
                // this increment must be undone.
                loadingMore = true;
                pageNo++;
                loadTasks();
            }
        });
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Retrying from the error view restarts at page 1.
                pageNo = 1;
                loadTasks();
            }
        });
    }

    /**
     * 发送请求任务列表
     */
    private void loadTasks() {
        try {
            ApiParams apiParams = new ApiParams();
            // The token comes from the stored user info. Any exception while building or sending
            // the request is printed, and no request goes out.
            apiParams.addParam("token",SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
            apiParams.addPageParam("pageno",pageNo);
            // The page size of 20 is also the threshold onTaskListResult uses to decide whether
            // load-more stays enabled.
            apiParams.addPageParam("pagerows",20);
            // What code 1 routes the reply to the handler's list case.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.dubapp.example/api/app/v1/element/auditTasks",handler,1,true,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送领取任务请求
     */
    private void claimTask(String setId) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.addParam("token",SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            apiParams.addParam("setId",setId);
            apiParams.addParam("currentTime",GlobalUtil.getCurrentTime());
            // What code 2 routes the reply to onClaimResult; setId names the task to claim.
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.dubapp.example/api/app/v1/element/getAuditTask",handler,2,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求任务列表回调
     */
    private void onTaskListResult(String result){
        LogUtil.e("任务列表:"+result);
        ApiParams apiParams = new ApiParams(result);
        if(ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())){
            // A missing list is treated as an empty page.
            List<Map<String, String>> taskList = apiParams.getList()==null? new ArrayList<>():apiParams.getList();
            // Only the first successful reply builds the adapter and the grid; later replies just
            // swap or append data.
            if(adapter == null){
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                adapter = new TaskSquareRcvAdapter(getActivity(),taskList);
                adapter.setClickListener((taskId,position) -> {
                    claimTaskAt(taskId,position);
                });
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
                recyclerView.setLayoutManager(layoutManager);
                // An empty first page keeps the overlay but switches it to a no-content message;
                // otherwise the overlay is removed.
                if(taskList.isEmpty()){
                    if(null != loadingView){
                        loadingView.showNoContentView(true,-1,"暂无可领取的任务~");
                    }else {
                        releaseLoading();
                    }
                }else {
                    releaseLoading();
                }
            }else {
                releaseLoading();
                // Page 1, reached through refresh or reload, replaces the rows; any later page is
                // appended.
                if(pageNo == 1){
                    adapter.setmData(taskList);
                }else {
                    adapter.addAll(taskList);
                }
            }
            if(refreshLayout !=null){
                // Load-more stays on only after a full page. For example, 20 rows enables it,
                // while 13 rows means the last page was reached and turns it off.
                refreshLayout.setEnableLoadmore(taskList.size()>=20);
                refreshLayout.setAutoLoadMore(taskList.size()>=20);
            }
        }else if(ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())){
            // A rejected token undoes any pending load-more increment, then prompts the user to
            // log in with a popup anchored to the list.
            rollBackLoadMore();
            ToastUtil.show(getContext(),R.string.user_permission_error);
            new LoginPopupWindow(getContext()).show(recyclerView);
            releaseLoading();
        }else {
            // Any other status also undoes the load-more increment before showing the failure
            // toast.
            rollBackLoadMore();
            ToastUtil.show(getActivity(),"任务列表获取失败~");
            releaseLoading();
        }
    }

    /**
     * 领取某一行的任务
     */
    private void claimTaskAt(String taskId,int position){
        // The row is queued before sending so the reply can find it.
        this.claimPosition = position;
        // The row object itself is queued, not its position, so onClaimResult can find the row
        // again after rows shift.
        claimItems.add(adapter.getData().get(position));
        claimTask(taskId);
        ToastUtil.showLongToast("正请求领取任务...");
    }

    /**
     * 领取任务回调
     */
    private void onClaimResult(String result){
        LogUtil.e("领取任务:"+result);
        ApiParams apiParams = new ApiParams(result);
        // The queue is polled before the status check, so every reply removes exactly one queued
        // row and later replies stay matched to their own rows.
        Object claimed = claimItems.poll();
        if(ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())){
            ToastUtil.showToast("成功领取任务!");
            // Marks the row with setStatus "1" locally, at the current position of the row
            // queued by the matching claimTaskAt call.
            int index = adapter.getData().indexOf(claimed);
            // indexOf returns -1 when no equal row remains in the data, for example after a
            // refresh replaced the rows; in that case nothing is marked.
            if(index >= 0){
                Map<String,String> itemData = (Map<String,String>) adapter.getData().get(index);
                itemData.put("setStatus","1");
                adapter.notifyItemChanged(index);
            }
        }
        else {
            ToastUtil.show("任务领取失败~");
        }
    }

    private void rollBackLoadMore(){
        // Only a pending load-more has raised pageNo, so failures of a refresh or of the first
        // load leave the page unchanged.
        if(loadingMore){
            pageNo--;
            loadingMore = false;
        }
    }

    private void releaseLoading(){
        // Acts once: the overlay is removed from fl_parent and the field is set to null, so later
        // calls do nothing.
        if(null != loadingView){
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout)rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLoading();
        if(handler!=null){
            // Drops replies already queued, so none is handled after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // The first load waits until the page is first visible and happens only once; after that,
        // refresh and load-more take over.
        if(firstLoad && isVisible){
            loadTasks();
            firstLoad = false;
        }
    }

    public void setItemValue(String setId, String dynamicStatus) {
        // Before the first list reply there is no adapter, so the update is ignored.
        if(adapter!=null){
            adapter.updateTaskStatus(setId,dynamicStatus);
        }

    }
}
