/*
 * Lets the user pick how long one group member is muted and submits that choice. start passes the
 * group and user ids as intent extras, and tapping a row sets selectedIndex. The OK button opens a
 * confirmation dialog, and its positive button calls sendBanRequest. That call posts
 * asynchronously, and the reply comes back through handler, which hides the loading dialog and
 * passes a code-1 body to handleBanResult. On success that method finishes the group activities
 * and then this screen.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.txIM.adapter.BannedTimeAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

/**
 * @Description 选择禁言时间
 */

public class ChoiceBannedTimeActivity extends BaseWhiteStatusActivity implements View.OnClickListener{
    private ListView bannedTimeList;
    private BannedTimeAdapter adapter;
    private TextView okButton;
    private LoadingMoreDialog2 loadingDialog;
    private String groupId;
    private String userId;
    /**
     * Durations in minutes, indexed by list position: 60, 180, 720, 1440, 4320 and 10080. Row i of
     * the banned_time array maps to minuteOptions[i], so that array must list its options in this
     * same order. A row past index 5 would throw inside sendBanRequest, where the catch only hides
     * the loading dialog.
     */
    private int[] minuteOptions = {1*60, 3*60, 12*60, 24*60, 3*24*60, 7*24*60};
    /**
     * Created with the no-argument constructor while the activity is built, so messages run on the
     * main thread, where views may be touched. Every message hides the loading dialog first. Code
     * 0 shows a failure toast, and code 1 expects the response text in msg.obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissLoading();
            switch (msg.what) {
                case 0:
                    ToastUtil.show("禁言请求失败，请重试!");
                    dismissLoading();
                    break;
                case 1:
                    handleBanResult(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * Defaults to 0, so confirming without tapping a row sends 60 minutes.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_banned_time);
        initViews();
        readIntent();
        initAdapter();
    }

    private void initViews() {
        bannedTimeList = (ListView) findViewById(R.id.lv_banned_time);
        okButton = (TextView) findViewById(R.id.tv_ok);
        ((TextView) findViewById(R.id.titleTt)).setText("设置禁言");
        okButton.setOnClickListener(this);
        bannedTimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is told only when the choice changes, so tapping the row that is
                // already selected does not redraw the list.
                if (i != selectedIndex) {
                    adapter.setSelectedIndex(i);
                }
                selectedIndex = i;
            }
        });
    }

    private void initAdapter() {
        String[] timeOptions = getResources().getStringArray(R.array.banned_time);
        adapter = new BannedTimeAdapter(this, timeOptions);
        bannedTimeList.setAdapter(adapter);
    }

    /**
     * Builds the ban parameters from the ids read in readIntent and the current selection. Any
     * exception while building or posting reaches the catch, so the loading dialog is not left on
     * screen.
     */
    private void sendBanRequest() {
        showLoading();
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(this).getUserToken());
            apiParams.put("groupId", groupId);
            apiParams.put("userId", userId);
            // Example: tapping the third row (index 2) sends minute=720.
            apiParams.put("minute", minuteOptions[selectedIndex]);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            // The reply arrives later on handler with code 1, and the loading dialog shown above
            // stays up until then.
            HttpUtil.sendPostEncode(apiParams.buildParams(),
                    "https://api.example/api/app/v1/group/gagGroupUser",
                    handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    private void handleBanResult(String response) {
        LogUtil.e("禁言结果:" + response);
        ApiParams apiResult = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiResult.getStatus())) {
            ToastUtil.show(this, "禁言成功!");
            //结束群聊界面
            MyApplication.getInstance().finishGroupActivities();
            // After the group activities are finished, this screen leaves through the superclass
            // back handling.
            super.onBackPressed();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiResult.getStatus())) {
            // A permission-error status shows the login-expired toast, and any other non-success
            // status shows the server's own message.
            ToastUtil.show(this, "登录已过期!");
        } else {
            ToastUtil.show(this, apiResult.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            // Nothing is sent until the dialog's positive button is pressed.
            showConfirmDialog("提示", "确认禁言吗？", "取消", "确定");
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        groupId = intent.getStringExtra("groupId");
    }

    /**
     * The extra keys must match the ones readIntent reads back.
     */
    public static void start(Context context, String groupId, String userId) {
        Intent intent = new Intent(context, ChoiceBannedTimeActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    private void showConfirmDialog(String title, String content,
                                   String negativeBtnText, String positiveBtnText) {
        GeneralUtils.showToastDialog(this, title,
                content, negativeBtnText, positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        sendBanRequest();
                    }
                });
    }

    private void showLoading() {
        // The dialog is built once and reused. Because it is cancelable, back can close it while
        // the request is still pending.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("请求禁言...");
            loadingDialog.setDarkTheme(true);
            loadingDialog.setCancelable(true);
        }
        // Skips show() when the dialog is already visible, so repeated confirmations don't stack
        // dialogs.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        // Does nothing if showLoading never ran.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
