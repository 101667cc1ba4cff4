/*
 * Lets a user either submit an account cancellation request or revoke one that is under review,
 * with the stage chosen by the type extra. Type 5, which is also the default, shows the password
 * form; after a confirmation dialog the trimmed password is sent through MD5Util.MD5. Any other
 * type shows the review status with its submission time and keeps the logId that a revoke request
 * sends. Both replies come back through the Handler as what 1 and 2. Each one closes the screen on
 * success, offers the login popup on a permission error, or otherwise shows the server message.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

public class UserCancelAccountActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private EditText passwordInput;
    private TextView submitButton;
    private LinearLayout cancelLayout;
    private LinearLayout statusLayout;
    private TextView statusText;
    private TextView revokeButton;
    /**
     * Set only in the status branch of initViews; the revoke click refuses to go on while it is
     * empty.
     */
    private String logId;

    /**
     * what 1 carries the cancel reply and what 2 the revoke reply, with the response text in obj;
     * what 0 only shows a network error toast.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleCancelResult(msg.obj.toString());
                    break;
                case 2:
                    handleRevokeResult(msg.obj.toString());
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cancel_account);
        initViews();
        bindListeners();
    }

    private void initViews() {
        passwordInput = findViewById(R.id.edt_password);
        submitButton = findViewById(R.id.tv_submit);
        cancelLayout = findViewById(R.id.ll_cancel_account);
        statusLayout = findViewById(R.id.ll_account_status);
        statusText = findViewById(R.id.tv_status);
        revokeButton = findViewById(R.id.tv_submit_revoke);

        // An intent without the type extra counts as 5 and opens the password form.
        int type = getIntent().getIntExtra("type", 5);
        if (type == 5) {
            cancelLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
        } else {
            // A missing createTime extra falls back to the current time, so the message then shows
            // when the screen was opened.
            cancelLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            //展示提交申请时间
            long createTime = getIntent().getLongExtra("createTime", GlobalUtil.getCurrentTime());
            // This may be null when the extra is absent; the revoke click checks for that.
            logId = getIntent().getStringExtra("logId");
            String timeStr = DateUtil.longToString(createTime, "yyyy年MM月dd日 HH:mm:ss");
            statusText.setText(
                    String.format("您已于%s提交注销帐号申请，目前正在审核中。", timeStr)
            );
        }
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        revokeButton.setOnClickListener(this);
    }

    /**
     * 点击提交，确认输入的账号密码无误后，提醒用户，然后提交注销申请
     */
    private void confirmCancel() {
        // A fast repeat click is rejected before the password is read.
        if (GlobalUtil.isFastClick()) {
            ToastUtil.show(this, "点击次数频繁");
            return;
        }
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing is sent until the user confirms; the dialog callback captures the trimmed
        // password.
        GeneralUtils.showToastDialog(this, "温馨提示", "即将提交注销请求，是否继续?", "取消",
                "确定", (dialog, which) -> {
                    dialog.dismiss();
                    //请求接口
                    requestCancel(password);
                });
    }

    /**
     * 提交注销帐号申请
     */
    private void requestCancel(String password) {
        try {
            ApiParams param = new ApiParams();
            param.put("token", SettingUtil.getUserToken());
            param.put("currentTime", GlobalUtil.getCurrentTime());
            // The password is sent as its MD5Util.MD5 hash rather than as typed.
            param.put("password", MD5Util.MD5(password));
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.service.example/api/app/v1/user/cancelUser",
                    handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleCancelResult(String result) {
        ApiParams resultP = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(resultP.getStatus())) {
            ToastUtil.showLongToast("您的账号注销请求已提交，请等待系统的审核。");
            // On success the screen just closes; the status view is not shown here.
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(resultP.getStatus())) {
            // The password form stays as it was under the login popup, so the user can submit
            // again after signing in.
            LoginPopupWindow popupWindow = new LoginPopupWindow(this);
            popupWindow.show(submitButton);
        } else {
            ToastUtil.showLongToast(resultP.getMessage());
        }
    }


    /**
     * 撤销注销申请
     */
    private void requestRevoke() {
        try {
            ApiParams param = new ApiParams();
            param.put("token", SettingUtil.getUserToken());
            param.put("currentTime", GlobalUtil.getCurrentTime());
            param.put("logId", logId);
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.service.example/api/app/v1/user/recallCancelUser",
                    handler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRevokeResult(String result) {
        ApiParams resultP = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(resultP.getStatus())) {
            ToastUtil.showLongToast("已成功撤销账号注销申请!");
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(resultP.getStatus())) {
            LoginPopupWindow popupWindow = new LoginPopupWindow(this);
            // The login popup is anchored to the status area.
            popupWindow.show(statusLayout);
        } else {
            ToastUtil.showLongToast(resultP.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_submit:
                confirmCancel();
                break;
            case R.id.tv_submit_revoke:
                // logId comes only from the intent in the status branch. Without it the revoke
                // request has no log to name, so the user is told to reopen the screen.
                if (TextUtils.isEmpty(logId)) {
                    ToastUtil.showToast("处理失败,请退出页面后重试!");
                    return;
                }
                GeneralUtils.showToastDialog(this, "",
                        "确定撤销账号注销申请?", "取消",
                        "确定", (dialog, which) -> {
                            dialog.dismiss();
                            //请求接口
                            requestRevoke();
                        });
                break;
        }
    }

    /**
     * A null context does nothing. All three extras are always written, so type 5 callers pass a
     * logId and createTime that the form stage ignores.
     */
    public static void start(Context context, int type, String logId, long createTime) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, UserCancelAccountActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("logId", logId);
        intent.putExtra("createTime", createTime);
        context.startActivity(intent);
    }
}
