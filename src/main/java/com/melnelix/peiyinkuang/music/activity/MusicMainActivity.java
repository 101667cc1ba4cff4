/*
 * Shows the detail page for one music track: cover, title, singer, play count, like and share
 * counts, a paged comment list and a full-screen lyric popup. It also drives a background play
 * service through intents. onCreate reads the track id and syncs with whatever the service is
 * already playing. initContent then inflates the layout and requests the track, either by id or
 * from the index endpoint. Every network reply arrives on uiHandler keyed by a request code, and
 * the matching handler method updates the shared fields and views. Playback changes come back as
 * EventBus events, which switch the play icons and the rotating cover animators on both the page
 * and the popup.
 */
package com.melnelix.peiyinkuang.music.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.google.android.material.appbar.AppBarLayout;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.AppBarStateChangeListener;
import com.melnelix.peiyinkuang.base.event.MusicEvent;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.music.adapter.MusicCommentRcvAdapter;
import com.melnelix.peiyinkuang.music.model.MusicInfo;
import com.melnelix.peiyinkuang.music.model.MusicShareInfo;
import com.melnelix.peiyinkuang.music.model.MusicUserInfo;
import com.melnelix.peiyinkuang.music.service.MusicPlayService;
import com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description : 音乐详情主界面
 */
public class MusicMainActivity extends BaseActivity implements View.OnClickListener, MusicPlayerUtil.OnPlayError, MusicPlayerUtil.OnPlayFinish, MusicPlayerUtil.OnPlayStart {

    // 无歌词提示
    private TextView noLrcView;
    // 显示歌词的内容
    private TextView showLrcView;
    // 背景图片
    private ImageView bgImage;
    // 作者信息
    private TextView authorInfoView;
    //作者提示，预览歌词
    private RelativeLayout yujianLayout;
    //标题
    private TextView titleView;
    //作者 + 所属地
    private TextView musicAuthorView;
    //音乐描述
    private TextView instructView;
    //播放次数
    private TextView listenCountView;
   //播放按钮
    private ImageView playButton;
    //封面
    private CircleImageView photoView;
    //评论数
    private TextView commentCountView;
    //评论列表
    private RecyclerView commentRecycler;
    //底部布局
    private LinearLayout bottomLayout;
    //toolbar
    private AppBarLayout appBar;
    //desc
    private View infoLayout;
    /**
     * Overlay on the status-bar area whose alpha follows the app bar: 0 when expanded, 1 when
     * collapsed, and progress divided by total while scrolling between the two.
     */
    private View statusOverlay;
    //预览歌词布局
    private TextView lrcTitleView;
    /**
     * Title view inside the lyric popup. It and the other popup views stay null until initLrcPopup
     * inflates the popup, which is why playback code checks popupPlayButton for null before
     * touching any of them.
     */
    private TextView popupTitleView;
    /**
     * Clicking this popup view dismisses the popup. Its text is never set in this class.
     */
    private TextView lrcTextView;
    //所属作者
    private TextView popupAuthorView;
    //播放按钮
    private ImageView popupPlayButton;
    //封面
    private ImageView lrcBgImage;
    /**
     * Popup cover. showLrcPopup copies photoView's current drawable into it, and popupDiscAnimator
     * rotates it.
     */
    private CircleImageView popupPhotoView;

    /**
     * Labels in the bottom bar. praiseLabel and shareLabel show a name followed by a count in
     * parentheses, and are rewritten whenever praiseCount or forwardCount changes.
     */
    private TextView commentLabel;
    private TextView shareLabel;
    /**
     * Its selected state records whether the current user has liked the track; onMusicPraised
     * reads it to decide whether a successful request adds or removes a like.
     */
    private ImageView praiseIcon;
    private TextView praiseLabel;
    /**
     * A click on this layout goes through onClick, which opens the login popup when there is no
     * token and otherwise calls praiseMusic.
     */
    private LinearLayout praiseLayout;

    /**
     * The track fields from here down are filled from the server reply in onMusicInfoLoaded and
     * reused by sharing, playback and the lyric popup. coverPath and musicPath are relative, and
     * the media host is prefixed wherever they are loaded or played.
     */
    private String musicName;//音乐名称
    private String singerName;//歌手名称
    /**
     * Shown after the singer name and copied into share messages.
     */
    private String nationality;
    private String coverPath;//音乐封面
    private String headPicture;
    private String userName;
    /**
     * Uploader id from the track reply. recordListen sends it along with the play count.
     */
    private String userId;
    private String musicPath;//音乐地址
    private String musicDesc;//音乐描述
    /**
     * Not null after a successful load, because onMusicInfoLoaded replaces a missing lyric with a
     * placeholder text.
     */
    private String lyric;
    /**
     * Incremented by sends and decremented by deletes, but the comment labels always show a fixed
     * word rather than this number.
     */
    private int commentCount;//评论数
    private int forwardCount;//分享数
    private int praiseCount;//喜欢数
    /**
     * True for 300 ms after the bottom bar starts an enter or exit animation. setBottomBarVisible
     * ignores calls during that time, so a burst of scroll callbacks cannot restart the animation.
     */
    private boolean bottomBarAnimating;//底部布局正在执行动画
    /**
     * Set by the scroll listener before it requests a page, and cleared by onCommentListLoaded or
     * by failure codes -1 and 0. This lets scrolling keep only one page request in flight.
     */
    private boolean loadingComments; //是否正在加载评论
    /**
     * True when the last page returned at least 14 items. A shorter page marks the end, and the
     * scroll listener then stops asking.
     */
    private boolean hasMoreComments; // 是否还有下页评论
    /**
     * Touch-down point shared by the toolbar listener and the popup's lyric scroll listener. Each
     * ACTION_DOWN overwrites it for whichever view is being touched.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Exists only while the index request is pending. initContent creates it only when there is no
     * musicId, and hideLoading removes it from fl_parent and nulls it.
     */
    private PageLoadingView loadingView;
    //更多音乐用户信息View
    private View userInfoView;
    /**
     * Comments known to the page. It is set from the first page in onMusicInfoLoaded, created on
     * the first local send when still null, and edited in place by onCommentSent and
     * onCommentDeleted before the adapter is notified. Pages loaded by scrolling go to the adapter
     * through addAll instead.
     */
    private List commentList;
    /**
     * Starts empty and is replaced in turn by the intent extra, by the service's current id when
     * it is playing or paused, by the id in the music reply, and by an init-play event for another
     * track. A null or empty value makes initContent use the index endpoint.
     */
    private String musicId = "";
    /**
     * Number of the last comment page loaded. The first page arrives with the music reply and does
     * not increment it. So the first scroll to the bottom asks for page 2, success sets pageNo to
     * 2, and the next request asks for page 3.
     */
    private int pageNo = 1;//评论列表页号
    /**
     * Rebuilt by every bindViews call, so each new layout starts with an empty adapter.
     */
    private MusicCommentRcvAdapter commentAdapter;
    /**
     * Built on first use by showLrcPopup and reused afterwards. Its content refreshes each time it
     * is shown.
     */
    private PopupWindow lrcPopup;
    /**
     * Rotates photoView while the track plays. It is created on the first updatePlayState(true),
     * and dropped on finish, error, reset or destroy, so the next play builds a new one.
     */
    private Animator discAnimator;
    /**
     * Clone of discAnimator targeted at popupPhotoView, so both covers turn with the same duration
     * and interpolator settings.
     */
    private Animator popupDiscAnimator;
    /**
     * Holds the text and reply target of the last sent comment until onCommentSent turns it into a
     * list item. Each send clears it first, so only the latest send is remembered.
     */
    private Map<String, Object> pendingComment;//临时保存评论信息

