/*
 * Shows a paged list of the fans' dub entries and loads it the first time the fragment becomes
 * visible while a user id is stored. setUserVisibleHint adds a PageLoadingView and calls
 * requestData. HttpUtil's result reaches the handler, which stops the refresh animations and
 * passes the body to handleResponse. On page 1, handleResponse builds or refills the adapter; on
 * later pages it appends rows. pageNo is shared by every path: refresh and reloads set it to 1,
 * load-more raises it, and a failed request lowers it. After the first load, a type 0 LoginEvent
 * or a login noticed in onResume reloads page 1.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.Context;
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
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.show.adapter.UserFansDubListRcvAdapter;
import com.melnelix.peiyinkuang.show.model.DubShareModel;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 粉丝配音Fragment
 */
public class UserFansDubListFragment extends BaseFragment {

    /**
     * Set in onAttach, which runs before onCreateView, so initViews and the adapter can use it.
     */
    private Context context;
    /**
     * Kept after the view is destroyed, so onCreateView inflates and wires the layout only once
     * and returns the same view afterwards.
     */
    protected View rootView;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private UserFansDubListRcvAdapter adapter;
    private PageLoadingView loadingView;
    /**
     * Assigned only when the adapter is first built, so it stays null until a first page succeeds.
     */
    private List<Map<String, Object>> dubList;
    /**
     * Stays true until setUserVisibleHint starts the first load. While it is true, login events
     * and onResume do not send requests.
     */
    private boolean firstLoad = true;
    /**
     * One-based page index sent as pageno.
     */
    private int pageNo = 1;
    private String userId;

