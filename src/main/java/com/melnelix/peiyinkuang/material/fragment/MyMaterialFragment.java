/*
 * Pages the user's uploaded materials from the server, 20 rows at a time, into a list with
 * pull-to-refresh and load-more. The first request comes from firstLoadPager, which also lays a
 * PageLoadingView over the page until a response arrives. Every request posts through HttpUtil,
 * and the reply returns on handler as what 2 on success or 0/-1 on failure. The shared pageNo is
 * set to 1 by refresh, raised by load-more and rolled back on failure. An ActivityFinishEvent of
 * type 1 reloads the first page.
 */
package com.melnelix.peiyinkuang.material.fragment;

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
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.ActivityFinishEvent;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.material.adapter.MaterialProductionAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 我的素材页面
 */
@TypeMarker
public class MyMaterialFragment extends BaseFragment {
    private View contentView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PageLoadingView loadingView;
    private MaterialProductionAdapter adapter;
    /**
     * Every message first ends both the refresh and load-more animations, whatever the outcome.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0://链接错误
                    // Rolls back the page raised by load-more so the same page is asked for again.
                    // The count never drops below 1.
                    if (pageNo > 1)
                        pageNo--;
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 2://获取我的素材
                    handleResponse(msg.obj.toString());
                    break;
                case -1://链接错误
                    if (pageNo > 1)
                        pageNo--;
                    // For a failed request, the overlay and the message's arg1 go to
                    // NetRequestFailManager.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };
    /**
     * The 1-based page currently requested. Both the request and handleResponse read it.
     */
    private int pageNo = 1;

    public static MyMaterialFragment newInstance() {
        return new MyMaterialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_my_material, container, false);
            initRefreshLayout();
            initListeners();
        }
        return contentView;
    }

    private void initRefreshLayout() {
        // Returns early when the fragment has no context.
        if (getContext() == null)
            return;

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setOverScrollRefreshShow(false);
        refreshLayout.setFloatRefresh(true);
        recyclerView = contentView.findViewById(R.id.rcv);
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Resetting to 1 makes handleResponse replace the list instead of appending.
                pageNo = 1;

                requestMaterials();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Raised before the request, so the handler and the failure branch of
                // handleResponse can take it back.
                pageNo++;

                requestMaterials();
            }
        });
    }

    /**
     * 获取我的素材列表
     */
    private void requestMaterials() {
        try {
            ApiParams api = new ApiParams();
            api.putParam("token", SettingUtil.getUserToken());
            api.putParam("currentTime", GlobalUtil.getCurrentTime());
            api.putPageParam("pageno", pageNo);
            // 20 rows per page; handleResponse compares the returned size with the same 20 to
            // decide whether more pages exist.
            api.putPageParam("pagerows", 20);

            // The response comes back on the handler as what 2, which calls handleResponse.
            HttpUtil.sendPostEncode(api.buildParams(), "https://api.voiceapp.example/api/app/v1/element/selectUserElements", handler, 2, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        // A response can arrive after the fragment is detached, and is dropped then.
        if (getContext() == null)
            return;

        ApiParams api = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(api.getStatus())) {
            List<Map<String, Object>> rows = api.getList();
            // A null list counts as zero rows.
            int size = rows == null ? 0 : rows.size();
            // Page 1 either shows the no-content view, when it is empty and the overlay is still
            // there, or removes the overlay.
            if (pageNo == 1) {
                if (size == 0 && loadingView != null) {
                    loadingView.showNoContentView(true, -1, "你还没有上传素材，快去上传素材吧~");
                } else {
                    hideLoadingView();
                }
                // The adapter and the list setup are created on the first successful page-1
                // response. Later page-1 responses only swap the data.
                if (adapter == null) {
                    adapter = new MaterialProductionAdapter(getContext(), rows);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(getContext(), 6)).drawLastRowAfter(true));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(rows);
                }
            } else {
                if (adapter != null) {
                    // Pages after the first are appended to the existing adapter.
                    adapter.addAll(rows);
                }
            }
            // A full page of 20 keeps load-more enabled and automatic. For example, a page of 7
            // rows turns both off, ending paging.
            refreshLayout.setEnableLoadmore(size >= 20);
            refreshLayout.setAutoLoadMore(size >= 20);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(api.getStatus())) {
            //提示token过期
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            //获取素材列表失败
            if (pageNo > 1)
                pageNo--;
            // Before this, a failed later page is rolled back as in the handler. The server's
            // message is then shown and the overlay removed.
            ToastUtil.showLongToast(api.getMessage());
            hideLoadingView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(ActivityFinishEvent activityFinishEvent) {
        // Reloads from page 1 only for event type 1, and only when isLoad() is true.
        if (activityFinishEvent != null && activityFinishEvent.getType() == 1 && isLoad()) {//刷新列表
            pageNo = 1;
            requestMaterials();
        }
    }

    /**
     * 隐藏加载中或失败界面
     */
    private void hideLoadingView() {
        // The null check lets repeated calls do nothing. Clearing the field also makes
        // handleResponse skip the no-content view later.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) contentView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected boolean firstLoadPager() {
        // Without a context, returns false and sends no request.
        if (getContext() == null)
            return false;

        loadingView = new PageLoadingView(getContext());
        loadingView.startLoading();
        ((FrameLayout) contentView.findViewById(R.id.fl_parent)).addView(loadingView);
        // Retry reuses the current pageNo.
        loadingView.setOnReLoadClickListener(() -> requestMaterials());
        requestMaterials();
        return true;
    }
}
