/*
 * Hosts a four-page ViewPager with a tab strip and one corner action button whose icon, visibility
 * and target follow the selected page. onActivityCreated runs initViews, initListeners and
 * initPager in that order, because the later two use the views the first one looks up. Pages 0 and
 * 1 are course lists, page 2 is the speaking list and page 3 is the FM page. On each selection the
 * page listener recolors the tabs, sets the host activity's status bar style and tells the FM
 * fragment whether it is visible.
 */
package com.melnelix.peiyinkuang.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.adapter.ViewPagerFragmentStateAdapter;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;

public class StudyFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ViewPager viewPager;
    private XTabLayout tabLayout;
    private ImageView operationView;

    // 当前是否处于课程标签页（前两页）
    private boolean inCourseTab;

    /**
     * Kept so that page selection can tell the FM page whether it is showing; it stays null until
     * initPager runs.
     */
    private FMFragment fmFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_layout_study, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initListeners();
        initPager();
    }

    private void initViews() {
        if (getContext()==null){
            return;
        }
        viewPager = (ViewPager) rootView.findViewById(R.id.vp);
        tabLayout = (XTabLayout) rootView.findViewById(R.id.tab);
        View statusView = rootView.findViewById(R.id.v_state);
        operationView = rootView.findViewById(R.id.iv_operation);
        // The status spacer is set to the status bar height so the tabs start below the bar;
        // before KitKat it keeps its inflated height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            LayoutUtils.setLayoutHeight(statusView, DensityUtil.getStatusBarHeight(getActivity()));
        }
    }

    private void initListeners() {
        if (getActivity()==null){
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // inCourseTab becomes true on pages 0 and 1 and false on every other page, so the
                // course styling runs only when arriving from another page: going from 1 to 0 only
                // rewrites the flag, while going from 2 to 1 applies the course icon, gray
                // background and dark tab colors.
                if (position==0||position==1){
                    if (!inCourseTab){
                        operationView.setImageResource(R.mipmap.icon_my_course_small);
                        operationView.setBackgroundResource(R.drawable.bg_radius10_gray_f5f6fa);
                        operationView.setVisibility(View.VISIBLE);
                        tabLayout.setSelectedTabIndicatorColor(GeneralUtils.getColors(R.color.mainGreen));
                        tabLayout.setTabTextColors(GeneralUtils.getColors(R.color.black_818597), GeneralUtils.getColors(R.color.black_383C50));
                    }
                    inCourseTab = true;
                }else if (position==2){
                    operationView.setImageResource(R.mipmap.icon_speak_conllection);
                    operationView.setBackgroundResource(R.drawable.bg_radius10_gray_f5f6fa);
                    operationView.setVisibility(View.VISIBLE);
                    tabLayout.setSelectedTabIndicatorColor(GeneralUtils.getColors(R.color.mainGreen));
                    tabLayout.setTabTextColors(GeneralUtils.getColors(R.color.black_818597), GeneralUtils.getColors(R.color.black_383C50));
                    inCourseTab = false;
                } else if (position==3) {
                    // FM
                    FragmentActivity fragmentActivity = getActivity();
                    // The FM page asks the host for the false status bar style; every other page
                    // passes true below, so leaving page 3 restores the other style.
                    if (fragmentActivity instanceof IndexActivity) {
                        ((IndexActivity) fragmentActivity).initStatusBar(false);
                    }

                    operationView.setVisibility(View.GONE);
                    tabLayout.setSelectedTabIndicatorColor(GeneralUtils.getColors(R.color.mainGreen));
                    tabLayout.setTabTextColors(GeneralUtils.getColors(R.color.black_818597), GeneralUtils.getColors(R.color.white));
                    inCourseTab = false;
                } else {
                    operationView.setVisibility(View.GONE);
                    inCourseTab = false;
                }

                if (position != 3) {
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity instanceof IndexActivity) {
                        ((IndexActivity) fragmentActivity).initStatusBar(true);
                    }
                }

                // The FM fragment gets true only while page 3 is selected, and false on every
                // other selection.
                if (fmFragment != null) {
                    fmFragment.setPageSelected(position == 3);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        operationView.setOnClickListener(this);
    }

    private void initPager() {
        if (getActivity()==null){
            return ;
        }
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("英语");
        titles.add("少儿英语");
        titles.add("口语");
        titles.add("FM");
        // The two CourseFragment pages receive the string arguments "1" and "28"; the FM instance
        // is also stored in fmFragment for the page listener.
        fragments.add(CourseFragment.newInstance("1"));
        fragments.add(CourseFragment.newInstance("28"));
        fragments.add(new SpeakFragment());
        fmFragment = new FMFragment();
        fragments.add(fmFragment);

        // Titles and fragments are matched by index, so both lists must keep the same order and
        // length.
        ViewPagerFragmentStateAdapter pageAdapter = new ViewPagerFragmentStateAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pageAdapter);
        // A limit of 4 with only four pages keeps every page alive, so switching tabs does not
        // recreate a fragment.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Jumps to the FM page without animation and does nothing until onActivityCreated has assigned
     * viewPager; an actual page change runs the listener's FM branch.
     */
    public void selectFmTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(3, false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.iv_operation){
            // An empty token counts as logged out, and the login popup is anchored to the button
            // instead of navigating.
            if (TextUtils.isEmpty(SettingUtil.getUserToken())){
                new LoginPopupWindow(getContext()).show(view);
            }else {
                int currentItem = viewPager.getCurrentItem();
                // Both course pages open the course list, and page 2 opens the collection screen
                // with argument 2; page 3 has no action because the button is hidden there.
                if (currentItem==0||currentItem==1){
                    startActivity(new Intent(getActivity(), MyCourseActivity.class));
                }else if (currentItem==2){
                    startActivity(MyCollectActivity.createIntent(getActivity(),2));
                }
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
            }

        }
    };

}
