/*
 * Shows a paged list of the groups in one category, with the category id and title taken from the
 * launching Intent, plus pull-to-refresh and load-more. requestGroupList asks for 14 rows per
 * page. A page 1 reply comes back as code 1 and replaces the rows, while later pages come back as
 * code 2 and are appended. A PageLoadingView covers the list until the first page with rows
 * arrives, and is then removed for good.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.annotation.SuppressLint;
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
import com.melnelix.peiyinkuang.txIM.adapter.GroupDiscoverAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 某一分类下的群组列表
 */

public class GroupListActivity extends BaseWhiteStatusActivity {

    private RecyclerView recyclerView;

    private PageLoadingView loadingView;

    private TwinklingRefreshLayout refreshLayout;

    private GroupDiscoverAdapter adapter;

    private String typeId;
    private String typeName;

    /**
     * Last page counted as loaded: refresh and reload reset it to 1, and only a later-page reply
     * with a success status advances it, so a failed load-more asks for the same page again.
     */
    private int pageNo;

    /**
     * Created on the main thread during field initialisation, so replies are handled where views
     * may be touched. Code 0 carries no page kind, so both the refresh and the load-more spinners
     * are stopped.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    //网络请求失败
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    // 网络异常
                    ToastUtil.show(GroupListActivity.this, R.string.network_error);
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    handleGroupList(msg.obj.toString(),false);
                    break;
                case 2:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    handleGroupList(msg.obj.toString(),true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        // parseIntent must come before setupViews because the title is set from typeName.
        parseIntent();
        setupViews();
        setupListeners();
        pageNo = 1;
        requestGroupList(pageNo);
    }

    private void setupViews() {
        // Added on top of the list inside fl_parent, where it spins until the first page is
        // handled.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();

        FrameLayout fl_parent = (FrameLayout) findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);
        TextView titleTv = findViewById(R.id.titleTt);
        titleTv.setText(typeName);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        initRefreshLayout(refreshLayout);
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                requestGroupList(pageNo);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The next page is requested, and the page number moves forward only once that
                // page loads.
                requestGroupList(pageNo + 1);
            }
        });

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                pageNo = 1;
                requestGroupList(pageNo);
            }
        });
    }

    /**
     * The parameter shadows the field, so a load-more request does not change pageNo. The page
     * size of 14 must match the threshold used in handleGroupList. Page 1 replies use code 1 and
     * all others use code 2. For example, a refresh asks for page 1 and gets code 1, while
     * load-more with pageNo 3 asks for page 4 and gets code 2.
     */
    private void requestGroupList(int pageNo){
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime" , GlobalUtil.getCurrentTime());
            params.putPageParam("pageno", pageNo);
            params.putPageParam("pagerows", 14);
            params.put("typeId",typeId);
            if(pageNo == 1){
                HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.server.example/api/app/v1/group/squareGroupList", handler, 1, getRequestTag());
            }else{
                HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.server.example/api/app/v1/group/squareGroupList", handler, 2, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After either path, load-more stays on only when the page came back full. For example, 14
     * rows suggest there may be another page, while 9 rows mark the last page and turn load-more
     * off. A non-success status shows a load error and removes the loading view.
     */
    @SuppressWarnings("unchecked")
    private void handleGroupList(String data, boolean append) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List entityList = params.getList();
            if (!append) {
                // An empty first page shows the no-content view, clears any shown rows and turns
                // load-more off.
                if(entityList == null || entityList.size() == 0){
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "");
                    }
                    if (adapter != null) {
                        adapter.setmData(entityList != null ? entityList : new ArrayList());
                    }
                    refreshLayout.setEnableLoadmore(false);
                    refreshLayout.setAutoLoadMore(false);
                    return;
                }
                // The adapter and layout manager are set up on the first page that has rows; later
                // refreshes only swap the data.
                if(adapter == null) {
                    adapter = new GroupDiscoverAdapter(GroupListActivity.this, entityList);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(GroupListActivity.this));
                    recyclerView.setAdapter(adapter);
                }else{
                    adapter.setmData(entityList);
                }
                hideLoadingView();
            } else {
                // pageNo advances before the empty check, so an empty later page still counts as
                // loaded. Its size of 0 then turns load-more off below.
                pageNo++;
                if(entityList == null || entityList.size() == 0){
                    ToastUtil.show(GroupListActivity.this, R.string.no_data);
                }else if(adapter != null){
                    adapter.addAll(entityList);
                }
            }
            // A null list leaves the load-more setting as it was.
            if (entityList == null) return;
            refreshLayout.setEnableLoadmore(entityList.size() >= 14);
            refreshLayout.setAutoLoadMore(entityList.size() >= 14);
        } else {
            ToastUtil.show(GroupListActivity.this, R.string.data_load_error);
            hideLoadingView();
        }
    }

    /**
     * Removes the view from fl_parent and clears the field, so later calls do nothing.
     */
    private void hideLoadingView(){
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = (FrameLayout) findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            typeId = intent.getStringExtra("typeId");
            typeName = intent.getStringExtra("typeName");
        }
    }

    /**
     * Uses the same keys that parseIntent reads back.
     */
    public static Intent createIntent(Context context, String typeId,String typeName) {
        Intent intentToLaunch = new Intent(context, GroupListActivity.class);
        intentToLaunch.putExtra("typeName", typeName);
        intentToLaunch.putExtra("typeId", typeId);
        return intentToLaunch;
    }
}
