/*
 * Shows a paged list of recommendations in one of two modes, chosen by the "type" intent extra,
 * and fetches 15 rows per page from one of two endpoints. onCreate reads the mode, builds the
 * views and adapter, wires the listeners, then requests page 1. The field pageNo is shared by the
 * load-more listener, the reload click, loadData and the Handler, which receives data as what 2
 * and failures as what -1. Page 1 replaces the items or shows an empty view, later pages append,
 * and a loading view covers the list until the first non-empty page arrives.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.melnelix.peiyinkuang.personalCenter.adapter.UserRecommendListAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;

//type :0  高手作品推荐   1  配音达人推荐
public class UserDubRecommendActivity extends BaseWhiteStatusActivity {

    private PageLoadingView loadingView;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private UserRecommendListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_dub_recommend);
        // Must run before initView, because the title and the adapter are both built from type.
        getIntentData();
        initView();
        setListener();
        loadData();
    }


    private void initView() {
        loadingView = new PageLoadingView(this);
        ((FrameLayout)findViewById(R.id.fl_parent)).addView(loadingView);
        loadingView.startLoading();
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setFloatRefresh(true);
        // Pull-down refresh is switched off here, so paging in this layout goes through load-more.
        refreshLayout.setEnableRefresh(false);
        TextView titleTt = findViewById(R.id.titleTt);
        if(type == 1){
            titleTt.setText("配音达人推荐");
        }else if(type == 0){
            titleTt.setText("高手作品推荐");
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserRecommendListAdapter(this,type);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Defaults to 0 when no extra is given; 0 selects the hot dub list and 1 the expert list,
     * while any other value sets no title and sends no request.
     */
    private int type = 0;
    /**
     * One-based page index; load-more raises it before requesting and a failed request lowers it
     * again.
     */
    private int pageNo = 1;
    private void setListener() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadData();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Incremented before the request; on failure the Handler decrements it, so 2
                // becomes 3 and returns to 2, and the next load-more asks for page 3 again.
                pageNo++;
                loadData();
            }
        });
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Restarting at page 1 makes handleDataResult replace the items instead of
                // appending them.
                pageNo = 1;
                loadData();
            }
        });
    }
    private void loadData() {
        String token = SettingUtil.getUserInfo(UserDubRecommendActivity.this).getUserToken();
        // Without a token no request is sent, so no Handler message arrives and the loading view
        // stays as it is.
        if(TextUtils.isEmpty(token)){
            return;
        }
        try{
            ApiParams params = new ApiParams();
            params.putPageParam("pageno",pageNo);
            // This row count must match the size < 15 check in handleDataResult, which decides
            // whether more pages exist.
            params.putPageParam("pagerows",15);
            params.put("token",token);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            if(type == 1){
                // The what value 2 passed here is the case the Handler routes to handleDataResult.
                HttpUtil.sendPostEncodeAndResultDecode(params.encode(), "https://api.service.example/api/app/v1/vshow/expertAuditList", handler, 2, true, getRequestTag());
            }else if(type == 0) {
                HttpUtil.sendPostEncodeAndResultDecode(params.encode(), "https://api.service.example/api/app/v1/vshow/hotDubAuditList", handler, 2, true, getRequestTag());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void handleDataResult(String result) {
        if (refreshLayout != null) {
            // Ends the load-more animation for both success and error statuses.
            refreshLayout.finishLoadmore();
        }
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {

            List list;
            // A null list counts as empty, so page 1 shows the empty view and load-more is
            // disabled.
            if (params.getList() == null) {
                list = new ArrayList<>();
            } else {
                list = params.getList();
            }
            int size = list.size();
            if (pageNo == 1) {
                if (list.size() == 0) {
                    if (loadingView != null){
                        // Type 0 uses dub_recommend_no_data and every other type uses
                        // master_recommend_no_data.
                        loadingView.showNoContentView(true, -1, type == 0 ? getResources().getString(R.string.dub_recommend_no_data)
                                : getResources().getString(R.string.master_recommend_no_data));
                    }
                }else {
                    hideLoadingView();
                    if (adapter != null) {
                        adapter.setItems(list);
                    }
                }
            } else {
                if (size > 0) {
                    if (adapter != null) {
                        adapter.addItems(list);
                    }
                }
            }
            // A full page of 15 keeps load-more on, while a page of 7 marks the end; nothing in
            // this class turns it back on.
            if (size < 15) {
                refreshLayout.setEnableLoadmore(false);
            }
        } else {
            if (loadingView != null) {
                // Works only while the loading view still exists, that is, before the first
                // non-empty page was shown.
                loadingView.setNetLoadError();
            }
        }
    }
    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            // After this, every null check on loadingView skips it, so later empty or error
            // results no longer show the overlay.
            loadingView = null;
        }
    }

    private void getIntentData(){
        Intent intent = getIntent();
        if(intent != null){
            type = intent.getIntExtra("type",0);
        }
    }
    // what 2: data received, what -1: request failed
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    String result = msg.obj.toString();
                    UserDubRecommendActivity.this.handleDataResult(result);
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    // Undoes the increment from onLoadMore, so a failed page is requested again;
                    // page 1 is never lowered.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    // Receives the current loading view, which is null once the first page has
                    // been shown, along with the failure code from arg1.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    /**
     * Entry point for other screens, which pass 0 or 1 as the mode read by getIntentData.
     */
    public static void start(Context context,int type){
        Intent intent = new Intent(context,UserDubRecommendActivity.class);
        intent.putExtra("type",type);
        context.startActivity(intent);
    }

}
