/*
 * Handles sign-in: account and password login through LoginUtil, plus authorization logins through
 * LoginPopupWindow, all allowed only after GeneralUtils.isCanLogin accepts the agreement checkbox.
 * Password login replies come back on the handler and go through handleLoginResult, which saves
 * user info, posts a LoginEvent, records the login type and then calls navigateAfterLogin; the
 * popup logins call navigateAfterLogin straight from their listener. Intent extras read in
 * onCreate decide where the user lands after login and what back does. The last login type and,
 * for account login, the account number are kept in the LOGIN_TYPE preferences and restored on the
 * next visit.
 */
package com.melnelix.peiyinkuang.registerOrLogin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Slide;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.melnelix.peiyinkuang.pay.activity.ComparisonActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.NoRefCopySpan;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private EditText accountInput;
    private EditText passwordInput;
    private ImageView wechatButton;
    private ImageView weiboButton;
    private SubmitButton submitButton;
    private ImageView backButton;
    private TextView registerView;
    private TextView forgetPasswordView;
    private TextView loginTypeView;
    private ImageView showPasswordButton;
    /**
     * When set, back and register lead on to other screens instead of simply returning to the
     * caller.
     */
    private boolean isExit;
    private boolean needFinish = false; //登录后是否直接finish掉activity
    private ImageView hwButton;
    private String jumpToActivity;
    private CheckBox agreementCheckBox;

    /**
     * Message 1 is a password login reply and is always recorded as login type 0; message 2
     * carries its login type in arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ToastUtil.show(LoginActivity.this, R.string.network_error);
                    submitButton.initSubmitBtn();
                    break;
                case 1:
                    handleLoginResult(msg.obj.toString(), 0);
                    break;
                case 2:
                    final String data = msg.obj.toString();
                    int loginType = msg.arg1;
                    handleLoginResult(data, loginType);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide transitions need API 21 or later and are used only when the caller passed the
        // slide extra; navigateAfterLogin checks the same extra to finish with the transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().hasExtra("slide")){
            //允许使用transitions
            getWindow().setEnterTransition(new Slide());
            getWindow().setExitTransition(new Slide());
        }
        setContentView(R.layout.login_layout);
        readIntentExtras();
        initViews();
        bindListeners();
        // initViews leaves the button selected, so this first call sets the visible-password input
        // type and deselects it.
        togglePasswordVisibility();
    }

    private void initViews() {
        accountInput = findViewById(R.id.edName);
        passwordInput = findViewById(R.id.edPass);
        agreementCheckBox = findViewById(R.id.cb_user_agreement);
        registerView = findViewById(R.id.tv_register);
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setText("登录");
        backButton = findViewById(R.id.backRl);
        showPasswordButton = findViewById(R.id.iv_show_password);
        forgetPasswordView = findViewById(R.id.tv_forget_password);
        loginTypeView = findViewById(R.id.tv_login_type);
        wechatButton = findViewById(R.id.iv_wechat);
        weiboButton = findViewById(R.id.iv_weibo);
        hwButton = findViewById(R.id.iv_hw);
        // Starts selected so the togglePasswordVisibility call in onCreate flips it into a known
        // state.
        showPasswordButton.setSelected(true);
        // Link movement is needed for the click spans in the agreement text to receive taps.
        agreementCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder agreementSpan = new SpanUtils().append("《用户使用协议》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color
                .blue_006fff)).setClickSpan(new NoRefCopySpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                GeneralUtils.gotoUserProtocolActivity(LoginActivity.this);
            }
        }).create();
        SpannableStringBuilder privacySpan = new SpanUtils().append("《隐私政策》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff)).setClickSpan(new NoRefCopySpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                GeneralUtils.gotoPrivacyProtocolActivity(LoginActivity.this);
            }
        }).create();
        // The final text reads "同意《用户使用协议》和《隐私政策》", each title opening its own protocol screen.
        agreementSpan.insert(0, "同意");
        agreementSpan.append("和");
        agreementSpan.append(privacySpan);
        agreementCheckBox.setText(agreementSpan);
        restoreLoginType();
    }

    private void restoreLoginType() {
        // -1 means no login was ever recorded. Example: a stored type 0 with number "138..." fills
        // the account field and shows its label, while any other type shows only its label.
        int type = SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1);
        if (type == 0){
            String number = SPUtils.getInstance("LOGIN_TYPE").getString("LOGIN_NUMBER", "");
            if (!TextUtils.isEmpty(number)){
                accountInput.setText(number);
                GeneralUtils.setSelectionToEnd(accountInput);
            }
        }else if (type == -1){
            loginTypeView.setVisibility(View.INVISIBLE);
            return;
        }
        loginTypeView.setVisibility(View.VISIBLE);
        loginTypeView.setText(GeneralUtils.getLastLoginTypeStr(type));
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        registerView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Rapid repeat taps are refused before the agreement check or any request.
                if (GlobalUtil.isFastClick()){
                    ToastUtil.show(this,"点击次数频繁");
                    return;
                }
                if (!GeneralUtils.isCanLogin(agreementCheckBox))
                    return;

                // Loading starts before the fields are checked, so each empty-field branch below
                // must reset the button itself.
                submitButton.startLoading();

                if(!"".equals(accountInput.getText().toString())){
                    if(!"".equals(passwordInput.getText().toString())){
                        hideKeyboard();
                        // The reply arrives on the handler as message 1.
                        LoginUtil.Login(accountInput.getText().toString(), passwordInput.getText().toString(), handler, 1);
                    }else {
                        showMessageDialog("密码不能为空", "我知道了");
                        passwordInput.requestFocus();
                        submitButton.initSubmitBtn();
                    }
                }else {
                   showMessageDialog("用户名不能为空", "我知道了");
                    accountInput.requestFocus();
                    submitButton.initSubmitBtn();
                }
                break;
            case R.id.iv_wechat:
                if (!GeneralUtils.isCanLogin(agreementCheckBox))
                    return;
                // Each authorization button builds a fresh popup without its own UI and routes
                // success straight to navigateAfterLogin, skipping handleLoginResult.
                LoginPopupWindow popupWindow = new LoginPopupWindow(this);
                popupWindow.setNoUi(true);
                popupWindow.setLoginListener(new LoginPopupWindow.OnLoginListener() {
                            @Override
                            public void onLogin() {
                                navigateAfterLogin();
                            }
                        });
                popupWindow.authorizationLogin(1);
                break;
            case R.id.iv_weibo:
                if (!GeneralUtils.isCanLogin(agreementCheckBox))
                    return;
                popupWindow = new LoginPopupWindow(this);
                popupWindow.setNoUi(true);
                popupWindow.setLoginListener(new LoginPopupWindow.OnLoginListener() {
                    @Override
                    public void onLogin() {
                        navigateAfterLogin();
                    }
                });
                popupWindow.authorizationLogin(2);
                break;
            case R.id.iv_hw:
                if (!GeneralUtils.isCanLogin(agreementCheckBox))
                    return;
                popupWindow = new LoginPopupWindow(this);
                popupWindow.setNoUi(true);
                popupWindow.setLoginListener(new LoginPopupWindow.OnLoginListener() {
                    @Override
                    public void onLogin() {
                        navigateAfterLogin();
                    }
                });
                popupWindow.signIn(true);
                break;

            case R.id.iv_show_password:
                togglePasswordVisibility();
                break;

            case R.id.iv_clear_text:
                accountInput.setText("");
                break;

            case R.id.tv_forget_password:
                startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
                break;

            case R.id.tv_register:
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Registration replaces this screen; the FromEnter extra tells it that login was
                // opened with isExit set.
                if (isExit) {
                    intent.putExtra("FromEnter", "LoginActivity");
                }
                startActivity(intent);
                finish();
                break;

            case R.id.backRl:
               handleBack();
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus, since the window token comes from the focused
        // view.
        if(inputManager != null && this.getCurrentFocus() != null){
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 登录后的跳转
     */
    private void navigateAfterLogin() {
        // The jump target wins over needFinish; then without needFinish the user goes to the index
        // screen, and with it this screen just closes.
        if ("COMPARISON_ACTIVITY".equals(jumpToActivity)){
            startActivity(ComparisonActivity.createIntent(this));
            finish();
        }else if (!needFinish){
            startActivity(IndexActivity.createIntent(this, "", true));
            finish();
        }else{
            // The slide extra is the one that enabled transitions in onCreate, so
            // finishAfterTransition plays the matching exit.
            if (getIntent().hasExtra("slide")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition();
                else
                    finish();
            }else {
                finish();
            }
        }
    }

    /**
     * User info is saved before LoginEvent is posted, so subscribers see the saved data. If saving
     * fails, the screen stays open and nothing is posted. loginType becomes LOGIN_TYPE. The account
     * number is stored only for type 0, which is the only case restoreLoginType pre-fills.
     */
    private void handleLoginResult(String response, int loginType) {
        // Resetting first means every outcome below, including the save failure, leaves the button
        // usable.
        submitButton.initSubmitBtn();
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Passed to saveUserInfo as true on every password and popup-type result handled here.
            boolean skipHome = true;
            boolean saveResult = LoginUtil.saveUserInfo(this, params.getData(), skipHome);
            if (!saveResult) {
                ToastUtil.show(this, R.string.data_load_error);
                return;
            }
            EventBus.getDefault().post(new LoginEvent(0));
            SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", loginType);
            if (loginType == 0){
                SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_NUMBER", accountInput.getText().toString().trim());
            }
            navigateAfterLogin();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.permission_error);
        } else {
            ToastUtil.show(this, params.getMessage());
            submitButton.initSubmitBtn();
        }
    }

    /**
     * 设置输入密码是否可见
     */
    private void togglePasswordVisibility() {
        // Selected means the password is currently hidden, so a tap makes it visible; both
        // branches keep plain text as the class.
        if (showPasswordButton.isSelected()) {
            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            showPasswordButton.setSelected(false);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPasswordButton.setSelected(true);
        }
        // Keeps the cursor at the end after the input type changes.
        GeneralUtils.setSelectionToEnd(passwordInput);
    }

    private void handleBack() {
        // With isExit the index screen is opened explicitly before closing; otherwise the default
        // back behavior applies.
        if (isExit) {
            startActivity(new Intent(LoginActivity.this, IndexActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void showMessageDialog(String message, String negativeButtonMessage) {
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(this);
        builder.setMessage(message);
        // The single negative button only closes the dialog.
        builder.setNegativeButton(negativeButtonMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Hardware back goes through the same path as the on-screen back button.
        handleBack();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras leave both flags false and the jump target null.
        if (intent != null) {
            isExit = intent.getBooleanExtra("isExit", false);
            needFinish = intent.getBooleanExtra("needFinish", false);
            jumpToActivity = intent.getStringExtra("JUMP_TO_ACTIVITY");
        }
    }

    /**
     * @param jumpToActivity 未使用，JUMP_TO_ACTIVITY始终传""
     * @return login activity的intent
     */
    @SuppressWarnings("SameParameterValue")
    public static Intent createIntent(Context from, boolean isFromEnter, boolean needFinish, String jumpToActivity) {
        Intent intent = new Intent(from, LoginActivity.class);
        // The isFromEnter argument is stored under the isExit key that readIntentExtras reads.
        intent.putExtra("isExit", isFromEnter);
        intent.putExtra("needFinish", needFinish);
        intent.putExtra("JUMP_TO_ACTIVITY", "");
        return intent;
    }
}
