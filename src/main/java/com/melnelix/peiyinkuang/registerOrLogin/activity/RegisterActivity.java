/*
 * Runs the phone-number registration screen. The user loads an image captcha, asks for an SMS code
 * with the phone number and captcha, then submits phone, SMS code and password. Network replies
 * reach the shared handler by message code: 1 for registration, 2 for SMS sending, 3 for the
 * automatic login after a successful registration, and 0, which is handled as a network error. A
 * background countdown thread and the handler share canResendCode and countdownSeconds to keep the
 * SMS button locked for up to 60 seconds. A successful login saves the user, posts a login event
 * and opens the index screen.
 */
package com.melnelix.peiyinkuang.registerOrLogin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.BitmapCallback;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;
import com.melnelix.peiyinkuang.view.dialog.LoadingDialog;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class RegisterActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    // UI组件
    private EditText phoneEditText;           // 手机号输入框
    private EditText passwordEditText;        // 密码输入框
    private EditText codeEditText;            // 验证码输入框
    private EditText graphCodeEditText;       // 图形验证码输入框
    private TextView getCodeTextView;         // 获取验证码按钮
    private TextView loginTextView;           // 登录按钮
    private ImageView backImage;              // 返回按钮
    private ImageView graphCodeImage;         // 图形验证码图片
    private ImageView showPasswordImage;      // 显示密码按钮
    private CheckBox agreementCheckBox;       // 协议同意复选框
    private SubmitButton submitButton;        // 提交按钮

    // 协议点击事件
    private ClickableSpan userProtocolSpan;   // 用户协议点击
    private ClickableSpan privacyProtocolSpan; // 隐私协议点击

    // 页面参数
    private String fromSource;                // 来源页面
    private LoadingDialog loadingDialog;      // 加载对话框
    /**
     * Gate for the SMS button. requestSmsCode clears it, and it is set again by the countdown
     * reaching zero, by a failed SMS reply or by a network error.
     */
    private boolean canResendCode = true;     // 是否可以重新发送验证码
    /**
     * Written by both the main thread and the countdown thread. Setting it to 0 makes a running
     * countdown finish on its next tick.
     */
    private int countdownSeconds = 60;        // 倒计时秒数
    /**
     * Only the thread stored here may keep counting. It is volatile so an older thread sees that
     * it has been replaced.
     */
    private volatile Thread activeCountdownThread; // 当前倒计时线程

    // 消息处理器
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is built with the no-argument constructor while the activity is created,
            // so it runs on the main looper. The countdown thread can therefore post UI updates
            // through it.
            switch (msg.what) {
                case 0: // 网络错误
                    canResendCode = true;
                    getCodeTextView.setEnabled(true);
                    getCodeTextView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                    // Zeroing the counter makes a sleeping countdown thread decrement to -1 and
                    // take its reset branch, which re-enables the button again.
                    countdownSeconds = 0;
                    getCodeTextView.setText("获取验证码");
                    submitButton.initSubmitBtn();
                    ToastUtil.show(RegisterActivity.this, R.string.network_error);
                    break;
                case 1: // 注册响应
                    // On success, LoginUtil.Login is given this handler and 3, so its reply is
                    // handled by case 3, and the phone and password typed for registration are
                    // reused.
                    ApiParams registerParams = new ApiParams(msg.obj.toString());
                    // Any status other than success restores the submit button and shows the
                    // server's message.
                    if (ApiParams.SUCCESS_STATUS.equals(registerParams.getStatus())) {
                        // 注册成功，自动登录
                        LoginUtil.Login(phoneEditText.getText().toString(), 
                                       passwordEditText.getText().toString(), handler, 3);
                    } else {
                        submitButton.initSubmitBtn();
                        String errorMsg = registerParams.getMessage();
                        ToastUtil.show(RegisterActivity.this, errorMsg);
                    }
                    break;
                case 2: // 验证码发送响应
                    ApiParams codeParams = new ApiParams(msg.obj.toString());
                    // On success the countdown keeps running, and the button stays disabled until
                    // it ends.
                    if (ApiParams.SUCCESS_STATUS.equals(codeParams.getStatus())) {
                        ToastUtil.showToast("信息已发送，请注意查收！");
                    } else {
                        ToastUtil.showCenter(RegisterActivity.this, codeParams.getMessage());
                        canResendCode = true;
                        // Because canResendCode is true at once, a new tap can start a fresh
                        // countdown thread. The old thread then stops because it is no longer the
                        // active one.
                        countdownSeconds = 0;
                        getCodeTextView.setEnabled(canResendCode);
                        // A refused send is answered with a fresh captcha, so the next attempt
                        // uses a new image.
                        loadGraphCode(); // 重新加载图形验证码
                    }
                    break;
                case 3: // 登录响应
                    submitButton.initSubmitBtn();
                    // Login type 0 is the phone-number login, which makes handleLoginResponse also
                    // store the phone as LOGIN_NUMBER.
                    handleLoginResponse(msg.obj.toString(), 0);
                    break;
            }
        }
    };

    /**
     * The order matters. The extra is read first, views must exist before the captcha image and
     * listeners use them, and the final toggle turns the initially unselected eye icon into the
     * hidden-password state with the icon selected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        readFromExtra();
        initViews();
        loadGraphCode();
        setClickListeners();
        togglePasswordVisibility();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 查找视图组件
        phoneEditText = findViewById(R.id.edName);
        passwordEditText = findViewById(R.id.edPass);
        codeEditText = findViewById(R.id.ed_code);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setText("立即注册");
        getCodeTextView = findViewById(R.id.tv_get_code);
        loginTextView = findViewById(R.id.tv_login);
        backImage = findViewById(R.id.backRl);
        graphCodeEditText = findViewById(R.id.ed_graph_code);
        graphCodeImage = findViewById(R.id.iv_get_graph_code);
        agreementCheckBox = findViewById(R.id.cb_user_agreement);
        showPasswordImage = findViewById(R.id.iv_show_password);
        // Starting unselected lets the toggle in onCreate switch the field to masked input. From
        // then on, selected means the password is hidden.
        showPasswordImage.setSelected(false);

        // 设置布局宽度
        int buttonWidth = ScreenUtils.getScreenWidth() * 2 / 3;
        // Both controls get two thirds of the screen width, for example 720 px on a 1080 px
        // screen.
        LayoutUtils.setLayoutWidth(submitButton, buttonWidth);
        LayoutUtils.setLayoutWidth(loginTextView, buttonWidth);

        // 设置协议文本
        agreementCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        
        // 用户协议点击事件
        userProtocolSpan = new ClickableSpan() {
            // Opens the user protocol screen when its part of the check-box text is tapped. The
            // link movement method set above is what lets the check box pass taps to these spans.
            @Override
            public void onClick(View widget) {
                GeneralUtils.gotoUserProtocolActivity(RegisterActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(GeneralUtils.getColors(R.color.mainPink));
                ds.setUnderlineText(false);
            }
        };
        
        // Each clickable part is built separately and then joined. The result reads
        // 同意《用户使用协议》和《隐私政策》 with both titles in the pink colour.
        SpannableStringBuilder agreement = new SpanUtils()
                .append("《用户使用协议》")
                .setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.mainPink))
                .setClickSpan(userProtocolSpan)
                .create();
        
        // 隐私协议点击事件
        privacyProtocolSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                GeneralUtils.gotoPrivacyProtocolActivity(RegisterActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(GeneralUtils.getColors(R.color.mainPink));
                ds.setUnderlineText(false);
            }
        };
        
        SpannableStringBuilder privacy = new SpanUtils()
                .append("《隐私政策》")
                .setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.mainPink))
                .setClickSpan(privacyProtocolSpan)
                .create();
        
        // Inserting the prefix at index 0 shifts the existing span, so it still covers only the
        // protocol title.
        agreement.insert(0, "同意");
        agreement.append("和");
        agreement.append(privacy);
        agreementCheckBox.setText(agreement);
    }

    /**
     * 加载图形验证码
     */
    private void loadGraphCode() {
        try {
            // The placeholder replaces the previous captcha right away. If the reply is null or
            // fails, the placeholder stays.
            graphCodeImage.setImageResource(R.drawable.default_load_image);
            ApiParams params = new ApiParams();
            // The current time is the only parameter, so each request asks for a new image.
            params.put("currentTime", GlobalUtil.getCurrentTime());
            
            HttpUtil.sendPostEncodeForImg(params.buildParams(), "https://api.service.example/getAppRandCode", 
                    new BitmapCallback() {
                        @Override
                        public void onResponse(Bitmap response, int id) {
                            if (response != null) {
                                graphCodeImage.setImageBitmap(response);
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            super.onError(call, e, id);
                            // Failures are only logged, and the user can tap the image to retry.
                            LogUtil.i("https://api.service.example/getAppRandCode;请求图形验证码失败了:" + e.getMessage());
                        }
                    }, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交注册请求
     */
    private void submitRegister() {
        // The registration fields are sent as typed. Validation happens only in onClick before
        // this is called, and the reply comes back as message 1.
        ApiParams params = new ApiParams();
        try {
            params.put("phone", phoneEditText.getText().toString());
            params.put("vcode", codeEditText.getText().toString());
            params.put("password", passwordEditText.getText().toString());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/userLogin/register",
                    handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置点击事件监听器
     */
    private void setClickListeners() {
        // The activity is the single listener, and onClick tells the views apart by id.
        submitButton.setOnClickListener(this);
        loginTextView.setOnClickListener(this);
        backImage.setOnClickListener(this);
        getCodeTextView.setOnClickListener(this);
        graphCodeImage.setOnClickListener(this);
        showPasswordImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Rapid repeated taps are refused before any validation, so a double tap cannot
                // send two registrations.
                if (GlobalUtil.isFastClick()) {
                    ToastUtil.show(this, "点击次数频繁");
                    return;
                }
                // Registration proceeds only when GeneralUtils.isCanLogin accepts the agreement
                // check box.
                if (!GeneralUtils.isCanLogin(agreementCheckBox)) {
                    return;
                }
                
                String phone = phoneEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String verificationCode = codeEditText.getText().toString();
                
                // Fields are checked in order: phone, then password, then SMS code. Only the first
                // failing field gets a toast and focus.
                if (!GlobalUtil.isPhone(phone)) {
                    ToastUtil.show(this, "请输入正确的手机号码！");
                    phoneEditText.requestFocus();
                } else if (!GlobalUtil.isPass(password)) {
                    ToastUtil.show(this, "请输入6到16位密码！");
                    passwordEditText.requestFocus();
                } else if (verificationCode.length() <= 0) {
                    ToastUtil.show(this, "请输入验证码！");
                    codeEditText.requestFocus();
                } else {
                    // The button shows loading until a reply arrives, and cases 0, 1 and 3 of the
                    // handler restore it.
                    submitButton.startLoading();
                    submitRegister();
                }
                break;
                
            case R.id.iv_get_graph_code:
                loadGraphCode();
                break;
                
            case R.id.iv_show_password:
                togglePasswordVisibility();
                break;
                
            case R.id.tv_get_code:
                if (!GlobalUtil.isPhone(phoneEditText.getText().toString())) {
                    ToastUtil.show(this, "请输入正确的手机号码");
                    phoneEditText.requestFocus();
                } else if (graphCodeEditText.getText().toString().length() != 4) {
                    ToastUtil.show(this, "请输入图形验证码");
                    graphCodeEditText.requestFocus();
                } else {
                    requestSmsCode();
                }
                break;
                
            case R.id.backRl:
                exitPage();
                break;
                
            case R.id.tv_login:
                // Switching to login finishes this screen so the two screens do not pile up on the
                // stack.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
        }
    }

    /**
     * 处理登录响应
     */
    private void handleLoginResponse(String response, int loginType) {
        dismissLoadingDialog();
        
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // If saving the user data fails, a load-error toast is shown and the user stays on
            // this screen, with no event posted and no navigation.
            if (!LoginUtil.saveUserInfo(this, params.getData(), true)) {
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }
            
            // The login event is posted only after the user info has been saved.
            EventBus.getDefault().post(new LoginEvent(0));
            // The login type is stored on every success, and the phone is stored only for type 0.
            SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", loginType);
            if (loginType == 0) {
                SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_NUMBER", phoneEditText.getText().toString().trim());
            }
            
            // The index screen is opened with an empty string and true, and this screen is closed.
            startActivity(IndexActivity.createIntent(this, "", true));
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.permission_error);
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * 切换密码显示/隐藏
     */
    private void togglePasswordVisibility() {
        if (showPasswordImage.isSelected()) {
            // When it was selected, the input type is set to the visible-password variation of the
            // text class and the image is unselected.
            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            showPasswordImage.setSelected(false);
        } else {
            // Reached when the icon was unselected, which includes the call from onCreate. Input
            // becomes masked and the icon selected.
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPasswordImage.setSelected(true);
        }
    }

    /**
     * 请求短信验证码
     */
    private void requestSmsCode() {
        // The button is disabled before the gate check. If a countdown is already running, nothing
        // else happens and the button stays disabled.
        getCodeTextView.setEnabled(false);
        try {
            // The countdown starts before the request is sent, so the button is locked even while
            // the reply is pending.
            if (canResendCode) {
                canResendCode = false;
                getCodeTextView.setTextColor(GeneralUtils.getColors(R.color.gray_d3d5db));
                
                // 启动倒计时线程
                Thread countdownThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Each run starts from 60. The first label change, to 59秒后重发, comes
                            // after one second, and until then the label keeps its old text in
                            // grey.
                            countdownSeconds = 60;
                            while (countdownSeconds > 0) {
                                sleep(1000);
                                // A thread that has been replaced by a newer tap stops here,
                                // before touching the shared counter.
                                if (activeCountdownThread != this) {
                                    break;
                                }
                                // Worked example: 60 becomes 59 after the first second, and the
                                // 60th decrement reaches 0, which takes the reset branch. A
                                // counter zeroed from outside becomes -1 and takes that branch
                                // too.
                                countdownSeconds--;
                                if (countdownSeconds > 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getCodeTextView.setText(countdownSeconds + "秒后重发");
                                        }
                                    });
                                } else {
                                    // The flag is set on the worker thread, while the label reset
                                    // and re-enabling are posted to the main thread.
                                    canResendCode = true;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getCodeTextView.setText("获取验证码");
                                            getCodeTextView.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                                            getCodeTextView.setEnabled(canResendCode);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The thread is recorded as active before it starts, so its first check after
                // sleeping finds itself.
                activeCountdownThread = countdownThread;
                countdownThread.start();
                
                // 发送验证码请求
                ApiParams params = new ApiParams();
                params.put("phone", phoneEditText.getText().toString());
                params.put("imageCode", graphCodeEditText.getText().toString());
                params.put("currentTime", GlobalUtil.getCurrentTime());
                
                // The phone and image code go out together, and the reply is handled by case 2.
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/userLogin/registerSmsSend",
                        handler, 2, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the source page set by createIntent under the same FromEnter key. It stays null when
     * no intent or extra is present.
     */
    private void readFromExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            fromSource = intent.getStringExtra("FromEnter");
        }
    }

    /**
     * 创建注册页面Intent
     */
    public static Intent createIntent(Context context, String fromSource) {
        // FromEnter must match the key used in readFromExtra, and exitPage compares its value with
        // LoginActivity.
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra("FromEnter", fromSource);
        return intent;
    }

    /**
     * 退出页面
     */
    private void exitPage() {
        // When the screen was entered from the login page, leaving goes to the index screen
        // instead of returning there. Any other source, or none, just finishes.
        if ("LoginActivity".equals(fromSource)) {
            startActivity(new Intent(this, IndexActivity.class));
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same rule as the back image.
        exitPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Zeroing the counter lets a running countdown thread end on its next tick.
        countdownSeconds = 0;
        userProtocolSpan = null;
        privacyProtocolSpan = null;
    }

    private void dismissLoadingDialog() {
        // The dialog is dismissed only when one has been assigned.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
