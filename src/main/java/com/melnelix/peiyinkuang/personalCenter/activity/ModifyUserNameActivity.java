/*
 * Lets the user rename their account. initViews fills the field with the stored user name and
 * leaves submit disabled, and a text watcher enables it only for lengths of 3 to 16.
 * submitUsername trims and checks the name again, shows the spinner and posts it with handler code
 * 1. On success handleSaveResult writes the submitted name into the locally stored UserInfo, posts
 * an update event and closes. On failure it restores the button and shows the server message.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

public class ModifyUserNameActivity extends BaseWhiteStatusActivity {
    private EditText usernameEdit;
    private TextView submitView;
    /**
     * The name as taken at submit time. handleSaveResult stores this value rather than re-reading
     * the field, so edits made while the request is in flight are not saved locally.
     */
    private String newUsername;
    private FrameLayout submitLayout;
    private ImageView loadingImage;
    private ImageView finishImage;

    /**
     * what 0 is a failed request and restores the submit controls; what 1 carries the reply text
     * in obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    resetSubmitState();
                    ToastUtil.show(ModifyUserNameActivity.this, R.string.network_error);
                    break;
                case 1:
                    handleSaveResult(msg.obj.toString());
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_name);
        initViews();
        setListeners();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("\u4FEE\u6539\u7528\u6237\u540D");
        usernameEdit = findViewById(R.id.ed_username);
        submitView = findViewById(R.id.tv_submit);
        loadingImage = findViewById(R.id.iv_loading);
        finishImage = findViewById(R.id.iv_finish);
        submitLayout = findViewById(R.id.fl_submit);
        submitLayout.setEnabled(false);

        // The field is filled before setListeners adds the watcher, so this setText does not
        // enable submit; the user must edit the name first.
        String userName = SettingUtil.getUserInfo(ModifyUserNameActivity.this).getUserName();
        usernameEdit.setText(userName);
        GeneralUtils.setSelectionToEnd(usernameEdit);
        submitView.setEnabled(false);
    }

    /**
     * 为各个控件添加监听器
     */
    private void setListeners(){
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUsername();
            }
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw text, spaces included. For example, '  ab ' is 5 characters and
                // enables the button, but submitUsername trims it to 'ab' and rejects it.
                int length = s.toString().length();
                if (length < 3 || length > 16) {
                    submitLayout.setEnabled(false);
                    submitView.setEnabled(false);
                } else {
                    submitLayout.setEnabled(true);
                    submitView.setEnabled(true);
                }
            }
        });
    }


    private void submitUsername() {
        newUsername = usernameEdit.getText().toString().trim();
        // The trimmed length is checked again because the watcher counted leading and trailing
        // spaces.
        if (newUsername.length() < 3 || newUsername.length() > 16) {
            ToastUtil.show(ModifyUserNameActivity.this, "请输入长度为3~16个字符之间的用户名");
            return;
        }
        showSubmitLoading();

        ApiParams mApiParams = new ApiParams();
        try {
            mApiParams.put("token", SettingUtil.getUserToken());
            mApiParams.put("userName", newUsername);
            mApiParams.put("currentTime", Long.valueOf(GlobalUtil.getCurrentTime()));
            String params = mApiParams.getParams();
            HttpUtil.sendPostEncode(params, "https://api.voiceapp.example/api/app/v1/user/saveUserSimpleInfo", handler, 1,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the stored UserInfo gets newUsername and is saved before
     * SettingUtil.postUpdateInfoEvent(0, true) is posted and the screen finishes. On failure the
     * controls are restored so the user can retry.
     */
    private void handleSaveResult(String response) {
        ApiParams mApiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(mApiParams.getStatus())) {
            showSubmitSuccess();
            UserInfo userInfo = SettingUtil.getUserInfo(ModifyUserNameActivity.this);
            userInfo.setUserName(newUsername);
            SettingUtil.saveUserInfo(userInfo, ModifyUserNameActivity.this);
            ToastUtil.show(ModifyUserNameActivity.this, "\u4FEE\u6539\u6210\u529F!");
            SettingUtil.postUpdateInfoEvent(0, true);
            finish();
        } else {
            resetSubmitState();
            ToastUtil.showToast(mApiParams.getMessage());
        }
    }


    /**
     * Makes both the layout and the label clickable and visible again and hides the spinner and
     * finish icon, ready for a retry.
     */
    private void resetSubmitState() {
        submitLayout.setEnabled(true);
        submitView.setEnabled(true);
        submitView.setVisibility(View.VISIBLE);
        finishImage.setVisibility(View.GONE);
        stopLoadingAnimation();
    }


    /**
     * Disables both the layout and the label and shows the spinner, so a second tap cannot resend
     * while the save is pending.
     */
    private void showSubmitLoading() {
        submitLayout.setEnabled(false);
        submitView.setEnabled(false);
        submitView.setVisibility(View.GONE);
        startLoadingAnimation();
    }


    private void showSubmitSuccess() {
        submitLayout.setEnabled(true);
        submitView.setEnabled(true);
        stopLoadingAnimation();
        finishImage.setVisibility(View.VISIBLE);
    }


    private void startLoadingAnimation() {
        // 加载动画
        Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.video_loading);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(loadingAnimation);
    }

    private void stopLoadingAnimation() {
        if (loadingImage != null) {
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
        }
    }


    //启动该Activity的Intent
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ModifyUserNameActivity.class);

        return intent;
    }
}
