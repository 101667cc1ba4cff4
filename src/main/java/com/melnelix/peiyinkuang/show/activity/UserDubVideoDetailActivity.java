/*
 * Shows the detail page for one user's dub. It reads a dub id from the launching Intent and posts
 * a detail request. The reply fills an intro header, an optional expert-review row and a rule-user
 * panel, starts the video, and then triggers the first comment page. Every network reply in the
 * code here comes back through the single `handler`, whose `what` codes route it to a handler
 * method; -1 and 0 are treated as failures. A tab bar and the comment RecyclerView stay in step
 * through the shared `autoTabSelect` flag, so a tab tap scrolls the list and scrolling selects a
 * tab without either one re-triggering the other. Lifecycle callbacks pause or release the player,
 * and `onNewIntent` resets per-dub state and rebuilds the layout for the new id.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.androidkun.xtablayout.XTabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.xiao.nicevideoplayer.DiyVideoPlayerController;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.BasePromptActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.event.DubDetailEvent;
import com.melnelix.peiyinkuang.base.event.InviteCommentEvent;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicReportActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserDubRecommendActivity;
import com.melnelix.peiyinkuang.show.adapter.CommentListAdapter2;
import com.melnelix.peiyinkuang.show.adapter.DubVideoRankRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.VideoDetailMoreVideoAdapter;
import com.melnelix.peiyinkuang.show.model.DubShareModel;
import com.melnelix.peiyinkuang.show.service.DubDownloadService;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.NetworkUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ShareSdkUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.dialog.DubCommentShowDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the music player's start and finish callbacks so the voice animation of the expert
 * review follows the audio clip, not the click that requested it.
 */
