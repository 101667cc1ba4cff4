/*
 * Hosts the home page's dynamic section: a status-bar spacer, an XTabLayout and a ViewPager2 whose
 * pages are linked through TabLayoutMediator. Setup runs in onActivityCreated, after the view
 * exists: views are bound, listeners added, then pages built. Page changes switch the title
 * colours and status bar between light and dark modes and show the help icon only on page 0.
 * scrollToFirst and resetToFirst let callers move to the first page, and onHiddenChanged passes
 * this fragment's hidden state on to the first page.
 */
package com.melnelix.peiyinkuang.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.TabLayoutMediator;
import com.melnelix.peiyinkuang.base.adapter.BaseFragmentPagerAdapter;
import com.melnelix.peiyinkuang.show.activity.MeetPlanetMainActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;

import java.util.ArrayList;

/**
 * @Description 首页 - 动态页
 */
public class MainDynamicFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView operationIcon;
    private ViewPager2 viewPager;
    private XTabLayout tabLayout;

    /**
     * Pages in tab order; filled by setupPages and read by the reselect handler and
     * onHiddenChanged, which both check it for null first.
     */
    private ArrayList<Fragment> pageFragments;

    /**
     * The colour mode last applied; it starts false, so the first applyTabColors(true) call does
     * the work.
     */
    private boolean tabLightMode = false;
    /**
     * Page shown once the pager is built.
     */
    private int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_main_dynamic, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setListeners();
        setupPages();
    }

    private void initViews() {
        if (getContext() == null) return;
        viewPager = rootView.findViewById(R.id.vp);
        tabLayout = rootView.findViewById(R.id.tab);
        View stateView = rootView.findViewById(R.id.v_state);
        operationIcon = rootView.findViewById(R.id.iv_operation);

        // On KitKat and later the spacer view is sized to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LayoutUtils.setLayoutHeight(stateView, DensityUtil.getStatusBarHeight(getActivity()));
        }
        // 初始化标题栏 浅色模式
        applyTabColors(true);
    }

    private void setListeners() {
        if (getActivity() == null) return;
        operationIcon.setOnClickListener(this);

        //添加 页面切换监听
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Page 0 shows the help icon in its white style with light title colours; any
                // other page hides the icon (INVISIBLE, so its space is kept) and switches to dark
                // colours.
                if (position == 0) {
                    operationIcon.setImageResource(R.mipmap.icon_question_white);
                    operationIcon.setBackgroundResource(R.drawable.bg_radius10_white_33);
                    operationIcon.setVisibility(View.VISIBLE);    //显示question号和描述
                    applyTabColors(true);   // 设置浅色模式
                } else {
                    operationIcon.setVisibility(View.INVISIBLE);   //隐藏question号和描述
                    applyTabColors(false);  // 设置深色模式
                }
            }
        });

        //添加 tab监听
        tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {
                // Re-tapping the current tab asks that page to scroll to top, when it is a
                // DynamicFragment and the position is within the list.
                int position = tab.getPosition();
                //通知子Fragment滚动到顶部
                if (pageFragments != null && position < pageFragments.size()) {
                    Fragment fragment = pageFragments.get(position);
                    if (fragment instanceof DynamicFragment) {
                        ((DynamicFragment) fragment).scrollToTop();
                    }
                }
            }
        });
    }

    /**
     * Mediator callback: the tab at a position takes the title at the same index, so titles and
     * pageFragments must be added in step.
     */
    private static void setTabTitle(ArrayList<String> titles, XTabLayout.Tab tab, int position) {
        tab.setText(titles.get(position));
    }

    private void setupPages() {
        if (getActivity() == null) return;

        pageFragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        // Only one page is added here: the 星球 tab backed by MeetPlanetFragment.
        titles.add("星球");
        pageFragments.add(new MeetPlanetFragment());

        BaseFragmentPagerAdapter fragmentAdapter = new BaseFragmentPagerAdapter(getActivity(), pageFragments);
        viewPager.setAdapter(fragmentAdapter);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> setTabTitle(titles, tab, position));
        tabLayoutMediator.attach();

        // Uses the stored target page without animation, so a scrollToFirst or resetToFirst call
        // made before setup still takes effect.
        viewPager.setCurrentItem(currentPage, false);
    }

    /**
     * 切换到第一页
     */
    public void scrollToFirst() {
        // With a pager it moves to page 0 animated; resetToFirst below does the same without
        // animation.
        if (viewPager != null) viewPager.setCurrentItem(0, true);
        //如果页面还没初始化，记录目标页，等 setupPages 完成后再使用
        if (viewPager == null) currentPage = 0;
    }

    /**
     * 立即跳转到第一页（无动画）
     */
    public void resetToFirst() {
        if (viewPager != null) viewPager.setCurrentItem(0, false);
        if (viewPager == null) currentPage = 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The help dialog is keyed by MeetPlanetMainActivity's class name and shows the
            // meet_planet_describe text.
            case R.id.iv_operation:
                // 显示星球页面解释说明
                GeneralUtils.showNewSingleDialog(getFragmentManager(), MeetPlanetMainActivity.class.getName(), "", GeneralUtils.getString(R.string.meet_planet_describe), "我知道了");
                break;
        }
    }

    /**
     * 设置标题字色和状态栏模式，isLightMode=true 浅色（白色选中字），false 深色
     */
    private void applyTabColors(boolean isLightMode) {

        // 浅色模式
        if (isLightMode) {
            // Does nothing when the mode is already light, so repeated page-0 selections don't
            // reset colours. Trace: flag starts false, applyTabColors(true) sets white selected
            // text, sets the flag to true and leaves the status bar non-dark; a later call with
            // false sets dark selected text and a dark status bar.
            if (!tabLightMode) {
                // 设置标题字色，选中为白色
                tabLayout.setTabTextColors(GeneralUtils.getColors(R.color.black_818597), GeneralUtils.getColors(R.color.white));
                tabLightMode = true;
                // 状态栏非深色模式
                applyStatusBarMode(false);
            }
        }
        // 深色模式
        else {
            if (tabLightMode) {
                // 设置标题字色，选中为深色
                tabLayout.setTabTextColors(GeneralUtils.getColors(R.color.black_818597), GeneralUtils.getColors(R.color.black_383C50));
                tabLightMode = false;
                // 状态栏深色模式
                applyStatusBarMode(true);
            }
        }
    }

    /**
     * Runs only on Lollipop and later; each method is tried in turn until one returns true, and
     * the Android M method is the last resort with its result ignored.
     */
    private void applyStatusBarMode(boolean needDarkMode) {
        if (getActivity() == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!StatusBarUtil.setStatusBarDarkMode(needDarkMode, getActivity())) {
                //设置非android官方api的魅族方案
                if (!StatusBarUtil.FlymeSetStatusBarLightMode(getActivity().getWindow(), needDarkMode)) {
                    //设置Android M方案
                    StatusBarUtil.setAndroidMStatusDarkMode(needDarkMode, getActivity());
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 安全检查
        if (pageFragments == null || pageFragments.isEmpty()) {
            return;
        }

        // Only the first page is told, and it gets hidden as its paused flag.
        Fragment fragment = pageFragments.get(0);
        if (fragment instanceof MeetPlanetFragment) {
            ((MeetPlanetFragment) fragment).setPaused(hidden);
        }
    }
}
