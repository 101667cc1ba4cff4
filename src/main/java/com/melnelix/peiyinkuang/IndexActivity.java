/*
 * Hosts the app's home screen, a bottom bar of four tabs that swap four fragments inside one
 * container. Each tab fragment is created on its first visit and then only shown or hidden, so
 * each keeps its state. The starting tab comes from the "fragmentName" intent extra, which is read
 * in onCreate and again in onNewIntent. onCreate also checks whether the stored login has expired.
 * It then queues delayed handler messages that check for an app update, fetch the user's
 * recommendation privileges into shared preferences and warm up BlurKit, and the privilege reply
 * comes back through the same handler. Fragments call the public methods to switch tabs or to show
 * and hide the bottom bar, and a sticky account event opens an organization welcome dialog.
 */
package com.melnelix.peiyinkuang;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.Gson;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.event.OrzAccountEvent;
import com.melnelix.peiyinkuang.base.model.UpdateInfo;
import com.melnelix.peiyinkuang.fragment.MainDynamicFragment;
import com.melnelix.peiyinkuang.fragment.PersonalCenterFragment;
import com.melnelix.peiyinkuang.fragment.ShowFragment;
import com.melnelix.peiyinkuang.fragment.StudyFragment;
import com.melnelix.peiyinkuang.registerOrLogin.activity.LoginActivity;
import com.melnelix.peiyinkuang.registerOrLogin.organization.OrganizationUserStore;
import com.melnelix.peiyinkuang.utils.BlurKit;
import com.melnelix.peiyinkuang.utils.EventBusUtils;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.ReturnUtils;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.UpdateManager;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.OrganizationDialog;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 项目的首页界面
 */
@TypeMarker
public class IndexActivity extends BaseActivity implements View.OnClickListener {
    //Fragment管理
    private FragmentManager fragmentManager;
    //跳转到哪个Fragment
    private String fragmentName;
    //当前页面底部按钮的容器布局
    private FrameLayout bottomBar;
    //微课选项的容器布局
    private FrameLayout courseTab;
    //课程选项对应的图标
    private LottieAnimationView courseIcon;
    //课程选项对应的文字
    private TextView courseLabel;
    //课程选项对应的红点
    private TextView groupRedPoint;
    //发现选项的容器布局
    private LinearLayout discoverTab;
    //发现选项对应的图标
    private LottieAnimationView discoverIcon;
    //发现选项对应的文字
    private TextView discoverLabel;
    //X秀选项的容器布局
    private LinearLayout showTab;
    //X秀选项对应的图标
    private LottieAnimationView showIcon;
    //X秀选项对应的文字
    private TextView showLabel;
    //个人中心选项的容器布局
    private LinearLayout personalCenterTab;
    //个人中心选项对应的图标
    private LottieAnimationView personalCenterIcon;
    //个人中心选项对应的文字
    private TextView personalCenterLabel;
    //微课Fragment
    private StudyFragment studyFragment;
    //发现Fragment
    private MainDynamicFragment dynamicFragment;
    //X秀Fragment
    private ShowFragment showFragment;
    //个人中心Fragment
    private PersonalCenterFragment personalCenterFragment;
    //等待执行的隐藏底部导航栏任务
    private Runnable pendingHide;

