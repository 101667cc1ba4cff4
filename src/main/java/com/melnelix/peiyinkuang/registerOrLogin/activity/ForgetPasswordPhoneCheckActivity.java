/*
 * Runs the phone step of password recovery: it reads the phone, token, email and user name from
 * the launching intent, lets the user request an SMS code and submit a four-digit code, and on
 * success opens ForgetPasswordModifyActivity with the token. Both network calls post their replies
 * to the shared handler, what 1 for the code check and what 2 for the SMS send, while what 0 shows
 * a network error. The handler and the countdown runnable share countdownSeconds, and each failure
 * path sets it to 0 so the countdown ends on its next tick. The user can switch to email
 * verification when an email is bound.
 */
package com.melnelix.peiyinkuang.registerOrLogin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;

import java.util.Locale;

public class ForgetPasswordPhoneCheckActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private String phone;//手机号
    private String phoneNumber;//手机号
    private String token;
    private String email;
    private String userName;

    private EditText codeInput;
    private SubmitButton submitButton;
    private TextView tipText;
    private LinearLayout emailWayLayout;
    private TextView nameText;
    private TextView getCodeView;

    /**
     * Runs on the main thread, so it can touch the views and countdownSeconds that the countdown
     * runnable also reads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(ForgetPasswordPhoneCheckActivity.this, R.string.network_error);
                    submitButton.initSubmitBtn();
                    // Zero makes the countdown runnable take its else branch on the next tick,
                    // which restores the get-code text and re-enables the link.
                    countdownSeconds = 0;
                    break;
                case 1:
                    submitButton.initSubmitBtn();
                    // The raw reply text is parsed here; only a status equal to SUCCESS_STATUS
                    // counts as a verified code.
                    ApiParams params = new ApiParams(msg.obj.toString());

                    LogUtil.i("msg.obj.toString()=" + msg.obj.toString());
                    // The token passed on is the one that was verified, and this screen closes so
                    // back does not return to it.
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        startActivity(ForgetPasswordModifyActivity.createIntent(ForgetPasswordPhoneCheckActivity.this, token));
                        finish();
                    } else {
                        // A rejected code also ends any running countdown, so a new SMS can be
                        // requested right away.
                        countdownSeconds = 0;
                        ToastUtil.show(ForgetPasswordPhoneCheckActivity.this, params.getMessage());
                    }
                    break;
                case 2:
                    // Reply to the SMS request; the countdown is already running by now, so only a
                    // failure changes it.
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.show(ForgetPasswordPhoneCheckActivity.this,"验证码已发送到手机");
                    } else {
                        ToastUtil.show(ForgetPasswordPhoneCheckActivity.this,apiParams.getMessage());
                        countdownSeconds = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Cleared while a countdown runs so repeated taps cannot start a second self-posting runnable
     * or send a second SMS request.
     */
    private boolean canRequestCode = true;
    /**
     * Seconds left before another code may be requested; requestSmsCode sets it back to 60 before
     * each countdown.
     */
    private int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_phone_check);
        readIntentExtras();
        // An empty phone or token ends the screen with a toast, since both the SMS and the verify
        // requests need the token.
        if ("".equals(phone) || "".equals(token)) {
            ToastUtil.show(this, "未知错误");
            finish();
        }

        initViews();
        initListeners();
    }

    private void initViews() {
        TextView tvTitle=findViewById(R.id.titleTt);
        tvTitle.setText("忘记密码");

        submitButton = findViewById(R.id.btn_submit);
        tipText = findViewById(R.id.tv_tis);
        nameText = findViewById(R.id.tv_name);
        String introduce = "尊敬的" + userName;
        // The greeting is "尊敬的" followed by the user name, and the name inside it is drawn in the
        // main blue color.
        nameText.setText(TextUtil.matcherSearchTitle(getResources().getColor(R.color.mainBlue), introduce, userName));
        getCodeView = findViewById(R.id.tv_get_code);
        codeInput = findViewById(R.id.ed_code);
        emailWayLayout = findViewById(R.id.ll_email_way);

        tipText.setText("您正在通过手机号码" + phone + "找回密码，查看信息无误后点击获取验证码");
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        emailWayLayout.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Submit is enabled as soon as any character is typed; the exact length of four is
                // only checked in submitCode.
                if (codeInput.getText().toString().length() > 0) {
                    submitButton.setSubmitBtnEnable(true);
                } else {
                    submitButton.setSubmitBtnEnable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                submitCode();

                break;
            case R.id.tv_get_code:
                requestSmsCode();
                break;
            case R.id.ll_email_way:
                // Without a bound email the user stays on this screen; otherwise the same token
                // moves to the email check and this screen closes.
                if (TextUtils.isEmpty(email)) {
                    ToastUtil.showToast("未绑定有邮箱!");
                    return;
                }
                startActivity(ForgetPasswordEmailCheckActivity.createIntent(this, token, email, userName));
                finish();
                break;
            default:
                break;

        }

    }

    private void submitCode() {
        // Rapid repeat taps are refused before any input check or request.
        if (GlobalUtil.isFastClick()){
            ToastUtil.show(this,"点击次数频繁");
            return;
        }
        //检查验证码是否为4位
        if (codeInput.getText().toString().trim().length() != 4) {
            ToastUtil.show(ForgetPasswordPhoneCheckActivity.this, "请输入正确的验证码");
        } else {
            try {
                ApiParams params = new ApiParams();
                // The reply comes back as message 1; the token ties this check to the recovery
                // session started earlier.
                params.put("token", token);
                params.put("vcode", codeInput.getText().toString().trim());
                params.put("currentTime", System.currentTimeMillis());
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.voicestudio.example/api/app/userLogin/forgetPwdValidCode", handler, 1, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The button shows loading until the handler calls initSubmitBtn on reply or network
            // error.
            submitButton.startLoading();

        }
    }

    private void requestSmsCode() {
        // The link is disabled at once; only the countdown's end re-enables it.
        getCodeView.setEnabled(false);
        try {
            if (canRequestCode){
                canRequestCode = false;
                countdownSeconds = 60;//initialize count
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: starting at 60, it shows "60秒后重发", then 59 one second later,
                        // and so on down to 1; on the tick after that the count is 0 and the link
                        // comes back.
                        if (countdownSeconds > 0){
                            getCodeView.setText(String.format(Locale.CHINESE, "%d秒后重发", countdownSeconds));
                            countdownSeconds--;
                            // Reposting to the same handler lets onDestroy cancel the pending tick
                            // with removeCallbacksAndMessages.
                            handler.postDelayed(this, 1000);
                        }else {
                            canRequestCode = true;
                            getCodeView.setText("获取验证码");
                            getCodeView.setEnabled(canRequestCode);
                        }
                    }
                });
                // Sent right after the countdown starts; the reply arrives as message 2.
                ApiParams params = new ApiParams();
                params.put("token", token);
                params.put("type", "3");
                params.put("currentTime", GlobalUtil.getCurrentTime());
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.voicestudio.example/api/app/userLogin/userSmsSend", handler, 2, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each value goes under the key that readIntentExtras reads back.
     */
    public static Intent createIntent(Context context, String phone, String phoneNumber, String token,String email,String userName) {
        Intent intent = new Intent(context, ForgetPasswordPhoneCheckActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("token", token);
        intent.putExtra("email", email);
        intent.putExtra("userName", userName);
        return intent;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        phoneNumber = intent.getStringExtra("phoneNumber");
        token = intent.getStringExtra("token");
        email = intent.getStringExtra("email");
        userName = intent.getStringExtra("userName");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks and unhandled replies so none run after the activity is
        // gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
