/*
 * Shows a centered login popup that takes account-and-password login or third-party authorization,
 * and turns each server reply into a stored session. Every login path ends on the handler.
 * Password login passes it to LoginUtil.Login with LOGIN, authorization replies come back as
 * QUICK_LOGIN, and both reach quickLogin, which saves user info, records the login type in the
 * "LOGIN_TYPE" preferences and notifies listeners. showLastLoginType reads that same record back
 * when the view is built. The handler, loading dialog and authorization listener are shared state
 * that release() clears for good, and setNoUi makes destroy() close the window after each attempt.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.registerOrLogin.activity.ForgetPasswordActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.RegisterActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.NoRefCopySpan;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SubmitButton;
import com.melnelix.peiyinkuang.view.dialog.LoadingDialog;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * 登陆引导页
 */
public class LoginPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * show() casts this to Activity, so it must be an Activity context for show() to work.
     */
    private final Context mContext;
    private View contentView;
    private ImageView iv_show_password, iv_wechat, iv_weibo, iv_huawei;
    private SubmitButton btn_submit;
    private TextView tv_register, tv_forget_password, tv_login_type;
    private static final int LOGIN = 1;
    private EditText edName;
    private EditText edPass;
    /**
     * Message code for authorization replies; arg1 of such a message carries the login type that
     * quickLogin stores.
     */
    private static final int QUICK_LOGIN = 2;
    private OnLoginListener loginListener;
    private CheckBox cb_user_agreement;
    private LoadingDialog dialog;
    private PlatformActionListener platformActionListener;
    /**
     * Created without a looper argument, so it is bound to the constructing thread and handles
     * replies there. what 0 is the network-failure case: it hides the dialog and resets the submit
     * button but leaves the stored login record alone.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN:
                    // Password login is recorded as type 0, the one type for which
                    // showLastLoginType also restores the account name.
                    quickLogin(msg.obj.toString(), 0);
                    break;
                case QUICK_LOGIN:
                    quickLogin(msg.obj.toString(), msg.arg1);
                    break;
                case HW_LOGIN:
                    // HW_LOGIN is both the message code and the stored type, so this path saves 5
                    // as the last login type.
                    quickLogin(msg.obj.toString(), HW_LOGIN);
                    break;
                case 0:
                    dismissDialog();
                    ToastUtil.show(R.string.network_error);
                    btn_submit.initSubmitBtn();
                    break;
            }
        }
    };
    /**
     * 是否只响应请求，不操作UI
     */
    private boolean isNoUi;
    /**
     * 华为登录
     */
    public static final int HW_LOGIN = 5;

    /**
     * Builds the popup without clearing the current session.
     */
    public LoginPopupWindow(Context context) {
        this(context, false);
    }

    /**
     * If no inflater is available it returns early, leaving contentView null and no content set.
     * When isLogOut is true the current session is cleared through LoginUtil.out() only after the
     * window is fully configured.
     */
    public LoginPopupWindow(Context context, boolean isLogOut) {
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        contentView = inflater.inflate(R.layout.popuwind_layout_login, null);
        ImageView backRl = contentView.findViewById(R.id.backRl);
        initView(contentView);
        setListener();
        // The back button clears pending handler messages and the dialog before dismissing; the
        // dismiss listener does not release anything itself.
        backRl.setOnClickListener(v -> {
            release();
            dismiss();
        });

        //设置弹出窗体的View
        this.setContentView(contentView);
        //设置弹出窗体的宽
        this.setWidth(ScreenUtils.getScreenWidth() - DensityUtil.dip2px(context, 38));
        //设置弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.popupstyle);
        // INPUT_METHOD_NEEDED with ADJUST_RESIZE lets the keyboard open for the edit fields and
        // resize the popup rather than cover it.
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs on every dismissal: leaves EventBus if registered and undoes the 0.7 background
        // dimming set in show().
        setOnDismissListener(() -> {
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
            PopUpWindowUtil.setBackgroundAlpha(LoginPopupWindow.this.mContext, 1f);
        });
        if (isLogOut)
            LoginUtil.out();
    }

    public void setLoginListener(OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * When true, destroy() closes or releases the popup after each reply; when false destroy()
     * does nothing.
     */
    public void setNoUi(boolean noUi) {
        isNoUi = noUi;
    }

    private void initView(View view) {
        edName = view.findViewById(R.id.edName);
        edPass = view.findViewById(R.id.edPass);
        iv_show_password = view.findViewById(R.id.iv_show_password);
        btn_submit = view.findViewById(R.id.btn_submit);
        tv_register = view.findViewById(R.id.tv_register);
        iv_wechat = view.findViewById(R.id.iv_wechat);
        iv_weibo = view.findViewById(R.id.iv_weibo);
        iv_huawei = view.findViewById(R.id.iv_hw);
        tv_forget_password = view.findViewById(R.id.tv_forget_password);
        tv_login_type = view.findViewById(R.id.tv_login_type);
        cb_user_agreement = view.findViewById(R.id.cb_user_agreement);

        btn_submit.setText("登录");
        // Selected means the password is hidden; showPsw flips this state together with the input
        // type.
        iv_show_password.setSelected(true);
        tv_forget_password.setVisibility(View.VISIBLE);
        // Example: on a 1080-pixel-wide screen the submit button and register text are both set to
        // 1080 * 2 / 3 = 720 pixels.
        int width = ScreenUtils.getScreenWidth() * 2 / 3;
        LayoutUtils.setLayoutWidth(btn_submit, width);
        LayoutUtils.setLayoutWidth(tv_register, width);
        // Without a link movement method the click spans inside the checkbox text would not
        // receive taps.
        cb_user_agreement.setMovementMethod(LinkMovementMethod.getInstance());


        // Each span opens its own document screen and, through updateDrawState, draws in the
        // paint's link color without underline.
        SpannableStringBuilder agreementText = new SpanUtils().
                append("《用户使用协议》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff)).
                setClickSpan(new NoRefCopySpan() {
                    @Override
                    public void onClick(View widget) {
                        GeneralUtils.gotoUserProtocolActivity(mContext);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(ds.linkColor);    // 更改文字颜色
                        ds.setUnderlineText(false);      // 去掉下划线
                    }
                })
                .create();
        SpannableStringBuilder privacyText = new SpanUtils().
                append("《隐私政策》").setForegroundColor(MyApplication.getAppContext().getResources().getColor(R.color.blue_006fff)).
                setClickSpan(new NoRefCopySpan() {
                    @Override
                    public void onClick(View widget) {
                        GeneralUtils.gotoPrivacyProtocolActivity(mContext);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(ds.linkColor);    // 更改文字颜色
                        ds.setUnderlineText(false);      // 去掉下划线
                    }
                })
                .create();
        // The prefix is inserted at index 0 and the rest appended, giving 同意《用户使用协议》和《隐私政策》 as one
        // spannable text.
        agreementText.insert(0, "同意");
        agreementText.append("和");
        agreementText.append(privacyText);
        cb_user_agreement.setText(agreementText);

        showLastLoginType();
    }

    /**
     * 显示上次的登录方式以及帐号
     */
    private void showLastLoginType() {
        // -1 means nothing has been recorded, so the label is hidden and nothing is pre-filled.
        // Type 0 also restores a saved account name; any other type only shows its label. Example:
        // after a successful password login quickLogin stored 0 and the trimmed name, so the next
        // popup opens with that name and the cursor at its end.
        int type = SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1);
        if (type == 0) {
            String lastUserName = SPUtils.getInstance("LOGIN_TYPE").getString("LOGIN_NUMBER", "");
            if (!TextUtils.isEmpty(lastUserName)) {
                edName.setText(lastUserName);
                GeneralUtils.setSelectionToEnd(edName);
            }
        } else if (type == -1) {
            tv_login_type.setVisibility(View.INVISIBLE);
            return;
        }
        tv_login_type.setVisibility(View.VISIBLE);
        tv_login_type.setText(GeneralUtils.getLastLoginTypeStr(type));
    }

    /**
     * Makes this window the click listener for these views; onClick dispatches on the view id.
     */
    private void setListener() {
        tv_forget_password.setOnClickListener(this);
        iv_show_password.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        iv_wechat.setOnClickListener(this);
        iv_weibo.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_password:
                // Dismisses before starting the next screen so the popup does not stay over it.
                dismiss();
                Intent forgetPasswordIntent = new Intent(mContext, ForgetPasswordActivity.class);
                mContext.startActivity(forgetPasswordIntent);
                break;
            case R.id.iv_show_password:
                showPsw();
                break;
            case R.id.tv_register:
                dismiss();
                Intent intent = new Intent(mContext, RegisterActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.iv_wechat:
                // isCanLogin gates each third-party and password login on the agreement checkbox;
                // a false result stops the click there.
                if (!GeneralUtils.isCanLogin(cb_user_agreement))
                    return;
                // The type chosen here decides which endpoint onComplete posts the authorization
                // data to.
                authorizationLogin(1);
                break;
            case R.id.iv_weibo:
                if (!GeneralUtils.isCanLogin(cb_user_agreement))
                    return;
                authorizationLogin(2);
                break;
            case R.id.iv_hw:
                if (!GeneralUtils.isCanLogin(cb_user_agreement))
                    return;
                signIn(true);
                break;
            case R.id.btn_submit:
                // The fast-click check comes first so a rapid second tap never starts another
                // request.
                if (GlobalUtil.isFastClick()) {
                    ToastUtil.show("点击次数频繁");
                    return;
                }
                if (!GeneralUtils.isCanLogin(cb_user_agreement))
                    return;
                // Loading starts before validation, so each failed check below must call
                // initSubmitBtn to undo it.
                btn_submit.startLoading();
                hideKeyBoard();
                // Only a zero-length field is rejected; a name made only of spaces passes and is
                // sent as typed.
                if ("".equals(edName.getText().toString())) {
                    loginPrompt("用户名不能为空", "我知道了");
                    edName.requestFocus();
                    btn_submit.initSubmitBtn();
                    return;
                }
                if ("".equals(edPass.getText().toString())) {
                    loginPrompt("密码不能为空", "我知道了");
                    edPass.requestFocus();
                    btn_submit.initSubmitBtn();
                    return;
                }
                // The reply returns to the handler as a LOGIN message and is handled by quickLogin
                // with type 0.
                LoginUtil.Login(edName.getText().toString(), edPass.getText().toString(), handler, LOGIN);
                break;
        }
    }

    /**
     * Shows the loading dialog, created once and reused across attempts, then registers this
     * window with EventBus.
     */
    public void signIn(boolean isSilent) {
        if (dialog == null) {
            dialog = new LoadingDialog(mContext);
        }
        dialog.show();
        toHwLogin();
    }

    /**
     * 注册事件监听
     */
    private void toHwLogin() {
        // EventBus throws on a second registration of the same subscriber, so the check keeps
        // repeated calls harmless.
        boolean isListen = EventBus.getDefault().isRegistered(this);
        if (!isListen) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Hides the keyboard attached to the popup's window so it does not stay over the prompt
     * dialogs shown next.
     */
    private void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
            return;
        if (inputMethodManager.isActive())
            inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0); //强制隐藏键盘
    }

    private void showPsw() {
        if (iv_show_password.isSelected()) {
            edPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            iv_show_password.setSelected(false);
        } else {
            edPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            iv_show_password.setSelected(true);
        }
        // Puts the cursor back at the end after either input-type change.
        GeneralUtils.setSelectionToEnd(edPass);
    }

    /**
     * 授权登录
     */
    public void authorizationLogin(final int type) {
        // Shows the loading dialog and hands a new listener to ShareSdkUtil, replacing any earlier
        // one. In onComplete the authorization map loses its "status" entry and gains a
        // currentTime, then goes out as userInfo; the reply arrives on the handler as QUICK_LOGIN.
        // Types other than 1 and 2 build the params but send nothing.
        if (dialog == null) {
            dialog = new LoadingDialog(mContext);
        }
        dialog.show();
        platformActionListener = new PlatformActionListener() {
            @Override
            public void onComplete(final Platform plat, final int action, final HashMap<String, Object> res) {
                ApiParams params = new ApiParams();
                // A failure while filling params is only printed; the request is still sent with
                // whatever was put so far.
                try {
                    res.remove("status");
                    res.put("currentTime", System.currentTimeMillis());
                    params.put("userInfo", res);
                    params.put("currentTime", GlobalUtil.getCurrentTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (2 == type) {
                    HttpUtil.sendPostEncodeAndResultDecode(params.build(),
                            "https://api.dubbing.example/api/app/v1/quickLogin/sinaLogin", handler, QUICK_LOGIN, 4, 0);
                } else if (1 == type) {
                    HttpUtil.sendPostEncodeAndResultDecode(params.build(),
                            "https://api.dubbing.example/api/app/v1/quickLogin/wxLogin", handler, QUICK_LOGIN, 3, 0);
                }
            }

            @Override
            public void onError(final Platform platform, final int action, final Throwable throwable) {
                // Posting to the handler runs the toast and dialog work on its thread; once
                // release() has nulled the handler the error is only printed.
                throwable.printStackTrace();
                if (handler != null) {
                    handler.post(() -> {
                        ToastUtil.showToast("授权失败，请检查你的客户端是否正确安装");
                        dismissDialog();
                        destroy();
                    });
                }
            }

            @Override
            public void onCancel(final Platform platform, final int action) {
                ToastUtil.showToast("取消授权");
                dismissDialog();
                destroy();
            }
        };
        ShareSdkUtil.thirdPartyLogin(mContext.getApplicationContext(), type, platformActionListener);
    }

    /**
     * The button and dialog are reset first so every outcome leaves the UI idle. Success also
     * needs LoginUtil.saveUserInfo to return true; only then is LoginEvent(0) posted, the type
     * stored, the popup dismissed and the listener told. Every path ends in destroy().
     */
    private void quickLogin(String message, int type) {
        btn_submit.initSubmitBtn();
        dismissDialog();
        ApiParams params = new ApiParams(message);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            if (!LoginUtil.saveUserInfo(mContext, params.getData(), true)) {
                ToastUtil.show(R.string.data_load_error);
                destroy();
                return;
            }
            //发送登录事件
            EventBus.getDefault().post(new LoginEvent(0));
            // The stored type drives showLastLoginType next time; the account name is kept only
            // for password login (type 0).
            SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", type);
            if (type == 0) {
                SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_NUMBER", edName.getText().toString().trim());
            }
            ToastUtil.show("登录成功!");
            dismiss();
            // Called after dismiss(), so the listener sees the popup already closed.
            if (loginListener != null)
                loginListener.onLogin();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(R.string.permission_error);
        } else {
            ToastUtil.show(params.getMessage());
            btn_submit.initSubmitBtn();
        }
        destroy();
    }

    /**
     * Exceptions from dismissing the dialog are logged and swallowed so a late reply cannot crash
     * the caller.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            LogUtil.e("弹窗关闭异常");
        }
    }

    /**
     * 登录提示
     */
    private void loginPrompt(String message, String negative) {
        // Shows a single-button dialog for empty-field errors; its button only dismisses it.
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //显示对话框
        builder.create().show();
    }

    /**
     * 释放资源
     */
    private void release() {
        // After this the handler stays null for the rest of the window's life, so the posting in
        // onError is skipped. The dialog reference is dropped too, so a later signIn or
        // authorizationLogin builds a new one.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (btn_submit != null)
            btn_submit.finishLoading();
        platformActionListener = null;
    }

    /**
     * 结束
     */
    private void destroy() {
        // Does nothing unless setNoUi(true) was called. A showing popup is only dismissed, which
        // runs the dismiss listener; a hidden one is released directly.
        if (isNoUi) {
            if (isShowing()) {
                dismiss();
            } else {
                release();
            }
        }
    }

    /**
     * Returns early while the Activity is finishing or destroyed, since a window can't be attached
     * then. Dims the background to 0.7 before centering the popup; the dismiss listener restores
     * 1.
     */
    public void show(View view) {
        if (mContext == null || ((Activity) mContext).isFinishing() || ((Activity) mContext).isDestroyed())
            return;
        PopUpWindowUtil.setBackgroundAlpha(mContext, 0.7f);
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * 供外部判断是否登录成功
     */
    public interface OnLoginListener {
        /**
         * Invoked only on a successful login, after user info is saved and the popup dismissed.
         */
        void onLogin();
    }
}
