/*
 * Shows the screen reached after a dub is finished. It reads the dub entity and id from the
 * intent, deletes the working files for that video, and then sets the text, buttons and panels by
 * dub type (0 to 4). The same type value selects the destination of the check button in onClick,
 * so setupViews and onClick must be changed together. onCreate must call loadIntentData first,
 * because clearDubCache and setupViews both read dubDetail and return early when it is null. The
 * back key is swallowed, so the user leaves only through the back arrow, home, check, invite or
 * share buttons.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.RefreshCombineListEvent;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.model.DubDetailEntity;
import com.melnelix.peiyinkuang.show.model.DubShareModel;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 配音完成后，分享的界面
 */
public class DubShareActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Filled from the "DUB_DETAIL_ENTITY" extra. It is null when the extra is absent, and then the
     * cache cleanup and the type-specific setup are skipped.
     */
    private DubDetailEntity dubDetail;
    /**
     * Server id of the finished dub, from "DUB_ID". It is used for the detail screen, the comment
     * invitation and the share payload.
     */
    private String dubId;
    private TextView backHomeButton;
    private TextView checkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        setContentView(R.layout.activity_dub_share);
        // Must come first: every later step reads dubDetail or dubId.
        loadIntentData();
        clearDubCache();
        setupViews();
        // Only the back, home and check buttons are wired here. The share and invite buttons get
        // listeners in setupViews, and only for type 0.
        bindListeners();
    }

    private void bindListeners() {
        checkButton.setOnClickListener(this);
        backHomeButton.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    private void setupViews() {
        // 初始化按钮.
        TextView shareButton = findViewById(R.id.tv_share);
        TextView inviteButton = findViewById(R.id.tv_invitation_comment);
        backHomeButton = findViewById(R.id.tv_back_home);
        checkButton = findViewById(R.id.tv_check);
        TextView commentTv = findViewById(R.id.tv_content);
        // 设置宽度.
        int screenWidth = ScreenUtils.getScreenWidth();
        // Example: on a 1080 px wide screen each of the two buttons is 540 px wide and the cover
        // is 360x360.
        int btnWidth = screenWidth / 2;
        LayoutUtils.setLayoutWidth(shareButton, btnWidth);
        LayoutUtils.setLayoutWidth(inviteButton, btnWidth);
        // 设置封面的宽高.
        View coverView = findViewById(R.id.iv_pic);
        int coverSize = screenWidth / 3;
        LayoutUtils.setLayoutParams(coverView, coverSize, coverSize);
        // The sizing above runs even without data, but the text and visibility below need the
        // entity.
        if (dubDetail == null) return;
        int dubType = dubDetail.getDubType();
        // Type 0 is the only type that shows the share row and wires the share and invite buttons.
        // Types 1 to 4 show the tag panel instead and only change the message and the check button
        // label.
        if (dubType == 0) {
            commentTv.setText(getResources().getString(R.string.dub_type_0));
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
            inviteButton.setOnClickListener(this);
            checkButton.setText("查看配音");
            findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
        } else if (dubType == 1) {
            commentTv.setText(getResources().getString(R.string.dub_type_1));
            checkButton.setText("去合配广场");
            findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
        } else if (dubType == 2) {
            commentTv.setText(getResources().getString(R.string.dub_type_2));
            checkButton.setText("查看我的合配");
            findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
        } else if (dubType == 3) {
            commentTv.setText(getResources().getString(R.string.dub_type_3));
            checkButton.setText("去生成作品");
            findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
            // 刷新合配列表.
            EventBus.getDefault().post(new RefreshCombineListEvent(1));
        } else if (dubType == 4) {
            commentTv.setText(getResources().getString(R.string.dub_type_4));
            checkButton.setText("查看详情");
            findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the intent that loadIntentData reads; the two extra keys must match there. The entity
     * travels as a Serializable extra.
     */
    public static Intent newIntent(Context context, DubDetailEntity entity, String id) {
        Intent intent = new Intent(context, DubShareActivity.class);
        intent.putExtra("DUB_DETAIL_ENTITY", entity);
        intent.putExtra("DUB_ID", id);
        return intent;
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // getSerializableExtra returns null for a missing key, which triggers the fallback below.
        dubDetail = (DubDetailEntity) intent.getSerializableExtra("DUB_DETAIL_ENTITY");
        dubId = intent.getStringExtra("DUB_ID");
        // A missing entity sends the user to the dub tab and closes this screen. An existing index
        // activity is switched first, then IndexActivity is started.
        if (dubDetail == null) {
            // 数据加载异常返回配音首页.
            ToastUtil.show("数据加载异常,返回首页!");
            Activity indexActivity = MyApplication.getInstance().getIndexActivity();
            if (indexActivity != null) {
                ((IndexActivity) indexActivity).switchToFragment("DUB_FRAGMENT");
            }
            startActivity(IndexActivity.createIntent(getApplicationContext(), "DUB_FRAGMENT", false));
            finish();
        }
    }

    /**
     * 清除配音使用过的缓存.
     */
    private void clearDubCache() {
        if (dubDetail == null) return;
        String videoId = dubDetail.getVideoId();
        // 删除此视频配音生成的文件.
        String dubPath = GlobalUtil.DUB_FILE_PATH + videoId;
        File dubFile = new File(dubPath);
        FileUtil.deleteDir(dubFile);

        // Only types 3 and 4 also clear a drafts folder keyed by sponsor and current user. For
        // example, sponsor "s1" and user "u9" give CACHE_DRAFTS_BOX + "s1_u9".
        if (dubDetail.getDubType() == 3 || dubDetail.getDubType() == 4) {
            //删除草稿箱中对应的文件
            String box = GlobalUtil.CACHE_DRAFTS_BOX + dubDetail.getSponsorId() + "_" + SettingUtil.getUserId();
            FileUtil.deleteDirs(box);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            // The back arrow and the home button share this branch, which follows the same route
            // as the fallback in loadIntentData.
            case R.id.tv_back_home:
                // 返回首页.
                Activity indexActivity = MyApplication.getInstance().getIndexActivity();
                if (indexActivity != null) {
                    ((IndexActivity) indexActivity).switchToFragment("DUB_FRAGMENT");
                }
                startActivity(IndexActivity.createIntent(getApplicationContext(), "DUB_FRAGMENT", false));
                break;
            case R.id.tv_check:
                // 根据不同类型, 去不同的界面.
                int dubType = dubDetail.getDubType();
                if (dubType == 0) {
                    startActivity(UserDubVideoDetailActivity.newIntent(this, dubId));
                } else if (dubType == 1) {
                    startActivity(UserDubListActivity.newIntent(this, 2));
                } else if (dubType == 2) {
                    MyDubListActivity.start(this, 0, 1);
                } else if (dubType == 3) {
                    UserDubCombinDetailActivity.start(this, dubDetail.getSponsorId(), false);
                } else if (dubType == 4) {
                    UserDubCombinDetailActivity.start(this, dubDetail.getSponsorId(), true);
                }
                // Runs after the start call for every type.
                MyApplication.getInstance().finishMainActivities();
                break;
            case R.id.tv_invitation_comment:
                // 邀请点评.
                boolean showedCommentTips = SPUtils.getInstance().getBoolean("commentTips", false);
                if (!showedCommentTips) {
                    SPUtils.getInstance().put("commentTips", true);
                    GeneralUtils.showSingleDialog(this, GeneralUtils.getString(R.string.invitation_comment_rule), "我知道了", (dialog, which) -> onDialogConfirm(dialog, which));
                } else {
                    InvitationToCommentActivity.start(this, dubId);
                }
                break;
            case R.id.tv_share:
                // 分享配音.
                UserInfo info = SettingUtil.getUserInfo(DubShareActivity.this);
                DubShareModel shareModel = new DubShareModel();
                shareModel.setMyName("我");
                shareModel.setUserName(info.getUserName());
                shareModel.setCoverPath(dubDetail.getCoverPath());
                shareModel.setVideoName(dubDetail.getVideoName());
                shareModel.setDubId(dubId);
                shareModel.setHeadPicture(info.getHeadPicture());
                ShareSdkUtil.showShare(DubShareActivity.this, shareModel, view);
                break;
        }
    }

    /**
     * Confirm action of the first-time rules dialog. It closes the dialog and opens the same
     * invitation screen that later taps open directly.
     */
    private void onDialogConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        InvitationToCommentActivity.start(this, dubId);
    }

    /**
     * The override does not call super, so the system back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // 禁用返回键.
    }
}