public class UserDubVideoDetailActivity extends BaseActivity implements View.OnClickListener,
        MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {
    private LottieAnimationView likeAnimationView;
    private LottieAnimationView voicePlayAnim;
    private NiceVideoPlayer videoPlayer;
    private FrameLayout rootLayout;
    private RecyclerView rankRecycler;
    private ImageView returnTopImage, likeImage, sexImage, noDataImage;
    private TextView dubView, followButton, userNameView, playCountText, fansCountText, followCountText,
            signatureText, commentUserNameText, timeText, dubScoreText, commentDescText,
            voiceTimeText, rankMoreText, commentTitle, noDataText, sofaRuleText;
    private CircleImageView commentPic;
    private FrameLayout voiceLayout;
    private TwinklingRefreshLayout refreshLayout;
    private XTabLayout tabLayout;
    private RecyclerView commentRecycler;
    private LinearLayout commentLayout, noCommentLayout, shareLayout, likeLayout;
    private LottieAnimationView loadingAnimView;
    private MusicPlayerUtil musicPlayer;
    private CommentListAdapter2 commentAdapter;
    private PortraitPendantImageView headImage;
    private PageLoadingView pageLoadingView;
    private LinearLayout rankLayout;
    private DubCommentShowDialog.Builder commentDialogBuilder;
    /**
     * These fields are filled from the detail reply in showDubDetail. praiseState "0" means the
     * current user has liked the dub and "1" means not. praiseCount is kept as a decimal string
     * and parsed again on every like toggle.
     */
    private String dubId, videoPath, userName, headPicture, videoName, praiseState, praiseCount, commentFilePath,
            authorId, videoId, sofaRule;
    /**
     * Built once in initListeners. It snaps its target item to the top of the list, so tapping a
     * tab brings that section's row to the top edge.
     */
    private LinearSmoothScroller smoothScroller;
    private LinearLayoutManager commentLayoutManager;
    /**
     * Index of the tab last matched to the list, by a tap or by scrolling. The scroll listener
     * compares against it so it only selects a tab when the section actually changes.
     */
    private int currentTabPosition;
    private View invitationView, introView;
    /**
     * pageNo is the last comment page that has loaded. workSource records which related list was
     * shown: 0 for the author's other works, 1 for recommended videos. commentPermit holds the
     * author's comment setting, or -1 when the detail reply carries a blacklist key.
     */
    private int pageNo = 1, workSource, commentPermit;
    /**
     * autoTabSelect is false while a programmatic tab change or a tab-driven scroll is under way,
     * so the tab listener and the scroll listener do not echo each other. isPush changes what the
     * back action does.
     */
    private boolean canComment, autoTabSelect, playerPaused, isPush;
    private String coverPath;
    /**
     * Stays null until showRecommendSection inflates the related-works stub. A non-null value is
     * the guard against inflating it twice, and it is cleared in onNewIntent.
     */
    private LinearLayout dubRecommendLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this, true);
        MyApplication.getInstance().addActivity(this);
        // Must run before setupLayout, because setupLayout ends by posting the detail request,
        // which sends dubId.
        readIntent();
        setupLayout();
        // Registration for InviteCommentEvent; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }


    /**
     * Shared by onCreate and onNewIntent. setContentView replaces the whole view tree, so
     * initViews has to look up every view field again before listeners are attached and the detail
     * request goes out.
     */
    private void setupLayout() {
        setContentView(R.layout.activity_user_dub_video_detail2);
        initViews();
        initListeners();
        requestDubDetail();
    }


    private void initViews() {
        rootLayout = findViewById(R.id.fl_parent);
        // Starts with an empty list. Fixed rows (intro header, optional star review, no-comment
        // row) are added once the detail arrives, and the comments follow them.
        commentAdapter = new CommentListAdapter2(this, new ArrayList<>());
        pageLoadingView = new PageLoadingView(this);
        loadingAnimView = new LottieAnimationView(this);
        loadingAnimView.setRepeatCount(LottieDrawable.INFINITE);
        // The composition loads asynchronously, and applyLoadingComposition starts it when ready.
        // The view is added to the root right away, so the spinner area is placed even before the
        // animation plays.
        LottieCompositionFactory.fromAsset(this, "anim_dub_loading.json")
                .addListener(this::applyLoadingComposition);
        // Sits on top of the content until hideLoading or the -1 failure case removes it.
        rootLayout.addView(loadingAnimView);
        commentLayout = findViewById(R.id.ll_comment);
        dubView = findViewById(R.id.tv_dub);

        commentRecycler = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refresh);
        tabLayout = findViewById(R.id.tab);
        shareLayout = findViewById(R.id.ll_share);
        returnTopImage = findViewById(R.id.iv_return_top);
        videoPlayer = findViewById(R.id.nice_video_player);

        refreshLayout.setTargetView(commentRecycler);
        // Inflated without a parent because it becomes the adapter's header row. Its child views
        // therefore live inside the comment list and scroll with it.
        introView = LayoutInflater.from(this).inflate(R.layout.item_dub_detail_introduction, null);
        headImage = introView.findViewById(R.id.ppv_head);
        likeImage = introView.findViewById(R.id.iv_like);
        likeAnimationView = introView.findViewById(R.id.animation_view);
        fansCountText = introView.findViewById(R.id.tv_fans_count);
        followCountText = introView.findViewById(R.id.tv_follow_count);
        followButton = introView.findViewById(R.id.tv_follow);
        userNameView = introView.findViewById(R.id.tv_user_name);
        signatureText = introView.findViewById(R.id.tv_user_mome);
        playCountText = introView.findViewById(R.id.tv_dub_play_count);
        sexImage = introView.findViewById(R.id.iv_user_sex);
        timeText = introView.findViewById(R.id.tv_time);
        likeLayout = introView.findViewById(R.id.ll_add_like);
        rankMoreText = introView.findViewById(R.id.tv_rank_more);
        rankLayout = introView.findViewById(R.id.ll_rank);
        rankRecycler = introView.findViewById(R.id.rcv_rank_content);

        // Header is adapter position 0, which lines up with tab 0 (the intro tab) for the
        // scroll-to-tab mapping.
        commentAdapter.setHeader(introView);

        // Tab 0 is the intro and the comment tab is appended after it. showDubDetail may later
        // insert a review tab at index 1, so the comment tab is always the last one;
        // handleFirstCommentPage relies on this when it updates the last tab's text.
        tabLayout.addTab(tabLayout.newTab().setText("简介"));
        View commentTitleView = LayoutInflater.from(this).inflate(R.layout.item_dub_detail_comment, null);
        commentTitle = commentTitleView.findViewById(R.id.tv_comment_title);
        noCommentLayout = commentTitleView.findViewById(R.id.ll_no_comment);
        noDataImage = commentTitleView.findViewById(R.id.iv_no_data);
        noDataText = commentTitleView.findViewById(R.id.tv_no_data);
        sofaRuleText = commentTitleView.findViewById(R.id.tv_sofa_rule);
        commentAdapter.setNoCommentView(commentTitleView);

        tabLayout.addTab(tabLayout.newTab().setText("评论 ( 0 ) "));

        // Height of a 16:9 player. Integer division happens before the multiply: a 1080 px wide
        // screen gives 1080 / 16 = 67, then 67 * 9 = 603 px.
        int itemHeight = ScreenUtils.getScreenWidth() / 16 * 9;
        // Makes the empty-comment area fill the rest of the screen below the player and a 138 dp
        // band. For example, 2340 px height minus 603 px of video minus 138 dp converted to
        // pixels.
        LayoutUtils.setLayoutHeight(noCommentLayout, ScreenUtils.getScreenHeight() - itemHeight - DensityUtil.dip2px(this, 138));
        refreshLayout.setNestedScrollingEnabled(false);
        // Pull-to-refresh is turned off; only load-more is used, and that is enabled per page size
        // once comments arrive.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(true);

        videoPlayer.setSavePosition(true);
        int statusBarHeight = DensityUtil.getStatusBarHeight(this);
        LayoutUtils.setLayoutParams(videoPlayer, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        // From KitKat on, the status bar is translucent (set in onCreate), so the back button's
        // top margin adds the status-bar height to the 10 dp margin to keep it below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) returnTopImage.getLayoutParams();
            int margin = DensityUtil.dip2px(this, 10);
            params.setMargins(margin, statusBarHeight + margin, 0, 0);
            returnTopImage.setLayoutParams(params);
        }
        commentRecycler.setHasFixedSize(true);
        // The manager is kept in a field because the scroll listener and scrollToTab both need
        // findFirstVisibleItemPosition and startSmoothScroll on it.
        commentRecycler.setLayoutManager(commentLayoutManager = new LinearLayoutManager(this));
        // Standalone back button shown while loading. showDubDetail hides it once the player
        // controller, which has its own back callback, takes over.
        returnTopImage.setVisibility(View.VISIBLE);
        // The retry button in the failure view re-posts the same detail request. The reply again
        // goes through what code 1.
        pageLoadingView.setOnReLoadClickListener(() -> requestDubDetail());
        returnTopImage.setOnClickListener(this::onReturnTopClick);
    }

    /**
     * A null composition is ignored. Any running animation is cancelled before the new composition
     * is set, so the loop restarts cleanly.
     */
    private void applyLoadingComposition(LottieComposition composition) {
        if (composition != null) {
            loadingAnimView.cancelAnimation();
            loadingAnimView.setComposition(composition);
            loadingAnimView.playAnimation();
        }
    }

    private void onReturnTopClick(View view) {
        handleBack();
    }

    /**
     * autoTabSelect starts true, so the first user tab tap or scroll is acted on.
     */
    private void initListeners() {
        autoTabSelect = true;
        smoothScroller = new LinearSmoothScroller(this) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        tabLayout.addOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                // A false flag here means the scroll listener selected this tab itself. The
                // selection is consumed: the flag is restored and no scroll starts, which keeps a
                // scroll-driven tab change from scrolling the list back.
                if (!autoTabSelect) {
                    autoTabSelect = true;
                    return;
                }
                int tabPosition = tab.getPosition();
                autoTabSelect = false;
                scrollToTab(tabPosition);
            }

            // Reselecting the current tab always scrolls, so tapping it again returns to the start
            // of that section after the user has scrolled inside it.
            @Override
            public void onTabReselected(XTabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                autoTabSelect = false;
                scrollToTab(tabPosition);
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }
        });
        commentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skipped while a tab-driven scroll is running, because scrollToTab clears the
                // flag and only the idle state or the 500 ms callback sets it again.
                if (autoTabSelect) {
                    // Adapter positions match tab indices for the fixed rows: 0 is the intro
                    // header, 1 the review row when present, then the no-comment row.
                    int position = commentLayoutManager.findFirstVisibleItemPosition();
                    if (currentTabPosition == position) {
                        return;
                    }
                    // Any row past the tab count (an individual comment) or -1 (nothing visible)
                    // maps to the last tab, the comment tab. With two tabs and first visible row
                    // 5, position becomes 1.
                    if (position >= tabLayout.getTabCount() || position <= -1) {
                        position = tabLayout.getTabCount() - 1;
                        if (currentTabPosition == position) {
                            return;
                        }
                    }
                    XTabLayout.Tab tabRun = tabLayout.getTabAt(position);
                    if (tabRun != null) {
                        currentTabPosition = position;
                        // The flag is cleared before select() so that onTabSelected recognises
                        // this as a scroll-driven change and skips scrolling.
                        if (!tabRun.isSelected()) {
                            autoTabSelect = false;
                            tabRun.select();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The end of any scroll re-arms both directions of syncing.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    autoTabSelect = true;
                }
            }
        });
    }

    /**
     * Public entry point that scrolls the list so the row for the given tab sits at the top. It
     * also records that tab as current so the scroll listener does not select it again.
     */
    public void scrollToTab(int tabPosition) {
        int firstVisibleItemPosition = commentLayoutManager.findFirstVisibleItemPosition();
        // Long distances are shortened first. If the first visible row is 60 and the target is 0,
        // 60 - 0 > 30, so the list jumps to row 15 before the smooth scroll, which then only
        // animates 15 rows.
        if (firstVisibleItemPosition - tabPosition > 30) {
            commentRecycler.scrollToPosition(15);
        }
        smoothScroller.setTargetPosition(tabPosition);
        commentLayoutManager.startSmoothScroll(smoothScroller);
        currentTabPosition = tabPosition;

        // Restores the flag after 500 ms whatever the scroll does, so syncing resumes even if no
        // idle state is reported. onDestroy clears this pending callback along with all other
        // handler messages.
        handler.postDelayed(this::resetAutoTab, 500);
    }

    private void resetAutoTab() {
        autoTabSelect = true;
    }


    /**
     * Used when the detail reply has no subtitle list. The media URL goes through the app's video
     * cache proxy before being handed to the player, and playback starts immediately.
     */
    private void playTxVideo(String videoPath, String videoTitle) {
        if (videoPlayer != null) {
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            String proxyUrl = MyApplication.getVideoCache(MyApplication.getAppContext()).getProxyUrl(videoPath, true);
            videoPlayer.setUp(proxyUrl, (Map<String, String>) null);
            TxVideoPlayerController controller;
            // The status-bar height is passed only where the status bar is translucent, so the
            // controller can offset its top bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                controller = new TxVideoPlayerController(this, DensityUtil.getStatusBarHeight(this));
            } else {
                controller = new TxVideoPlayerController(this);
            }

            // The recommend button appears only when the stored canDubRecommend flag is true.
            // recommendDubDialog checks the same flag again before recommending.
            boolean canHaveDubRecommendRight = (boolean) SPUtils.getParam(this, "canDubRecommend", false);
            if (canHaveDubRecommendRight) {
                controller.showRecommendView(true);
            }
            controller.setShareBtnText("下载");
            controller.setTitle(videoTitle);
            controller.setCanDownLoad(true);
            // The share and download callbacks both lead to the download flow, matching the share
            // button being relabelled as download above.
            controller.setClickListener(new TxVideoPlayerController.OnPlayerListener() {
                @Override
                public void backActivity() {
                    handleBack();
                }

                @Override
                public void recommend() {
                    recommendDubDialog();
                }

                @Override
                public void share() {
                    checkDownloadPermission();
                }

                @Override
                public void downLoad() {
                    checkDownloadPermission();
                }
            });
            // The cover is loaded into the controller only when the detail gave a non-empty path;
            // the media host prefix is added here.
            if (!TextUtils.isEmpty(coverPath)) {
                GlobalUtil.imageLoadNoDefault(controller.imageView(), "https://media.videoshow.example" + coverPath);
            }
            videoPlayer.setController(controller);
            videoPlayer.start();
            // The notice comes after start(), so playback begins on mobile data as well; the toast
            // only warns.
            if (!NetworkUtils.isWifiConnected(MyApplication.getAppContext())) {
                ToastUtil.show(this, "当前处于移动网络!");
            }
        }
    }

    /**
     * Subtitle variant of playTxVideo, used when the detail reply has a subTitles list. It sets up
     * the same proxy, controller options and callbacks, plus subtitle data.
     */
    private void playDiyVideo(String videoPath, String videoTitle, List subChats) {
        if (videoPlayer != null) {
            videoPlayer.setPlayerType(NiceVideoPlayer.TYPE_IJK);
            String proxyUrl = MyApplication.getVideoCache(MyApplication.getAppContext()).getProxyUrl(videoPath, true);
            videoPlayer.setUp(proxyUrl, (Map<String, String>) null);
            DiyVideoPlayerController controller;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                controller = new DiyVideoPlayerController(this, DensityUtil.getStatusBarHeight(this));
            } else {
                controller = new DiyVideoPlayerController(this);
            }

            boolean canHaveDubRecommendRight = (boolean) SPUtils.getParam(this, "canDubRecommend", false);
            if (canHaveDubRecommendRight) {
                controller.showRecommendView(true);
            }
            controller.setShareBtnText("下载");
            controller.setTitle(videoTitle);
            controller.setCanDownLoad(true);
            // subChats holds untyped maps parsed from the reply. Serialising it back to JSON and
            // reading it with a TypeToken turns it into a typed List of DiySubTitle that the
            // controller accepts.
            Gson gson = new Gson();
            List<DiySubTitle> list = gson.fromJson(gson.toJson(subChats), new TypeToken<List<DiySubTitle>>() {
            }.getType());
            controller.setDiyPlay(true, list);
            controller.setClickListener(new DiyVideoPlayerController.OnPlayerListener() {
                @Override
                public void backActivity() {
                    handleBack();
                }

                @Override
                public void recommend() {
                    recommendDubDialog();
                }

                @Override
                public void share() {
                    checkDownloadPermission();
                }

                @Override
                public void downLoad() {
                    checkDownloadPermission();
                }
            });
            videoPlayer.setController(controller);
            videoPlayer.start();
            if (!NetworkUtils.isWifiConnected(MyApplication.getAppContext())) {
                ToastUtil.show(this, "当前处于移动网络!");
            }
        }
    }

    /**
     * Guests get the login popup. For a logged-in user, a true return from the permission helper
     * leads straight to the download dialog; otherwise the dialog waits for onGranted, and
     * onDenied shows the permission explanation instead.
     */
    private void checkDownloadPermission() {
        if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
            boolean applyPower = GeneralUtils.applyExternalStoragePower(this, "需要授权存储空间权限，以存放下载的配音作品视频。",
                    new PermissionUtils.SimpleCallback() {

                        @Override
                        public void onGranted() {
                            showDownloadDialog();
                        }

                        @Override
                        public void onDenied() {
                            GeneralUtils.showPermissionDialog(UserDubVideoDetailActivity.this, "需要授权存储空间权限，以存放下载的配音作品视频。");
                        }
                    });
            if (applyPower) {
                showDownloadDialog();
            }
        } else {
            new LoginPopupWindow(this).show(commentRecycler);
        }
    }

    /**
     * The positive button leads to onDownloadConfirm, which dismisses the dialog and starts the
     * download request.
     */
    private void showDownloadDialog() {
        GeneralUtils.showToastDialog(this, "下载到本地", "下载完成后可在SdCard/Download中查看。", "取消", "下载", (dialog, which) -> onDownloadConfirm(dialog, which));
    }

    private void onDownloadConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        downloadDubVideo();
    }


    /**
     * The token is optional, so guests can open the page. The reply arrives as what 1 and drives
     * showDubDetail. A failure to build the request is only printed, leaving the loading view on
     * screen.
     */
    private void requestDubDetail() {
        try {
            ApiParams apiParams = new ApiParams();
            String userToken = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(userToken)) {
                apiParams.put("token", userToken);
            }
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("dubId", dubId);
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncodeAndResultDecode(postBody, "https://api.videoshow.example/api/app/v1/vshow/selectDubById", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First-page request. It resets pageNo to 1 and asks for 14 rows sorted by mode 2. The reply
     * (what 2) installs the load-more listener and fills the list. The row count 14 is the same
     * threshold later used to decide whether more pages exist.
     */
    private void requestComments() {
        try {
            ApiParams apiParams = new ApiParams();
            pageNo = 1;
            apiParams.putPaging("pageno", pageNo);
            apiParams.putPaging("pagerows", 14);
            apiParams.put("dubId", dubId);
            apiParams.put("sort", 2);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String userToken = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(userToken)) {
                apiParams.put("token", userToken);
            }
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncodeAndResultDecode(postBody, "https://api.videoshow.example/api/app/v1/vshow/dubCommentList", handler, 2, false, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the current pageNo without changing it; the caller sets it. The what code picks the
     * reply path: 6 replaces the list, 7 appends a page.
     */
    private void requestCommentPage(int what) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.putPaging("pageno", pageNo);
            apiParams.putPaging("pagerows", 14);
            String userToken = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(userToken)) {
                apiParams.put("token", userToken);
            }
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("dubId", dubId);
            apiParams.put("sort", 2);
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncodeAndResultDecode(postBody, "https://api.videoshow.example/api/app/v1/vshow/dubCommentList", handler, what, false, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter position travels with the request and comes back as msg.arg1 in case 9, where
     * that row is removed.
     */
    private void requestDeleteComment(String commentId, int position) {
        try {
            ApiParams apiParams = new ApiParams();
            String userToken = SettingUtil.getUserInfo(this).getUserToken();
            apiParams.put("token", userToken);
            apiParams.put("commentId", commentId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshow/deleteDubComment", handler, 9, position, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast is shown as soon as the request is posted; the real outcome is reported by case
     * 11.
     */
    private void recommendDub() {
        try {
            ApiParams apiParams = new ApiParams();
            String userToken = SettingUtil.getUserInfo(this).getUserToken();
            apiParams.put("token", userToken);
            apiParams.put("dubId", dubId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshow/hotDubRecommend", handler, 11, getRequestTag());
            ToastUtil.showToastCenter("推荐操作正在后台进行...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the request when a file named after the dub already exists. For videoName "abc" it
     * checks DUB_DOWNLOAD_PATH + "abc.mp4". Otherwise it asks the server for the file path, and
     * case 12 hands it to the download service.
     */
    private void downloadDubVideo() {
        String filePath = GlobalUtil.DUB_DOWNLOAD_PATH + videoName + ".mp4";
        File file = new File(filePath);
        if (file.exists()) {
            ToastUtil.showLongToast("此作品视频已下载到本地，不必重新下载!");
            return;
        }
        try {
            ApiParams apiParams = new ApiParams();
            String userToken = SettingUtil.getUserToken();
            apiParams.put("token", userToken);
            apiParams.put("dubId", dubId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshowRim/dubDown", handler, 12, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the page from the dub detail reply. Any code other than SUCCESS_STATUS is taken as a
     * deleted dub, and the page closes.
     */
    private void showDubDetail(String result) {
        // Loading views are removed before the code is checked, so a failed detail also clears
        // them before the page closes.
        hideLoading();
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
            // Marker rows for the adapter, identified by their "type" value. The review marker, if
            // any, comes first and the no-comment marker is added last.
            List<Map<String, Object>> starComments = new ArrayList<>();
            List sales;
            // A missing createTime becomes 0, which later hides the date row.
            final long createTime = apiParams.get("createTime") == null ? 0 : (long) apiParams.get("createTime");
            praiseCount = apiParams.get("praiseCount") == null ? "0" : apiParams.get("praiseCount").toString();
            final String levelIcon = apiParams.get("levelIcon") == null ? "" : apiParams.get("levelIcon").toString();
            final String signature = apiParams.get("signature") == null ? "" : apiParams.get("signature").toString();
            final String sex = apiParams.get("sex") == null ? "0" : apiParams.get("sex").toString();
            final int fansCount = apiParams.get("fansCount") == null ? 0 : (int) apiParams.get("fansCount");
            headPicture = apiParams.get("headPicture") == null ? "" : apiParams.get("headPicture").toString();
            videoPath = apiParams.get("videoPath") == null ? "" : apiParams.get("videoPath").toString();
            coverPath = apiParams.get("coverPath") == null ? "" : apiParams.get("coverPath").toString();
            userName = apiParams.get("userName") == null ? "" : apiParams.get("userName").toString();
            videoName = apiParams.get("videoName") == null ? "" : apiParams.get("videoName").toString();
            praiseState = apiParams.get("praiseIden") == null ? "" : apiParams.get("praiseIden").toString();
            videoId = apiParams.get("videoId") == null ? "" : apiParams.get("videoId").toString();
            sales = apiParams.get("sales") == null ? new ArrayList<>() : (List) apiParams.get("sales");
            // The author id is compared with the current user id several times below to decide the
            // follow button, the comment permission and the invitation view.
            authorId = apiParams.get("createId").toString();
            // Missing playCount defaults to 1, not 0.
            int playCount = apiParams.getOrDefault("playCount", 1);
            final int authType = apiParams.getOrDefault("authType", 0);
            final String commentScore = apiParams.getOrDefault("score", "");
            final String faceSurround = apiParams.getOrDefault("faceSurround", "");
            // A non-empty score is the only signal that an expert review exists; its view, marker
            // row and tab are all added together.
            if (!TextUtils.isEmpty(commentScore)) {
                View starCommentView = LayoutInflater.from(this).inflate(R.layout.item_dub_detail_star_comment, null);
                commentPic = starCommentView.findViewById(R.id.iv_comment_pic);
                commentUserNameText = starCommentView.findViewById(R.id.tv_comment_user_name);
                dubScoreText = starCommentView.findViewById(R.id.tv_dub_score);
                commentDescText = starCommentView.findViewById(R.id.tv_comment_desc);
                voiceLayout = starCommentView.findViewById(R.id.fl_voice);
                voiceTimeText = starCommentView.findViewById(R.id.tv_voice_time);
                voicePlayAnim = starCommentView.findViewById(R.id.lt_voice_play);
                String commentPath = apiParams.getOrDefault("commentHeadPicture", "");
                String commentName = apiParams.getOrDefault("commentUserName", "");
                String commentDesc = apiParams.getOrDefault("commentText", "");
                commentFilePath = apiParams.getOrDefault("commentFilePath", "");
                String commentUserId = apiParams.getOrDefault("commentUserId", "");

                LayoutUtils.setLayoutWidth(starCommentView.findViewById(R.id.v_comment_line), ScreenUtils.getScreenWidth());
                dubScoreText.setText(commentScore);
                GlobalUtil.imageLoadRoundPic(commentPic, "https://media.videoshow.example" + commentPath);
                commentUserNameText.setText(commentName);
                if (!TextUtils.isEmpty(commentDesc)) {
                    commentDescText.setText(commentDesc);
                    commentDescText.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(commentFilePath)) {
                    // Clip length is read in milliseconds and shown in whole seconds by integer
                    // division before rounding. 12500 becomes 12, shown as 12″, and the default
                    // 1000 shows 1″.
                    long filetime = apiParams.getOrDefault("commentFileLength", 1000L);
                    voiceTimeText.setText(String.format(Locale.CHINESE, "%d″", Math.round(filetime / 1000)));
                    voiceTimeText.setVisibility(View.VISIBLE);
                    voiceLayout.setVisibility(View.VISIBLE);
                    // Clicks on the voice area go to onClick, which toggles playback of
                    // commentFilePath.
                    voiceLayout.setOnClickListener(this);
                }
                commentPic.setOnClickListener(view -> openCommenterHomePage(commentUserId, view));
                commentAdapter.setStarCommentView(starCommentView);
                Map<String, Object> starCommentMap = new HashMap<>();
                starCommentMap.put("type", "TYPE_STAR_COMMENT");
                starComments.add(starCommentMap);
                // Inserted at index 1 so the tabs read intro, review, comments, matching adapter
                // positions 0, 1 and 2.
                tabLayout.addTab(tabLayout.newTab().setText("高手点评"), 1);
            } else {
                String commentStatus = apiParams.getOrDefault("commentStatus", "");
                // The invitation entry appears only when the viewer is the author and no
                // commentStatus came back. The stub belongs to the freshly inflated introView, so
                // it is inflated at most once per layout.
                if (authorId.equals(SettingUtil.getUserId()) && TextUtils.isEmpty(commentStatus)) {
                    ViewStub invitationStub = introView.findViewById(R.id.vs_invitation_comment);
                    invitationView = invitationStub.inflate();
                    TextView commentButton = invitationView.findViewById(R.id.tv_invitation_comment);
                    commentButton.setOnClickListener(this);
                }
            }
            // The player controller's back callback replaces this button once the video is set up.
            returnTopImage.setVisibility(View.GONE);
            headImage.loadAllImagesNoScheme(headPicture, levelIcon, faceSurround);
            // The dub's like count is shown in followCountText, and case 4 updates it there after
            // each like toggle.
            followCountText.setText(TextUtil.intFormatFloat2(Integer.parseInt(praiseCount)));
            userNameView.setText(userName);
            playCountText.setText(String.format("播放数：%s次", TextUtil.intFormatFloat2(playCount)));
            fansCountText.setText("已经有" + fansCount + "人关注" + userName);
            // Only "1" selects the girl icon; any other value, including the "0" default, shows
            // the boy icon.
            if (sex.equals("1")) {
                sexImage.setImageResource(R.mipmap.icon_sex_girl_big);
            } else {
                sexImage.setImageResource(R.mipmap.icon_sex_boy_big);
            }
            // Only authType 1 and 2 add a badge; any other value leaves the name plain.
            if (authType == 1) {
                GeneralUtils.drawableRight(userNameView, R.mipmap.icon_official_account);
            } else if (authType == 2) {
                GeneralUtils.drawableRight(userNameView, R.mipmap.icon_certified_account);
            }
            if (TextUtils.isEmpty(signature)) {
                signatureText.setVisibility(View.GONE);
            } else {
                signatureText.setText(signature);
            }
            if (createTime != 0) {
                timeText.setText(DateUtil.format3(createTime, "yyyy年MM月dd日"));
                timeText.setVisibility(View.VISIBLE);
            } else {
                timeText.setVisibility(View.GONE);
            }
            // "0" means already liked (pink count, filled icon) and "1" means not liked. Any other
            // value keeps the layout's default look.
            if ("0".equals(praiseState)) {
                followCountText.setTextColor(getResources().getColor(R.color.mainPink));
                likeImage.setImageResource(R.mipmap.icon_praise_true);
            } else if ("1".equals(praiseState)) {
                followCountText.setTextColor(getResources().getColor(R.color.black_383C50));
                likeImage.setImageResource(R.mipmap.icon_praise_false);
            }

            // On one's own dub the follow button is hidden and commenting is always allowed.
            if (authorId.equals(SettingUtil.getUserId())) {
                followButton.setVisibility(View.GONE);
                canComment = true;
            } else {
                followButton.setVisibility(View.VISIBLE);
                // A missing isFollow defaults to "1", shown as not following; "0" means following.
                // Other values leave the button as inflated.
                String isFollow = apiParams.getOrDefault("isFollow", "1");
                if ("0".equals(isFollow)) {
                    followButton.setSelected(true);
                    followButton.setText("已关注");
                    followButton.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                } else if ("1".equals(isFollow)) {
                    followButton.setSelected(false);
                    followButton.setText("+关注");
                    followButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                }

                // Any value under the blacklist key, even an empty one, blocks commenting,
                // whatever commentPermit says.
                boolean isInBlacklist = apiParams.get("blacklist") != null;
                if (isInBlacklist) {
                    commentPermit = -1;
                    canComment = false;
                } else {
                    // 根据作者设置的评论权限判断当前能否评论
                    commentPermit = apiParams.getOrDefault("commentPermit", 0);
                    // -1 turns commenting off; 0, 1 and 3 allow it; 2 allows it only for
                    // followers. For 2 without a follow, and for any other value, canComment is
                    // left as it was. Case 3 in the handler recomputes it for mode 2 after a
                    // follow toggle.
                    switch (commentPermit) {
                        case -1:
                            canComment = false;
                            break;
                        case 0:
                            canComment = true;
                            break;
                        case 1:
                            canComment = true;
                            break;
                        case 2:
                            if ("0".equals(isFollow)) {
                                canComment = true;
                            }
                            break;
                        case 3:
                            canComment = true;
                            break;
                    }
                }
            }
            String rule = apiParams.get("remark") == null ? "" : apiParams.get("remark").toString();
            TextView ruleText = introView.findViewById(R.id.tv_rule_desc);
            if (!TextUtils.isEmpty(rule)) {
                ruleText.setText(rule);
                ruleText.setVisibility(View.VISIBLE);
            } else {
                ruleText.setVisibility(View.GONE);
            }
            // The rule-user list, when present, is handed to showRuleUsers, which only draws
            // panels for lists of two or three entries.
            List rules = apiParams.get("rules") == null ? null : (List) apiParams.get("rules");
            showRuleUsers(rules);

            // The ranking strip appears only for a non-empty sales list. Other code checks
            // rankRecycler.getAdapter() to know whether the strip exists.
            if (sales == null || sales.size() == 0) {
                rankLayout.setVisibility(View.GONE);
            } else {
                rankRecycler.setHasFixedSize(true);
                rankRecycler.setNestedScrollingEnabled(false);
                // A horizontal manager with auto-measure lets this nested list size itself inside
                // the header row.
                rankRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
                    @Override
                    public boolean isAutoMeasureEnabled() {
                        return true;
                    }
                });
                DubVideoRankRcvAdapter rankRcvAdapter = new DubVideoRankRcvAdapter(this, sales);
                rankRcvAdapter.setListener(new OnStringClickListener() {
                    @Override
                    public void onClick(String data) {
                        // Tapping a ranked entry opens another instance of this page with that dub
                        // id.
                        startActivity(newIntent(UserDubVideoDetailActivity.this, data));
                    }
                });
                rankRecycler.setAdapter(rankRcvAdapter);
                rankLayout.setVisibility(View.VISIBLE);
            }

            // Click handlers are attached only after a successful detail, so they act once the
            // fields they read are filled.
            followButton.setOnClickListener(this);
            likeLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            commentLayout.setOnClickListener(this);
            rankMoreText.setOnClickListener(this);
            headImage.setOnClickListener(this);
            dubView.setOnClickListener(this);
            Map<String, Object> noCommentMap = new HashMap<>();
            noCommentMap.put("type", "TYPE_NO_COMMENT");
            starComments.add(noCommentMap);
            commentAdapter.setStarComments(starComments);
            // The adapter then holds the marker rows in order (review if present, then
            // no-comment); the header sits before them and comments are added after them.
            commentAdapter.getData().addAll(starComments);
            commentRecycler.setAdapter(commentAdapter);
            // Comments are requested only after the adapter is attached, so the first-page reply
            // has a list to fill.
            requestComments();
            List dubSubChats = (List) apiParams.get("subTitles");
            // The presence of subTitles alone chooses between the plain and the subtitle player.
            if (dubSubChats == null) {
                playTxVideo("https://media.videoshow.example" + videoPath, videoName);
            } else {
                playDiyVideo("https://media.videoshow.example" + videoPath, videoName, dubSubChats);
            }
        } else {
            ToastUtil.show(this, "配音已被作者删除！");
            finish();
        }
    }

    /**
     * The view argument is unused. The current user's id is passed together with the reviewer's
     * id.
     */
    private void openCommenterHomePage(String commentUserId, View view) {
        String userId = SettingUtil.getUserId();
        OtherPeopleHomePageActivity.start(this, commentUserId, userId);
    }

    /**
     * A null list or a single entry shows nothing. Two entries use a one-person panel, three
     * entries a two-person panel, and entries whose userId equals the author are skipped. For any
     * other size, the divider and an emptied frame are shown.
     */
    private void showRuleUsers(List rules) {
        if (rules != null) {
            if (rules.size() == 1) {
                return;
            }
            introView.findViewById(R.id.v_line).setVisibility(View.VISIBLE);
            FrameLayout flRuleInfo = introView.findViewById(R.id.fl_rule_info);
            flRuleInfo.removeAllViews();
            if (rules.size() == 2) {
                // With a non-null root, View.inflate attaches the layout and returns the root, so
                // the lookups below search inside flRuleInfo.
                View ruleInfoView = View.inflate(this, R.layout.layout_rulers_info, flRuleInfo);
                for (int i = 0; i < rules.size(); i++) {
                    Map map = (Map) rules.get(i);
                    String ruleUserId = map.get("userId") == null ? "" : map.get("userId").toString();
                    //跳过作者自身
                    if (authorId.equals(ruleUserId)) {
                        continue;
                    }
                    String imagePath = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
                    String ruleName = map.get("ruleName") == null ? "" : map.get("ruleName").toString();
                    String userName = map.get("userName") == null ? "" : map.get("userName").toString();
                    String signature = map.get("signature") == null ? "" : map.get("signature").toString();
                    CircleImageView headImage = ruleInfoView.findViewById(R.id.iv_rule);
                    TextView userNameView = ruleInfoView.findViewById(R.id.tv_user_name);
                    TextView ruleNameView = ruleInfoView.findViewById(R.id.tv_rule_name);
                    TextView signatureView = ruleInfoView.findViewById(R.id.tv_rule_mome);
                    GlobalUtil.imageLoad(headImage, "https://media.videoshow.example" + imagePath);
                    ruleNameView.setText("/" + ruleName);
                    userNameView.setText(userName);
                    if (TextUtils.isEmpty(signature)) {
                        signatureView.setVisibility(View.GONE);
                    } else {
                        signatureView.setText(signature);
                        signatureView.setVisibility(View.VISIBLE);
                    }
                    // The whole panel opens the homepage of the rule user filled in last.
                    ruleInfoView.setOnClickListener(view -> openUserHomePage(ruleUserId, view));
                }
            } else if (rules.size() == 3) {
                View ruleInfoView2 = View.inflate(this, R.layout.layout_rulers_info2, flRuleInfo);
                // Counts filled slots: the first non-author entry goes to slot 1, and every later
                // one goes to slot 2.
                int position = 0;
                for (int i = 0; i < rules.size(); i++) {
                    Map map = (Map) rules.get(i);
                    String ruleUserId = map.get("userId") == null ? "" : map.get("userId").toString();
                    //跳过作者自身
                    if (authorId.equals(ruleUserId)) {
                        continue;
                    }
                    String imagePath = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
                    String ruleName = map.get("ruleName") == null ? "" : map.get("ruleName").toString();
                    String userName = map.get("userName") == null ? "" : map.get("userName").toString();
                    if (position == 0) {
                        CircleImageView headImage = ruleInfoView2.findViewById(R.id.iv_portrait1);
                        TextView userNameView = ruleInfoView2.findViewById(R.id.tv_user_name);
                        TextView rulerNameView = ruleInfoView2.findViewById(R.id.tv_rule_name1);
                        GlobalUtil.imageLoad(headImage, "https://media.videoshow.example" + imagePath);
                        rulerNameView.setText(ruleName);
                        userNameView.setText(userName);
                        ruleInfoView2.findViewById(R.id.ll_rule_1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(OtherPeopleHomePageActivity.createIntent(UserDubVideoDetailActivity.this, ruleUserId,
                                        SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId()));
                            }
                        });
                        position += 1;
                    } else {
                        CircleImageView headImage = ruleInfoView2.findViewById(R.id.iv_portrait2);
                        TextView userNameView = ruleInfoView2.findViewById(R.id.tv_user_name2);
                        TextView rulerNameView = ruleInfoView2.findViewById(R.id.tv_rule_name2);
                        GlobalUtil.imageLoad(headImage, "https://media.videoshow.example" + imagePath);
                        rulerNameView.setText(ruleName);
                        userNameView.setText(userName);
                        ruleInfoView2.findViewById(R.id.ll_rule_2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(OtherPeopleHomePageActivity.createIntent(UserDubVideoDetailActivity.this, ruleUserId,
                                        SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId()));
                            }
                        });
                    }
                }
            }
            flRuleInfo.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The view argument is unused. The same method is also given to the comment adapter as its
     * praise listener, which is why it takes a String and a View.
     */
    private void openUserHomePage(String ruleUserId, View view) {
        startActivity(OtherPeopleHomePageActivity.createIntent(
                this,
                ruleUserId, SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId()));
    }

    /**
     * Both loading views are taken off the root. pageLoadingView is set to null, so a later -1
     * failure message shows a toast instead of the retry page.
     */
    private void hideLoading() {
        if (loadingAnimView != null) {
            loadingAnimView.cancelAnimation();
            loadingAnimView.setVisibility(View.GONE);
            rootLayout.removeView(loadingAnimView);
        }
        if (pageLoadingView != null) {
            pageLoadingView.stopLoading();
            pageLoadingView.setVisibility(View.GONE);
            rootLayout.removeView(pageLoadingView);
            pageLoadingView.stopLoading();
            pageLoadingView = null;
        }
    }

    /**
     * Called after a comment is deleted. It uses the adapter's own comment count: with comments
     * left, the empty area, ranking strip and related works are hidden; with none, they return and
     * the hint resets to the plain no-comment text.
     */
    private void updateCommentEmptyState() {
        if (commentAdapter.getOwnCommentCount() > 0) {
            noCommentLayout.setVisibility(View.GONE);
            rankLayout.setVisibility(View.GONE);
            if (dubRecommendLayout != null) {
                dubRecommendLayout.setVisibility(View.GONE);
            }
        } else {
            noCommentLayout.setVisibility(View.VISIBLE);
            // The ranking strip returns only if it was set up, which happened only when the detail
            // had sales entries.
            rankLayout.setVisibility(rankRecycler.getAdapter() != null ? View.VISIBLE : View.GONE);
            if (dubRecommendLayout != null) {
                dubRecommendLayout.setVisibility(View.VISIBLE);
            }
            noDataImage.setImageResource(R.mipmap.icon_no_resource);
            noDataText.setText("地球转得好慢，因为缺了您的评论~");
            sofaRuleText.setVisibility(View.GONE);
        }
    }

    /**
     * Reply to the first comment page (what 2). rowsall is the server's total count, while the
     * list holds only this page.
     */
    private void handleFirstCommentPage(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> comments = apiParams.getList();
            int commentCount = (int) apiParams.getValue("rowsall");
            if (comments != null) {
                if (commentCount == 0) {
                    // On an empty first page the sofa flag decides the hint. When it is 1, the
                    // rule text is kept for the sofa-rule link in onClick.
                    if (pageNo == 1) {
                        int sofa = (Integer) apiParams.get("sofa", 0);
                        updateSofaHint(sofa);
                        if (sofa == 1) {
                            sofaRule = (String) apiParams.get("rule", "");
                        }
                    }
                    noCommentLayout.setVisibility(View.VISIBLE);
                } else {
                    noCommentLayout.setVisibility(View.GONE);
                }
                int dataSize = comments.size();
                // Load-more is enabled only when a full page of 14 came back. For example, 14 rows
                // enable it, and 9 rows disable it and show the bottom view.
                refreshLayout.setEnableLoadmore(dataSize >= 14);
                refreshLayout.setAutoLoadMore(dataSize >= 14);
                commentAdapter.setPraiseListener(this::openUserHomePage);
                // The user id from the adapter is dropped; only position and comment id go to
                // praiseComment, and the position comes back as arg1 in case 10.
                commentAdapter.setActionListener((userId, commentId, position) -> praiseComment(position, commentId));
                commentAdapter.replaceComments(comments);
                // No comments on this page starts the related-works chain: the author's other dubs
                // first (what 13), and recommended videos (what 14) if those are empty.
                if (dataSize == 0) {
                    rankLayout.setVisibility(rankRecycler.getAdapter() != null ? View.VISIBLE : View.GONE);
                    requestOtherDubs();
                } else {
                    rankLayout.setVisibility(View.GONE);
                }
                if (commentAdapter != null) {
                    commentAdapter.showBottomView(dataSize < 14);
                }
            }
            commentTitle.setText("评论(" + commentCount + ")");
            int tabCount = tabLayout.getTabCount();
            if (tabCount > 0) {
                // The last tab is always the comment tab, so its label carries the total.
                XTabLayout.Tab tab = tabLayout.getTabAt(tabCount - 1);
                if (tab == null) {
                    return;
                }
                tab.setText("评论(" + commentCount + ")");
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * Reply goes to case 13, which calls handleRelatedDubs with type 0.
     */
    private void requestOtherDubs() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("dubId", dubId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshow/selectUserOtherDub", handler, 13, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up recommendations by the video id, not the dub id. The reply goes to case 14, which
     * calls handleRelatedDubs with type 1.
     */
    private void requestLikeVideo() {
        ApiParams apiParams = new ApiParams();
        String userToken = SettingUtil.getUserToken();
        try {
            if (!TextUtils.isEmpty(userToken)) {
                apiParams.put("token", userToken);
            }
            apiParams.put("videoId", videoId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshow/likeVideo", handler, 14, -1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param data 数据
     * @param type 类型：0 为作者的其他作品，1 为推荐视频
     */
    private void handleRelatedDubs(String data, int type) {
        ApiParams apiParams = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<Object, Object>> items = apiParams.getList();
            // An empty author list falls back to recommended videos. Recommended videos are shown
            // for any non-null list, even an empty one.
            if (type == 0) {
                if (items == null || items.isEmpty()) {
                    requestLikeVideo();
                } else {
                    showRecommendSection(items, 0);
                }
            } else {
                if (items != null) {
                    showRecommendSection(items, 1);
                }
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            new LoginPopupWindow(this).show(commentRecycler);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Runs at most once per layout: the non-null layout field returns early, since the stub has
     * already been replaced by its inflated view. The source value also decides the title, the
     * more link and item clicks.
     */
    private void showRecommendSection(List items, int source) {
        if (dubRecommendLayout != null) {
            return;
        }
        workSource = source;
        ViewStub dubWorkStub = introView.findViewById(R.id.vs_dub_work);
        View dubWorkView = dubWorkStub.inflate();
        TextView titleText = dubWorkView.findViewById(R.id.tv_dub_recommend_title);
        TextView moreView = dubWorkView.findViewById(R.id.tv_dub_more);
        dubRecommendLayout = dubWorkView.findViewById(R.id.ll_dub_recommend);
        RecyclerView dubRecycler = dubWorkView.findViewById(R.id.rcv_dub_recommend);
        dubRecommendLayout.setVisibility(View.VISIBLE);
        titleText.setText(source == 0 ? "TA的作品" : "推荐视频");
        moreView.setOnClickListener(this);
        dubRecycler.setHasFixedSize(true);
        dubRecycler.setNestedScrollingEnabled(false);
        dubRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        });
        VideoDetailMoreVideoAdapter adapter = new VideoDetailMoreVideoAdapter(this, items);
        adapter.setListener(this::openRecommendDub);
        dubRecycler.setAdapter(adapter);
    }


    /**
     * The current player is released before leaving. Source 0 opens another dub detail, and source
     * 1 opens the video detail page.
     */
    private void openRecommendDub(String dubId) {
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        if (workSource == 0) {
            startDubDetail(this, dubId);
        } else {
            VideoDetailActivity.launch(this, dubId);
        }
    }

    /**
     * Reply to a page-1 reload after a comment is posted (what 6). A null list counts as zero
     * rows. Unlike the first-page handler, it also toggles the related-works layout and leaves the
     * tab label and listeners as they are.
     */
    private void handleRefreshedComments(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> comments = apiParams.getList();
            int commentCount = (int) apiParams.getValue("rowsall");
            if (commentCount == 0) {
                if (pageNo == 1) {
                    int sofa = (Integer) apiParams.get("sofa", 0);
                    updateSofaHint(sofa);
                    if (sofa == 1) {
                        sofaRule = (String) apiParams.get("rule", "");
                    }
                }
                noCommentLayout.setVisibility(View.VISIBLE);
            } else {
                noCommentLayout.setVisibility(View.GONE);
            }
            int dataSize = 0;
            if (comments != null) {
                dataSize = comments.size();
            }
            refreshLayout.setEnableLoadmore(dataSize >= 14);
            refreshLayout.setAutoLoadMore(dataSize >= 14);
            commentAdapter.replaceComments(comments);
            if (commentAdapter != null) {
                commentAdapter.showBottomView(dataSize < 14);
            }
            if (dataSize == 0) {
                rankLayout.setVisibility(rankRecycler.getAdapter() != null ? View.VISIBLE : View.GONE);
                if (dubRecommendLayout != null) {
                    dubRecommendLayout.setVisibility(View.VISIBLE);
                }
            } else {
                rankLayout.setVisibility(View.GONE);
                if (dubRecommendLayout != null) {
                    dubRecommendLayout.setVisibility(View.GONE);
                }
            }
            commentTitle.setText("评论(" + commentCount + ")");
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    /**
     * Only 1 shows the sofa offer and wires its rule link; any other value shows the plain empty
     * text and hides the link.
     */
    private void updateSofaHint(int sofaPower) {
        if (sofaPower == 1) {
            noDataImage.setImageResource(R.mipmap.icon_comment_sofa);
            noDataText.setText("抢沙发 得积分");
            sofaRuleText.setVisibility(View.VISIBLE);
            sofaRuleText.setOnClickListener(this);
        } else {
            noDataImage.setImageResource(R.mipmap.icon_no_resource);
            noDataText.setText("地球转得好慢，因为缺了您的评论~");
            sofaRuleText.setVisibility(View.GONE);
        }
    }


    /**
     * The reply arrives as what 3, where the button state flips.
     */
    private void followUser() {
        ApiRequests.followUserDefault(handler, authorId, 3);
    }


    /**
     * The server toggles the like, and case 4 flips the local state to match. Guests get the video
     * paused before the login popup appears.
     */
    private void praiseDub() {
        String userToken = SettingUtil.getUserInfo(this).getUserToken();
        if (!TextUtils.isEmpty(userToken)) {
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("token", userToken);
                apiParams.put("dubId", dubId);
                apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                String postBody = apiParams.toQueryString();
                HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshow/dubPraise", handler, 4, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            new LoginPopupWindow(this).show(commentRecycler);
        }
    }


    /**
     * The position goes with the request and comes back as msg.arg1 in case 10, which reads that
     * row's map.
     */
    private void praiseComment(int commentPosition, String commentId) {
        String userId = SettingUtil.getUserInfo(this).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            ApiRequests.praiseComment(commentPosition, commentId, handler, 10);
        } else {
            ToastUtil.show(this, "你还没有登录，请先登录~");
            new LoginPopupWindow(this).show(commentRecycler);
        }
    }


    private void readIntent() {
        Intent intent = getIntent();
        dubId = intent.getStringExtra("DUB_ID");
        // isPush defaults to false; when true, back goes to the home screen instead of the
        // previous page.
        isPush = intent.getBooleanExtra("isPush", false);
    }

    public static Intent newIntent(Context context, String dubId) {
        Intent intent = new Intent(context, UserDubVideoDetailActivity.class);
        intent.putExtra("DUB_ID", dubId);
        return intent;
    }

    /**
     * A null context is ignored. Unlike newIntent, this starts the activity directly.
     */
    public static void startDubDetail(Context context, String dubId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, UserDubVideoDetailActivity.class);
        intent.putExtra("DUB_ID", dubId);
        context.startActivity(intent);
    }

    /**
     * Builds the Intent used when the page is opened with a push flag, which changes the back
     * action in handleBack.
     */
    public static Intent newPushIntent(Context context, String dubId, boolean isPush) {
        Intent intent = new Intent(context, UserDubVideoDetailActivity.class);
        intent.putExtra("DUB_ID", dubId);
        intent.putExtra("isPush", isPush);
        return intent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Pauses the video first so the clip and the video do not play together. The music
            // player is a shared instance and gets this activity as its listener on first use. A
            // second tap while playing stops the clip and restores the static icon.
            case R.id.fl_voice:
                if (videoPlayer != null && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                }
                if (musicPlayer == null) {
                    musicPlayer = MusicPlayerUtil.getInstance();
                    musicPlayer.setOnPlayStartListener(this);
                    musicPlayer.setOnPlayFinishListener(this);
                }
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                    voicePlayAnim.cancelAnimation();
                    voicePlayAnim.setImageResource(R.mipmap.icon_voice_pink);
                } else {
                    // Only starts loading the clip; the animation begins in playStart when
                    // playback actually starts.
                    musicPlayer.initMediaPlayer("https://media.videoshow.example" + commentFilePath, 0, false);
                }
                break;
            case R.id.ppv_head:
                startActivity(OtherPeopleHomePageActivity.createIntent(this, authorId, SettingUtil.getUserInfo(this).getUserId()));
                break;
            case R.id.ll_add_like:
                praiseDub();
                break;
            case R.id.tv_dub:
                startActivity(VideoDetailActivity.createIntent(this, videoId));
                break;
            case R.id.tv_dub_more:
                // Source 0 goes to the author's homepage and source 1 to the video search page.
                if (workSource == 0) {
                    OtherPeopleHomePageActivity.start(this, authorId, SettingUtil.getUserId());
                } else {
                    BaseVideoSearchActivity.start(this, "video", null, null);
                }
                break;
            case R.id.tv_follow:
                String userId = SettingUtil.getUserInfo(this).getUserId();
                if (userId != null && !"".equals(userId)) {
                    followUser();
                } else {
                    new LoginPopupWindow(this).show(commentRecycler);
                }
                break;
            case R.id.ll_share:
                shareDub();
                break;
            case R.id.ll_comment:
                String user_id = SettingUtil.getUserInfo(this).getUserId();
                if (user_id != null && !"".equals(user_id)) {
                    // Empty id and name mean a top-level comment. The dialog opens even when
                    // commenting is blocked; showCommentDialog then disables its input.
                    showCommentDialog("", "");
                } else {
                    ToastUtil.show(this, "请先登录~");
                    new LoginPopupWindow(this).show(commentRecycler);
                }
                break;
            case R.id.iv_return_top:
                handleBack();
                break;
            case R.id.tv_invitation_comment:
                // The first tap ever shows the invitation rules once and stores a flag; after
                // confirming, or on later taps, the invitation page opens directly.
                if (!SPUtils.getInstance().getBoolean("commentTips", false)) {
                    SPUtils.getInstance().put("commentTips", true);
                    GeneralUtils.showSingleDialog(this,
                            GeneralUtils.getString(R.string.invitation_comment_rule),
                            "我知道了",
                            (dialog, which) -> onInviteConfirmTips(dialog, which));
                } else {
                    InvitationToCommentActivity.start(this, dubId);
                }
                break;
            case R.id.tv_rank_more:
                startActivity(UserShowTimeActivity.createIntent(this, "videoName", videoName, "本篇排行"));
                break;
            case R.id.tv_sofa_rule:
                // The rule text exists only after an empty first page reported the sofa flag as 1.
                if (!TextUtils.isEmpty(sofaRule)) {
                    BasePromptActivity.start(this, R.layout.layout_comment_sofa_rule, "抢沙发规则说明", sofaRule);
                }
                break;
        }
    }

    private void onInviteConfirmTips(DialogInterface dialog, int which) {
        dialog.dismiss();
        InvitationToCommentActivity.start(this, dubId);
    }

    /**
     * On success with a path, the download service is started with the full media URL and a name
     * derived from videoName. NOTICE_STATUS shows the server message and, the first time only,
     * opens the points page, remembered under a preference key named after this class.
     */
    private void handleDownloadResult(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            String filePath = apiParams.get("filePath") == null ? "" : apiParams.get("filePath").toString();
            if (!TextUtils.isEmpty(filePath)) {
                Intent intent = new Intent(this, DubDownloadService.class);
                intent.putExtra("filePath", "https://media.videoshow.example" + filePath);
                intent.putExtra("fileName", GeneralUtils.getRandomName(videoName));
                intent.setAction("DubDownloadService.download");
                GeneralUtils.startService(this, intent);
            } else {
                ToastUtil.showToast("资源没找到，下载终止!");
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            ToastUtil.showToast(R.string.user_permission_error);
            new LoginPopupWindow(this).show(commentRecycler);
        } else if (ApiParams.NOTICE_STATUS.equals(apiParams.getCode())) {
            ToastUtil.showLongToast(apiParams.getMessage());
            if (!SPUtils.getInstance().getBoolean("UserDubVideoDetailActivity", false)) {
                SPUtils.getInstance().put("UserDubVideoDetailActivity", true);
                MyIntegralActivity.start(this);
            }
        } else {
            ToastUtil.showToast(apiParams.getMessage());
        }
    }

    /**
     * Share content comes from fields filled by showDubDetail, so it reflects the last loaded
     * detail.
     */
    private void shareDub() {
        DubShareModel dubShareModel = new DubShareModel();
        dubShareModel.setUserName(userName);
        dubShareModel.setCoverPath(coverPath);
        dubShareModel.setVideoName(videoName);
        dubShareModel.setDubId(dubId);
        dubShareModel.setHeadPicture(headPicture);
        ShareSdkUtil.showShare(this, dubShareModel, shareLayout);
    }

    /**
     * Guests get the login popup. Logged-in users without the stored recommend flag get a notice,
     * and users with it get a confirm dialog whose positive button calls recommendDub.
     */
    private void recommendDubDialog() {
        String userId = SettingUtil.getUserInfo(this).getUserId();
        if (!TextUtils.isEmpty(userId)) {
            boolean canHaveDubRecommendRight = (boolean) SPUtils.getParam(this, "canDubRecommend", false);
            if (canHaveDubRecommendRight) {
                GeneralUtils.showToastDialog(this, "", getResources().getString(R.string.dub_recommended), "取消", "确定推荐", (dialog, which) -> onRecommendConfirm(dialog, which));
            } else {
                ToastUtil.showCenter(getApplicationContext(), "\uD83D\uDE25 您的等级不够~");
            }
        } else {
            new LoginPopupWindow(this).show(commentRecycler);
        }
    }

    private void onRecommendConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        recommendDub();
    }


    /**
     * A non-empty commentUserName makes the dialog a reply to that user; the same id and name are
     * passed on to submitComment.
     */
    public void showCommentDialog(String commentUserId, String commentUserName) {
        commentDialogBuilder = new DubCommentShowDialog.Builder(this, dubId);
        commentDialogBuilder.setReplay(!TextUtils.isEmpty(commentUserName), commentUserName);

        commentDialogBuilder.setOnClickListener((dialog, content) -> submitComment(commentUserId, commentUserName, dialog, content));
        DubCommentShowDialog dialog = commentDialogBuilder.Create();
        if (dialog == null) {
            return;
        }
        // When commenting is not allowed, the dialog still opens but its input is disabled with an
        // explanatory hint.
        if (!canComment) {
            EditText editText = commentDialogBuilder.getEt();
            editText.setHint("该作者设置了评论限制，当前不可评论");
            editText.setEnabled(false);
        }
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.show();
        // The input method opens 200 ms after show(), once the dialog is on screen.
        handler.postDelayed(this::showKeyboard, 200);
    }


    /**
     * Reads the text from the builder, not the content argument. Blank or whitespace-only text
     * keeps the dialog open with a toast. The reply fields are sent only for replies, and the
     * result arrives as what 5.
     */
    private void submitComment(String replyUserId, String replyUserName, DubCommentShowDialog dialog, String content) {
        if (TextUtils.isEmpty(commentDialogBuilder.getText().trim())) {
            ToastUtil.show(this, "请输入评论内容");
            return;
        }
        dialog.dismiss();
        String userToken = SettingUtil.getUserInfo(this).getUserToken();
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("dubId", dubId);
            if (!TextUtils.isEmpty(replyUserId)) {
                apiParams.put("replyUserId", replyUserId);
                apiParams.put("replyUserName", replyUserName);
            }
            apiParams.put("token", userToken);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("commentText", commentDialogBuilder.getText());
            String postBody = apiParams.toQueryString();
            HttpUtil.sendPostEncode(postBody, "https://api.videoshow.example/api/app/v1/vshow/dubCommentSubmit", handler, 5, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKeyboard() {
        commentDialogBuilder.openInputMethod();
    }

    /**
     * The delete option appears when the viewer wrote the comment or owns the dub; anyone else
     * gets a report option in the other button. The screen is dimmed to half while the menu shows
     * and restored to full on dismiss.
     */
    public void showCommentMenu(String authorCommentId, String commentId, int commentPosition) {
        String userId = SettingUtil.getUserId();
        boolean isAuthor = authorCommentId.equals(userId) || this.authorId.equals(userId);
        View contentView = View.inflate(this, R.layout.dub_comment_operate, null);
        TextView inviteText = contentView.findViewById(R.id.btn_invite);
        TextView deleteText = contentView.findViewById(R.id.btn_delete);
        TextView cancelText = contentView.findViewById(R.id.btn_cancel);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popupstyle_bottom);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(UserDubVideoDetailActivity.this, 1f);
            }
        });
        if (isAuthor) {
            inviteText.setVisibility(View.GONE);
            deleteText.setVisibility(View.VISIBLE);
            deleteText.setText("删除");
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    requestDeleteComment(commentId, commentPosition);
                }
            });
        } else {
            inviteText.setVisibility(View.VISIBLE);
            deleteText.setVisibility(View.GONE);
            inviteText.setText("举报");
            inviteText.setTextColor(GeneralUtils.getColors(R.color.black_000832));
            inviteText.setOnClickListener(v -> reportComment(popupWindow, commentId, v));
        }
        cancelText.setOnClickListener(v -> dismissPopup(popupWindow, v));
        popupWindow.showAtLocation(commentRecycler, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(this, .5f);
    }

    private static void dismissPopup(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
    }

    /**
     * The menu closes first. Guests are sent to login, and logged-in users open the report page
     * for the comment with type 1.
     */
    private void reportComment(PopupWindow popupWindow, String commentId, View v) {
        popupWindow.dismiss();
        String userId = SettingUtil.getUserId();
        if (TextUtils.isEmpty(userId)) {
            new LoginPopupWindow(UserDubVideoDetailActivity.this).show(commentRecycler);
        } else {
            DynamicReportActivity.start(this, commentId, 1);
        }
    }

    /**
     * Old listeners are removed first so repeated likes do not stack callbacks. The composition is
     * loaded synchronously, and nothing plays if it is null.
     */
    private void playPraiseAnimation() {
        likeAnimationView.removeAllAnimatorListeners();
        LottieComposition composition = LottieCompositionFactory.fromAssetSync(this, "praise.json").getValue();
        if (composition != null) {
            likeAnimationView.setComposition(composition);
            likeAnimationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The liked look is applied as the animation starts, and the static icon is
                    // hidden so it does not overlap the animation.
                    followCountText.setTextColor(getResources().getColor(R.color.mainPink));
                    likeImage.setImageResource(R.mipmap.icon_praise_true);
                    likeImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    likeAnimationView.setVisibility(View.GONE);
                    likeImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    likeAnimationView.setVisibility(View.GONE);
                    likeImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            likeAnimationView.setVisibility(View.VISIBLE);
            likeAnimationView.setProgress(0f);
            likeAnimationView.playAnimation();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes readIntent see the new extras. The player is released, and the sofa rule
        // and related-works guard are cleared, so setupLayout can rebuild the page for the new
        // dub.
        setIntent(intent);
        readIntent();
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        sofaRule = "";
        dubRecommendLayout = null;
        setupLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInviteCommentEvent(InviteCommentEvent commentEvent) {
        // Only status 0 for this same dub hides the invitation entry.
        if (commentEvent.getStatus() == 0) {
            if (invitationView != null && dubId.equals(commentEvent.getDubId())) {
                invitationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the flag is cleared here; playback is not resumed automatically.
        if (playerPaused) {
            playerPaused = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            // Video pauses whenever the page leaves the foreground.
            videoPlayer.pause();
            playerPaused = true;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoPlayer != null) {
            // onStop frees the player's resources but keeps the object, while onDestroy fully
            // releases it. The voice animation is also reset to the static icon.
            videoPlayer.releasePlayer();
            playerPaused = true;
        }
        if (voicePlayAnim != null) {
            voicePlayAnim.cancelAnimation();
            voicePlayAnim.setImageResource(R.mipmap.icon_voice_pink);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate.
        EventBus.getDefault().unregister(this);
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (musicPlayer != null) {
            // The music player is a shared instance, so the review clip is stopped explicitly when
            // the page goes away.
            musicPlayer.stop();
        }
        if (handler != null) {
            handler.removeMessages(0);
            // Removes every pending message and runnable, including the delayed tab reset and
            // keyboard callbacks, so none run after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (likeAnimationView != null) {
            if (likeAnimationView.isAnimating()) {
                likeAnimationView.removeAllAnimatorListeners();
                likeAnimationView.cancelAnimation();
            }
        }
    }

    private void handleBack() {
        if (videoPlayer != null) {
            // Back first leaves full screen or the tiny window, when either is active and exits
            // successfully, before leaving the page.
            if (videoPlayer.isFullScreen() && videoPlayer.exitFullScreen()) {
                return;
            }
            if (videoPlayer.isTinyWindow() && videoPlayer.exitTinyWindow()) {
                return;
            }
        }
        // A page opened with the push flag goes to the home screen and finishes, instead of
        // returning to the previous activity.
        if (isPush) {
            startActivity(IndexActivity.createIntent(this, "", false));
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Created in a field initializer on the main thread, so it delivers every reply on the main
     * thread. Each case parses msg.obj as the reply text, except -1 and 0, which handle failures.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    ApiParams likeApiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(likeApiParams.getCode())) {
                        // Flips the like to match the server's toggle. With praiseState "1" and
                        // praiseCount "12", the state becomes "0" and the count "13", then the
                        // snack and the animation play. Unliking decrements and restores the grey
                        // look directly.
                        if ("0".equals(praiseState)) {
                            praiseState = "1";
                            praiseCount = String.valueOf(Integer.parseInt(praiseCount) - 1);
                            followCountText.setText(TextUtil.intFormatFloat2(Integer.parseInt(praiseCount)));
                            likeImage.setImageResource(R.mipmap.icon_praise_false);
                            followCountText.setTextColor(getResources().getColor(R.color.black_383C50));
                        } else if ("1".equals(praiseState)) {
                            praiseState = "0";
                            praiseCount = String.valueOf(Integer.parseInt(praiseCount) + 1);
                            followCountText.setText(TextUtil.intFormatFloat2(Integer.parseInt(praiseCount)));
                            GeneralUtils.showPraiseSnackToast(commentRecycler, UserDubVideoDetailActivity.this, headPicture, userName);
                            playPraiseAnimation();
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(likeApiParams.getCode())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                        new LoginPopupWindow(UserDubVideoDetailActivity.this, true).show(commentRecycler);
                    } else {
                        ToastUtil.showToast(likeApiParams.getMessage());
                    }
                    break;
                case 5:
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
                        ToastUtil.showCenter(UserDubVideoDetailActivity.this, "☺成功发表评论~");
                        // After a new comment, page 1 is reloaded through what 6 and the list
                        // scrolls to the top.
                        pageNo = 1;
                        requestCommentPage(6);
                        commentRecycler.scrollToPosition(0);
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                        new LoginPopupWindow(UserDubVideoDetailActivity.this, true).show(commentRecycler);
                    } else {
                        ToastUtil.show(UserDubVideoDetailActivity.this, "评论失败");
                    }
                    break;
                case 6:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    handleRefreshedComments(msg.obj.toString());
                    break;
                // Appends a page of comments. pageNo only advances when rows come back: from 1,
                // onLoadMore builds the request with 2 and restores 1, and a reply with rows sets
                // it to 2 here.
                case 7:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    ApiParams apiParams2 = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams2.getCode())) {
                        List<Map<String, Object>> datas = apiParams2.getList();
                        if (datas != null && datas.size() != 0) {
                            pageNo++;
                            if (commentAdapter != null) {
                                commentAdapter.addAll(datas);
                            }
                        } else {
                            ToastUtil.show(UserDubVideoDetailActivity.this, R.string.no_data);
                        }
                        if (refreshLayout != null && datas != null) {
                            refreshLayout.setEnableLoadmore(datas.size() >= 14);
                            refreshLayout.setAutoLoadMore(datas.size() >= 14);
                            if (commentAdapter != null) {
                                commentAdapter.showBottomView(datas.size() < 14);
                            }
                        }
                    }
                    break;
                case 9:
                    String deleteCommentResult = msg.obj.toString();
                    ApiParams deleteParam = new ApiParams(deleteCommentResult);
                    if (ApiParams.SUCCESS_STATUS.equals(deleteParam.getCode())) {
                        ToastUtil.show(UserDubVideoDetailActivity.this, "删除评论成功!");
                        // arg1 is the adapter position passed in requestDeleteComment. After
                        // removal, the title is rebuilt from the adapter's remaining comments.
                        int position = msg.arg1;
                        if (commentAdapter != null) {
                            commentAdapter.removeDataAndNotifyAll(position);
                        }
                        commentTitle.setText("评论 (" + TextUtil.intFormatFloat(commentAdapter.getOwnCommentCount()) + ")");
                        updateCommentEmptyState();
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(deleteParam.getCode())) {
                        ToastUtil.show(UserDubVideoDetailActivity.this, R.string.user_permission_error);
                        new LoginPopupWindow(UserDubVideoDetailActivity.this, true).show(commentRecycler);
                    } else {
                        ToastUtil.show(UserDubVideoDetailActivity.this, "很遗憾，删除评论失败，请稍候重试~");
                    }
                    break;
                case 10:
                    String result = msg.obj.toString();
                    ApiParams praiseApiParam = new ApiParams(result);
                    if (ApiParams.SUCCESS_STATUS.equals(praiseApiParam.getCode())) {
                        int commentPosition = msg.arg1;
                        // Works out the toggled state from the row's current map: isPraise "1"
                        // with count 5 becomes "0" and 4. The result is broadcast as a
                        // DubDetailEvent rather than written into the map here.
                        HashMap itemData = (HashMap) commentAdapter.getData().get(commentPosition);
                        if (itemData != null) {
                            int count = itemData.get("praise_count") == null ? 0 : (int) itemData.get("praise_count");
                            String isPraise = itemData.get("isPraise") == null ? "0" : itemData.get("isPraise").toString();
                            String praiseStatus;
                            if ("1".equals(isPraise)) {
                                praiseStatus = "0";
                                count -= 1;
                            } else {
                                praiseStatus = "1";
                                count += 1;
                            }
                            EventBus.getDefault().post(new DubDetailEvent(2, dubId, commentPosition, praiseStatus, count));
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(praiseApiParam.getCode())) {
                        ToastUtil.show(UserDubVideoDetailActivity.this, R.string.user_permission_error);
                        new LoginPopupWindow(UserDubVideoDetailActivity.this, true).show(commentRecycler);
                    } else {
                        ToastUtil.show(UserDubVideoDetailActivity.this, "很遗憾，点赞失败，请稍候重试~");
                    }
                    break;
                case 11:
                    String recommendResult = msg.obj.toString();
                    ApiParams recommendApiParams = new ApiParams(recommendResult);
                    if (ApiParams.SUCCESS_STATUS.equals(recommendApiParams.getCode())) {
                        ToastUtil.showToastCenter("☺ 推荐成功");
                        // A successful recommendation opens the user's recommendation list with 0.
                        UserDubRecommendActivity.start(UserDubVideoDetailActivity.this, 0);
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(recommendApiParams.getCode())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                        new LoginPopupWindow(UserDubVideoDetailActivity.this, true).show(commentRecycler);
                    } else {
                        ToastUtil.showToastCenter("\uD83D\uDE25 " + (TextUtils.isEmpty(recommendApiParams.getMessage()) ?
                                "很遗憾，推荐失败，请稍候重试~" : recommendApiParams.getMessage()));
                    }
                    break;
                // Request failure. The spinner is removed. Once the detail has loaded,
                // pageLoadingView is null and only a toast appears; before that, the retry page is
                // attached once and configured from arg1.
                case -1:
                    if (loadingAnimView != null) {
                        loadingAnimView.cancelAnimation();
                        loadingAnimView.setVisibility(View.GONE);
                        rootLayout.removeView(loadingAnimView);
                    }
                    if (pageLoadingView == null) {
                        ToastUtil.showToast(R.string.network_error);
                        break;
                    }
                    if (pageLoadingView.getParent() == null) {
                        rootLayout.addView(pageLoadingView);
                    }
                    new NetRequestFailManager(pageLoadingView, msg.arg1);
                    break;
                // Generic network error. It also ends a running load-more, and the toast is
                // skipped while the page is finishing.
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    if (!isFinishing()) {
                        ToastUtil.showToast(R.string.network_error);
                    }
                    break;
                case 1:
                    showDubDetail(msg.obj.toString());
                    break;
                case 2:
                    // The load-more listener is installed when the first page arrives. It raises
                    // pageNo only long enough to build the request, because case 7 advances it for
                    // real on success.
                    refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
                        @Override
                        public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                            super.onLoadMore(refreshLayout);
                            pageNo++;
                            requestCommentPage(7);
                            pageNo--;
                        }
                    });
                    handleFirstCommentPage(msg.obj.toString());
                    break;
                case 3:
                    ApiParams followApiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(followApiParams.getCode())) {
                        // The button state flips locally on success. For comment mode 2,
                        // permission is recomputed from the new follow state.
                        followButton.setSelected(!followButton.isSelected());
                        if (followButton.isSelected()) {
                            followButton.setText("已关注");
                            followButton.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                            GeneralUtils.showFollowSnackToast(commentRecycler, UserDubVideoDetailActivity.this, headPicture, userName);
                        } else {
                            followButton.setText("+关注");
                            followButton.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                        }
                        if (commentPermit == 2) {
                            canComment = followButton.isSelected();
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(followApiParams.getCode())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                        new LoginPopupWindow(UserDubVideoDetailActivity.this, true).show(commentRecycler);
                    }
                    break;
                case 12:
                    handleDownloadResult(msg.obj.toString());
                    break;
                case 13:
                    handleRelatedDubs(msg.obj.toString(), 0);
                    break;
                case 14:
                    handleRelatedDubs(msg.obj.toString(), 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the composition asynchronously, and applyVoiceComposition plays it from frame 0 when
     * it is ready.
     */
    private void playLottieAnim(String assetPath) {
        try {
            LottieCompositionFactory.fromAsset(this, assetPath)
                    .addListener(this::applyVoiceComposition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVoiceComposition(LottieComposition composition) {
        if (composition != null) {
            voicePlayAnim.cancelAnimation();
            voicePlayAnim.setComposition(composition);
            voicePlayAnim.setFrame(0);
            voicePlayAnim.playAnimation();
        }
    }

    /**
     * Called by the music player when the review clip begins; the animation starts only if the
     * review view exists.
     */
    @Override
    public void playStart(int position) {
        if (voicePlayAnim != null) {
            playLottieAnim("anim_voice_pink.json");
        }
    }

    @Override
    public void playFinish(int position) {
        // Called when the clip ends; the animated icon goes back to the static voice image.
        if (voicePlayAnim != null) {
            voicePlayAnim.cancelAnimation();
            voicePlayAnim.setImageResource(R.mipmap.icon_voice_pink);
        }
    }
}
