/*
 * Builds a personalised share page for one dub. It receives the dub's info through an intent
 * extra, fetches background templates and the dub's video path in parallel, and lets the user set
 * the blurred background from a template or from an image picked in the gallery. It then posts the
 * share along with a required introduction text. Network responses arrive on messageHandler, keyed
 * by message code, and are routed to the handle methods; the loading dialog stays up until both
 * the template and dub responses have been handled. templateId and selectedImagePath together
 * record which background is in force: a non-empty templateId means a template, an empty one means
 * the picked image.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.ImagePickerImageLoader;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.adapter.DubShareBgSelectAdapter;
import com.melnelix.peiyinkuang.show.model.DubShareInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetworkUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearHorizontalSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.BlurLayout;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ShareToMakeMoneyActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private DubShareBgSelectAdapter bgAdapter;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Set once the template response (code 1) has been handled. Together with dubLoaded it decides
     * when checkReady hides the loading dialog, and it stops the code-0 path from requesting
     * templates again.
     */
    private boolean templateLoaded;
    private boolean dubLoaded;
    /**
     * Id of the chosen background template. It is set to the first template on load, to the
     * clicked row on selection, and to empty when a gallery image is picked, which makes the share
     * button compress and upload that image instead.
     */
    private String templateId;
    /**
     * Status label inside the adapter's footer item; shown while a gallery image is the background
     * and hidden when a template is selected.
     */
    private View stateView;
    /**
     * Local path of the last image picked from the gallery, read only by compressAndUpload.
     */
    private String selectedImagePath;

    private ImageView backgroundImage;
    private BlurLayout blurLayout;
    private TextView videoNameText;
    private NiceVideoPlayer videoPlayer;
    private ImageView coverImage;
    private FrameLayout coverLayout;
    private EditText descriptionEdit;
    private LinearLayout shareLayout;

    /**
     * Built during construction, so it is bound to the main thread's looper. Codes 1, 2 and 3
     * carry the template, dub and share responses; codes 0 and -1 re-request whichever load has
     * not yet been handled.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code -1 re-requests the dub only while its response has not yet been handled.
                case -1: {
                    if (!dubLoaded) {
                        loadUserDub();
                    }
                    break;
                }
                // Code 0 shows a network error toast and re-requests templates if they have not
                // arrived; the dub flag is not checked here.
                case 0: {
                    ToastUtil.showToast(R.string.network_error);
                    if (!templateLoaded) {
                        loadTemplates();
                    }
                    break;
                }
                case 1: {
                    // The flag is set before parsing, so even a failed or empty template response
                    // counts as loaded and lets the dialog close.
                    templateLoaded = true;
                    String json = msg.obj.toString();
                    handleTemplates(json);
                    checkReady();
                    break;
                }
                case 2: {
                    dubLoaded = true;
                    String json = msg.obj.toString();
                    handleVideoPath(json);
                    checkReady();
                    break;
                }
                case 3: {
                    String json = msg.obj.toString();
                    handleShareResult(json);
                    break;
                }
            }
        }
    };
    private DubShareInfo shareInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_make_money);
        readIntent();
        // readIntent has already finished the activity when the info is missing
        if (shareInfo == null) {
            return;
        }
        // Views are bound before the requests go out because the response handlers write into
        // them. The code does not assume which response returns first, since checkReady waits for
        // both.
        initViews();
        bindClicks();
        loadTemplates();
        loadUserDub();
    }

    private void initViews() {
        blurLayout = findViewById(R.id.blurLayout);
        backgroundImage = findViewById(R.id.iv_bg);
        videoNameText = findViewById(R.id.tv_video_name);
        videoPlayer = findViewById(R.id.nice_video_player);
        coverImage = findViewById(R.id.iv_video_cover);
        coverLayout = findViewById(R.id.fl_video_cover);
        descriptionEdit = findViewById(R.id.edt_dec);
        recyclerView = findViewById(R.id.rcv);
        shareLayout = findViewById(R.id.ll_share);
        ((TextView) findViewById(R.id.titleTt)).setText("个性化分享页");
        // The dialog opened here is closed only by checkReady, once both responses are handled, or
        // in onDestroy.
        showLoading();
        // Cover and video paths from DubShareInfo are relative, so the media host is prepended
        // here and wherever they are used.
        GlobalUtil.imageLoadNoDefault(coverImage, "https://media.site.example" + shareInfo.getCoverPath());
        videoNameText.setText(shareInfo.getVideoName());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).
                setSupportsChangeAnimations(false);
        // The share button takes two thirds of the screen width, for example 1080 px / 1.5 = 720
        // px.
        LayoutUtils.setLayoutWidth(shareLayout, (int) (ScreenUtils.getScreenWidth() / 1.5));
    }

    private void bindClicks() {
        coverLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
    }

    /**
     * Requests the first page of up to 15 templates; the response comes back on messageHandler as
     * code 1.
     */
    private void loadTemplates() {
        ApiParams params;
        try {
            params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putPageParam("pageno", 1);
            params.putPageParam("pagerows", 15);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/setting/getShareDubTemplate",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the dub's details by user id and dub id. The response arrives as code 2 and
     * supplies the video path played from the cover.
     */
    private void loadUserDub() {
        ApiParams params;
        try {
            params = new ApiParams();
            params.put("userId", SettingUtil.getUserInfo(this).getUserId());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("dubId", shareInfo.getDubId());
            params.put("templateId",shareInfo.getDubId());
            HttpUtil.sendPost(params.buildParams(), "https://api.service.example/api/app/v1/vshow/searchUserDub",
                    messageHandler, 2,true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the share with the introduction text. A null image sends a plain encoded request that
     * includes templateId when it is set. Otherwise the compressed image file is uploaded and no
     * templateId is sent. Either way the result arrives as code 3.
     */
    private void uploadShare(File img) {
        ApiParams params;
        try {
            params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("dubId", shareInfo.getDubId());
            params.put("remark", descriptionEdit.getText().toString());
            if(img==null) {
                if (!TextUtils.isEmpty(templateId)) {
                    params.put("templateId", templateId);
                }
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/v1/vshow/v1/insertShareDub",
                        messageHandler, 3, getRequestTag());
            }else{
                HttpUtil.sendFileEncode(params.buildParams(), "https://api.service.example/api/app/v1/vshow/v1/insertShareDub", img,
                        messageHandler, 3, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the first entry becomes the default background and templateId, with missing
     * fields read as empty strings.
     */
    private void handleTemplates(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> dataList = params.getList();
            // A null list leaves the adapter and background untouched, while an empty list still
            // reaches the adapter below.
            if (dataList == null) {
                return;
            }
            if (!dataList.isEmpty()) {
                Map<String, Object> map = dataList.get(0);
                String imageUrl = map.get("templatePath") == null
                        ? "" : map.get("templatePath").toString();
                templateId = map.get("templateId") == null
                        ? "" : map.get("templateId").toString();
                GlobalUtil.imageLoadNoDefault(backgroundImage, "https://media.site.example" + imageUrl);
                blurLayout.updateFrame();
            }
            // The adapter, footer and RecyclerView setup happen only on the first successful
            // response. Later responses just replace the data, so the item decoration is not added
            // twice.
            if (bgAdapter == null) {
                bgAdapter = new DubShareBgSelectAdapter(this, dataList);
                bgAdapter.setOnItemSelectListener((s, i) -> onBgSelected(s, i));
                // The footer item opens the gallery picker; its tv_state label marks when a picked
                // image is in use.
                View view = View.inflate(this, R.layout.item_share_diy_bg_select,
                        null);
                stateView = view.findViewById(R.id.tv_state);
                view.setOnClickListener(this::onPickClick);
                bgAdapter.setFoot(view);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(this,
                        LinearLayoutManager.HORIZONTAL, false));
                recyclerView.addItemDecoration(new LinearHorizontalSpacingItemDecoration(
                        DensityUtil.dip2px(this, 14f), true, false));
                recyclerView.setAdapter(bgAdapter);
            } else {
                bgAdapter.setmData(dataList);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * Called from the adapter with the clicked row's path and position. The id is read from the
     * adapter's data at that position, so it must line up with the list passed to the adapter.
     */
    private void onBgSelected(String templatePath, int position) {
        // Hiding the footer label signals that a template, not a picked image, is now in force.
        stateView.setVisibility(View.GONE);
        GlobalUtil.imageLoadNoDefault(backgroundImage, "https://media.site.example" + templatePath);
        Map<String, Object> map = bgAdapter.getData().get(position);
        templateId = map.get("templateId") == null
                ? "" : map.get("templateId").toString();
        blurLayout.updateFrame();
    }

    private void onPickClick(View view) {
        openImagePicker();
    }

    /**
     * Limits the picker to a single image and waits for the result under request code 7, which
     * onActivityResult checks.
     */
    private void openImagePicker() {
        configImagePicker();
        ImagePicker.getInstance()
                .setSelectLimit(1);
        Intent intent = new Intent(this, ImageGridActivity.class);
        startActivityForResult(intent, 7);
    }

    private void configImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerImageLoader());
        imagePicker.setMultiMode(false);
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(false);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == 7) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.
                        getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if(images==null||images.isEmpty()){return;}
                // A picked image replaces any template. The selection is cleared, the footer label
                // is shown and templateId is emptied, so sharing takes the upload path.
                bgAdapter.clearSelection();
                stateView.setVisibility(View.VISIBLE);
                String path = images.get(0).path;
                selectedImagePath = path;
                GlobalUtil.displayFromSDCard(backgroundImage, path);
                templateId="";
                blurLayout.updateFrame();
            }
        }
    }

    /**
     * Stores the dub's video path in shareInfo so a later tap on the cover can play it; a missing
     * path is stored as empty.
     */
    private void handleVideoPath(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String path = params.get("videoPath") == null ? "" : params.get("videoPath").toString();
            shareInfo.setVideoPath(path);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * Opens the share sheet only when the server returns a non-empty shareId. The shared link is
     * built from that id and the thumbnail from the dub's cover.
     */
    private void handleShareResult(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String shareId = (String) params.getOrDefault("shareId", "");
            if (TextUtils.isEmpty(shareId)) {
                ToastUtil.showToast("分享失败!");
            } else {
                ShareSdkUtil.showShare(this, null, false,
                        "这个APP很不错！用手机给电影和动漫配音！你也来试试吧",
                        "我的配音作品，给个赞呗~",
                        "https://site.example/vshow/dub/shareDub/" + shareId,
                        "https://media.site.example" + shareInfo.getCoverPath(),
                        "","");
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_video_cover: {
                // Tapping the cover plays the video from the path filled in by the dub response
                // and hides the cover over it.
                playVideo("https://media.site.example" + shareInfo.getVideoPath());
                coverLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.ll_share: {
                // An empty introduction blocks sharing and moves focus to the text field.
                if (TextUtils.isEmpty(descriptionEdit.getText().toString())) {
                    ToastUtil.showToast("请填写个性介绍语!");
                    descriptionEdit.requestFocus();
                } else {
                    // A chosen template is shared directly, a picked image is compressed and uploaded
                    if (!TextUtils.isEmpty(templateId)) {
                        uploadShare(null);
                    } else {
                        compressAndUpload();
                    }
                }
                break;
            }
        }
    }

    /**
     * Compresses the picked image into the temp directory before upload. Success hands the output
     * file to uploadShare, while failure only shows a toast asking for another image.
     */
    private void compressAndUpload() {
        Luban.with(this)
                .load(selectedImagePath)
                .ignoreBy(3 * 1024)
                .setTargetDir(getTempDir())
                .filter(path -> isNotGif(path))
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onSuccess(File file) {
                        uploadShare(file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.showToast("图片无法使用，请重新选择!");
                    }

                    @Override
                    public void onStart() {

                    }
                })
                .launch();
    }

    /**
     * Case-insensitive extension check. "clip.GIF" lowercases to "clip.gif" and returns false,
     * "a.jpg" returns true, and an empty or null path returns false.
     */
    private static boolean isNotGif(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        } else {
            return !s.toLowerCase().endsWith(".gif");
        }
    }

    /**
     * Makes sure the temp directory exists before Luban writes into it.
     */
    private String getTempDir() {
        String path = GlobalUtil.TEMP_PATH;
        FileUtil.createOrExistsDir(path);
        return path;
    }

    /**
     * Reads the DubShareInfo stored under "info" by start. A missing intent or extra finishes the
     * activity and leaves shareInfo null, so onCreate stops early.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            ToastUtil.showToast("加载异常!");
            finish();
            return;
        }
        shareInfo = intent.getParcelableExtra("info");
        if (shareInfo == null) {
            ToastUtil.showToast("加载异常!");
            finish();
        }
    }

    /**
     * A null context is ignored. The info travels as a Parcelable extra under the key readIntent
     * expects.
     */
    public static void start(Context context, DubShareInfo dubShareInfo) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShareToMakeMoneyActivity.class);
        intent.putExtra("info", dubShareInfo);
        context.startActivity(intent);
    }

    // Hides the loading dialog once both the templates and the dub have loaded
    private void checkReady() {
        if (this.templateLoaded && this.dubLoaded) {
            this.hideLoading();
        }
    }

    /**
     * Each call sets up the player afresh with the IJK engine and a simple-mode controller, then
     * starts at once. On a non-Wi-Fi connection it also warns that mobile data is in use.
     */
    private void playVideo(String url) {
        if (videoPlayer != null) {
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            videoPlayer.setUp(url, null);
            TxVideoPlayerController controller = new TxVideoPlayerController(this);
            controller.setSimplePlayMode();
            videoPlayer.setController(controller);
            videoPlayer.start();
            if (!NetworkUtils.isWifiConnected(MyApplication.getAppContext())) {
                ToastUtil.show(this, "当前处于移动网络!");
            }
        }
    }

    /**
     * The dialog is built once and reused, and show is skipped while it is already visible.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载数据...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops playback when the page leaves the foreground.
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The blur runs only between onStart and onStop, so it is not updated while the page is
        // hidden.
        blurLayout.startBlur();
    }

    @Override
    protected void onStop() {
        blurLayout.pauseBlur();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        if (videoPlayer != null) {
            // Nulling the field after release makes onPause and playVideo skip the player.
            videoPlayer.release();
            videoPlayer = null;
        }
        // Pending messages are dropped so a late network response does not reach the handlers
        // after the activity is gone.
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
            messageHandler.removeCallbacksAndMessages(null);
        }
    }
}
