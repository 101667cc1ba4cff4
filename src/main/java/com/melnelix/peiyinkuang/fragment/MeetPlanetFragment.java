/*
 * Shows users as tags on a rotating planet view, lets the user filter them by timbre and interest,
 * and opens a tapped user's home page. The first onResume requests recommended users; the refresh
 * button and both filter popups send a search instead. Each server reply is posted to handler,
 * which stops the refresh animation and passes the text to the matching response method, which in
 * turn feeds showUsers. The recommendation reply also stores the filter conditions that the popups
 * are built from on their first click. Lifecycle callbacks and the search animations pause and
 * resume the planet's rotation.
 */
package com.melnelix.peiyinkuang.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.adapter.PlanetAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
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
 * 星球
 */
public class MeetPlanetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned once in initViews; most later uses check it for null first.
     */
    private SoulPlanetsView planetsView;

    //列表
    private List<Map<String, Object>> userList;
    //适配器
    private PlanetAdapter adapter;

    //声音筛选器
    private FrameLayout timbreScreenLayout;
    //兴趣筛选器
    private FrameLayout interestScreenLayout;

    //声音的筛选条件
    private Object timbreCondition;
    //兴趣的筛选条件
    private Object interestCondition;

    //声音筛选器弹窗
    private MeetPlanetScreenPopupWind timbreScreenPopup;
    //兴趣筛选器弹窗
    private MeetPlanetScreenPopupWind interestScreenPopup;

    //声音的筛选条件结果
    private List<String> selectedTimbres;
    //兴趣的筛选条件结果
    private List<String> selectedInterests;

    //全局布局视图
    private View rootView;

    //刷新按钮布局
    private View refreshLayout;
    //刷新动画
    private LottieAnimationView animationView;

    //网络错误
    private static final int REQUEST_FAILED = 0;
    //推荐用户返回
    private static final int CALLBACK_LOAD_USER_STAR = 1;
    //搜索用户返回
    private static final int CALLBACK_SEARCH_USER = 2;

    //处理星球数据
    private Handler handler = new Handler() {
        // HttpUtil posts replies here with what set to one of the three codes above and, for the
        // two callback codes, the response text in obj. The spinner is stopped before the switch,
        // so every reply ends it, failures included.
        @Override
        public void handleMessage(Message msg) {
            //无论什么情况，都停止刷新动画
            stopRefreshAnimation();
            switch (msg.what) {
                //网络错误
                case REQUEST_FAILED:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case CALLBACK_LOAD_USER_STAR:
                    //推荐用户
                    handleUserStarResponse(msg.obj.toString());
                    break;
                case CALLBACK_SEARCH_USER:
                    //搜索星球用户
                    handleSearchResponse(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so a recreated fragment view returns the same inflated layout, and
        // initViews and initListeners run only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_meet_planet, container, false);
            //初始化界面
            initViews();
            //初始化监听器
            initListeners();
        }
        return rootView;
    }

    private void initViews() {
        //星球
        planetsView = rootView.findViewById(R.id.spv_meet_planet);
        //声音筛选器
        timbreScreenLayout = rootView.findViewById(R.id.rl_timbre_screen);
        //兴趣筛选器
        interestScreenLayout = rootView.findViewById(R.id.rl_interest_screen);
        //刷新按钮
        refreshLayout = rootView.findViewById(R.id.ll_refresh);
        animationView = rootView.findViewById(R.id.animation_view);

        //设置刷新按钮布局宽度为一半的宽度
        LayoutUtils.setLayoutWidth(refreshLayout, ScreenUtils.getScreenWidth() / 2);

        //设置状态栏占位高度
        if (getContext() != null) {
            // The placeholder is the status bar height plus 44dp. At density 3.0, 44dp is about
            // 132 px, so a 72 px status bar gives roughly 204 px.
            LayoutUtils.setLayoutHeight(
                    rootView.findViewById(R.id.v_state),
                    DensityUtil.getStatusBarHeight(getContext())
                            + DensityUtil.dip2px(getContext(), 44.0F));
        }
    }

    private void initListeners() {
        //声音筛选器
        timbreScreenLayout.setOnClickListener(this);
        //兴趣筛选器
        interestScreenLayout.setOnClickListener(this);
        //刷新按钮
        refreshLayout.setOnClickListener(this);

        //星球点击事件
        planetsView.setOnTagClickListener((ViewGroup parent, View view, int position) ->
                onTagClicked(parent, view, position));

        //拦截页面触摸事件
        planetsView.setInterceptTouch(true);
    }

    /**
     * 星球点击事件
     */
    private void onTagClicked(ViewGroup parent, View view, int position) {
        //跳转用户主页
        openUserHomePage(position);
    }

    /**
     * 跳转用户主页
     */
    private void openUserHomePage(int index) {
        // The position from the planet view indexes userList. A click before any data has loaded,
        // or at a position past the end of the list, does nothing.
        if (userList == null || index >= userList.size()) {
            return;
        }
        //查询点击的用户信息
        Map<String, Object> map = userList.get(index);
        // A missing userId opens the page with an empty id. The signed-in user's id is passed as
        // the second argument.
        String id = map.get("userId") == null ? "" : map.get("userId").toString();

        //跳转用户主页
        OtherPeopleHomePageActivity.start(getContext(), id, SettingUtil.getUserId());
    }

    /**
     * 设置一个刷新动画
     */
    private void loadRefreshAnimation() {
        // Loading the asset needs a Context, so nothing happens once the fragment is detached.
        if (getContext() == null) {
            return;
        }
        try {
            //动画
            LottieComposition composition = LottieCompositionFactory
                    .fromAssetSync(getContext(), "anim_meet_planet_refresh.json").getValue();
            if (composition != null) {
                // Cancelling and rewinding to frame 0 makes every refresh restart the animation
                // from the beginning, even if it is still playing.
                animationView.cancelAnimation();
                animationView.setComposition(composition);
                animationView.setFrame(0);
                animationView.playAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束刷新动画
     */
    private void stopRefreshAnimation() {
        if (animationView != null) {
            animationView.cancelAnimation();
            // Putting back the static icon replaces the Lottie drawable. The next
            // loadRefreshAnimation sets the composition again.
            animationView.setImageResource(R.mipmap.icon_planet_refresh);
        }
    }

    /**
     * 请求推荐用户
     */
    private void requestRecommendation() {
        // The spinner starts before the request. The catch stops it, because no message reaches
        // the handler when sending fails.
        loadRefreshAnimation();

        try {
            ApiParams param = new ApiParams();
            //登陆状态
            param.put("token", SettingUtil.getUserToken());
            //时间戳
            param.put("currentTime", GlobalUtil.getCurrentTime());

            // The reply arrives in handleMessage under CALLBACK_LOAD_USER_STAR and goes on to
            // handleUserStarResponse.
            HttpUtil.sendPostEncodeAndResultDecode(param.toJson(),
                    "https://api.app.example/api/app/v1/userStar",
                    handler, CALLBACK_LOAD_USER_STAR, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
            stopRefreshAnimation();
        }
    }

    /**
     * 搜索用户
     */
    private void searchUsers() {
        loadRefreshAnimation();

        try {
            ApiParams param = new ApiParams();
            //登陆状态
            param.put("token", SettingUtil.getUserToken());
            //时间戳
            param.put("currentTime", GlobalUtil.getCurrentTime());

            //声音筛选条件
            if (selectedTimbres != null && !selectedTimbres.isEmpty()) {
                // Each filter is sent only when it has at least one entry. Clearing a popup's
                // selection therefore searches without that filter instead of with an empty one.
                param.put("timberId", selectedTimbres);
            }

            //兴趣筛选条件
            if (selectedInterests != null && !selectedInterests.isEmpty()) {
                param.put("interest", selectedInterests);
            }

            // The reply arrives under CALLBACK_SEARCH_USER and goes on to handleSearchResponse.
            HttpUtil.sendPostEncodeAndResultDecode(param.toJson(),
                    "https://api.app.example/api/app/v1/userStar/searchUser",
                    handler, CALLBACK_SEARCH_USER, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
            stopRefreshAnimation();
        }
    }

    /**
     * 搜索星球返回结果，星球先收缩再展开显示新数据
     */
    private void handleSearchResponse(String result) {
        ApiParams param = new ApiParams(result);
        // Replies have three outcomes: success animates in the new data, a permission error asks
        // the user to log in, and any other status shows the server's message.
        if (ApiParams.SUCCESS_STATUS.equals(param.getStatus())) {
            List list = param.getData();
            //星球数据更新，收缩到接近零
            ValueAnimator animator = ValueAnimator.ofFloat(1F, 0.01F);
            animator.setDuration(650);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    //动画开始，暂停星球
                    if (planetsView != null) {
                        // Rotation stays paused from here until fadeInPlanets finishes growing the
                        // planet.
                        planetsView.setPause(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // If the list is empty, showUsers only shows a toast, so the planet grows back
                    // with its old users.
                    showUsers(list);
                    fadeInPlanets();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // On each frame the animated value is copied to both scale axes.
            animator.addUpdateListener((ValueAnimator valueAnimator) ->
                    scaleOutUpdate(valueAnimator));
            animator.start();

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(param.getStatus())) {
            // The login popup is anchored to the planet view.
            LoginPopupWindow popupWindow = new LoginPopupWindow(getContext());
            popupWindow.show(planetsView);

        } else {
            ToastUtil.showLongToast(param.getMessage());
        }

    }

    /**
     * 星球数据收缩动画更新回调
     */
    private void scaleOutUpdate(ValueAnimator valueAnimator) {
        // getAnimatedValue returns a boxed Float, and the cast unboxes it. The value runs from 1
        // down to 0.01 as set in handleSearchResponse.
        float val = (float) valueAnimator.getAnimatedValue();
        if (planetsView != null) {
            planetsView.setScaleX(val);
            planetsView.setScaleY(val);
        }
    }

    /**
     * 星球展开显示的动画
     */
    private void fadeInPlanets() {
        // This is the reverse of the shrink, from 0.01 back to full size, and it is shorter at 500
        // ms.
        ValueAnimator animator = ValueAnimator.ofFloat(0.01F, 1F);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //动画结束，恢复星球
                if (planetsView != null) {
                    // Rotation resumes only after the planet is back at full size.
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
        animator.addUpdateListener((ValueAnimator valueAnimator) ->
                scaleInUpdate(valueAnimator));
        animator.start();

    }

    /**
     * 星球数据显示动画更新回调
     */
    private void scaleInUpdate(ValueAnimator valueAnimator) {
        // Same as scaleOutUpdate. The direction of the scale comes only from the range of the
        // animator that calls it.
        float val = (float) valueAnimator.getAnimatedValue();
        if (planetsView != null) {
            planetsView.setScaleX(val);
            planetsView.setScaleY(val);
        }
    }

    /**
     * 推荐用户返回结果
     * 刷新星球数据的内容
     * 保存筛选条件，用于打开筛选器显示用
     */
    private void handleUserStarResponse(String result) {
        ApiParams param = new ApiParams(result);
        // Unlike a search reply, recommended users replace the data at once, with no shrink
        // animation.
        if (ApiParams.SUCCESS_STATUS.equals(param.getStatus())) {
            //刷新数据
            List list = param.getData();
            showUsers(list);

            //筛选条件
            // A popup built before any condition arrived has no options, so it is dropped and the
            // next click builds it again. A popup built with conditions keeps the user's choices.
            if (timbreCondition == null) {
                timbreScreenPopup = null;
            }
            // Both conditions are replaced on every successful reply. The server keys are
            // timberCondition and interests.
            timbreCondition = param.get("timberCondition");
            if (interestCondition == null) {
                interestScreenPopup = null;
            }
            interestCondition = param.get("interests");

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(param.getStatus())) {
            LoginPopupWindow popupWindow = new LoginPopupWindow(getContext());
            popupWindow.show(planetsView);

        } else {
            ToastUtil.showLongToast(param.getMessage());
        }

        //延迟500毫秒再停止刷新动画
        handler.postDelayed(() -> stopRefreshAnimation(), 500);
    }

    /**
     * 展示用户数据
     */
    private void showUsers(List list) {
        // A null or empty result keeps whatever the planet already shows, including the adapter
        // and userList.
        if (list == null || list.isEmpty()) {
            ToastUtil.showToast("没有数据!");
            return;
        }

        //更新数据
        if (adapter == null) {
            // userList is assigned only here, from the first non-empty result. The adapter is
            // bound to the planet view once, and later results go through setData.
            userList = list;
            adapter = new PlanetAdapter(userList);
            planetsView.setAdapter(adapter);

        } else {
            adapter.setData(list);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // The two filter popups are told apart by their type argument. Each one's selection
        // triggers a new search through its listener.
        switch (v.getId()) {
            //声音筛选条件
            case R.id.rl_timbre_screen:
                // Built once, on first click, with whatever timbreCondition holds at that moment.
                // One built before any response (condition still null) is dropped by the next
                // successful response and built again here. Type 1 marks the timbre popup.
                if (timbreScreenPopup == null) {
                    timbreScreenPopup = new MeetPlanetScreenPopupWind(getContext(),
                            timbreCondition, 1);
                    timbreScreenPopup.setSelectListener((String[] selected) ->
                            onTimbreSelected(selected));
                }
                timbreScreenPopup.show(v);
                break;

            //兴趣筛选条件
            case R.id.rl_interest_screen:
                // Built once, on first click, with the interestCondition known then. One built
                // before any response is rebuilt as the timbre popup is. Type 2 marks the interest
                // popup.
                if (interestScreenPopup == null) {
                    interestScreenPopup = new MeetPlanetScreenPopupWind(getContext(),
                            interestCondition, 2);
                    interestScreenPopup.setSelectListener((String[] selected) ->
                            onInterestSelected(selected));
                }
                interestScreenPopup.show(v);
                break;

            //刷新一遍,防止连点
            case R.id.ll_refresh:
                // Clicks that GlobalUtil reports as too quick after the last one are ignored, so
                // repeated taps do not stack up requests.
                if (GlobalUtil.isFastClick()) {
                    return;
                }
                searchUsers();
                break;
            default:
                break;

        }
    }

    /**
     * 更新声音的筛选结果
     */
    private void onTimbreSelected(String[] selected) {
        // The list object is reused, and its contents are fully replaced by the latest selection.
        // An empty array leaves an empty list, which searchUsers then leaves out of the request.
        if (selectedTimbres == null) {
            selectedTimbres = new ArrayList<>();
        } else {
            selectedTimbres.clear();
        }
        selectedTimbres.addAll(Arrays.asList(selected));
        // Every confirmed selection sends a new search at once, using the stored filter for the
        // other category as well.
        searchUsers();
    }

    /**
     * 更新兴趣的筛选结果
     */
    private void onInterestSelected(String[] selected) {
        // Same replace-then-search rule as onTimbreSelected, applied to the interest filter.
        if (selectedInterests == null) {
            selectedInterests = new ArrayList<>();
        } else {
            selectedInterests.clear();
        }
        selectedInterests.addAll(Arrays.asList(selected));
        searchUsers();
    }

    /**
     * Lets code outside this fragment pause or resume the rotation. It does nothing before the
     * views exist.
     */
    public void setPaused(boolean paused) {
        if (planetsView != null) {
            planetsView.setPause(paused);
        }
    }

    /**
     * 标志位：首次显示时请求推荐用户，之后只恢复星球转动
     */
    private boolean firstResume = true;

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared as soon as the request is sent, whatever its outcome. Later loads
        // come only from the refresh button and the filter popups, which use the search endpoint.
        if (firstResume) {
            requestRecommendation();
            firstResume = false;
        } else {
            if (planetsView != null) {
                planetsView.setPause(false);
            }
        }

    }

    @Override
    public void onPause() {
        // Rotation stops whenever the fragment leaves the foreground, and the next onResume
        // restarts it.
        super.onPause();
        if (planetsView != null) {
            planetsView.setPause(true);
        }
    }

    @Override
    public void onStop() {
        // Pauses again on stop, in case rotation was resumed between onPause and onStop, for
        // example through setPaused.
        super.onStop();
        if (planetsView != null) {
            planetsView.setPause(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Before the fragment is destroyed, rotation stops and the tag views are removed from the
        // planet view.
        if (planetsView != null) {
            planetsView.setPause(true);
            planetsView.removeAllViews();
        }
    }

}
