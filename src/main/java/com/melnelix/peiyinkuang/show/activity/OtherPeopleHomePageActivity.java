/*
 * Shows a user's profile page, either another user's or the viewer's own, with a collapsing
 * header, follow and chat actions, a voice-timbre strip and three tabbed fragment pages. The
 * USER_ID and FORM_USER_ID extras are compared to set isSelf, and that flag decides which buttons,
 * menu entries, fragments and click actions appear. Each network call passes a what code, and
 * messageHandler sends the reply to a matching on...Result method on the main thread. loadUserHome
 * fills the header, counts and tab titles, and the pagers are built once, by either a delayed
 * message or the profile reply. EventBus events and image-picker results trigger refreshes and
 * uploads, and onDestroy releases the handler, the scroll listener and the event registration.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.event.TimbreUpdateEvent;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.listener.AppBarStateChangeListener;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.personalCenter.activity.FansOrFollowActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPraisedDataDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyVisitorActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserDubRecommendActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserInformationCenterActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.show.adapter.UserTimbreRcvAdapter;
import com.melnelix.peiyinkuang.show.fragment.OtherUserDubCombineListFragment;
import com.melnelix.peiyinkuang.show.fragment.OtherUserDubListFragment;
import com.melnelix.peiyinkuang.show.fragment.UserDubCombinListFragment;
import com.melnelix.peiyinkuang.show.fragment.UserDubListFragment;
import com.melnelix.peiyinkuang.show.fragment.UserMaterialTutorialFragment;
import com.melnelix.peiyinkuang.show.model.SimpleUserInfo;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.ChoocePhoto;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.LookBigPicUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.TakePhoto;
import com.melnelix.peiyinkuang.utils.TextUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearHorizontalSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.DoubleChoicePopupWind;
import com.melnelix.peiyinkuang.view.popupWind.DubScreenPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.LookMyBigPicPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.UserTimbreEdtPopupWind;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 其他人首页（访问任意用户主页）
 */
