/*
 * Final step of password recovery: takes a new password and sends it with the recovery token. On
 * success it calls MyApplication.finishLoginActivities and opens a fresh LoginActivity.
 * createIntent carries the token in, readIntent reads it, and the text watcher enables submit only
 * while GlobalUtil.isPass accepts the input. submitNewPassword posts to the server with
 * messageHandler and code 1; the handler gets 0 on network failure or 1 with the response. The eye
 * icon toggles masking through togglePasswordVisibility, which keeps its state in the icon's
 * selected flag.
 */
package com.melnelix.peiyinkuang.registerOrLogin.activity;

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
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;

public class ForgetPasswordModifyActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private SubmitButton submitButton;
    private EditText passwordInput;
    private String token;
    private ImageView showPasswordIcon;
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Resets the button for every message before branching, so it stops loading whether
            // the reply is a network error, a rejection or a success.
            submitButton.initSubmitBtn();
            switch (msg.what) {
                case 0:
                    ToastUtil.show(ForgetPasswordModifyActivity.this, R.string.network_error);
                    break;
                case 1:
                    ApiParams checkResponse = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(checkResponse.getStatus())) {
                        ToastUtil.show(ForgetPasswordModifyActivity.this, "修改成功，请重新登录");
                        MyApplication.getInstance().finishLoginActivities();
                        startActivity(LoginActivity.createIntent(ForgetPasswordModifyActivity.this, true, true, ""));
                        finish();
                    } else {
                        ToastUtil.show(ForgetPasswordModifyActivity.this, checkResponse.getMessage());
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_modify);
        initViews();
        readIntent();
        bindListeners();
        // Called once during setup: initViews left the icon unselected, so this first call masks
        // the password and selects the icon.
        togglePasswordVisibility();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.titleTt)).setText("设置新密码");
        submitButton = findViewById(R.id.btn_submit);
        passwordInput = findViewById(R.id.edPass);
        showPasswordIcon = findViewById(R.id.iv_show_password);
        showPasswordIcon.setSelected(false);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            token = intent.getStringExtra("token");
            // Only an empty token closes the screen here; a missing intent is handled by the else
            // branch, which shows the same toast.
            if ("".equals(token)) {
                ToastUtil.show(this, R.string.unknow);
                finish();
            }
        } else {
            ToastUtil.show(this, R.string.unknow);
            finish();
        }
    }

    public static Intent createIntent(Context context, String token) {
        Intent intent = new Intent(context, ForgetPasswordModifyActivity.class);
        intent.putExtra("token", token);
        return intent;
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        showPasswordIcon.setOnClickListener(this);
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every text change, so the button's enabled state matches whether
                // the whole current text passes isPass.
                if (!GlobalUtil.isPass(s.toString())) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // The same listener serves both the submit button and the eye icon, told apart by view id.
        switch (v.getId()) {
            case R.id.btn_submit:
                submitNewPassword();
                break;
            case R.id.iv_show_password:
                togglePasswordVisibility();
                break;
            default:
                break;
        }
    }

    private void submitNewPassword() {
        if (GlobalUtil.isFastClick()) {
            ToastUtil.show(this, "点击次数频繁");
            return;
        }
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", token);
            // Sent untrimmed, exactly as typed, unlike the identifier on the first recovery
            // screen.
            apiParams.put("password", passwordInput.getText().toString());
            apiParams.put("currentTime", System.currentTimeMillis());
            HttpUtil.sendPostEncode(apiParams.build(), "https://api.voiceapp.example/api/app/userLogin/setNewPassword", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loading starts after the request is handed off; the handler's initSubmitBtn call reverts
        // it when a reply or an error arrives.
        submitButton.startLoading();
    }

    // A selected icon means the password is currently masked
    private void togglePasswordVisibility() {
        // Each call flips between TYPE_TEXT_VARIATION_VISIBLE_PASSWORD and
        // TYPE_TEXT_VARIATION_PASSWORD, each combined with TYPE_CLASS_TEXT so the field stays a
        // text field.
        if (showPasswordIcon.isSelected()) {
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            showPasswordIcon.setSelected(false);
        } else {
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            showPasswordIcon.setSelected(true);
        }
    }

}
