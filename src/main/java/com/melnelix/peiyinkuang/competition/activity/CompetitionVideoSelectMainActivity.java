/*
 * Hosts the video-picking screen. A dub-selection fragment is added into the parent container at
 * creation. Album (special) or search fragments are stacked over it on demand, and the back key
 * removes them again. A horizontal strip and a counter both read the shared
 * TaskSelectVideoUtil.videoList, and the counter shows its size out of 50. EventBus events refresh
 * the strip and counter whenever a selection changes, and close the screen when selection
 * finishes; the registration in onCreate is paired with unregistering in onDestroy.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.base.event.VideoSelectFinishEvent;
import com.melnelix.peiyinkuang.competition.fragment.DubSelectFragment;
import com.melnelix.peiyinkuang.competition.fragment.SelectVideoSearchFragment;
import com.melnelix.peiyinkuang.competition.fragment.SelectVideoSpecialFragment;
import com.melnelix.peiyinkuang.txIM.adapter.GroupNewTaskSelectedVideoAdapter;
import com.melnelix.peiyinkuang.utils.FragmentUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompetitionVideoSelectMainActivity extends BaseActivity implements View.OnClickListener {

    private DubSelectFragment dubSelectFragment;
    private SelectVideoSpecialFragment specialFragment;
    private SelectVideoSearchFragment searchFragment;
    private TextView tvVideoSelectCount;
    private LinearLayout llBottomSelected;
    private GroupNewTaskSelectedVideoAdapter adapter;
    private RecyclerView rvSelectVideo;
    /**
     * Type passed to the last openSpecialFragment call; onBackPressed uses it to choose which page
     * to show again after the album page is removed, with 0 mapped to 1 (the dub page).
     */
    private int specialType = 0;
    /** Whether the strip of selected videos may scroll; the set and search pages hold it still. */
    private boolean scrollable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtil.setTranslucentStatus(this, true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            //6.0才用动态控制状态栏颜色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.WHITE);
            // On API 23 and up, three dark-status-bar routes are tried in turn, and each later one
            // runs only when the previous returned false.
            boolean dark = StatusBarUtil.setStatusBarDarkMode(true,this);
            if(!dark){
                dark = StatusBarUtil.FlymeSetStatusBarLightMode(this.getWindow(),true);
                if(!dark){
                    StatusBarUtil.setAndroidMStatusDarkMode(true,this);
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_select_main);

        // Order matters: initViews finds the views that the listeners and adapter then use, and
        // EventBus is registered last, once the counter and adapter exist to receive events.
        initViews();
        initListeners();
        initDubFragment();
        initAdapter();

        EventBus.getDefault().register(this);
        LogUtil.i("onCreate");
    }

    private void initViews() {
        tvVideoSelectCount = findViewById(R.id.tv_video_select_count);
        rvSelectVideo = findViewById(R.id.rv_select_video);
        llBottomSelected = findViewById(R.id.ll_bottom_selected);

        // The counter is filled from the shared list before any event arrives, so three already
        // chosen videos show "(3/50)".
        tvVideoSelectCount.setText("(" + TaskSelectVideoUtil.videoList.size() + "/" + 50 + ")");

        // The cast assumes the RecyclerView still has its default SimpleItemAnimator; turning off
        // change animations means items rebound by notifyDataSetChanged are not cross-faded.
        SimpleItemAnimator animator = (SimpleItemAnimator) rvSelectVideo.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
    }

    private void initListeners() {
        rvSelectVideo.setOnClickListener(this);
        llBottomSelected.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rv_select_video:
            case R.id.ll_bottom_selected:
                showSelectedPopup();
                break;
            default:
                break;
        }
    }

    private void showSelectedPopup() {
        // With an empty selection only a toast appears; the dimmed background and popup are never
        // shown.
        if (TaskSelectVideoUtil.videoList.size() == 0) {
            ToastUtil.showToast("您还没选择有视频呢~");
            return;
        }
        PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);
        PopUpWindowUtil.showSelectedVideoPopup(llBottomSelected, this);
    }

    private void initAdapter() {
        adapter = new GroupNewTaskSelectedVideoAdapter(this, 50);
        // Overriding canScrollHorizontally lets setScrollable freeze the strip without swapping
        // out the layout manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return scrollable && super.canScrollHorizontally();
            }
        };
        rvSelectVideo.setLayoutManager(layoutManager);
        rvSelectVideo.setAdapter(adapter);
    }

    public void setScrollable(boolean scrollable) {
        // The flag is read on every scroll check, so the change takes effect at once.
        this.scrollable = scrollable;
    }

    /**
     * 初始化配音
     */
    private void initDubFragment() {
        // An existing instance is reused so repeated calls do not build a second dub page.
        if (null == dubSelectFragment) {
            dubSelectFragment = DubSelectFragment.newInstance();
        }
        FragmentUtils.add(getSupportFragmentManager(), dubSelectFragment, R.id.ll_parent, false, false);
    }

    /**
     * 切换专辑
     *
     * @param specialId 专辑Id
     */
    public void openSpecialFragment(String specialId, int type) {
        specialType = type;
        // The pages currently shown are hidden first, and a new album fragment is created on every
        // call, replacing the previous reference.
        FragmentUtils.hide(getSupportFragmentManager());
        specialFragment = SelectVideoSpecialFragment.newInstance(specialId, type);
        FragmentUtils.add(getSupportFragmentManager(), specialFragment, R.id.ll_parent);
    }

    /**
     * 搜索
     */
    public void openSearchFragment() {
        FragmentUtils.hide(getSupportFragmentManager());
        searchFragment = SelectVideoSearchFragment.newInstance();
        FragmentUtils.add(getSupportFragmentManager(), searchFragment, R.id.ll_parent);

    }

    /**
     * 界面上几个Fragment切换
     *
     * @param type 需要切换到的类型
     */
    public void switchFragment(int type) {
        // Everything is hidden first; type 1 reveals the dub page and type 2 the search page, and
        // any other value leaves nothing shown.
        FragmentUtils.hide(getSupportFragmentManager());
        if (type == 1) {
            FragmentUtils.show(dubSelectFragment);
        } else if (type == 2) {
            FragmentUtils.show(searchFragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSelectEvent(VideoSelectEvent event) {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
            // Scrolls to the newest item; with an empty list the count of 0 gives -1, which is
            // clamped to 0.
            int position = adapter.getItemCount() - 1;
            rvSelectVideo.scrollToPosition(position < 0 ? 0 : position);
        }
        tvVideoSelectCount.setText("(" + TaskSelectVideoUtil.videoList.size() + "/" + 50 + ")");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSelectFinishEvent(VideoSelectFinishEvent event) {
        finish();
    }


    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent starter = new Intent(context, CompetitionVideoSelectMainActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onBackPressed() {
        // An album page on top is removed and the page chosen by specialType is shown; a search
        // page is removed and the dub page is shown; anything else gets the default back
        // behaviour.
        Fragment fragment = FragmentUtils.getTopShow(getSupportFragmentManager());

        if (fragment == specialFragment) {
            FragmentUtils.remove(specialFragment);
            switchFragment(specialType == 0 ? 1 : specialType);
        } else if (fragment == searchFragment) {
            FragmentUtils.remove(searchFragment);
            switchFragment(1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
