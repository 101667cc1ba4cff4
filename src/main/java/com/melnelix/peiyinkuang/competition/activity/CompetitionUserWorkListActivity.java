/*
 * Lists one user's entries in a competition. onCreate reads the ids, name and status from the
 * intent, overlays a loading view on the parent layout, then posts a single request whose reply
 * returns through messageHandler. A non-empty list fills the adapter and removes the overlay,
 * while an empty list turns the overlay into a no-content message. Errors remove the overlay after
 * a login popup or a toast. The overlay's reload button sends the same request again.
 */
package com.melnelix.peiyinkuang.competition.activity;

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

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionUserWorkRcvAdapter;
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

public class CompetitionUserWorkListActivity extends BaseWhiteStatusActivity {

    private RecyclerView recyclerView;
    private FrameLayout parentLayout;
    /**
     * Overlay shown above the list until a reply arrives. It is set to null once removed, which is
     * how hideLoading and the empty-list branch know whether it is still present.
     */
    private PageLoadingView loadingView;

    private CompetitionUserWorkRcvAdapter adapter;
    private String competitionId;
    private String userName;
    private String userId;
    private String status;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code -1 passes the overlay and arg1 to NetRequestFailManager, code 0 toasts a
                // network error and removes the overlay, and code 1 carries the reply.
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    hideLoading();
                    break;
                case 1:
                    handleWorksResult(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_user_work_list);
        // Extras must be read before initViews, which puts the user name into the title; a missing
        // name prints as "null" through String.format.
        readIntentExtras();
        initViews();
        setListeners();
        requestWorks();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.rcv);
        parentLayout = findViewById(R.id.fl_parent);
        // Started and added before the request is sent so that it covers the list while waiting.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);
        ((TextView) findViewById(R.id.titleTt)).setText(String.format("%s的参赛作品", userName));
    }

    private void setListeners() {
        // Reload sends the same request with the ids read in onCreate.
        loadingView.setOnReLoadClickListener(() -> requestWorks());
    }

    private void requestWorks() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            params.put("userId", userId);
            String param = params.buildParams();
            HttpUtil.sendPostEncode(param, "https://api.example/api/app/v1/dubCompetition/selectDub", messageHandler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleWorksResult(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> dubs = params.getList();

            if (dubs != null && !dubs.isEmpty()) {
                // The adapter, layout manager and 14dp divider decoration are set up once; a later
                // successful reply only replaces the data, so the decoration is not stacked.
                if (adapter == null) {
                    adapter = new CompetitionUserWorkRcvAdapter(CompetitionUserWorkListActivity.this, dubs);
                    adapter.setStatus(status);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(CompetitionUserWorkListActivity.this));
                    recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(this, 14.0f)).drawAll());
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(dubs);
                }
                // The overlay is removed only when rows exist.
                hideLoading();
            } else {
                if(loadingView != null) {
                    // An empty or missing list keeps the overlay and shows a no-content message
                    // inside it instead of a blank list.
                    loadingView.showNoContentView(true, -1, "此用户尚未提交配音作品!");
                }
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(CompetitionUserWorkListActivity.this).show(recyclerView);
            // The overlay is removed behind the login popup so the page is not left on the loading
            // animation.
            hideLoading();
        } else {
            ToastUtil.showLongToast(params.getMessage());
            hideLoading();
        }
    }

    /**
     * The null check turns later calls into no-ops once the overlay has been stopped, hidden,
     * detached and cleared. The reload button goes with the overlay.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    private void readIntentExtras() {
        competitionId = getIntent().getStringExtra("competitionId");
        userName = getIntent().getStringExtra("userName");
        userId = getIntent().getStringExtra("userId");
        status = getIntent().getStringExtra("status");
    }

    /**
     * A null context returns silently. userName only feeds the title, while competitionId and
     * userId are sent with the request.
     */
    public static void start(Context ctx, String competitionId, String userName, String userId, String status) {
        if (ctx == null) {
            return;
        }
        Intent starter = new Intent(ctx, CompetitionUserWorkListActivity.class);
        starter.putExtra("competitionId", competitionId);
        starter.putExtra("userName", userName);
        starter.putExtra("userId", userId);
        starter.putExtra("status", status);
        ctx.startActivity(starter);
    }
}
