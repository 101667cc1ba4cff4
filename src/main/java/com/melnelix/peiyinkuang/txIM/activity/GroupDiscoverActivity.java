/*
 * Shows a paged list of groups from the square-group endpoint, under a header with three category
 * entries, plus a search bar and a create-group button. onCreate builds the views, wires the
 * listeners and requests page 1. Each HTTP call posts its result to the shared handler under a
 * message code, and the handler routes it to handleListResult or handleCreateResult. The pageNo
 * field is shared by the refresh, load-more and reload paths, and it moves forward only when a
 * later page comes back with a success status. The full-screen loading view is removed by
 * hideLoading and the field is then null, so later code checks it before use.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupDiscoverAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class GroupDiscoverActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RelativeLayout rlBtn;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private GroupDiscoverAdapter adapter;
    private PageLoadingView loadingView;
    private View headerView;
    private LinearLayout makeFriendLayout;
    private LinearLayout schoolLayout;
    private LinearLayout organizationLayout;
    private LinearLayout searchLayout;

    /**
     * Number of the last page accepted. It is reset to 1 by refresh or reload, and increased in
     * handleListResult when a later page succeeds.
     */
    private int pageNo;

    /**
     * Message codes: 1 and 3 carry first-page and later-page response bodies in obj, 2 carries the
     * create-qualification body, -1 passes arg1 to NetRequestFailManager, and 0 means a network
     * error. Codes 1, 2 and 3 call obj.toString(), so they need a non-null obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // first page loaded
                case 1:
                    if (null != refreshLayout) {
                        refreshLayout.finishRefreshing();
                    }
                    handleListResult(msg.obj.toString(), false);
                    break;
                // Failure codes finish both the refresh and the load-more indicators, because
                // either kind of request may be the one pending.
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (null != refreshLayout) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(GroupDiscoverActivity.this, R.string.network_error);
                    break;
                // further page loaded
                case 3:
                    if (null != refreshLayout) {
                        refreshLayout.finishLoadmore();
                    }
                    handleListResult(msg.obj.toString(), true);
                    break;
                // create-group qualification result
                case 2:
                    handleCreateResult(msg.obj.toString());
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_group);
        initViews();
        // initViews must run first, because bindListeners dereferences the views and the
        // loadingView that it creates.
        bindListeners();
        pageNo = 1;
        loadPage(pageNo);
    }

    /**
     * The parameter shadows the field, and callers pass the page they want. A page holds 14 rows,
     * and handleListResult compares against the same 14.
     */
    private void loadPage(int pageNo) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putValue("pageno", pageNo);
            apiParams.putValue("pagerows", 14);
            // The request code tells the handler whether to replace the list (1) or append to it
            // (3). Only the first-page call passes the extra true argument.
            if (pageNo == 1) {
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/group/squareGroupList", handler,
                        1, true, getRequestTag());
            } else {
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.service.example/api/app/v1/group/squareGroupList", handler,
                        3, getRequestTag());

            }
        } catch (Exception e) {
            // If building or sending fails here, no message reaches the handler, so no result is
            // handled for this request.
            e.printStackTrace();
        }
    }

    /**
     * isMore false replaces the adapter data with a first page. isMore true appends a later page
     * and advances pageNo.
     */
    private void handleListResult(String result, boolean isMore) {
        // Results can arrive after the activity has started finishing, and then no view is
        // touched.
        if (isFinishing()) {
            return;
        }
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList();
            if (!isMore) {
                // An empty first page shows the no-content view, clears any shown rows and turns
                // load-more off.
                if (list == null || list.size() == 0) {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "");
                    }
                    if (adapter != null) {
                        adapter.setmData(list != null ? list : new ArrayList());
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setEnableLoadmore(false);
                        refreshLayout.setAutoLoadMore(false);
                    }
                    return;
                }
                // The adapter is created lazily on the first non-empty first page. That is when
                // the header is attached and the RecyclerView gets its layout manager, and later
                // refreshes only swap the data.
                if (adapter == null) {
                    adapter = new GroupDiscoverAdapter(this, list);
                    adapter.setHeader(headerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(list);
                }
                hideLoading();
            } else {
                // The page number advances even when the later page is empty, so the next
                // load-more asks for the page after it. For example, with pageNo 2, a load-more
                // requests 3, and a success with 0 rows sets pageNo to 3 and shows the no-data
                // toast.
                pageNo++;
                if (list == null || list.size() == 0) {
                    ToastUtil.show(this, R.string.no_data);
                } else if (null != adapter) {
                    adapter.addAll(list);
                }
            }
            // A null list on a later page leaves the load-more flags as they were.
            if(list == null){
                return;
            }
            // Load-more stays on only when the page came back full. For example, 14 rows turns it
            // on and 9 rows turns it off.
            if (refreshLayout != null){
                refreshLayout.setEnableLoadmore(list.size() >= 14 ? true : false);
                refreshLayout.setAutoLoadMore(list.size() >= 14 ? true : false);
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            // An error status also removes the loading view, so a failed first load leaves the
            // list area in place of the spinner.
            hideLoading();
        }
    }

    /**
     * Takes the loading view out of fl_parent and drops the reference, so later calls do nothing.
     */
    private void hideLoading() {
        if(loadingView!=null){
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = (FrameLayout) findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    private void bindListeners() {
        rlBtn.setOnClickListener(this);
        makeFriendLayout.setOnClickListener(this);
        schoolLayout.setOnClickListener(this);
        organizationLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        //手动刷新
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);

                // Refresh and reload both restart at page 1, so handleListResult replaces the rows
                // rather than appending them.
                GroupDiscoverActivity.this.pageNo = 1;
                loadPage(pageNo);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The next page is requested, and the page number moves forward only once that
                // page loads.
                loadPage(pageNo + 1);
            }
        });

        // Registered once from onCreate, while loadingView is still non-null, before any result
        // can arrive.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                pageNo = 1;
                loadPage(pageNo);
            }
        });
    }

    private void initViews() {
        //loading
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout parent = (FrameLayout) findViewById(R.id.fl_parent);
        // The loading view overlays the content inside fl_parent until hideLoading removes it.
        parent.addView(loadingView);

        TextView title = findViewById(R.id.titleTt);
        title.setText("群组广场");
        rlBtn = (RelativeLayout)findViewById(R.id.rl_btn);
        // The create-group label is built in code and centred inside a LinearLayout, and that
        // layout is added to rl_btn.
        TextView textView = new TextView(this);
        textView.setText("＋建群");
        textView.setTextColor(getResources().getColor(R.color.black_000832));
        textView.setTextSize(16);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(textView);
        rlBtn.addView(linearLayout);

        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        initRefreshLayout(refreshLayout);

        recyclerView = (RecyclerView)findViewById(R.id.swipe_target);
        searchLayout = findViewById(R.id.ll_search);
        // The header is inflated with no parent and is handed to the adapter only when the adapter
        // is first created.
        headerView = View.inflate(this, R.layout.header_discover_group, null);
        makeFriendLayout = headerView.findViewById(R.id.ll_make_friend);
        schoolLayout = headerView.findViewById(R.id.ll_scholl);
        organizationLayout = headerView.findViewById(R.id.ll_organization);
        View llParent = headerView.findViewById(R.id.ll_parent);
        // The header row's height is one third of the screen width, for example 1080 px gives 360
        // px.
        LayoutUtils.setLayoutHeight(llParent, ScreenUtils.getScreenWidth()/3);

    }

    /**
     * Each category entry opens GroupListActivity with a category code string and a title. Search
     * opens GroupSearchActivity, and the create button goes through applyForGroup.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_make_friend:
                intent = GroupListActivity.createIntent(this,
                        "3",
                        "兴趣交友");
                startActivity(intent);

                break;
            case R.id.ll_scholl:
                intent = GroupListActivity.createIntent(this,
                        "1",
                        "学校专区");
                startActivity(intent);
                break;
            case R.id.ll_organization:
                intent = GroupListActivity.createIntent(this,
                        "2",
                        "培训机构");
                startActivity(intent);
                break;
            case R.id.ll_search:
                intent = GroupSearchActivity.newIntent(this);
                startActivity(intent);
                break;
            case R.id.rl_btn:
                applyForGroup();
                break;
        }
    }

    private void applyForGroup() {
        String userToken = SettingUtil.getUserInfo(this).getUserToken();
        // A null or empty token counts as logged out, and the login popup is shown, anchored to
        // the RecyclerView, instead of sending a request.
        if (userToken == null || "".equals(userToken)) {
            ToastUtil.show(this, "你还没有登录,请先登录~");
            LoginPopupWindow popupWindow = new LoginPopupWindow(this);
            popupWindow.show(recyclerView);
        } else {
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                apiParams.put("token", SettingUtil.getUserInfo(this).getUserToken());
                // The reply comes back as code 2, which the handler passes to handleCreateResult.
                HttpUtil.sendPostEncode(apiParams.buildParams(),
                        "https://api.service.example/api/app/v1/group/insertQualified", handler,
                        2, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on the create-qualification reply by status. Success opens GroupCreateActivity, a
     * permission error prompts for login, and any other status shows the server message.
     */
    private void handleCreateResult(String result) {
        if (isFinishing()) {
            return;
        }
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            Intent intent = GroupCreateActivity.createIntent(this);
            startActivity(intent);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            LoginPopupWindow popupWindow = new LoginPopupWindow(this);
            popupWindow.show(recyclerView);
        } else {
            // The dialog shows the server's message and has a single button that only dismisses
            // it.
            MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(this);
            builder.setMessage(apiParams.getMessage());
            builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

}
