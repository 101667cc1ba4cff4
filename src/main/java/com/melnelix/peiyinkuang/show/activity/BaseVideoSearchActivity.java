/*
 * Runs a material center with two pages, album materials and video materials, in a ViewPager
 * switched by two image tabs. The typeId, type and labelId extras are read before the layout and
 * passed to both fragments; a type of "video" opens the second page. An AppBarLayout offset
 * listener allows pull-to-refresh only when the bar is fully expanded or collapsed. It works on
 * the refresh layouts that fragments hand back through setRefreshLayout, and when collapsed it
 * shows the search button and tells the album fragment it is visible. Tab taps, page swipes and
 * title taps all end in selectTab or refreshFragment, which scroll a page back to its top.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.listener.AppBarStateChangeListener;
import com.melnelix.peiyinkuang.base.adapter.ViewPagerFragmentStateAdapter;
import com.melnelix.peiyinkuang.show.fragment.AlbumMaterialCenterFragment;
import com.melnelix.peiyinkuang.show.fragment.VideoMaterialCenterFragment;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * 素材中心：相册素材与视频素材
 */
public class BaseVideoSearchActivity extends BaseWhiteStatusActivity implements View.OnClickListener {


    private LinearLayout searchLayout;
    private ImageView albumTab;
    private ImageView videoTab;

    private AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private TwinklingRefreshLayout albumRefresh;
    private TwinklingRefreshLayout videoRefresh;

    private ArrayList<Fragment> fragments;
    /**
     * readIntent always overwrites this default with getStringExtra, which yields null when the
     * extra is absent.
     */
    private String typeId = "1";
    /**
     * Only the exact string "video" selects the video page; null or anything else opens the album
     * page.
     */
    private String type;//跳转类型，跳转到视频素材界面/相册素材界面
    private String labelId;
    private RelativeLayout searchButton;
    /**
     * Kept in a field so onDestroy can detach it from the app bar.
     */
    private AppBarStateChangeListener offsetListener;

    /**
     * Held separately from the list so the app bar listener can pass visibility changes to the
     * album page.
     */
    private AlbumMaterialCenterFragment albumFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        setContentView(R.layout.activity_base_video_search);