    /**
     * requestData hands this handler to HttpUtil with code 1. Only code 1 carries a response body
     * in obj. Codes 0 and -1 make the same two refresh-layout calls without a body. Code -1 also
     * passes arg1 to NetRequestFailManager.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Undoes the load-more increment, so the next load-more asks for the same page
                    // again; page 1 is never lowered.
                    if (pageNo > 1) {
                        --pageNo;
                    }
                    // loadingView may already be null here if the first page was shown and
                    // hideLoading ran.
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
                default:
                    break;

            }
        }
    };

    public static UserFansDubListFragment newInstance() {
        return new UserFansDubListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A second onCreateView call skips inflation, so listeners are not attached twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_fans_dub_list, container, false);
            initViews(rootView);
            setRefreshListener();
        }
        return rootView;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rcv);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
        // Saved at view creation; onResume compares it with the stored user to detect a later
        // login.
        userId = SettingUtil.getUserInfo(context).getUserId();
    }

    /**
     * 刷新下拉加载监听设置
     */
    private void setRefreshListener() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                requestData();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Until the first page has produced the adapter, load-more sends no request.
                if (dubList != null){
                    ++pageNo;
                    requestData();
                }
            }
        });
    }

    private void setupAdapter(){
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Adds 8 dp of spacing between rows, with a gap after the last row too.
        recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(getContext(), 8.0F)).drawLastRowAfter(true));

        adapter.setListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                // Builds a share model from the tapped row. Any missing key becomes an empty
                // string, so the share call never gets a null field.
                Map<String, Object> map = dubList.get(position);
                String userName = (map.get("userName") == null ? "" : map.get("userName").toString());
                String headPicture = (map.get("headPicture") == null ? "" : map.get("headPicture").toString());
                String coverPath = (map.get("coverFile") == null ? "" : map.get("coverFile").toString());
                String dubId = (map.get("dubId") == null ? "" : map.get("dubId").toString());
                String videoName = (map.get("videoName") == null ? "" : map.get("videoName").toString());

                DubShareModel dubShareModel = new DubShareModel();
                dubShareModel.setUserName(userName);
                dubShareModel.setCoverPath(coverPath);
                dubShareModel.setVideoName(videoName);
                dubShareModel.setDubId(dubId);
                dubShareModel.setHeadPicture(headPicture);
                ShareSdkUtil.showShare(context, dubShareModel, UserFansDubListFragment.this.recyclerView);
            }
        });
    }

    /**
     * 获取粉丝配音
     */
    private void requestData() {
        try {
            ApiParams params = new ApiParams();
            params.addParam("token", SettingUtil.getUserToken());
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            params.addPageParam("pageno", pageNo);
            // A page size of 15 is paired with the check in handleResponse: a page of 15 or more
            // rows means another page may exist.
            params.addPageParam("pagerows", 15);
            // Request code 1 makes a successful body arrive at the handler as what 1 with the text
            // in obj.
            HttpUtil.sendPostEncodeAndResultDecode(params.getParams(), "https://api.app.example/api/app/v1/vshow/friendDub", handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String json) {
        // Drops the response if the fragment is no longer attached to a context.
        if (getContext() == null){
            return;
        }

        ApiParams result = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            List<Map<String, Object>> data;
            // A missing data list is treated as an empty page.
            data = (result.getDataList() == null ? new ArrayList<Map<String, Object>>() : result.getDataList());
            if (pageNo == 1){
                if(adapter == null){
                    dubList = data;
                    adapter = new UserFansDubListRcvAdapter(context, data);
                    recyclerView.setAdapter(adapter);
                    // Runs only once, because adapter is non-null on every later first-page load,
                    // which goes to setmData instead.
                    setupAdapter();
                }else {
                    adapter.setmData(data);
                }
                // If a first page is empty and the loading view still exists, its no-content state
                // is shown instead of the list.
                if (data.size() == 0){
                    if (loadingView != null){
                        loadingView.showNoContentView(true, -1, "");
                    }else {
                        hideLoading();
                    }
                }else {
                    hideLoading();
                }
            }else {
                if (adapter != null){
                    adapter.addAll(data);
                }
            }
            if (refreshLayout != null) {
                // For example, 15 rows keep load-more and auto-load on, while 9 rows turn both off
                // and mark the last page.
                refreshLayout.setEnableLoadmore(data.size() >= 15);
                refreshLayout.setAutoLoadMore(data.size() >= 15);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(result.getStatus())) {
            // On a permission error, a toast is shown, a login popup is anchored to the list, and
            // the loading view is removed.
            ToastUtil.show(context, R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(recyclerView);
            hideLoading();
        } else {
            // On any other status, the loading view shows its error state, and its reload click
            // runs requestData again.
            if (loadingView != null){
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * 隐藏加载界面
     */
    private void hideLoading(){
        // Removes the loading view from fl_parent and clears the field, so later calls do nothing.
        if (loadingView != null){
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);

            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            frameLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {

        // Only a type 0 event reloads, and only after the first load has started, so the list is
        // not fetched before it is visible.
        if (!firstLoad && event.getType() == 0){
            pageNo = 1;
            requestData();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * 当前Fragment显示的时候才加载数据
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only on the first visible call while a user id is stored. If the view does not
        // exist yet, the request is still sent, but no loading view is added.
        if (firstLoad && isVisibleToUser && !TextUtils.isEmpty(SettingUtil.getUserId())) {
            pageNo = 1;
            if (rootView != null){
                loadingView = new PageLoadingView(context);
                loadingView.startLoading();
                loadingView.setOnReLoadClickListener(UserFansDubListFragment.this::requestData);

                FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
                frameLayout.addView(loadingView);
            }
            requestData();
            // Cleared as soon as the request is sent, whatever its outcome, so later visibility
            // changes do not reload.
            firstLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the EventBus registration in onCreate.
        hideLoading();
        EventBus.getDefault().unregister(UserFansDubListFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // userId is read in initViews and updated here. If it was empty and a user id exists now, a
        // login happened while the fragment was away.
        if (TextUtils.isEmpty(userId) && !TextUtils.isEmpty(SettingUtil.getUserInfo(context).getUserId()) && !firstLoad){
            //从未登录到登录成功进入Fragment
            userId = SettingUtil.getUserInfo(context).getUserId();
            pageNo = 1;
            requestData();
        }
    }
}
