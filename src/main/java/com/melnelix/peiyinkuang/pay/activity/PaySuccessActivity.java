/*
 * Shows the screen after a successful payment and refreshes the stored user profile. onCreate
 * starts a token login whose reply comes to messageHandler as message 1 and is saved through
 * LoginUtil when its status is successful; message 0 is only logged. The success animation is
 * loaded from an asset 500 ms after setup and plays once the composition is ready. Each button
 * opens IndexActivity, either the default page or the personal center, and closes this screen.
 * onDestroy clears pending messages and stops the animation.
 */
package com.melnelix.peiyinkuang.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;

public class PaySuccessActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private LottieAnimationView successAnim;
    private TextView backButton;
    private TextView meButton;

    /**
     * Created with the activity, so it already exists when onCreate passes it to tokenLogin. It
     * also runs the delayed animation start.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://获取用户信息
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        // Saves the refreshed user data, which may now reflect the purchase; a
                        // failed status leaves the stored data unchanged.
                        LoginUtil.saveUserInfo(PaySuccessActivity.this, apiParams.getData(), false);
                    }
                    break;
                case 0:
                    LogUtil.i("failure=" + msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        setContentView(R.layout.activity_pay_success);
        LoginUtil.tokenLogin(this, messageHandler, 1);
        initViews();
        initListeners();
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        meButton.setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        //延时播放动画
        messageHandler.postDelayed(() -> playSuccessAnim(), 500L);
    }

    private void playSuccessAnim() {
        playAnimation("anim_pay_success.json");
    }

    private void initViews() {
        backButton = findViewById(R.id.bt_back);
        meButton = findViewById(R.id.bt_me);
        successAnim = findViewById(R.id.iv_pay_success);

        int width = DensityUtil.getDisplayWidth(this);
        // The animation is a square half the screen width, for example 540 x 540 px on a 1080 px
        // screen, and both buttons are 720 px wide.
        int animHeight = width / 2;
        LayoutUtils.setLayoutParams(successAnim, animHeight, animHeight);
        LayoutUtils.setLayoutWidth(backButton, width * 2 / 3);
        LayoutUtils.setLayoutWidth(meButton, width * 2 / 3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_back:
                startActivity(new Intent(this, IndexActivity.class));
                finish();
                break;
            case R.id.iv_close:
            // The close icon and the "me" button both open the personal center page.
            case R.id.bt_me:
                startActivity(IndexActivity.createIntent(this, "PersonalCenterFragment", false));
                finish();
                break;
        }
    }

    private void playAnimation(String lottieId) {
        try {
            // Clears old listeners before loading a new composition.
            successAnim.removeAllAnimatorListeners();
            // The asset loads in the background and the listener applies it when ready.
            LottieCompositionFactory.fromAsset(this, lottieId).addListener(composition -> applyComposition(composition));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyComposition(LottieComposition composition) {
        if (composition != null) {
            // Stops any running playback, then starts the new composition from frame 1.
            successAnim.cancelAnimation();
            successAnim.setComposition(composition);
            successAnim.setFrame(1);
            successAnim.playAnimation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed animation start and any late login reply so they do not
        // reach the finished activity.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (successAnim != null) {
            successAnim.removeAllAnimatorListeners();
            successAnim.cancelAnimation();
        }
    }
}
