/*
 * Shows the signed-in user's pendant exchange records as a paged vertical list with
 * pull-to-refresh and load-more. Each load sends the token, the current time and the page number
 * (20 rows per page) through HttpUtil with this activity's handler. The handler passes what-1
 * bodies to handleRecordsResponse and treats 0 and -1 as failures. pageNo is the shared cursor:
 * refresh resets it to 1, load-more raises it before requesting, and each failure path lowers it
 * again so the same page is asked for next time. A full-screen loading view covers the list until
 * the first successful response.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.PendantExchangeRecordAdapter;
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

public class MyPendantExchangeRecordActivity extends BaseWhiteStatusActivity {

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FrameLayout parentLayout;
    private PageLoadingView loadingView;

    private PendantExchangeRecordAdapter adapter;

    /**
     * Both refresh indicators are stopped for every message, since the handler cannot tell whether
     * a refresh or a load-more started the request.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    //加载失败
                    if (pageNo > 1) pageNo -= 1;
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    // The loading cover goes away on the first successful response; hideLoading
                    // nulls loadingView, so later calls do nothing.
                    hideLoading();
                    handleRecordsResponse(msg.obj.toString());
                    break;
                case -1:
                    // Undoes the increment made by onLoadMore. At pageNo 3, load-more sets 4, a
                    // failure returns it to 3, and the next load-more asks for page 4 again; page
                    // 1 is never lowered.
                    if (pageNo > 1) pageNo -= 1;
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Page cursor shared by loadRecords, both refresh callbacks and every failure branch; it
     * starts at 1 and never drops below 1.
     */
    private int pageNo = 1;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MyPendantExchangeRecordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pendant_exchange_record);

        initViews();
        initRefresh();
        loadRecords();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        parentLayout = findViewById(R.id.fl_parent);

        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);
        // A reload tap asks again for whatever page pageNo currently holds.
        loadingView.setOnReLoadClickListener(() -> loadRecords());
    }

    private void initRefresh() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadRecords();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Raised before the request so loadRecords sends the next page; the failure
                // branches roll it back.
                pageNo += 1;
                loadRecords();
            }
        });
    }

    private void loadRecords() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putPageParam("pageno", pageNo);
            apiParams.putPageParam("pagerows", 20);
            HttpUtil.sendPostEncode(apiParams.buildParams(),
                    "https://api.service.example/api/app/v1/prop/decorate/selectUserFaceSurroundBuyLogs",
                    handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRecordsResponse(String json) {
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList();
            int size = list == null ? 0 : list.size();
            // Page 1 replaces the list, or builds the adapter on first use; later pages are
            // appended.
            if (pageNo == 1) {
                // The layout manager and item decoration are set only when the adapter is created,
                // so repeated refreshes do not stack extra 4dp decorations.
                if (adapter == null) {
                    adapter = new PendantExchangeRecordAdapter(this, list);
                    adapter.setEmptyView(true);
                    adapter.showBottomView(true);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.addItemDecoration(
                            new LinearItemDecoration(DensityUtil.dip2px(this, 4))
                                    .drawLastRowAfter(true));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(list);
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
            // A full page of 20 rows keeps load-more on. A short page, such as 7 rows, or a null
            // list giving size 0, marks the last page and turns it off.
            refreshLayout.setEnableLoadmore(size >= 20);
            refreshLayout.setAutoLoadMore(size >= 20);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // The token was rejected: the page is rolled back and the login popup is shown
            // anchored on the list.
            if (pageNo > 1) pageNo -= 1;
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            if (pageNo > 1) pageNo -= 1;
            ToastUtil.showLongToast(apiParams.getMsg());
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loading animation if the activity closes before any successful response.
        hideLoading();
    }
}
