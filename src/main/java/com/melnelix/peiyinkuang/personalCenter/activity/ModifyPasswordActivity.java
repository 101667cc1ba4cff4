/*
 * Lets a signed-in user change their password. Each keystroke in the three fields runs
 * updateSubmitState to gate the submit button, and onClick sends the button to submit and the two
 * eye icons to togglePasswordVisibility. submit checks the input again, shows loadingDialog and
 * posts the request with handler as callback and message code 1. handler then runs on the main
 * thread and dismisses the dialog. On success it clears the stored session and opens the login
 * screen; code 0 is treated as a network failure.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.registerOrLogin.activity.LoginActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;

public class ModifyPasswordActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    /**
     * Created on each submit and dismissed by handler in both the failure (0) and reply (1)
     * branches. It is null until the first submit, hence the null checks before dismiss.
     */
    private LoadingDialog loadingDialog;
    private TextView submitView;
    private ImageView newPasswordToggle;
    private ImageView oldPasswordToggle;


    /**
     * Receives the HTTP result on the main thread. what 0 means the request failed, and what 1
     * carries the server reply text in obj, matching the code 1 that submit passes to
     * sendPostEncode.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String response = "";
            if (msg != null) {
                response = msg.obj.toString();
            }

            switch (msg.what) {
                case 0:
                    if (loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                    ToastUtil.show(ModifyPasswordActivity.this, R.string.network_error);
                    break;
                case 1:
                    // ApiParams parses the reply and only its status decides success. Any other
                    // status shows the server's own message and leaves the user on this screen to
                    // retry.
                    ApiParams mApiParams = new ApiParams(response);
                    if (ApiParams.SUCCESS_STATUS.equals(mApiParams.getStatus())) {
                        ToastUtil.show(ModifyPasswordActivity.this, "\u5BC6\u7801\u4FEE\u6539\u6210\u529F\uFF0C\u8BF7\u91CD\u65B0\u767B\u5F55");
                        // On success the local session is torn down and LoginEvent(1) is posted
                        // through EventBus before LoginActivity is started and this screen is
                        // finished, so the user must sign in again.
                        SettingUtil.clearUserInfo(ModifyPasswordActivity.this);
                        LoginUtil.txImOut();
                        EventBus.getDefault().post(new LoginEvent(1));
                        startActivity(LoginActivity.createIntent(ModifyPasswordActivity.this,true,false,""));
                        finish();
                    } else {
                        ToastUtil.show(ModifyPasswordActivity.this, mApiParams.getMessage());
                    }
                    // The dialog is dismissed after either branch. On success finish() has already
                    // been called, but that only schedules the close, so this line still runs.
                    if (loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initViews();
        // Both toggles start selected (see initViews), so these first calls give both fields the
        // visible-password input type and leave the toggles unselected.
        togglePasswordVisibility(newPasswordToggle,newPasswordEdit);
        togglePasswordVisibility(oldPasswordToggle,oldPasswordEdit);
        setListeners();
    }


    /**
     * 初始化UI
     */
    private void initViews() {
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("\u4FEE\u6539\u767B\u5F55\u5BC6\u7801");
        oldPasswordEdit = findViewById(R.id.ed_old_password);
        newPasswordEdit = findViewById(R.id.ed_new_password);
        confirmPasswordEdit = findViewById(R.id.ed_confirm_password);
        submitView = findViewById(R.id.tv_submit);
        newPasswordToggle = findViewById(R.id.iv_show_new_password);
        oldPasswordToggle = findViewById(R.id.iv_show_old_password);
        newPasswordToggle.setSelected(true);
        oldPasswordToggle.setSelected(true);
    }


    /**
     * 为各个控件添加监听器
     */
    private void setListeners(){
        submitView.setEnabled(true);
        submitView.setOnClickListener(this);
        newPasswordToggle.setOnClickListener(this);
        oldPasswordToggle.setOnClickListener(this);

        // The button starts disabled. It only becomes enabled when updateSubmitState passes from
        // one of the watchers below; all three share that one check, so any edit re-evaluates the
        // whole form.
        submitView.setEnabled(false);
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Enables submit only when the old password is non-empty and both the new and confirm values
     * pass GlobalUtil.isPass with a length of 6 to 16. It does not compare new with confirm, so
     * 'abc123' and 'abc124' still enable the button and the mismatch is caught in submit.
     */
    private void updateSubmitState() {
        String newPassword = newPasswordEdit.getText().toString();
        String oldPassword = oldPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        if (("").equals(oldPassword) || !GlobalUtil.isPass(newPassword) || newPassword.length() < 6 || newPassword.length() > 16 || !GlobalUtil.isPass(confirmPassword) || confirmPassword.length() < 6 || confirmPassword.length() > 16){
            submitView.setEnabled(false);
        } else {
            submitView.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                submit();
                break;

            case R.id.iv_show_new_password:
                togglePasswordVisibility(newPasswordToggle, newPasswordEdit);
                break;

            case R.id.iv_show_old_password:
                togglePasswordVisibility(oldPasswordToggle, oldPasswordEdit);
                break;
        }
    }

    /**
     * The toggle's selected flag records what the next call does. Selected switches the field to
     * plain visible text and clears the flag; unselected switches back to masked password input
     * and sets it again. Each variation flag is combined with TYPE_CLASS_TEXT because a variation
     * only applies within its class.
     */
    private void togglePasswordVisibility(ImageView passwordToggle, EditText passwordEdit) {
        if (passwordToggle.isSelected()) {
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordToggle.setSelected(false);
        } else {
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT);
            passwordToggle.setSelected(true);
        }
    }

    private void submit(){
        // When GlobalUtil.isFastClick returns true, the tap only shows a toast and nothing is
        // sent.
        if (GlobalUtil.isFastClick()) {
            ToastUtil.show(ModifyPasswordActivity.this, "\u70B9\u51FB\u6B21\u6570\u9891\u7E41");
            return;
        }

        String oldPassword = oldPasswordEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        // The button gate is repeated here as the last check before the request goes out. Each
        // failure shows a toast and returns before the loading dialog is created.
        if (("").equals(oldPassword)){
            ToastUtil.showToast("旧密码不能为空");
            return;
        }
        if (!GlobalUtil.isPass(newPassword) || newPassword.length() < 6 || newPassword.length() > 16){
            ToastUtil.showToast("新密码必须是6-16位英文字母、数字或字符");
            return;
        }
        // Only this step compares the two new entries. For example, new 'abc123' with confirm
        // 'abc124' passes the first two checks and stops here, with focus moved to the confirm
        // field.
        if (!newPassword.equals(confirmPassword)){
            ToastUtil.showToast("两次输入的密码不一致!");
            confirmPasswordEdit.requestFocus();
            return;
        }

        // Shown before the request is posted and kept until handler receives code 0 or 1.
        loadingDialog = new LoadingDialog(ModifyPasswordActivity.this);
        loadingDialog.show();

        try {
            ApiParams mApiParams = new ApiParams();
            mApiParams.put("oldPassword",oldPassword);
            mApiParams.put("newPassword",newPassword);
            // The request carries the old and new password, the stored user token and the current
            // time in milliseconds. getParams serialises them, and sendPostEncode sends them with
            // handler, reply code 1 and this screen's request tag.
            mApiParams.put("token",SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            mApiParams.put("currentTime",Long.valueOf(System.currentTimeMillis()));
            String params = mApiParams.getParams();
            HttpUtil.sendPostEncode(params,"https://api.voiceapp.example/api/app/userLogin/changeUserPwd",handler,1,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //启动该Activity的Intent
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ModifyPasswordActivity.class);
        return intent;
    }
}
