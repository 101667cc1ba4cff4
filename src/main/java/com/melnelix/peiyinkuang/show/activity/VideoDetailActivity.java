/*
 * Shows the detail page for one video, whose id comes from the launching intent, and lets the user
 * play it, collect it, share it, edit its dubbing roles and start dubbing. initView builds a fresh
 * layout and sends two POST requests, one for the detail and one for related videos. Their replies
 * and those of later requests come back through messageHandler, which routes each by its message
 * code to a handle…Response method that fills the views. videoId, videoDetailInfo, joinIden and
 * videoPlayer are shared across these steps. Picking a related video, receiving a new intent or a
 * successful role-sex change each release the player and rerun initView for the current videoId.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.elective.model.Notice;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailMoreVideoAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailRulerEdtRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoRankRcvAdapter;
import com.melnelix.peiyinkuang.show.model.VideoDetailInfo;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearHorizontalSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.MarqueeAdvView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.DubRuleSexSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoRuleTimbreEdtPopupWind;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 视频详情
 */
public class VideoDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound in bindViews. rankMoreView opens the full ranking, and listenerView is looked up but
     * not otherwise used here.
     */
    private TextView
            watchCountView, levelView, jumpView, collectTextView, //显示观看数量,显示难度等级,跳转,收藏
            descView, ownerView, videoNameView,listenerView,                 //视频简介（收起/展开），视频名称
            rankMoreView;   //全部排名

    /**
     * rulerLayout gets one inflated row per rule in showRules, and parentLayout is the tap target
     * that swaps descView and ownerView.
     */
    private LinearLayout
            shareLayout, collectLayout,      //分享，收藏
            rankLayout, moreVideoLayout, parentLayout, rulerLayout,
            materialLayout;    //素材布局
    /**
     * videoId selects the video for every request and changes on a related-video click or a new
     * intent. joinIden comes from the detail reply: "0" shows the rule tag and the combine prompt,
     * and any other value allows long-press sex editing on rules without timbres.
     */
    private String videoId, joinIden;

    /**
     * Null after onDestroy, onNewIntent or a sex-modify reload until bindViews rebinds it from the
     * new layout, so every use checks for null.
     */
    private NiceVideoPlayer videoPlayer;

    /**
     * Created in bindViews and set to null by hideLoading, so it exists only while a detail load
     * is pending.
     */
    private PageLoadingView loadingView;

    private CircleImageView userHeadView;
    private TextView userNameView;
    private ImageView coverView, collectIconView,lockView,showDetailArrow;
    /**
     * videoContainer is sized to 16:9 in bindViews and handed to the timbre edit popup;
     * videoCoverLayout hides once playback starts.
     */
    private FrameLayout videoContainer,videoCoverLayout;
    /**
     * Stays null unless the detail reply carries a non-empty "advs" list; the lifecycle methods
     * and the fl_adv click all check for this.
     */
    private MarqueeAdvView advView;
    private ImageView returnTopView;

    private RecyclerView
            rankRecyclerView,//排行
            moreVideoRecyclerView;

    /**
     * Null until the first successful detail reply, after which it is updated in place on each
     * reload. onClick and the share dialog dereference it, which is why their listeners are bound
     * only after that reply.
     */
    private VideoDetailInfo videoDetailInfo;

    /**
     * 是否来自于推送
     */
    private boolean isFromPush;

    /**
     * Kept only so onDestroy can dismiss the popup if it is still showing.
     */
    private VideoRuleTimbreEdtPopupWind timbreEditPopup;

    /**
     * readIntent must run before initView because both requests in initView send videoId. The
     * translucent status bar is also why bindViews pushes the return button down by the status bar
     * height.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this, true);
        this.readIntent();
        this.initView();
    }

    /**
     * Runs again on every reload. setContentView replaces the whole view tree, so bindViews
     * rebinds every field, ViewStubs can be inflated again and rule rows start from an empty
     * rulerLayout instead of piling up.
     */
    private void initView() {
        setContentView(R.layout.activity_video_detail);
        this.bindViews();
        this.requestVideoDetail();
        this.requestLikeVideo();
    }

    /**
     * A missing "video_id" extra leaves videoId null, and a missing "IS_PUSH" extra counts as not
     * from a push. On a new intent this runs after setIntent, so it reads the new extras.
     */
    private void readIntent() {
        Intent intent = getIntent();
        this.videoId = intent.getStringExtra("video_id");
        this.isFromPush = intent.getBooleanExtra("IS_PUSH", false);
    }

    /**
     * Sets up a fresh loading overlay on top of fl_parent, binds the view fields and wires only
     * the listeners that need no detail data; the remaining ones wait for bindClickListeners.
     */
    private void bindViews() {

        this.loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);

        this.videoNameView = findViewById(R.id.tv_video_name);
        lockView = findViewById(R.id.iv_video_lock);
        this.watchCountView = findViewById(R.id.tv_video_watch);
        videoCoverLayout = findViewById(R.id.fl_video_cover);
        this.levelView = findViewById(R.id.tv_level);
        this.shareLayout = findViewById(R.id.ll_share);
        this.collectLayout = findViewById(R.id.ll_collect);
        collectIconView = findViewById(R.id.iv_collect);
        collectTextView = findViewById(R.id.tv_collect);

        coverView = findViewById(R.id.iv_video_cover);
        materialLayout = findViewById(R.id.ll_material);

        userHeadView = findViewById(R.id.iv_user_head);
        userNameView = findViewById(R.id.tv_user_name);

        this.rankLayout = findViewById(R.id.ll_rank);
        this.rankRecyclerView = findViewById(R.id.rcv_rank);

        this.moreVideoLayout = findViewById(R.id.ll_more_video);
        this.moreVideoRecyclerView = findViewById(R.id.rcv_more_video_content);

        this.jumpView = findViewById(R.id.tv_jump);

        rankMoreView = findViewById(R.id.tv_rank_more);

        showDetailArrow = findViewById(R.id.iv_show_detail);
        descView = findViewById(R.id.tv_desc);
        ownerView = findViewById(R.id.tv_owner);
        listenerView = findViewById(R.id.tv_listener);

        parentLayout = findViewById(R.id.ll_parent);

        this.rulerLayout = findViewById(R.id.ll_ruler);

        this.videoPlayer = findViewById(R.id.nice_video_player);

        returnTopView = findViewById(R.id.iv_return_top);
        returnTopView.setVisibility(View.VISIBLE);

        videoContainer = findViewById(R.id.fl_video);

        int statusBarHeight = DensityUtil.getStatusBarHeight(this);
        // The video area gets a 16:9 height from integer math on the screen width. For example, a
        // width of 1080 gives 1080 / 16 = 67, and 67 * 9 = 603.
        LayoutUtils.setLayoutParams(videoContainer, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenWidth() / 16 * 9);

        // On KITKAT and later the status bar is translucent, so the return button is placed 10dp
        // from the left and 10dp below the status bar instead of under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) returnTopView.getLayoutParams();
            int margins = DensityUtil.dip2px(this, 10);
            params.setMargins(margins, statusBarHeight + margins, 0, 0);
            returnTopView.setLayoutParams(params);
        }

        // The reload action only repeats the detail request; the related-videos request is not
        // sent again.
        loadingView.setOnReLoadClickListener(() -> requestVideoDetail());

        returnTopView.setOnClickListener(v -> {
            this.onReturnTopClick(v);
        });

        videoNameView.setOnLongClickListener(v -> {
            return this.copyVideoName(v);
        });
    }

    private void onReturnTopClick(View v) {
        this.exitPage();
    }

    /**
     * Copies the name only once a detail reply has filled videoDetailInfo with a non-empty name.
     * Returning false means the long click is not consumed.
     */
    private boolean copyVideoName(View v) {
        if (videoDetailInfo != null && !TextUtils.isEmpty(videoDetailInfo.getVideoName())) {
            GeneralUtils.copyContent(this, videoDetailInfo.getVideoName(), "已复制");
        }
        return false;
    }

    /**
     * The cover layout is hidden before setup so the player surface shows. A controller is built
     * for each call, and on KITKAT and later it gets the status bar height, matching the
     * translucent status bar set in onCreate.
     */
    private void playVideo(String url, String title) {
        if (videoPlayer != null) {
            videoCoverLayout.setVisibility(View.GONE);
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            // The player is given the URL returned by the cache's getProxyUrl(url, true), not the raw url.
            String proxyUrl = MyApplication.getVideoCache(MyApplication.getAppContext()).getProxyUrl(url, true);
            videoPlayer.setUp(proxyUrl, null);
            TxVideoPlayerController controller;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                controller = new TxVideoPlayerController(this, DensityUtil.getStatusBarHeight(this));
            } else {
                controller = new TxVideoPlayerController(this);
            }
            controller.setTitle(title);
            controller.setClickListener(new TxVideoPlayerController.OnPlayerListener() {
                @Override
                public void recommend() {

                }

                @Override
                public void backActivity() {
                    exitPage();
                }

                @Override
                public void share() {
                    // Called with no platform, so the share dialog shows its own platform choice.
                    VideoDetailActivity.this.showShareDialog(VideoDetailActivity.this, null, false);
                }

                @Override
                public void downLoad() {

                }
            });
            videoPlayer.setController(controller);
            // The player's back button routes through exitPage, so it first leaves fullscreen or
            // tiny-window mode the same way the system back key does.
            videoPlayer.start();
        }
    }

    /**
     * Message code 1 routes the reply to handleDetailResponse. If building the parameters throws,
     * the error is only printed and no request is sent.
     */
    private void requestVideoDetail() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", this.videoId);
            HttpUtil.sendPostEncode(params.build(), "https://api.videoshow.example/api/app/v1/vshow/selectVideoById",
                    this.messageHandler, 1, true, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求更多相关视频
     */
    private void requestLikeVideo() {
        // Unlike the detail request, the token is added only when the user has one, so anonymous
        // users still get related videos. The reply arrives as code 3.
        ApiParams params = new ApiParams();
        String userToken = SettingUtil.getUserToken();
        try {
            if (!TextUtils.isEmpty(userToken)) {
                params.put("token", userToken);
            }
            params.put("videoId", videoId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.build(), "https://api.videoshow.example/api/app/v1/vshow/likeVideo",
                    this.messageHandler, 3, false, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求视频激活
     */
    private void requestActivateVideo() {
        // Called from the dubbing button when the video needs points to unlock and is not yet
        // activated. The reply arrives as code 4, handled in handleActivateResponse.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", this.videoId);
            HttpUtil.sendPostEncode(params.build(), "https://api.videoshow.example/api/app/v1/vshow/videoActivate",
                    this.messageHandler, 4, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, so every handler below may touch views directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 to 5 match the codes passed to sendPostEncode by the five request methods.
            // Code 0 shows a generic network error, and -1 hands msg.arg1 and the loading view to
            // NetRequestFailManager.
            switch (msg.what) {
                case 1:
                    handleDetailResponse(msg.obj.toString());
                    break;
                case 2:
                    handleCollectResponse(msg.obj.toString());
                    break;
                case 3:
                    handleMoreVideosResponse(msg.obj.toString());
                    break;
                case 4:
                    handleActivateResponse(msg.obj.toString());
                    break;
                case 5:
                    handleSexModifyResponse(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    /**
     * Removing the overlay and setting the field to null makes a second call do nothing. A reload
     * shows a new overlay because bindViews creates one.
     */
    private void hideLoading() {
        if (this.loadingView != null) {
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    /**
     * detail接口请求回调
     *
     * @param response
     */
    private void handleDetailResponse(String response) {
        // The overlay is removed before the code is checked, so it never stays up after a reply.
        // Any code other than "0000" shows the server message and closes the page.
        this.hideLoading();
        ApiParams params = new ApiParams(response);
        if ("0000".equals(params.getCode())) {
            String playCount = (String) params.getOrDefault("playCount", "");
            String coverPath = (String) params.getOrDefault("coverPath", "");           //封面
            String videoName = (String) params.getOrDefault("videoName", "");       //视频名称
            joinIden = (String) params.getOrDefault("joinIden", "");
            String level = (String) params.getOrDefault("difficultyLevel", "");     //难度
            String videoDesc = (String) params.getOrDefault("videoDesc", "");  //简介
            String setId = (String) params.getOrDefault("setId", "");
            List sales = (List) params.get("sales");
            String collectId = (String) params.getOrDefault("collectId", "-1");       //收藏id，若为-1则代表没有收藏
            int diffLevel = Integer.parseInt(level);
            String videoOwner = (String) params.getOrDefault("videoOwner", "");         //上传者

            String userName = (String) params.getOrDefault("userName", "");           //个人昵称
            String headPic = (String) params.getOrDefault("headPicture", "");           //头像

            String videoPath = (String) params.getOrDefault("videoPath", "");      //视频地址

            String openListen = (String) params.getOrDefault("openListen", "");
            String openDub = (String) params.getOrDefault("openDub", "");

            String integralActivate = (String) params.getOrDefault("integralActivate", "1");    //视频是否需要积分解锁 0是
            String isActivate = (String) params.getOrDefault("isActivate", "1");        //是否已激活  1否 0是

            // Reused rather than replaced on reloads, so other code holding this reference sees
            // the new video's values.
            if (null == this.videoDetailInfo) {
                this.videoDetailInfo = new VideoDetailInfo(videoId, setId, videoName, coverPath, videoDesc, videoPath,
                        openListen, openDub);
            } else {
                this.videoDetailInfo.setVideoDetailInfo(videoId, setId, videoName, coverPath, videoDesc, videoPath,
                        openListen, openDub);
            }
            this.videoDetailInfo.setIntegralActivate(integralActivate);
            this.videoDetailInfo.setIsActivate(isActivate);

            // The label text doubles as the collect state: handleCollectResponse reads "收藏" or
            // "已收藏" back to decide which way to toggle, so these strings must stay in step with
            // that method.
            if ("-1".equals(collectId)) {
                collectTextView.setText("收藏");
                collectIconView.setSelected(false);
                collectTextView.setSelected(false);
            } else {
                collectTextView.setText("已收藏");
                collectIconView.setSelected(true);
                collectTextView.setSelected(true);
            }

            // coverPath is a path on the media host, so it is appended to the host to form the
            // full image address; showShareDialog builds its image address the same way.
            String url = "https://media.videoshow.example" + coverPath;
            GlobalUtil.imageLoad(coverView, url);

            // For owner X and description Y this gives "X\n视频简介：Y"; with no owner it is just
            // "视频简介：Y".
            descView.setText(
                    (TextUtils.isEmpty(videoOwner) ? "" : videoOwner + "\n") +
                            "视频简介：" + videoDesc
            );

            // Gets the same string as descView. The ll_parent branch of onClick swaps which of the
            // two views is visible and flips the arrow.
            ownerView.setText(
                    (TextUtils.isEmpty(videoOwner) ? "" : videoOwner + "\n") +
                            "视频简介：" + videoDesc
            );

            videoNameView.setText(videoName);
            watchCountView.setText(String.format("%s", playCount));
            findViewById(R.id.imageView4).setVisibility(View.VISIBLE);

            // The uploader block appears only when both the nickname and the avatar path are
            // present.
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(headPic)) {
                userNameView.setText(userName);
                userHeadView.setBorderWidth(0);
                GlobalUtil.imageLoad(userHeadView, "https://media.videoshow.example" + headPic);
                materialLayout.setVisibility(View.VISIBLE);
            }

            // The lock icon shows only for videos that need points. activateText is saved here
            // because the dubbing button shows it later in its unlock confirmation dialog.
            if ("0".equals(integralActivate)) {    //0 需要积分解锁
                if ("0".equals(isActivate)) {    //0 已激活 1 未激活
                    lockView.setImageResource(R.mipmap.icon_video_detail_unlock);
                } else {
                    lockView.setImageResource(R.mipmap.icon_video_detail_lock);
                }
                String activateText = (String) params.getOrDefault("activateText", "");
                videoDetailInfo.setActivateText(activateText);
                lockView.setVisibility(View.VISIBLE);
            } else {
                lockView.setVisibility(View.GONE);
            }

            // The cast below needs the reply to hold an Integer for "joinSponsorCount". After
            // inflating, the ViewStub leaves the tree and findViewById returns null, so the
            // combine prompt is added at most once per layout. Its button goes to the
            // tv_to_check_combine branch of onClick.
            if ("0".equals(this.joinIden)) {
                this.findViewById(R.id.tv_rule_tag).setVisibility(View.VISIBLE);
                int sponsorCount = (int) params.getOrDefault("joinSponsorCount", 0);
                if (sponsorCount > 0) {
                    ViewStub combineVs = findViewById(R.id.vs_video_detail_combine);
                    if (null != combineVs) {
                        View combineView = combineVs.inflate();
                        TextView combineCountView = combineView.findViewById(R.id.tv_combine_count);
                        // For example, a count of 3 reads "该素材有3个待合配".
                        combineCountView.setText("该素材有" + sponsorCount + "个待合配");
                        combineView.findViewById(R.id.tv_to_check_combine).setOnClickListener(this);
                    }
                }
            } else {
                this.findViewById(R.id.tv_rule_tag).setVisibility(View.GONE);
            }

            Object rules = params.get("rules");
            if (null != rules) {
                // Rules can be edited only when the reply sets "ruleModifyPermit" to "0"; a
                // missing value defaults to "1", which leaves every rule read-only.
                this.showRules((List) rules, (String) params.getOrDefault("ruleModifyPermit", "1"));
            }

            levelView.setText(String.format("难度：%s", GeneralUtils.getDifficultyLevelStr(diffLevel)));
            this.jumpView.setText("我要配音");
            this.jumpView.setOnClickListener(this);

            // The ranking strip is hidden when the list is missing or empty. Otherwise it scrolls
            // horizontally and auto-measures, and nested scrolling is turned off so the outer page
            // handles vertical scrolling.
            if (sales == null || sales.size() == 0) {
                rankLayout.setVisibility(View.GONE);
            } else {
                rankRecyclerView.setHasFixedSize(true);
                rankRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                        RecyclerView.HORIZONTAL, false) {
                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return true;
                    }
                });
                rankRecyclerView.setNestedScrollingEnabled(false);
                rankRecyclerView.setAdapter(new VideoRankRcvAdapter(this, sales));
                rankLayout.setVisibility(View.VISIBLE);
            }
            // Bound here, after videoDetailInfo is set, because the cover, share and ranking
            // clicks read it. It must also stay before the early returns below so those returns do
            // not skip it.
            this.bindClickListeners();

            // The rules variable is reused for the adverts list. A missing or empty list returns
            // early and leaves the marquee stub uninflated, so advView stays null.
            if (null == (rules = params.get("advs"))) {
                return;
            }
            List data = (List) rules;
            if (data.isEmpty()) {
                return;
            }
            List<Notice> notices = new ArrayList<>();
            Map map;
            for (Object datum : data) {
                map = (Map) datum;
                // Missing AdDesc, AdPath or AdIden keys become empty strings, so a partial advert
                // entry still builds a Notice.
                notices.add(new Notice(map.get("AdDesc") == null ? "" : map.get("AdDesc").toString(),
                        map.get("AdPath") == null ? "" : map.get("AdPath").toString(),
                        map.get("AdIden") == null ? "" : map.get("AdIden").toString(), 0));
            }
            ViewStub marqueeVs = findViewById(R.id.vs_video_detail_adv);
            // As with the combine stub, the null check stops a second inflate in the same layout.
            // A tap on fl_adv goes to onClick, which opens the advert currently shown in the
            // marquee.
            if (null != marqueeVs) {
                View marqueeLayout = marqueeVs.inflate();
                FrameLayout advLayout = marqueeLayout.findViewById(R.id.fl_adv);
                advView = marqueeLayout.findViewById(R.id.marquee_adv);
                advView.setTextArrays(notices);
                advLayout.setVisibility(View.VISIBLE);
                advLayout.setOnClickListener(this);
            }

        } else {
            ToastUtil.showToast(params.getMessage());
            this.finish();
        }
    }

    /**
     * 显示视频规则
     */
    private void showRules(List list, String ruleModifyPermit) {
        // Each rule map adds one row, numbered from one, so index 0 shows "角色1：". A row shows its
        // timbre list horizontally with 8dp spacing, or hides the tag and the list when it has
        // none.
        if (!list.isEmpty()) {
            this.rulerLayout.setVisibility(View.VISIBLE);
            Map rule;
            for (int i = 0; i < list.size(); ++i) {
                rule = (Map) list.get(i);
                View contentView = LayoutInflater.from(this).inflate(R.layout.layout_video_detail_ruler, null);
                TextView
                        ruleNumberView = contentView.findViewById(R.id.tv_rule_number),
                        ruleNameView = contentView.findViewById(R.id.tv_ruler_name);
                View edtView = contentView.findViewById(R.id.iv_ruler_edt);
                RecyclerView
                        soundRayView = contentView.findViewById(R.id.rcv_sound_ray);
                String name = rule.get("ruleName") == null ? "" : rule.get("ruleName").toString();
                String ruleId = rule.get("ruleId") == null ? "" : rule.get("ruleId").toString();
                // A missing ruleStatus defaults to "1", which keeps that rule read-only even when
                // the video allows edits.
                String ruleStatus = rule.get("ruleStatus") == null ? "1" : rule.get("ruleStatus").toString();
                boolean hasTimbers;
                Object timbers = rule.get("timbers");
                ruleNameView.setText(name);
                ruleNumberView.setText(String.format("角色%s：", (i + 1)));
                // hasTimbers is assigned only here, which keeps it effectively final for the click
                // lambda below.
                if (hasTimbers = null != timbers && !((List) timbers).isEmpty()) {
                    soundRayView.setHasFixedSize(true);
                    soundRayView.setLayoutManager(new LinearLayoutManager(this,
                            RecyclerView.HORIZONTAL, false));
                    soundRayView.addItemDecoration(new LinearHorizontalSpacingItemDecoration(DensityUtil.dip2px(this, 8),
                            true));
                    soundRayView.setAdapter(new VideoDetailRulerEdtRcvAdapter(this, (List) timbers));
                } else {
                    contentView.findViewById(R.id.iv_tag).setVisibility(View.GONE);
                    soundRayView.setVisibility(View.GONE);
                }
                // A row is editable only when both the video-level permit and the rule's own
                // status are "0". Its ll_parent is looked up inside the row, so it is the row's
                // own view and not the page's parentLayout.
                if ("0".equals(ruleModifyPermit) && "0".equals(ruleStatus)) {
                    View ruleLayout = contentView.findViewById(R.id.ll_parent);
                    // A missing sex defaults to "1", and that value is what the edit popup and the
                    // sex picker start from.
                    String ruleSex = rule.get("ruleSex") == null ? "1" : rule.get("ruleSex").toString();
                    edtView.setVisibility(View.VISIBLE);
                    ruleLayout.setOnClickListener(v -> onRuleClick(ruleId, ruleSex, hasTimbers, v));
                    // Long-press sex selection is offered only for rules with no timbres and only
                    // when joinIden is not "0".
                    if (!"0".equals(joinIden) && (timbers == null || ((List) timbers).isEmpty())) {
                        ruleLayout.setOnLongClickListener(v -> onRuleLongClick(ruleSex, ruleId, v));
                    }
                }
                this.rulerLayout.addView(contentView);
            }
        }
    }

    private void onRuleClick(String ruleId, String ruleSex,boolean hasTimbers, View v) {
        this.showTimbreEditPopup(ruleId, ruleSex,hasTimbers);
    }

    /**
     * Returning true consumes the long press, so the row's click, which opens the timbre editor,
     * does not fire as well. The chosen sex goes to requestRuleSexModify.
     */
    private boolean onRuleLongClick(String ruleSex, String ruleId, View v) {
        DubRuleSexSelectPopupWind popup = new DubRuleSexSelectPopupWind(this, ruleSex);
        popup.setClickListener(sex -> this.onSexSelected(ruleId, sex));
        popup.show(collectLayout);
        return true;
    }

    private void onSexSelected(String ruleId, String sex) {
        this.requestRuleSexModify(ruleId, sex);
    }

    /**
     * 请求修改角色性别
     */
    private void requestRuleSexModify(String ruleId, String sex) {
        // The reply arrives as code 5. On success handleSexModifyResponse reloads the whole page
        // so the rules show the new sex.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("videoId", this.videoId);
            params.put("ruleId", ruleId);
            params.put("sex", sex);
            ToastUtil.showToast("正在发起角色性别修改请求...");
            HttpUtil.sendPostEncode(params.build(), "https://api.videoshow.example/api/app/v1/vshowRim/ruleSexModify",
                    this.messageHandler, 5, this.getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every view here uses the activity as its listener, so their clicks all go through the switch
     * in onClick.
     */
    private void bindClickListeners() {
        coverView.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        rankMoreView.setOnClickListener(this);
        parentLayout.setOnClickListener(this);
    }

    public static Intent createIntent(Context context, String id) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("video_id", id);
        return intent;
    }

    /**
     * The IS_PUSH flag makes exitPage open the index screen instead of simply going back.
     */
    public static Intent createIntent(Context context, String id, boolean isFromPush) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("video_id", id);
        intent.putExtra("IS_PUSH", isFromPush);
        return intent;
    }

    /**
     * Does nothing for a null context. The intent carries no IS_PUSH extra, so the page goes back
     * normally on exit.
     */
    public static void launch(Context context, String id) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("video_id", id);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                this.exitPage();
                break;
            // Sends the stop-play broadcast through MyApplication before this player starts, and
            // hides the return button, because the player's controller has its own back control.
            case R.id.iv_video_cover:
                MyApplication.getInstance().sendStopPlayBroadcasts(this);
                returnTopView.setVisibility(View.GONE);
                String videoUrl = "https://media.videoshow.example" + videoDetailInfo.getVideoPath();
                this.playVideo(videoUrl, videoDetailInfo.getVideoName());
                break;
            case R.id.ll_share:
                this.showShareDialog(this, null, false);
                break;

            case R.id.ll_collect:
                this.collectVideo();
                break;
            case R.id.tv_jump:
                // A missing or empty user id counts as logged out. The user is then shown the
                // login popup and the unlock and permission steps are skipped.
                String isLogin = SettingUtil.getUserInfo(VideoDetailActivity.this).getUserId();
                //判断是否登录
                if (isLogin == null || "".equals(isLogin)) {
                    ToastUtil.show(this, "请先注册或登录，以便记录学习结果~");
                    new LoginPopupWindow(this).show(rankRecyclerView);
                    break;
                }
                // For a points-locked video that is not yet activated: when the stored "level" is
                // 1 (the default) the unlock is requested at once; any other level first asks for
                // confirmation with the saved activateText. Free or already activated videos go
                // straight to the record permission check.
                if ("0".equals(videoDetailInfo.getIntegralActivate())) {    //0 需要积分激活
                    if ("1".equals(videoDetailInfo.getIsActivate())) {    //0 已激活 1 未激活
                        int level = (int) SettingUtil.getParam("level", 1);
                        if (level == 1) {
                            this.requestActivateVideo();
                        } else {
                            GeneralUtils.showToastDialog(this, null,
                                    videoDetailInfo.getActivateText(), "不解锁", "我要解锁",
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        requestActivateVideo();
                                    });
                        }
                    } else {
                        this.checkRecordPermission();
                    }
                } else {
                    this.checkRecordPermission();
                }
                break;
            case R.id.tv_rank_more:
                startActivity(UserShowTimeActivity.createIntent(this,
                        "videoName", videoDetailInfo.getVideoName(),
                        "本篇排行"));
                break;
            // Both branches play the same arrow animation and differ only in which text view is
            // visible and which arrow image is set.
            case R.id.ll_parent:
                if (ownerView.getVisibility() == View.GONE) {
                    ownerView.setVisibility(View.VISIBLE);
                    descView.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_down_btn);
                    animation.setInterpolator(new LinearInterpolator());
                    showDetailArrow.startAnimation(animation);
                    showDetailArrow.setImageResource(R.mipmap.icon_show_video_detail_down_gray);
                } else if (ownerView.getVisibility() == View.VISIBLE) {
                    ownerView.setVisibility(View.GONE);
                    descView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_down_btn);
                    animation.setInterpolator(new LinearInterpolator());
                    showDetailArrow.startAnimation(animation);
                    showDetailArrow.setImageResource(R.mipmap.icon_show_video_detail_up_gray);
                }
                break;
            // Only reachable once the combine stub has been inflated for a joinIden of "0" and a
            // positive sponsor count.
            case R.id.tv_to_check_combine:
                CombineListFormVideoDetailActivity.start(this, this.videoId, this.videoDetailInfo.getVideoName(), this.videoDetailInfo.getCoverPath());
                break;
            // Reads the notice the marquee is showing at the moment of the tap and passes its iden
            // and content to GeneralUtils.advJumpEvent.
            case R.id.fl_adv:
                if (this.advView == null) {
                    return;
                }
                Notice notice = advView.getDisplayedData();
                if (null != notice) {
                    GeneralUtils.advJumpEvent(this, notice.getIden(), notice.getContent());
                }
                break;
            default:
                break;
        }
    }

    /**
     * When applyPermissionTips returns true the dub screen opens at once. Otherwise
     * onRecordPermissionConfirm is the callback passed to its dialog, and that callback goes on to
     * startDubActivity.
     */
    private void checkRecordPermission() {
        if (GeneralUtils.applyPermissionTips(this, getResources().getString(R.string.apply_record_permission_desc),
                this::onRecordPermissionConfirm, "android.permission.RECORD_AUDIO")) {
            this.startDubActivity();
        }
    }

    private void onRecordPermissionConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.startDubActivity();
    }

    /**
     * Request code 333 matches the case in onRequestPermissionsResult. When the permission is not
     * yet granted, the flow resumes there and opens the same dub screen. A playing video is paused
     * before leaving so its audio stops.
     */
    private void startDubActivity() {
        if (PermissionUtils.getRecordAudioPermission(this, 333)) {
            if (this.videoPlayer != null && this.videoPlayer.isPlay()) {
                this.videoPlayer.pause();
            }
            Bundle bundle = new Bundle();
            bundle.putString("videoId", this.videoId);
            startActivity(DubActivity.createIntent(VideoDetailActivity.this, bundle));
        }
    }

    /**
     * On success the video is marked activated locally and the lock icon changes, so a later tap
     * on the dubbing button skips the unlock step. The flow then goes on to the permission check.
     * The success toast is skipped when the stored level is 1, matching the path that unlocked
     * without a dialog.
     */
    private void handleActivateResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            int level = (int) SettingUtil.getParam("level", 1);
            if (level != 1) {
                ToastUtil.showToast("解锁成功，开始进入配音!");
            }
            videoDetailInfo.setIsActivate("0");
            lockView.setImageResource(R.mipmap.icon_video_detail_unlock);
            this.checkRecordPermission();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(this).show(descView);
        } else if ("0004".equals(params.getCode())) {
            GeneralUtils.showToastDialog(this, "", params.getMessage(), "取消", "获取积分",
                    this::onOpenIntegralClick);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void onOpenIntegralClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MyIntegralActivity.start(this);
    }


    /**
     * Shared by the back key, the return button and the player's back control. Leaving fullscreen
     * or tiny-window mode uses up the press. Otherwise a push launch opens the index screen and
     * finishes, and any other launch falls through to the default back behaviour. It calls
     * super.onBackPressed directly because this class overrides onBackPressed to call back into
     * exitPage.
     */
    private void exitPage() {
        if (null != this.videoPlayer) {
            if (this.videoPlayer.isFullScreen() && this.videoPlayer.exitFullScreen()) {
                return;
            }
            if (this.videoPlayer.isTinyWindow() && this.videoPlayer.exitTinyWindow()) {
                return;
            }
        }
        if (this.isFromPush) {
            startActivity(IndexActivity.createIntent(this, "", false));
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The same request serves both collecting and uncollecting; the label that
     * handleCollectResponse reads decides which way the UI toggles. Without a token no request is
     * sent and the login popup appears.
     */
    private void collectVideo() {
        String userToken = SettingUtil.getUserToken();
        if (!TextUtils.isEmpty(userToken)) {
            try {
                ApiParams params = new ApiParams();
                params.put("videoId", videoId);
                params.put("token", userToken);
                params.put("currentTime", GlobalUtil.getCurrentTime());
                HttpUtil.sendPostEncode(params.build(), "https://api.videoshow.example/api/app/v1/vshow/videoCollect",
                        messageHandler, 2, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(this, "请先注册或登录，以便记录学习结果~");
            new LoginPopupWindow(this).show(rankRecyclerView);
        }

    }

    /**
     * 收藏回调
     *
     * @param responseStr
     */
    private void handleCollectResponse(String responseStr) {
        // Login is checked again from the stored user id before the reply is parsed. On success
        // the label flips, and if the label is neither value nothing changes.
        String userId = SettingUtil.getUserInfo(VideoDetailActivity.this).getUserId();
        //判断是否登录
        if (userId == null || "".equals(userId)) {
            new LoginPopupWindow(this).show(rankRecyclerView);
        } else {
            ApiParams params = new ApiParams(responseStr);
            if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
                String collect = collectTextView.getText().toString();
                if ("已收藏".equals(collect)) {
                    collectIconView.setSelected(false);
                    collectTextView.setSelected(false);
                    collectTextView.setText("收藏");
                    ToastUtil.show(this, "取消收藏成功");
                } else if ("收藏".equals(collect)) {
                    collectIconView.setSelected(true);
                    collectTextView.setSelected(true);
                    collectTextView.setText("已收藏");
                    ToastUtil.show(this, "收藏成功");
                }
            } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
                new LoginPopupWindow(this, true).show(descView);
            }
        }
    }

    /**
     * 更多视频响应回调
     *
     * @param responseStr
     */
    private void handleMoreVideosResponse(String responseStr) {
        ApiParams params = new ApiParams(responseStr);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            // A null list is treated as empty, which hides the related-videos section.
            List rcmds = params.getList() == null ? new ArrayList() : params.getList();
            if (rcmds.size() > 0) {
                moreVideoRecyclerView.setHasFixedSize(true);
                moreVideoRecyclerView.setNestedScrollingEnabled(false);

                moreVideoRecyclerView.setLayoutManager(new LinearLayoutManager(VideoDetailActivity.this,
                        RecyclerView.HORIZONTAL, false) {
                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return true;
                    }
                });
                VideoDetailMoreVideoAdapter adapter = new VideoDetailMoreVideoAdapter(VideoDetailActivity.this, rcmds);
                // Picking a related video reloads this same activity: the player is released,
                // videoId is replaced, and initView rebuilds the layout and requests both the
                // detail and the related list again. bindViews then replaces the released player
                // field with the new layout's player.
                adapter.setListener(new OnStringClickListener() {
                    @Override
                    public void onClick(String s) {
                        if (null != videoPlayer) {
                            videoPlayer.release();
                        }
                        videoId = s;
                        initView();
                    }
                });
                moreVideoRecyclerView.setAdapter(adapter);
                moreVideoLayout.setVisibility(View.VISIBLE);
            } else {
                moreVideoLayout.setVisibility(View.GONE);
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * On success the player is released and set to null before initView rebuilds the page, so the
     * new rules show the updated sex. A permission error shows the login popup.
     */
    private void handleSexModifyResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            ToastUtil.showLongToast(params.getMessage());
            if (null != this.videoPlayer) {
                this.videoPlayer.release();
                this.videoPlayer = null;
            }
            this.initView();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(this, true).show(collectLayout);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 分享弹窗设置
     *
     * @param context
     * @param platform
     * @param isSelected
     */
    private void showShareDialog(Context context, String platform, boolean isSelected) {
        // For a video named N the title reads "外语配音-N,配得不错吧!你来试试?". The same page address built
        // from videoId is used as the title link, the target link and the end of the text.
        String shareTitle = "外语配音-" + videoDetailInfo.getVideoName() + ",配得不错吧!你来试试?";
        String shareDes = videoDetailInfo.getVideoDesc();
        OnekeyShare oks = new OnekeyShare();
        // Silent mode is set to the opposite of isSelected, and every shown caller passes false.
        oks.setSilent(!isSelected);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setTheme(OnekeyShareTheme.CLASSIC); // 设置风格
        oks.setDialogMode(true);
        oks.setTitle(shareTitle);
        oks.setTitleUrl("https://www.videoshow.example/vshow/video/englishDub/wap/" + videoId);
        oks.setText(shareDes + " https://www.videoshow.example/vshow/video/englishDub/wap/" + videoId);
        oks.setImageUrl("https://media.videoshow.example" + videoDetailInfo.getCoverPath());
        oks.setUrl("https://www.videoshow.example/vshow/video/englishDub/wap/" + videoId);
        oks.setSite(GeneralUtils.getString(R.string.app_name));
        oks.setSiteUrl("https://www.videoshow.example");
        // Adds two in-app share targets, one to friends and one to groups. Both build the same
        // message from the video id, name and cover path, and each opens its own picker screen.
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share_private),
                "站内好友", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String videoInfo = TIMSendMessageUtils.getShareDubVideoMessage(videoId, videoDetailInfo.getVideoName(), videoDetailInfo.getCoverPath());
                        FansSelectActivity.startShare(VideoDetailActivity.this, "选择分享", true, videoInfo, false, "");
                    }
                });
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share_group),
                "站内群组", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String videoInfo = TIMSendMessageUtils.getShareDubVideoMessage(videoId, videoDetailInfo.getVideoName(), videoDetailInfo.getCoverPath());
                        startActivity(ShareChooseListActivity.createIntent(VideoDetailActivity.this, true, videoInfo));
                    }
                });
        // 启动分享GUI
        oks.show(context);
    }

    /**
     * A new popup is created on each rule tap, and the field keeps only the most recent one for
     * onDestroy.
     */
    private void showTimbreEditPopup(String ruleId, String ruleSex, boolean hasRays) {
        this.timbreEditPopup = new VideoRuleTimbreEdtPopupWind(this, this.videoId, ruleId, ruleSex, hasRays, videoContainer);
        this.timbreEditPopup.show(this.collectLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array returns before any request code is checked.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case 333:        //录音权限
                // Only the first result is checked, which is the single permission asked for with
                // code 333. When it is denied, the dialog points the user to the system settings.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (null != videoPlayer) {
                        videoPlayer.pause();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("videoId", videoId);
                    startActivity(DubActivity.createIntent(VideoDetailActivity.this, bundle));
                } else {
                    this.showPermissionDeniedDialog(this.getResources().getString(R.string.recording_without_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 权限禁用弹框
     */
    private void showPermissionDeniedDialog(String message) {
        // The dialog cannot be cancelled, so the user must choose either the settings button or
        // the cancel button.
        new DoubleChoiceDialog.Builder(this)
                .setIsCancelable(false)
                .setMessage(message)
                .setPositiveButton("去设置", this::onGoSettingsClick)
                .setNegativeButton("取消", VideoDetailActivity::dismissDialog)
                .create()
                .show();
    }

    private void onGoSettingsClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PermissionUtils.jumpToSetting(this);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * 监听返回键
     */
    @Override
    public void onBackPressed() {
        this.exitPage();
    }

    /**
     * 监听页面暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != this.videoPlayer) {
            this.videoPlayer.pause();
        }
        if (null != this.advView) {
            this.advView.stop();
        }
    }

    /**
     * 监听页面返回
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != this.advView) {
            this.advView.start();
        }
    }

    /**
     * Releases the player's resources whenever the page is no longer visible, but keeps the field,
     * so onDestroy and onNewIntent still reach it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (null != this.videoPlayer) {
            this.videoPlayer.releasePlayer();
        }
    }

    /**
     * The player field is set to null after release so later callbacks skip it, and a popup that
     * is still showing is dismissed together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != this.videoPlayer) {
            this.videoPlayer.release();
            this.videoPlayer = null;
        }
        if (null != this.advView) {
            this.advView.releaseResources();
        }
        if (null != this.timbreEditPopup && this.timbreEditPopup.isShowing()) {
            this.timbreEditPopup.dismiss();
        }
    }

    /**
     * setIntent comes before readIntent so the new extras are read. The old player is released and
     * set to null before initView rebuilds the page for the new video.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.readIntent();
        if (null != this.videoPlayer) {
            this.videoPlayer.release();
            this.videoPlayer = null;
        }
        this.initView();
    }

}
