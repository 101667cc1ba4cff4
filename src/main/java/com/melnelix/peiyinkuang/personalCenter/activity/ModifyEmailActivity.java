/*
 * Sends a new email address for the logged-in user to the server and shows the progress on the
 * submit button itself. The button starts disabled and is enabled while the input is not empty;
 * submit checks the address, switches the button to a spinning icon and posts the request. The
 * Handler then either restores the button on a network error or failure, or, on success, opens the
 * success page and closes this one.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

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
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

public class ModifyEmailActivity extends BaseWhiteStatusActivity {
    private EditText emailInput;
    private TextView submitText;
    private ImageView loadingIcon;
    private ImageView finishIcon;
    private FrameLayout submitButton;
    /**
     * The trimmed address from the last submit.
     */
    private String email;

    /**
     * Code 1 carries the server reply to the save request; code 0 restores the button so the user
     * can retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    restoreSubmit();
                    ToastUtil.show(ModifyEmailActivity.this, R.string.network_error);
                    break;

                case 1:
                    onSendResult(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_email);
        initViews();
        bindListeners();
    }

    private void initViews() {
        TextView tvTitle = (TextView)findViewById(R.id.titleTt);
        tvTitle.setText("绑定邮箱");

        emailInput = (EditText) findViewById(R.id.ed_email);
        submitText = (TextView) findViewById(R.id.tv_submit);
        loadingIcon = (ImageView) findViewById(R.id.iv_loading);
        finishIcon = (ImageView) findViewById(R.id.iv_finish);
        submitButton = (FrameLayout) findViewById(R.id.fl_submit);
        // Stays disabled until the text watcher sees input.
        submitButton.setEnabled(false);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, including only spaces; submit trims and
                // checks the address before sending.
                if (s.toString().length() == 0) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }
        });
    }

    private void submit() {
        email = emailInput.getText().toString().trim();
        // An invalid address only shows a toast and leaves the button as it was, so no request or
        // spinner starts.
        if (!GlobalUtil.isEmail(email)) {
            ToastUtil.show(this, "请填写正确的邮箱地址");
            return;
        }

        // The button is disabled before sending so it cannot be pressed twice while waiting.
        showSubmitting();

        ApiParams params = new ApiParams();
        try {
            params.put("token", SettingUtil.getUserToken());
            params.put("email", email);
            // The timestamp is taken from the system clock here rather than
            // GlobalUtil.getCurrentTime.
            params.put("currentTime", System.currentTimeMillis());
            String url = "https://api.service.example/api/app/v1/user/saveUserSimpleInfo";
            // Sent with code 1, so the reply reaches onSendResult.
            HttpUtil.sendPostEncode(params.buildParams(),url, handler, 1,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSendResult(String jsonData) {
        ApiParams params = new ApiParams(jsonData);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // The check icon is shown just before this activity is replaced by the success page
            // and finished.
            showSent();
            ToastUtil.show(this, "邮件已经发送到您的邮箱");
            startActivity(ModifyEmailSuccessActivity.createIntent(this));
            finish();
        } else {
            // On any non-success status the button comes back and the server message is shown.
            restoreSubmit();
            ToastUtil.show(this, params.getMessage());
        }
    }

    /**
     * Undoes showSubmitting and hides any check icon, returning the button to its clickable text
     * state.
     */
    private void restoreSubmit() {
        submitButton.setEnabled(true);
        submitText.setVisibility(View.VISIBLE);
        finishIcon.setVisibility(View.GONE);
        stopLoading();
    }

    private void showSubmitting() {
        submitButton.setEnabled(false);
        submitText.setVisibility(View.GONE);
        startLoading();
    }

    private void showSent() {
        submitButton.setEnabled(true);
        stopLoading();
        finishIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The rotation uses a linear interpolator so the spinner turns at a steady speed.
     */
    private void startLoading() {
        Animation animation= AnimationUtils.loadAnimation(this, R.anim.video_loading);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        animation.setInterpolator(linearInterpolator);
        if (animation != null) {
            loadingIcon.setVisibility(View.VISIBLE);
            loadingIcon.startAnimation(animation);
        }
    }

    /**
     * Clears the animation before hiding so the icon does not keep spinning off screen.
     */
    private void stopLoading() {
        if (loadingIcon != null) {
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }
    }
}
