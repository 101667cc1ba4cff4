/*
 * Builds a discovery screen with a title bar and a three-page ViewPager tied to an XTabLayout,
 * where each page is a child fragment. onCreateView runs initViews, initViewPager and
 * initListeners in that order, because the listeners need the pager and the action container that
 * the first two set up. A page-change listener swaps the single action icon in the title bar and
 * switches between a dark and a white title style. isWhiteMode tracks that style so the work runs
 * only when it changes. Clicks on the action container open a screen chosen by the current page,
 * and visibility changes while the third page is current are posted on the default EventBus.
 */
package com.melnelix.peiyinkuang.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.FM.activity.FMDownloadActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.FragmentShowEvent;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DiscoverFragment extends BaseFragment implements View.OnClickListener{

    private View rootView;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView titleView;
    private ImageView collectIcon;//收藏icon
    private ImageView downloadIcon;//下载icon
    private ImageView moreIcon;//更多icon 暂时没用
    private RelativeLayout actionContainer;
    /**
     * Starts false to match the dark title colors that initViews applies; applyTitleStyle compares
     * against it, so selecting pages that share a style repeats no work.
     */
    private boolean isWhiteMode = false;

    private ImageView messageCenterIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        initViews();
        initViewPager();
        initListeners();
        return rootView;
    }

    /**
     * Only the collect icon goes in the action container at first, matching page 0, which the
     * pager shows first; the download and more icons are created in code so later steps can swap
     * or recolor them.
     */
    private void initViews() {
        titleView = rootView.findViewById(R.id.tv_title);
        titleView.setText("发现");
        actionContainer = rootView.findViewById(R.id.rl_btn);
        messageCenterIcon = rootView.findViewById(R.id.iv_message_center);
        moreIcon = new ImageView(getActivity());
        moreIcon.setImageResource(R.mipmap.icon_more_black);
        downloadIcon = new ImageView(getActivity());
        downloadIcon.setImageResource(R.mipmap.icon_fm_download_black);
        collectIcon = new ImageView(getActivity());
        collectIcon.setImageResource(R.mipmap.icon_collect_dub_detail);
        actionContainer.addView(collectIcon);
        actionContainer.setVisibility(View.VISIBLE);
        tabLayout = rootView.findViewById(R.id.tab);
        viewPager = rootView.findViewById(R.id.vp);

        rootView.findViewById(R.id.rl_title_bar).setBackgroundColor(Color.parseColor("#00000000"));
        rootView.findViewById(R.id.ll_parent_bg).setBackgroundColor(Color.parseColor("#00000000"));
        titleView.setTextColor(getResources().getColor(R.color.black_000832));
        messageCenterIcon.setImageResource(R.mipmap.icon_titlebar_message_center_black);
        // On KitKat and later the v_state view is sized to the status bar height and shown,
        // reserving that strip at the top of the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusHeight = DensityUtil.getStatusBarHeight(getActivity());
            View view = rootView.findViewById(R.id.v_state);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = statusHeight;
            view.setLayoutParams(layoutParams);
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Without a context the pager gets no adapter and the tabs stay empty. Titles and fragments
     * are parallel lists, so index 1 pairs the second title with FMFragment; positions 0, 1 and 2
     * here are the ones onPageSelected and onClick branch on.
     */
    private void initViewPager() {
        if (getContext() == null)
            return;
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("万能口语");
        titles.add("随身FM");
        titles.add("遇见音乐");
        fragments.add(new SpeakFragment());
        fragments.add(new FMFragment());
        fragments.add(new MusicFragment());

        UserDubViewPagerAdapter viewPagerAdapter = new UserDubViewPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // removeAllViews comes before addView because an icon may still be a child of the
                // container from an earlier selection, and a view that already has a parent can't
                // be added again. Page 2 only hides the container, so its icon stays attached
                // until page 0 or 1 clears it.
                if (position == 0) {
                    actionContainer.removeAllViews();
                    actionContainer.addView(collectIcon);
                    actionContainer.setVisibility(View.VISIBLE);
                    applyTitleStyle(false);
                } else if (position == 1) {
                    actionContainer.removeAllViews();
                    actionContainer.addView(downloadIcon);
                    actionContainer.setVisibility(View.VISIBLE);
                    applyTitleStyle(false);
                } else if (position == 2) {
                    actionContainer.setVisibility(View.GONE);
                    applyTitleStyle(true);
                } else {
                    actionContainer.setVisibility(View.GONE);
                    applyTitleStyle(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener sits on the container, not on the icons; the added ImageViews set no click
        // listener of their own, so a tap on them reaches the container and onClick sees rl_btn.
        actionContainer.setOnClickListener(this);
    }

    /**
     * Does nothing when the requested style already matches isWhiteMode. Example: moving from page
     * 2 (white) to page 1 calls applyTitleStyle(false) with isWhiteMode true, so the dark colors
     * and icons return and the status bar switches to dark text; a further move to page 0 then
     * skips all of it.
     */
    private void applyTitleStyle(boolean whiteMode) {
        if (whiteMode) {
            if (!isWhiteMode) {
                titleView.setTextColor(Color.parseColor("#ffffff"));
                messageCenterIcon.setImageResource(R.mipmap.icon_message_white);
                downloadIcon.setImageResource(R.mipmap.icon_fm_download_white);
                moreIcon.setImageResource(R.mipmap.icon_challenge_more_white);
                tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffffff"));
                tabLayout.setTabTextColors(Color.parseColor("#9294A0"), Color.parseColor("#ffffff"));
                isWhiteMode = true;
                // White title text pairs with light status bar text, hence false here and true in
                // the dark branch.
                setStatusBarDarkMode(false);
            }
        } else {
            if (isWhiteMode) {
                titleView.setTextColor(Color.parseColor("#000832"));
                messageCenterIcon.setImageResource(R.mipmap.icon_titlebar_message_center_black);
                downloadIcon.setImageResource(R.mipmap.icon_fm_download_black);
                moreIcon.setImageResource(R.mipmap.icon_more_black);
                tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#000832"));
                tabLayout.setTabTextColors(Color.parseColor("#9294A0"), Color.parseColor("#000832"));
                isWhiteMode = false;
                setStatusBarDarkMode(true);
            }
        }
    }

    /**
     * 设置状态栏字体颜色
     * true:黑色字体  false:白色字体
     * @param isBlack
     */
    private void setStatusBarDarkMode(boolean isBlack){
        // Below Lollipop nothing changes. Otherwise each helper is tried in turn, and the next
        // runs only when the previous returns false, so the Android M call is the last fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!StatusBarUtil.setStatusBarDarkMode(isBlack,
                    getActivity())) {
                // 代表设置失败
                if (!StatusBarUtil.FlymeSetStatusBarLightMode(getActivity().getWindow(), isBlack)) {
                    StatusBarUtil.setAndroidMStatusDarkMode(isBlack, getActivity());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A detached fragment has no activity to start screens or show the popup from, so the
        // click is dropped.
        if (getActivity() == null)
            return;
        if (v.getId() == R.id.rl_btn) {
            // Page 0 needs a signed-in user: an empty user id shows the login popup anchored to
            // the tapped view, otherwise MyCollectActivity opens with argument 2. Page 1 opens the
            // FM download screen; page 2 does nothing here, and its container is hidden anyway.
            if (viewPager.getCurrentItem() == 0) {
                if (TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                    new LoginPopupWindow(getActivity()).show(v);
                } else {
                    startActivity(MyCollectActivity.createIntent(getActivity(), 2));
                }
            }  else if (viewPager.getCurrentItem() == 1) {
                startActivity(FMDownloadActivity.newIntent(getActivity()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewPager is null until onCreateView runs. The event is posted only when the third page
        // is current and this fragment isn't hidden, so resuming while another page or fragment is
        // showing posts nothing.
        if (viewPager!=null && viewPager.getCurrentItem() == 2){
            if (!isHidden()){
                EventBus.getDefault().post(new FragmentShowEvent(0,true));
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Posts !hidden, so the flag is true when the fragment shows and false when it hides, but
        // only while the third page is current.
        if (viewPager!=null && viewPager.getCurrentItem() == 2){
            EventBus.getDefault().post(new FragmentShowEvent(0,!hidden));
        }
    }
}
