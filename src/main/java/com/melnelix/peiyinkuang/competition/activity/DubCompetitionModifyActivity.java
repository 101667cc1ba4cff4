/*
 * Lets the user edit an existing dub competition identified by the "competitionId" extra. onCreate
 * reads the id, binds views and listeners, then posts a detail request whose reply comes back to
 * messageHandler as what 2 and fills the form and the remote poster path. Picking a new cover
 * stores a local file path and clears posterPath, so a confirmed submit first uploads that file
 * and takes the returned URL as posterPath before posting the update (what 1). posterPath and
 * coverFilePath together decide whether an upload is needed, and the loading dialog is shown and
 * dismissed around each network step.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.ImagePickerImageLoader;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 大赛修改页面
 */
public class DubCompetitionModifyActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    //封面图片
    private AppCompatImageView coverImage;

    //上传封面文字提示
    private TextView uploadCoverText;

    //添加封面布局
    private RelativeLayout addCoverLayout;

    //修改封面文字提示
    private TextView changeCoverText;

    //名称
    private EditText competitionNameEdit;
    //组织或单位
    private EditText sponsorEdit;
    //简介
    private EditText descEdit;

    /**
     * Shows the description length as "count/1000"; the TextWatcher set up in initListeners keeps
     * it current.
     */
    private TextView descLengthText;

    //说明
    private EditText ruleEdit;

    /**
     * Same "count/1000" counter, for the rule field.
     */
    private TextView ruleLengthText;

    //参赛作品
    private LinearLayout oneWorksLayout, twoWorksLayout;

    //创建按钮
    private TextView createText;

    /**
     * Scrolled back to the top when the cover is missing or newly picked, and used as the anchor
     * for the login popup; touching it hides the keyboard.
     */
    private NestedScrollView scrollView;

    //加载对话框
    private LoadingMoreDialog2 loadingDialog;

    //封面本地路径
    private String coverFilePath;

    //封面网络地址
    private String posterPath;

    //大赛id
    private String competitionId;

    /**
     * Receives network results on the main thread, keyed by what: 0 is handled as a failure, 1 is
     * the update reply, 2 the detail reply, and 5 the list of uploaded files from uploadPoster.
     * For 1 and 2 the body is read with toString(), so those messages must carry a non-null obj.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://请求失败
                    showLoadingDialog(false, "");
                    ToastUtil.showToast("请求失败，请重试!");
                    break;
                case 1://修改大赛
                    showLoadingDialog(false, "");

                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    // Only the success status closes the page; any other status keeps the form as
                    // it is so the user can submit again.
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.showToast("修改成功!");
                        finish();
                    } else {
                        ToastUtil.showToast("修改失败!");
                    }
                    break;
                case 2://加载大赛详情
                    showLoadingDialog(false, "");
                    fillCompetitionInfo(msg.obj.toString());
                    break;
                case 4://文件上传结果
                    if (msg.obj != null) {
                        ApiParams params = new ApiParams(msg.obj.toString());
                        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                            List<Map<String, Object>> list = params.getDataList();
                            for (int i = 0; i < list.size(); i++) {
                                Map<String, Object> map = list.get(i);
                                String fileName = (String) map.get("fileName");
                                String filePath = (String) map.get("filePath");
                                if (fileName.equals(MD5Util.getStringMD5(coverFilePath))) {
                                    posterPath = filePath;
                                    break;
                                }
                            }

                            submitCompetitionUpdate();
                        } else {
                            ToastUtil.showToast("创建失败，请稍候重试~");
                            showLoadingDialog(false, "");
                        }
                    }
                    break;
                case 5://多文件上传数据,腾讯
                    // The upload callback hands over the list of uploaded files; the cover is
                    // found by comparing each file name with the MD5 of coverFilePath, the same
                    // key used when the list was built in submitForm.
                    if (msg.obj instanceof List) {
                        List<UploadFileInfo> list = (List<UploadFileInfo>) msg.obj;
                        for (UploadFileInfo info : list) {
                            String fileName = info.getFileName();
                            String filePath = info.getAccessUrl();
                            if (fileName.equals(MD5Util.getStringMD5(coverFilePath))) {
                                posterPath = filePath;
                                break;
                            }
                        }

                        // The update is posted only after the upload result arrives, so the
                        // request carries the new remote poster path.
                        submitCompetitionUpdate();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_competition_modify);
        //清空上次选择列表
        TaskSelectVideoUtil.videoList.clear();
        // The id must be read before loadCompetitionDetail, which sends it in the request.
        loadIntentData();
        initViews();
        // Listeners, including the length watchers, are attached before the detail load, so
        // filling the fields later also refreshes the "/1000" counters.
        initListeners();
        loadCompetitionDetail();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // initListeners and the response handlers use these fields, so this lookup must run first.
        coverImage = findViewById(R.id.iv_cover);
        uploadCoverText = findViewById(R.id.tv_upload_cover);
        addCoverLayout = findViewById(R.id.rl_add_cover);
        changeCoverText = findViewById(R.id.tv_change_cover);
        competitionNameEdit = findViewById(R.id.edt_competition_name);
        sponsorEdit = findViewById(R.id.edt_sponsor);
        descEdit = findViewById(R.id.edt_competition_desc);
        descLengthText = findViewById(R.id.tv_desc_length);
        ruleEdit = findViewById(R.id.edt_competition_rule);
        ruleLengthText = findViewById(R.id.tv_rule_length);
        oneWorksLayout = findViewById(R.id.ll_one_works);
        twoWorksLayout = findViewById(R.id.ll_two_works);
        createText = findViewById(R.id.tv_create);
        scrollView = findViewById(R.id.scroll);
        ((TextView) findViewById(R.id.titleTt)).setText("修改大赛");
    }

    /**
     * 初始化事件监听
     */
    private void initListeners() {
        // Both cover labels start the same picker flow; see onClick.
        uploadCoverText.setOnClickListener(this);
        changeCoverText.setOnClickListener(this);
        oneWorksLayout.setOnClickListener(this);
        twoWorksLayout.setOnClickListener(this);
        createText.setOnClickListener(this);

        //获取竞赛说明输入框的值并动态更改字数
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts raw characters, spaces included, e.g. 35 typed characters show "35/1000";
                // the 20-character minimum in submitForm uses the trimmed text instead.
                descLengthText.setText(s.length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //获取竞赛规则输入框的值并动态更改字数
        ruleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same counting as the description watcher, for the rule field.
                ruleLengthText.setText(s.length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //触摸滚动区域时隐藏键盘
        scrollView.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls after
            // the keyboard is hidden.
            return false;
        });
    }

    /**
     * 初始化图片选择器
     */
    private void initImagePicker() {
        // Sets up the ImagePicker singleton for a single pick without the camera, with cropping
        // on; the crop frame and the output are both 1080x540 pixels, a 2:1 rectangle.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerImageLoader());   //图片加载方式
        imagePicker.setMultiMode(false);
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);                        //裁剪框形状
        imagePicker.setFocusWidth(1080);
        imagePicker.setFocusHeight(540);
        imagePicker.setOutPutX(1080);
        imagePicker.setOutPutY(540);
    }

    /**
     * Keeps the two works options mutually exclusive: selecting view clears exclusiveView, and
     * tapping an option that is already selected changes nothing, so an option cannot be cleared
     * by tapping it again.
     */
    private void selectWorksOption(View view, View exclusiveView) {
        if (view.isSelected()) {
            return;
        }
        view.setSelected(true);
        exclusiveView.setSelected(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_upload_cover://上传封面
            case R.id.tv_change_cover://修改封面
                initImagePicker();
                ImagePicker.getInstance().setSelectLimit(1);
                // Request code 7 is the one onActivityResult handles for the picked cover.
                startActivityForResult(new Intent(DubCompetitionModifyActivity.this, ImageGridActivity.class), 7);
                break;
            case R.id.ll_one_works:
                selectWorksOption(oneWorksLayout, twoWorksLayout);
                break;
            case R.id.ll_two_works:
                selectWorksOption(twoWorksLayout, oneWorksLayout);
                break;
            case R.id.tv_create://创建大赛
                // Runs the checks and, after confirmation, the update flow in submitForm.
                submitForm();
                break;
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            // The window token comes from the focused view, so with nothing focused the method
            // returns without hiding anything.
            if (getCurrentFocus() == null) {
                return;
            }
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 加载大赛详情
     */
    private void loadCompetitionDetail() {
        // The dialog is dismissed when the reply reaches messageHandler, or in the catch below if
        // building the request throws.
        showLoadingDialog(true, "加载中，请稍等!");

        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("competitionId", competitionId);
            String json = apiParams.toJson();
            // The reply is posted to messageHandler with what 2, which dismisses the dialog and
            // calls fillCompetitionInfo.
            HttpUtil.sendPostEncodeAndResultDecode(json, "https://api.backend.example/api/app/v1/dubCompetition/selectCompetitionById",
                    messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoadingDialog(false, "");
        }
    }

    /**
     * 填充大赛详情
     */
    private void fillCompetitionInfo(String result) {
        // Copies the loaded competition into the form. Missing keys fall back to the defaults
        // passed to get: dubCountLimit 1 and empty strings for the rest.
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            int dubCountLimit = (int) params.get("dubCountLimit", 1);
            String competitionName = (String) params.get("competitionName", "");
            // Keeps the server's relative path, so an unchanged cover is sent back as-is without a
            // new upload.
            posterPath = (String) params.get("posterPath", "");
            String sponsor = (String) params.get("sponsor", "");
            String competitionDesc = (String) params.get("competitionDesc", "");
            String competitionRule = (String) params.get("competitionRule", "");

            // A value other than 1 or 2 selects neither option, and submitForm then asks the user
            // to pick one.
            if (dubCountLimit == 1) {//一次作品
                selectWorksOption(oneWorksLayout, twoWorksLayout);
            } else if (dubCountLimit == 2) {//两次作品
                selectWorksOption(twoWorksLayout, oneWorksLayout);
            }

            competitionNameEdit.setText(competitionName);
            sponsorEdit.setText(sponsor);
            // setText fires the TextWatchers, so the length counters match the loaded description
            // and rule.
            descEdit.setText(competitionDesc);
            ruleEdit.setText(competitionRule);

            if (!TextUtils.isEmpty(posterPath)) {
                // posterPath is relative and is appended to the media host to build the display
                // URL; the add-cover prompt is then swapped for the change-cover label.
                GlobalUtil.imageLoad(coverImage, "https://media.backend.example" + posterPath);
                addCoverLayout.setVisibility(View.GONE);
                changeCoverText.setVisibility(View.VISIBLE);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            //弹出登录框
            new LoginPopupWindow(this).show(scrollView);
        } else {
            // For any other status only the server message is shown and the form stays empty.
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 表单提交
     */
    private void submitForm() {
        // A cover is required from either source: a newly picked local file or the existing remote
        // path.
        if (TextUtils.isEmpty(coverFilePath) && TextUtils.isEmpty(posterPath)) {
            ToastUtil.showToast("请上传大赛封面!");
            scrollView.scrollTo(0, 0);
            return;
        }
        String competitionName = competitionNameEdit.getText().toString().trim();
        // Lengths are measured after trimming, so the name must be 1 to 20 characters; e.g. a
        // 21-character name is rejected and focus moves to the field.
        if (TextUtils.isEmpty(competitionName) || competitionName.length() > 20) {
            ToastUtil.showToast("请填写大赛名称，20字以内");
            competitionNameEdit.requestFocus();
            return;
        }
        String sponsor = sponsorEdit.getText().toString().trim();
        if (TextUtils.isEmpty(sponsor)) {
            ToastUtil.showToast("请填写组织或单位名称");
            sponsorEdit.requestFocus();
            return;
        }
        String competitionDesc = descEdit.getText().toString().trim();
        // The description and the rule below each need at least 20 characters after trimming; e.g.
        // a 19-character entry is rejected and its field gets focus.
        if (TextUtils.isEmpty(competitionDesc) || competitionDesc.length() < 20) {
            ToastUtil.showToast("请填写介绍内容，至少20字");
            descEdit.requestFocus();
            return;
        }
        String competitionRule = ruleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(competitionRule) || competitionRule.length() < 20) {
            ToastUtil.showToast("请填写须知内容，至少20字");
            ruleEdit.requestFocus();
            return;
        }

        // Catches the case where the loaded dubCountLimit was neither 1 nor 2 and the user has not
        // picked an option.
        if (!oneWorksLayout.isSelected() && !twoWorksLayout.isSelected()) {
            ToastUtil.showToast("请选择参赛作品数量!");
            return;
        }

        // Nothing is sent until the user confirms; the positive button runs the lambda below.
        GeneralUtils.showToastDialog(DubCompetitionModifyActivity.this, "操作提示", "确定提交修改?", "再编辑一下",
                "确定", (di, which) -> {
                    di.dismiss();
                    //先上传封面
                    if (TextUtils.isEmpty(posterPath)) {
                        List<UploadFileInfo> list = new ArrayList<>();
                        list.add(new UploadFileInfo(MD5Util.getStringMD5(coverFilePath), coverFilePath));
                        uploadPoster(list);
                    } else {
                        //提交表单
                        submitCompetitionUpdate();
                    }

                });
    }

    /**
     * Uploads the cover list; success is forwarded to messageHandler as what 5 so the rest of the
     * flow runs on the handler's thread, while failure shows a toast and hides the dialog. Only
     * the list form of onSuccess is acted on.
     */
    private void uploadPoster(List<UploadFileInfo> list) {
        showLoadingDialog(true, "正在处理...");
        HttpUtil.sendFileByMoreToQCloud(list, new UploadCallback() {
            @Override
            public void onProgress(int progress, long currentSize, long totalSize) {

            }

            @Override
            public void onSuccess(List<UploadFileInfo> successList) {
                messageHandler.sendMessage(messageHandler.obtainMessage(5, successList));
            }

            @Override
            public void onFail() {
                ToastUtil.showToast("创建失败，请稍候重试~");
                showLoadingDialog(false, "");
            }

            @Override
            public void onSuccess(String fileName, String accessUrl) {

            }
        });
    }

    /**
     * 提交大赛修改表单
     */
    private void submitCompetitionUpdate() {
        // Reads the fields again at send time instead of reusing the values checked in submitForm;
        // the trimmed text is what gets saved.
        showLoadingDialog(true, "正在上传数据...");
        try {
            String competitionName = competitionNameEdit.getText().toString().trim();
            String sponsor = sponsorEdit.getText().toString().trim();
            String competitionDesc = descEdit.getText().toString().trim();
            String competitionRule = ruleEdit.getText().toString().trim();

            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", System.currentTimeMillis());
            params.put("competitionId", competitionId);

            params.put("competitionName", competitionName);
            // Either the unchanged remote path from the detail load or the URL set after a fresh
            // upload.
            params.put("posterPath", posterPath);
            params.put("sponsor", sponsor);
            params.put("competitionDesc", competitionDesc);
            params.put("competitionRule", competitionRule);

            //参赛数量 1:一次，2:两次
            params.put("dubCountLimit", twoWorksLayout.isSelected() ? 2 : 1);

            String jsonString = params.toJson();
            // The reply arrives as what 1, which dismisses the dialog and closes the page on
            // success.
            HttpUtil.sendPostEncode(jsonString, "https://api.backend.example/api/app/v1/dubCompetition/updateCompetition", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("上传数据:" + e.toString());
            showLoadingDialog(false, "");
            ToastUtil.show(DubCompetitionModifyActivity.this, "请求失败，请重试!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_CODE_ITEMS together with request code 7 is acted on. Any other result is
        // ignored.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null) {
                switch (requestCode) {
                    case 7:
                        // The picker returns its selection under "extra_result_items"; with the
                        // single-pick setup only the first item is used.
                        ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                        if (images == null || images.isEmpty()) {
                            return;
                        }
                        coverFilePath = images.get(0).path;

                        // Clearing posterPath after storing the new local path makes the next
                        // confirmed submit upload this file instead of reusing the old remote
                        // cover.
                        posterPath = "";

                        GlobalUtil.displayFromSDCard(coverImage, coverFilePath);
                        //显示修改封面字样并隐藏添加封面字样
                        addCoverLayout.setVisibility(View.GONE);
                        changeCoverText.setVisibility(View.VISIBLE);

                        //滚动到顶部
                        scrollView.scrollTo(0, 0);
                        break;
                }
            }
        }
    }


    /**
     * 显示上传数据的加载中对话框
     */
    private void showLoadingDialog(boolean isShow, String message) {
        // Does nothing once the activity is finishing, so late network replies do not touch the
        // dialog.
        if (isFinishing()) {
            return;
        }

        // The dialog is created lazily and reused; an empty message keeps the previous title, and
        // show is skipped while it is already visible.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(DubCompetitionModifyActivity.this, R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        //显示
        if (isShow) {
            if (!TextUtils.isEmpty(message)) {
                loadingDialog.setTitle(message);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * 加载界面传递过来的参数
     */
    private void loadIntentData() {
        if (getIntent() == null) {
            return;
        }
        // competitionId stays null when the extra is absent, and that null is then sent in both
        // requests.
        competitionId = getIntent().getStringExtra("competitionId");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //清空选择列表
        TaskSelectVideoUtil.videoList.clear();
        try {
            // Wipes the image loader's memory and disk caches when this page closes; any exception
            // is only printed.
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the page for the given competition; a null context does nothing.
     */
    public static void launch(Context context, String competitionId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DubCompetitionModifyActivity.class);
        intent.putExtra("competitionId", competitionId);
        context.startActivity(intent);
    }

}
