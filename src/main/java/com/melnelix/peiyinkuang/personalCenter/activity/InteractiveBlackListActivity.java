/*
 * Shows one of two server-side user lists, either the interactive blacklist or the users whose
 * posts are hidden, chosen by the "type" extra, and lets the user remove entries from it. onCreate
 * reads the type, builds the views and asks for page 1. The replies come back through one Handler:
 * code 1 carries a list page and code 2 the result of a removal. pageNo, loadMorePending and
 * position are shared between the request methods and the Handler, so a failed load-more can step
 * the page back and a removal reply can find the row it belongs to.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.InteractiveBlackListAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

/**
 * 互动黑名单
 * 不看TA的动态
 */
public class InteractiveBlackListActivity extends BaseWhiteStatusActivity {
    private RecyclerView recyclerView;
    private InteractiveBlackListAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    private String type = "blackList";
    /**
     * Page number sent as "pageno"; 1 means the list is replaced rather than appended to.
     */
    private int pageNo = 1;
    /**
     * Adapter row chosen in the confirm dialog, kept here because the removal reply only carries
     * JSON, not the row it belongs to.
     */
    private int position = 0;
    /**
     * True while a load-more request is out, so a failed reply can step pageNo back.
     */
    private boolean loadMorePending = false;
    private PageLoadingView loadingView;
    /**
     * Every message, including removal results, first stops both the pull-to-refresh and the
     * load-more spinners so neither stays stuck on a reply or failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                // A failed request is passed with its code in arg1 to the page-level failure view,
                // after undoing any page step made for load-more.
                case -1:
                    rollBackLoadMore();
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;

                // Codes 1 and 2 match the what values passed to HttpUtil in requestList and
                // removeUser.
                case 1:
                    onListLoaded(msg.obj.toString());
                    break;

                case 2:
                    onRemoveResult(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is missing, which overwrites the "blackList"
        // default, so a missing type falls into the hidden-posts branch everywhere below.
        type = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_base_list);
        initViews();
        requestList();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);

        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout)findViewById(R.id.fl_parent)).addView(loadingView);

        //拖动到刷新时DragView保持在顶部
        refreshLayout.setFloatRefresh(true);
        initRefreshLayout(refreshLayout);
        TextView tvTitle = (TextView)findViewById(R.id.titleTt);
        if ("blackList".equals(type)) {
            tvTitle.setText("互动黑名单");
        }else {
            tvTitle.setText("不看TA的动态");
        }
        // Retrying from the failure view always restarts at page 1.
        loadingView.setOnReLoadClickListener(() -> reloadFirstPage());
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadMorePending = false;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page is advanced before the request so requestList can read it;
                // rollBackLoadMore undoes this if the reply is not a success.
                pageNo++;
                loadMorePending = true;
                requestList();
            }
        });
    }

    private void reloadFirstPage() {
        pageNo = 1;
        loadMorePending = false;
        requestList();
    }

    /**
     * Only steps back when a load-more is still pending, so refresh or first-page failures leave
     * pageNo alone. Example: load-more from page 2 sets pageNo to 3; on failure it returns to 2
     * and the next load-more asks for 3 again.
     */
    private void rollBackLoadMore() {
        if (loadMorePending) {
            loadMorePending = false;
            pageNo--;
        }
    }


    private void requestList() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putPageParam("pageno", pageNo);
            // The page size of 20 is also the threshold onListLoaded uses to decide whether
            // another page may exist.
            params.putPageParam("pagerows", 20);

            String url = "https://api.service.example/api/app/v1/user/blacklist";
            if (!"blackList".equals(type)) {
                url = "https://api.service.example/api/app/v1/dynamic/selectUserBlacklist";
            }
            // Sent with code 1, so the reply is handled by onListLoaded.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    url,
                    handler,
                    1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeUser(String userId) {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("userId", userId);

            String url = "https://api.service.example/api/app/v1/user/rmBlacklist";
            if (!"blackList".equals(type)) {
                url = "https://api.service.example/api/app/v1/dynamic/rmBlacklist";
            }
            // Sent with code 2, so the reply is handled by onRemoveResult.
            HttpUtil.sendPostEncode(params.buildParams(),
                    url,
                    handler,
                    2,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onListLoaded(String jsonData) {
        ApiParams params = new ApiParams(jsonData);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List list = params.getList();
            // A success clears the pending flag so a later failure message cannot roll back a page
            // that was already loaded.
            loadMorePending = false;
            if (pageNo == 1) {
                // An empty first page turns the loading view into the "no content" view and keeps
                // it on screen instead of removing it.
                if (list == null || list.isEmpty()) {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂无内容!");
                    }
                }else {
                    hideLoading();
                }
                // The adapter and RecyclerView setup happen once, on the first successful
                // first-page reply, even when that list is empty; later first-page replies only
                // swap the data.
                if (adapter == null) {
                    adapter = new InteractiveBlackListAdapter(this,list);
                    adapter.setOnBlackListClickListener((userId, pos) -> showRemoveDialog(userId, pos));
                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(this, 8.0F)).drawLastRowAfter(true));
                    recyclerView.setAdapter(adapter);
                }else {
                    adapter.setmData(list);
                }
            }else {
                // A page after the first is appended to the existing rows.
                if (adapter != null) {
                    adapter.addAll(list);
                }
                hideLoading();
            }
            // Load-more stays enabled only when a full page came back. Example: 20 rows enable it,
            // 13 rows mean the end was reached and disable it.
            if (list != null && refreshLayout != null) {
                refreshLayout.setEnableLoadmore(list.size() >= 20);
                refreshLayout.setAutoLoadMore(list.size() >= 20);
            }
        }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // Permission errors ask the user to log in; other errors show the server message. Both
            // undo the load-more step.
            rollBackLoadMore();
            new LoginPopupWindow(this).show(recyclerView);
            hideLoading();
        }else {
            rollBackLoadMore();
            ToastUtil.showLongToast(params.getMessage());
            hideLoading();
        }
    }

    private void showRemoveDialog(String userId, int position) {
        GeneralUtils.showToastDialog(this, "",
                "确定解除该用户的黑名单状态?", "取消", "确定", (dialog, which) -> {
                    // The row is stored only when the user confirms, just before the removal
                    // request goes out.
                    this.position = position;
                    dialog.dismiss();
                    removeUser(userId);
                });
    }

    private void onRemoveResult(String jsonData) {
        ApiParams params = new ApiParams(jsonData);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("操作成功!");
            if (adapter != null) {
                // Removes the row saved by showRemoveDialog once the server reports success.
                adapter.remove(position);
            }
        }else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(recyclerView);
        }else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * Detaches and drops the loading view; because the field becomes null, later calls do nothing.
     */
    private void hideLoading() {
        if (this.loadingView != null) {
            this.loadingView.stopLoading();
            this.loadingView.setVisibility(View.GONE);
            ((FrameLayout)findViewById(R.id.fl_parent)).removeView(loadingView);
            this.loadingView = null;
        }
    }

    /**
     * Does nothing for a null context; type should be "blackList" for the blacklist, any other
     * value shows the hidden-posts list.
     */
    public static void start(Context context, String type) {
        if (context == null) {
            return;
        }

        Intent starter = new Intent(context, InteractiveBlackListActivity.class);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }
}
