/*
 * Shows one dub work waiting for hot-list review and lets the reviewer approve or reject it.
 * onCreate reads the audit id and list position from the intent, covers the page with a loading
 * view and fetches the work. The handler routes each reply by message code to handleAuditInfo or
 * handleAuditResult on the main thread. A successful fetch fills the video and author views, and
 * only then wires the approve and reject buttons that lead to submitAudit. submitAudit stores the
 * chosen status and reason in fields that handleAuditResult reads when the reply arrives. A
 * successful result swaps the action bar for a result panel and posts a DubHotAuditEvent carrying
 * the position.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.DubHotAuditEvent;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperationSelectPopup;
import com.melnelix.peiyinkuang.view.rc_relativeLayout.RCRelativeLayout;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AuditDubWorksActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private NiceVideoPlayer videoPlayer;
    private TextView videoNameText;
    private ImageView coverImage;
    private ImageView playButton;
    private FrameLayout coverLayout;
    private RCRelativeLayout videoContainer;

    private CircleImageView headImage;
    private ImageView levelIcon;
    private FrameLayout headLayout;
    private TextView userNameText;
    private TextView signatureText;

    private TextView auditResultText;
    private TextView rejectDescText;
    private TextView dubDetailText;
    private TextView returnText;
    private LinearLayout auditReadyLayout;

    private TextView approvalText;
    private TextView rejectText;
    private TextView skipText;
    private LinearLayout auditLayout;

    /**
     * auditId comes from the intent and is sent with both the fetch and the submit request; dubId,
     * userId, videoName and filePath are only filled by a successful fetch and stay null before
     * it.
     */
    private String auditId;
    private String dubId;
    private String userId;
    private String videoName;
    private String filePath;
    private String rejectDesc;
    /**
     * auditStatus is 0 for approve and 1 for reject. submitAudit sets it before sending the
     * request, so handleAuditResult can pick the label and color when the reply comes back.
     */
    private int auditStatus;
    /**
     * dismissLoading nulls this once the view is removed. After a what -1 failure it stays in
     * place, so its reload listener can call loadAuditDub again.
     */
    private PageLoadingView loadingView;

    // 驳回理由下拉列表
    private List<String> rejectReasons;
    //当前审核的作品
    private int position=-1;

    /**
     * Codes 1 and 2 match the codes passed to HttpUtil by loadAuditDub and submitAudit. Code -1
     * hands arg1 and the loading view to NetRequestFailManager. Case 2 does not dismiss loading,
     * because the submit buttons are only wired after case 1 has already removed it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    dismissLoading();
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    dismissLoading();
                    String auditInfo = msg.obj.toString();
                    handleAuditInfo(auditInfo);
                    break;
                case 2:
                    String result = msg.obj.toString();
                    handleAuditResult(result);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_dub_works);
        auditId = getIntent().getStringExtra("auditId");
        position = getIntent().getIntExtra("position",-1);

        // initViews must run first: initListeners uses playButton and loadingView, and the reply
        // to loadAuditDub writes into the views.
        initViews();
        initListeners();
        loadAuditDub();
    }

    private void initViews() {

        videoPlayer = (NiceVideoPlayer) findViewById(R.id.nice_video_player);
        videoNameText = (TextView) findViewById(R.id.tv_video_name);
        coverImage = (ImageView) findViewById(R.id.iv_video_cover);
        playButton = (ImageView) findViewById(R.id.iv_play_video);
        coverLayout = (FrameLayout) findViewById(R.id.fl_video_cover);
        videoContainer = (RCRelativeLayout) findViewById(R.id.rl_video_p);

        headImage = (CircleImageView) findViewById(R.id.iv_head_pic);
        levelIcon = (ImageView) findViewById(R.id.iv_level);
        headLayout = (FrameLayout) findViewById(R.id.fl_head);
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        signatureText = (TextView) findViewById(R.id.tv_user_sign);

        auditResultText = (TextView) findViewById(R.id.tv_audit_result);
        rejectDescText = (TextView) findViewById(R.id.tv_reject_desc);
        dubDetailText = (TextView) findViewById(R.id.tv_dub_detail);
        returnText = (TextView) findViewById(R.id.tv_return);
        auditReadyLayout = (LinearLayout) findViewById(R.id.ll_audit_ready);

        approvalText = (TextView) findViewById(R.id.tv_approval);
        rejectText = (TextView) findViewById(R.id.tv_reject);
        skipText = (TextView) findViewById(R.id.tv_skip);
        auditLayout = (LinearLayout) findViewById(R.id.ll_audit);

        TextView titleText = (TextView) findViewById(R.id.titleTt);
        titleText.setText("审核作品");

        int screenWidth = ScreenUtils.getScreenWidth();
        // Example: a 1080 px screen at density 3 loses 114 px, giving videoWidth = 966, and the
        // container height is 966 / 1.8 = 536.
        int videoWidth = screenWidth - DensityUtil.dip2px(this, 38.0F);

        LayoutUtils.setLayoutHeight(videoContainer, (int) (videoWidth / 1.8));

        // The loading view is added on top of fl_parent, so it covers the page until
        // dismissLoading removes it.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout parentLayout = (FrameLayout) findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);
    }

    private void initListeners() {
        playButton.setOnClickListener(this);

        loadingView.setOnReLoadClickListener(() -> loadAuditDub());
    }

    /**
     * Fetches the pending work by auditId, and the decoded reply comes back to the handler as
     * message 1. An exception while building the request is only printed, which leaves the loading
     * view showing.
     */
    private void loadAuditDub() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("auditId", auditId);
            String url = "https://service.example/api/app/v1/vshowRim/selectUnauditHotDubByAuditId";
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), url, handler, 1,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交审核结果
     * @param reason 驳回原因，通过这里传空
     */
    private void submitAudit(String reason) {
        // The status and reason are also kept in fields before sending, because handleAuditResult
        // only reads the code and message from the reply. It labels the outcome from these fields.
        // For example, submitAudit(null) sends status 0 with no rejectDesc, while a reason picked
        // in the popup sends status 1 plus that text.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("auditId", auditId);
            if (TextUtils.isEmpty(reason)) {
                params.put("auditStatus", 0);
                auditStatus = 0;
            } else {
                params.put("auditStatus", 1);
                params.put("rejectDesc", reason);
                auditStatus = 1;
                rejectDesc = reason;
            }
            ToastUtil.showToast("正在请求，请稍后...");
            String url = "https://service.example/api/app/v1/vshowRim/userAuditHotDub";
            // Sent with sendPostEncode rather than the decoding variant used by the fetch; the
            // reply arrives as message 2.
            HttpUtil.sendPostEncode(params.buildParams(), url, handler, 2,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the fetch reply. On success it stores the ids and paths that onClick later uses and
     * loads the images. Only then does it attach the approve and reject listeners and show the
     * play button, so no audit can be submitted before the work has loaded. A permission error
     * code shows the login popup, and any other code shows the server message.
     */
    private void handleAuditInfo(String jsonStr) {
        ApiParams params = new ApiParams(jsonStr);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            videoName = (String) params.getValue("videoName", "");
            String userName = (String) params.getValue("userName", "");
            String sign = (String) params.getValue("signature", "");
            String coverPath = (String) params.getValue("coverPath", "");
            filePath = (String) params.getValue("filePath", "");
            dubId = params.getString("dubId", "");
            userId = params.getString("userId", "");
            String headPic = (String) params.getValue("headPicture", "");
            String levelIconUrl = (String) params.getValue("levelIcon", "");
            // The reason list from the reply is what the reject popup offers.
            rejectReasons = params.getList();

            // The server returns relative paths, so each one is prefixed with the file host before
            // loading; an empty path leaves only the host.
            headPic = "https://files.example" + headPic;
            GlobalUtil.imageLoadRoundPic(headImage, headPic);
            coverPath = "https://files.example" + coverPath;
            GlobalUtil.imageLoad(coverImage, coverPath);
            levelIconUrl = "https://files.example" + levelIconUrl;
            GlobalUtil.imageLoad(this.levelIcon, levelIconUrl);
            userNameText.setText(userName);
            signatureText.setText(sign);
            videoNameText.setText(videoName);

            auditLayout.setVisibility(View.VISIBLE);
            approvalText.setOnClickListener(this);
            rejectText.setOnClickListener(this);
            playButton.setVisibility(View.VISIBLE);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(AuditDubWorksActivity.this).show(auditLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * On success it hides the action bar and shows the result panel, labelled from auditStatus and
     * rejectDesc. It then attaches the detail, return and author listeners and posts the position
     * on EventBus. A permission error shows the login popup; other codes show the server message.
     */
    private void handleAuditResult(String jsonStr) {
        ApiParams params = new ApiParams(jsonStr);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            auditReadyLayout.setVisibility(View.VISIBLE);
            auditLayout.setVisibility(View.GONE);
            if (auditStatus == 0) {
                auditResultText.setText("通过");
                auditResultText.setTextColor(GeneralUtils.getColors(R.color.mainBlue));
            } else {
                auditResultText.setText("驳回");
                auditResultText.setTextColor(GeneralUtils.getColors(R.color.red_ff4954));
                // Only a rejection shows the reason line, formatted as the fixed prefix followed
                // by rejectDesc.
                rejectDescText.setText(String.format("驳回理由：%s", rejectDesc));
                rejectDescText.setVisibility(View.VISIBLE);
            }
            dubDetailText.setOnClickListener(this);
            returnText.setOnClickListener(this);
            headLayout.setOnClickListener(this);
            /*通过事件总线传递审核结果*/
            EventBus.getDefault().post(new DubHotAuditEvent(position));
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(AuditDubWorksActivity.this).show(auditReadyLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * Does nothing when context is null; otherwise it passes auditId and position as the extras
     * that onCreate reads.
     */
    public static void start(Context context, String auditId,int position) {
        if (context == null) return;
        Intent intent = new Intent(context, AuditDubWorksActivity.class);
        intent.putExtra("auditId", auditId);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    /**
     * Approval asks for confirmation first, then submits with a null reason; rejection goes
     * through the reason popup. tv_dub_detail, tv_return and fl_head only get listeners after a
     * successful result. The play button is visible only after a successful fetch, so dubId,
     * userId and filePath are filled by the time these are clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_approval:
                GeneralUtils.showToastDialog(this, "操作提示", "确认通过该作品热门申请?", "取消", "确认", (dialog, which) -> {
                    dialog.dismiss();
                    submitAudit(null);
                });
                break;
            case R.id.tv_reject:
                showRejectPopup();
                break;
            case R.id.tv_dub_detail:
                UserDubVideoDetailActivity.startDubDetail(this, dubId);
                break;
            case R.id.tv_return:
                finish();
                break;
            case R.id.iv_play_video:
                // MyApplication is asked to send its stop-play broadcasts before this player
                // starts.
                MyApplication.getInstance().sendStopPlayBroadcasts(this);
                String videoUrl = "https://files.example" + filePath;
                playVideo(videoUrl, videoName);
                break;
            case R.id.fl_head:
                OtherPeopleHomePageActivity.start(AuditDubWorksActivity.this, userId, SettingUtil.getUserId());
                break;
        }
    }

    /**
     * Hides the cover, sets up the IJK player with the URL rewritten by the app's video cache,
     * attaches a fresh controller with the title and starts playback. It does nothing once
     * onDestroy has released and nulled videoPlayer.
     */
    private void playVideo(String url, String title) {
        if (videoPlayer != null) {
            coverLayout.setVisibility(View.GONE);
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            url = MyApplication.getVideoCache(MyApplication.getAppContext()).getProxyUrl(url, true);
            videoPlayer.setUp(url, null);
            TxVideoPlayerController controller = new TxVideoPlayerController(this);
            controller.setTitle(title);
            controller.setDubbingPreView();
            videoPlayer.setController(controller);
            videoPlayer.start();
        }
    }

    /*页面弹窗，选择驳回的理由*/
    private void showRejectPopup() {
        OperationSelectPopup popup = new OperationSelectPopup(this, "请选择驳回理由", rejectReasons);
        // The chosen reason string goes straight to submitAudit; the index is not used.
        popup.setClickListener((reason, index) -> submitAudit(reason));
        popup.show(auditReadyLayout);
    }

    /**
     * 停止并移除加载视图
     */
    private void dismissLoading() {
        // A second call does nothing because loadingView is nulled after removal; onDestroy calls
        // this again after the handler may already have done so.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentLayout = (FrameLayout) findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    private void pauseVideo() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is paused whenever the activity stops.
        pauseVideo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
        // Releasing and then nulling the player turns any later playVideo or pauseVideo call into
        // a no-op.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }
}