    /**
     * Dispatches the delayed startup work and the network reply by message code. Code 1 checks for
     * an update, 2 requests privileges, 3 carries the privilege reply as msg.obj and parses it,
     * and 4 warms up BlurKit. All of them run on the main thread that created the handler, and
     * onDestroy drops any that are still queued.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    checkUpdate();
                    break;
                case 2:
                    fetchUserLevel();
                    break;
                case 3:
                    parseQualifications(msg.obj.toString());
                    break;
                case 4:
                    //提前初始化一下模糊场景
                    Context context = MyApplication.getAppContext();
                    try {
                        // A failed BlurKit warm-up is only logged, so it cannot break the home
                        // screen.
                        BlurKit.init(context);
                    } catch (Exception e) {
                        LogUtil.e("BlurKit初始化异常");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        StatusBarUtil.setTranslucentStatus(this, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上的版本将导航栏背景色设为白色
            getWindow().setNavigationBarColor(Color.WHITE);
        }
        setStatusBarDarkMode(true);
        setContentView(R.layout.index_layout);
        fragmentManager = getSupportFragmentManager();
        // bindViews must run before selectInitialFragment and setClickListeners, because both of
        // them dereference the tab views.
        bindViews();
        // The initial tab is chosen before checkTokenExpiry runs, so showFragment already exists
        // when the show tab is the starting tab, and its unread badge can then be hidden.
        selectInitialFragment();
        setClickListeners();
        //检查用户的Token是否过期
        checkTokenExpiry();
        //延迟发送检查更新消息
        handler.sendEmptyMessageDelayed(1, 1500);
        //延迟发送初始化BlurKit的消息
        handler.sendEmptyMessageDelayed(4, 3000);
        //检查用户的权限
        if (!TextUtils.isEmpty(SettingUtil.getUserId())) {
            // Privileges are requested only when a user id is stored. Given the delays, this
            // request (1000 ms) fires before the update check (1500 ms) and the BlurKit warm-up
            // (3000 ms).
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * 检查用户信息是否过期
     */
    private void checkTokenExpiry() {
        // A stored token expiry of 0 counts as expired. The local user info is cleared, a relogin
        // dialog is shown, the IM session is logged out, and the cached visitor count and both
        // recommendation flags are reset.
        if (SettingUtil.getUserInfo(IndexActivity.this).getTokenExpire() == 0) {
            SettingUtil.clearUserInfo(IndexActivity.this);
            //弹出Token过期，提示重新登陆的dialog
            showLoginDialog("登录信息已过期，请重新登录", "马上登录");
            //退出即时通讯登录
            LoginUtil.txImOut();
            SPUtils.setParam(
                    getApplicationContext(), "todayVisitorCount", 0
            );
            SPUtils.setParam(
                    getApplicationContext(), "canDubRecommend", false
            );
            SPUtils.setParam(
                    getApplicationContext(), "canSuperiorRecommend", false
            );
            // showFragment exists at this point only if the initial tab selection has already
            // created it.
            if (showFragment != null) {
                showFragment.hideUnreadBadge();
            }
        }
    }

    /**
     * 检测是否存在更新
     */
    private void checkUpdate() {
        try {
            //如果接口检查过新版本，则提示更新
            if (GlobalName.isUpdate) {
                // The update payload is a JSON string kept in preferences under "updateContent".
                // It is parsed only when GlobalName.isUpdate is set and the stored string is
                // non-empty.
                String updateContent = SPUtils.getParam(MyApplication.getAppContext(),
                        "updateContent", "").toString();
                if (!TextUtils.isEmpty(updateContent)) {
                    Gson gson = new Gson();
                    UpdateInfo updateInfo = gson.fromJson(updateContent, UpdateInfo.class);
                    new UpdateManager(IndexActivity.this, updateInfo)
                            .checkUpdateInfo();
                    // Clearing the stored payload after the prompt appears stops later checks from
                    // showing the same update again.
                    SPUtils.setParam(
                            IndexActivity.this, "updateContent", ""
                    );
                }
            }
        } catch (Exception e) {
            // Malformed JSON, or a failure inside UpdateManager, is only logged, and no prompt
            // appears.
            e.printStackTrace();
            LogUtil.e("更新信息转换出错了:" + e.toString());
        }
    }

