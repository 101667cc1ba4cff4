/*
 * Shows a paged list of courses for the language given in the launching Intent. onCreate puts a
 * full-screen loading view on top and reads languageId and title from the Intent. It then posts a
 * request for page pageNo, and the HTTP result comes back to handler, which stops the refresh
 * spinners and passes the body to handleResponse. That method checks the status, turns the list
 * into Course objects and hands them to showCourses, which fills the adapter on page 1 and appends
 * on later pages. When the response carries a courseId, a clickable header with a cached Lottie
 * animation sits above the list.
 */
package com.melnelix.peiyinkuang.elective.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.elective.adapter.CourseListAdapter;
import com.melnelix.peiyinkuang.elective.model.Course;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.LinearWithHeaderSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class CourseListActivity extends BaseWhiteStatusActivity {

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PageLoadingView pageLoadingView;
    /**
     * Set once in initData from the Intent extra and sent with every request; when it is null, no
     * request is ever made.
     */
    private String languageId;
    private CourseListAdapter adapter;
    /**
     * Inflated only on the first page-1 result that has a courseId, then reused, so its presence
     * also decides the decoration's header flag.
     */
    private View headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_list_layout);
        // initViews must run first: initData may call hideLoadingView, and the handler touches
        // refreshLayout, so both views have to exist before any request.
        initViews();
        initData();
        // Bound after initData, so if initData already removed the loading view, the null check
        // below skips the reload listener.
        bindListeners();
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                try {
                    // Resetting to page 1 makes showCourses replace the adapter data instead of
                    // appending to it.
                    pageNo = 1;
                    requestCourses(languageId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // No response will arrive to stop the spinner when the request throws, so it
                    // is stopped here.
                    refreshLayout.finishRefreshing();
                }
            }
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                try {
                    // The page number is raised before the request, and a result with pageNo above
                    // 1 is appended through addAll.
                    pageNo++;
                    requestCourses(languageId);
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.onFinishLoadMore();
                }
            }
        });
        if (pageLoadingView != null) {
            // The reload button restarts from page 1, the same as a pull-to-refresh.
            pageLoadingView.setOnReLoadClickListener(this::reloadData);
        }
    }

    private void reloadData() {
        pageNo = 1;
        requestCourses(languageId);
    }

    private void initViews() {
        //初始化页面加载view
        pageLoadingView = new PageLoadingView(this);
        pageLoadingView.startLoading();
        ((FrameLayout)findViewById(R.id.fl_parent)).addView(pageLoadingView);
        recyclerView = findViewById(R.id.coursePullToRefresh);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Load-more is switched off here; only pull-to-refresh stays active.
        refreshLayout.setEnableLoadmore(false);
        initRefreshLayout(refreshLayout);
    }

    /**
     * Built at field setup on the activity's thread, so the branches below run on that thread and
     * may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // The response body is taken from msg.obj as a string.
                    handleResponse(msg.obj.toString());
                    break;
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // No toast is shown once the activity is closing.
                    if (!isFinishing()) {
                        ToastUtil.show(CourseListActivity.this, R.string.network_error);
                    }
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Gets the loading view and the code in arg1; after hideLoadingView has run,
                    // the view passed is null.
                    new NetRequestFailManager(pageLoadingView, msg.arg1);
                    break;
            }
        }
    };

    private void showCourses(List<Course> data, ApiParams params) {
        if (pageNo == 1) {
            if (adapter == null) {
                // The cast holds because handleResponse always parses into a LinkedList<Course>.
                adapter = new CourseListAdapter(this, (LinkedList<Course>) data);
                // The header fields are read from the same response params that carried the list.
                String courseId = (String) params.get("courseId", "");
                if ( !TextUtils.isEmpty(courseId)){
                    String title = (String) params.get("title", "");
                    String subTitle = (String) params.get("subTitle", "");
                    String courseIcon = (String) params.get("courseIcon", "");
                    String backgroundImg = (String) params.get("courseBackground", "");
                    headerView = LayoutInflater.from(this).inflate(R.layout.header_course_vip, null,false);
                    headerView.setOnClickListener(v -> openVipDetail(courseId, title, v));
                    TextView tvTitle = headerView.findViewById(R.id.tv_title);
                    TextView tvDesc = headerView.findViewById(R.id.tv_desc);
                    LottieAnimationView lottieAnimationView = headerView.findViewById(R.id.animation_view);
                    LinearLayout llParent = headerView.findViewById(R.id.ll_parent);
                    // Leaves 106dp of the row for the other header parts; at a density of 3 that
                    // is about 318 px, so on a 1080 px screen the title gets about 762 px.
                    tvTitle.setMaxWidth(ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 106.0F));
                    tvTitle.setText(title);
                    tvDesc.setText(subTitle);
                    LayoutUtils.setLayoutWidth(llParent, ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 28.0F));
                    GlobalUtil.imageLoadWithViewGroup(llParent, "https://media.coursehost.example" + backgroundImg);

                    adapter.setLottieView(lottieAnimationView);
                    adapter.setHeader(headerView);
                    loadAnimation(courseIcon, lottieAnimationView);
                }
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(CourseListActivity.this));
                // Items get 7dp spacing, and the header flag is fixed when the decoration is
                // created.
                recyclerView.addItemDecoration(new LinearWithHeaderSpacingItemDecoration(DensityUtil.dip2px(this, 7.0F), true, headerView != null));
                recyclerView.setAdapter(adapter);
            } else {
                // Later page-1 results reuse the adapter. An existing header is refreshed when a
                // courseId is present and removed otherwise, and no header is created on this
                // branch.
                adapter.setmData((LinkedList<Course>) data);
                String courseId = (String) params.get("courseId", "");
                if (headerView != null && !TextUtils.isEmpty(courseId)){
                    String title = (String) params.get("title", "");
                    String subTitle = (String) params.get("subTitle", "");
                    String courseIcon = (String) params.get("courseIcon", "");
                    String backgroundImg = (String) params.get("courseBackground", "");
                    TextView tvTitle = headerView.findViewById(R.id.tv_title);
                    TextView tvDesc = headerView.findViewById(R.id.tv_desc);
                    LottieAnimationView lottieAnimationView = headerView.findViewById(R.id.animation_view);
                    LinearLayout llParent = headerView.findViewById(R.id.ll_parent);
                    tvTitle.setText(title);
                    tvDesc.setText(subTitle);
                    GlobalUtil.imageLoadWithViewGroup(llParent, "https://media.coursehost.example" + backgroundImg);
                    loadAnimation(courseIcon, lottieAnimationView);
                } else {
                    adapter.removeHeader();
                }
            }
        } else {
            // Later pages are appended; a result is dropped if no adapter exists yet.
            if (adapter != null) {
                adapter.addAll((LinkedList<Course>)data);
            }
        }
        recyclerView.setVisibility(View.VISIBLE);
        if (adapter != null) {
            // A page shorter than the 15 requested rows counts as the last one. For example, 15
            // rows keep the bottom view hidden, while 9 rows show it.
            adapter.showBottomView(data.size() < 15);
        }
    }

    private void openVipDetail(String courseId, String title, View view) {
        CourseVipDetailActivity.start(this, courseId, title);
    }

    /**
     * An empty icon path leaves the animation view untouched.
     */
    private void loadAnimation(String courseIcon, LottieAnimationView lottieAnimationView) {
        if(!TextUtils.isEmpty(courseIcon)){
            File filesDir = getExternalCacheDir();
            // The cache file is named after the MD5 of the icon path plus ".json", so one icon
            // maps to one file in the external cache directory.
            String fileName = MD5Util.MD5(courseIcon);
            File file = new File(filesDir, fileName + ".json");
            if (file.exists()) {
                playCachedAnimation(file, lottieAnimationView);
            } else  {
                // The file is downloaded straight to the cache path, so the next load finds it and
                // skips the download.
                downloadAnimation(courseIcon, file.getAbsolutePath(), lottieAnimationView);
            }
        }
    }

    private void downloadAnimation(String courseIcon, String path, LottieAnimationView lottieAnimationView) {
        HttpUtil.downLoadFile("https://media.coursehost.example" + courseIcon, path, new MyFileCallBack() {
            @Override
            public void onResponse(File response, int id) {
                playCachedAnimation(response, lottieAnimationView);
            }
        }, getRequestTag());
    }

    private void playCachedAnimation(File response, LottieAnimationView lottieAnimationView) {
        try {
            // Old listeners are cleared before a new composition is played in the same view.
            lottieAnimationView.removeAllAnimatorListeners();
            FileInputStream fileInputStream = new FileInputStream(response);
            // The MD5 of the file path is used as Lottie's cache key, so parsing the same file
            // again can reuse the cached composition; the listener gets the composition once
            // parsing ends.
            LottieCompositionFactory.fromJsonInputStream(fileInputStream, MD5Util.MD5(response.getAbsolutePath())).addListener(result -> {
                applyComposition(lottieAnimationView, result);
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null composition is ignored. Otherwise the running animation is cancelled and the new one
     * is shown and played from progress 0.
     */
    private static void applyComposition(LottieAnimationView lottieAnimationView, LottieComposition result) {
        if (result != null){
            lottieAnimationView.cancelAnimation();
            lottieAnimationView.setComposition(result);
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setProgress(0.0f);
            lottieAnimationView.playAnimation();
        }
    }

    /**
     * 初始化数据，并请求网络，初始化网络 recyclerView 数据
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            languageId = intent.getStringExtra("languageId");
            String title = intent.getStringExtra("title");
            if(!"".equals(title)){
                ((TextView) findViewById(R.id.titleTt)).setText(title);
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            finish();
        }

        // Without a languageId nothing is requested; a toast is shown and the loading view is
        // removed, so the page stays empty.
        if(languageId!=null){
            try {
                requestCourses(languageId);
            } catch (Exception e) {
                e.printStackTrace();
                if(refreshLayout!=null) {
                    refreshLayout.finishRefreshing();
                    refreshLayout.finishLoadmore();
                }
            }
        }else {
            ToastUtil.show(this,"暂时没有数据");
            hideLoadingView();
        }
    }

    /**
     * Removes the view from fl_parent and clears the field, so later calls do nothing and every
     * null check elsewhere skips it.
     */
    private void hideLoadingView() {
        if (pageLoadingView != null) {
            pageLoadingView.stopLoading();
            pageLoadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = findViewById(R.id.fl_parent);
            fl_parent.removeView(pageLoadingView);
            pageLoadingView.stopLoading();
            pageLoadingView = null;
        }
    }

    /**
     * The page number starts at 1 and is shared by the listeners, requestCourses and showCourses;
     * it must be set before each request.
     */
    private int pageNo = 1;
    private void requestCourses(String id){
        try {
            ApiParams params = new ApiParams();
            params.put("languageId",id);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            String token = SettingUtil.getUserToken();
            // The user token is sent only when one is stored.
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            params.put("terminal", 0);
            params.putPaging("pageno", pageNo);
            // 15 rows per page; showCourses uses the same figure to detect the last page.
            params.putPaging("pagerows", 15);
            HttpUtil.sendPostEncode(params.buildParams(),"https://api.coursehost.example/api/app/course/getLanguageCourses", handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(String response) {
        // The raw body is wrapped in ApiParams; status, list, message and the header fields are
        // all read from it.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<?> data = params.getList();
            if (data == null || data.isEmpty()) {
                // An empty first page shows the no-content view; an empty later page changes
                // nothing on screen.
                if (pageLoadingView != null && pageNo == 1) {
                    pageLoadingView.showNoContentView(true, -1, "课程马上上线~");
                }
            } else {
                // The loading view is removed only once a non-empty page arrives.
                hideLoadingView();
                try {
                    Type listType = new TypeToken<LinkedList<Course>>() {}.getType();
                    Gson gson = new Gson();
                    // The list items are written back to JSON and then parsed as
                    // LinkedList<Course>, which gives typed Course objects in the LinkedList that
                    // the adapter casts need.
                    List<Course> courses = gson.fromJson(gson.toJson(data), listType);
                    if (courses != null) {
                        showCourses(courses, params);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())){
            // The permission status opens a login popup anchored on the list.
            new LoginPopupWindow(CourseListActivity.this).show(recyclerView);
        } else {
            // Any other status shows the server's message as a long toast.
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * The extras set here use the same keys initData reads.
     */
    public static Intent newIntent(Context context, String languageId,String title){
        Intent intent = new Intent(context,CourseListActivity.class);
        intent.putExtra("languageId",languageId);
        intent.putExtra("title",title);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Pending messages are dropped so no response is handled after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (adapter != null) {
            adapter = null;
        }
    }
}
