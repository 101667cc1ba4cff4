/*
 * First step of password recovery: the user types an account identifier, the activity posts it to
 * the server, and the reply decides where recovery continues. requestPasswordReset builds the
 * request and hands messageHandler to HttpUtil with what code 1. The handler then receives either
 * 0 for a network failure or 1 with the response body. A successful reply clears the stored user
 * info, then opens the phone-check screen when the server returns a phone, otherwise the
 * email-check screen when it returns an email, otherwise shows a notice. The phone field is
 * written by the request and read back by the handler.
 */
package com.melnelix.peiyinkuang.registerOrLogin.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;

public class ForgetPasswordActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private SubmitButton submitButton;
    private EditText identityInput;
    /**
     * The trimmed identifier the user submitted; the handler passes it on to the phone-check
     * screen alongside the phone number from the server.
     */
    private String phone;
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, whatever its code, so the button leaves its loading state
            // before any outcome is handled.
            submitButton.initSubmitBtn();
            switch (msg.what) {
                case 0:
                    ToastUtil.show(ForgetPasswordActivity.this, R.string.network_error);
                    break;
                case 1:
                    ApiParams checkResponse = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(checkResponse.getStatus())) {
                        SettingUtil.clearUserInfo(ForgetPasswordActivity.this);
                        // Missing keys become empty strings, so the checks below only test for "".
                        // This local shadows the field, which is why the field is reached through
                        // ForgetPasswordActivity.this.phone further down.
                        String phone = checkResponse.get("phone") == null ? "" : checkResponse.get("phone").toString();
                        String token = checkResponse.get("token") == null ? "" : checkResponse.get("token").toString();
                        String email = checkResponse.get("email") == null ? "" : checkResponse.get("email").toString();
                        String userName = checkResponse.get("userName") == null ? "" : checkResponse.get("userName").toString();
                        // Phone wins over email: when both are present, only the phone-check
                        // screen opens. When neither is present, the account is treated as one
                        // signed in through a third-party social login.
                        if (!"".equals(phone)) {
                            startActivity(ForgetPasswordPhoneCheckActivity.createIntent(ForgetPasswordActivity.this, phone, ForgetPasswordActivity.this.phone, token, email,userName));
                        } else if (!"".equals(email)) {
                            startActivity(ForgetPasswordEmailCheckActivity.createIntent(ForgetPasswordActivity.this, token, email, userName));
                        } else {
                            ToastUtil.show(ForgetPasswordActivity.this, "此账号为第三方社交账号直接授权登录，无需找回密码。");
                        }
                    } else {
                        ToastUtil.show(ForgetPasswordActivity.this, checkResponse.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initViews();
        initListeners();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.titleTt)).setText("忘记密码");
        submitButton = findViewById(R.id.btn_submit);
        identityInput = findViewById(R.id.et_iden);
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        identityInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables submit, including text made only of spaces; trimming
                // happens only when the request is built.
                if (s.length() > 0) {
                    submitButton.setSubmitBtnEnable(true);
                } else {
                    submitButton.setSubmitBtnEnable(false);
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
        switch (v.getId()) {
            case R.id.btn_submit:
                requestPasswordReset();
                break;
            default:
                break;
        }
    }

    private void requestPasswordReset() {
        if (GlobalUtil.isFastClick()) {
            ToastUtil.show(this, "点击次数频繁");
            return;
        }
        // Tests the untrimmed length, so input made only of whitespace passes here and is sent as
        // an empty phone after trim.
        if (identityInput.getText().toString().length() == 0) {
            ToastUtil.show(this, "请输入正确的用户凭证");
            return;
        }
        try {
            ApiParams apiParams = new ApiParams();
            phone = identityInput.getText().toString().trim();
            apiParams.put("phone", phone);
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", System.currentTimeMillis());
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.build(), "https://api.voiceapp.example/api/app/userLogin/checkUserOnForgetPwd", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loading starts after the request is handed off; the handler's initSubmitBtn call reverts
        // it.
        submitButton.startLoading();
    }
}