    /**
     * Receives every HTTP reply by request code in msg.what, and also runs the delayed bottom-bar
     * and keyboard tasks. Codes 1 to 6 pass msg.obj as a string to the matching on-method, and -1
     * and 0 are the failure paths. Code 88 from updateForwardCount has no case, so that reply is
     * dropped.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://网络请求失败
                    // Clearing loadingComments here lets the scroll listener retry the same page
                    // the next time the list comes to rest at the bottom.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    loadingComments = false;
                    break;
                case 0://请求出错
                    // Toasts only when the failure carries an object and the page is not
                    // finishing, so a reply that arrives after finish stays silent.
                    if (msg.obj != null && !isFinishing()) {
                        ToastUtil.show(MusicMainActivity.this, R.string.network_error);
                    }
                    loadingComments = false;
                    break;
                case 1://获取歌曲信息
                    onMusicInfoLoaded(msg.obj.toString());
                    break;
                case 2://获取评论列表
                    onCommentListLoaded(msg.obj.toString());
                    break;
                case 3://留言
                    String response = msg.obj.toString();
                    onCommentSent(response);
                    break;
                case 4://点赞音乐
                    onMusicPraised(msg.obj.toString());
                    break;
                case 5://点赞评论
                    // For codes 5 and 6, arg1 is read as the list position that praiseComment and
                    // deleteComment pass along with their requests.
                    onCommentPraised(msg.obj.toString(), msg.arg1);
                    break;
                case 6://删除评论
                    onCommentDeleted(msg.obj.toString(), msg.arg1);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readMusicIdFromIntent must run before initPlayState. initPlayState overwrites musicId
        // only when the service is playing or paused; otherwise the intent's id decides which
        // endpoint initContent calls. EventBus is registered before any request goes out, so
        // service events can reach the page from the start.
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this, true);
        MyApplication.getInstance().sendFmStopBroadcast(this);
        EventBus.getDefault().register(this);
        initStatusBar(true);
        readMusicIdFromIntent();
        initPlayState();
    }

    /**
     * Inflates the layout again on every call, so it also serves as the reload path for the
     * loading view's reload button and for onNewIntent. With no musicId it covers fl_parent with a
     * loading view and asks the index endpoint. With an id it asks for that track directly and
     * shows no loading view. Both replies come back as code 1.
     */
    private void initContent() {
        setContentView(R.layout.activity_music_main);
        bindViews();
        setListeners();
        if (TextUtils.isEmpty(musicId)) {
            loadingView = new PageLoadingView(this);
            loadingView.setContentBackground(getResources().getColor(R.color.black));
            loadingView.startLoading();
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_parent);
            frameLayout.addView(loadingView);
            loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
                @Override
                public void click() {
                    initContent();
                }
            });
            requestMusicIndex();
        } else {
            requestMusicById();
        }

    }

    /**
     * Must run right after setContentView, because each initContent call replaces the layout and
     * with it every view reference. It also creates a fresh comment adapter, so earlier rows
     * disappear until the reply arrives.
     */
    private void bindViews() {
        bgImage = (ImageView) this.findViewById(R.id.iv_music_bg);
        authorInfoView = (TextView) this.findViewById(R.id.tv_author_info);
        titleView = (TextView) this.findViewById(R.id.tv_title);
        yujianLayout = (RelativeLayout) this.findViewById(R.id.rl_yujian);
        musicAuthorView = (TextView) this.findViewById(R.id.tv_music_author);
        instructView = (TextView) this.findViewById(R.id.tv_music_instruct);
        listenCountView = (TextView) this.findViewById(R.id.tv_listen_count);
        playButton = (ImageView) this.findViewById(R.id.iv_music_play);
        photoView = (CircleImageView) this.findViewById(R.id.iv_music_photo);
        commentCountView = (TextView) this.findViewById(R.id.tv_comment_count);
        commentRecycler = (RecyclerView) this.findViewById(R.id.rcv);
        bottomLayout = (LinearLayout) this.findViewById(R.id.ll_bottom);
        appBar = (AppBarLayout) this.findViewById(R.id.profile_app_bar_layout);
        infoLayout = this.findViewById(R.id.fl_info);
        statusOverlay = this.findViewById(R.id.v_v);
        commentLabel = (TextView) this.findViewById(R.id.tv_music_comment);
        shareLabel = (TextView) this.findViewById(R.id.tv_music_share);
        praiseIcon = (ImageView) this.findViewById(R.id.iv_music_praise);
        praiseLabel = (TextView) this.findViewById(R.id.tv_music_praise);
        praiseLayout = (LinearLayout) this.findViewById(R.id.ll_music_praise);

        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.findViewById(R.id.ll_music_old).setOnClickListener(this);
        this.findViewById(R.id.ll_music_recommend).setOnClickListener(this);
        this.findViewById(R.id.ll_music_comment).setOnClickListener(this);
        this.findViewById(R.id.ll_music_share).setOnClickListener(this);

        // The border color set here is temporary: onMusicInfoLoaded sets a white 2-unit border
        // when the track has a cover, and no border when it has none.
        photoView.setBorderColor(GeneralUtils.getColors(R.color.dark));
        //处理状态栏高度
        adjustLayoutHeights();
        //列表
        commentRecycler.setLayoutManager(new LinearLayoutManager(this));
        commentRecycler.setHasFixedSize(true);
        commentAdapter = new MusicCommentRcvAdapter(this);
        commentRecycler.setAdapter(commentAdapter);
        // 去掉 change 动画
        ((SimpleItemAnimator) commentRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
    }


    /**
     * 初始化播放状态以及封面名称
     */
    private void initPlayState() {
        //获取当前播放状态
        String state = MusicPlayService.getPlayState();
        //如果在播放则获取当前播放信息
        if ("states_play".equals(state)) {
            //播放中
            musicId = MusicPlayService.getCurrentMusicId();
            // initContent runs in every branch before updatePlayState, because the play button and
            // cover exist only after setContentView. When the service is playing or paused, its
            // current id replaces the intent's, so the page shows the track that owns playback.
            initContent();
            updatePlayState(true);

        } else if ("states_pause".equals(state)) {
            //暂停中
            musicId = MusicPlayService.getCurrentMusicId();
            initContent();
            updatePlayState(false);

        } else {
            initContent();
        }
        // The service's cover and name appear at once while the track request runs, and
        // onMusicInfoLoaded overwrites them on success. This cover path is loaded as given,
        // without the media host prefix.
        String coverPath = MusicPlayService.getCurrentCoverPath();
        if (!TextUtils.isEmpty(coverPath)) {
            GlobalUtil.imageLoad(bgImage, coverPath);
            GlobalUtil.imageLoad(photoView, coverPath);
        }
        if (!TextUtils.isEmpty(MusicPlayService.getCurrentMusicName())) {
            titleView.setText(MusicPlayService.getCurrentMusicName());
        }
    }

    /**
     * 重新规划布局大小
     */
    private void adjustLayoutHeights() {
        // Sizes the collapsing header from the screen width. With a 1080-pixel width, a 72-pixel
        // status bar and dip2px turning 103 into 309, the header is 1080 - 309 - 72 = 699 pixels
        // tall. With 34 turning into 102, it collapses to no less than 102 + 72 = 174.
        int screenWidth = DensityUtil.getDisplayWidth(this);
        // KITKAT 及以上需要预留状态栏高度
        int statusBarHeight = 0;
        // The status-bar spacer and app-bar padding are applied only from KitKat on. On older
        // versions statusBarHeight stays 0 and drops out of both height sums.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View statusView = this.findViewById(R.id.v_state);
            statusBarHeight = DensityUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
            layoutParams.height = statusBarHeight;
            statusView.setLayoutParams(layoutParams);
            statusView.setVisibility(View.VISIBLE);
            appBar.setPadding(0, statusBarHeight, 0, 0);
        }
        View view = (findViewById(R.id.profile_collapsing_toolbar_layout));
        ViewGroup.LayoutParams collapsingLayoutParams = view.getLayoutParams();
        collapsingLayoutParams.height = screenWidth - DensityUtil.dip2px(this, 103) - statusBarHeight;
        findViewById(R.id.profile_collapsing_toolbar_layout).setLayoutParams(collapsingLayoutParams);
        findViewById(R.id.profile_collapsing_toolbar_layout).setMinimumHeight(
                DensityUtil.dip2px(this, 34) + statusBarHeight);
        // The background image is given the screen width as its height, so it spans a square
        // behind the header.
        LayoutUtils.setLayoutHeight(bgImage, ScreenUtils.getScreenWidth());
    }

    /**
     * Must run after bindViews, since it attaches listeners to commentAdapter and to views that
     * bindViews has just looked up.
     */
    private void setListeners() {
        praiseLayout.setOnClickListener(this);
        playButton.setOnClickListener(this);
        authorInfoView.setOnClickListener(this);
        yujianLayout.setOnClickListener(this);
        //删除评论回调
        commentAdapter.setDeleteListener(new MusicCommentRcvAdapter.OnCommentDeleteListener() {
            @Override
            public void onDelete(int position, String commentId) {
                showDeleteCommentMenu(commentId, position);
            }
        });
        //点赞回调
        commentAdapter.setPraiseListener((position, commentId) -> {
            praiseComment(position, commentId);
        });
        //评论列表监听
        commentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loads the next page only when the list has come to rest with its last row
                // visible. With 14 rows, findLastVisibleItemPosition must return 13. The
                // child-count check keeps an empty list from matching, since -1 would equal 0 - 1.
                if (hasMoreComments && !loadingComments) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int count = recyclerView.getAdapter().getItemCount();
                    int lastPosition = manager.findLastVisibleItemPosition();
                    int visibleChildCount = recyclerView.getChildCount();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastPosition == (count - 1)
                            && visibleChildCount > 0) {
                        //已经滑到底部，且还有数据，则加载下一页数据
                        loadingComments = true;
                        requestCommentList(pageNo + 1);
                    }
                }
            }
        });

        // A leftward swipe on the header opens the lyric popup. The down point is stored, and the
        // test runs on release or cancel.
        this.findViewById(R.id.profile_collapsing_toolbar_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://按下
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP://放开
                        float x = event.getX();
                        float y = event.getY();
                        // The finger must move left more than 50 pixels while staying within 100
                        // vertically. A press at x 400, y 300 released at x 320, y 340 gives 80
                        // and 40, so the popup opens.
                        if (touchDownX - x > 50 && (Math.abs(y - touchDownY) < 100)) {
                            //左滑
                            showLrcPopup();
                            lrcPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);

                        }
                        break;
                    // An ACTION_CANCEL arrives when a parent takes over the gesture, as the app
                    // bar may during a drag. It gets the same test, so a swipe still opens the
                    // popup.
                    case MotionEvent.ACTION_CANCEL: //触摸取消
                        float x1 = event.getX();
                        float y1 = event.getY();
                        if (touchDownX - x1 > 50 && (Math.abs(y1 - touchDownY) < 100)) {
                            //左滑
                            showLrcPopup();
                            lrcPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);

                        }
                        break;
                }
                // Returning false leaves every event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        //评论列表滚动
        commentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the list content moves up as the user reads further down,
                // which hides the bottom bar. Negative dy brings it back. Zero changes nothing.
                if (dy > 0) {
                    //向下滚动
                    setBottomBarVisible(false);
                } else if (dy < 0) {
                    //向上滚动
                    setBottomBarVisible(true);
                }
            }
        });
        //AppBarLayout切换状态回调
        appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state, int verticalOffset) {
                // Expanded shows the gradient under the info block with the overlay hidden.
                // Collapsed makes the block transparent with the overlay opaque. Any middle state
                // keeps the gradient and leaves the overlay alpha to onScrollProgress.
                if (state == State.EXPANDED) {
                    infoLayout.setBackgroundResource(R.drawable.background_gradient_black_80_ff);
                    statusOverlay.setAlpha(0);
                } else if (state == State.COLLAPSED) {
                    infoLayout.setBackgroundColor(GeneralUtils.getColors(R.color.transparent));
                    statusOverlay.setAlpha(1);
                } else {
                    infoLayout.setBackgroundResource(R.drawable.background_gradient_black_80_ff);
                }
            }

            @Override
            public void onScrollProgress(int total, int progress) {
                // Only strict in-between values set the alpha: 150 of 300 gives 0.5. The end
                // values are left to onStateChanged, which sets 0 and 1 exactly.
                if (progress < total && progress > 0) {
                    statusOverlay.setAlpha(progress * 1f / total);
                }
            }
        });
    }

    /**
     * 设置底部布局显示与隐藏
     *
     * @param visible
     */
    private void setBottomBarVisible(boolean visible) {
        if (bottomBarAnimating) {
            return;
        }
        if (visible) {
            // Each branch acts only on a real change of visibility, so repeated scroll callbacks
            // in the same direction do nothing. The visibility flips at once and the view
            // animation plays over it.
            if (bottomLayout.getVisibility() == View.GONE) {
                bottomLayout.setVisibility(View.VISIBLE);
                //进场动画
                bottomLayout.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
                bottomLayout.startAnimation(animation);
                bottomBarAnimating = true;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomBarAnimating = false;
                    }
                }, 300L);
            }
        } else {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                bottomLayout.setVisibility(View.GONE);
                //出场动画
                bottomLayout.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
                bottomLayout.startAnimation(animation);
                bottomBarAnimating = true;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomBarAnimating = false;
                    }
                }, 300L);
            }
        }
    }

    /**
     * 从意向中读取传入的musicId
     */
    private void readMusicIdFromIntent() {
        // If the extra is absent this is null, which TextUtils.isEmpty treats like an empty id, so
        // initContent falls back to the index endpoint.
        musicId = getIntent().getStringExtra("musicId");
    }

    /**
     * 获取评论列表
     *
     * @param response
     */
    private void onCommentListLoaded(String response) {
        // Handles code 2 from a scroll-triggered page request and appends the rows through the
        // adapter. pageNo advances only on success, so after a failure the next scroll asks for
        // the same page again. A null list counts as empty, which makes hasMoreComments false.
        ApiParams params = new ApiParams(response);
        loadingComments = false;
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {//请求成功
            List content = params.getList() == null ? new ArrayList() : params.getList();
            // 14 matches the pagerows sent with every list request. A full page of 14 means there
            // may be more, while 13 or fewer ends paging.
            hasMoreComments = (content.size() >= 14);
            pageNo++;
            if (commentAdapter != null) {
                commentAdapter.addAll(content);
            }
        } else {//请求失败
            ToastUtil.show(this, "获取更多评论数据失败~");
        }
    }

    /**
     * Reads the token through getUserToken rather than from the stored user info. With no token it
     * shows a toast and the login popup and sends nothing. Otherwise the position travels with
     * request code 5, so onCommentPraised can toggle the same row.
     */
    private void praiseComment(int position, String commentId) {
        String userToken = SettingUtil.getUserToken();
        if (!TextUtils.isEmpty(userToken)) {
            try {
                ApiParams params = new ApiParams();
                params.put("token", userToken);
                params.put("commentId", commentId);
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.appservice.example/api/app/music/commentPraise", uiHandler, 5, position, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(this, "你还没有登录，请先登录~");
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(commentRecycler);
        }
    }

    /**
     * 记录音乐播放次数
     */
    private void recordListen() {
        // Called from togglePlay only when a track is initialised for playing, so resuming from
        // pause does not count as another listen.
        ApiRequests.playMusic(musicId, userId);
    }

    /**
     * 评论发送
     *
     * @param commentText 评论内容
     * @param isReply     是否是回复
     * @param replyUserId 回复用户id
     * @param replyName   回复昵称
     */
    private void sendComment(String commentText, boolean isReply, String replyUserId, String replyName) {
        // pendingComment keeps the text, and any reply target, until reply code 3 arrives in
        // onCommentSent. The reply fields are written only when isReply is true. The keyboard is
        // hidden even if building the request throws.
        if (!TextUtils.isEmpty(commentText)) {
            try {
                // 临时使用 Map 保存相关数据，待服务端返回后，更新到列表
                if (pendingComment == null) {
                    pendingComment = new HashMap<>();
                }
                pendingComment.clear();
                ApiParams params = new ApiParams();
                // The token comes from the stored user info without an empty check here; onClick
                // opens the comment dialog only after confirming a token exists.
                params.put("token", SettingUtil.getUserInfo(this).getUserToken());
                params.put("currentTime", GlobalUtil.getCurrentTime());
                params.put("commentText", commentText);
                params.put("musicId", musicId);
                // 是否回复用户
                if (isReply) {
                    params.put("replyUserId", replyUserId);
                    params.put("replyUserName", replyName);
                    // 被回复的用户(当前用户回复给这用户)
                    pendingComment.put("replyUserId", replyUserId);
                    pendingComment.put("replyUserName", replyName);
                    pendingComment.put("isReplayUser", isReply);
                }
                // The page-size parameter goes with the new comment as well, matching the 14 rows
                // used by the list requests.
                params.putPageParam("pagerows", 14);
                // 评论内容
                pendingComment.put("commentContent", commentText);
                HttpUtil.sendPostEncode(params.buildParams(), "https://api.appservice.example/api/app/music/addComment", uiHandler, 3, getRequestTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.hideKeyboard();
        } else {
            ToastUtil.show(this, "评论内容不能为空~");
        }
    }

    /**
     * 请求首页音乐信息
     */
    private void requestMusicIndex() {
        // Sends no track id, so the server chooses the track. onMusicInfoLoaded stores the id from
        // the reply, which later like, comment, share and play requests then use. The token is
        // added only when logged in, so anonymous users can still load the page.
        try {
            ApiParams params = new ApiParams();
            String token = SettingUtil.getUserInfo(this).getUserToken();
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            params.putPageParam("pageno", 1);
            params.putPageParam("pagerows", 14);
            params.put("sort", "1");
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.appservice.example/api/app/music/index", uiHandler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据 musicId 请求相关音乐数据
     */
    private void requestMusicById() {
        // Same parameters as the index request plus musicId. The reply carries the track and its
        // first 14 comments, which is why pageNo stays 1 until scrolling loads page 2.
        try {
            ApiParams params = new ApiParams();
            String token = SettingUtil.getUserInfo(this).getUserToken();
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }

            params.putPageParam("pageno", 1);
            params.putPageParam("pagerows", 14);
            params.put("sort", "1");
            params.put("musicId", musicId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.appservice.example/api/app/music/selectMusicById", uiHandler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理返回的数据
     *
     * @param response
     */
    private void onMusicInfoLoaded(String response) {
        // Handles code 1 for both the index and the by-id requests. On success it copies every
        // field with a default when absent, fills the header, counts and first comment page, sets
        // the like icon and the uploader card, then removes the loading view. Counts are cast
        // straight from the parsed values.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            //评论数
            commentCount = params.get("commentCount") == null ? 0 : (Integer) params.get("commentCount");
            praiseCount = params.get("praiseCount") == null ? 0 : (Integer) params.get("praiseCount");
            forwardCount = params.get("forwardCount") == null ? 0 : (Integer) params.get("forwardCount");
            int readCount = params.get("readCount") == null ? 0 : (int) params.get("readCount");
            // 0 means the user has already liked the track. A missing value counts as 1, meaning
            // not liked.
            int isPraise = params.get("isPraise") == null ? 1 : (int) params.get("isPraise");
            //封面地址
            coverPath = params.get("coverPath") == null ? "" : params.get("coverPath").toString();
            //音乐地址
            musicPath = params.get("musicPath") == null ? "" : params.get("musicPath").toString();
            //用户头像
            headPicture = params.get("headPicture") == null ? "" : params.get("headPicture").toString();
            //用户姓名
            userName = params.get("userName") == null ? "" : params.get("userName").toString();
            //歌手名
            singerName = params.get("singerName") == null ? "" : params.get("singerName").toString();
            //音乐名称
            musicName = params.get("musicName") == null ? "" : params.get("musicName").toString();
            //国籍
            nationality = params.get("nationality") == null ? "" : params.get("nationality").toString();
            //音乐描述
            musicDesc = params.get("musicDesc") == null ? "" : params.get("musicDesc").toString();
            //用户级别
            String levelIcon = params.get("levelIcon") == null ? "" : params.get("levelIcon").toString();
            //签名
            String signature = params.get("signature") == null ? "" : params.get("signature").toString();
            userId = params.get("userId") == null ? "" : params.get("userId").toString();
            //是否匿名
            String anonym = params.get("anonym") == null ? "0" : params.get("anonym").toString();
            //歌词
            lyric = params.get("lyric") == null ? "暂无歌词" : params.get("lyric").toString();

            // Keeps the current id when the reply lacks one; the index path depends on the reply
            // to supply it.
            musicId = params.get("musicId") == null ? musicId : params.get("musicId").toString();
            //评论列表
            List datas = params.getList() == null ? new ArrayList() : params.getList();
            // 加载背景图片
            if (!TextUtils.isEmpty(coverPath)) {
                GlobalUtil.imageLoad(bgImage, "https://media.appsite.example" + coverPath);
                GlobalUtil.imageLoad(photoView, "https://media.appsite.example" + coverPath);
                photoView.setBorderWidth(DensityUtil.dip2px(this, 2f));
                photoView.setBorderColor(Color.WHITE);
            } else {
                bgImage.setImageResource(R.mipmap.icon_music_bg);
                photoView.setBorderWidth(0);
                photoView.setImageResource(R.mipmap.icon_music_rotary);
            }
            // 音乐描述
            instructView.setText(musicDesc);
            // 歌名
            titleView.setText(musicName);
            //歌手
            musicAuthorView.setText("歌手：" + singerName + " — " + nationality);
            // 评论
            commentCountView.setText("评论");
            commentLabel.setText("评论");
            // 喜欢数
            praiseLabel.setText("喜欢" + " (" + praiseCount + ")");
            // 转发数
            shareLabel.setText("分享" + " (" + forwardCount + ")");
            //播放数
            listenCountView.setText(TextUtil.intFormatFloat(readCount));
            // 评论列表
            if (datas.size() > 0) {
                commentList = datas;
                commentAdapter.setmData(datas);
                hasMoreComments = datas.size() >= 14;
            }

            //点赞图标
            if (isPraise == 0) {
                praiseIcon.setImageResource(R.mipmap.icon_music_praise_yes);
                praiseIcon.setSelected(true);
            } else {
                praiseIcon.setImageResource(R.mipmap.icon_music_praise_no);
                praiseIcon.setSelected(false);
            }
            // 更多音乐用户
            boolean showUser = "0".equals(anonym) && !TextUtils.isEmpty(userName);
            MusicUserInfo musicUserInfo = new MusicUserInfo(userId, userName, levelIcon, headPicture, signature);
            showUserInfo(showUser, musicUserInfo);
            // 隐藏加载条
            hideLoading();
        } else {
            // 失败，显示重新加载按钮
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * 隐藏加载条
     */
    private void hideLoading() {
        // Stops the loading view, detaches it from fl_parent and nulls it. A second call, or a
        // call on the by-id path, finds null and does nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_parent);
            frameLayout.removeView(loadingView);
            loadingView = null;
        }
    }


    /**
     * 显示用户信息
     *
     * @param show
     * @param userInfo
     */
    private void showUserInfo(boolean show, MusicUserInfo userInfo) {
        // The ViewStub can inflate only once per layout, so the inflated view is cached.
        // resetState nulls it so the stub in the next layout gets inflated. tv_t is hidden while
        // the card shows and restored when it hides. userInfo is read only in the show branch,
        // which lets onMusicPlayEvent pass null.
        if (show) {
            if (userInfoView == null) {
                userInfoView = ((ViewStub) findViewById(R.id.vs_music_user)).inflate();
            }
            CircleImageView imgHead = (CircleImageView) userInfoView.findViewById(R.id.iv_head_pic);
            SelectableRoundedImageView imgLevel = (SelectableRoundedImageView) userInfoView
                    .findViewById(R.id.iv_level);
            TextView tvName = (TextView) userInfoView.findViewById(R.id.tv_user_name);
            // 边框颜色
            imgHead.setBorderWidth(DensityUtil.dip2px(this, 1f));
            imgHead.setBorderColor(GeneralUtils.getColors(R.color.gray_f6f6f8));
            // Name, avatar and level icon update only when the user name is non-empty. Otherwise
            // the card keeps whatever it showed before.
            if (!TextUtils.isEmpty(userInfo.getUserName())) {
                tvName.setText(userInfo.getUserName());
                GlobalUtil.imageLoad(imgHead, "https://media.appsite.example" + userInfo.getHeadPicture());
                GlobalUtil.imageLoad(imgLevel, "https://media.appsite.example" + userInfo.getLevelIcon());

            }
            findViewById(R.id.tv_t).setVisibility(View.GONE);
            userInfoView.setVisibility(View.VISIBLE);
        } else {
            if (userInfoView != null) {
                userInfoView.setVisibility(View.GONE);
                findViewById(R.id.tv_t).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 发送喜好
     */
    private void praiseMusic() {
        // The request carries no like or unlike flag. onMusicPraised picks the direction
        // afterwards from the icon's selected state and adjusts praiseCount by one.
        try {
            ApiParams apiparams = new ApiParams();
            apiparams.put("token", SettingUtil.getUserInfo(this).getUserToken());
            apiparams.put("currentTime", GlobalUtil.getCurrentTime());
            apiparams.put("musicId", musicId);
            HttpUtil.sendPostEncode(apiparams.buildParams(), "https://api.appservice.example/api/app/music/musicPraise"
                    , uiHandler, 4, getRequestTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新转发数
     */
    private void updateForwardCount() {
        // Sent after a share completes, without a token. It uses code 88, which uiHandler has no
        // case for, so the local forwardCount increment in the share callback is the only visible
        // change.
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("musicId", musicId);
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.appservice.example/api/app/music/updateForwardCount",
                    uiHandler, 88, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除评论
     *
     * @param commentId
     * @param position
     */
    private void deleteComment(String commentId, int position) {
        // Passes the list position with code 6, so onCommentDeleted removes the same row once the
        // server confirms.
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserInfo(this).getUserToken());
            apiParams.put("commentId", commentId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.appservice.example/api/app/music/delComment", uiHandler, 6, position, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取评论列表
     *
     * @param pageNo
     */
    private void requestCommentList(int pageNo) {
        // The page parameter is the page wanted, pageNo + 1 from the scroll listener; pageNo
        // itself changes only when the reply succeeds.
        try {
            ApiParams params = new ApiParams();
            params.putPageParam("pageno", pageNo);
            params.putPageParam("pagerows", 14);
            String token = SettingUtil.getUserInfo(this).getUserToken();
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            params.put("musicId", musicId);
            params.put("sort", "1");
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.appservice.example/api/app/music/selectCommentList"
                    , uiHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除评论弹窗
     *
     * @param commentId
     * @param position
     */
    private void showDeleteCommentMenu(String commentId, int position) {
        // Reuses a member-operation layout, hides its invite button and relabels the other as
        // delete. The window is dimmed to 0.5 while the menu shows, and the dismiss listener
        // restores it to 1. Delete closes the menu before sending, so the dim lifts at once.
        View v = View.inflate(this, R.layout.popwind_group_member_operate, null);
        final TextView inviteBtn = v.findViewById(R.id.btn_invite);
        final TextView deleteBtn = v.findViewById(R.id.btn_delete);
        final TextView canncelBtn = v.findViewById(R.id.btn_cannel);
        inviteBtn.setVisibility(View.GONE);
        deleteBtn.setText("删除");
        //设置window
        final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popupstyle_bottom);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //popupWindow在弹窗的时候背景半透明
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(MusicMainActivity.this, 1f);
            }
        });
        //取消
        canncelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        //删除
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                deleteComment(commentId, position);
            }
        });
        //底部显示
        popupWindow.showAtLocation(commentRecycler, Gravity.BOTTOM, 0, 0);
        PopUpWindowUtil.setBackgroundAlpha(MusicMainActivity.this, 0.5f);
    }


    /**
     * 处理评论点赞返回信息
     *
     * @param response
     * @param position
     */
    private void onCommentPraised(String response, int position) {
        // Handles code 5. On success the adapter toggles the row at the position echoed back in
        // arg1. A permission status shows a toast and the login popup. Any other status only shows
        // a toast.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {//请求成功
            if (commentAdapter != null) {
                commentAdapter.togglePraise(commentRecycler, position);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(commentRecycler);
        } else {
            ToastUtil.show(this, "很遗憾，点赞失败，请稍候重试~");
        }
    }

    /**
     * 评论发送后
     *
     * @param response
     */
    private void onCommentSent(String response) {
        // Handles code 3. The server returns only the new id, so the row is built locally from
        // pendingComment and the stored user info, with no likes and the current time. Reply
        // fields are copied only when a reply name was kept. The new row goes to the top and the
        // list scrolls there.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, "评论成功~");
            // 评论后，加入 commentList
            String commentId = params.get("commentId").toString();
            Map<String, Object> item = new HashMap<>();
            UserInfo userInfo = SettingUtil.getUserInfo(this);
            item.put("content", pendingComment.get("commentContent"));
            item.put("userName", userInfo.getUserName());
            // New rows start with isPraise 1 and praiseCount 0.
            item.put("isPraise", 1);
            item.put("praiseCount", 0);
            item.put("headPicture", userInfo.getHeadPicture());
            item.put("createTime", GlobalUtil.getCurrentTime());
            item.put("userId", userInfo.getUserId());
            item.put("commentId", commentId);
            // 如果是回复用户的评论，带上被回复用户的信息
            if (pendingComment.get("replyUserName") != null) {
                item.put("replyUserId", pendingComment.get("replyUserId"));
                item.put("replyUserName", pendingComment.get("replyUserName"));
            }
            // With no list yet, as when the track had no comments, a new list holding just this
            // row becomes the adapter's data. Otherwise the row is inserted at 0 and the rows from
            // 1 onward, which each moved down by one, are rebound.
            if (commentList == null) {
                commentList = new ArrayList();
                commentList.add(item);
                commentAdapter.setmData(commentList);
            } else {
                commentList.add(0, item);
                commentAdapter.notifyItemInserted(0);
                commentAdapter.notifyItemRangeChanged(1, commentList.size());
            }
            commentRecycler.scrollToPosition(0);
            // Clearing after use keeps a later plain comment from picking up this send's reply
            // target.
            pendingComment.clear();
            commentCount++;
            commentCountView.setText("评论");
            commentLabel.setText("评论");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(commentRecycler);
        } else {
            ToastUtil.show(this, "很遗憾，发表评论失败，请稍候重试~");
        }
    }


    /**
     * 点赞音乐，处理后信息
     *
     * @param response
     */
    private void onMusicPraised(String response) {
        // Any status other than success, including a permission error, only shows a toast.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A selected icon means the user had liked the track, so success removes the like: 10
            // becomes 9 and the icon turns off. Otherwise 10 becomes 11 and the icon turns on.
            if (praiseIcon.isSelected()) {
                //高亮，点成回收
                praiseIcon.setSelected(false);
                praiseCount--;
                praiseIcon.setImageResource(R.mipmap.icon_music_praise_no);
                praiseLabel.setText("喜欢" + " (" + praiseCount + ")");
            } else {
                praiseIcon.setSelected(true);
                //点亮，点成亮
                praiseCount++;
                praiseIcon.setImageResource(R.mipmap.icon_music_praise_yes);
                praiseLabel.setText("喜欢" + " (" + praiseCount + ")");
            }
        } else {
            ToastUtil.show("点赞失败了~");
        }
    }


    /**
     * 删除评论处理
     *
     * @param response
     * @param position
     */
    private void onCommentDeleted(String response, int position) {
        // Handles code 6. On success the row at the echoed position is removed from commentList
        // and the adapter is refreshed. Any exception while doing so, such as a null list or a
        // position out of range, is caught and printed, and the toast shown first stays.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            try {
                ToastUtil.show(this, "删除评论成功!");
                commentList.remove(position);
                commentAdapter.notifyItemRemoved(position);
                commentAdapter.notifyDataSetChanged();
                commentCount--;
                commentCountView.setText("评论");
                commentLabel.setText("评论");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(commentRecycler);
        } else {
            ToastUtil.show(this, "很遗憾，删除评论失败，请稍候重试~");
        }
    }


    /**
     * 分享dialog
     */
    private void showShareDialog(Context context, String platform, boolean silent) {

        // An empty description falls back to a fixed text. The link is built from musicId and is
        // put both in the title link and after the text.
        String text = TextUtils.isEmpty(musicDesc) ? "这首歌是有故事的" : musicDesc;
        String title = musicName + ",一首叩击灵魂的外语歌！";
        String url = "https://appsite.example/music/share/musicInfo/" + musicId;
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(!silent);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setTheme(OnekeyShareTheme.CLASSIC);
        // 令编辑页面显示为Dialog模式
        oks.setDialogMode(true);
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(text + " " + url);
        oks.setImageUrl("https://media.appsite.example" + coverPath);
        oks.setUrl(url);
        oks.setSite(GeneralUtils.getString(R.string.app_name));
        oks.setSiteUrl("https://appsite.example");
        // Only onComplete changes state: it tells the server through updateForwardCount and adds
        // one to forwardCount, so 3 becomes 4 and the label is rebuilt.
        oks.setCallback(new PlatformActionListener() {

            public void onError(Platform platform, int type, Throwable t) {
                ToastUtil.show("分享失败~");
            }

            public void onComplete(Platform platform, int type, HashMap<String, Object> data) {
                // 分享成功，则调用后台成功接口
                ToastUtil.show("分享成功~");
                updateForwardCount();
                forwardCount++;
                shareLabel.setText(String.format(Locale.getDefault(), "分享 (%d)", forwardCount));
            }

            public void onCancel(Platform platform, int type) {
                ToastUtil.show("分享取消~");
            }
        });
        // 92好友自定义分享内容
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share_private),
                "92好友", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicShareInfo info = new MusicShareInfo();
                        info.setCoverPath(coverPath);
                        info.setMusicId(musicId);
                        info.setMusicName(musicName);
                        info.setNationality(nationality);
                        info.setUserName(userName);
                        info.setUserPhoto(headPicture);
                        info.setSingerName(singerName);
                        String message = TIMSendMessageUtils.getShareMusicMessage(info);
                        String title = "选择分享";
                        FansSelectActivity.startShare(MusicMainActivity.this, title,true,message,true, musicId);
                    }
                });
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_share_group),
                "92群组", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicShareInfo info = new MusicShareInfo();
                        info.setCoverPath(coverPath);
                        info.setMusicId(musicId);
                        info.setMusicName(musicName);
                        info.setNationality(nationality);
                        info.setUserName(userName);
                        info.setUserPhoto(headPicture);
                        info.setSingerName(singerName);
                        String message = TIMSendMessageUtils.getShareMusicMessage(info);
                        //群组音乐分享
                        startActivity(ShareChooseListActivity.createMusicIntent(MusicMainActivity.this,
                                true, message,musicId));
                    }
                });
        oks.show(context);
    }

    /**
     * @param isReply
     * @param replyUserId
     * @param replyName
     */
    public void openCommentDialog(boolean isReply, String replyUserId, String replyName) {
        showCommentDialog(isReply, replyUserId, replyName);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Hides the soft keyboard through the window token of the focused view. With no focused
        // view it does nothing.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Without a musicId extra the page loads from the index endpoint, unless the play service is
     * already playing or paused a track.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MusicMainActivity.class);
    }

    /**
     * Puts the id under the same "musicId" key that readMusicIdFromIntent and onNewIntent read.
     */
    public static Intent createIntent(Context context, String musicId) {
        Intent intent = new Intent(context, MusicMainActivity.class);
        intent.putExtra("musicId", musicId);
        return intent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                finish();
                break;

            case R.id.ll_music_old://翻唱
                Intent intent = MusicPlaylistActivity.newIntent(this, "OldSongList");
                startActivity(intent);
                break;
            case R.id.iv_music_play:
            // The page's play button and the popup's play button both toggle the same service
            // state, so the two stay in step through onMusicPlayEvent.
            case R.id.p_iv_music_play://播放预览
                togglePlay();
                break;
            case R.id.rl_yujian:
                //点击图片歌词切换
                showLrcPopup();
                // Same path as the header swipe: refresh the popup's contents, then show it at the
                // window origin.
                lrcPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
                break;
            case R.id.ll_music_praise://喜欢
                // Liking, commenting and opening the author page all require a token. Without one
                // the login popup opens and no request is sent.
                String token = SettingUtil.getUserInfo(this).getUserToken();
                if (TextUtils.isEmpty(token)) {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                    loginPopupWindow.show(commentRecycler);
                } else {
                    praiseMusic();
                }
                break;
            case R.id.ll_music_comment://评论
                String token1 = SettingUtil.getUserInfo(this).getUserToken();
                if (TextUtils.isEmpty(token1)) {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                    loginPopupWindow.show(commentRecycler);
                    return;
                }
                // An empty reply user id makes showCommentDialog open in plain-comment mode. The
                // name passed here is only the label the dialog receives.
                openCommentDialog(false, "", "音乐");
                break;
            case R.id.ll_music_share://分享
                showShareDialog(this, null, false);
                break;

            case R.id.ll_music_recommend://音乐频道推荐
                Intent intent1 = MusicPlaylistActivity.newIntent(this, "recommend");
                startActivity(intent1);
                break;
            case R.id.tv_author_info://作者
                String token2 = SettingUtil.getUserInfo(this).getUserToken();
                if (TextUtils.isEmpty(token2)) {
                    LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                    loginPopupWindow.show(commentRecycler);
                    return;
                }
                Intent intent2 = new Intent(this, MyMusicActivity.class);
                startActivity(intent2);
                break;
        }
    }

    /**
     * Acts only on the current state of the service. For the track already loaded there, pause
     * becomes play and play becomes pause. For any other state, or a different track, it sends an
     * init-play with a MusicInfo built from full media URLs and records a listen. The service's
     * reply arrives later as an EventBus event, not from this method.
     */
    private void togglePlay() {
        //调整播放服务
        Intent intent = new Intent(this, MusicPlayService.class);
        String currentId = MusicPlayService.getCurrentMusicId();
        //如果当前播放ID和选中的id相同
        if (currentId.equals(musicId)) {
            String state = MusicPlayService.getPlayState();
            //如果当前为暂停
            if ("states_pause".equals(state)) {
                intent.setAction(MusicPlayService.ACTION_PLAY);
            } else if ("states_play".equals(state)) {
                intent.setAction(MusicPlayService.ACTION_PAUSE);
            } else {
                MusicInfo musicInfo = new MusicInfo(musicId, musicName,
                        "https://media.appsite.example" + coverPath,
                        "https://media.appsite.example" + musicPath, -1);
                intent.putExtra("MusicInfo", musicInfo);
                intent.setAction(MusicPlayService.ACTION_INIT_PLAY);
                recordListen();
            }
        } else {
            MusicInfo musicInfo = new MusicInfo(musicId, musicName,
                    "https://media.appsite.example" + coverPath,
                    "https://media.appsite.example" + musicPath, -1);
            intent.putExtra("MusicInfo", musicInfo);
            intent.setAction(MusicPlayService.ACTION_INIT_PLAY);
            recordListen();
        }
        GeneralUtils.startService(this, intent);
    }

    /**
     * From KitKat on, pause and resume keep the rotation angle; below that, start restarts the
     * animation and cancel stops it. Pausing is attempted only while the animator runs. Resume is
     * called without that check.
     */
    private void setAnimatorPlaying(Animator animator, boolean playing) {
        if (animator == null) {
            return;
        }
        if (animator != null) {
            if (playing) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    animator.resume();
                } else {
                    animator.start();
                }
            } else {
                if (animator.isRunning()) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        animator.pause();
                    } else {
                        animator.cancel();
                    }
                }
            }
        }
    }

    /**
     * 发表评论
     *
     * @param isReply     是否是回复
     * @param replyUserId 回复用户id
     * @param replyName   回复昵称
     */
    public void showCommentDialog(boolean isReply, String replyUserId, String replyName) {
        // Reply mode is chosen from whether replyUserId is empty, not from isReply. The keyboard
        // opens 200 ms after the dialog shows, by which time the dialog's input field is on
        // screen.
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(this);
        //判斷是添加評論還是進行回復
        builder.setReplay(!TextUtils.isEmpty(replyUserId), replyName);
        builder.setOnClickListener((dialog, commentText) -> {
            onCommentDialogConfirm(builder, isReply, replyUserId, replyName, dialog, commentText);
        });
        CommentShowDialog dialog = builder.Create();
        if (dialog == null) {
            return;
        }
        dialog.show();
        //延遲打開編輯框鍵盤
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                builder.openInputMethod();
            }
        }, 200L);
    }

    private void onCommentDialogConfirm(CommentShowDialog.Builder builder, boolean isReply, String replyUserId, String replyName,
                                        CommentShowDialog dialog, String commentText) {
        // Rejects input that is blank after trimming, but passes the untrimmed commentText on to
        // sendComment. The dialog is dismissed before sending, so the keyboard can be hidden
        // afterwards.
        if (TextUtils.isEmpty(builder.getText().trim())) {
            ToastUtil.showToast("请输入评论内容");
            return;
        }
        dialog.dismiss();
        sendComment(commentText, isReply, replyUserId, replyName);
    }

    /**
     * Builds the popup on first use, then copies the current title, singer line, lyric and cover
     * into it on every call; callers show it afterwards. While the track plays, it starts a popup
     * rotation cloned from discAnimator, or resumes the one it already has. A paused track leaves
     * the popup disc as it is.
     */
    private void showLrcPopup() {
        if (lrcPopup == null) {
            initLrcPopup();
        }
        //歌名
        popupTitleView.setText(titleView.getText().toString());
        lrcTitleView.setText(titleView.getText().toString());
        //歌手
        popupAuthorView.setText(musicAuthorView.getText().toString());
        // An empty lyric shows the no-lyric view. Since a missing lyric already became placeholder
        // text, this happens only when the server sends an empty string, or before any load.
        if (TextUtils.isEmpty(lyric)) {
            noLrcView.setVisibility(View.VISIBLE);
            showLrcView.setText("");
        } else {
            showLrcView.setText(lyric);
            noLrcView.setVisibility(View.GONE);
        }

        //封面
        if (!TextUtils.isEmpty(coverPath)) {
            GlobalUtil.imageLoad(lrcBgImage, "https://media.appsite.example" + coverPath);
            popupPhotoView.setBorderWidth(DensityUtil.dip2px(this, 2f));
            popupPhotoView.setBorderColor(Color.WHITE);
            popupPhotoView.setImageDrawable(photoView.getDrawable());
        } else {
            popupPhotoView.setBorderWidth(0);
            popupPhotoView.setImageResource(R.mipmap.icon_music_rotary);
            lrcBgImage.setImageResource(R.mipmap.icon_music_rotary);
        }

        String state = MusicPlayService.getPlayState();
        //如果在播放则获取当前播放信息
        if ("states_play".equals(state)) {
            //播放中
            popupPlayButton.setImageResource(R.mipmap.iv_music_pause_big);
            // The clone is made only when discAnimator exists, that is, after
            // updatePlayState(true) has run on this page.
            if (popupDiscAnimator == null) {
                if (discAnimator != null) {
                    popupDiscAnimator = discAnimator.clone();
                    popupDiscAnimator.setTarget(popupPhotoView);
                    popupDiscAnimator.start();
                }
            } else {
                setAnimatorPlaying(popupDiscAnimator, true);
            }
        } else if ("states_pause".equals(state)) {
            //暂停中
        }
    }

    /**
     * Inflates the popup, wires its close controls and play button, pads it for the status bar,
     * and sizes it to the full display. The gesture handler on the lyric scroll view treats a
     * still tap and a swipe differently.
     */
    private void initLrcPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popuwind_music_lrc, null);
        final View stateView = contentView.findViewById(R.id.v_state);
        popupTitleView = (TextView) contentView.findViewById(R.id.tv_title);
        lrcTitleView = (TextView) contentView.findViewById(R.id.tv_music_title);
        lrcTextView = (TextView) contentView.findViewById(R.id.tv_lrc);
        noLrcView = (TextView) contentView.findViewById(R.id.tv_no_lrc);
        popupAuthorView = (TextView) contentView.findViewById(R.id.tv_music_author);
        showLrcView = (TextView) contentView.findViewById(R.id.tv_show_lrc);
        popupPlayButton = (ImageView) contentView.findViewById(R.id.p_iv_music_play);
        lrcBgImage = (ImageView) contentView.findViewById(R.id.iv_lrc_bg);
        popupPhotoView = (CircleImageView) contentView.findViewById(R.id.iv_music_photo);
        ImageView closeBtn = (ImageView) contentView.findViewById(R.id.iv_close);
        final View bgView = contentView.findViewById(R.id.v_bg);
        popupPlayButton.setOnClickListener(this);

        closeBtn.setOnClickListener(new View.OnClickListener() {//点击关闭
            @Override
            public void onClick(View v) {
                lrcPopup.dismiss();
            }
        });
        lrcTextView.setOnClickListener(new View.OnClickListener() {//点击关闭
            @Override
            public void onClick(View v) {
                lrcPopup.dismiss();
            }
        });
        //处理状态栏高度
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int statusHeight = DensityUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams layoutParams = stateView.getLayoutParams();
            layoutParams.height = statusHeight;
            stateView.setLayoutParams(layoutParams);
            stateView.setVisibility(View.VISIBLE);
        }

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        final int w = metrics.widthPixels;
        final int h = metrics.heightPixels;
        // Sized to the display's full width and height, with clipping off, so the popup can extend
        // over the status bar. The status-bar spacer above keeps its content clear of that area.
        lrcPopup = new PopupWindow(contentView, w, h);
        lrcPopup.setClippingEnabled(false);
        lrcPopup.setWindowLayoutMode(w, h);
        lrcPopup.setAnimationStyle(R.style.from_right);
        lrcPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        lrcPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        lrcPopup.setFocusable(true);
        // A background drawable is set so that outside touches and the back key dismiss the popup,
        // and dismissal always passes through onLrcPopupDismiss.
        lrcPopup.setBackgroundDrawable(new BitmapDrawable());
        lrcPopup.setOutsideTouchable(true);
        lrcPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onLrcPopupDismiss();
            }
        });

        contentView.findViewById(R.id.scroll_lrc).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float x = event.getX();
                        float y = event.getY();
                        // Only a release at exactly the down point counts as a tap, and a tap
                        // flips the lyric text and its dark backdrop between shown and hidden. Any
                        // movement, even one pixel, skips this toggle.
                        if (x == touchDownX && y == touchDownY) {
                            if (showLrcView.getVisibility() == View.VISIBLE) {
                                showLrcView.setVisibility(View.GONE);
                                bgView.setVisibility(View.GONE);
                            } else {
                                showLrcView.setVisibility(View.VISIBLE);
                                bgView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A rightward swipe that starts within 200 pixels of the left edge closes
                        // the popup. For example, a press at x 100 released at x 180 with 30
                        // vertical drift gives 80 > 50.
                        if (x - touchDownX > 50 && (Math.abs(y - touchDownY) < 100) &&
                                (touchDownX < 200)) {
                            //右滑
                            if (lrcPopup != null) {
                                lrcPopup.dismiss();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL: //触摸取消
                        float x1 = event.getX();
                        float y1 = event.getY();
                        // On cancel the test is a leftward move of more than 100 pixels, again
                        // starting left of x 200. For example, a press at x 180 canceled at x 60
                        // closes the popup.
                        if (touchDownX - x1 > 100 && (Math.abs(y1 - touchDownY) < 100) &&
                                (touchDownX < 200)) {
                            //左滑
                            if (lrcPopup != null) {
                                lrcPopup.dismiss();
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Every dismissal resets the popup play icon and pauses the popup disc, whatever the service
     * state. The next showLrcPopup resumes the disc if the track is still playing.
     */
    private void onLrcPopupDismiss() {
        popupPlayButton.setImageResource(R.mipmap.iv_music_play_big);
        setAnimatorPlaying(popupDiscAnimator, false);
    }

    /**
     * Drops the per-track state before a different track loads. userInfoView is nulled because the
     * next setContentView brings a fresh ViewStub, and both animators are ended and nulled so the
     * new track starts from a still cover.
     */
    private void resetState() {
        userInfoView = null;
        praiseCount = 0;
        commentAdapter = null;
        if (commentList != null) {
            commentList.clear();
            commentList = null;
        }
        pendingComment = null;
        hasMoreComments = false;
        pageNo = 1;
        musicPath = "";
        if (discAnimator != null) {
            discAnimator.end();
            discAnimator = null;
        }
        if (popupDiscAnimator != null) {
            popupDiscAnimator.end();
            popupDiscAnimator = null;
        }
        commentCount = 0;
    }

    /**
     * Reloads only when the incoming id differs from the id on screen. Opening the page again for
     * the track already shown keeps the existing views and state. resetState already ends and
     * nulls both animators, so the blocks below find them null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String newMusicId = intent.getStringExtra("musicId");
        // TextUtils.equals treats two nulls as equal. setIntent keeps getIntent pointing at the
        // intent that chose the track now shown.
        if (!TextUtils.equals(musicId, newMusicId)) {
            musicId = newMusicId;
            setIntent(intent);
            resetState();
            if (discAnimator != null) {
                discAnimator.end();
                discAnimator.cancel();
                discAnimator = null;
            }
            if (popupDiscAnimator != null) {
                popupDiscAnimator.end();
                popupDiscAnimator.cancel();
                popupDiscAnimator = null;
            }
            initContent();
        }
    }

    @Override
    protected void onResume() {
        // Restores the pause icon and the rotation only when the service plays this page's track.
        // A paused or different track leaves the play icon that onPause set.
        super.onResume();
        String state = MusicPlayService.getPlayState();
        if ("states_play".equals(state)) {
            String currentId = MusicPlayService.getCurrentMusicId();
            if (currentId.equals(musicId)) {
                if (playButton != null) {
                    playButton.setImageResource(R.mipmap.iv_music_pause_big);
                    setAnimatorPlaying(discAnimator, true);
                    setAnimatorPlaying(popupDiscAnimator, true);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Only the visuals change when leaving the page. The service keeps playing, and onResume
        // restores the icon and rotation if the same track still plays.
        super.onPause();
        String state = MusicPlayService.getPlayState();
        if ("states_play".equals(state)) {
            if (playButton != null) {
                playButton.setImageResource(R.mipmap.iv_music_play_big);
                setAnimatorPlaying(discAnimator, false);
                setAnimatorPlaying(popupDiscAnimator, false);
            }
        }
        LogUtil.e("MusicMainActivity:onPause");
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus so no more events reach this destroyed page, and stops both
        // rotations. The service is stopped only when it is paused; a playing track keeps playing
        // after the page closes.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (discAnimator != null) {
            discAnimator.end();
            discAnimator.cancel();
            discAnimator = null;
        }
        if (popupDiscAnimator != null) {
            popupDiscAnimator.end();
            popupDiscAnimator.cancel();
            popupDiscAnimator = null;
        }
        if (lrcPopup != null) {
            lrcPopup = null;
        }
        //当前状态为暂停时，则关闭service
        String state = MusicPlayService.getPlayState();
        if ("states_pause".equals(state)) {
            Intent intent = new Intent(this, MusicPlayService.class);
            intent.setAction(MusicPlayService.ACTION_STOP);
            GeneralUtils.startService(this, intent);
        }
    }

    //开始播放
    @Override
    public void playStart(int position) {

    }

    //播放完毕
    @Override
    public void playFinish(int position) {
        // Resets both play icons and cancels and nulls both animators, so the next
        // updatePlayState(true) builds a new rotation from the start angle. The popup views are
        // touched only when the popup has been built.
        LogUtil.e("播放完毕");
        playButton.setImageResource(R.mipmap.iv_music_play_big);
        if (popupPlayButton != null) {
            popupPlayButton.setImageResource(R.mipmap.iv_music_play_big);
            popupPhotoView.clearAnimation();
        }
        if (discAnimator != null) {
            photoView.clearAnimation();
            discAnimator.cancel();
            discAnimator = null;
        }
        if (popupDiscAnimator != null) {
            popupPhotoView.clearAnimation();
            popupDiscAnimator.cancel();
            popupDiscAnimator = null;
        }
    }

    //播放错误
    @Override
    public void playError() {
        // Same reset as playFinish, followed by a failure toast.
        playButton.setImageResource(R.mipmap.iv_music_play_big);
        if (popupPlayButton != null) {
            popupPlayButton.setImageResource(R.mipmap.iv_music_play_big);
            popupPhotoView.clearAnimation();
        }
        if (discAnimator != null) {
            photoView.clearAnimation();
            discAnimator.cancel();
            discAnimator = null;
        }
        if (popupDiscAnimator != null) {
            popupPhotoView.clearAnimation();
            popupDiscAnimator.cancel();
            popupDiscAnimator = null;
        }
        ToastUtil.show(this, "播放失败~");
    }


    /**
     * 更新播放信息
     */
    private void updatePlayState(boolean isPlaying) {
        // Playing swaps in the pause icon and starts or resumes the page rotation. If the popup
        // exists, it also updates the popup and resumes its rotation or clones a new one from
        // discAnimator. Not playing pauses both rotations and shows play icons.
        if (isPlaying) {
            //播放中
            playButton.setImageResource(R.mipmap.iv_music_pause_big);
            if (discAnimator == null) {
                discAnimator = AnimatorInflater.loadAnimator(this, R.animator.animator_fm_cd_rotate);
                discAnimator.setInterpolator(new LinearInterpolator());
                discAnimator.setTarget(photoView);
                discAnimator.start();
            } else {
                setAnimatorPlaying(discAnimator, true);
            }
            if (popupPlayButton != null) {
                popupPlayButton.setImageResource(R.mipmap.iv_music_pause_big);
                if (popupDiscAnimator != null) {
                    setAnimatorPlaying(popupDiscAnimator, true);
                } else {
                    // discAnimator is not null here, because the branch above has just created it
                    // or found it.
                    popupDiscAnimator = discAnimator.clone();
                    popupDiscAnimator.setTarget(popupPhotoView);
                    popupDiscAnimator.start();
                }
            }
        } else {
            playButton.setImageResource(R.mipmap.iv_music_play_big);
            setAnimatorPlaying(discAnimator, false);
            if (popupPlayButton != null) {
                popupPlayButton.setImageResource(R.mipmap.iv_music_play_big);
                popupPhotoView.clearAnimation();
                setAnimatorPlaying(popupDiscAnimator, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicPlayEvent(MusicEvent event) {
        // Runs on the main thread, so it can update views directly. Play, pause and stop events
        // affect this page only when the service's current id matches musicId. Next and previous
        // are received but change nothing here.
        String action = event.getAction();
        if (MusicPlayService.ACTION_PLAY.equals(action)) {
            String playId = MusicPlayService.getCurrentMusicId();
            if (playId.equals(musicId)) {
                updatePlayState(true);
            }
        } else if (MusicPlayService.ACTION_INIT_PLAY.equals(action)) {
            // An init-play always switches the page to playing first. If the service then reports
            // another track, the page adopts that id, empties the comments and hides the uploader
            // card before requesting the new track's data, which replaces the header and counts
            // when it arrives.
            updatePlayState(true);
            String eventMusicId = MusicPlayService.getCurrentMusicId();
            //当前播放的不是本页音乐时重新请求数据
            if (!eventMusicId.equals(musicId)) {
                musicId = eventMusicId;
                pageNo = 1;
                hasMoreComments = false;
                // A new empty list is shared with the adapter so the old track's comments vanish
                // at once. Paging restarts at page 1 and stays off until the reply sets
                // hasMoreComments.
                commentList = new ArrayList();
                commentAdapter.setmData(commentList);
                showUserInfo(false, null);
                requestMusicById();
            }
        } else if (MusicPlayService.ACTION_PAUSE.equals(action)) {
            String playId = MusicPlayService.getCurrentMusicId();
            if (playId.equals(musicId)) {
                updatePlayState(false);
            }
        } else if (MusicPlayService.ACTION_STOP.equals(action)) {
            String playId = MusicPlayService.getCurrentMusicId();
            if (playId.equals(musicId)) {
                updatePlayState(false);
            }
        } else if (MusicPlayService.ACTION_NEXT.equals(action)) {
        } else if (MusicPlayService.ACTION_PREVIOUS.equals(action)) {
        }
    }
}
