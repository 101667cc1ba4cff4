/*
 * Loads one of the user's courses, using the "courseid" extra, with an encoded POST whose reply
 * arrives on a Handler. On success it shows the cover image and builds two tabs: a detail tab that
 * gets the raw response and a comment tab that gets the course id and the first lesson's id. A
 * loading overlay covers the page until a success reply arrives, and its reload action runs the
 * request again. The download-list button opens FinishDownloadActivity with a DirInfo built from
 * the course name stored by the last successful load.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.fragment.CourseCommentFragment;
import com.melnelix.peiyinkuang.personalCenter.fragment.MyCourseDetailFragment;
import com.melnelix.peiyinkuang.personalCenter.model.DirInfo;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCourseDetailActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView downloadListButton;
    private ImageView coverImage;
    private ViewPager viewPager;
    private XTabLayout tabLayout;
    private PageLoadingView loadingView;
    private String lessonId;
    private String courseName;
    private String courseId;
    
    /**
     * Created on the activity's thread as a field, so replies are handled on the main thread. What
     * -1 passes the failure code in arg1 to NetRequestFailManager, 0 shows a network-error toast,
     * and 1, the code given to HttpUtil in loadCourse, carries the response text in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    // The overlay is removed before the status is checked, so it goes away even
                    // when the reply is an error or a login prompt.
                    dismissLoading();
                    String data = msg.obj.toString();
                    onCourseLoaded(data);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_course_detail_layout);

        // setListeners attaches the reload callback to the loadingView created in initViews, so
        // initViews must run first.
        initViews();
        setListeners();
        loadCourse();
    }

    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout flParent = findViewById(R.id.fl_parent);
        flParent.addView(loadingView);

        backButton = findViewById(R.id.iv_back);
        downloadListButton = findViewById(R.id.tv_download_list);
        coverImage = findViewById(R.id.iv_course_cover);
        viewPager = findViewById(R.id.vp);
        tabLayout = findViewById(R.id.tab);
    }

    private void loadCourse() {
        Intent intent = getIntent();
        if (null != intent) {
            // Only "courseid" is read; the "userid" extra that createIntent also stores is not
            // used here.
            courseId = intent.getStringExtra("courseid");
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            finish();
        }

        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("courseId", courseId);
            params.put("currentTime", Long.valueOf(GlobalUtil.getCurrentTime()));
            // The reply is delivered to the handler with what 1, and an exception while building
            // the parameters is only printed.
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.app.example/api/app/v1/course/selectMyCourseById",
                    handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCourseLoaded(String data) {
        ApiParams apiParams = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // Missing keys become empty strings, so a reply without commentCount gives a comment
            // tab titled "评论（）".
            String courseName = apiParams.getString("courseName", "");
            String picture = apiParams.getString("picture", "");
            String commentCount = apiParams.getString("commentCount", "");
            GlobalUtil.imageLoad(coverImage, "https://media.app.example/Image/course/middle/" + picture);

            this.courseName = courseName;
            
            // Only the first list entry is used: a missing "id" gives "", and an empty or null
            // list leaves lessonId as it was.
            List list = apiParams.getList();
            if (null != list && !list.isEmpty()){
                Map lesson = (Map) list.get(0);
                lessonId = lesson.get("id") != null ? lesson.get("id").toString():"";
            }

            // The raw reply is passed on unchanged, so the detail fragment reads it for itself.
            setupTabs(data, commentCount);

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // The login popup is anchored to the cover image, and no tabs are built.
            new LoginPopupWindow(this).show(coverImage);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void setupTabs(String data, String commentCount) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        // The tab order here fixes which title goes with which fragment in the adapter.
        fragments.add(MyCourseDetailFragment.newInstance(courseId,data));
        titles.add("课程详情");

        fragments.add(CourseCommentFragment.newInstance(courseId,lessonId));
        titles.add("评论（" + commentCount + "）");

        UserDubViewPagerAdapter adapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * After this runs, loadingView is null, so later calls do nothing and the reload action is no
     * longer reachable.
     */
    private void dismissLoading() {
        if (null != loadingView) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        downloadListButton.setOnClickListener(this);
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // A retry reads the intent again and sends the same request.
                loadCourse();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_download_list:
                // courseName stays null until a successful reply sets it.
                openDownloadList(courseName);
                break;
        }
    }

    /**
     * 打开已下载课程列表
     */
    private void openDownloadList(String name) {
        Intent intent = new Intent(MyCourseDetailActivity.this, FinishDownloadActivity.class);
        DirInfo dirInfo = new DirInfo();
        dirInfo.setName(name);
        // Both paths come from the course name. For example, a name "Demo" gives MY_PICTURE_PATH +
        // "Demo.jpg" for the picture and the folder MY_DOWNLOAD_PATH + "Demo".
        dirInfo.setPicPath(GlobalUtil.MY_PICTURE_PATH + name + ".jpg");
        File file = new File(GlobalUtil.MY_DOWNLOAD_PATH + name);
        dirInfo.setPath(file.getAbsolutePath());
        intent.putExtra("dirInfo", dirInfo);
        startActivity(intent);
    }

    /**
     * Stores both ids as extras, but this activity reads only "courseid".
     */
    public static Intent createIntent(Context context, String userId, String courseId) {
        Intent intent = new Intent(context, MyCourseDetailActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("courseid", courseId);
        return intent;
    }
}
