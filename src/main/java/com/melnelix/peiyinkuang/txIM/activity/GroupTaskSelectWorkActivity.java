/*
 * Lets the user pick one of the works passed in through the intent as the answer to a group
 * dubbing task, then submit that choice to the server. readIntentExtras fills fields that
 * initViews, initWorkAdapter and the click handlers read later, so onCreate runs it first.
 * Checking a grid cell stores that work's dubId and sets workSelected. The confirm button then
 * opens a dialog whose positive choice posts the completion request, and handler routes the reply
 * to handleSubmitResult, which posts an UpdateGroupTaskEvent and closes the screen on success. A
 * second path opens DubActivity to record a new work, gated on the record-audio permission.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.UpdateGroupTaskEvent;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.txIM.adapter.SelectWorkAdapter;
import com.melnelix.peiyinkuang.txIM.listener.CheckedChangeListener;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Map;

public class GroupTaskSelectWorkActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView groupNameText;
    private TextView titleText;
    private TextView todoText;
    private GridView workGrid;
    private TextView newTaskText;

    private String groupId;
    private String matchId;
    private String groupName;
    private String videoId;
    private String videoName;
    private String filePath;
    /**
     * Holds the dubId of the checked work, or empty when none is checked; it is the value sent as
     * dubId in the completion request.
     */
    private String dubId;
    /**
     * Each element is read as a Map with a "dubId" key; the same list is given to the adapter, so
     * positions the adapter reports index directly into it.
     */
    private ArrayList workList;

    private SelectWorkAdapter workAdapter;
    /**
     * True only while dubId holds a non-empty id; the confirm button will not open the submit
     * dialog while it is false.
     */
    private boolean workSelected = false;

    /**
     * Receives HttpUtil replies on the main thread: what 0 shows a network error, and what 1
     * carries the response body, matching the value 1 passed in submitCompleteTask.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(GroupTaskSelectWorkActivity.this, R.string.network_error);
                    break;
                case 1:
                    String response = msg.obj.toString();
                    LogUtil.e("TAG", response);
                    handleSubmitResult(response);
                    break;
                default:
                    break;
            }
        }
    };

    // ========== lifecycle ==========
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_select_work);
        StatusBarUtil.setWindowStatusBarColor(this, R.color.white);

        // Must run before initViews and initWorkAdapter, which read groupName, workList, filePath
        // and videoName.
        readIntentExtras();
        initViews();
        initWorkAdapter();
        bindClickListeners();
    }

    // ========== intent ==========
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Each string extra defaults to empty instead of null, so setText and the request params
        // receive "" when a key is absent.
        groupId = intent.getStringExtra("groupId") == null ? "" : intent.getStringExtra("groupId");
        groupName = intent.getStringExtra("groupName") == null ? "" : intent.getStringExtra("groupName");
        filePath = intent.getStringExtra("filePath") == null ? "" : intent.getStringExtra("filePath");
        matchId = intent.getStringExtra("matchId") == null ? "" : intent.getStringExtra("matchId");
        videoId = intent.getStringExtra("videoId") == null ? "" : intent.getStringExtra("videoId");
        videoName = intent.getStringExtra("videoName") == null ? "" : intent.getStringExtra("videoName");
        // A missing list becomes a new empty list, so the adapter and the listener always get a
        // non-null list.
        workList = intent.getParcelableArrayListExtra("workList") == null
                ? new ArrayList<>()
                : intent.getParcelableArrayListExtra("workList");
    }

    /**
     * Builds the launch intent with the same keys readIntentExtras reads;
     * putParcelableArrayListExtra requires workList's elements to be Parcelable.
     */
    public static Intent createIntent(Context context, String groupId, String groupName,
                                      String matchId, String filePath,
                                      ArrayList workList, String videoId, String videoName) {
        Intent intent = new Intent(context, GroupTaskSelectWorkActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("matchId", matchId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("filePath", filePath);
        intent.putExtra("videoId", videoId);
        intent.putExtra("videoName", videoName);
        intent.putParcelableArrayListExtra("workList", workList);
        return intent;
    }

    // ========== init ==========
    private void initViews() {
        backButton = findViewById(R.id.iv_return);
        groupNameText = findViewById(R.id.tv_group_name);
        titleText = findViewById(R.id.tv_title);
        todoText = findViewById(R.id.tv_todo);
        workGrid = findViewById(R.id.gv_select_work);
        newTaskText = findViewById(R.id.tv_new_task);

        // The new-task button gets a third of the screen width; on a screen 1080 pixels wide that
        // is 360 pixels.
        LayoutUtils.setLayoutWidth(newTaskText, ScreenUtils.getScreenWidth() / 3);

        titleText.setText("选择作品");
        groupNameText.setText(groupName);
        // The counter starts at 0/1 because at most one work can be chosen; the listener switches
        // it between 0/1 and 1/1.
        todoText.setText("(0/1) " + "确定");
        // Starts empty to match workSelected being false, so nothing can be submitted before a
        // check.
        dubId = "";
    }

    private void initWorkAdapter() {
        workAdapter = new SelectWorkAdapter(this, workList, filePath, videoName);
        workGrid.setAdapter(workAdapter);
        // The adapter reports check changes by grid position, which is used as an index into
        // workList.
        workAdapter.setListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(int position, boolean isChecked) {
                String dubIdTemp = "";
                if (isChecked) {
                    // A missing or empty dubId only shows a failure toast and leaves the previous
                    // dubId, workSelected and counter unchanged.
                    Map map = (Map) workList.get(position);
                    if (map.get("dubId") != null)
                        dubIdTemp = map.get("dubId").toString();
                    if (TextUtils.isEmpty(dubIdTemp)) {
                        ToastUtil.showToast("选择失败~");
                    } else {
                        dubId = dubIdTemp;
                        workSelected = true;
                        todoText.setText("(1/1) " + "确定");
                        // Passes the checked position to the adapter so its selection follows
                        // dubId; the uncheck branch passes -1 instead.
                        workAdapter.setSelectedPosition(position);
                    }
                } else {
                    // Unchecking clears the chosen id and resets the counter, so the confirm
                    // button goes back to the toast path.
                    dubId = "";
                    workSelected = false;
                    todoText.setText("(0/1) " + "确定");
                    workAdapter.setSelectedPosition(-1);
                }
            }
        });
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        groupNameText.setOnClickListener(this);
        todoText.setOnClickListener(this);
        newTaskText.setOnClickListener(this);
    }

    // ========== click ==========
    @Override
    public void onClick(View v) {
        // The back arrow and the group name both just close the screen.
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.tv_group_name:
                finish();
                break;
            case R.id.tv_new_task:
                // The bundle passes the video, group and match ids to DubActivity, with tag set to
                // "1"; the permission-result path builds the same bundle.
                final Bundle bundle = new Bundle();
                bundle.putString("videoId", videoId);
                bundle.putString("groupId", groupId);
                bundle.putString("matchId", matchId);
                bundle.putString("tag", "1");
                // When applyRecordAudioPower returns true, DubActivity starts right away; the
                // callback given to it starts the same intent in onGranted and shows a permission
                // dialog in onDenied.
                if (GeneralUtils.applyRecordAudioPower(GroupTaskSelectWorkActivity.this,
                        getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                startActivity(DubActivity.createIntent(GroupTaskSelectWorkActivity.this, bundle));
                            }

                            @Override
                            public void onDenied() {
                                GeneralUtils.showPermissionDialog(GroupTaskSelectWorkActivity.this, getResources().getString(R.string.apply_record_permission_desc));
                            }
                        }))
                    startActivity(DubActivity.createIntent(GroupTaskSelectWorkActivity.this, bundle));
                break;
            case R.id.tv_todo:
                // Submission always goes through a confirm dialog and is offered only once a work
                // is checked; otherwise a toast asks the user to choose one first.
                if (workSelected)
                    showConfirmDialog("", "确定提交该作品来完成任务吗？", "确定", "再考虑一下");
                else
                    ToastUtil.show(GroupTaskSelectWorkActivity.this, "请先选择一个作品喔~");
                break;
            default:
                break;
        }
    }

    // ========== submit ==========
    private void submitCompleteTask() {
        // Sends the user token, the group and match ids from the intent and the chosen dubId; the
        // reply reaches handler as what 1. If building the request throws, the exception is
        // printed and no request is sent.
        try {
            ApiParams params = new ApiParams();

            params.put("token", SettingUtil.getUserInfo(GroupTaskSelectWorkActivity.this).getUserToken());
            params.put("groupId", groupId);
            params.put("matchId", matchId);
            params.put("dubId", dubId);
            params.put("currentTime", GlobalUtil.getCurrentTime());

            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.sample-app.example/api/app/v1/groupTask/insertUserCompleteTask",
                    handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSubmitResult(String response) {
        // Success depends only on the status matching ApiParams.SUCCESS_STATUS; any other status
        // shows a retry toast and keeps the screen open, so the same choice can be submitted
        // again.
        ApiParams result = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            ToastUtil.show(GroupTaskSelectWorkActivity.this, "恭喜您成功完成该配音任务~");
            // Notifies EventBus subscribers of UpdateGroupTaskEvent that the task was completed,
            // before this screen finishes.
            EventBus.getDefault().post(new UpdateGroupTaskEvent());
            finish();
        } else
            ToastUtil.show(GroupTaskSelectWorkActivity.this, "提交失败，请稍后重试~");
    }

    // ========== confirm dialog ==========
    private void showConfirmDialog(String title, String message, String positiveLabel, String negativeLabel) {
        // Both buttons dismiss the dialog first; only the positive one then calls
        // submitCompleteTask.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(GroupTaskSelectWorkActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitCompleteTask();
            }
        });
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // ========== permission ==========
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 333, DubActivity is launched with the same bundle as the new-task click when
        // the first result is granted; an empty grantResults array, which Android delivers when a
        // request is interrupted, does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 333:
                if (grantResults.length == 0)
                    break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", videoId);
                    bundle.putString("groupId", groupId);
                    bundle.putString("matchId", matchId);
                    bundle.putString("tag", "1");
                    Intent dubIntent = DubActivity.createIntent(GroupTaskSelectWorkActivity.this, bundle);
                    startActivity(dubIntent);
                } else {
                    // A denial shows a dialog whose positive button opens the app settings through
                    // PermissionUtils.jumpToSetting.
                    showPermissionDeniedDialog(getResources().getString(R.string.recording_without_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDeniedDialog(String message) {
        new DoubleChoiceDialog.Builder(this).setIsCancelable(false).setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.jumpToSetting(GroupTaskSelectWorkActivity.this);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
}
