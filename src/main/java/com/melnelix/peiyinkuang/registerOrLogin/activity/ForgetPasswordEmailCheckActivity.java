/*
 * Second step of email-based recovery: shows the account's email and name, and on tap asks the
 * server to send the recovery email using the token passed in by the previous screen. createIntent
 * packs token, email and userName as extras, and readIntent unpacks them. readIntent must run
 * before initViews, which uses those values. The request reports back through messageHandler with
 * code 1, or 0 on network failure. On success the activity opens IndexActivity and closes this
 * screen.
 */
package com.melnelix.peiyinkuang.registerOrLogin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;

public class ForgetPasswordEmailCheckActivity extends BaseWhiteStatusActivity  {
    private TextView tipsText;
    private TextView nameText;
    private SubmitButton submitButton;
    private String token;
    private String email;
    private String userName;
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The network-error and server-error cases reset the button here. On success
            // finishLoading runs instead.
            switch (msg.what) {
                case 0:
                    submitButton.initSubmitBtn();
                    ToastUtil.show(ForgetPasswordEmailCheckActivity.this, R.string.network_error);
                    break;
                case 1:
                    ApiParams checkResponse = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(checkResponse.getStatus())) {
                        // Calls finishLoading rather than initSubmitBtn; this screen then closes,
                        // so the button is not used again.
                        submitButton.finishLoading();
                        ToastUtil.show(ForgetPasswordEmailCheckActivity.this, "邮件已发送到您的邮箱");
                        startActivity(IndexActivity.createIntent(ForgetPasswordEmailCheckActivity.this, "", false));
                        finish();
                    } else {
                        submitButton.initSubmitBtn();
                        ToastUtil.show(ForgetPasswordEmailCheckActivity.this, checkResponse.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_email_check);
        readIntent();
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped with a notice, so one tap yields at most one email
                // request.
                if (GlobalUtil.isFastClick()) {
                    ToastUtil.show(ForgetPasswordEmailCheckActivity.this, "点击次数频繁");
                    return;
                }
                try {
                    ApiParams apiParams = new ApiParams();
                    // Only the token and the current time are sent; the email address shown on
                    // screen is not part of the request.
                    apiParams.put("token", token);
                    apiParams.put("currentTime", System.currentTimeMillis());
                    HttpUtil.sendPostEncode(apiParams.build(), "https://api.voiceapp.example/api/app/v1/user/emailSendOnForgetPwd", messageHandler, 1, getRequestTag());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                submitButton.startLoading();
            }
        });
    }

    private void initViews() {
        tipsText = findViewById(R.id.tv_tis);
        // Depends on readIntent having run first; without it, email would be null and would appear
        // as the text "null".
        tipsText.setText("您正在通过邮箱" + email + "找回密码，查看信息无误后点击获取邮件");
        nameText = findViewById(R.id.tv_name);
        String greeting = "尊敬的" + userName;
        // matcherSearchTitle receives the mainBlue color, the full greeting and the name. For a
        // name "Ann", the greeting passed is "尊敬的Ann" and "Ann" is the search text.
        nameText.setText(TextUtil.matcherSearchTitle(getResources().getColor(R.color.mainBlue), greeting, userName));
        submitButton = findViewById(R.id.btn_submit);
    }

    private void readIntent() {
        Intent intent = getIntent();
        token = intent.getStringExtra("token");
        email = intent.getStringExtra("email");
        userName = intent.getStringExtra("userName");
        // Only empty strings are rejected here; an empty token or email closes the screen with the
        // generic unknown toast. finish does not return, so onCreate still goes on to initViews
        // and bindListeners.
        if ("".equals(token) || "".equals(email)) {
            ToastUtil.show(this, R.string.unknow);
            finish();
        }

    }

    /**
     * The extra keys must match those read in readIntent: token, email and userName.
     */
    public static Intent createIntent(Context context, String token, String email, String userName) {
        Intent intent = new Intent(context, ForgetPasswordEmailCheckActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("email", email);
        intent.putExtra("userName", userName);
        return intent;
    }
}
