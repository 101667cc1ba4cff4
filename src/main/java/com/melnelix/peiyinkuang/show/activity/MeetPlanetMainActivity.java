/*
 * Fetches a list of users from the server and shows them in a SoulPlanetsView through a
 * PlanetAdapter; tapping a tag opens that user's home page. On start it posts to the userStar
 * endpoint, whose reply fills the view and stores the timbre and interest options that the two
 * screening popups are built from. Tapping refresh, or choosing options in a popup, posts to the
 * search endpoint with the current filters. The search results are swapped in between a shrink and
 * a grow scale animation while the view is paused. Both requests play a Lottie refresh animation,
 * and the shared message handler stops it on every reply.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.show.adapter.PlanetAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.MeetPlanetScreenPopupWind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.haowen.soulplanet.view.SoulPlanetsView;

/**
 * 遇见星球首页
 */
public class MeetPlanetMainActivity extends BaseBlackStatusActivity implements View.OnClickListener {
    /**
     * 返回
     */
    private RelativeLayout backLayout;
    /**
     * Also serves as the anchor view for the login popup shown on a permission error.
     */
    private TextView titleText;
    private TextView ruleText;
    /**
     * 刷新动画
     */
    private LottieAnimationView animationView;
    /**
     * 刷新布局
     */
    private View refreshLayout;
    /**
     * 星球控件
     */
    private SoulPlanetsView planetsView;
    /**
     * 音色筛选按钮
     */
    private FrameLayout timbreScreenLayout;
    /**
     * 兴趣标签筛选按钮
     */
    private FrameLayout interestScreenLayout;
    /**
     * 星球数据
     */
    private List<Map<String, Object>> planetList;
    /**
     * Created by the first non-empty list passed to showPlanets; later lists are handed to it
     * through setData instead of building a new adapter.
     */
    private PlanetAdapter adapter;
    /**
     * 接口返回音色筛选数据
     */
    private Object timbreCondition;
    /**
     * 接口返回兴趣标签筛选数据
     */
    private Object interests;
    /**
     * Both popups are built lazily on the first tap of their button, and handleLoadResponse drops
     * them again while their options are still missing.
     */
    private MeetPlanetScreenPopupWind timbrePopup;
    private MeetPlanetScreenPopupWind interestPopup;
    /**
     * 选中的音色条件
     */
    private List<String> timbreFilter;
    /**
     * 选中的兴趣条件
     */
    private List<String> interestFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there depends on it.
        setContentView(R.layout.activity_meet_planet_main);
        initView();
        initListener();
        // Runs after initView because loadRefreshAnimation and the reply handling use the views
        // found there.
        loadStarData();
    }

    private void initView() {
        backLayout = findViewById(R.id.backRl);
        titleText = findViewById(R.id.titleTt);
        ruleText = findViewById(R.id.tv_rule);
        planetsView = findViewById(R.id.spv_meet_planet);
        timbreScreenLayout = findViewById(R.id.rl_timbre_screen);
        interestScreenLayout = findViewById(R.id.rl_interest_screen);
        refreshLayout = findViewById(R.id.ll_refresh);
        animationView = findViewById(R.id.animation_view);
        titleText.setText("遇见星球");
        // Makes the refresh button half the screen width, e.g. 540 px on a 1080 px wide screen.
        LayoutUtils.setLayoutWidth(refreshLayout, ScreenUtils.getScreenWidth() / 2);
    }

    private void initListener() {
        backLayout.setOnClickListener(this);
        timbreScreenLayout.setOnClickListener(this);
        interestScreenLayout.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        ruleText.setOnClickListener(this);
        planetsView.setOnTagClickListener(this::onPlanetTagClick);
    }

    private void onPlanetTagClick(ViewGroup parent, View view, int position) {
        openPlanetUserHome(position);
    }

    private void openPlanetUserHome(int position) {
        // Guards against taps arriving before any list is stored, or against positions past its
        // end; a missing userId is passed on as an empty string.
        if (planetList == null || position >= planetList.size()) {
            return;
        }
        Map<String, Object> data = planetList.get(position);
        String otherUserId = data.get("userId") == null ? "" : data.get("userId").toString();
        String myUserId = SettingUtil.getUserId();
        OtherPeopleHomePageActivity.start(this, otherUserId, myUserId);
    }

    private void loadRefreshAnimation() {
        try {
            // The listener receives the parsed composition once loading from assets has finished,
            // so playback starts only after that.
            LottieCompositionFactory.fromAsset(this,"anim_meet_planet_refresh.json").addListener(this::onRefreshAnimationLoaded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRefreshAnimationLoaded(LottieComposition composition) {
        if (composition == null) {
            return;
        }
        // Cancelling and rewinding to frame 0 makes repeated refreshes restart the animation from
        // the beginning instead of continuing it.
        animationView.cancelAnimation();
        animationView.setComposition(composition);
        animationView.setFrame(0);
        animationView.playAnimation();
    }

    private void stopRefreshAnimation() {
        if (animationView != null) {
            animationView.cancelAnimation();
            // Replaces the Lottie composition with the static refresh icon, so the button looks
            // idle again.
            animationView.setImageResource(R.mipmap.icon_planet_refresh);
        }
    }

    private void loadStarData() {
        loadRefreshAnimation();
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            // Request code 1 makes the message handler route the reply to handleLoadResponse.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.build(), "https://api.app.example/api/app/v1/userStar",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            stopRefreshAnimation();
        }
    }

    private void searchStarData() {
        loadRefreshAnimation();
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            // Each filter is sent only when it has at least one entry, so an empty selection
            // searches without that condition.
            if (timbreFilter != null && !timbreFilter.isEmpty()) {
                apiParams.put("timberId", timbreFilter);
            }
            if (interestFilter != null && !interestFilter.isEmpty()) {
                apiParams.put("interest", interestFilter);
            }
            // Request code 2 routes the reply to handleSearchResponse.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.build(),
                    "https://api.app.example/api/app/v1/userStar/searchUser", messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            stopRefreshAnimation();
        }
    }

    private void handleSearchResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        // Success updates the planets, a permission error asks the user to log in, and any other
        // code shows the server's message.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> list = apiParams.getList();
            // The view shrinks from full size to 0.01 over 650 ms and is paused while it shrinks.
            // When the shrink ends, the new data is shown and a 500 ms grow runs, so a swap takes
            // about 1150 ms in total.
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0.01f);
            animator.setDuration(650);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (planetsView != null) {
                        planetsView.setPause(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The data is swapped while the view is at its smallest. The grow still runs
                    // when the list is empty, and the old planets then come back.
                    showPlanets(list);
                    restorePlanetsAnimated();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.addUpdateListener(this::applyShrinkScale);
            animator.start();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            new LoginPopupWindow(this).show(titleText);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void applyShrinkScale(ValueAnimator animation) {
        // Setting both axes to the same value scales the view evenly about its pivot.
        float value = (float) animation.getAnimatedValue();
        if (planetsView == null) {
            return;
        }
        planetsView.setScaleX(value);
        planetsView.setScaleY(value);
    }

    private void restorePlanetsAnimated() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.01f, 1);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is resumed only after the grow finishes, so its motion stays paused
                // through both halves of the swap.
                if (planetsView != null) {
                    planetsView.setPause(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(this::applyRestoreScale);
        animator.start();
    }

    private void applyRestoreScale(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        if (planetsView == null) {
            return;
        }
        planetsView.setScaleX(value);
        planetsView.setScaleY(value);
    }

    private void handleLoadResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            showPlanets(apiParams.getList());
            // Only this response stores the filter options that the screening popups are built
            // from. A popup built while its options were still missing is dropped so the next tap
            // rebuilds it.
            if (timbreCondition == null) {
                // These checks must run before the assignments below, because they test the
                // options the current popups were built from.
                timbrePopup = null;
            }
            if (interests == null) {
                interestPopup = null;
            }
            timbreCondition = apiParams.get("timberCondition");
            interests = apiParams.get("interests");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            new LoginPopupWindow(this).show(titleText);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void showPlanets(List<Map<String, Object>> list) {
        // A null or empty list leaves the current planets and adapter untouched.
        if (list == null || list.isEmpty()) {
            ToastUtil.showToast("没有数据!");
            return;
        }
        if (adapter == null) {
            planetList = list;
            adapter = new PlanetAdapter(list);
            planetsView.setAdapter(adapter);
        } else {
            adapter.setData(list);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view, since one listener serves all five buttons.
        switch (v.getId()) {
            case R.id.backRl:
                onBackPressed();
                break;
            case R.id.ll_refresh:
                // Skips rapid repeat taps so that overlapping search requests are not sent.
                if (GlobalUtil.isFastClick()) {
                    return;
                }
                searchStarData();
                break;
            case R.id.rl_interest_screen:
                // Each popup is built on the first tap, from the condition data present at that
                // moment. Later taps reuse the same popup until its missing options arrive.
                if (interestPopup == null) {
                    interestPopup = new MeetPlanetScreenPopupWind(this, interests, MeetPlanetScreenPopupWind.TYPE_INTEREST);
                    interestPopup.setSelectListener(this::setInterestFilter);
                }
                // The popup's selection callback replaces the matching filter and starts a search.
                interestPopup.show(v);
                break;
            case R.id.rl_timbre_screen:
                if (timbrePopup == null) {
                    timbrePopup = new MeetPlanetScreenPopupWind(this, timbreCondition, MeetPlanetScreenPopupWind.TYPE_TIMBRE);
                    timbrePopup.setSelectListener(this::setTimbreFilter);
                }
                timbrePopup.show(v);
                break;
            case R.id.tv_rule:
                if (GlobalUtil.isFastClick()) {
                    return;
                }
                // Shows the rules text in a single-button dialog with an empty title, tagged with
                // this class name.
                GeneralUtils.showNewSingleDialog(getSupportFragmentManager(), MeetPlanetMainActivity.class.getName(), "",
                        GeneralUtils.getString(R.string.meet_planet_describe), "我知道了");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the previous selection instead of adding to it. For example, choosing two timbres
     * and then none leaves an empty list, and the next search then omits timberId.
     */
    private void setTimbreFilter(String[] array) {
        if (timbreFilter == null) {
            timbreFilter = new ArrayList<>();
        } else {
            timbreFilter.clear();
        }
        timbreFilter.addAll(Arrays.asList(array));
        // The search carries both filters, so a new timbre choice keeps any interest choice
        // already made.
        searchStarData();
    }

    private void setInterestFilter(String[] array) {
        if (interestFilter == null) {
            interestFilter = new ArrayList<>();
        } else {
            interestFilter.clear();
        }
        interestFilter.addAll(Arrays.asList(array));
        searchStarData();
    }

    /**
     * Every reply, including a network error, stops the refresh animation before it is dispatched
     * by its request code.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopRefreshAnimation();
            switch (msg.what) {
                // Code 0 reports a failed request; codes 1 and 2 match the codes passed to
                // HttpUtil by the load and search calls.
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleLoadResponse(msg.obj.toString());
                    break;
                case 2:
                    handleSearchResponse(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the planet view's motion whenever the screen returns to the foreground.
        if (planetsView != null) {
            planetsView.setPause(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (planetsView != null) {
            // The view is paused in onPause, onStop, onDestroy and onBackPressed, so it does not
            // keep moving while it is not visible.
            planetsView.setPause(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (planetsView != null) {
            planetsView.setPause(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (planetsView != null) {
            planetsView.setPause(true);
            // Removes the planet child views as the activity is destroyed.
            planetsView.removeAllViews();
        }
    }

    @Override
    public void onBackPressed() {
        if (planetsView != null) {
            // Pauses the view before super, because the default back handling may finish the
            // activity.
            planetsView.setPause(true);
        }
        super.onBackPressed();
    }
}
