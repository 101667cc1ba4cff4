/*
 * Shows the award certificate for one dub entry. onCreate reads the dubId extra, covers the
 * content with a loading view and posts a request whose reply arrives on messageHandler. A reply
 * carrying a prize fills the ElectronicCertificateView and removes the loading view; an empty
 * prize disables saving and turns the loading view into a no-award message. The save button checks
 * storage permission, then renders the certificate view to a JPEG under the download path, and
 * does not overwrite a non-empty file that already exists.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.BitmapUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.ElectronicCertificateView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;

public class CompetitionWorkAwardDetailActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private String dubId;
    private PageLoadingView loadingView;
    private FrameLayout contentLayout;
    private ElectronicCertificateView certificateView;
    private String competitionName;
    private String awardName;
    private TextView saveButton;

    /**
     * What 1 carries is the response text, because requestAwardInfo passes 1 as its message code;
     * 0 shows a network-error toast, and -1 hands the loading view and arg1 to
     * NetRequestFailManager.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleResponse(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case -1:
                    new NetRequestFailManager(loadingView,msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_work_award_detail);
        dubId = getIntent().getStringExtra("dubId");
        initViews();
        initListeners();
        requestAwardInfo();
    }

    private void initViews() {
        certificateView = findViewById(R.id.v_medal);
        contentLayout = findViewById(R.id.fl_parent);
        saveButton = findViewById(R.id.tv_save_medal);

        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        contentLayout.addView(loadingView);

        TextView tvTitle = findViewById(R.id.titleTt);
        tvTitle.setText("奖状详情");

        // The certificate's height is set to the screen width minus 38dp; on a 1080px-wide screen
        // at density 3 that is 1080 - 114 = 966px.
        int width = ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 38.0f);
        LayoutUtils.setLayoutHeight(certificateView, width);
    }

    private void initListeners() {
        saveButton.setOnClickListener(this);
        // Reload repeats the same request, and its result goes through handleResponse again.
        loadingView.setOnReLoadClickListener(() -> requestAwardInfo());
    }

    private void requestAwardInfo() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("dubId", dubId);
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.service.example/api/app/v1/dubCompetition/getWinnerInfo",
                    messageHandler, 1, true, getRequestTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String userName = (String) params.get("userName", "");
            competitionName = (String) params.get("competitionName", "");
            String sponsor = (String) params.get("sponsor", "");
            awardName = (String) params.get("prizeAwarded", "");
            // With no prize the loading view is kept and shows the no-content message, and
            // saveAwardImage also returns early because awardName is empty.
            if(TextUtils.isEmpty(awardName)){
                saveButton.setEnabled(false);
                if (loadingView != null) {
                    loadingView.showNoContentView(true, -1, "很遗憾，未获奖!");
                }
            }else {
                certificateView.setData(userName, competitionName, awardName, sponsor);
                dismissLoading();
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // A permission-error status shows a login popup anchored on the save button and clears
            // the loading view.
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(saveButton);
            dismissLoading();
        } else {
            ToastUtil.showLongToast(params.getMessage());
            dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_save_medal) {
            checkPermissionAndSave();
        }
    }

    private void checkPermissionAndSave() {
        // When the permission is already held the call returns true and saving happens at once;
        // otherwise the callback saves on grant or explains the need on denial.
        if (GeneralUtils.applyExternalStoragePower(this, "需要授权存储空间权限，以存放下载的奖状。",new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                saveAwardImage();
            }

            @Override
            public void onDenied() {
                GeneralUtils.showPermissionDialog(CompetitionWorkAwardDetailActivity.this,"需要授权存储空间权限，以存放下载的奖状。");
            }
        })) {
            saveAwardImage();
        }
    }

    private void saveAwardImage() {
        if (TextUtils.isEmpty(awardName)) {
            return;
        }
        File fileDir = new File(GlobalUtil.DUB_DOWNLOAD_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The file name joins the competition and award names, for example "Cup_Gold.jpg", so the
        // same award always maps to the same file.
        File file = new File(GlobalUtil.DUB_DOWNLOAD_PATH, competitionName + "_" + awardName + ".jpg");
        // An existing non-empty file is reported with its path instead of being written again.
        if (file.exists() && file.length() > 0) {
            ToastUtil.showLongToast("该奖状已保存,路径:" + file.getAbsolutePath());
            return;
        }
        // The certificate is captured exactly as the view currently draws it.
        Bitmap bitmap = BitmapUtil.getViewBitmap(certificateView);
        boolean isSuccess = BitmapUtil.savePictureByBitmap(bitmap, file);
        if (isSuccess) {
            ToastUtil.showLongToast("奖状已保存到相册，路径:" + file.getAbsolutePath());
            // The media update runs only after a successful write.
            GeneralUtils.updateMedia(file);
        } else {
            ToastUtil.showToast("奖状保存失败，稍后请重试!");
        }
    }

    /**
     * After the first call the field is null, so later calls, including the one in onDestroy, do
     * nothing.
     */
    private void dismissLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            contentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    public static void start(Context context, String dubId) {
        if (context == null) return;
        Intent starter = new Intent(context, CompetitionWorkAwardDetailActivity.class);
        starter.putExtra("dubId", dubId);
        context.startActivity(starter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }
}
