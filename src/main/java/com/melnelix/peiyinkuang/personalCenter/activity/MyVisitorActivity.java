/*
 * Shows a paged list of visitors to the current user, headed by total and today visitor counts
 * taken from the launching intent's "data" bundle. onCreate reads the counts, builds the views,
 * wires the listeners and requests page 1. Each request posts to the visitor list endpoint for 15
 * rows, and the main-thread handler routes a successful reply to onVisitorsResponse. pageNo and
 * hasMore are shared by the load-more listener, the handler and the response parser: load-more
 * raises pageNo before requesting, and every failure path lowers it again so the same page is
 * retried. The full-screen loading view stays up until the first non-empty page or an error status
 * arrives, and the field is null from then on.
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
import com.melnelix.peiyinkuang.personalCenter.adapter.MyVisitorAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyVisitorActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private PageLoadingView loadingView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MyVisitorAdapter adapter;
    /**
     * One-based page index sent as "pageno"; failure paths decrement it but never below 1.
     */
    private int pageNo = 1;
    /**
     * Recomputed after each successful non-empty-first-page response; while false, load-more shows
     * a toast instead of sending a request.
     */
    private boolean hasMore = true;
    /**
     * Both counts come only from the intent and are written to the header once in initViews;
     * responses never update them.
     */
    private int todayVisitCount = 0;
    private int allVisitCount = 0;
    /**
     * Message codes: -1 is a failed request with its code in arg1, 0 is a network error, and 1 is
     * success with the body in obj. Both refresh indicators are finished first so the spinner
     * stops whatever the outcome.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (message.what) {
                //请求失败
                case -1:
                    new NetRequestFailManager(loadingView, message.arg1);
                    // Steps back the page raised by load-more: at page 3 a load-more asks for 4,
                    // the failure returns pageNo to 3, and the next load-more asks for 4 again.
                    if (pageNo > 1) pageNo--;
                    break;

                //网络错误
                case 0:
                    ToastUtil.show(MyVisitorActivity.this, R.string.network_error);
                    if (pageNo > 1) pageNo--;
                    break;

                //网路请求正常
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    onVisitorsResponse(message.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counts are read before initViews because initViews writes them into the header only
        // once, and loadVisitors runs last because its reply needs the recycler view and loading
        // view set up here.
        setContentView(R.layout.activity_my_visitor);
        //读取上个页面传递过来的数据
        readIntentData();
        //初始化控件
        initViews();
        //设置监听事件
        setListeners();
        //获取访客列表
        loadVisitors();
    }

    private void initViews() {
        //页面加载动画
        loadingView = new PageLoadingView(this);
        // The loading view covers fl_parent until hideLoadingView removes it; its reload button
        // re-requests the current pageNo.
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
        TextView title = findViewById(R.id.titleTt);
        TextView allVisitCountTv = findViewById(R.id.tv_all_visitcount);
        TextView todayVisitCountTv = findViewById(R.id.tv_today_visitcount);
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh is disabled just below, so paging happens only through load-more at the
        // bottom.
        refreshLayout.setFloatRefresh(true);
        //禁止下拉刷新
        refreshLayout.setEnableRefresh(false);
        //设置刷新效果
        initRefreshLayout(refreshLayout);
        title.setText("新访客");
        // Shows 0 for either count when the intent carried no bundle or no matching key.
        allVisitCountTv.setText("总访客：" + allVisitCount);
        todayVisitCountTv.setText("今日访客：" + todayVisitCount);
    }

    private void setListeners() {
        //重新加载回调方法
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                //获取访客列表
                loadVisitors();
            }
        });
        //下拉刷新与上拉加载事件
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Resetting to page 1 makes the reply replace the adapter's data through setmData
                // instead of appending.
                try {
                    //页码设回1
                    pageNo = 1;
                    //刷新列表
                    loadVisitors();
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.finishRefreshing();
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                try {
                    // With nothing more to fetch no reply will arrive, so the load-more indicator
                    // is finished here directly.
                    if (hasMore) {
                        //页码自增
                        pageNo++;
                        //刷新列表
                        loadVisitors();
                    } else {
                        refreshLayout.finishLoadmore();
                        ToastUtil.show(MyVisitorActivity.this, "没有更多访客记录了~");
                    }
                } catch (Exception e) {
                    refreshLayout.finishLoadmore();
                    e.printStackTrace();
                }
            }
        });
    }

    private void readIntentData() {
        Intent intent = getIntent();
        // Counts are read from the "data" bundle under "todayVisitorCount" and "allVisitCount"; a
        // missing bundle returns early and keeps both at 0.
        Bundle bundle = intent.getBundleExtra("data");
        if (bundle == null) {
            return;
        }
        todayVisitCount = bundle.getInt("todayVisitorCount", 0);
        allVisitCount = bundle.getInt("allVisitCount", 0);
    }

    /**
     * Builds the launch intent in the shape readIntentData expects, with the caller's bundle under
     * "data".
     */
    public static Intent newIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MyVisitorActivity.class);
        intent.putExtra("data", bundle);
        return intent;
    }

    @Override
    public void onClick(View view) {
        // iv_return goes through the default back handling, while tv_group_name finishes the
        // activity directly.
        int id = view.getId();
        switch (id) {
            case R.id.iv_return:
                super.onBackPressed();
                break;

            case R.id.tv_group_name:
                finish();
                break;
        }
    }

    /**
     * 获取访客列表
     */
    private void loadVisitors() {
        try {
            ApiParams p = new ApiParams();
            p.put("token", SettingUtil.getUserInfo(this).getUserToken());
            p.put("currentTime", GlobalUtil.getCurrentTime());
            p.add("pageno", pageNo);
            // The page size of 15 must match the hasMore threshold in onVisitorsResponse, or
            // paging will stop early or request past the end.
            p.add("pagerows", 15);
            // The reply arrives on handler with what set to 1 on success.
            HttpUtil.sendPostEncode(p.build(), "https://api.app.example/api/app/v1/user/visitorList", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 访客列表返回数据处理
     */
    private void onVisitorsResponse(String response) {
        ApiParams entity = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(entity.getStatus())) {
            // A null list is treated as empty so the size checks below work.
            List<Map<String, Object>> visitors = entity.getList() == null ?
                    new ArrayList<Map<String, Object>>() : entity.getList();
            // An empty first page keeps the loading view as a no-content message and returns
            // before hasMore and load-more are updated.
            if (pageNo == 1 && visitors.size() == 0) {
                //无访客记录
                loadingView.showNoContentView(true, -1, "还没有访客记录~");
                return;
            } else {
                hideLoadingView();
            }
            // The first page-1 reply creates the adapter and sets up the list with 14dp spacing;
            // later page-1 replies only replace the data.
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new MyVisitorAdapter(this, visitors);
                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this, 14), true, false, false));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(visitors);
                }
            } else {
                // Later pages are appended; if no first page ever succeeded the adapter is null
                // and these rows are dropped.
                if (adapter != null) {
                    adapter.addAll(visitors);
                }
            }
            // A full page may have a successor: 15 rows keep load-more on, 9 rows turn it off.
            // With exactly 15 visitors, page 2 comes back empty, nothing is appended, and hasMore
            // becomes false.
            hasMore = visitors.size() >= 15;
            if (refreshLayout != null) {
                //是否开启加载更多
                refreshLayout.setEnableLoadmore(hasMore);
                refreshLayout.setAutoLoadMore(hasMore);
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            // An error status rolls back the page like the handler's failure cases, and the
            // loading view is removed so the list is not hidden.
            if (pageNo > 1) pageNo--;
            //移除加载动画
            hideLoadingView();
        }
    }

    /**
     * The null check makes repeat calls do nothing once the view has been removed and the field
     * cleared.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl = findViewById(R.id.fl_parent);
            fl.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }
}
