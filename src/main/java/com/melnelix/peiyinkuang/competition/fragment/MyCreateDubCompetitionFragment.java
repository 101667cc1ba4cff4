/*
 * Shows a paged list of the dub competitions the user created, fetched 15 rows at a time with type
 * "create". Pull-to-refresh, load-more, the overlay's reload button, first display and a
 * CompetitionEvent with action 1 or 2 all go through requestList. requestList sends the shared
 * page field as the message code, so the Handler can route the reply and drop stale ones. The
 * Handler stops any refresh animation, rolls page back on failure and passes the current page's
 * reply to handleListResponse, which builds or fills the adapter and toggles load-more.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.melnelix.peiyinkuang.base.event.CompetitionEvent;
import com.melnelix.peiyinkuang.competition.adapter.MyCreateCompetitionRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我创建的大赛比赛
 */

public class MyCreateDubCompetitionFragment extends ViewPagerFragment {

    private RecyclerView recyclerView;
    private MyCreateCompetitionRcvAdapter adapter;

    private TwinklingRefreshLayout refreshLayout;
    /**
     * Full-page overlay that onFragmentInit adds to fl_parent; hideLoading removes it and sets
     * this to null, so every use checks for null first.
     */
    private PageLoadingView loadingView;

    public static MyCreateDubCompetitionFragment newInstance() {
        return new MyCreateDubCompetitionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays registered from here until onDestroy, so onCompetitionEvent receives events even
        // while another page of the pager is shown.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused, so views and listeners are set up only
        // once even when the view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dub_hot_competition, container, false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }


    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        //设置悬浮刷新头部
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Refresh restarts at page 1; the reply then replaces the adapter data instead of
                // appending to it.
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Page is advanced before the request so that the reply's message code matches it.
                page++;
                requestList();
            }
        });
    }

    /**
     * 请求数据
     */
    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("type", "create");
            apiParams.putPageParam("pageno", page);
            apiParams.putPageParam("pagerows", 15);
            // Page starts at 1 and only drops while above 1, so as a message code it never clashes
            // with the failure codes 0 and -1.
            HttpUtil.sendPostEncode(apiParams.buildRequestParams(), "https://api.voiceapp.example/api/app/v1/dubCompetition/competitionList", handler, page,true,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private int page = 1;

    private void handleListResponse(String response) {
        if (getActivity() == null) {
            return;
        }
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List competitions = apiParams.getList() == null ? new ArrayList<>() : apiParams.getList();
            // The handler only passes replies whose page matches the shared page field, so it
            // reflects the request that produced this reply.
            if (page == 1) {
                if (adapter == null) {
                    adapter = new MyCreateCompetitionRcvAdapter(getContext(), competitions);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(competitions);
                }
                // An empty first page switches the overlay to its no-content state instead of
                // removing it; if the overlay is already gone, the call below does nothing.
                if (competitions.size() == 0) {
                    if (loadingView!=null){
                        loadingView.showNoContentView(true, -1, "");
                    }else {
                        hideLoading();
                    }
                } else {
                    hideLoading();
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(competitions);
                }
            }

            if (refreshLayout != null) {
                // Fewer than the 15 requested rows means the last page was reached: 9 rows turns
                // load-more off, while 15 rows keeps load-more and auto-loading on.
                refreshLayout.setEnableLoadmore(competitions.size() >= 15);
                refreshLayout.setAutoLoadMore(competitions.size() < 15 ? false : true);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // A permission-error status shows the login popup anchored on the list.
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            frameLayout.removeView(loadingView);
            loadingView = null;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompetitionEvent(CompetitionEvent competitionEvent) {
        // Any other action is ignored; these two reload from the first page.
        if (competitionEvent.getAction() == 1
                || competitionEvent.getAction() == 2) {
           page=1;
           requestList();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout!=null){
                // Both are called for every reply, success or failure, so whichever gesture
                // started the request stops its animation.
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            // The what codes come from requestList (the page) and HttpUtil (0, -1). For -1, loadingView
            // may already be null once the overlay is gone.
            switch (msg.what) {
                case 0:
                    if (page > 1) {
                        // Undoes the onLoadMore increment so the next swipe asks for the same page
                        // again: a failed page 3 leaves page at 2, and the next load-more requests
                        // 3.
                        page--;
                    }
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case -1:
                    if (page > 1) {
                        page--;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                default:
                    // Replies for a page that is no longer the current one are dropped.
                    if (msg.what == page) {
                        handleListResponse(msg.obj.toString());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        if (getContext()==null){
            return;
        }
        if (rootView!=null){
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            // Reload retries with whatever value page holds at that moment.
            loadingView.setOnReLoadClickListener(() -> requestList());
            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            frameLayout.addView(loadingView);
        }
        requestList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay if it is still attached, before the EventBus registration made in
        // onCreate is dropped.
        hideLoading();
        EventBus.getDefault().unregister(this);
    }
}
