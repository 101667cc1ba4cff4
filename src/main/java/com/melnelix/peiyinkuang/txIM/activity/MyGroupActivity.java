/*
 * Shows the groups the signed-in user belongs to, fetched from the server when the screen is
 * created. While the request runs, a PageLoadingView sits on top of the root layout. handler
 * passes the reply to handleGroupsResponse, which either switches that view to a no-content
 * message or fills a RecyclerView. On a filled list or an error status, the loading view is
 * removed and dropped. The loading view's reload button repeats the same request, and pull refresh
 * and load-more are turned off, so only that request changes the list.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.MyGroupRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.List;

public class MyGroupActivity extends BaseWhiteStatusActivity {

    private FrameLayout rootLayout;
    private PageLoadingView loadingView;

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView groupRecycler;
    private MyGroupRcvAdapter groupAdapter;

    // ========== lifecycle ==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);

        initViews();
        setupReloadListener();
        loadMyGroups();
    }

    // ========== init ==========
    private void initViews() {
        rootLayout = findViewById(R.id.fl_parent);
        // The loading view is created in code and added over the content; it stays until
        // hideLoadingView removes it.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        rootLayout.addView(loadingView);

        groupRecycler = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOverScrollTopShow(false);
        // Refresh and load-more are both disabled, so the layout only hosts the list.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadmore(false);
        initRefreshLayout(refreshLayout);

        ((TextView) findViewById(R.id.titleTt)).setText("我的群组");
    }

    private void setupReloadListener() {
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                loadMyGroups();
            }
        });
    }

    // ========== load groups ==========
    private void loadMyGroups() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());

            // The reply reaches handler as what 1, the case that calls handleGroupsResponse.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    "https://api.sample-app.example/api/app/v1/group/myGroups",
                    handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleGroupsResponse(String response) {
        ApiParams result = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            List groups = result.getList();

            // An empty or missing list keeps the loading view but shows the no-content message
            // there; returning early skips hideLoadingView so that message stays visible.
            if (groups == null || groups.size() == 0) {
                // no content state
                if (loadingView != null) {
                    loadingView.showNoContentView(true, -1, "暂未创建或加入群组!");
                }
                return;
            }

            // The adapter and layout manager are set up on the first non-empty reply; any later
            // reply only replaces the adapter's data.
            if (groupAdapter == null) {
                groupAdapter = new MyGroupRcvAdapter(this, groups);
                groupRecycler.setHasFixedSize(true);
                groupRecycler.setLayoutManager(new LinearLayoutManager(MyGroupActivity.this));
                groupRecycler.setAdapter(groupAdapter);
            } else {
                groupAdapter.setmData(groups);
            }
            hideLoadingView();
        } else {
            ToastUtil.show(MyGroupActivity.this, R.string.data_load_error);
            hideLoadingView();
        }
    }

    // ========== loading view helpers ==========
    private void hideLoadingView() {
        // Setting loadingView to null afterwards makes later calls, such as the one in onDestroy
        // after a successful load, do nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            rootLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    // ========== handler ==========
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (-1):
                    // what -1 passes the loading view and the failure code in arg1 to
                    // NetRequestFailManager.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleGroupsResponse(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    // ========== lifecycle ==========
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the loading view if it is still shown, for example after a no-content reply.
        hideLoadingView();
    }
}
