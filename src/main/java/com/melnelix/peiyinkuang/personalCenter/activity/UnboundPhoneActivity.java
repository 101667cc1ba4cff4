/*
 * Walks a logged-in user through replacing their bound phone number in two stages on one screen.
 * First the user retypes the currently bound number, and validateOldPhone sends it for checking.
 * On success the check area is hidden and the bind area is shown. There the user requests an SMS
 * code, which also starts a 60-second resend countdown, and then submits the new number with a
 * 4-digit code. A token login then refreshes the stored user data and the screen closes. All
 * replies arrive through one Handler keyed by message what, and the isCheck flag on the
 * button-state helpers picks which of the two submit areas they act on.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.Locale;

public class UnboundPhoneActivity extends BaseWhiteStatusActivity {

    private EditText phoneInput;
    private TextView submitButton;
    private ImageView loadingIcon;
    private ImageView finishIcon;
    private FrameLayout submitLayout;
    private LinearLayout checkPhoneLayout;
    private EditText boundPhoneInput;
    private EditText codeInput;
    private TextView getCodeButton;
    private TextView boundSubmitButton;
    private ImageView boundLoadingIcon;
    private ImageView boundFinishIcon;
    private FrameLayout boundSubmitLayout;
    private LinearLayout boundLayout;
    /**
     * Seconds left before another SMS code may be requested; the countdown runnable reads and
     * decrements it, and the reply handlers set it to 0 so the countdown ends on its next tick.
     */
    private int countdownSeconds;
    /**
     * Old number as last typed and sent for checking by validateOldPhone.
     */
    private String phoneNumber;

    /**
     * Receives the request replies with the response text in obj: what 1 comes from
     * validateOldPhone, 2 from sendSmsCode, 3 from submitBoundPhone and 4 from the token login
     * started in handleValidateResult. The countdown runnable is also posted here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://网络或系统错误
                    // The failing request could belong to either stage, so both submit areas are
                    // restored.
                    resetSubmitState(true);
                    resetSubmitState(false);
                    ToastUtil.show(UnboundPhoneActivity.this, R.string.network_error);
                    break;
                case 1://验证手机号是否绑定
                    handleOldPhoneCheckResult(msg.obj.toString());
                    break;
                case 2://获取验证码
                    handleSendSmsResult(msg.obj.toString());
                    break;
                case 3://验证验证码和提交绑定
                    handleValidateResult(msg.obj.toString());
                    break;
                case 4://更新token
                    // The screen closes after the token login reply whatever its status;
                    // handleSaveResult only decides whether local user data is saved or an error
                    // toast is shown.
                    handleSaveResult(msg.obj.toString());
                    showSubmitSuccess(false);
                    finish();
                    break;
            }
        }
    };
    /**
     * Stops a second countdown and SMS request from starting while one is running; startCountdown
     * clears it and only the countdown reaching zero sets it again.
     */
    private boolean canRequestCode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbound_phone);
        initViews();
        bindListeners();
    }

    private void initViews() {
        phoneInput = findViewById(R.id.ed_phone);
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("换绑手机号");
        submitButton = findViewById(R.id.tv_submit);
        loadingIcon = findViewById(R.id.iv_loading);
        finishIcon = findViewById(R.id.iv_finish);
        submitLayout = findViewById(R.id.fl_submit);
        checkPhoneLayout = findViewById(R.id.ll_check_phone);
        boundPhoneInput = findViewById(R.id.ed_bound_phone);
        codeInput = findViewById(R.id.ed_code);
        getCodeButton = findViewById(R.id.tv_get_code);
        boundSubmitButton = findViewById(R.id.tv_bound_submit);
        boundLoadingIcon = findViewById(R.id.iv_bound_loading);
        boundFinishIcon = findViewById(R.id.iv_bound_finish);
        boundSubmitLayout = findViewById(R.id.fl_bound_submit);
        boundLayout = findViewById(R.id.ll_bound);
        // Without a bound phone there is nothing to replace, so the screen closes. All views are
        // looked up before this early return, so bindListeners, which onCreate still calls, works
        // on fields that are already assigned.
        String phone = SettingUtil.getUserInfo(getApplicationContext()).getPhone();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast("操作有误!");
            finish();
            return;
        }
        TextView descTt = findViewById(R.id.tv_desc);
        descTt.setText("在绑定新手机号之前，需要完整输入现在已经绑定的手机号" + phone + "验证身份");
    }

    private void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateOldPhone();
            }
        });

        boundSubmitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The check area's frame is enabled only while the old-number field holds text;
                // the number's format is checked later in validateOldPhone.
                if (editable.toString().length() == 0) {
                    submitLayout.setEnabled(false);
                } else {
                    submitLayout.setEnabled(true);
                }
            }
        });
        boundPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule for the bind area, keyed on the new-number field.
                if (editable.toString().length() == 0) {
                    boundSubmitLayout.setEnabled(false);
                } else {
                    boundSubmitLayout.setEnabled(true);
                }

            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The number is checked before the countdown starts, so an invalid number neither
                // disables the button nor uses up the 60 seconds.
                if (!GlobalUtil.isPhone(boundPhoneInput.getText().toString().trim())) {
                    ToastUtil.show(UnboundPhoneActivity.this, "请输入正确的手机号码");
                    return;
                }
                startCountdown();
            }
        });
        boundSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitBoundPhone();
            }
        });
    }

    /**
     * 重新绑定手机的提交，包含验证码
     */
    private void submitBoundPhone() {
        String code = codeInput.getText().toString().trim();
        String phone = boundPhoneInput.getText().toString().trim();
        if (!GlobalUtil.isPhone(phone)) {
            ToastUtil.show(this, "请输入正确的手机号码");
            return;
        }
        // The code must be exactly 4 characters after trimming; checking its content is left to
        // the server.
        if (code.length() != 4) {
            ToastUtil.show(this, "请输入4位验证码");
            return;
        }
        // Only the bind area shows loading; the reply arrives as what 3 in handleValidateResult.
        setSubmitLoading(false);

        //调用接口
        try {
            ApiParams param = new ApiParams();
            param.put("token", SettingUtil.getUserToken());
            param.put("phone", phone);
            param.put("vcode", code);
            param.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.service.example/api/app/userLogin/saveUserPhone",
                    handler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 计时获取手机验证码
     */
    private void startCountdown() {
        // The button is disabled even when a countdown is already running; canRequestCode then
        // blocks a second runnable and SMS request.
        codeInput.setFocusable(true);
        getCodeButton.setEnabled(false);
        try {
            if (canRequestCode) {
                canRequestCode = false;
                // Example: the first run shows 获取短信(60) at once, then drops one step per second
                // down to (1). The run about 60 seconds after the click finds 0, restores the
                // label and re-enables the button. Setting countdownSeconds to 0 elsewhere cuts
                // this short on the next tick.
                countdownSeconds = 60;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (countdownSeconds > 0) {
                            getCodeButton.setText(String.format(Locale.CHINESE, "获取短信(%d)",
                                    countdownSeconds));
                            countdownSeconds--;
                            handler.postDelayed(this, 1000);
                        } else {
                            canRequestCode = true;
                            getCodeButton.setText("获取短信");
                            getCodeButton.setEnabled(canRequestCode);
                        }
                    }
                });
                // The SMS request goes out right after the countdown starts, so a failed request
                // still shows the timer until handleSendSmsResult zeroes it.
                sendSmsCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取手机验证码
     */
    private void sendSmsCode() {

        String phone = boundPhoneInput.getText().toString().trim();
        // This method reads the field again, so it repeats the format check.
        if (!GlobalUtil.isPhone(phone)) {
            ToastUtil.show(this, "请输入正确的手机号码");
            return;
        }

        try {
            ApiParams param = new ApiParams();
            param.put("token", SettingUtil.getUserToken());
            param.put("phone", phone);
            // The type value is sent as given. Unlike the other requests, the time here comes from
            // System.currentTimeMillis rather than GlobalUtil.getCurrentTime.
            param.put("type", "2");
            param.put("currentTime", System.currentTimeMillis());
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.service.example/api/app/userLogin/userSmsSend",
                    handler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 验证旧手机号
     */
    private void validateOldPhone() {
        phoneNumber = phoneInput.getText().toString().trim();
        if (!GlobalUtil.isPhone(phoneNumber)) {
            ToastUtil.show(this, "请填写正确的手机号码");
            return;
        }
        // Shows loading in the check area; handleOldPhoneCheckResult or a what 0 message undoes
        // it.
        setSubmitLoading(true);
        ApiParams param = new ApiParams();
        try {
            param.put("token", SettingUtil.getUserToken());
            param.put("phone", phoneNumber);
            param.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(param.buildParams(), "https://api.service.example/api/app/userLogin/validUserPhone",
                    handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理发送验证码的返回值
     */
    private void handleSendSmsResult(String result) {
        ApiParams resultP = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(resultP.getStatus())) {
            ToastUtil.show(this, "验证码已发送到您的手机");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(resultP.getStatus())) {
            // A permission error leaves the countdown running.
            ToastUtil.show(this, R.string.user_permission_error);
        } else {
            ToastUtil.show(this, resultP.getMessage());
            // Zeroing the counter ends the countdown on its next tick so the user can ask again,
            // and the bind area's submit state is restored too.
            countdownSeconds = 0;
            resetSubmitState(false);
        }
    }

    private void handleValidateResult(String result) {
        ApiParams resultP = new ApiParams(result);
        // On success the bind area stays in its loading state until the token login reply, what 4,
        // shows the finish icon and closes the screen.
        if (ApiParams.SUCCESS_STATUS.equals(resultP.getStatus())) {
            //再更新token，token登录
            LoginUtil.tokenLogin(this, handler, 4);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(resultP.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            resetSubmitState(false);
            // The login popup is anchored to the get-code button.
            new LoginPopupWindow(this).show(getCodeButton);
        } else {
            ToastUtil.showToast(resultP.getMessage());
            // As with a failed SMS send, the countdown is ended so a fresh code can be requested.
            countdownSeconds = 0;
            resetSubmitState(false);
        }
    }

    /**
     * 保存或者更新本地用户数据
     */
    private void handleSaveResult(String result) {
        ApiParams resultP = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(resultP.getStatus())) {
            // Local user info is saved only when the reply has no tokeRefresh entry; when it has
            // one, nothing is saved and no toast is shown.
            if (resultP.get("tokeRefresh") == null) {
                if (!LoginUtil.saveUserInfo(this, resultP.getData(), false)) {
                    ToastUtil.show(this, R.string.data_load_error);
                }
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    private void handleOldPhoneCheckResult(String result) {
        ApiParams resultP = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(resultP.getStatus())) {
            // Success marks the check area finished and switches to the bind stage; nothing in
            // this class shows the check area again.
            showSubmitSuccess(true);
            checkPhoneLayout.setVisibility(View.GONE);
            boundLayout.setVisibility(View.VISIBLE);
            boundPhoneInput.requestFocus();
        } else {
            resetSubmitState(true);
            ToastUtil.show(this, resultP.getMessage());
        }
    }

    /**
     * 所有网络请求结束后，恢复输入的状态
     */
    private void resetSubmitState(boolean isCheck) {
        // isCheck true acts on the old-number check area and false on the new-number bind area;
        // the same split holds in the helpers below.
        if (isCheck) {
            submitLayout.setEnabled(true);
            submitButton.setVisibility(View.VISIBLE);
            finishIcon.setVisibility(View.GONE);
            stopLoadingAnimation(true);
        } else {
            boundSubmitLayout.setEnabled(true);
            boundSubmitButton.setVisibility(View.VISIBLE);
            boundFinishIcon.setVisibility(View.GONE);
            stopLoadingAnimation(false);
        }

    }

    private void setSubmitLoading(boolean isCheck) {
        if (isCheck) {
            submitLayout.setEnabled(false);
            submitButton.setVisibility(View.GONE);
            startLoadingAnimation(true);
        } else {
            boundSubmitLayout.setEnabled(false);
            boundSubmitButton.setVisibility(View.GONE);
            startLoadingAnimation(false);
        }

    }

    /**
     * Unlike resetSubmitState, this leaves the submit text hidden and shows the finish icon in its
     * place.
     */
    private void showSubmitSuccess(boolean isCheck) {
        if (isCheck) {
            submitLayout.setEnabled(true);
            finishIcon.setVisibility(View.VISIBLE);
            stopLoadingAnimation(true);
        } else {
            boundSubmitLayout.setEnabled(true);
            boundFinishIcon.setVisibility(View.VISIBLE);
            stopLoadingAnimation(false);
        }
    }

    /**
     * Each call loads the R.anim.video_loading animation fresh and gives it a linear interpolator,
     * so it runs at a constant rate.
     */
    private void startLoadingAnimation(boolean isCheck) {
        if (isCheck) {
            Animation animation = AnimationUtils.loadAnimation(UnboundPhoneActivity.this, R.anim.video_loading);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            if (animation != null) {
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(animation);
            }
        } else {
            Animation animation = AnimationUtils.loadAnimation(UnboundPhoneActivity.this, R.anim.video_loading);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            if (animation != null) {
                boundLoadingIcon.setVisibility(View.VISIBLE);
                boundLoadingIcon.startAnimation(animation);
            }
        }
    }

    private void stopLoadingAnimation(boolean isCheck) {
        if (isCheck) {
            if (loadingIcon != null) {
                loadingIcon.clearAnimation();
                loadingIcon.setVisibility(View.GONE);
            }
        } else {
            if (boundLoadingIcon != null) {
                boundLoadingIcon.clearAnimation();
                boundLoadingIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a plain intent with no extras; the screen reads the bound phone from stored user info
     * instead.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, UnboundPhoneActivity.class);
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks also drops the pending countdown runnable, so no tick touches the
        // views after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
