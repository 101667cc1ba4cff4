/*
 * Lists the user's praise records, 15 rows per page, with pull-to-refresh, load-more and a
 * checkbox that adds validRecommend=0 to the query. Each fetch goes through requestPraiseList,
 * which numbers the request and wraps its reply in a one-off Handler. That Handler forwards to
 * handler only if no newer request has been sent, so a late reply to an older filter or page is
 * dropped. handler stops the spinners and passes success bodies to handlePraiseResponse, which
 * replaces rows on page 1, appends them on later pages, and steps pageNo back when a later page
 * fails.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.ShareDubPraiseAmountRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

public class ShareDubPraiseAmountActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RelativeLayout backLayout;
    private TextView titleView;
    private CheckBox checkBox;
    private ShareDubPraiseAmountRcvAdapter praiseAdapter;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private FrameLayout parentLayout;
    private String validRecommend;//勾选时为"0"，否则为空
    /**
     * Created at startup and reused for the loading, empty and error states; cancelLoadingView
     * only hides it, so the checkbox can show it again.
     */
    private PageLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_dub_praise_amount);
        initViews();
        bindListeners();
        requestPraiseList();
    }

    private void initViews(){
        backLayout=findViewById(R.id.backRl);
        titleView=findViewById(R.id.titleTt);
        checkBox=findViewById(R.id.cb_check);
        recyclerView=findViewById(R.id.rcv);
        refreshLayout=findViewById(R.id.refresh);
        parentLayout=findViewById(R.id.fl_parent);
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);
        titleView.setText("点赞统计");

        refreshLayout.setFloatRefresh(true);
        initRefreshLayout(refreshLayout);
    }

    private void bindListeners(){
        backLayout.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Changing the filter restarts from page 1 and shows the overlay until the reply
                // replaces the rows.
                if(isChecked){
                    validRecommend="0";
                }else{
                    validRecommend="";
                }
                pageNo=1;
                loadingView.startLoading();
                loadingView.setVisibility(View.VISIBLE);
                requestPraiseList();
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo=1;
                requestPraiseList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo++;
                requestPraiseList();
            }
        });

        // Reload repeats the request for the current pageNo and filter.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                requestPraiseList();
            }
        });
    }

    private int pageNo=1;
    /**
     * Incremented for every request. Example: if request 3 is still pending when request 4 is
     * sent, the reply to 3 sees seq 3 != 4 and is ignored, so it neither changes rows nor stops
     * spinners.
     */
    private int requestSeq;
    private void requestPraiseList(){
        try{
            ApiParams params=new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            if(!TextUtils.isEmpty(validRecommend)){
                params.put("validRecommend",validRecommend);
            }
            params.putPageParam("pageno",pageNo);
            params.putPageParam("pagerows",15);
            // Captured per request so each wrapper Handler compares its own number against the
            // latest one.
            final int seq = ++requestSeq;
            Handler requestHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Only the reply to the latest request is handled.
                    if (seq == requestSeq) {
                        handler.handleMessage(msg);
                    }
                }
            };
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.videoapp.example/api/app/v1/vshow/selectpageRewardPraiseList", requestHandler, 1, getRequestTag());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Success fills the list, a permission error asks the user to log in, and any other status
     * shows the server message.
     */
    private void handlePraiseResponse(String response) {
        ApiParams apiParams=new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List praiseList = apiParams.getList();
            if (refreshLayout != null) {
                // Load-more stays on only after a full page: 15 rows enable it, while 9 rows or a
                // null list disable it.
                boolean hasMore = praiseList != null && praiseList.size() >= 15;
                refreshLayout.setEnableLoadmore(hasMore);
                refreshLayout.setAutoLoadMore(hasMore);
            }
            // An empty first page also empties the list; an empty later page keeps the rows shown.
            if (praiseList==null || praiseList.isEmpty()) {
                if (pageNo == 1 && praiseAdapter != null) {
                    praiseAdapter.clear();
                }
                if (loadingView!=null){
                    loadingView.showNoContentView(true,-1,"点赞记录为空~");
                }
                return;
            }
            // The overlay is hidden but kept in the layout, since the checkbox listener shows it
            // again.
            cancelLoadingView();
            if (pageNo == 1) {
                // The adapter and layout are created on the first non-empty page 1 and reused
                // after that.
                if (praiseAdapter == null) {
                    praiseAdapter = new ShareDubPraiseAmountRcvAdapter(this, praiseList);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this, 8),
                            true, false));
                    recyclerView.setAdapter(praiseAdapter);
                } else {
                    praiseAdapter.setmData(praiseList);
                }
            } else {
                if (praiseAdapter != null) {
                    praiseAdapter.addAll(praiseList);
                }
            }
        }else if(ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())){
            // Anchors the login popup on the list and hides the overlay so the popup is not
            // covered.
            new LoginPopupWindow(this).show(recyclerView);
            cancelLoadingView();
        }else{
            // A failed later page steps pageNo back so the next load-more retries it; a failed
            // first page shows the error state on the overlay.
            ToastUtil.showLongToast(apiParams.getMessage());
            if (pageNo > 1) {
                pageNo--;
            } else if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Only what 1 (response body) and 0 (network error) are handled; the spinners are stopped for
     * every message.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what){
                case 1:
                    handlePraiseResponse(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    // A later page rolls back and keeps the rows shown; a failed first page shows
                    // the reload error on the overlay.
                    if (pageNo > 1) {
                        pageNo--;
                        cancelLoadingView();
                    } else if (loadingView != null) {
                        loadingView.setNetLoadError();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backRl:
                finish();
                break;
        }
    }

    /**
     * A null context is ignored instead of starting the screen.
     */
    public static void launch(Context context){
        if (context==null)
            return;
        context.startActivity(new Intent(context,ShareDubPraiseAmountActivity.class));
    }

    /**
     * Detaches the overlay and clears the field; if parentLayout was never found, it returns
     * without touching the overlay.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            if (parentLayout == null)
                return;
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Unlike removeLoadingView, this keeps the instance so it can be shown again.
     */
    private void cancelLoadingView() {
        if (loadingView != null) {
            loadingView.cancelLoading();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches the overlay before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeLoadingView();
    }
}
