/*
 * Binds a phone number to the current account in three server steps that all report through one
 * handler. Tapping the code button validates the number, starts a 60-second countdown thread and
 * sends an SMS code request (reply code 1). Tapping submit validates the phone, a 4-character code
 * and the password, shows a spinner and posts the bind request (code 2). A successful bind calls
 * LoginUtil.tokenLogin with code 3, whose reply is saved as user info before the screen shows its
 * finish icon and closes. countdown and canSendCode are shared between the countdown thread and
 * the main thread.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

public class ModifyPhoneActivity extends BaseWhiteStatusActivity {
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private TextView getCodeView;
    private TextView submitView;
    private ImageView loadingImage;
    private ImageView finishImage;
    private FrameLayout submitLayout;
    /**
     * Seconds left before another code may be requested. The countdown thread writes it, and
     * handler resets it to 0 after a failed send or bind, which ends the countdown at the next
     * tick.
     */
    private int countdown;
    /**
     * Kept so that onDestroy can interrupt it.
     */
    private Thread countdownThread;
    /**
     * Dispatches on what: 0 is a request failure, 1 the SMS send reply, 2 the bind reply and 3 the
     * token-login reply. For 1 to 3, obj holds the reply text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    resetSubmitState();
                    ToastUtil.show(ModifyPhoneActivity.this, R.string.network_error);
                    break;
                case 1:
                    //发送验证码
                    handleSendCodeResult(msg.obj.toString());
                    break;

                case 2:
                    //绑定手机
                    handleBindResult(msg.obj.toString());
                    break;

                case 3:
                    //登录
                    handleUserInfoResult(msg.obj.toString());
                    // Case 3 always shows the finish icon and closes the screen, whatever
                    // handleUserInfoResult found; a failed save only adds a toast.
                    showFinishState();
                    finish();
                    break;
            }
        }
    };
    /**
     * Guards startCountdown so that only one countdown thread and one SMS request start per
     * window. It is cleared when a countdown starts and set again by the thread when it reaches
     * zero.
     */
    private boolean canSendCode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);

        initViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes Thread.sleep throw inside the thread's try, so the loop ends and no
        // more label updates are posted to a destroyed screen.
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
        super.onDestroy();
    }

    private void initViews() {
        phoneEdit = findViewById(R.id.ed_phone);
        codeEdit = findViewById(R.id.ed_code);
        passwordEdit = findViewById(R.id.ed_password);
        getCodeView = findViewById(R.id.tv_get_code);
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("\u7ED1\u5B9A\u624B\u673A\u53F7");
        submitView = findViewById(R.id.tv_submit);
        loadingImage = findViewById(R.id.iv_loading);
        finishImage = findViewById(R.id.iv_finish);
        submitLayout = findViewById(R.id.fl_submit);
    }

    private void setListeners() {
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                // The number is checked before startCountdown so an invalid number never starts
                // the timer; sendSmsCode checks it again at send time.
                if (!GlobalUtil.isPhone(phone)){
                    ToastUtil.show(ModifyPhoneActivity.this,"\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u624B\u673A\u53F7\u7801");
                    return;
                }
                startCountdown();
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhone();
            }
        });
    }

    /**
     * Posts the token, phone, type '1' and the current time; the reply comes back to handler as
     * code 1.
     */
    private void sendSmsCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (!GlobalUtil.isPhone(phone)){
            ToastUtil.show(ModifyPhoneActivity.this,"\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u624B\u673A\u53F7\u7801");
            return;
        }
        try {
            ApiParams mApiParams = new ApiParams();
            mApiParams.put("token", SettingUtil.getUserToken());
            mApiParams.put("phone",phone);
            mApiParams.put("type","1");
            mApiParams.put("currentTime",Long.valueOf(System.currentTimeMillis()));
            String params = mApiParams.getParams();

            HttpUtil.sendPostEncode(params, "https://api.voiceapp.example/api/app/userLogin/userSmsSend", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindPhone() {
        String code = codeEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (!GlobalUtil.isPhone(phone)) {
            ToastUtil.show(ModifyPhoneActivity.this, "\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u624B\u673A\u53F7\u7801");
            return;
        }
        // The rules run in order and each failure shows a toast without sending anything: phone
        // format, then exactly 4 trimmed code characters, then GlobalUtil.isPass on the password,
        // which also moves focus to the password field. The spinner appears only after all three
        // pass.
        if (code.length() != 4) {
            ToastUtil.show(ModifyPhoneActivity.this, "\u8BF7\u8F93\u51654\u4F4D\u9A8C\u8BC1\u7801");
            return;
        }
        if (!GlobalUtil.isPass(password)){
            ToastUtil.showToast("请输入6到16位密码！");
            passwordEdit.requestFocus();
            return;
        }
        showSubmitLoading();
        try {
            ApiParams mApiParams = new ApiParams();
            mApiParams.put("token", SettingUtil.getUserToken());
            mApiParams.put("phone",phone);
            mApiParams.put("vcode",code);
            mApiParams.put("password",password);
            mApiParams.put("currentTime",Long.valueOf(GlobalUtil.getCurrentTime()));
            String params = mApiParams.getParams();
            // The bind reply is routed to handler as code 2.
            HttpUtil.sendPostEncode(params, "https://api.voiceapp.example/api/app/userLogin/bindPhone", handler, 2,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success or a permission error the countdown keeps running. Any other status shows the
     * server message and sets countdown to 0, so the code button unlocks at the next one-second
     * tick instead of after the remaining seconds.
     */
    private void handleSendCodeResult(String response) {
        ApiParams mApiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(mApiParams.getStatus())) {
            ToastUtil.show(ModifyPhoneActivity.this, "\u9A8C\u8BC1\u7801\u5DF2\u53D1\u9001\u5230\u60A8\u7684\u624B\u673A");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(mApiParams.getStatus())) {
            ToastUtil.show(ModifyPhoneActivity.this, R.string.user_permission_error);
        } else {
            ToastUtil.show(ModifyPhoneActivity.this, mApiParams.getMessage());
            countdown = 0;
            resetSubmitState();
        }
    }

    /**
     * A successful bind does not close the screen yet: tokenLogin reports back through handler
     * with code 3 so the refreshed user info is saved first. A permission error restores the
     * submit area and opens LoginPopupWindow anchored at the code button. Other errors also unlock
     * the code button by zeroing countdown.
     */
    private void handleBindResult(String response) {
        ApiParams mApiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(mApiParams.getStatus())) {
            //绑定成功
            //自动登录
            LoginUtil.tokenLogin(this, handler, 3);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(mApiParams.getStatus())) {
            ToastUtil.show(ModifyPhoneActivity.this, R.string.user_permission_error);
            resetSubmitState();

            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(ModifyPhoneActivity.this);
            loginPopupWindow.show(getCodeView);
        } else {
            ToastUtil.showToast(mApiParams.getMessage());
            countdown = 0;
            resetSubmitState();
        }
    }

    /**
     * Saves the account data from the token-login reply through LoginUtil.saveUserInfo. If the
     * reply contains the key 'tokeRefresh', nothing is saved and no toast shows. A false return
     * from saveUserInfo or a non-success status shows data_load_error.
     */
    private void handleUserInfoResult(String response) {
        ApiParams mApiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(mApiParams.getStatus())) {
            if (mApiParams.get("tokeRefresh") != null){
                return;
            }
            if (!LoginUtil.saveUserInfo(ModifyPhoneActivity.this, mApiParams.getData(), false)) {
                ToastUtil.show(ModifyPhoneActivity.this, R.string.data_load_error);
                return;
            }
        } else {
            ToastUtil.show(ModifyPhoneActivity.this, R.string.data_load_error);
        }
    }

    /**
     * Returns the submit area to idle after a failure: submitLayout is enabled, the label is
     * shown, and the finish icon and spinner are hidden. submitView itself is never disabled in
     * this class, so only the layout's enabled flag changes.
     */
    private void resetSubmitState() {
        submitLayout.setEnabled(true);
        submitView.setVisibility(View.VISIBLE);
        finishImage.setVisibility(View.GONE);
        stopLoadingAnimation();
    }

    /**
     * Swaps the label for the spinner and disables submitLayout while a bind is in flight.
     */
    private void showSubmitLoading() {
        submitLayout.setEnabled(false);
        submitView.setVisibility(View.GONE);
        startLoadingAnimation();
    }

    /**
     * Final state before finish(): the spinner is stopped and the finish icon shown, while the
     * label stays hidden from showSubmitLoading.
     */
    private void showFinishState() {
        submitLayout.setEnabled(true);
        stopLoadingAnimation();
        finishImage.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the loading animation and gives it a LinearInterpolator so it runs at an even rate.
     */
    private void startLoadingAnimation() {
        Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.video_loading);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);
        if (loadingAnimation != null) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.startAnimation(loadingAnimation);
        }
    }

    private void stopLoadingAnimation() {
        if (loadingImage != null) {
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ModifyPhoneActivity.class);

        return intent;
    }

    /**
     * Disables the code button at once. If no countdown is running, it starts a thread that sleeps
     * one second per step from 60, then sends the SMS request right after the thread starts. Each
     * tick posts a label update with the seconds left, and at zero the thread sets canSendCode and
     * re-enables the button with the plain label.
     */
    private void startCountdown() {
        //判断是否可发送
        codeEdit.setFocusable(true);
        getCodeView.setEnabled(false);
        try {
            if (canSendCode) {
                canSendCode = false;
                countdownThread = new Thread(){
                    @Override
                    public void run() {
                        try {
                            countdown = 60;

                            // Worked case: starting at 60, one sleep brings countdown to 59 and
                            // posts a label update. If handler sets countdown to 0 meanwhile, the
                            // next decrement gives -1, which still takes the <= 0 branch and
                            // resets the button.
                            while (countdown > 0){
                                Thread.sleep(1000);
                                countdown--;
                                if (countdown <= 0) {
                                    //改变状态
                                    canSendCode = true;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getCodeView.setText("获取短信");
                                            getCodeView.setEnabled(canSendCode);
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The runnable reads countdown when it runs on the
                                            // main thread, not when it was posted, so the label
                                            // shows the latest value.
                                            getCodeView.setText("获取短信("+countdown+")");
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                countdownThread.start();

                sendSmsCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
