/*
 * Shows the videos chosen for a competition group in a grid and, when opened with a competition
 * id, lets the user change and save them. The selection lives in TaskSelectVideoUtil.videoList, a
 * static list that the grid click handler, the save step and the onResume refresh all read. In
 * edit mode onCreate fetches the group's current videos, and handleListResponse fills the shared
 * list and records the sorted original ids. submitChanges compares those ids with the current ones
 * before posting the update. Replies come back on mHandler, whose what code picks the handler;
 * outside edit mode no request is made, and confirming only posts VideoSelectFinishEvent and
 * closes the screen.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.event.VideoSelectFinishEvent;
import com.melnelix.peiyinkuang.txIM.adapter.SelectedVideoAdapter;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class VideoSelectComfirmActivity extends BaseWhiteStatusActivity implements View.OnClickListener {


    private GridView gvSelectedVideo;
    private ImageView ivReturn;
    private TextView tvTitle, tvTodo;
    private SelectedVideoAdapter mAdapter;

    /**
     * Filled only from a successful fetch reply and then sorted, so submitChanges can compare it
     * with the sorted current ids using equals; it stays null until such a reply arrives.
     */
    private List<String> originalVideoIds; // 原始的视频id列表
    /**
     * Set in parseIntent: true only when a non-empty competitionId extra was passed, as
     * launchWithIds does; launch() passes none, so that screen is select-only.
     */
    private boolean isEdit; // 是否编辑状态，如果不是，则直接选完返回
    private String competitionId, groupId;

    /**
     * Receives the replies of both requests: the what code is the one given to
     * HttpUtil.sendPostEncode, 1 for the list fetch and 2 for the save. The loading dialog is
     * hidden first whatever the code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setLoading(false, "");
            switch (msg.what) {
                // what 0 is handled as a network error; any other unlisted code only hides the
                // dialog.
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleListResponse(msg.obj.toString());
                    break;
                case 2:
                    handleSaveResponse(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initViews and loadData, because both branch on isEdit.
        parseIntent();
        setContentView(R.layout.activity_video_select_comfirm);
        initViews();
        loadData();
    }

    private void initViews() {
        ivReturn = findViewById(R.id.iv_return);
        tvTitle = findViewById(R.id.tv_title);
        tvTodo = findViewById(R.id.tv_todo);
        gvSelectedVideo = findViewById(R.id.gv_selected_video);

        // 设置标题、右侧文字
        tvTitle.setText("已设置的比赛视频");
        tvTodo.setText(isEdit ? "保存" : "确定");
        // Edit mode swaps the back arrow for a close icon; that icon still goes through onClick,
        // which finishes without the unsaved-changes prompt that onBackPressed shows.
        if (isEdit) {
            ivReturn.setImageResource(R.mipmap.icon_close_black_bold);
        }

        tvTodo.setOnClickListener(this);
        ivReturn.setOnClickListener(this);
    }

    private void loadData() {

        // In edit mode the grid is set up only after the fetch succeeds; otherwise it shows
        // whatever the shared list already holds.
        if (isEdit) {
            fetchSelectedVideos();
        } else {
            showVideoList();

        }
    }

    private void fetchSelectedVideos() {
        setLoading(true, "正在加载数据...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            if (!TextUtils.isEmpty(groupId)) {
                params.put("groupId", groupId);
            }

            String url = "https://api.app.example/api/app/v1/dubCompetition/selectGroupVideos";
            HttpUtil.sendPostEncode(params.build(), url, mHandler, 1, getRequestTag());

        } catch (Exception e) {
            e.printStackTrace();
            setLoading(false, "");
        }
    }

    private void saveVideos(List<String> videoIds) {
        setLoading(true, "正在保存...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            if (!TextUtils.isEmpty(groupId)) {
                params.put("groupId", groupId);
            }
            // The ids arrive already sorted, because submitChanges sorts them before showing its
            // dialog.
            params.putList(videoIds);

            String url = "https://api.app.example/api/app/v1/dubCompetition/updateGroupVideo";
            HttpUtil.sendPostEncode(params.build(), url, mHandler, 2, getRequestTag());

        } catch (Exception e) {
            e.printStackTrace();
            setLoading(false, "");
        }
    }

    private void showVideoList() {
        mAdapter = new SelectedVideoAdapter(this);
        gvSelectedVideo.setAdapter(mAdapter);
        gvSelectedVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position one past the last video is treated as the extra cell: in edit mode
                // it opens the picker screen, otherwise it closes this one. Every other position
                // previews that video's mp4 path, or shows a toast when the path is empty.
                if (position == TaskSelectVideoUtil.videoList.size()) {
                    if (isEdit) {
                        CompetitionVideoSelectMainActivity.start(VideoSelectComfirmActivity.this);
                    } else {
                        finish();
                    }
                } else {
                    String url = TaskSelectVideoUtil.videoList.get(position).getMp4Path();
                    if (!TextUtils.isEmpty(url)) {
                        startActivity(MediaPlayerActivity.createIntent(VideoSelectComfirmActivity.this, url, "NETWORK_VIDEO", -1));
                    } else {
                        ToastUtil.showToast("预览视频失败~");
                    }


                }
            }
        });
    }

    private void handleListResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> listMap = params.getList();
            // A missing or empty list counts as a load failure and closes the screen, so edit mode
            // never starts from an empty selection.
            if (listMap == null || listMap.isEmpty()) {
                ToastUtil.showLongToast("数据加载异常!");
                finish();
            } else {
                // Cleared before refilling so the grid shows exactly the server's selection.
                TaskSelectVideoUtil.videoList.clear();
                if (originalVideoIds == null) {
                    originalVideoIds = new ArrayList<>();
                }

                int count = listMap.size();
                for (int i = 0; i < count; i++) {
                    Map<String, Object> map = listMap.get(i);
                    // Missing fields become empty strings; a missing videoId is stored as an empty
                    // string and still counts among the original ids.
                    String coverPath = map.get("coverPath") == null ? "" : map.get("coverPath").toString();
                    String fillPath = map.get("fillPath") == null ? "" : map.get("fillPath").toString();
                    String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();
                    String playCount = map.get("playCount") == null ? "" : map.get("playCount").toString();
                    String videoId = map.get("videoId") == null ? "" : map.get("videoId").toString();
                    originalVideoIds.add(videoId);

                    SelectedVideo video = new SelectedVideo();
                    video.setPlayCount(playCount);
                    video.setVideoName(videoName);
                    video.setVideoId(videoId);
                    video.setAuthor("");
                    video.setFilePath(coverPath);
                    video.setMp4Path(fillPath);
                    TaskSelectVideoUtil.videoList.add(video);
                }

                // 对id排序便于比较
                Collections.sort(originalVideoIds);
                // The grid is built only now, once the shared list holds the fetched videos.
                showVideoList();
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // A permission-error status shows the login popup anchored on the grid and keeps the
            // screen open.
            new LoginPopupWindow(this).show(gvSelectedVideo);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void handleSaveResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showLongToast("设置成功!");
            // The finish event is posted before TaskSelectVideoUtil.removeList empties the shared
            // list and the screen closes.
            EventBus.getDefault().post(new VideoSelectFinishEvent());
            TaskSelectVideoUtil.removeList();
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(gvSelectedVideo);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_return) {
            finish();
        } else if (v.getId() == R.id.tv_todo) {
            if (isEdit) {
                submitChanges();
            } else {
                // Outside edit mode nothing is sent to the server and the shared list is left as
                // it is.
                EventBus.getDefault().post(new VideoSelectFinishEvent());
                finish();
            }
        }

    }

    private void submitChanges() {
        List<String> currentIds = new ArrayList<>();
        for (SelectedVideo video : TaskSelectVideoUtil.videoList) {
            currentIds.add(video.getVideoId());
        }
        // 对id排序便于比较
        Collections.sort(currentIds);

        // null means the fetch never succeeded, so there is no baseline to compare with and
        // nothing is saved.
        if (originalVideoIds == null) {
            ToastUtil.showLongToast("数据加载异常!");
            return;
        }

        // 如果没有修改
        if (originalVideoIds.equals(currentIds)) {
            ToastUtil.showLongToast("选择的素材与原来选的一样!");
            return;
        }

        // Saving happens only from the positive button and uses the ids collected above, a
        // separate list, so later changes to the shared list don't change what is sent.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(VideoSelectComfirmActivity.this);
        builder.setMessage(GeneralUtils.getString(R.string.competition_video_submit_tip));
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton("确定保存", (dialog, which) -> {
            dialog.dismiss();
            saveVideos(currentIds);
        });
        DoubleChoiceDialog dialog = builder.create();
        builder.setTextColor(GeneralUtils.getColors(R.color.red_ff4954));
        dialog.show();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra gives null, which isEmpty treats like an empty string, so isEdit stays
        // false.
        competitionId = intent.getStringExtra("competitionId");
        groupId = intent.getStringExtra("groupId");
        isEdit = !TextUtils.isEmpty(competitionId);
    }

    private LoadingMoreDialog2 dialog;

    /**
     * The dialog is created on first show and then reused. Hiding before it exists, or showing
     * while finishing, does nothing. An empty loadingText keeps the previous title.
     */
    private void setLoading(boolean show, String loadingText) {
        if ((show && isFinishing()) || (!show && dialog == null))
            return;
        if (dialog == null) {
            dialog = new LoadingMoreDialog2(this, R.style.dialog);
            dialog.setTitle("  处理中~  ");
        }
        if (show) {
            if (!TextUtils.isEmpty(loadingText)) dialog.setTitle(loadingText);
            if (!dialog.isShowing()) dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Starts the screen without extras, so it opens in select-only mode.
     */
    public static void launch(Context context) {
        if(context == null) return;

        Intent intent = new Intent(context, VideoSelectComfirmActivity.class);
        context.startActivity(intent);
    }

    /**
     * A non-empty competitionId turns on edit mode; a null or empty groupId is left out of both
     * requests.
     */
    public static void launchWithIds(Context context, String competitionId, String groupId) {
        if(context == null) return;

        Intent intent = new Intent(context, VideoSelectComfirmActivity.class);
        intent.putExtra("competitionId", competitionId);
        intent.putExtra("groupId", groupId);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back asks for confirmation first; the listener passed in finishes the
        // screen without saving.
        if (isEdit) {
            GeneralUtils.showToastDialog(VideoSelectComfirmActivity.this, "温馨提示", "您的操作还没有保存，是否确认退出？",
                    "再编辑一下", "放弃修改", (dialog, which) -> finish());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the grid from the shared list and posts VideoSelectFinishEvent on each resume in
        // edit mode. mAdapter is null until the fetch succeeds, so nothing happens before that.
        if (isEdit && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(new VideoSelectFinishEvent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that is still showing; if none was ever created, setLoading
        // returns at once.
        setLoading(false, "");
    }
}
