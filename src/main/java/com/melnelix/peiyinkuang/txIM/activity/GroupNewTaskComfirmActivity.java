/*
 * Confirmation screen for publishing a video task to a group: it shows the group name and the
 * videos held in the static TaskSelectVideoUtil.videoList in a grid, and takes a remark text.
 * Tapping the confirm label opens a two-choice dialog whose positive button runs publishTask. That
 * collects the numeric video ids, shows a non-cancelable loading dialog and sends an encoded POST
 * through HttpUtil, giving it this activity's handler and message code 1. Message 1 parses the
 * response with ApiParams; on success it shows a toast, sends a finish broadcast, posts
 * UpdateGroupTaskEvent on EventBus and closes the screen.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.base.event.UpdateGroupTaskEvent;
import com.melnelix.peiyinkuang.txIM.adapter.SelectedVideoAdapter;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 群视频任务发布确认页
 */
public class GroupNewTaskComfirmActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView groupNameView, titleView, todoView;
    private GridView videoGrid;
    private EditText messageInput;
    private SelectedVideoAdapter videoAdapter;
    private String groupId, groupName;
    private LoadingMoreDialog2 mDialog;

    /**
     * Main-thread handler: 0 shows a network error and 1 carries the response text in msg.obj;
     * both dismiss the loading dialog first.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(GroupNewTaskComfirmActivity.this, R.string.network_error);
                    hideLoading();
                    break;
                case 1:
                    hideLoading();
                    String response = msg.obj.toString();
                    handlePublishResult(response);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_public_comfirm);
        readIntentExtras();
        bindViews();
        setupVideoGrid();
    }

    private void bindViews() {
        backIcon = (ImageView) findViewById(R.id.iv_return);
        groupNameView = (TextView) findViewById(R.id.tv_group_name);
        titleView = (TextView) findViewById(R.id.tv_title);
        todoView = (TextView) findViewById(R.id.tv_todo);
        videoGrid = (GridView) findViewById(R.id.gv_selected_video);
        messageInput = (EditText) findViewById(R.id.edt_say_something);
        // The title and action labels are set in code, as a remark heading and a confirm action.
        titleView.setText("备注说明");
        todoView.setText("确定");
        groupNameView.setText(groupName);
        todoView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        // Tapping the group name closes the screen, like the back icon.
        groupNameView.setOnClickListener(this);
    }

    private void readIntentExtras(){
        // Both extras fall back to "" when absent, so the group name label and the groupId request
        // parameter are never null.
        groupId = getIntent().getStringExtra("groupId") == null?"":getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName") != null ? getIntent().getStringExtra("groupName") : "";
    }

    private void setupVideoGrid() {
        videoAdapter = new SelectedVideoAdapter(this);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click at the position equal to the video count, one past the last selected
                // video, closes this screen; any other position previews that video if it has an
                // mp4 path.
                if (position == TaskSelectVideoUtil.videoList.size()) {
                    finish();
                } else {
                    String videoUrl = TaskSelectVideoUtil.videoList.get(position).getMp4Path();
                    if (!TextUtils.isEmpty(videoUrl)) {
                        startActivity(MediaPlayerActivity.createIntent(GroupNewTaskComfirmActivity.this, videoUrl, "NETWORK_VIDEO", -1));
                    } else {
                        ToastUtil.show(GroupNewTaskComfirmActivity.this, "预览视频失败~");
                    }
                }
            }
        });
    }

    private void handlePublishResult(String result) {
        ApiParams params = new ApiParams(result);
        // The parsed status picks one of three outcomes: success, permission error, or any other
        // status as a generic failure toast.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, "发布任务成功");
            // The broadcast and the event are both sent before finish(), so they go out while this
            // activity still exists.
            sendBroadcast(new Intent("com.melnelix.peiyinkuang.finish"));
            EventBus.getDefault().post(new UpdateGroupTaskEvent());
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            // On a permission error the login popup is anchored to the confirm label.
            new LoginPopupWindow(this).show(todoView);
        } else {
            ToastUtil.show(this, "发布任务失败，请稍后重试~");
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides only when a focused view exists, since its window token is needed for the call.
        if (imm != null && imm.isActive() && getCurrentFocus() != null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void publishTask() {
        hideKeyboard();
        String remarks = messageInput.getText().toString();
        // An empty selection stops with a toast before any request is built.
        if (TaskSelectVideoUtil.videoList.size() == 0){
            ToastUtil.show(this, "请先选择视频!");
            return;
        }
        List<Integer> videoIdList = new ArrayList<>();
        for (SelectedVideo selectedVideo : TaskSelectVideoUtil.videoList){
            // Videos with a null id are skipped; the rest are parsed as integers for the request.
            if (selectedVideo.getVideoId() != null){
                videoIdList.add(Integer.parseInt(selectedVideo.getVideoId()));
            }
        }

        // If every selected video had a null id, nothing is sent and no message is shown.
        if (videoIdList.size() > 0 ){
            showLoading();
            try {
                ApiParams params = new ApiParams();
                // The request carries the user token, groupId, the remark text as taskContent, the
                // current time, and the video id list added through putList.
                params.put("token", SettingUtil.getUserInfo(GroupNewTaskComfirmActivity.this).getUserToken().toString());
                params.put("groupId", groupId);
                params.put("taskContent", remarks);
                params.put("currentTime", GlobalUtil.getCurrentTime());
                params.putList(videoIdList);
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.dubbing.example/api/app/v1/groupTask/insertGroupTask", handler, 1, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
            case R.id.tv_group_name:
                finish();
                break;
            case R.id.tv_todo:
                // Publishing happens only through this dialog's positive button, never directly
                // from the click.
                showConfirmDialog("", "确定无误发布此视频任务吗？", "发布", "再编辑一下");
                break;
            default:
                break;
        }
    }

    private void showConfirmDialog(String title, String message, String positiveMessage, String negativeMessage) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                publishTask();
            }
        });
        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showLoading(){
        // The dialog is built once and reused; it can't be cancelled by the user, so it stays
        // until hideLoading, and the isShowing check avoids showing it twice.
        if(mDialog == null){
            mDialog = new LoadingMoreDialog2(this, R.style.dialog);
            mDialog.setTitle("任务发布中...");
            mDialog.setCancelable(false);
        }
        if(!mDialog.isShowing()){
            mDialog.show();
        }
    }

    private void hideLoading(){
        // Does nothing if loading was never shown.
        if(mDialog != null){
            mDialog.dismiss();
        }
    }
}
