/*
 * Shows two course tabs on a CustomViewPager, plus a header strip that reports download progress
 * for one video. The header is refreshed from DownloadDao on create and resume, and from
 * CourseDownLoadEvent posts delivered on the main thread through EventBus. The subscription is
 * registered in onCreate and removed in onDestroy. The header button toggles edit mode on the
 * current tab's fragment. While editing, paging and tab clicks are turned off, and a back press
 * leaves edit mode instead of closing the screen. The public updateDeleteVisibility,
 * toggleEditMode and updateTabTitle let other code adjust the button and tab titles.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.CourseDownLoadEvent;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.personalCenter.fragment.MyCourseFragment;
import com.melnelix.peiyinkuang.personalCenter.fragment.MyDownloadCourseFragment;
import com.melnelix.peiyinkuang.personalCenter.model.Video;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CustomViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyCourseActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private XTabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * Assigned in setupPager; updateDeleteVisibility and onClick read both fields, so calling them
     * before setupPager would hit null.
     */
    public MyCourseFragment courseFragment;
    public MyDownloadCourseFragment downloadFragment;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;
    private UserDubViewPagerAdapter pagerAdapter;
    private DownloadDao downloadDao;

    // 下载视图
    private TextView courseNameText;
    private TextView speedText;
    private TextView sizeText;
    private ProgressBar progressBar;
    private LinearLayout headLayout;
    private RelativeLayout buttonContainer;
    private TextView deleteButton;

    /**
     * True between a toggle into edit mode and the next toggle; it decides the button label,
     * paging, tab clicks and what a back press does.
     */
    private boolean editing;
    private int initialIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_course_layout);
        // Set by start(); a missing extra gives 0, the selected-courses tab.
        initialIndex = getIntent().getIntExtra("toIndex", 0);

        downloadDao = DownloadDao.getInstance(getApplicationContext());
        initViews();
        // Needs the header views from initViews, so it cannot run before it.
        refreshDownloadProgress();
        setupPager();
        setListeners();

        // Registered last, so an event handler always finds every view already assigned.
        EventBus.getDefault().register(this);
    }


    private void refreshDownloadProgress() {
        // If hasAny is true but the list comes back null or empty, the header keeps whatever
        // visibility it already had.
        if (downloadDao.hasAny()) {
            ArrayList<Video> allVideos = downloadDao.getAllVideos();
            if (allVideos != null && allVideos.size() != 0) {
                headLayout.setVisibility(View.VISIBLE);
                // This path reads stored rows rather than a live event, so the strip is labelled
                // "暂停中".
                speedText.setText("暂停中");
                courseNameText.setText(allVideos.get(0).getVideoName());
                // Progress and total are numeric strings of bytes, and each is divided by 1024
                // twice to get MB; "5242880" of "10485760" shows "5.00M/10.00M". A non-numeric
                // string makes parseDouble throw NumberFormatException.
                double completedSizeMB = Double.parseDouble(allVideos.get(0).getProgress()) / 1024 / 1024;
                double totalSizeMB = Double.parseDouble(allVideos.get(0).getTotal()) / 1024 / 1024;

                String totalCompletedSize = String.format("%.2f", completedSizeMB);
                String totalSize = String.format("%.2f", totalSizeMB);
                sizeText.setText(totalCompletedSize + "M" + "/" + totalSize + "M");

                // The cast truncates the percentage, so 3.33 MB of 10 MB gives a progress of 33.
                int progress = (int) (completedSizeMB * 100 / totalSizeMB);
                progressBar.setProgress(progress);
            }
        } else {
            headLayout.setVisibility(View.GONE);
        }
    }


    private void initViews() {
        TextView title = findViewById(R.id.titleTt);
        title.setText("我的课程");

        buttonContainer = findViewById(R.id.rl_btn);
        deleteButton = new TextView(this);
        deleteButton.setText("删除");
        deleteButton.setTextSize(16);
        deleteButton.setTextColor(getResources().getColor(R.color.red_ff4954));
        buttonContainer.addView(deleteButton);
        // Hidden until updateDeleteVisibility finds courses on the current tab.
        buttonContainer.setVisibility(View.INVISIBLE);

        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
        viewPager.setPagingEnabled(true);
        // With two pages, a limit of 2 keeps both fragments alive, so count queries on either one
        // reach a live fragment.
        viewPager.setOffscreenPageLimit(2);

        courseNameText = findViewById(R.id.tv_course);
        speedText = findViewById(R.id.tv_speed);
        sizeText = findViewById(R.id.tv_size);
        progressBar = findViewById(R.id.pb_download);

        headLayout = findViewById(R.id.ll_head);
        headLayout.setVisibility(View.GONE);
    }

    private void setupPager() {
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
        courseFragment = new MyCourseFragment();
        fragments.add(courseFragment);
        downloadFragment = new MyDownloadCourseFragment();
        fragments.add(downloadFragment);
        titles.add("已选课程");
        titles.add("已下载课程");
        pagerAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        // Tab labels come from the adapter's titles; updateTabTitle later changes them to add
        // counts.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDeleteVisibility(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is added before the jump, so opening on tab 1 runs updateDeleteVisibility
        // for that tab; no animation is used.
        viewPager.setCurrentItem(initialIndex, false);
    }

    /**
     * Shows the button only when the tab's fragment holds courses. A tab that is not on screen
     * changes nothing.
     */
    public void updateDeleteVisibility(int position) {
        // ViewPager calls onPageSelected for the new page, but this check lets other callers pass
        // any index and have it ignored unless it is on screen.
        if (position != viewPager.getCurrentItem()) return;
        int count = 0;
        if (position == 0) {
            count = courseFragment.getCourseCount();
        } else if (position == 1) {
            count = downloadFragment.getDownloadCount();
        }
        if (count == 0) {
            buttonContainer.setVisibility(View.INVISIBLE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        headLayout.setOnClickListener(this);
        buttonContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_head:
                startActivity(new Intent(MyCourseActivity.this, DownLoadingActivity.class));
                break;
            case R.id.rl_btn:
                // The count is checked again at click time, so an empty tab shows a toast instead
                // of entering edit mode.
                int selectedPosition = viewPager.getCurrentItem();
                int count = 0;
                if (selectedPosition == 0) {
                    count = courseFragment.getCourseCount();
                } else if (selectedPosition == 1) {
                    count = downloadFragment.getDownloadCount();
                }
                if (count == 0) {
                    ToastUtil.show(this, "你还没有可以删除的课程");
                } else {
                    toggleEditMode();
                }
                break;
        }
    }

    public void toggleEditMode() {
        int position;
        // Leaving edit mode: the label and colour return to "删除", paging and tab clicks are turned
        // back on, and only the current tab's fragment is told. Paging is locked while editing, so
        // this is the same tab that entered edit mode.
        if (editing) {
            editing = false;
            deleteButton.setText("删除");
            deleteButton.setTextColor(getResources().getColor(R.color.red_ff4954));
            viewPager.setPagingEnabled(true);
            setTabsClickable(true);
            position = viewPager.getCurrentItem();
            if (position == 0)
                courseFragment.setEditMode(false);
            else if (position == 1)
                downloadFragment.setEditMode(false);
        } else {
            // Entering edit mode locks paging and tabs so the user cannot switch to a fragment
            // that is not in edit mode.
            editing = true;
            deleteButton.setText("完成");
            deleteButton.setTextColor(getResources().getColor(R.color.black_000C1B));
            viewPager.setPagingEnabled(false);
            setTabsClickable(false);
            position = viewPager.getCurrentItem();
            if (position == 0)
                courseFragment.setEditMode(true);
            else if (position == 1)
                downloadFragment.setEditMode(true);
        }
        // The button is shown or hidden again for the current tab after each toggle.
        updateDeleteVisibility(position);
    }

    private void setTabsClickable(boolean clickable) {
        // Expects the first child of XTabLayout to be the LinearLayout that holds the tab views;
        // any other child type throws ClassCastException.
        LinearLayout tabContainer = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View childAt = tabContainer.getChildAt(i);
            if (childAt != null)
                childAt.setClickable(clickable);
        }
    }

    /**
     * Adds a count to a tab title, for example index 1 with count 3 gives "已下载课程(3)". Other
     * indices are ignored, and a tab that does not exist yet is skipped.
     */
    public void updateTabTitle(int index, int count) {
        if (index == 0) {
            if (tabLayout.getTabAt(0) == null)
                return;
            tabLayout.getTabAt(0).setText("已选课程(" + count + ")");
        } else if (index == 1) {
            if (tabLayout.getTabAt(1) == null)
                return;
            tabLayout.getTabAt(1).setText("已下载课程(" + count + ")");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCourseDownLoadEvent(CourseDownLoadEvent event) {
        String action = event.getAction();
        Video video = event.getVideo();
        // "DOWNLOADING" carries a live video, so the strip shows its course name, size, progress
        // and speed, and becomes visible.
        if ("DOWNLOADING".equals(action)) {
            courseNameText.setText("正在下载:" + video.getCourse());
            double completedSizeMB = Double.parseDouble(video.getProgress()) / 1024 / 1024;
            double totalSizeMB = Double.parseDouble(video.getTotal()) / 1024 / 1024;

            String totalCompletedSize = String.format("%.2f", completedSizeMB);
            String totalSize = String.format("%.2f", totalSizeMB);
            sizeText.setText(totalCompletedSize + "M" + "/" + totalSize + "M");

            int progress = (int) (completedSizeMB * 100 / totalSizeMB);
            progressBar.setProgress(progress);
            // The speed is divided by 1024 once for KB and again for MB at or above 1024 KB. For
            // example, 2097152 gives 2048 KB and then "2.00 MB/S", and 512000 gives "500.00 KB/S".
            double downloadSpeed = video.getDownloadSpeed();
            downloadSpeed /= 1024;
            if (downloadSpeed >= 1024) {
                double speed = downloadSpeed / 1024;
                speedText.setText(String.format("%.2f", speed) + " MB/S");
            } else {
                speedText.setText(String.format("%.2f", downloadSpeed) + " KB/S");
            }
            headLayout.setVisibility(View.VISIBLE);
        } else if ("FINISH".equals(action)) {
            // On "FINISH", no rows left hides the strip. No active rows but some paused rows shows
            // the first video as paused. Otherwise the strip stays visible with its last text
            // until the next DOWNLOADING event. Other actions are ignored.
            if (downloadDao.countAll() == 0) {
                headLayout.setVisibility(View.GONE);
            } else if (downloadDao.countActive() == 0 && downloadDao.countPaused() != 0) {
                Video firstVideo = downloadDao.getFirstVideo();
                courseNameText.setText(firstVideo.getCourse());
                speedText.setText("暂停中");
                double completedSizeMB = Double.parseDouble(firstVideo.getProgress()) / 1024 / 1024;
                double totalSizeMB = Double.parseDouble(firstVideo.getTotal()) / 1024 / 1024;

                String totalCompletedSize = String.format("%.2f", completedSizeMB);
                String totalSize = String.format("%.2f", totalSizeMB);
                sizeText.setText(totalCompletedSize + "M" + "/" + totalSize + "M");

                int progress = (int) (completedSizeMB * 100 / totalSizeMB);
                progressBar.setProgress(progress);
                headLayout.setVisibility(View.VISIBLE);
            } else {
                headLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While editing, back only leaves edit mode, which also unlocks paging and tabs.
        if (editing)
            toggleEditMode();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the header is refreshed twice on first
        // launch and again each time the user returns from DownLoadingActivity.
        refreshDownloadProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    public static void start(Context context, int position) {
        // A null context is ignored silently, and nothing starts.
        if (context == null) return;
        Intent intent = new Intent(context, MyCourseActivity.class);
        intent.putExtra("toIndex", position);
        context.startActivity(intent);
    }

}
