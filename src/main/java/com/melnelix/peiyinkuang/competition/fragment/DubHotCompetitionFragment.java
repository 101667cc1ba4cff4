/*
 * Lists hot dub competitions in a vertical list, 15 per page, with pull-to-refresh and load-more.
 * When the fragment is initialised, onFragmentInit lays a PageLoadingView over fl_parent and
 * requests page one. Refresh resets pageNo to 1 and load-more raises it, and both call
 * requestList. Replies come back through the handler, which always stops the refresh animations
 * before dispatching. handleResponse builds or refills the adapter on page one and appends on
 * later pages. On page one it also either removes the overlay or, when the page is empty, turns it
 * into a no-content view. adapter, pageNo and loadingView are the state shared between requests
 * and replies.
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
import com.melnelix.peiyinkuang.competition.adapter.HotCompetitionRcvAdapter;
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

/**
 * 配音大赛热门
 */
public class DubHotCompetitionFragment extends ViewPagerFragment {

    private RecyclerView recyclerView;
    /**
     * Non-null only while the overlay is attached; it is used for the empty state and for failure
     * handling.
     */
    private PageLoadingView loadingView;
    private TwinklingRefreshLayout refreshLayout;

    /**
     * The public no-argument constructor lets the system re-create the fragment.
     */
    public DubHotCompetitionFragment() {
    }

    public static DubHotCompetitionFragment newInstance() {

        return new DubHotCompetitionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept, so the views and the refresh listener are set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dub_hot_competition, container, false);
            initViews(rootView);
            initListeners();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Pull-to-refresh always asks for page one again, so the reply replaces the list.
                pageNo = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Raised before the request, so the reply's page-one check sees the new value;
                // page 2 becomes 3, for example.
                pageNo++;
                requestList();
            }
        });
    }

    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            // "hot" selects the hot list from the shared competition-list endpoint.
            apiParams.put("type", "hot");
            apiParams.putPageParam("pageno", pageNo);
            // 15 rows per page, the same number handleResponse compares against to allow more
            // pages.
            apiParams.putPageParam("pagerows", 15);
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/competitionList", handler, 1,
                    true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        // A reply that arrives after the fragment has left its activity is ignored.
        if (getActivity() == null) {
            return;
        }

        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list;
            // A missing list becomes an empty one, so the size checks below need no null test.
            if (apiParams.getList() == null) {
                list = new ArrayList();
            }else {
                list = apiParams.getList();
            }
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new HotCompetitionRcvAdapter(getContext(), list);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(adapter);
                }else {
                    // A later page one, after a refresh, replaces the adapter's data.
                    adapter.setmData(list);
                }
                // An empty first page keeps the overlay and turns it into a no-content view. When
                // the overlay is already gone, removeLoadingView simply returns.
                if (list.size() == 0) {
                    if (loadingView != null) {
                       loadingView.showNoContentView(true, -1, "");
                    }else {
                        removeLoadingView();
                    }
                }else {
                    removeLoadingView();
                }
            }else {
                // Later pages append; if page one never succeeded there is no adapter and the
                // items are dropped.
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
            if (refreshLayout != null) {
                // Load-more stays on only after a full page: 15 items enables it, and 6 items
                // marks the last page.
                refreshLayout.setEnableLoadmore(list.size() >= 15);
                refreshLayout.setAutoLoadMore(list.size() >= 15);
            }
        }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            //需要重新登录
            new LoginPopupWindow(getContext()).show(recyclerView);
        }else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Created on the first successful page-one reply and reused afterwards.
     */
    private HotCompetitionRcvAdapter adapter;
    /**
     * 1-based page number sent with each request.
     */
    private int pageNo = 1;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every message, success or failure, ends the refresh and load-more animations first.
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what){
                case -1:
                    //网络错误相应处理
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    // The body is parsed by handleResponse, which decides whether the overlay is
                    // removed.
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * 移除加载页面
     */
    private void removeLoadingView() {
        // Setting the field to null makes repeated calls do nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        // Without a context neither the overlay nor the request is created.
        if (getContext() == null) {
            return;
        }
        if (rootView != null) {
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            // The overlay's reload button repeats the request for the current pageNo.
            loadingView.setOnReLoadClickListener(() -> requestList());
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
        }
        // The request is sent even when rootView is null and no overlay was added.
        requestList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay if no reply has cleared it by the time the fragment is destroyed.
        removeLoadingView();
    }
}
