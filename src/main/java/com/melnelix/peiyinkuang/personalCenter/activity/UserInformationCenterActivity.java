/*
 * Shows and edits the signed-in user's profile: head picture, pendant, background, name, sex,
 * signature and a copyable service contact. The views are filled from the UserInfo stored by
 * SettingUtil. Each edit either starts another screen, opens an image picker, or sends a request
 * whose reply comes back through messageHandler under a what code. The result handlers check the
 * reply code, update the view and the stored info, and post an update event. The sex, signature
 * and background handlers open the login popup on a permission error. loadingDialog and the
 * pending fields are shared between a request and its result handler, so they are set before the
 * request goes out.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.utils.ChoocePhoto;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TakePhoto;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.LookMyBigPicPopupWind;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户信息中心
 */
@TypeMarker
public class UserInformationCenterActivity extends BaseWhiteStatusActivity
        implements View.OnClickListener {

    /**
     * Request code passed to ChoocePhoto.chooseImg for a background pick; onActivityResult matches
     * it to take the background upload branch.
     */
    private static final int REQ_CODE_PICK_BG = 5;
    /**
     * Request code used by openHeadPicker for every head pick, whether it starts from the menu row
     * or the big-picture popup, so onActivityResult sends the image to uploadHeadPicture.
     */
    private static final int REQ_HEAD_PICK = 200;

    private LinearLayout changeHeadPicLayout;   //更换头像
    private LinearLayout changeHeadPendantLayout;   //更换头像挂件
    private LinearLayout changeBgLayout;    //更换背景
    private TextView userNameText;    //用户名
    private LinearLayout userNameLayout;    //用户名layout
    private PortraitPendantImageView portraitView;
    private LinearLayout sexLayout;    // 用户的性别
    private TextView sexText;    // 用户的性别
    private LinearLayout signatureLayout;    //签名
    private TextView signatureText;
    private TextView serviceText;   //客服
    /**
     * Loaded from SettingUtil in initViews and reloaded after a head upload; the big-picture popup
     * builds its URL from this copy's head picture.
     */
    private UserInfo userInfo;  //用户的全部数据
    /**
     * One dialog shared by background reset, background upload and head upload; each result
     * handler, and the failure code, dismisses whichever dialog is current.
     */
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Set before the signature request, so handleSignatureResult shows and stores the same text
     * once the server accepts it.
     */
    private String pendingSignature; //准备设置的签名
    /**
     * Set before the sex request, even when that request is then skipped as unchanged; only
     * handleSexResult reads it.
     */
    private String pendingSex; //准备设置的性别
    /**
     * Receives the replies posted by HttpUtil, TakePhoto and ChoocePhoto; msg.what is the code
     * each request was given, and msg.obj carries the raw reply text.
     */
    private Handler messageHandler = new Handler() {    //全局的handler
        @Override
        public void handleMessage(Message msg) {
            // Codes pair with their senders: 3 is the head upload, 4 the background upload, 10 the
            // signature, 12 the sex and 14 the background reset; any other code is dropped.
            switch (msg.what) {
                case 0:   //网络请求失败
                    ToastUtil.showToast(R.string.network_error);
                    dismissLoading();
                    break;
                case 3:
                    handleHeadUploadResult(msg.obj.toString());
                    break;
                case 4:
                    // Upload and reset share one handler; true marks an upload, which changes the
                    // success toast and clears the photo caches.
                    handleBgUploadResult(msg.obj.toString(), true);
                    break;
                case 10:
                    handleSignatureResult(msg.obj.toString());
                    break;
                case 12:
                    handleSexResult(msg.obj.toString());
                    break;
                case 14:
                    handleBgUploadResult(msg.obj.toString(), false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_information_center);

        // Views must be bound before setListeners attaches click listeners to them.
        initViews();
        setListeners();
    }

    private void initViews() {
        portraitView = findViewById(R.id.ppv_head);
        changeHeadPicLayout = findViewById(R.id.ll_change_head_pic);   //更换头像
        changeHeadPendantLayout = findViewById(R.id.ll_change_head_pendant);
        changeBgLayout = findViewById(R.id.ll_change_bg);   //更换背景
        userNameText = findViewById(R.id.tv_user_name);     //用户名
        userNameLayout = findViewById(R.id.ll_username);    //用户名Layout
        sexText = findViewById(R.id.tv_user_sex);     //用户的性别
        sexLayout = findViewById(R.id.ll_user_sex);    //用户的性别layout
        serviceText = findViewById(R.id.tv_service);    //联系客服
        signatureText = findViewById(R.id.tv_user_sign);    //用户的签名
        signatureLayout = findViewById(R.id.ll_sign);       //用户的签名layout

        // Reads the locally saved profile; nothing in this method asks the server, so the screen
        // starts with what was last stored.
        userInfo = SettingUtil.getUserInfo(this);
        userNameText.setText(userInfo.getUserName());

        //签名，可能为空
        showSignature(userInfo.getSignature());

        //性别
        String sex = userInfo.getSex();
        // Only "0" shows 男; "1", null or any other value shows 女.
        sexText.setText("0".equals(sex) ? "男" : "女");

        portraitView.loadAllImagesNoScheme(userInfo.getHeadPicture(), null, userInfo.getFaceSurround());
    }

    private void setListeners() {
        changeBgLayout.setOnClickListener(this);
        changeHeadPicLayout.setOnClickListener(this);
        changeHeadPendantLayout.setOnClickListener(this);
        signatureLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        signatureLayout.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        portraitView.setOnClickListener(this);
        findViewById(R.id.ll_change_head_pendant).setOnClickListener(this);
        findViewById(R.id.ll_service).setOnClickListener(this);
    }

    /**
     * An empty or null signature shows a gray placeholder instead, and a set one shows in black,
     * so the color tells the two cases apart.
     */
    private void showSignature(String signature) {
        if (TextUtils.isEmpty(signature)) {
            signatureText.setText("未设置个性签名");
            signatureText.setTextColor(GeneralUtils.getColors(R.color.gray_9294A0));
        } else {
            signatureText.setText(signature);
            signatureText.setTextColor(GeneralUtils.getColors(R.color.black_000832));
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each case reacts to the clicked view's id; an id with no case does nothing.
        switch (view.getId()) {
            case R.id.ll_change_head_pendant:
                PortraitPendantShopActivity.start(this);
                break;
            case R.id.ll_username:
                intent = ModifyUserNameActivity.createIntent(this);
                startActivity(intent);
                break;
            case R.id.ll_change_head_pic:
                //去读取用户相册去更换头像
                openHeadPicker(REQ_HEAD_PICK);
                break;
            case R.id.ll_change_bg:
                // Two-choice popup: the first option opens the album picker, the second asks
                // before restoring the default background.
                GeneralUtils.showTwoSelectPopup(this, view, "手机相册",
                        "恢复默认背景", this::onPickBgClick, this::onResetBgClick);
                break;
            case R.id.ll_sign:
                //显示编辑个性签名的弹窗
                showSignatureEditor();
                break;
            case R.id.ll_service:
                //联系客服
                copyText(serviceText);
                ToastUtil.showToast("内容已复制到剪贴板~");
                break;
            case R.id.ll_user_sex:
                //去更改性别
                showSexPopup(view);
                break;
            case R.id.ppv_head:
                // Shows the head picture full size; the popup's click callback opens the head
                // picker again.
                LookMyBigPicPopupWind popupWind = new LookMyBigPicPopupWind(this, "https://media.example" + userInfo.getHeadPicture());
                popupWind.setClickListener(this::openHeadPicker);
                popupWind.showAtLocation(view, Gravity.CENTER, 0, 0);
                break;
        }
    }

    /**
     * The chosen image comes back in onActivityResult under REQ_CODE_PICK_BG.
     */
    private void onPickBgClick(String m) {
        ChoocePhoto.chooseImg(this, REQ_CODE_PICK_BG);
    }

    private void onResetBgClick(String m) {
        showResetBgDialog();
    }

    /**
     * Starts the image picker under REQ_HEAD_PICK; the chosen image returns through
     * onActivityResult to uploadHeadPicture.
     */
    private void openHeadPicker(int position) {
        ApiRequests.openImagePicker(this, REQ_HEAD_PICK);
    }

    private void showResetBgDialog() {
        GeneralUtils.showToastDialog(UserInformationCenterActivity.this, "操作提示",
                "确认恢复为默认背景图？", "取消", "确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reads the stored profile at click time, so a background saved since the
                        // screen opened is seen; an empty bgImage means the default is already in
                        // use, and no request is sent.
                        if (TextUtils.isEmpty(SettingUtil
                                .getUserInfo(MyApplication.getAppContext()).getBgImage())) {
                            ToastUtil.showToast("当前使用的已是默认背景!");
                            return;
                        }
                        requestResetBg();
                    }
                });
    }

    /**
     * 显示选择性别的弹窗
     *
     * @param view 弹窗的锚点
     */
    private void showSexPopup(View view) {
        // 男 sends "0" and 女 sends "1", matching the display rule in initViews.
        GeneralUtils.showTwoSelectPopup(this, view, "男",
                "女", new OnStringClickListener() {
                    @Override
                    public void onClick(String m) {
                        requestSaveSex("0");
                    }
                }, new OnStringClickListener() {
                    @Override
                    public void onClick(String m) {
                        requestSaveSex("1");
                    }
                });
    }

    private void requestResetBg() {
        // A new dialog replaces any earlier one in loadingDialog; the code-14 reply dismisses it.
        loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
        loadingDialog.setTitle("正在处理中~");
        loadingDialog.show();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", System.currentTimeMillis());
            // Sends the token and time with null where a file would go; the reply returns as code
            // 14 and is handled as a reset.
            HttpUtil.sendFileEncode(params.build(), "https://api.example/api/app/v1/user/saveUserBgImage",
                    null, messageHandler, 14, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSaveSignature(String signature) {
        try {
            // Stored before sending so the reply handler applies exactly this text.
            pendingSignature = signature;
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("signature", signature);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // No loading dialog is shown for this request; the reply arrives as code 10.
            HttpUtil.sendPostEncode(params.build(),
                    "https://api.example/api/app/v1/user/saveUserSimpleInfo", messageHandler, 10, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestSaveSex(String sex) {
        try {
            // Compares with the stored sex, not the label on screen. For example, stored "0" and a
            // pick of 男 gives "0", so the method returns before any request, and no reply or toast
            // follows.
            String oldSex = SettingUtil.getUserInfo(this).getSex();
            pendingSex = sex;
            if (TextUtils.equals(sex, oldSex)) return;
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("sex", sex);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(),
                    "https://api.example/api/app/v1/user/saveUserSimpleInfo", messageHandler, 12, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSexResult(String s) {
        ApiParams params = new ApiParams(s);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            ToastUtil.show(this, "修改性别成功~");
            // Uses the value saved in pendingSex when the request was sent.
            sexText.setText(pendingSex.equals("0") ? "男" : "女");
            SettingUtil.saveSex(pendingSex, this);
            // This type-0 event is also handled by handleEvent here, which reloads the head
            // picture and pendant from storage.
            SettingUtil.postUpdateInfoEvent(0, false);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            ToastUtil.show(this, R.string.user_permission_error);
            // The login popup is anchored on changeBgLayout, as it is in the other result
            // handlers.
            new LoginPopupWindow(this).show(changeBgLayout);
        } else {
            ToastUtil.show(this, "修改性别失败~");
        }
    }

    private void handleSignatureResult(String s) {
        ApiParams params = new ApiParams(s);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            ToastUtil.show(this, "修改个性签名成功~");
            showSignature(pendingSignature);

            SettingUtil.saveSignature(pendingSignature, this);
            // LoginUtil receives only the signature here; handleHeadUploadResult makes the same
            // call carrying only the head URL.
            LoginUtil.modifySelfProfile(null, null, pendingSignature);
            SettingUtil.postUpdateInfoEvent(0, false);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            ToastUtil.show(this, R.string.user_permission_error);
            new LoginPopupWindow(this).show(changeBgLayout);
        } else {
            ToastUtil.show(this, "修改个性签名失败~");
        }
    }

    private void handleBgUploadResult(String ret, boolean isUpload) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        ApiParams params = new ApiParams(ret);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            // An absent path is saved as an empty string, which showResetBgDialog then treats as
            // the default background already being in use.
            String path = params.get("path") == null ? "" : params
                    .get("path").toString();
            LogUtil.e("path:", path);
            SettingUtil.saveUserInfoByOne("bgImage", path, this);
            // handleEvent here has no case for type 2, so this event changes nothing on this
            // screen.
            SettingUtil.postUpdateInfoEvent(2, false);
            if (isUpload) {
                ToastUtil.show(this, "背景图片上传成功！");
            } else {
                ToastUtil.showToast("已恢复为默认背景图!");
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            ToastUtil.show(this, R.string.user_permission_error);
            new LoginPopupWindow(this).show(changeBgLayout);
        } else {
            // Any other code shows the message text from the server's reply.
            ToastUtil.show(this, params.getMessage());
        }
        // A reset passes no file, so only uploads clear the TakePhoto and ChoocePhoto caches.
        if (isUpload) {
            TakePhoto.deleteCacheImg();
            ChoocePhoto.deleteCacheImg();
        }
    }

    /**
     * 显示输入签名的弹窗
     */
    public void showSignatureEditor() {
        View popupView = View.inflate(this, R.layout.popup_edt_sign, null);
        // The final true makes the popup focusable, so the EditText inside it can take input.
        final PopupWindow window = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        TextView confirmView = popupView.findViewById(R.id.tv_confirm);

        final EditText editText = popupView.findViewById(R.id.et);
        editText.setFocusable(true);
        // The watcher is added before the old signature is filled in below, so filling it fires
        // onTextChanged and enables confirm when a signature already exists.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Empty text disables confirm and any character enables it; the selected state
                // follows the enabled state.
                if (s.length() == 0) {
                    confirmView.setSelected(false);
                    confirmView.setEnabled(false);
                } else {
                    confirmView.setSelected(true);
                    confirmView.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes first, so an empty value ends with a toast and no request.
                window.dismiss();
                String signature = editText.getText().toString();
                if (!TextUtils.isEmpty(signature)) {
                    requestSaveSignature(signature);    //保存签名
                } else {
                    ToastUtil.show(UserInformationCenterActivity.this,
                            "写点什么吧~");
                }

            }
        });
        //获取原始的签名显示在editText里
        String signature = SettingUtil.getUserInfo(this).getSignature();
        if (!TextUtils.isEmpty(signature)) {
            editText.setText(signature);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            GeneralUtils.setSelectionToEnd(editText); //将光标置于尾部
        }
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED); //需要输入法
        //键盘弹出时调整布局，防止弹窗被键盘遮挡
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(UserInformationCenterActivity.this, 1f);
            }
        });
        // Anchored at the bottom of the window; the line after it dims the screen to 0.7 alpha
        // until the dismiss listener restores 1.
        window.showAtLocation(signatureText,
                Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);
        //强制显示键盘
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard so that it shows with the popup; as a toggle, it flips
        // whatever state the keyboard is in.
        inputManager.toggleSoftInput(1000,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with code RESULT_CODE_ITEMS carry picked images; every other result code is ignored.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // A null intent, or a request code other than these two, returns without any effect.
            if (data != null && requestCode == REQ_CODE_PICK_BG) {
                // Reads the picker's result list; only the first image is used.
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images == null || images.isEmpty()) return;

                // Each background upload creates a fresh dialog, which the code-4 reply dismisses.
                loadingDialog = new LoadingMoreDialog2(UserInformationCenterActivity.this,
                        R.style.dialog);
                loadingDialog.setTitle("正在上传中~");
                loadingDialog.show();
                LogUtil.e("准备上传");
                try {
                    String path = images.get(0).path;
                    ApiParams params = new ApiParams();
                    params.put("token", SettingUtil.getUserInfo(this).getUserToken());
                    params.put("currentTime", System.currentTimeMillis());
                    // The reply arrives as code 4 and is handled as an upload.
                    ChoocePhoto.sendBgImage(params.build(), messageHandler,
                            "https://api.example/api/app/v1/user/saveUserBgImage", 4, path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (data != null && requestCode == REQ_HEAD_PICK) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (images == null || images.isEmpty()) return;
                String path = images.get(0).path;
                uploadHeadPicture(path);
                //发送到服务器，上传头像，显示上传动画loading
            }
        }
    }

    /**
     * 上传头像
     *
     * @param path 图片路径
     */
    private void uploadHeadPicture(String path) {
        // Reuses an existing dialog instead of creating one, so one dialog serves repeated head
        // uploads.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
        }
        loadingDialog.setTitle("正在上传中~");
        loadingDialog.show();
        // The reply arrives as code 3 and goes to handleHeadUploadResult.
        TakePhoto.send(messageHandler, path, 3);
    }

    private void dismissLoading() {
        // Used by failure code 0, which can arrive after the user has left; the dialog is touched
        // only while the activity is still alive.
        if (!isDestroyed() && !isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * 处理上传头像后的返回
     *
     * @param ret 服务器返回的数据
     */
    private void handleHeadUploadResult(String ret) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        ApiParams p = new ApiParams(ret);
        // A permission error gets no login popup here and falls through to the message toast.
        if (ApiParams.SUCCESS_STATUS.equals(p.getCode())) {
            // A missing headPortrait gives "", and the URLs below are then the bare media prefix.
            String headPicture = p.getString("headPortrait", "");
            // Reloads the stored profile before editing it, so the other stored fields stay
            // current; writing it back also keeps the field in step for the big-picture popup.
            userInfo = SettingUtil.getUserInfo(this);
            userInfo.setHeadPicture(headPicture);
            SettingUtil.saveUserInfo(userInfo, this);

            //修改头像成功后，自己更新头像
            GlobalUtil.imageLoad(portraitView.getIvHeadPic(),
                    "https://media.example" + headPicture);
            //同步修改个人资料中的头像
            LoginUtil.modifySelfProfile(null, "https://media.example" + headPicture, null);
            ToastUtil.show(this, "头像图片上传成功！");
            // handleEvent here answers type 5 by reloading the head picture from storage 500 ms
            // later.
            SettingUtil.postUpdateInfoEvent(5, true);
        } else {
            ToastUtil.show(this, p.getMessage());
        }
        // Both photo caches are cleared whatever the reply code.
        TakePhoto.deleteCacheImg();
        ChoocePhoto.deleteCacheImg();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(UpdateUserInfoEvent event) {
        // Types 0 and 4 reload the head picture and pendant from storage, type 5 schedules a
        // delayed head reload, and other types are ignored. Sex and signature successes post type
        // 0, so they also reload the head here.
        switch (event.getEventType()) {
            case 0:
            case 4:
                UserInfo userInfo = SettingUtil.getUserInfo(this);

                GlobalUtil.imageLoad(portraitView.getIvHeadPic(), "https://media.example" + userInfo.getHeadPicture());
                portraitView.loadPortraitPendantImg(userInfo.getFaceSurround());
                break;
            case 5:
                //头像更新后，延时刷新头像
                ThreadUtils.runOnUiThreadDelayed(this::refreshHeadPicture, 500);
                break;
        }
    }

    private void refreshHeadPicture() {
        // Reads the saved head picture; when it is empty, the image on screen is left unchanged.
        String headPicture = SettingUtil.getHeadPicture();
        if (!TextUtils.isEmpty(headPicture))
            GlobalUtil.imageLoad(portraitView.getIvHeadPic(), "https://media.example" + headPicture);
    }

    private void copyText(View v) {
        // The cast expects a TextView, which onClick supplies by passing serviceText.
        TextView t = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);//将文本内容放到系统剪贴板里。
        clipboard.setText(t.getText().toString());
    }

    public static void start(Context context) {
        // A null context does nothing, so callers need no check of their own.
        if (context == null) return;
        context.startActivity(new Intent(context, UserInformationCenterActivity.class));
    }
}
