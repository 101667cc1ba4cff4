/*
 * Builds and drives the settings screen, showing account rows only when a user id is stored and
 * wiring each row's click to a local toggle, a confirmation dialog, another screen, or a server
 * request. Each request posts the token and current time through HttpUtil with a distinct message
 * code, and the shared messageHandler routes the reply by that code to a matching handle method on
 * the main thread. Switch states are first shown from values cached in SPUtils, then overwritten
 * once the server reply arrives. The stealth-access flow keeps pendingAction between a save
 * request and its reply, and an EventBus subscription keeps the comment-permission label in step
 * with another screen.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.OnCommentSettingEvent;
import com.melnelix.peiyinkuang.base.model.UpdateInfo;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.show.activity.HowToUpLevelActivity;
import com.melnelix.peiyinkuang.utils.DataCleanManager;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.UpdateManager;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("ALL")
public class SettingListActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    /**
     * Row containers whose clicks are routed to onClick; several are only made visible when a user
     * is logged in.
     */
    private LinearLayout aboutUsLayout, contactServiceLayout, clearCacheLayout, modifyUserLayout,
            stealthAccessLayout, commentLayout, privacyLayout;
    private View howToUpLevelView;
    private TextView logoutButton;
    private ImageView servicePointImage, updatePointImage;
    private TextView versionText, cacheSizeText;
    private Switch playSwitch, commentSwitch, stealthAccessSwitch;
    /**
     * Installed version code, filled by refreshServicePointBadge and written back as the "service
     * seen" marker when the contact-service row is clicked; it stays 0 if the package lookup
     * fails.
     */
    private int versionCode = 0;
    private LinearLayout checkUpdateLayout;
    /**
     * Receives every HTTP reply; msg.what is the code passed to HttpUtil (1 update check, 2 to 7
     * for the setting and account requests) and 0 is handled as a network error, with msg.obj
     * holding the raw response text.
     */
    private Handler messageHandler = new Handler() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;

                case 1:
                    // Update reply: when the data map is missing or no download URL is present,
                    // the user is told the app is already current and no UpdateManager is created.
                    ApiParams params = new ApiParams(msg.obj.toString());
                    String downloadUrl = params.get("downloadurl") == null ? "" : params.get("downloadurl").toString();
                    Map<String, Object> updateContent = params.getData();
                    if (updateContent == null || TextUtils.isEmpty(downloadUrl)) {
                        ToastUtil.show(SettingListActivity.this, "已经是最新版");
                        return;
                    }
                    String appContent = params.get("appContent") == null ? "" : params.get("appContent").toString();
                    String md5 = params.get("fileMd5") == null ? "" : params.get("fileMd5").toString();
                    // updateType and version are cast straight to int, so the parsed values must
                    // arrive as Integer objects; a missing key falls back to 0.
                    int updateType = params.get("updateType") == null ? 0 : (int) params.get("updateType");
                    int version = params.get("version") == null ? 0 : (int) params.get("version");
                    UpdateInfo updateInfo = new UpdateInfo(downloadUrl, appContent, updateType, version, md5);
                    // UpdateManager receives the parsed fields and decides itself how to present
                    // the update via checkUpdateInfo.
                    UpdateManager updateManager = new UpdateManager(SettingListActivity.this, updateInfo);
                    updateManager.checkUpdateInfo();
                    LogUtil.i("updateContent:" + updateContent.toString());
                    break;
                case 2:
                    handleCommentSwitchResponse(msg.obj.toString());
                    break;
                case 3:
                    handleInviteSwitchResult(msg.obj.toString());
                    break;
                case 4:
                    handleCommentPermitResponse(msg.obj.toString());
                    break;
                // Codes 5 and 6 share one handler; the flag tells it whether the reply came from
                // the status query (5) or from a save request (6).
                case 5:
                    handleStealthAccessResponse(msg.obj.toString(), false);
                    break;
                case 6:
                    handleStealthAccessResponse(msg.obj.toString(), true);
                    break;
                case 7:
                    handleCancelAccountResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Must run after setContentView and after levelName and levelIcon are read from the intent,
     * since it reads both fields and looks up every view by id.
     */
    private void initViews() {
        TextView titleText = findViewById(R.id.titleTt);
        titleText.setText("设置");

        aboutUsLayout = findViewById(R.id.ll_about_us);
        contactServiceLayout = findViewById(R.id.ll_contact_service);
        clearCacheLayout = findViewById(R.id.ll_clear_cache);
        modifyUserLayout = findViewById(R.id.ll_modify_user);
        stealthAccessLayout = findViewById(R.id.ll_stealth_access);
        privacyLayout = findViewById(R.id.ll_privacy_protocol);
        commentLayout = findViewById(R.id.ll_comment);
        checkUpdateLayout = findViewById(R.id.ll_check_update);
        logoutButton = findViewById(R.id.tv_exit_login);
        updatePointImage = findViewById(R.id.iv_update_point);
        servicePointImage = findViewById(R.id.iv_service_point);
        playSwitch = findViewById(R.id.sh_play);
        commentSwitch = findViewById(R.id.sh_comment);
        ipLocalSwitch = findViewById(R.id.sh_ip_local);
        customPushSwitch = findViewById(R.id.sh_custom_push);
        stealthAccessSwitch = findViewById(R.id.sh_stealth_access);
        cacheSizeText = findViewById(R.id.tv_cache_size);
        versionText = findViewById(R.id.tv_code);
        userNameText = findViewById(R.id.tv_user_name);
        commentManagerDescText = findViewById(R.id.tv_comment_manager_desc);

        blackListLayout = findViewById(R.id.ll_black_list);
        commentSettingLayout = findViewById(R.id.ll_comment_setting);
        messageFreeLayout = findViewById(R.id.ll_message_free);
        ipLocalLayout = findViewById(R.id.ll_ip_local);
        logoutAccountLayout = findViewById(R.id.ll_logout_account);
        userProfileLayout = findViewById(R.id.ll_user_profile);
        customPushLayout = findViewById(R.id.ll_custom_push);
        howToUpLevelView = findViewById(R.id.ll_how_to_up_level);
        passwordLayout = findViewById(R.id.ll_password);
        phoneLayout = findViewById(R.id.ll_phone);
        shareAppLayout = findViewById(R.id.ll_share_app);
        passwordBindingText = findViewById(R.id.tv_password_binding);
        phoneText = findViewById(R.id.tv_phone);
        phoneBindingText = findViewById(R.id.tv_phone_binding);
        levelNameText = findViewById(R.id.tv_level_name);
        SelectableRoundedImageView levelIconView = findViewById(R.id.iv_icon_level);
        // The level icon path is appended to a fixed media host; an empty or null path hides the
        // icon instead of loading it.
        if (!TextUtils.isEmpty(levelIcon)) {
            levelIconView.setVisibility(View.VISIBLE);
            GlobalUtil.imageLoad(levelIconView, "https://media.sample-host.example" + levelIcon, true, false);
        } else {
            levelIconView.setVisibility(View.GONE);
        }
        if (levelName != null)
            levelNameText.setText(levelName);
        // A non-empty stored user id is the test for being logged in; without it only the logout
        // button is hidden and the account rows keep their layout visibility.
        UserInfo userInfo = SettingUtil.getUserInfo(this);
        // 判断是否显示退出登录
        if (!TextUtils.isEmpty(userInfo.getUserId())) {
            logoutButton.setVisibility(View.VISIBLE);
            userProfileLayout.setVisibility(View.VISIBLE);
            logoutAccountLayout.setVisibility(View.VISIBLE);
            userNameText.setText(userInfo.getUserName());
            modifyUserLayout.setOnClickListener(this);
            logoutAccountLayout.setOnClickListener(this);
            boundPhone = userInfo.getPhone();
            // A null or empty phone shows "未绑定" in red; otherwise the number and a "换绑" label are
            // shown, and boundPhone later picks which phone screen onClick opens.
            if (boundPhone == null || "".equals(boundPhone)) {
                phoneBindingText.setText("未绑定");
                phoneBindingText.setTextColor(getResources().getColor(R.color.red_f93c48));
            } else {
                phoneText.setText(boundPhone);
                phoneBindingText.setText("换绑");
                phoneBindingText.setTextColor(getResources().getColor(R.color.gray_9294A0));
            }
            // pwdIden "0" means a password exists, so the row offers "修改"; "1" hides the row; any
            // other value leaves the row's visibility as the layout defines it.
            if ("0".equals(SettingUtil.getUserInfo(getApplicationContext()).getPwdIden())) {
                passwordBindingText.setText("修改");
                passwordBindingText.setTextColor(getResources().getColor(R.color.gray_9294A0));
                passwordLayout.setVisibility(View.VISIBLE);
            } else if ("1".equals(SettingUtil.getUserInfo(getApplicationContext()).getPwdIden())) {
                passwordLayout.setVisibility(View.GONE);
            }
            blackListLayout.setVisibility(View.VISIBLE);
            commentSettingLayout.setVisibility(View.VISIBLE);
            blackListLayout.setOnClickListener(this);
            commentSettingLayout.setOnClickListener(this);
            // The invited-comment row appears only when the cached commentDubPermit is "0"; the
            // cached switchStatus, default "0", is shown at once and the server query then
            // overwrites it.
            if ("0".equals(SPUtils.getInstance(userInfo.getUserId()).getString("commentDubPermit"))) {
                String switchStatus = SPUtils.getInstance(userInfo.getUserId()).getString("switchStatus", "0");
                // In switchStatus, "0" maps to the switch being on, the same mapping both
                // comment-switch reply handlers use.
                commentSwitch.setChecked("0".equals(switchStatus));
                queryInviteCommentSwitch();
                commentLayout.setVisibility(View.VISIBLE);
            }
            // Runs for every logged-in user, independent of the commentDubPermit check above, to
            // fill the comment-management description.
            queryCommentPermit();
            stealthAccessLayout.setVisibility(View.VISIBLE);
            // Cached stealth state is shown first; queryHideVisitorSwitch then asks the server and
            // its reply replaces it.
            boolean isStealthAccess = SPUtils.getInstance(userInfo.getUserId()).getBoolean("isStealthAccess", false);
            stealthAccessSwitch.setChecked(isStealthAccess);
            queryHideVisitorSwitch();
        } else {
            logoutButton.setVisibility(View.GONE);
        }

        // 设置播放设置
        findViewById(R.id.ll_play).setOnClickListener(this);
        // The play switch is only turned on here, never off, so it relies on the layout's default
        // being unchecked.
        if (SettingUtil.getPlaySetting(this)) {
            playSwitch.setChecked(true);
        }
        // 设置当前缓存大小
        try {
            cacheSizeText.setText(DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ipLocalLayout.setVisibility(View.VISIBLE);
        // ip_local defaults to off and custom_push to on when nothing is stored; both use the
        // shared SPUtils instance, not the per-user one.
        ipLocalSwitch.setChecked(SPUtils.getInstance().getBoolean("ip_local", false));
        customPushSwitch.setChecked(SPUtils.getInstance().getBoolean("custom_push", true));
    }

    /**
     * Shows versionName in the version label; if the package lookup fails the label is left
     * unchanged.
     */
    private void showVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            versionText.setText(String.format("当前版本%s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * 查询被邀请评论开关状态
     */
    private void queryInviteCommentSwitch() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // Reply arrives on messageHandler with code 2 and is handled by
            // handleCommentSwitchResponse.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.sample-service.example/api/app/v1/setting/inviteCommentSwitch",
                    messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询隐身访问开关状态
     */
    private void queryHideVisitorSwitch() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // Reply arrives with code 5, handled as a query (isSaveResponse false) by
            // handleStealthAccessResponse.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.sample-service.example/api/app/v1/setting/hideVisitorSwitch",
                    messageHandler, 5, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action of the last saveHideVisitorSwitch call; the stealth reply handler reads it to choose
     * between applying a state and showing the cost dialog, and it stays 0 until the first save.
     */
    private int pendingAction;

    /**
     * 保存隐身访问开关状态
     */
    private void saveHideVisitorSwitch(int action) {
        // Stored before the request so the reply, handled later by messageHandler, can see which
        // action it answers.
        pendingAction = action;
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // Only action 0 sends a status, taken from the switch as it is before the reply
            // toggles it: checked sends 1, unchecked sends 0.
            if (action == 0) {
                params.put("status", stealthAccessSwitch.isChecked() ? 1 : 0);
            }
            params.put("action", action);
            // Reply arrives with code 6, handled with isSaveResponse true.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.sample-service.example/api/app/v1/setting/saveHideVisitorSwitch",
                    messageHandler, 6, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理查询被邀请评论开关请求后返回的结果
     */
    private void handleCommentSwitchResponse(String result) {
        ApiParams params = new ApiParams(result);
        // Success updates both the switch and the per-user cache so the next screen start shows
        // the server value; a permission error opens the login popup anchored at the comment row;
        // any other status shows the server message.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String switchStatus = params.getOrDefault("switchStatus", "0");
            commentSwitch.setChecked("0".equals(switchStatus));
            SPUtils.getInstance(SettingUtil.getUserId()).put("switchStatus", switchStatus);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(commentLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }
    
    /**
     * 处理隐身访问开关请求后返回的结果
     */
    private void handleStealthAccessResponse(String result, boolean isSaveResponse) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // With pendingAction 0 a state is applied; for a save reply it is derived from the
            // switch, so checked gives "1" and turns the switch off, unchecked gives "0" and turns
            // it on, giving a toggle.
            if (pendingAction == 0) {
                String switchStatus = isSaveResponse ? (stealthAccessSwitch.isChecked() ? "1" : "0") :
                        params.getOrDefault("switchStatus", "1");
                stealthAccessSwitch.setChecked("0".equals(switchStatus));
                // Caches the new checked state per user under isStealthAccess, the key initViews
                // reads.
                SPUtils.getInstance(SettingUtil.getUserId()).put("isStealthAccess", "0".equals(switchStatus));
            } else {
                // Action 1 reply: the server (or the fallback) text about the points cost is
                // shown, and confirming sends saveHideVisitorSwitch(0), whose reply then turns the
                // switch on.
                GeneralUtils.showToastDialog(SettingListActivity.this, "温馨提示",
                        params.getOrDefault("content", "设置隐身访问需要消耗一定的积分，是否继续？"),
                        "取消", "确定", (dialog, which) -> {
                            dialog.dismiss();
                            saveHideVisitorSwitch(0);
                        });
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(stealthAccessLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 处理注销账号检测
     */
    private void handleCancelAccountResponse(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A non-empty cancelText means the server wants a warning before cancellation; an
            // empty one means the audit status decides what happens.
            String cancelText = params.getOrDefault("cancelText", "");
            if (TextUtils.isEmpty(cancelText)) {
                String auditStatusStr = params.getOrDefault("auditStatus", "");
                int auditStatus;
                // Maps the text status to an int with -1 for anything unrecognised; only 1 leads
                // anywhere, e.g. "2" or "" leave the screen without feedback.
                switch (auditStatusStr) {
                    case "0":
                        auditStatus = 0;
                        break;
                    case "1":
                        auditStatus = 1;
                        break;
                    case "2":
                        auditStatus = 2;
                        break;
                    default:
                        auditStatus = -1;
                }
                if (auditStatus == 1) {
                    // Status 1 opens the cancel-account screen in mode 4 with the server's logId
                    // and createTime, falling back to an empty id and the current time.
                    UserCancelAccountActivity.start(SettingListActivity.this, 4,
                            params.getOrDefault("logId", ""), params.getOrDefault("createTime", GlobalUtil.getCurrentTime()));
                }
            } else {
                GeneralUtils.showToastDialog(SettingListActivity.this, "温馨提示",
                        cancelText, "取消", " 注销帐号", (dialog, which) -> {
                            dialog.dismiss();
                            // After confirming the warning the cancel screen opens in mode 5 with
                            // no log id and the current time.
                            UserCancelAccountActivity.start(SettingListActivity.this, 5,
                                    null, GlobalUtil.getCurrentTime());
                        });
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(logoutAccountLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 保存被邀请评论开关状态
     */
    private void saveInviteCommentSwitch() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // Only token and time are sent, so the new switch position is taken entirely from the
            // reply, handled with code 3 by handleInviteSwitchResult.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.sample-service.example/api/app/v1/setting/saveInviteCommentSwitch",
                    messageHandler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理SaveInviteComment请求后返回的结果
     */
    private void handleInviteSwitchResult(String result) {
        ApiParams params = new ApiParams(result);
        // Same handling as handleCommentSwitchResponse: "0" means on, and the value is cached per
        // user under switchStatus.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String switchStatus = params.getOrDefault("switchStatus", "0");
            commentSwitch.setChecked("0".equals(switchStatus));
            SPUtils.getInstance(SettingUtil.getUserId()).put("switchStatus", switchStatus);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(commentLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 查询用户评论权限
     */
    private void queryCommentPermit() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // This call passes an extra true flag to sendPostEncode, unlike the other requests;
            // the reply comes back with code 4.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.sample-service.example/api/app/v1/setting/selectUserCommentPermit",
                    messageHandler, 4, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TextView commentManagerDescText;
    private LinearLayout blackListLayout;
    private LinearLayout commentSettingLayout;
    private LinearLayout messageFreeLayout;
    private LinearLayout ipLocalLayout;
    private LinearLayout logoutAccountLayout;
    private LinearLayout userProfileLayout;
    private TextView userNameText;
    /**
     * Comment permission index passed to CommentSettingActivity; -2 until the query reply or an
     * OnCommentSettingEvent sets it.
     */
    private int commentPermitIden = -2;

    private String levelName;
    private String levelIcon;
    private Switch ipLocalSwitch;
    private String boundPhone;
    private Switch customPushSwitch;
    private LinearLayout customPushLayout;
    private LinearLayout passwordLayout;
    private LinearLayout phoneLayout;
    private LinearLayout shareAppLayout;
    private TextView passwordBindingText, levelNameText;
    private TextView phoneText, phoneBindingText;

    /**
     * 处理查询用户评论权限成功后返回的结果
     */
    private void handleCommentPermitResponse(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Missing permitIden becomes 0, and -1 is remapped to 4, so a reply of -1 shows
            // items[4] when the array has at least five entries.
            commentPermitIden = params.getOrDefault("permitIden", 0);
            if (commentPermitIden == -1) {
                commentPermitIden = 4;
            }
            String[] items = getResources().getStringArray(R.array.item_comment_setting);
            // Out-of-range values are stored in commentPermitIden but show no description, e.g. 7
            // with a five-entry array.
            if (commentPermitIden > -1 && commentPermitIden < items.length) {
                if (commentPermitIden == 4) {
                    commentManagerDescText.setText(items[commentPermitIden]);
                } else {
                    commentManagerDescText.setText(String.format("%s", items[commentPermitIden]));
                }
                commentManagerDescText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the update dot according to the global GlobalName.isUpdate flag; called on create and
     * on every resume.
     */
    private void refreshUpdateBadge() {
        if (GlobalName.isUpdate) {
            updatePointImage.setVisibility(View.VISIBLE);
        } else {
            updatePointImage.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the service dot while the version stored by the last contact-service visit is below
     * the installed one, e.g. stored 0 and versionCode 12 shows it, and after visiting the row 12
     * is stored and the dot is hidden on the next resume.
     */
    private void refreshServicePointBadge() {
        PackageManager manager = null;
        PackageInfo info = null;
        try {
            manager = getPackageManager();
            info = manager.getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
            int version = SettingUtil.getFirstOpenService(getApplicationContext());
            if (version < versionCode) {
                servicePointImage.setVisibility(View.VISIBLE);
            } else {
                servicePointImage.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_modify_user:
                UserInformationCenterActivity.start(this);
                break;
            case R.id.ll_privacy_protocol:
                GeneralUtils.gotoPrivacyProtocolActivity(this);
                break;
            case R.id.ll_about_us:
                startActivity(AboutOurActivity.createIntent(this));
                break;
            case R.id.ll_contact_service:
                // Records the current versionCode so refreshServicePointBadge hides the dot, then
                // posts an update-info event before opening the contact screen.
                SettingUtil.setFirstOpenService(getApplicationContext(), versionCode);
                SettingUtil.postUpdateInfoEvent(1, false);
                startActivity(ContactServiceActivity.createIntent(this));
                break;
            case R.id.ll_clear_cache:
                // Compares the visible label text, so a size shown as "0.0" skips the dialog and
                // shows a toast instead.
                if (!"0.0".equals(cacheSizeText.getText().toString())) {
                    GeneralUtils.showToastDialog(this, "确认提示", "确定清除本应用的全部缓存？",
                            "取消", "是的", (dialog, which) -> {
                                dialog.dismiss();
                                clearCache();
                            });
                } else {
                    ToastUtil.show("您的文件夹很干净~");
                }
                break;
            case R.id.ll_check_update:
                checkUpdate();
                break;
            case R.id.tv_exit_login:
                showExitLoginDialog("提示", "你确定要退出登录吗？", "是", "取消");
                break;
            case R.id.ll_play:
                // Flips the switch by hand and saves the new state; the background-play notice is
                // shown only when turning it on.
                if (playSwitch.isChecked()) {
                    playSwitch.setChecked(false);
                } else {
                    playSwitch.setChecked(true);
                    Toast.makeText(getApplicationContext(), "您已开启课程视频后台播放，即锁屏或回到手机主页面课程视频会继续播放，如不需要可关闭此开关。",
                            Toast.LENGTH_LONG).show();
                }
                SettingUtil.savePlaySetting(this, playSwitch.isChecked());
                break;
            case R.id.ll_comment:
                saveInviteCommentSwitch();
                break;
            case R.id.ll_black_list://黑名单管理
                // A missing token shows the login popup at the clicked row instead of opening the
                // screen.
                if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                    loginPopupWindow.show(v);
                } else {
                    BlackListManagerActivity.start(this);
                }
                break;
            case R.id.ll_comment_setting://评论管理
                if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                    loginPopupWindow.show(v);
                } else {
                    // Passes the current commentPermitIden, which may still be -2 if the permit
                    // reply has not arrived.
                    CommentSettingActivity.start(this, commentPermitIden);
                }
                break;
            case R.id.ll_ip_local://账号IP管理
                toggleIpLocal();
                break;
            case R.id.ll_logout_account://注销帐号
                // A pwdIden of "1" (no password set) stops cancellation before any request is
                // sent.
                if ("1".equals(SettingUtil.getUserInfo(this).getPwdIden())) {
                    ToastUtil.showToast("此账号未设置登录密码，无法通过系统认证，请设置登录密码后重新操作!");
                    return;
                }
                requestCancelAccountCheck();
                break;
            case R.id.ll_custom_push://个性化推送服务
                toggleCustomPush();
                break;
            case R.id.ll_stealth_access://隐身访问
                // Turning stealth off asks for confirmation and saves with action 0; turning it on
                // sends action 1 first, whose reply shows the points dialog.
                if (stealthAccessSwitch.isChecked()) {
                    GeneralUtils.showToastDialog(SettingListActivity.this, "温馨提示",
                            "即将关闭隐身访问，下次打开仍需要消耗一定积分，请确认是否继续操作?", "取消", "关闭",
                            (dialog, which) -> {
                                dialog.dismiss();
                                saveHideVisitorSwitch(0);
                            });
                } else {
                    saveHideVisitorSwitch(1);
                }
                break;
            case R.id.ll_how_to_up_level://如何升级
                startActivity(HowToUpLevelActivity.newIntent(this));
                return;
            case R.id.ll_password:
                if ("0".equals(SettingUtil.getUserInfo(getApplicationContext()).getPwdIden())) {
                    startActivity(ModifyPasswordActivity.createIntent(this));
                }
                break;
            case R.id.ll_phone:
                if (TextUtils.isEmpty(boundPhone)) {
                    startActivity(ModifyPhoneActivity.createIntent(this));
                } else {
                    startActivity(UnboundPhoneActivity.newIntent(this));
                }
                break;
            case R.id.ll_share_app: {//推荐给朋友
                // Each chosen share operation's id is passed to ShareSdkUtil.shareApp.
                OperatePopupWindow shareAppPopupWindow = new OperatePopupWindow(this, 2);
                shareAppPopupWindow.setTitle("推荐给朋友");
                shareAppPopupWindow.setOperateListener(operate -> {
                        ShareSdkUtil.shareApp(SettingListActivity.this, operate.getId());
                });
                shareAppPopupWindow.show(v);
                break;
            }
        }
    }

    /**
     * Asks the server whether the account can be cancelled; the reply comes back with code 7 to
     * handleCancelAccountResponse.
     */
    private void requestCancelAccountCheck() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.sample-service.example/api/app/v1/user/beforeCancelUser", messageHandler, 7, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the push switch and stores it under custom_push; only switching off shows a toast.
     */
    private void toggleCustomPush() {
        if (customPushSwitch.isChecked()){
            customPushSwitch.setChecked(false);
            SPUtils.getInstance().put("custom_push", false);
            ToastUtils.showLong("个性化推送服务已关闭!");
        }else{
            customPushSwitch.setChecked(true);
            SPUtils.getInstance().put("custom_push", true);
        }
    }

    /**
     * Switching off needs no permission; switching on requests both location permissions and sets
     * ip_local to true only in onGranted.
     */
    private void toggleIpLocal() {
        if (ipLocalSwitch.isChecked()) {
            ipLocalSwitch.setChecked(false);
            SPUtils.getInstance().put("ip_local", false);
        } else {
            PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            ipLocalSwitch.setChecked(true);
                            SPUtils.getInstance().put("ip_local", true);
                        }

                        @Override
                        public void onDenied() {
                            // On denial one dialog listener opens the app's system settings and
                            // the other resets the switch and stored value to off.
                            GeneralUtils.showToastDialog(SettingListActivity.this, "",
                                    "您需要授予应用定位服务权限才可以进行定位！", "下次再打开", "去设置",
                                    (dialog, which) -> openAppSettings(dialog, which),
                                    (dialog, which) -> onDenyCancel(dialog, which));
                        }

                        private void openAppSettings(DialogInterface dialog, int which) {
                            PermissionUtils.jumpToSetting(SettingListActivity.this);
                        }

                        private void onDenyCancel(DialogInterface dialog, int which) {
                            ipLocalSwitch.setChecked(false);
                            SPUtils.getInstance().put("ip_local", false);
                        }
                    })
                    .request();
        }
    }

    /**
     * Delivered on the main thread while the activity is registered between onCreate and
     * onDestroy; it mirrors the choice made on the comment-setting screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnCommentSettingEvent(OnCommentSettingEvent event) {
        if ("关闭评论".equals(event.getName())) {
            commentManagerDescText.setText(event.getName());
        } else {
            commentManagerDescText.setText(String.format("%s", event.getName()));
        }
        commentManagerDescText.setVisibility(View.VISIBLE);
        // Keeps the stored index in step so the next CommentSettingActivity start receives the new
        // value.
        commentPermitIden = event.getPermitIden();
    }

    /**
     * Uses a local versionCode read here, not the field; the reply is decoded by HttpUtil and
     * arrives with code 1.
     */
    private void checkUpdate() {
        PackageManager manager;
        PackageInfo info;
        try {
            manager = getApplicationContext().getPackageManager();
            info = manager.getPackageInfo(getPackageName(), 0);
            int versionCode = info.versionCode;
            String appName = info.applicationInfo.loadLabel(manager).toString();
            ApiParams params = new ApiParams();
            params.put("appName", appName);
            params.put("appVersion", versionCode);
            params.put("appChannel", "00");
            params.put("systemVersion", "");
            params.put("homePageData", 1);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("appIden", "00");
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.sample-service.example/api/app/setting/v1/checkUpdate",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            // Any failure in the lookup or parameter building only logs; no request is sent and
            // the user sees nothing.
            e.printStackTrace();
            LogUtil.e("初始化出错了");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read before initViews, which uses levelName and levelIcon to set the
        // level row.
        setContentView(R.layout.activity_setting_list);
        levelName = getIntent().getStringExtra("levelName");
        levelIcon = getIntent().getStringExtra("levelIcon");
        initViews();
        refreshServicePointBadge();
        refreshUpdateBadge();
        showVersionName();
        // These listeners are set regardless of login, so rows such as commentLayout get a
        // listener even while they stay hidden.
        aboutUsLayout.setOnClickListener(this);
        contactServiceLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        ipLocalLayout.setOnClickListener(this);
        customPushLayout.setOnClickListener(this);
        stealthAccessLayout.setOnClickListener(this);
        messageFreeLayout.setOnClickListener(this);
        howToUpLevelView.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        shareAppLayout.setOnClickListener(this);
        // Registration pairs with the unregister in onDestroy; without it OnCommentSettingEvent
        // would not reach this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes both badges because the contact screen or an update check may have changed
        // their state while away.
        refreshServicePointBadge();
        refreshUpdateBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // Recomputes the size after clearing so the label, which onClick checks against "0.0",
        // reflects the result.
        DataCleanManager.clearCache(this);
        try {
            cacheSizeText.setText(DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出登录
     */
    private void showExitLoginDialog(String title, String content, String positiveContent, String negativeContent) {
        // Confirming logs out through LoginUtil.out, shows a toast and closes this screen; the
        // extra true argument is passed through to GeneralUtils.
        GeneralUtils.showToastDialog(this, title, content, positiveContent, negativeContent, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoginUtil.out();
                ToastUtil.show(SettingListActivity.this, "已退出登录");
                finish();
            }
        });
    }

    /**
     * A null context returns without doing anything; the level extras are read back in onCreate
     * and may be null.
     */
    public static void start(Context context, String levelName, String levelIcon) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SettingListActivity.class);
        intent.putExtra("levelName", levelName);
        intent.putExtra("levelIcon", levelIcon);
        context.startActivity(intent);
    }
}
