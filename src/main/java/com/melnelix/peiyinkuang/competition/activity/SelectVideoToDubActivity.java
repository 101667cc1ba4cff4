/*
 * Shows the videos of a competition in a two-column grid and opens the dubbing screen for the one
 * the user taps. onCreate reads the competition id, overlays a PageLoadingView, requests the group
 * videos and registers with EventBus. The reply reaches messageHandler as what 1, and
 * handleVideoListResponse builds or refreshes the adapter. Tapping a video checks the record-audio
 * permission before starting DubActivity; a DubCompetitionEvent with action 0 closes the page, and
 * onDestroy removes the overlay and unregisters.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.DubCompetitionEvent;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionSelectVideoToDubAdapter;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 描述: 给选择视频进行配音
 */
public class SelectVideoToDubActivity extends BaseWhiteStatusActivity {

    //视频列表
    private RecyclerView videoList;

    //适配器
    private CompetitionSelectVideoToDubAdapter videoAdapter;

    private String competitionId;

    private PageLoadingView loadingView;

    /**
     * what 0 marks a network failure and switches the overlay to its error state if the overlay
     * still exists; what 1 carries the response body, read with toString().
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    if (loadingView != null) {
                        loadingView.setNetLoadError();
                    }
                    break;
                case 1:
                    handleVideoListResponse(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video_to_dub);
        // The id is needed by both the list request and openDubPage.
        competitionId = getIntent().getStringExtra("competitionId");
        initViews();
        loadGroupVideos();
        EventBus.getDefault().register(this);
    }

    /**
     * 加载分组视频
     */
    private void loadGroupVideos() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("competitionId", competitionId);
            String json = apiParams.toJson();
            // The reply is posted to messageHandler as what 1; if building the request throws, the
            // overlay keeps showing its loading state.
            HttpUtil.sendPostEncode(json, "https://api.backend.example/api/app/v1/dubCompetition/selectGroupVideos", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理视频列表响应
     */
    private void handleVideoListResponse(String result) {
        // The overlay is removed before the status is checked, so it is gone even for error
        // replies and its reload button is no longer available.
        hideLoading();
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List<Map<String, Object>> dataList = apiParams.getDataList();
            // An empty or missing list is treated as bad data and closes the page.
            if (dataList == null || dataList.isEmpty()) {
                ToastUtil.showToast("数据异常!");
                finish();
                return;
            }

            // The first successful reply sets up the two-column grid with 14dp spacing and the
            // adapter; later replies only swap the data, so the item decoration is added once.
            if (videoAdapter == null) {
                videoAdapter = new CompetitionSelectVideoToDubAdapter(this, dataList);
                videoAdapter.setOnVideoSelectListener(videoId -> dubSelectedVideo(videoId));
                videoList.setLayoutManager(new GridLayoutManager(this, 2));
                videoList.setHasFixedSize(true);
                videoList.addItemDecoration(
                        new GridSpacingItemDecoration(2, DensityUtil.dip2px(this, 14), true));
                videoList.setAdapter(videoAdapter);
            } else {
                videoAdapter.setmData(dataList);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            //弹出登录框
            new LoginPopupWindow(this).show(videoList);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * 配音
     */
    private void dubSelectedVideo(String videoId) {
        // Dubbing needs RECORD_AUDIO: if it is already granted the dub page opens at once,
        // otherwise the permission is requested and the page opens only after it is granted.
        if (PermissionUtils.isGranted("android.permission.RECORD_AUDIO")) {
            openDubPage(videoId);
        } else {
            PermissionUtils.permission("android.permission.RECORD_AUDIO").callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    openDubPage(videoId);
                }

                @Override
                public void onDenied() {
                    // On denial a dialog offers to jump to the app settings page.
                    GeneralUtils.showToastDialog(SelectVideoToDubActivity.this, "",
                            GeneralUtils.getString(R.string.recording_without_permission),
                            "取消", "去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    PermissionUtils.jumpToSetting(SelectVideoToDubActivity.this);
                                }
                            });
                }
            }).request();
        }
    }

    /**
     * 打开配音页面
     */
    private void openDubPage(String videoId) {
        // Builds the extras passed to DubActivity.createIntent: the tapped video, this competition
        // and dubType 7.
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("competitionId", competitionId);
        bundle.putInt("dubType", 7);
        startActivity(DubActivity.createIntent(SelectVideoToDubActivity.this, bundle));
    }

    /**
     * 启动页面
     */
    public static void launch(Context context, String competitionId) {
        // A null context does nothing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SelectVideoToDubActivity.class);
        intent.putExtra("competitionId", competitionId);
        context.startActivity(intent);
    }

    private void initViews() {
        // The loading overlay is added on top of fl_parent at startup; its reload click repeats
        // the list request.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
        videoList = findViewById(R.id.rcv);
        ((TextView) findViewById(R.id.titleTt)).setText("选择配音视频");

        loadingView.setOnReLoadClickListener(() -> loadGroupVideos());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubCompetitionEvent(DubCompetitionEvent event) {
        switch (event.getAction()) {
            case 0:
                finish();
                break;
        }
    }

    private void hideLoading() {
        // The null check and the nulling of the field make a second call do nothing, as happens
        // after a reply and again in onDestroy.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        EventBus.getDefault().unregister(this);
    }
}