        initViews();
        setListeners();
        setupFragments();
    }

    private void initViews() {
        searchButton = findViewById(R.id.rl_btn);
        appBarLayout = findViewById(R.id.appbar_layout);
        albumTab = findViewById(R.id.iv_album_material);
        videoTab = findViewById(R.id.iv_video_material);
        searchLayout = findViewById(R.id.ll_search);
        viewPager = findViewById(R.id.vp);
        // Tapping the title scrolls the current page back to its top.
        findViewById(R.id.titleTt).setOnClickListener(this);

        int screenWidth = ScreenUtils.getScreenWidth();
        // Tab images are sized as fractions of screen width. On a 1080 px screen the album tab is
        // 432 x 183 and the video tab is 529 x 207, because the int casts drop the fractions of
        // 183.6, 529.2 and 207.36.
        LayoutUtils.setLayoutParams(albumTab, (int)(screenWidth*0.4f), (int)(screenWidth*0.17f));
        LayoutUtils.setLayoutParams(videoTab, (int)(screenWidth*0.49f), (int)(screenWidth*0.192f));

        // The search icon is added in code to the button container. The button stays invisible
        // until the app bar listener reports COLLAPSED.
        ImageView iv=new ImageView(this);
        iv.setImageResource(R.mipmap.icon_search_black);
        searchButton.addView(iv);
        searchButton.setOnClickListener(this);

        searchButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Always scrolls the chosen page to its top first, then returns early if that tab is already
     * selected, so tapping the current tab works as scroll-to-top. Otherwise it swaps the selected
     * state of the two tab images.
     */
    private void selectTab(boolean album) {
        if (album) {
            refreshFragment(0);
            if (albumTab.isSelected()) {
                return;
            }
            albumTab.setSelected(true);
            videoTab.setSelected(false);
        } else {
            refreshFragment(1);
            if (videoTab.isSelected()) {
                return;
            }
            videoTab.setSelected(true);
            albumTab.setSelected(false);
        }
    }

    private void setListeners() {
        searchLayout.setOnClickListener(this);
        albumTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);

        // Refresh and overscroll are on for both refresh layouts only in the two resting states;
        // during any intermediate state both are turned off.
        offsetListener = new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state, int verticalOffset) {
                if(state == State.EXPANDED || state==State.COLLAPSED) {
                    // Each reference stays null until its fragment calls setRefreshLayout, so both
                    // may be missing when the first state change arrives.
                    if (albumRefresh != null) {
                        albumRefresh.setEnableRefresh(true);
                        albumRefresh.setEnableOverScroll(true);
                        albumRefresh.setNestedScrollingEnabled(true);
                    }
                    if (videoRefresh != null) {
                        videoRefresh.setEnableRefresh(true);
                        videoRefresh.setEnableOverScroll(true);
                        videoRefresh.setNestedScrollingEnabled(true);
                    }
                    // Expanded hides the search button and passes false to the album fragment.
                    // Collapsed shows the button and passes true.
                    if (state == State.EXPANDED){
                        searchButton.setVisibility(View.INVISIBLE);
                        if (albumFragment != null){
                            albumFragment.setVisibleToUser(false);
                        }
                    }else{
                        searchButton.setVisibility(View.VISIBLE);
                        if (albumFragment != null){
                            albumFragment.setVisibleToUser(true);
                        }
                    }
                } else {
                    // 不允许刷新
                    if (albumRefresh != null) {
                        albumRefresh.setEnableRefresh(false);
                        albumRefresh.setEnableOverScroll(false);
                        albumRefresh.setNestedScrollingEnabled(false);
                    }
                    if (videoRefresh != null) {
                        videoRefresh.setEnableRefresh(false);
                        videoRefresh.setEnableOverScroll(false);
                        videoRefresh.setNestedScrollingEnabled(false);
                    }
                }
            }

            @Override
            public void onScrollProgress(int offset, int total) {

            }
        };
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the album page; any other position selects the video tab.
                selectTab(position==0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupFragments() {
        fragments = new ArrayList<>();
        // The add order fixes the indexes: 0 for album and 1 for video. selectTab, onClick and the
        // page listener all rely on these indexes.
        fragments.add(albumFragment = AlbumMaterialCenterFragment.newInstance(typeId, labelId));
        fragments.add(VideoMaterialCenterFragment.newInstance(typeId, labelId));
        // Titles are null because the tabs are the image views, not adapter titles.
        ViewPagerFragmentStateAdapter adapter = new ViewPagerFragmentStateAdapter(getSupportFragmentManager(), fragments, null);
        viewPager.setAdapter(adapter);
        // selectTab is called explicitly so the tab images and scroll position are set for the
        // opening page, not only after a later page change.
        if ("video".equals(type)) {
            selectTab(false);
            viewPager.setCurrentItem(1);
        } else {
            selectTab(true);
            viewPager.setCurrentItem(0);
        }

    }

    /**
     * Called before setContentView and setupFragments, which pass these values to both fragments.
     */
    private void readIntent() {
        Intent intent = getIntent();
        typeId = intent.getStringExtra("typeId");
        type = intent.getStringExtra("type");
        labelId = intent.getStringExtra("labelId");
    }

    /**
     * Fragments register their refresh layout here so the app bar listener can toggle it. Type 1
     * stores the album layout, and any other value stores the video layout.
     */
    public void setRefreshLayout(int type, TwinklingRefreshLayout refreshLayout) {
        if (type == 1) {
            albumRefresh = refreshLayout;
        } else {
            videoRefresh = refreshLayout;
        }
    }

    public static void start(Context mContext, String type, String typeId, String labelId) {
        if (mContext == null){
            return;
        }
        Intent intent = new Intent(mContext, BaseVideoSearchActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("typeId", typeId);
        intent.putExtra("labelId", labelId);
        mContext.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_album_material:
                selectTab(true);
                // The fragments list is built in setupFragments during onCreate. When that has not
                // happened the guard skips the page change, but the tab state is still updated.
                if (fragments != null) {
                    viewPager.setCurrentItem(0, true);
                }
                break;
            case R.id.iv_video_material:
                selectTab(false);
                if (fragments != null) {
                    viewPager.setCurrentItem(1, true);
                }
                break;
            case R.id.rl_btn:
            case R.id.ll_search:
                // The floating search button and the search bar open the same search screen with
                // the same argument.
                startActivity(SearchVideoActivity.newIntent(this, 0));
                break;
            case R.id.titleTt:
                refreshFragment(viewPager.getCurrentItem());
                break;
        }
    }

    private void refreshFragment(int position) {
        // Positions outside the list are ignored. Only the two known fragment types get
        // scrollToTop; any other type is left alone.
        if (fragments != null && position < fragments.size()) {
            Fragment fragment = fragments.get(position);
            if (fragment instanceof AlbumMaterialCenterFragment) {
                ((AlbumMaterialCenterFragment) fragment).scrollToTop();
            } else if (fragment instanceof VideoMaterialCenterFragment) {
                ((VideoMaterialCenterFragment) fragment).scrollToTop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled after removal so a second call does nothing.
        if (offsetListener != null){
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
            offsetListener = null;
        }
    }
}