    /**
     * 获取用户权限
     */
    private void fetchUserLevel() {
        String token = SettingUtil.getUserToken();
        // Without a token no request is sent, and both privileges are switched off so that stale
        // values do not remain.
        if (TextUtils.isEmpty(token)) {
            SPUtils.setParam(this, "canDubRecommend", false);
            SPUtils.setParam(this, "canSuperiorRecommend", false);
            return;
        }
        try {
            ApiParams params = new ApiParams();
            params.put("token", token);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String paramsStr = params.toJson();
            // HttpUtil delivers the reply to this activity's handler as message 3, which passes it
            // to parseQualifications.
            HttpUtil.sendPostEncodeAndResultDecode(
                    paramsStr,
                    "https://api.app.example/api/app/v1/user/selectUserLevel",
                    handler,
                    3,
                    true,
                    getRequestTag()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户权限的回调
     *
     * @param result 接口返回的结果，是一个JSON格式的字符串
     */
    private void parseQualifications(String result) {
        ApiParams params = new ApiParams(result);
        // Any reply without the success code turns both privileges off.
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            //请求成功
            List<Map> list = params.getData();
            // Both flags are reset before the loop, so only privileges granted in this reply end
            // up enabled. A null data list leaves both flags off.
            SPUtils.setParam(IndexActivity.this, "canDubRecommend", false);
            SPUtils.setParam(IndexActivity.this, "canSuperiorRecommend", false);
            if (list == null) {
                return;
            }
            try {
                for (Map map : list) {
                    // A missing isQualified defaults to "1", so such an entry grants nothing. A
                    // flag is enabled only by "0" together with a known targetAction. Example:
                    // [{isQualified:"0", targetAction:"dub_recommend_list"},
                    // {targetAction:"superior_recommend_list"}] enables canDubRecommend only.
                    String isQualified = "1";
                    if (map.get("isQualified") != null) {
                        isQualified = map.get("isQualified").toString();
                    }
                    String action = "";
                    if (map.get("targetAction") != null) {
                        action = map.get("targetAction").toString();
                    }
                    //isQualified为0时开启对应的权限
                    if ("0".equals(isQualified)) {
                        if (action.equals("dub_recommend_list")) {
                            SPUtils.setParam(
                                    IndexActivity.this, "canDubRecommend", true
                            );
                        } else if (action.equals("superior_recommend_list")) {
                            //优质推荐
                            SPUtils.setParam(
                                    IndexActivity.this, "canSuperiorRecommend", true
                            );
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("特权信息处理出错");
                // A failure while reading the entries turns both flags off again, including a flag
                // that an earlier entry in the loop had already set.
                SPUtils.setParam(IndexActivity.this, "canDubRecommend", false);
                SPUtils.setParam(IndexActivity.this, "canSuperiorRecommend", false);
            }
        } else {
            SPUtils.setParam(IndexActivity.this, "canDubRecommend", false);
            SPUtils.setParam(IndexActivity.this, "canSuperiorRecommend", false);
        }
    }

    /**
     * 绑定所有控件
     */
    private void bindViews() {
        courseTab = findViewById(R.id.fl_course);
        courseIcon = findViewById(R.id.iv_course);
        courseLabel = findViewById(R.id.tv_course);
        groupRedPoint = findViewById(R.id.tv_group_red_point);
        personalCenterTab = findViewById(R.id.ll_personal_center);
        personalCenterIcon = findViewById(R.id.iv_personal_center);
        personalCenterLabel = findViewById(R.id.tv_personal_center);
        discoverTab = findViewById(R.id.ll_discover);
        discoverIcon = findViewById(R.id.iv_discover);
        discoverLabel = findViewById(R.id.tv_discover);
        showTab = findViewById(R.id.ll_show);
        showIcon = findViewById(R.id.iv_show);
        showLabel = findViewById(R.id.tv_show);
        // bottomBar is the view that setBottomBarVisible and onBackPressed show, hide and animate.
        bottomBar = findViewById(R.id.fl_bottom);
    }

    /**
     * 沉浸式
     */
    private void setStatusBarDarkMode(boolean isDarkMode) {
        // Tries three ways of setting the status bar mode and stops at the first one that reports
        // success. The Android M method runs last, and its result is not checked. Below API 21 the
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (StatusBarUtil.setStatusBarDarkMode(isDarkMode, IndexActivity.this)) {
                return;
            } else if (StatusBarUtil.FlymeSetStatusBarLightMode(getWindow(), isDarkMode)) {
                return;
            }
            StatusBarUtil.setAndroidMStatusDarkMode(isDarkMode, IndexActivity.this);
        }
    }

    /**
     * 选择Fragment
     */
    private void selectInitialFragment() {
        readFragmentName();
        // Only the four known names select a tab. A null or empty name falls back to the show tab,
        // and any other value leaves the current tab unchanged.
        if ("StudyFragment".equals(fragmentName)) {
            //打开微课Fragment
            selectCourse();
            // The "toFm" extra asks the study fragment to open its FM tab. studyFragment is
            // non-null here because selectCourse either created it just now or created it on an
            // earlier visit.
            String checkedTab = getIntent().getStringExtra("toTargetFragmentFlag");
            if (!TextUtils.isEmpty(checkedTab) && "toFm".equals(checkedTab)) {
                if (studyFragment != null) {
                    studyFragment.selectFmTab();
                }
            }
            return;
        } else if ("PersonalCenterFragment".equals(fragmentName)) {
            //打开个人中心
            selectPersonalCenter();
            return;
        } else if ("DynamicFragment".equals(fragmentName)) {
            //打开发现
            selectDiscover();
            return;
        } else if ("DUB_FRAGMENT".equals(fragmentName)) {
            //打开X秀（配音档案）
            selectShow();
            return;
        }
        if (null == fragmentName || "".equals(fragmentName)) {
            //打开配音档案Fragment
            selectShow();
        }
    }

    /**
     * 确定打开哪个Fragment
     */
    private void readFragmentName() {
        // Reads the current intent, which onNewIntent replaces first, so a new request picks up
        // the new name.
        fragmentName = getIntent().getStringExtra("fragmentName");
    }

    /**
     * Hiding plays the exit animation and sets the bar to GONE 300 ms later through pendingHide.
     * Further hide calls while a hide is pending are ignored.
     */
    public void setBottomBarVisible(boolean visible) {
        if (visible) {
            // A pending hide is cancelled and applied at once, so the bar is GONE and the check
            // below replays the enter animation from a consistent state.
            if (pendingHide != null) {
                handler.removeCallbacks(pendingHide);
                pendingHide = null;
                hideBottomBar();
            }
            if (bottomBar.getVisibility() == View.GONE) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.clearAnimation();
                bottomBar.startAnimation(AnimationUtils.loadAnimation(IndexActivity.this,
                        R.anim.dialog_enter));
            }
        } else {
            if (bottomBar.getVisibility() == View.VISIBLE && pendingHide == null) {
                bottomBar.clearAnimation();
                // The runnable clears pendingHide itself, so a later hide request can schedule a
                // new one.
                pendingHide = () -> {
                    pendingHide = null;
                    hideBottomBar();
                };
                handler.postDelayed(pendingHide, 300);
                bottomBar.startAnimation(AnimationUtils.loadAnimation(IndexActivity.this,
                        R.anim.dialog_exit));
            }
        }
    }

    /**
     * 隐藏底部导航栏
     */
    private void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    public void onPageShown() {
    }

    /**
     * 设置选项点击监听器
     */
    private void setClickListeners() {
        //设置微课Tab的点击监听器
        courseTab.setOnClickListener(this);
        //设置发现Tab的点击监听器
        discoverTab.setOnClickListener(this);
        //设置个人中心Tab的点击监听器
        personalCenterTab.setOnClickListener(this);
        //设置X秀Tab的点击监听器
        showTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {//根据控件ID跳转不同的界面
            case R.id.fl_course:
                selectCourse();
                break;
            case R.id.ll_discover:
                selectDiscover();
                break;
            case R.id.ll_personal_center:
                selectPersonalCenter();
                break;
            case R.id.ll_show:
                selectShow();
                break;
        }
    }

    /**
     * The badge is shown only when its text is non-empty and not "0". Text "3" shows it, while "0"
     * leaves its visibility unchanged. Hiding ignores the text.
     */
    private void setGroupRedPointVisible(boolean isVisible) {
        if (isVisible) {
            String text = groupRedPoint.getText().toString();
            if (!TextUtils.isEmpty(text) && !"0".equals(text)) {
                groupRedPoint.setVisibility(View.VISIBLE);
            }
        } else {
            groupRedPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every fragment created so far inside the caller's transaction, so the caller only has
     * to show or add one. Fragments that were never created are skipped.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (studyFragment != null) {
            transaction.hide(studyFragment);
        }
        if (showFragment != null) {
            transaction.hide(showFragment);
        }
        if (dynamicFragment != null) {
            transaction.hide(dynamicFragment);
        }
        if (personalCenterFragment != null) {
            transaction.hide(personalCenterFragment);
        }
    }

    /**
     * 个人中心Fragment获得焦点
     */
    private void selectPersonalCenter() {
        // The selected state of a tab's icon marks the current tab, so selecting the tab that is
        // already current does nothing.
        if (personalCenterIcon.isSelected()) {
            //当前页是在个人中心Tab
            return;
        }
        //设置微课Tab颜色为灰色
        courseIcon.setSelected(false);
        courseLabel.setSelected(false);
        //设置发现Tab颜色为灰色
        discoverIcon.setSelected(false);
        discoverLabel.setSelected(false);
        //设置X秀Tab颜色为灰色
        showIcon.setSelected(false);
        showLabel.setSelected(false);
        //设置个人中心Tab颜色为蓝色
        personalCenterIcon.setSelected(true);
        personalCenterLabel.setSelected(true);
        playTabAnimation(personalCenterIcon, "anim_index_personal.json");
        recordTab(4);
        //调用beginTransaction()方法来开启事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);//设置过渡动画
        // The fragment is created on the first visit and is only shown and hidden after that, so
        // it keeps its state across tab switches.
        if (personalCenterFragment == null) {//Fragment实例不存在
            //创建PersonalCenterFragment实例
            personalCenterFragment = new PersonalCenterFragment();
            //添加个人中心Fragment到容器中
            transaction.add(R.id.ll_fragments, personalCenterFragment);
        } else {
            //显示个人中心Fragment
            transaction.show(personalCenterFragment);
        }
        //提交事务
        transaction.commitAllowingStateLoss();
        // Unlike the discover and show tabs, this tab does not touch the status bar mode, so the
        // mode set by the previous tab stays.
        setGroupRedPointVisible(true);
    }

    /**
     * 发现Fragment获得焦点
     */
    private void selectDiscover() {
        if (discoverIcon.isSelected()) {
            //当前页是在发现Tab
            return;
        }
        //设置微课Tab颜色为灰色
        courseIcon.setSelected(false);
        courseLabel.setSelected(false);
        //设置个人中心Tab颜色为灰色
        personalCenterIcon.setSelected(false);
        personalCenterLabel.setSelected(false);
        //设置X秀Tab颜色为灰色
        showIcon.setSelected(false);
        showLabel.setSelected(false);
        //设置发现Tab颜色为蓝色
        discoverIcon.setSelected(true);
        discoverLabel.setSelected(true);
        playTabAnimation(discoverIcon, "anim_index_discover.json");
        recordTab(3);
        //开启一个事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);//设置过渡动画
        // The discover fragment is added under the tag "IS_LOGIN", and onBackPressed uses that tag
        // to find it.
        if (dynamicFragment == null) {
            //创建DynamicFragment实例
            dynamicFragment = new MainDynamicFragment();
            //将实例添加到容器中
            transaction.add(R.id.ll_fragments, dynamicFragment, "IS_LOGIN");
        } else {
            //显示发现Fragment
            transaction.show(dynamicFragment);
        }
        //提交事务
        transaction.commitAllowingStateLoss();
        // Discover passes false to the status bar mode and the show tab passes true. The course
        // and personal centre tabs keep whatever mode the previous tab set.
        setStatusBarDarkMode(false);
        setGroupRedPointVisible(true);
    }

    /**
     * X秀Fragment获得焦点
     */
    private void selectShow() {
        if (showIcon.isSelected()) {
            //当前页是在X秀Tab
            return;
        }

        //设置微课Tab颜色为灰色
        courseIcon.setSelected(false);
        courseLabel.setSelected(false);
        //设置发现Tab颜色为灰色
        discoverIcon.setSelected(false);
        discoverLabel.setSelected(false);
        //设置个人中心Tab颜色为灰色
        personalCenterIcon.setSelected(false);
        personalCenterLabel.setSelected(false);
        //设置X秀Tab颜色为蓝色
        showIcon.setSelected(true);
        showLabel.setSelected(true);
        playTabAnimation(showIcon, "anim_index_dub.json");
        recordTab(2);
        //调用beginTransaction()方法来开启事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);//设置过渡动画
        if (showFragment == null) {
            //创建ShowFragment 的实例
            showFragment = new ShowFragment();
            //添加X秀Fragment到容器中
            transaction.add(R.id.ll_fragments, showFragment);
        } else {//显示X秀Fragment
            transaction.show(showFragment);
        }
        transaction.commitAllowingStateLoss();
        setStatusBarDarkMode(true);
        // The group red point is hidden on the show tab, and each of the other three tabs offers
        // it again.
        setGroupRedPointVisible(false);
    }

    /**
     * 微课Fragment获得焦点
     */
    private void selectCourse() {
        if (courseIcon.isSelected()) {
            //当前页是在微课Tab
            return;
        }
        //设置微课Tab颜色为蓝色
        courseIcon.setSelected(true);
        courseLabel.setSelected(true);
        playTabAnimation(courseIcon, "anim_index_course.json");
        recordTab(1);
        //设置发现Tab颜色为灰色
        discoverIcon.setSelected(false);
        discoverLabel.setSelected(false);

        // Unlike the other selectors, selecting the course tab also rewinds the other tab icons'
        // Lottie animations to progress 0 and cancels them.
        discoverIcon.setProgress(0f);
        discoverIcon.cancelAnimation();
        //设置个人中心Tab颜色为灰色
        personalCenterIcon.setSelected(false);
        personalCenterLabel.setSelected(false);

        personalCenterIcon.setProgress(0f);
        personalCenterIcon.cancelAnimation();
        //设置X秀Tab颜色为灰色
        showIcon.setSelected(false);
        showLabel.setSelected(false);

        showIcon.setProgress(0f);
        showIcon.cancelAnimation();
        //开始一个事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);//设置过渡动画
        if (studyFragment == null) {
            //创建StudyFragment的实例
            studyFragment = new StudyFragment();
            //添加微课Fragment到容器中
            transaction.add(R.id.ll_fragments, studyFragment);
        } else {
            //显示微课Fragment
            transaction.show(studyFragment);
        }
        //提交事务
        transaction.commitAllowingStateLoss();
        setGroupRedPointVisible(true);
    }

    /**
     * 跳转Fragment
     *
     * @param defaultTag 要跳转的Fragment名称
     */
    public void switchToFragment(String defaultTag) {
        // Maps tag names to tabs, and unknown tags do nothing. "DynamicFragment" selects the show
        // tab, but only when showFragment already exists, and then passes false to its
        // onVisibilityChanged.
        if ("StudyFragment".equals(defaultTag)) {
            selectCourse();
        } else if ("DUB_FRAGMENT".equals(defaultTag)) {
            //显示我的配音Fragment，X秀
            selectShow();
        } else if ("DynamicFragment".equals(defaultTag)) {
            //切换到X秀Fragment
            if (showFragment != null) {
                selectShow();
                showFragment.onVisibilityChanged(false);
            }
        }
    }

    /**
     * 创建一个Intent
     */
    public static Intent createIntent(Context context, String fragmentName, boolean isLogin) {
        Intent intent = new Intent(context, IndexActivity.class);
        // fragmentName is the extra that readFragmentName reads to choose the starting tab.
        intent.putExtra("fragmentName", fragmentName);
        intent.putExtra("IS_LOGIN", isLogin);
        return intent;
    }

    public void refreshDiscover(int index) {
        selectDiscover();
        // Only index 3 calls resetToFirst on the discover fragment after the switch. Any other
        // value only selects the tab.
        if (index != 2 && index == 3 && dynamicFragment != null) {
            dynamicFragment.resetToFirst();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleEvent(OrzAccountEvent event) {
        // As a sticky subscriber this method also receives an event that was posted earlier.
        // Removing the sticky event stops it from being delivered again, and the dialog opens 500
        // ms later on the UI thread.
        if (event != null && event.isOrzAccount()) {
            EventBusUtils.removeStickyEvent(event);
            ThreadUtils.runOnUiThreadDelayed(() -> showOrganizationDialog(), 500);
        }
    }

    /**
     * 根据用户登录的账号展示对应的机构定制弹窗
     */
    private void showOrganizationDialog() {
        // The dialog appears only for a logged-in user that the organization store knows and whose
        // stored orzName is non-empty. It shows that user's orzWelcomeText and orzIcon.
        String userId = SettingUtil.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            OrganizationUserStore store = OrganizationUserStore.getInstance(getApplicationContext());
            boolean hasUser = store.hasUser(userId);
            if (hasUser) {
                Map<String, String> orgInfo = store.getUserOrgInfo(userId);
                if (!TextUtils.isEmpty(orgInfo.get("orzName"))) {
                    Activity activity = com.blankj.utilcode.util.ActivityUtils.getTopActivity();
                    // The builder uses the activity returned by ActivityUtils.getTopActivity() and falls back to this
                    // activity when that is null.
                    OrganizationDialog.Builder builder = new OrganizationDialog.Builder(activity == null ? this : activity);
                    builder.setContent(orgInfo.get("orzWelcomeText"))
                            .setOrganizationLogo(orgInfo.get("orzIcon"));
                    builder.created().show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        //底部导航栏隐藏时先恢复显示，否则退出
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("IS_LOGIN");
        // Back first restores a hidden bottom bar. When the discover fragment exists, it also
        // scrolls that fragment to its first item. The activity exits only when the bar is already
        // visible.
        if (bottomBar.getVisibility() == View.GONE) {
            //底部按钮隐藏了
            if (fragment instanceof MainDynamicFragment) {
                //是否在发现Tab
                ((MainDynamicFragment) fragment).scrollToFirst();
            }
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(AnimationUtils.loadAnimation(IndexActivity.this,
                    R.anim.dialog_enter));
        } else {
            ReturnUtils.exit(IndexActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks and messages drops any queued startup message, queued reply and
        // pending bottom-bar hide, so none of them run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before selectInitialFragment, which reads fragmentName from
        // getIntent().
        setIntent(intent);
        selectInitialFragment();
    }

    /**
     * 显示重新登录弹窗
     */
    private void showLoginDialog(String message, String buttonText) {
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(IndexActivity.this);
        builder.setMessage(message);
        // The dialog's only action, set as the negative button, opens the login screen and then
        // dismisses the dialog.
        builder.setNegativeButton(buttonText,
                (dialog, which) -> startLogin(dialog, which));
        builder.create().show();
    }

    /**
     * 跳转登录界面
     */
    private void startLogin(DialogInterface dialog, int which) {
        //跳转登陆页面
        startActivity(LoginActivity.createIntent(IndexActivity.this, true,
                true, ""));
        dialog.dismiss();
    }

    private void playTabAnimation(LottieAnimationView view, String animationName) {
    }

    private void recordTab(int tabIndex) {
    }
}
