/*
 * Shows a three-tab pager of dub lists: latest, friends, and the co-dub square. setupViewPager
 * binds the tabs and jumps to the toPosition extra. setupTabListener then keeps logged-out users
 * off the friends tab by sending them back to tab 0 and showing a login popup. As the co-dub
 * square fragment's PageStateListener, the activity creates, shows or hides a floating planet
 * entrance. Tapping the entrance opens the index screen on its dynamic page.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.show.fragment.UserDubAssignListFragment;
import com.melnelix.peiyinkuang.show.fragment.UserFansDubListFragment;
import com.melnelix.peiyinkuang.show.fragment.UserNewDubListChildFragment;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.customView.MeetPlanetEntranceView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;

/**
 * 配音列表
 */
public class UserDubListActivity extends BaseWhiteStatusActivity implements View.OnClickListener, UserDubAssignListFragment.PageStateListener {

    private int initialPosition;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private XTabLayout tabLayout;
    private MeetPlanetEntranceView planetEntranceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the first tab. Because setupTabListener attaches its login check after
        // setupViewPager applies this position, the check does not run for the starting page.
        initialPosition = getIntent().getIntExtra("toPosition", 0);
        setContentView(R.layout.activity_user_dub_list);
        initViews();
        setupViewPager();
        setupTabListener();
    }
    private void initViews() {
        RelativeLayout rlBack = findViewById(R.id.rl_back);
        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
        findViewById(R.id.rl_search).setOnClickListener(this);
        rlBack.setOnClickListener(this);
    }

    private void initPlanetEntrance() {
        // The null check means the entrance is created and started only once, however often state
        // 0 arrives.
        if (planetEntranceView == null) {
            planetEntranceView = new MeetPlanetEntranceView(this);
            ((FrameLayout) findViewById(R.id.fl_parent)).addView(planetEntranceView);
            planetEntranceView.startAnim();
            planetEntranceView.setListenerCallback(() -> openDynamicFragment());
        }
    }

    /**
     * 打开动态页面
     */
    private void openDynamicFragment() {
        // The discover refresh happens only when the application holds an index activity. The
        // index screen is started either way.
        Activity activity = MyApplication.getInstance().getIndexActivity();
        if(activity != null){
            ((IndexActivity)activity).refreshDiscover(3);
        }
        startActivity(IndexActivity.createIntent(this, "DynamicFragment", false));
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<String>();
        titles.add("最新");
        titles.add("好友");
        titles.add("合配广场");
        fragments.add(UserNewDubListChildFragment.newInstance(""));
        fragments.add(UserFansDubListFragment.newInstance());
        fragments.add(UserDubAssignListFragment.newInstance());
        UserDubViewPagerAdapter viewPagerAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(viewPagerAdapter);
        // With three fragments the limit is 3, which keeps every page alive while switching tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(initialPosition);
    }

    private void setupTabListener() {
        tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener () {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                // Tab positions map one-to-one onto the three pages.
                if (tab.getPosition() == 1) {
                    // An empty user id means no one is logged in.
                    if(TextUtils.isEmpty(SettingUtil.getUserInfo(UserDubListActivity.this).getUserId())){
                        viewPager.setCurrentItem(0);
                        // The tab strip has already marked tab 1 as selected, so tab 0 is selected
                        // again explicitly. That selection re-enters this listener with position
                        // 0.
                        tabLayout.getTabAt(0).select();
                        LoginPopupWindow window = new LoginPopupWindow(UserDubListActivity.this);
                        window.show(viewPager);
                    } else {
                        viewPager.setCurrentItem(1);
                    }

                } else if (tab.getPosition() == 0) {
                    viewPager.setCurrentItem(0);
                } else if (tab.getPosition() == 2) {
                    viewPager.setCurrentItem(2);
                }
            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {
                // The result is discarded, so reselecting a tab has no effect.
                tab.getPosition();
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.rl_search:
                startActivity(SearchVideoActivity.newIntent(this, 0));
                break;
        }
    }

    public static Intent newIntent(Context context, int toPosition) {
        Intent intent = new Intent(context, UserDubListActivity.class);
        intent.putExtra("toPosition", toPosition);
        return intent;
    }

    @Override
    public void onPageStateChanged(int state) {
        // State 0 creates the entrance, 1 shows it and resumes its animation, and 2 hides it and
        // pauses the animation. States 1 and 2 do nothing until state 0 has created it.
        switch (state) {
            case 0:
                initPlanetEntrance();
                break;
            case 1:
                if (planetEntranceView != null) {
                    planetEntranceView.setVisibility(View.VISIBLE);
                    planetEntranceView.resumeAnim();
                }
                break;
            case 2:
                if (planetEntranceView != null) {
                    planetEntranceView.setVisibility(View.GONE);
                    planetEntranceView.pauseAnim();
                }
                break;
        }
    }
}
