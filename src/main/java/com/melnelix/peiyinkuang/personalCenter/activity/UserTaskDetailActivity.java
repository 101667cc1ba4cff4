/*
 * Shows a paged list of the user's prop detail entries, ten per request, with pull-to-refresh and
 * load-more. pageNo and hasMore are shared by the refresh listener, the request builder and both
 * reply paths: refresh resets them to page 1, load-more advances pageNo only while hasMore holds,
 * and a failure moves pageNo back one page. Every reply reaches the main-thread handler, which
 * stops both spinners and hands the JSON to handleResponse, where page 1 replaces the rows and
 * later pages append.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.UserTaskDetailAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UserTaskDetailActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private ImageView returnButton;
    private TextView groupNameView, titleView, todoView;

    private TwinklingRefreshLayout refreshLayout;
    private ListView detailListView;
    private UserTaskDetailAdapter adapter;
    /**
     * Backing list shared with the adapter after the first reply; it is cleared or appended in
     * place and not reassigned, so the adapter stays in sync.
     */
    private List dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_task_detail);

        initViews();
        initListeners();
        requestDetail();
    }

    private void initViews() {
        returnButton = findViewById(R.id.iv_return);
        groupNameView = findViewById(R.id.tv_group_name);
        titleView = findViewById(R.id.tv_title);
        todoView = findViewById(R.id.tv_todo);
        detailListView = findViewById(R.id.lv_task_detail);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);

        groupNameView.setText("任务中心");
        titleView.setText("明细");
        todoView.setVisibility(View.GONE);
        groupNameView.setVisibility(View.VISIBLE);
    }

    private void initListeners() {
        returnButton.setOnClickListener(this);
        groupNameView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Both are reset so the reload starts from the first page and load-more is allowed
                // again after the end was reached.
                pageNo = 1;
                hasMore = true;
                requestDetail(); // 下拉刷新
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // When the end is already known no request is sent, so the spinner has to be
                // stopped here instead of by the handler.
                if (hasMore) {
                    pageNo++;
                    requestDetail();
                } else {
                    ToastUtil.show(UserTaskDetailActivity.this, "没有更多明细数据了~");
                    refreshLayout.finishLoadmore();
                }
            }
        });
    }

    // 网络请求
    private int pageNo = 1;
    private boolean hasMore = true;

    private void requestDetail() {
        try {
            ApiParams params = new ApiParams();
            params.addPageParam("pageno", pageNo);
            params.addPageParam("pagerows", 10);
            params.addParam("token", SettingUtil.getUserInfo(this).getUserToken());
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.toJsonString(), "https://api.example/api/app/sign/userPropDetail", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    // 主线程的handler
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            // Stopping both animations first means the spinner ends on every outcome, including
            // network errors and failed statuses.
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (message.what) {
                case 0:
                    ToastUtil.show(UserTaskDetailActivity.this, R.string.network_error);
                    // Undoing the increment from onLoadMore makes the next load-more ask for the
                    // same page again, e.g. 2 becomes 3 on scroll and back to 2 on failure; page 1
                    // is never lowered.
                    if (pageNo > 1)
                        pageNo--;
                    break;
                case 1:
                    LogUtil.e("TAG", message.obj.toString());
                    handleResponse(message.obj.toString());
                    break;
            }
        }
    };

    // 处理网络请求返回数据
    private void handleResponse(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List list = params.getList() == null ? new ArrayList() : params.getList();
            // Server total of rows; e.g. with 25 and pages of 10 the list grows to 10, 20, then
            // 25, and only the third reply reaches the total and clears hasMore. A missing value
            // counts as 0, so any success clears it.
            int rowsall = params.getValue("rowsall") == null ? 0 : (Integer) params.getValue("rowsall");
            if (adapter == null) {
                dataList = list;
                adapter = new UserTaskDetailAdapter(this, dataList);
                detailListView.setAdapter(adapter);
                if (dataList.size() == 0)
                    ToastUtil.show(this, "还没有明细数据~");
            } else {
                // pageNo 1 comes from the first load or a refresh and replaces the rows; any
                // higher page is appended after them.
                if (pageNo == 1) {
                    dataList.clear();
                    dataList.addAll(list);
                } else {
                    dataList.addAll(list);
                }
                adapter.notifyDataSetChanged();
            }
            // On success hasMore is only ever set false. A refresh or a failed reply sets it back to true.
            if (dataList.size() >= rowsall)
                hasMore = false;
            // A page shorter than 10 rows is taken as the last one, so load-more and auto-load are
            // switched off; a full page switches them back on.
            if (refreshLayout != null) {
                refreshLayout.setEnableLoadmore(list.size() >= 10 ? true : false);
                refreshLayout.setAutoLoadMore(list.size() >= 10 ? true : false);
            }
        } else {
            // A failed status allows load-more again and steps pageNo back, so a retry fetches the
            // page that failed.
            ToastUtil.show(this, R.string.data_load_error);
            hasMore = true;
            if (pageNo > 1)
                pageNo--;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
            case R.id.tv_group_name:
                finish();
                break;
        }
    }
}