public class OtherPeopleHomePageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 用于区分是不是自己首页
     */
    private boolean isSelf;
    /**
     * 被访问用户的id
     */
    private String userId = "";
    /**
     * 访问者的id
     */
    private String fromUserId;
    /**
     * 被访问用户的昵称
     */
    private String userName;
    /**
     * Level badge path that is appended to the media host when loading. A shared-element launch
     * sets it from the intent, and the profile reply replaces it.
     */
    private String levelIcon = "";
    private String levelName = "";
    private String bgImageUrl;
    private String headPicUrl;
    /**
     * Visitor counts from the profile reply. They stay 0 until that reply succeeds and are passed
     * to the visitor screen when the owner taps the visitor area.
     */
    private int todayVisitorCount = 0;
    private int allVisitorCount = 0;
    /**
     * Per-kind praise totals and their overall sum. All are filled by the profile reply and passed
     * unchanged to the praise detail screen or popup.
     */
    private int dubPraiseCount = 0;
    private int dynamicPraiseCount = 0;
    private int musicPraiseCount = 0;
    private int praiseCount = 0;

    private TextView bottomFollowText;
    private PortraitPendantImageView headImage;
    private PortraitPendantImageView smallHeadImage;
    private ImageView userBgView;
    private TextView addFollowText;
    private TextView privateChatText;
    private TextView nickNameText;
    private TextView signatureText;
    private ImageView sexImage;
    private TextView allVisitorText;
    private TextView todayVisitorText;
    private TextView accountTypeText;
    private TextView addTimbreText;
    private TextView fansCountText;
    private TextView followCountText;
    private TextView praiseCountText;
    private LinearLayout titleLayout;
    private LinearLayout followChatLayout;
    private LinearLayout followLayout;
    private LinearLayout fansLayout;
    private LinearLayout praiseLayout;
    private LinearLayout visitorLayout;
    private LinearLayout userNoLayout;
    private TextView userNoText;

    private XTabLayout tabLayout;
    private AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private UserDubViewPagerAdapter pagerAdapter;

    private ImageView backButton;
    private ImageView moreButton;
    private TextView titleText;

    /**
     * True only when the launch intent has a name extra and the device runs API 21 or later. It
     * selects the transition-aware back path and stops the profile reply from reloading the large
     * avatar that the intent already supplied.
     */
    private boolean hasSharedElement;
    /**
     * Scroll animation state for the avatar. positionsCaptured becomes true once the large
     * avatar's screen x and its collapsed target x have been measured. avatarXRange is their
     * difference and is used for interpolation.
     */
    private boolean positionsCaptured;
    /**
     * Set just before a profile reload caused by an info-change event. The next reply then updates
     * only the header fields and skips follow state, counts, timbres and tab setup, and the flag
     * is cleared.
     */
    private boolean ignoreFollowStatus;
    private float avatarXRange;
    private float expandedAvatarX;
    private float collapsedAvatarX;

    /**
     * Filter popup for the works tab. It is created the first time it is needed and reused
     * afterwards.
     */
    private DubScreenPopupWind screenPopup;


    private RecyclerView soundRayRecycler;
    private View soundRayLayout;

    private AppBarStateChangeListener offsetListener;
    private Context context;

    /**
     * Stays null until the profile reply succeeds. The follow buttons and card sharing do nothing
     * while it is null.
     */
    private SimpleUserInfo userInfo;

    /**
     * userNo is shown under the name and copied on long press. remarkName holds the last text
     * confirmed in the remark dialog; it is sent to the server and shown once the reply succeeds.
     */
    private String userNo;
    private String remarkName;

    private LoadingMoreDialog2 loadingDialog;

    /**
     * Title text inside the first tab's custom view. It is null until createTabView runs, and
     * updateTabSelection recolours it.
     */
    private TextView tabTitleText;

    /**
     * Tab labels shared with the pager adapter. When the pager is built before the profile reply
     * arrives, three placeholder labels with zero counts are used; updateTabTitles replaces them
     * later.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the creating thread,
     * the main thread, and the result methods can touch views. Request codes: 1 profile, 3
     * background upload, 4 follow, 8 recommend, 10 remark, 11 hide feed, 12 blacklist and 13
     * avatar upload. Code 7 is a local delayed message that builds the pagers.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 is handled as an empty or failed reply. Besides the toast, it closes the
                // upload dialog in case an upload was waiting.
                case 0:
                    //空数据或网络访问失败
                    ToastUtil.show(R.string.network_error);
                    dismissUploadDialog();
                    break;
                case 1:
                    //用户信息和数据
                    onUserHomeResult(msg.obj.toString());
                    break;
                case 3:
                    //上传背景图片
                    onBackgroundUploadResult(msg.obj.toString());
                    break;

                case 4:
                    //关注后的结果
                    onFollowResult(msg.obj.toString());
                    break;

                case 7:
                    //初始化作品/合配/素材页面
                    initPagers();
                    break;

                case 8:
                    //推荐后的结果
                    onRecommendResult(msg.obj.toString());
                    break;

                case 10:
                    //修改备注后的结果
                    onRemarkResult(msg.obj.toString());
                    break;

                case 11:
                    //屏蔽动态结果
                    onNotLookDynamicResult(msg.obj.toString());
                    break;

                case 12:
                    //添加黑名单结果
                    onBlacklistResult(msg.obj.toString());
                    break;

                case 13:
                    //上传用户头像
                    onHeadPictureUploadResult(msg.obj.toString());
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra check and the window feature request run before super.onCreate and
        // setContentView, because content transitions must be requested before any content is
        // added to the window.
        context = this;
        if (getIntent().hasExtra("name")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hasSharedElement = true;
                getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            }
        }
        // The ids must be read before bindViews, which uses isSelf to choose between the edit
        // button and the follow and chat controls.
        readIntentExtras();
        StatusBarUtil.setTranslucentStatus(this, true);
        super.onCreate(savedInstanceState);
        // Registration is paired with the unregister call in onDestroy. It lets the two @Subscribe
        // methods receive info and timbre updates on the main thread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_other_people_home_page);

        bindViews();

        initListeners();

        // The profile request runs asynchronously, and its reply comes back through the handler as
        // what 1.
        loadUserHome();

        // Builds the tab pages after 500 ms even if the profile reply is still pending. initPagers
        // ignores whichever of this message or the reply reaches it second.
        messageHandler.sendEmptyMessageDelayed(7, 500);
    }

    /**
     * Looks up the views, then sizes the header from the screen width and status bar height. It
     * also shows either the owner's edit button or the follow and chat row, and may prefill the
     * name and avatar from the shared-element extras.
     */
    private void bindViews() {
        userBgView = findViewById(R.id.iv_user_bg);
        headImage = findViewById(R.id.ppv_head);
        smallHeadImage = findViewById(R.id.ppv_head_small);

        FrameLayout toolbarHeader = findViewById(R.id.ll_already_login);

        titleLayout = findViewById(R.id.ll_title);
        userNoLayout = findViewById(R.id.ll_user_no);
        userNoText = findViewById(R.id.tv_user_no);
        TextView idTitleText = findViewById(R.id.tv_id_title);
        idTitleText.setText("ID：");
        nickNameText = findViewById(R.id.tv_user_nickName);

        signatureText = findViewById(R.id.tv_user_mome);
        addFollowText = findViewById(R.id.tv_add_follow);
        privateChatText = findViewById(R.id.tv_private_chat);
        followChatLayout = findViewById(R.id.ll_follow_chat);
        LinearLayout editLayout = findViewById(R.id.ll_edt);

        followCountText = findViewById(R.id.tv_follow_count);
        followLayout = findViewById(R.id.ll_follow);
        fansCountText = findViewById(R.id.tv_fans_count);
        fansLayout = findViewById(R.id.ll_fans);
        praiseCountText = findViewById(R.id.tv_praise_count);
        praiseLayout = findViewById(R.id.ll_praise);
        todayVisitorText = findViewById(R.id.tv_visitor_count_today);
        allVisitorText = findViewById(R.id.tv_visitor_count_all);
        accountTypeText = findViewById(R.id.tv_number_type);
        visitorLayout = findViewById(R.id.ll_visitor);
        addTimbreText = findViewById(R.id.tv_add_timbre);
        soundRayRecycler = findViewById(R.id.rcv_sound_ray);
        soundRayLayout = findViewById(R.id.ll_sound_ray);

        sexImage = findViewById(R.id.iv_user_sex);


        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.profile_collapsing_toolbar_layout);

        tabLayout = findViewById(R.id.tab);
        appBarLayout = findViewById(R.id.profile_app_bar_layout);
        viewPager = findViewById(R.id.vp);

        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_title);
        moreButton = findViewById(R.id.iv_more);
        RelativeLayout rlTitle = findViewById(R.id.rl_title_bar);
        bottomFollowText = findViewById(R.id.tv_follow);
        View space = findViewById(R.id.v_space);

        // During a shared-element entry, the icon, name and level extras are shown at once so the
        // transition has content before the profile reply arrives.
        if (hasSharedElement) {
            //如果执行过渡动画，先使用传递过来的资源视图
            headPicUrl = getIntent().getStringExtra("icon");
            userName = getIntent().getStringExtra("name");
            collapsingToolbarLayout.setExpandedTitleColor(Color.parseColor("#ffffff"));
            collapsingToolbarLayout.setCollapsedTitleTextColor(Color.parseColor("#333333"));

            if (getIntent().hasExtra("level")) {
                levelIcon = getIntent().getStringExtra("level");
                GlobalUtil.imageLoad(headImage.getIvLevel(), "https://media.example" + levelIcon, true, false);
            }
            GlobalUtil.imageLoadNoDefault(headImage.getIvHeadPic(), "https://media.example" + headPicUrl);
            nickNameText.setText(userName);
            // Puts the avatar back at full scale so the transition starts from its normal size.
            headImage.setScaleX(1.0f);
            headImage.setScaleY(1.0f);
        }

        if (isSelf) {
            followChatLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            editLayout.setOnClickListener(this);

            // The edit button is a fixed fraction of the screen width. For example, 1080 / 2.76
            // gives 391.3, which the int cast truncates to 391 px.
            int editWidth = (int) (ScreenUtils.getScreenWidth() / 2.76f);
            LayoutUtils.setLayoutWidth(editLayout, editWidth);
        } else {
            followChatLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        }

        //顶部安全间距
        int statusBarHeight = 0;
        // Below API 19 the status bar height stays 0, so no top margin is added under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = DensityUtil.getStatusBarHeight(this);
        }

        //动态顶部内容布局间距
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rlTitle.getLayoutParams();
        params.setMargins(0, statusBarHeight, 0, 0);
        rlTitle.setLayoutParams(params);

        // The background is half the screen width high; for example, 1080 px wide gives 540 px.
        // The header frame adds 37 dp below it for the avatar and name area, and the spacer view
        // matches the background height.
        int screenWidth = DensityUtil.getDisplayWidth(context);
        int minHeight = DensityUtil.dip2px(context, 37);
        int bgHeight = screenWidth / 2;
        LayoutUtils.setLayoutHeight(space, bgHeight);
        LayoutUtils.setLayoutHeight(userBgView, bgHeight);
        ViewGroup.LayoutParams layoutParams = toolbarHeader.getLayoutParams();
        layoutParams.height = bgHeight + minHeight;
        toolbarHeader.setLayoutParams(layoutParams);

        //折叠之后title的高度
        collapsingToolbarLayout.setMinimumHeight(statusBarHeight + DensityUtil.dip2px(context, 44));
        // The collapsed height equals the status bar plus 44 dp, so the title bar remains visible
        // when the header is fully collapsed.
        toolbarHeader.setMinimumHeight(statusBarHeight + DensityUtil.dip2px(context, 44));

        //预先获取IM用户资料
        if (!TextUtils.isEmpty(fromUserId)) {
            List<String> ids = new ArrayList<>();
            ids.add(userId);
            V2TIMManager.getInstance().getUsersInfo(ids, null);
        }
    }

    /**
     * Attaches one click handler for all clickable views, the header scroll listener that animates
     * the avatar and swaps the toolbar look, and the long-press copy actions.
     */
    private void initListeners() {
        //绑定事件
        addFollowText.setOnClickListener(this);
        bottomFollowText.setOnClickListener(this);
        privateChatText.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);
        userBgView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        praiseLayout.setOnClickListener(this);
        visitorLayout.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        headImage.getIvLevel().setOnClickListener(this);


        // When the header is fully expanded, this shows white icons and light status bar icons and
        // hides the title row and bottom follow button. When fully collapsed it does the reverse,
        // but shows the bottom follow button only on another user's page who is not yet followed.
        offsetListener = new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state, int verticalOffset) {
                if (state == State.EXPANDED) {
                    titleLayout.setVisibility(View.INVISIBLE);
                    bottomFollowText.setVisibility(View.INVISIBLE);
                    backButton.setImageResource(R.mipmap.icon_return_white);
                    moreButton.setImageResource(R.mipmap.icon_more_white);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //设置状态栏图标为浅色
                        StatusBarUtil.setAndroidMStatusDarkMode(false, OtherPeopleHomePageActivity.this);
                    }
                    // Once positions are known, the avatar snaps to the exact end x, so a fast
                    // fling cannot leave it partway between the two positions.
                    if (positionsCaptured) {
                        headImage.setX(expandedAvatarX);
                    }
                } else if (state == State.COLLAPSED) {
                    backButton.setImageResource(R.mipmap.icon_return_black);
                    moreButton.setImageResource(R.mipmap.icon_more_black);
                    titleLayout.setVisibility(View.VISIBLE);
                    if (!addFollowText.isSelected()) {
                        if (!isSelf) {
                            bottomFollowText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //设置状态栏图标为深色
                        StatusBarUtil.setAndroidMStatusDarkMode(true, OtherPeopleHomePageActivity.this);
                    }
                    if (positionsCaptured) {
                        headImage.setX(collapsedAvatarX);
                    }
                }
            }

            @Override
            public void onScrollProgress(int appbarTotal, int offset) {
                // Returns early at offset 0 and while no user name is known. This keeps positions
                // from being measured before the header holds real content.
                if (offset == 0) {
                    return;
                }

                if (TextUtils.isEmpty(userName)) {
                    return;
                }

                // Measures once. The collapsed x centres on the small avatar using half the large
                // avatar's width and then shifts right by 45 px. For example, a small avatar at
                // 100 px and a 200 px wide large avatar give 100 - 100 + 45 = 45.
                if (!positionsCaptured) {
                    int[] location = new int[2];
                    headImage.getLocationOnScreen(location);
                    expandedAvatarX = location[0];

                    int[] startLocation = new int[2];
                    smallHeadImage.getLocationOnScreen(startLocation);
                    collapsedAvatarX = startLocation[0] - (headImage.getMeasuredWidth() >> 1) + 45;

                    avatarXRange = expandedAvatarX - collapsedAvatarX;
                    positionsCaptured = true;
                }

                // Progress is the fraction of the header still shown. For example, with a total of
                // 600, an offset of 150 gives 0.75, and an offset of 420 gives 0.3, which reaches
                // the hide threshold.
                float progress = 1.0f * (appbarTotal - offset) / appbarTotal;
                if (progress <= 0.3f) {
                    // At or below 0.3, the large avatar is parked at the collapsed x and hidden,
                    // and the collapsed toolbar look is applied. The visibility check makes this
                    // happen once instead of on every scroll step.
                    if (headImage.getVisibility() == View.VISIBLE) {
                        headImage.setX(collapsedAvatarX);
                        headImage.setVisibility(View.GONE);

                        backButton.setImageResource(R.mipmap.icon_return_black);
                        moreButton.setImageResource(R.mipmap.icon_more_black);
                        titleLayout.setVisibility(View.VISIBLE);
                        if (!addFollowText.isSelected()) {
                            if (!isSelf) {
                                bottomFollowText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            StatusBarUtil.setAndroidMStatusDarkMode(true, OtherPeopleHomePageActivity.this);
                        }
                    }
                    return;
                } else {
                    // Above 0.3, a hidden avatar is shown again and the expanded toolbar look
                    // comes back, once per crossing of the threshold.
                    if (headImage.getVisibility() == View.GONE) {
                        headImage.setVisibility(View.VISIBLE);
                        titleLayout.setVisibility(View.INVISIBLE);
                        bottomFollowText.setVisibility(View.INVISIBLE);
                        backButton.setImageResource(R.mipmap.icon_return_white);
                        moreButton.setImageResource(R.mipmap.icon_more_white);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            StatusBarUtil.setAndroidMStatusDarkMode(false, OtherPeopleHomePageActivity.this);
                        }
                    }
                }

                // Scale and x both follow progress. For example, progress 0.75, collapsed x 45 and
                // range 300 give a scale of 0.75 and x = 45 + 0.75 * 300 = 270.
                headImage.setScaleX(progress);
                headImage.setScaleY(progress);

                float offsetX = collapsedAvatarX + (progress * avatarXRange);
                headImage.setX(offsetX);
            }
        };
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        // Long press copies the real nickname even when a remark name is shown. Returning false
        // leaves the event unconsumed.
        nickNameText.setOnLongClickListener((View view)->{
            if (!TextUtils.isEmpty(userName)) {
                GeneralUtils.copyContent(this,userName,"已复制");
            }
            return false;
        });

        userNoText.setOnLongClickListener((View view)->{
            if (!TextUtils.isEmpty(userNo)) {
                GeneralUtils.copyContent(this,userNo,"ID已复制到剪贴板");
            }
            return false;
        });
    }

    /**
     * Recolours tabs as they change state. When any tab other than the first is selected, the
     * first tab's title turns gray. The first tab's custom view is also pink with its icon visible
     * when selected, and gray with the icon hidden when not.
     */
    private void updateTabSelection(XTabLayout.Tab tab, boolean isSelect) {
        //修改tablayout标题颜色
        if (isSelect) {
            if (tab.getPosition() == 0) {
                if (tabTitleText != null) {
                    tabTitleText.setTextColor(GeneralUtils.getColors(R.color.mainPink));
                }
            } else {
                if (tabTitleText != null) {
                    tabTitleText.setTextColor(GeneralUtils.getColors(R.color.black_818597));
                }
            }
        }

        if (tab.getPosition() == 0) {
            View view = tab.getCustomView();
            if (view != null) {
                // Both the text and the icon must exist in the custom view before either is
                // changed, so a tab without the custom layout is left alone.
                View text = view.findViewById(android.R.id.text1);
                View icon = view.findViewById(R.id.iv_icon);
                if (text != null && icon != null) {
                    if (isSelect) {
                        ((TextView) text).setTextColor(GeneralUtils.getColors(R.color.mainPink));
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) text).setTextColor(GeneralUtils.getColors(R.color.black_818597));
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Runs once, because a non-null adapter returns at once. This lets both the delayed message 7
     * and the profile reply call it safely in either order.
     */
    private synchronized void initPagers() {
        if (pagerAdapter != null) {
            return;
        }

        ArrayList<Fragment> list = new ArrayList<>();
        // Placeholders appear only when no reply has filled the titles yet; otherwise the real
        // counts from updateTabTitles are kept.
        if (tabTitles.isEmpty()) {
            tabTitles.add("作品 0");
            tabTitles.add("合配 0");
            tabTitles.add("素材 0");
        }

        // The owner gets the owner fragments and other users get the visitor fragments. In both
        // cases the works page is at index 0 and the joint page at index 1.
        if (isSelf) {
            //作品界面
            UserDubListFragment dubListFragment = new UserDubListFragment();
            Bundle args = new Bundle();
            // Own page: fromUserId equals userId here, and this fragment gets no "isMe" flag.
            args.putString("userId", fromUserId);
            dubListFragment.setArguments(args);
            list.add(dubListFragment);
            //合配界面
            UserDubCombinListFragment combineListFragment = new UserDubCombinListFragment();
            passUserArgs(combineListFragment);
            list.add(combineListFragment);
        } else {
            //----------作品界面--------------------------------------------------
            OtherUserDubListFragment dubListFragment = new OtherUserDubListFragment();
            passUserArgs(dubListFragment);
            list.add(dubListFragment);
            //合配界面
            OtherUserDubCombineListFragment combineListFragment = new OtherUserDubCombineListFragment();
            passUserArgs(combineListFragment);
            list.add(combineListFragment);
        }

        //素材 教程界面
        UserMaterialTutorialFragment materialFragment = new UserMaterialTutorialFragment();
        passUserArgs(materialFragment);
        list.add(materialFragment);

        pagerAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), list, tabTitles);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        // Keeps one page on each side of the current page alive while swiping between the three
        // tabs.
        viewPager.setOffscreenPageLimit(1);

        tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                updateTabSelection(tab, true);
                int index = tab.getPosition();
                // A tab not yet attached reports position -1, and the pager is not moved for it.
                if (index == -1) {
                    return;
                }
                viewPager.setCurrentItem(index);
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {
                updateTabSelection(tab, false);
            }

            // Tapping the already selected works tab opens the filter popup. It is created on the
            // first tap and reused afterwards.
            @Override
            public void onTabReselected(XTabLayout.Tab tab) {
                int index = tab.getPosition();
                if (index == 0) {
                    //作品
                    if (screenPopup == null) {
                        showScreenPopup();
                    } else {
                        screenPopup.show(viewPager);
                    }
                }
            }
        });
    }

    /**
     * The token is added only when the viewer is logged in, so a visitor can still load a public
     * profile. A failure to build or send the request is only printed.
     */
    private void loadUserHome() {
        try {
            ApiParams params = new ApiParams();
            params.put("userId", userId);
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.example/api/app/v1/user/userHome", messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户关注
     */
    private void toggleFollow() {
        // A followed state asks for confirmation before the request is sent. The same call is used
        // to follow and to unfollow, and a successful reply flips the local state in
        // onFollowResult.
        if (addFollowText.isSelected()) {
            new DoubleChoicePopupWind(this, this::sendFollowRequest)
                    .show(addFollowText);
        } else {
            ApiRequests.followUserDefault(messageHandler, userId, 4);
        }
    }

    private void sendFollowRequest() {
        ApiRequests.followUserDefault(messageHandler, userId, 4);
    }

    /**
     * Applies the remark the user confirmed. An empty remark restores the real nickname and
     * reports a reset; any other text replaces the nickname and the title. A permission error
     * opens the login popup instead.
     */
    private void onRemarkResult(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            if (TextUtils.isEmpty(remarkName)) {
                nickNameText.setText(userName);
                titleText.setText(userName);
                ToastUtil.showToast("已重置备注名!");
            } else {
                nickNameText.setText(remarkName);
                titleText.setText(remarkName);
                ToastUtil.showToast("修改备注名成功!");
            }
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this, true);
                loginPopupWindow.show(addFollowText);
            } else {
                ToastUtil.showLongToast(params.getMessage());
            }
        }
    }

    /**
     * Reports the outcome of hiding this user's feed posts. A permission error opens the login
     * popup, and any other failure shows the server message.
     */
    private void onNotLookDynamicResult(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("操作成功!");
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                loginPopupWindow.show(signatureText);
            } else {
                ToastUtil.showLongToast(params.getMessage());
            }
        }
    }

    /**
     * Reports the outcome of blacklisting this user. Success points the user to the settings
     * screen for managing the list.
     */
    private void onBlacklistResult(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showLongToast("操作成功，您还可以在设置中心里管理黑名单列表!");
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
                loginPopupWindow.show(signatureText);
            } else {
                ToastUtil.showLongToast(params.getMessage());
            }
        }
    }

    /**
     * On success, shows a centred toast and opens the recommendation screen with argument 1. A
     * permission error also opens the login popup.
     */
    private void onRecommendResult(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.showToastCenter( "☺ 推荐成功");
            UserDubRecommendActivity.start(context,1);
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                ToastUtil.showToast(R.string.user_permission_error);
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this, true);
                loginPopupWindow.show(viewPager);
            } else {
                // Failure text always starts with the emoji prefix. If the server gives no
                // message, a generic retry text is added after it.
                String message = "😥 ";
                if (TextUtils.isEmpty(params.getMessage())) {
                    message += "很遗憾，推荐失败，请稍候重试~";
                } else {
                    message = message + params.getMessage();
                }
                ToastUtil.showToastCenter( message);
            }
        }
    }

    /**
     * Only a successful reply changes the buttons, and it inverts the current selected state,
     * which marks the followed state.
     */
    private void onFollowResult(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            addFollowText.setSelected(!addFollowText.isSelected());
            if (addFollowText.isSelected()) {
                addFollowText.setText("已关注");
                bottomFollowText.setText("已关注");
                bottomFollowText.setVisibility(View.GONE);
                addFollowText.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                if (viewPager != null) {
                    // userInfo cannot be null here, because follow clicks are ignored until the
                    // profile reply has set it.
                    GeneralUtils.showFollowSnackToast(viewPager, this, userInfo.getUserPhoto(), userInfo.getUserName());
                }
            } else {
                addFollowText.setText("+关注");
                bottomFollowText.setText("+关注");
                addFollowText.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                ToastUtil.showToast( "已取消关注!");
            }
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                ToastUtil.showToast(R.string.user_permission_error);
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this, true);
                loginPopupWindow.show(viewPager);
            } else {
                ToastUtil.show(this, R.string.network_error);
            }
        }
    }

    /**
     * Shows the works filter popup, creating it for this user id on first use.
     */
    private void showScreenPopup() {
        if (this.screenPopup != null) {
            screenPopup.show(viewPager);
        } else {
            screenPopup = new DubScreenPopupWind(context, userId);
            screenPopup.show(viewPager);
        }
    }

    @SuppressLint("SetTextI18n")
    private void onUserHomeResult(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Missing string fields fall back to defaults. Name, avatar, background and level
            // become empty, the signature gets a placeholder text and sex defaults to "1".
            userName = params.get("userName") == null ? "" : (String) params.get("userName");
            String remarkNameStr = params.get("remarkName") == null ? "" : (String) params.get("remarkName");
            headPicUrl = params.get("headPicture") == null ? "" : (String) params.get("headPicture");
            bgImageUrl = params.get("bgImage") == null ? "" : params.get("bgImage").toString();
            String signature = params.get("signature") == null ? "尚未设置签名" : params.get("signature").toString();
            String sex = params.get("sex") == null ? "1" : params.get("sex").toString();
            levelIcon = params.get("levelIcon") == null ? "" : params.get("levelIcon").toString();
            userInfo = new SimpleUserInfo(userId, userName, headPicUrl, signature, levelIcon, sex);

            //认证信息
            int authType = (int) params.getOrDefault("authType", 0);
            String authDetail = (String) params.getOrDefault("authDetail", "");

            userNo = params.getValue("userNo", "");
            String faceSurround = params.getValue("faceSurround", "");

            if (TextUtils.isEmpty(userNo)) {
                userNoLayout.setVisibility(View.GONE);
            } else {
                userNoLayout.setVisibility(View.VISIBLE);
                userNoText.setText(userNo);
            }

            // A remark name set by the viewer takes priority over the user's own nickname in both
            // the header and the collapsed title.
            if (!TextUtils.isEmpty(remarkNameStr)) {
                nickNameText.setText(remarkNameStr);
                titleText.setText(remarkNameStr);
            } else {
                nickNameText.setText(userName);
                titleText.setText(userName);
            }

            if (TextUtils.isEmpty(signature)) {
                signatureText.setText("尚未设置签名");
            } else {
                signatureText.setText(signature);
            }

            // Sex "1", which is also the default when missing, shows the girl icon, and every
            // other value shows the boy icon.
            if (TextUtils.equals(sex, "1")) {
                sexImage.setImageResource(R.mipmap.icon_sex_girl_big);
            } else {
                sexImage.setImageResource(R.mipmap.icon_sex_boy_big);
            }

            if (authType == 0) {
                accountTypeText.setVisibility(View.GONE);
            } else {
                accountTypeText.setVisibility(View.VISIBLE);
                if (authType == 1) {
                    accountTypeText.setText(authDetail);
                    GeneralUtils.drawableLeft(accountTypeText, R.mipmap.icon_official_account);
                } else if (authType == 2) {
                    accountTypeText.setText(authDetail);
                    GeneralUtils.drawableLeft(accountTypeText, R.mipmap.icon_certified_account);
                }
            }

            //处理头像
            if (!hasSharedElement) {
                GlobalUtil.imageLoad(headImage.getIvHeadPic(),
                        "https://media.example" + headPicUrl);
            }
            GlobalUtil.imageLoad(smallHeadImage.getIvHeadPic(),
                    "https://media.example" + headPicUrl);

            GlobalUtil.imageLoadNoDefault(headImage.getIvPortraitPendant(), "https://media.example" + faceSurround);
            GlobalUtil.imageLoadNoDefault(smallHeadImage.getIvPortraitPendant(), "https://media.example" + faceSurround);

            //处理用户等级
            if (!"".equals(levelIcon)) {
                headImage.getIvLevel().setVisibility(View.VISIBLE);
                GlobalUtil.imageLoad(headImage.getIvLevel(),
                        "https://media.example" + levelIcon, true, false);
            } else {
                headImage.getIvLevel().setVisibility(View.GONE);
            }

            // With no custom background, the bundled default image is used. The same image serves
            // as placeholder and error image for a remote load.
            if (TextUtils.isEmpty(bgImageUrl)) {
                userBgView.setImageResource(R.mipmap.bg_other_defaul);
            } else {
                GlobalUtil.imageLoadUserBg(userBgView, "https://media.example" + bgImageUrl,
                        R.mipmap.bg_other_defaul,
                        R.mipmap.bg_other_defaul, true,true);
            }

            // The flag is used once. Clearing it here makes later replies process follow state and
            // counts again.
            if (ignoreFollowStatus) {
                ignoreFollowStatus = false;
            } else {
                Object isFollow = params.get("isFollow");
                if (isFollow != null) {
                    String followState = isFollow.toString();
                    // "0" is the followed state and "1" is not followed. Other values leave the
                    // buttons as they are. The bottom follow button is always hidden on the
                    // owner's own page.
                    if ("0".equals(followState)) {
                        addFollowText.setSelected(true);
                        addFollowText.setText("已关注");
                        bottomFollowText.setText("已关注");
                        bottomFollowText.setVisibility(View.INVISIBLE);
                        addFollowText.setBackgroundResource(R.drawable.bg_radius50_gray_d1d2d8);
                    } else if ("1".equals(followState)) {
                        addFollowText.setSelected(false);
                        addFollowText.setText("+关注");
                        bottomFollowText.setText("+关注");
                        addFollowText.setBackgroundResource(R.drawable.bg_radius50_mainpink);
                    }
                    if (isSelf) {
                        bottomFollowText.setVisibility(View.INVISIBLE);
                    }
                }

                // Each count is cast with (int). A value that is not an Integer throws and jumps
                // to the catch below, which skips the remaining counts, timbres and tab setup and
                // shows a toast.
                try {
                    int fans = params.get("fans") == null ? 0 : (int) params.get("fans");
                    int follow = params.get("follow") == null ? 0 : (int) params.get("follow");
                    allVisitorCount = params.get("visitorCount") == null ? 0 : (int) params.get("visitorCount");
                    todayVisitorCount = params.get("todayVisitorCount") == null ? 0 : (int) params.get("todayVisitorCount");
                    int dynamicCount = params.get("dynamicCount") == null ? 0 : (int) params.get("dynamicCount");
                    int musicCount = params.get("musicCount") == null ? 0 : (int) params.get("musicCount");
                    int dubJoinCount = params.get("dubJoinCount") == null ? 0 : (int) params.get("dubJoinCount");
                    int dubCount = params.get("dubCount") == null ? 0 : (int) params.get("dubCount");
                    int elementCount = params.getValue("elementCount", 0);
                    praiseCount = params.get("praiseCount") == null ? 0 : (int) params.get("praiseCount");
                    dynamicPraiseCount = params.get("dynamicPraiseCount") == null ? 0 : (int) params.get("dynamicPraiseCount");
                    musicPraiseCount = params.get("musicPraiseCount") == null ? 0 : (int) params.get("musicPraiseCount");
                    dubPraiseCount = params.get("dubPraiseCount") == null ? 0 : (int) params.get("dubPraiseCount");
                    levelName = params.get("levelName") == null ? "获取失败" : params.get("levelName").toString();
                    fansCountText.setText(TextUtil.intFormatFloat(fans));
                    followCountText.setText(TextUtil.intFormatFloat(follow));
                    todayVisitorText.setText(String.format("今日访客：%s", TextUtil.intFormatFloat(todayVisitorCount)));
                    allVisitorText.setText(String.format("总访客：%s", TextUtil.intFormatFloat(allVisitorCount)));
                    praiseCountText.setText(TextUtil.intFormatFloat(praiseCount));

                    // A missing field and an empty list are handled the same way: the timbre strip
                    // is hidden, and only the owner gets the add button wired up.
                    Object timberList = params.get("timbers");
                    if (timberList instanceof List) {
                        List dataList = (List) timberList;
                        if (dataList.isEmpty()) {
                            soundRayLayout.setVisibility(View.GONE);
                            if (isSelf) {
                                addTimbreText.setVisibility(View.VISIBLE);
                                addTimbreText.setOnClickListener(this);
                            }
                        } else {
                            setupTimbreList(dataList);
                        }
                    } else {
                        soundRayLayout.setVisibility(View.GONE);
                        if (isSelf) {
                            addTimbreText.setVisibility(View.VISIBLE);
                            addTimbreText.setOnClickListener(this);
                        }
                    }

                    // Builds the pagers before the titles are updated, so updateTabTitles finds
                    // the adapter and the first tab. This call does nothing if the delayed message
                    // has already built them.
                    initPagers();

                    updateTabTitles(dubCount, dubJoinCount, elementCount,dynamicCount,musicCount);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(this, "处理出现点小问题~");
                }
            }
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                ToastUtil.showToast(R.string.user_permission_error);
                LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this, true);
                loginPopupWindow.show(followChatLayout);
            } else {
                ToastUtil.showLongToast(params.getMessage());
                finish();
            }
        }
    }

    /**
     * Opens the timbre editor. The add button passes null for a user with no timbres yet, and the
     * strip's edit icon passes the current data.
     */
    private void showTimbreEditPopup(List timberList) {
        UserTimbreEdtPopupWind wind = new UserTimbreEdtPopupWind(this,timberList);
        wind.show(soundRayRecycler);
    }

    /**
     * Sets up the horizontal timbre strip with 8 dp spacing. For the owner, a 21 dp edit icon is
     * added as the adapter's footer, and tapping it opens the editor with the adapter's current
     * list.
     */
    private void setupTimbreList(List timberList) {
        soundRayRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        soundRayRecycler.setLayoutManager(layoutManager);

        LinearHorizontalSpacingItemDecoration decoration = new LinearHorizontalSpacingItemDecoration(
                DensityUtil.dip2px(this, 8), true);
        soundRayRecycler.addItemDecoration(decoration);
        UserTimbreRcvAdapter adapter = new UserTimbreRcvAdapter(this, timberList);
        if (isSelf) {
            ImageView foot = new ImageView(this);
            int imgSide = DensityUtil.dip2px(this, 21);
            foot.setLayoutParams(new LinearLayout.LayoutParams(imgSide, imgSide));
            foot.setImageResource(R.mipmap.icon_timbre_edt);
            adapter.setFoot(foot);
            foot.setOnClickListener(view -> onTimbreEditClick(adapter, view));
        }
        soundRayRecycler.setAdapter(adapter);
        soundRayLayout.setVisibility(View.VISIBLE);
        addTimbreText.setVisibility(View.GONE);
    }

    private void onTimbreEditClick(UserTimbreRcvAdapter adapter, View view) {
        showTimbreEditPopup(adapter.getData());
    }

    /**
     * 上传背景图片返回
     */
    private void onBackgroundUploadResult(String data) {
        // The dialog is closed first whatever the outcome. On success the new path is saved under
        // bgImage in the userInfo preferences and loaded into the header.
        dismissUploadDialog();
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String bgPath = params.get("path") == null ? "" : params.get("path").toString();
            SPUtils userPrefs = SPUtils.getInstance("userInfo");
            userPrefs.put("bgImage", bgPath);
            bgImageUrl = bgPath;

            String imageUrl = "https://media.example" + bgPath;
            GlobalUtil.imageLoadNoDefault(userBgView, imageUrl);
            ToastUtil.show(this, "背景图片上传成功！");
        } else {
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
                ToastUtil.show(this, R.string.user_permission_error);
            } else {
                ToastUtil.show(this, params.getMessage());
            }
        }
        // Cached images from both pickers are deleted whether the upload succeeded or not.
        TakePhoto.deleteCacheImg();
        ChoocePhoto.deleteCacheImg();
    }

    /**
     * Inflates the first tab's custom layout with a 15 sp pink title and keeps the title view in
     * tabTitleText for later recolouring.
     */
    private View createTabView() {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tablayout_imageview, null);
        tabTitleText = view.findViewById(android.R.id.text1);
        tabTitleText.setTextSize(15);
        tabTitleText.setTextColor(GeneralUtils.getColors(R.color.mainPink));
        return view;
    }

    /**
     * Rebuilds the three labels in fixed order: works, joint and material. The feed and music
     * counts are accepted but not shown. The first tab gets its custom view only if it has none
     * yet.
     */
    private void updateTabTitles( int dubCount, int joinCount, int elementCount,int dynamicCount,int musicCount) {
        tabTitles.clear();
        tabTitles.add("作品 " + dubCount);
        tabTitles.add("合配 " + joinCount);
        tabTitles.add("素材 " + elementCount);
        if (pagerAdapter != null) {
            pagerAdapter.setTitles(tabTitles);
        }
        if(tabLayout!=null && tabLayout.getTabCount()>0) {
            XTabLayout.Tab tab = tabLayout.getTabAt(0);
            if(tab!=null) {
                View view = tab.getCustomView();
                if (view == null) {
                    tab.setCustomView(createTabView());
                }
            }
        }
    }

    /**
     * Changes only the works label at index 0 and leaves the shared tabTitles list untouched.
     * Before the pager exists, only the custom view check runs.
     */
    public void updateWorksCount(int dubCount) {
        if (pagerAdapter != null) {
            pagerAdapter.updateTitleAt(0,"作品 "+dubCount);
        }
        if(tabLayout!=null && tabLayout.getTabCount()>0) {
            XTabLayout.Tab tab = tabLayout.getTabAt(0);
            if(tab!=null) {
                View view = tab.getCustomView();
                if (view == null) {
                    tab.setCustomView(createTabView());
                }
            }
        }
    }

    /**
     * Updates the material tab at index 2 through the adapter. It does nothing before the pager is
     * built.
     */
    public void updateMaterialCount(int count) {
        if (pagerAdapter != null) {
            pagerAdapter.updateMaterialCount(2,count);
        }
    }

    /**
     * Gives a fragment the visited user's id and the owner flag. The fragment reads these from its
     * arguments when it is created.
     */
    private void passUserArgs(Fragment fragment) {
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putBoolean("isMe", isSelf);
        fragment.setArguments(args);
    }


    /**
     * One handler for all the page's clickable views, dispatched by view id. The praise and
     * visitor areas react only on the owner's page.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:
                // With a shared-element entry on API 21 or later, the page exits through the
                // reverse transition; in every other case it uses normal back handling, matching
                // onBackPressed.
                if (hasSharedElement) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAfterTransition();
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
                break;

            case R.id.iv_level:
                startActivity(HowToUpLevelActivity.newIntent(this));
                break;

            case R.id.iv_more:
                showMoreMenu(view);
                break;

            case R.id.iv_user_bg:
                // The background can be enlarged only when a custom background path is known. The
                // currently shown drawable is passed along with the view.
                if (!TextUtils.isEmpty(bgImageUrl)) {
                    LookBigPicUtil.LookBigPic(context, "https://media.example" + bgImageUrl,view,userBgView.getDrawable(), false);
                }
                break;

            case R.id.ll_edt:
                UserInformationCenterActivity.start(context);
                break;

            case R.id.ll_fans:
                startActivity(FansOrFollowActivity.newIntent(context,userId,"1", false));
                break;

            case R.id.ll_follow:
                startActivity(FansOrFollowActivity.newIntent(context,userId,"0", false));
                break;

            case R.id.ll_praise:
                //点赞详情(自己可见)
                if (isSelf) {
                    if (TextUtils.isEmpty(userId)) {
                        LoginPopupWindow popupWindow = new LoginPopupWindow(this);
                        popupWindow.show(viewPager);
                    } else {
                        //等级大于10级，可以去查看详情
                        if (SettingUtil.getUserInfo(this).getUserLevel() > 10) {
                            MyPraisedDataDetailActivity.start(this,dubPraiseCount, dynamicPraiseCount,
                                    musicPraiseCount, praiseCount);
                        } else {
                            PopUpWindowUtil.showPraisePopupWindow(view, context,dubPraiseCount, dynamicPraiseCount,
                                    musicPraiseCount, praiseCount);
                        }
                    }
                }
                break;

            case R.id.ll_visitor:
                //我的访客(仅自己可见)
                if (isSelf) {
                    if (TextUtils.isEmpty(userId)) {
                        LoginPopupWindow popupWindow = new LoginPopupWindow(this);
                        popupWindow.show(viewPager);
                    } else {
                        // The keys todayVisitorCount and allVisitCount are the names the visitor
                        // screen reads, so they must be kept as they are.
                        Bundle bundle = new Bundle();
                        bundle.putInt("todayVisitorCount", todayVisitorCount);
                        bundle.putInt("allVisitCount", allVisitorCount);
                        startActivity(MyVisitorActivity.newIntent(context,bundle));
                    }
                }
                break;

            case R.id.ppv_head:
                if (TextUtils.isEmpty(headPicUrl)) {
                    break;
                }
                // The owner gets an enlarged view whose action starts the avatar picker. Other
                // users get a plain enlarged view.
                if (isSelf) {
                    LookMyBigPicPopupWind lookMyBigPicPopupWind = new LookMyBigPicPopupWind(OtherPeopleHomePageActivity.this,"https://media.example" + headPicUrl);
                    lookMyBigPicPopupWind.setClickListener(this::pickHeadImage);
                    lookMyBigPicPopupWind.showAtLocation(view, Gravity.CENTER, 0, 0);
                } else {
                    // Swaps the size folder in the path. For example, /u/big/a.jpg becomes
                    // /u/base/a.jpg. A path without /big/ is used unchanged.
                    String bigHeadPicUrl = "https://media.example" + (headPicUrl + "").replace("/big/", "/base/");
                    LookBigPicUtil.LookBigPic(context, bigHeadPicUrl, view, null, false);
                }
                break;

            case R.id.tv_follow:
            case R.id.tv_add_follow:
                // Both follow buttons stay inactive until the profile has loaded. A viewer who is
                // not logged in gets the login popup instead of a request.
                if (userInfo == null) break;
                if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
                    toggleFollow();
                } else {
                    LoginPopupWindow popupWindow = new LoginPopupWindow(this);
                    popupWindow.show(viewPager);
                }
                break;

            case R.id.tv_add_timbre:
                showTimbreEditPopup(null);
                break;

            case R.id.tv_private_chat:
                //发起单聊
                UserConversationActivity.start(context, userId, userName);
                break;
        }
    }

    /**
     * The menu command is ignored. Request code 200 must match the avatar branch in
     * onActivityResult.
     */
    private void pickHeadImage(int cmd) {
        ApiRequests.openImagePicker(this, 200);
    }

    /**
     * 获取已传递过来的参数
     */
    private void readIntentExtras() {
        // If both extras are missing, TextUtils.equals(null, null) is true, so isSelf also becomes
        // true in that case.
        Intent intent = getIntent();
        userId = intent.getStringExtra("USER_ID");
        fromUserId = intent.getStringExtra("FORM_USER_ID");

        if (TextUtils.equals(userId, fromUserId)) {
            isSelf = true;
        }
    }




    /**
     * The extra keys must match those read in readIntentExtras: USER_ID for the visited user and
     * FORM_USER_ID for the viewer.
     */
    public static Intent createIntent(Context context, String userId, String fromUserId) {
        Intent intent = new Intent(context, OtherPeopleHomePageActivity.class);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("FORM_USER_ID",fromUserId);

        return intent;
    }
    public static void start(Context context, String userId, String fromUserId) {
        // A null context is ignored and no page is started.
        if(context==null) return;
        Intent intent = new Intent(context, OtherPeopleHomePageActivity.class);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("FORM_USER_ID", fromUserId);
        context.startActivity(intent);
    }

    /**
     * 高手推荐
     * @param message     留言
     */
    private void submitExpertRecommend(String message) {
        // Sends the recommendation with the entered text, which may be empty. The reply comes back
        // as what 8. The progress toast appears as soon as the request is sent.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("userId", userId);
            params.put("recommendDesc", message);

            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.example/api/app/v1/vshow/expertRecommend", messageHandler, 8, getRequestTag());
            ToastUtil.showToast("推荐操作正在后台进行...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存修改备注
     */
    private void saveRemarkName() {
        // An empty remark sends no remarkName field, and onRemarkResult then treats the reply as a
        // reset to the real nickname.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("userId", userId);

            params.put("currentTime", GlobalUtil.getCurrentTime());
            if (!TextUtils.isEmpty(remarkName)) {
                params.put("remarkName", remarkName);
            }
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.example/api/app/v1/user/saveRemarkName", messageHandler, 10, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置备注名弹框
     */
    public void showRemarkDialog() {
        // Empty input is allowed so that a remark can be cleared. If the dialog has no window, the
        // method returns without showing it.
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(OtherPeopleHomePageActivity.this);
        builder.setCanEmpty(true);
        builder.setBtnText("确定");
        builder.setReplay("设置", "备注名");
        builder.setReplyHintText("最多12个字符");
        builder.setOnClickListener((dialog, text) -> onRemarkConfirmed(builder, dialog, text));
        CommentShowDialog dialog = builder.Create();
        Window commentDialogWindow = dialog.getWindow();
        if (commentDialogWindow == null) {
            return;
        }
        dialog.show();
        // The keyboard is opened 200 ms after show, so the dialog's input field is on screen
        // first.
        messageHandler.postDelayed(builder::openInputMethod, 200);
    }

    private void onRemarkConfirmed(CommentShowDialog.Builder builder,
                                   CommentShowDialog dialog, String text) {
        // Reads the builder's text, trimmed, instead of the callback's text argument. A remark of
        // only spaces therefore becomes empty and clears the remark.
        dialog.dismiss();
        remarkName = builder.getText().trim();
        saveRemarkName();
    }

    /**
     * 仅仅高手可见推荐
     */
    @SuppressLint("InflateParams")
    private void showRecommendDialog(String title, String content, String positiveTextButton, String negativeTextButton) {
        // Builds a confirm dialog with an extra text field. The positive button sends the field's
        // text as the recommendation note, and the negative button only closes the dialog.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        View view = View.inflate(this, R.layout.layout_edt_view, null);
        EditText input = view.findViewById(R.id.edt_input);
        builder.setExtendView(view);
        builder.setPositiveButton(positiveTextButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String message = input.getText().toString();
                submitExpertRecommend(message);
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(negativeTextButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        DoubleChoiceDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 更多操作菜单
     */
    @SuppressLint("InflateParams")
    private void showMoreMenu(View view) {
        // Builds the more menu as a focusable popup half the screen wide. Level help and card
        // sharing are always shown. Background change and profile editing appear only for the
        // owner; remark, hide feed and blacklist appear only for others.
        View menuRoot = View.inflate(context, R.layout.popupwindow_more_item, null);
        PopupWindow popupWindow = new PopupWindow(menuRoot, ScreenUtils.getScreenWidth() / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout levelLy = menuRoot.findViewById(R.id.ll1);
        LinearLayout shareCardLy = menuRoot.findViewById(R.id.ll2);
        LinearLayout changeBgLy = menuRoot.findViewById(R.id.ll3);
        LinearLayout editProfile = menuRoot.findViewById(R.id.ll4);
        LinearLayout recommendLy = menuRoot.findViewById(R.id.ll5);
        LinearLayout remarkLy = menuRoot.findViewById(R.id.ll6);
        // The recommend entry requires the stored canSuperiorRecommend flag and appears only on
        // another user's page.
        boolean canUserExpertRecommend = (boolean) SPUtils.getParam(context, "canSuperiorRecommend", false);
        if (canUserExpertRecommend && !isSelf) {
            recommendLy.setVisibility(View.VISIBLE);
            recommendLy.setOnClickListener(v -> onSuperiorRecommendClick(popupWindow, v));
        } else {
            recommendLy.setVisibility(View.GONE);
        }
        if (isSelf) {
            changeBgLy.setVisibility(View.VISIBLE);
            editProfile.setVisibility(View.VISIBLE);
            remarkLy.setVisibility(View.GONE);
            changeBgLy.setOnClickListener(v -> onChangeBgClick(popupWindow, v));
            editProfile.setOnClickListener(v -> onEditProfileClick(popupWindow, v));
        } else {
            changeBgLy.setVisibility(View.GONE);
            editProfile.setVisibility(View.GONE);
            remarkLy.setVisibility(View.VISIBLE);
            remarkLy.setOnClickListener(v -> onRemarkClick(popupWindow, v));

            LinearLayout notLookLy = menuRoot.findViewById(R.id.ll_not_look_dynamic);
            LinearLayout blacklistLy = menuRoot.findViewById(R.id.ll_add_blacklist);
            notLookLy.setVisibility(View.VISIBLE);
            blacklistLy.setVisibility(View.VISIBLE);

            notLookLy.setOnClickListener(v -> onNotLookDynamicClick(popupWindow, v));
            blacklistLy.setOnClickListener(v -> onAddBlacklistClick(popupWindow, v));
        }
        levelLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(HowToUpLevelActivity.newIntent(context));
                popupWindow.dismiss();
            }
        });

        shareCardLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showShareCard();
            }
        });
        // 设置弹出窗体可点击
        popupWindow.setTouchable(true);
        // 不拦截触摸事件
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // Dims the window to 70 percent while the menu is open. The dismiss listener below
        // restores full opacity however the menu closes.
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中回复透明度
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            }
        });

        // 设置点击窗口外边窗口消失
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.img_transparent));
        // 显示在按钮下方
        popupWindow.showAsDropDown(view);
    }

    private void onSuperiorRecommendClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        showRecommendDialog("", "确定推荐该用户到高手区？", "确定","取消");
    }

    /**
     * Request code 5 must match the background branch in onActivityResult.
     */
    private void onChangeBgClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        ChoocePhoto.chooseImg(OtherPeopleHomePageActivity.this, 5);
    }

    private void onEditProfileClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        UserInformationCenterActivity.start(context);
    }

    private void onRemarkClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        showRemarkDialog();
    }

    private void onNotLookDynamicClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        // Without a token the login popup is shown. Otherwise the user must confirm before the
        // request is sent, with the reply coming back as what 11.
        if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
            LoginPopupWindow loginPopup = new LoginPopupWindow(this);
            loginPopup.show(viewPager);
        } else {
            GeneralUtils.showToastDialog(context, "", "确定不看该用户动态?", "取消",
                    "确定", (dialog, which) -> confirmNotLookDynamic(dialog, which));
        }
    }

    private void confirmNotLookDynamic(DialogInterface dialog, int which) {
        dialog.dismiss();
        ApiRequests.addDynamicBlacklist(userId, messageHandler, 11, getRequestTag());
    }

    private void onAddBlacklistClick(PopupWindow popupWindow, View v) {
        popupWindow.dismiss();
        // Same login and confirmation flow as hiding the feed, but the reply comes back as what
        // 12.
        if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
            LoginPopupWindow loginPopup = new LoginPopupWindow(this);
            loginPopup.show(viewPager);
        } else {
            GeneralUtils.showToastDialog(context, "", "确定将该用户加入黑名单?", "取消",
                    "确定", (dialog, which) -> confirmAddBlacklist(dialog, which));
        }
    }

    private void confirmAddBlacklist(DialogInterface dialog, int which) {
        dialog.dismiss();
        ApiRequests.addUserBlacklist(userId, messageHandler, 12, getRequestTag());
    }

    /**
     * 分享名片弹出操作列表
     */
    private void showShareCard(){
        // Returns when the profile has not loaded, because the share message is built from
        // userInfo.
        if(userInfo == null){
            return;
        }
        OperatePopupWindow popupWindow = new OperatePopupWindow(this,OperateItem.TYPE_DYNAMIC_LIST);
        popupWindow.setTitle("分享名片");
        popupWindow.setOperateListener(this::onShareItemClick);
        popupWindow.show(viewPager);
    }

    /**
     * 分享操作
     */
    private void onShareItemClick(OperateItem menuItem){
        onShareTypeSelected(menuItem.getId());
    }

    private void onShareTypeSelected(int operateId){
        // Other ids do nothing.
        if (operateId == OperateItem.SHARE_PRIVATE) {
            //分享给朋友
            if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
                String message =TIMSendMessageUtils.getShareUserMessage(userInfo);
                FansSelectActivity.startShare(context,
                        "选择分享",true,message,false,"");
            }else {
                LoginPopupWindow loginPopup = new LoginPopupWindow(this);
                loginPopup.show(viewPager);
            }

        } else if(operateId == OperateItem.SHARE_GROUP){
            //分享至群聊
            if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
                String message = TIMSendMessageUtils.getShareUserMessage(userInfo);
                startActivity(ShareChooseListActivity.createIntent(context, true, message));
            }else {
                LoginPopupWindow loginPopup = new LoginPopupWindow(this);
                loginPopup.show(viewPager);
            }
        }
    }

    /**
     * 选择图片返回：更换背景图或头像
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ImagePicker's items result is processed, and data must be present. Request 5
        // uploads a new background and request 200 a new avatar. Only the first picked image is
        // used.
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code RESULT_CODE_ITEMS from the image picker is handled; any other result is ignored.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == 5) {
                ArrayList<ImageItem> images =
                        (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if (images == null || images.isEmpty()) return;
                // The upload dialog is shown before the background upload starts.
                // onBackgroundUploadResult closes it when the reply arrives as what 3.
                showUploadDialog();
                try {
                    String path = images.get(0).path;
                    ApiParams params = new ApiParams();
                    params.put("token", SettingUtil.getUserInfo(context).getUserToken());
                    params.put("currentTime", System.currentTimeMillis());
                    String uploadUrl = "https://api.example/api/app/v1/user/saveUserBgImage";
                    ChoocePhoto.sendBgImage(params.buildParams(), messageHandler, uploadUrl, 3, path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (data != null && requestCode == 200) {
                ArrayList<ImageItem> images =
                        (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if (images == null || images.isEmpty()) return;
                uploadHeadPicture(images.get(0).path);
            }
        }
    }

    /**
     * Shows the upload dialog and sends the picked file. The reply comes back as what 13.
     */
    private void uploadHeadPicture(String path) {
        showUploadDialog();
        TakePhoto.send(messageHandler, path, 13);
    }

    /**
     * Reuses a single cancelable dialog and shows it only when it is not already visible, so
     * repeated uploads do not stack dialogs.
     */
    private void showUploadDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(context, R.style.dialog);
            loadingDialog.setTitle("正在上传中~");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissUploadDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void onHeadPictureUploadResult(String json) {
        // On success, stores the new portrait in the saved user info, updates the large avatar and
        // the IM profile, and posts update type 5, which is one of the types onUpdateUserInfoEvent
        // reloads for. Cache images are deleted either way.
        dismissUploadDialog();
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            String url = params.getValue("portrait", "");
            UserInfo userInfo = SettingUtil.getUserInfo(this);
            userInfo.setHeadPicture(url);
            SettingUtil.saveUserInfo(userInfo,this);

            String imageUrl = "https://media.example" + url;
            GlobalUtil.imageLoad(headImage.getIvHeadPic(), imageUrl);
            LoginUtil.modifySelfProfile(null, imageUrl, null);
            ToastUtil.show(this, "头像图片上传成功！");
            SettingUtil.postUpdateInfoEvent(5,true);
        } else {
            ToastUtil.show(this, params.getMessage());
        }
        TakePhoto.deleteCacheImg();
        ChoocePhoto.deleteCacheImg();
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onUpdateUserInfoEvent(UpdateUserInfoEvent event) {
        // Types 0, 2, 4 and 5 reload the page only when it shows the logged-in user.
        // ignoreFollowStatus makes the reload refresh just the header fields.
        if (event.getEventType() == 0
                || event.getEventType() == 2
                || event.getEventType() == 4
                || event.getEventType() == 5) {
            if (userId.equals(SettingUtil.getUserId())) {
                ignoreFollowStatus = true;
                loadUserHome();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimbreUpdateEvent(TimbreUpdateEvent event) {
        // Timbre changes belong to the logged-in user, so only the owner's page applies them.
        if (!isSelf) {
            return;
        }
        // An empty list shows the add button.
        if (event.getDataList().isEmpty()) {
            addTimbreText.setVisibility(View.VISIBLE);
            soundRayLayout.setVisibility(View.GONE);
            addTimbreText.setOnClickListener(this);
        } else {
            // An existing strip adapter gets the new list. With no adapter yet, the strip is built
            // from scratch; an adapter of another type is left as it is.
            RecyclerView.Adapter adapter = soundRayRecycler.getAdapter();
            if (adapter != null) {
                if (adapter instanceof UserTimbreRcvAdapter) {
                    ((UserTimbreRcvAdapter) adapter).setmData(event.getDataList());
                    addTimbreText.setVisibility(View.GONE);
                    soundRayLayout.setVisibility(View.VISIBLE);
                }
            } else {
                setupTimbreList(event.getDataList());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the back button: the reverse transition after a shared-element entry on API 21
        // or later, and normal back handling in every other case.
        if (hasSharedElement) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears all queued messages and callbacks and nulls the handler, detaches the header
        // listener and unregisters from EventBus, so nothing reaches the page after it is
        // destroyed.
        super.onDestroy();
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
            messageHandler.removeMessages(1);
            messageHandler.removeMessages(4);
            messageHandler.removeMessages(8);
            messageHandler.removeMessages(3);
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }

        if(appBarLayout!=null && offsetListener!=null) {
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
        }

        EventBus.getDefault().unregister(this);
    }
}
