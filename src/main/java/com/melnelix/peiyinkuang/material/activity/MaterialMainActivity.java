/*
 * Builds the material-making screen after a course request returns: a loading view covers the page
 * until then, and the response decides whether one tutorial tab or three tabs appear.
 * requestCourses sends the user token, the handler routes results by message code, and
 * handleCourseResponse removes the loading view before building the tabs. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, forwards item status updates to the task
 * fragments held in the fragments field.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.google.gson.Gson;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.material.fragment.MaterialTutorialFragment;
import com.melnelix.peiyinkuang.material.fragment.MyTaskFragment;
import com.melnelix.peiyinkuang.material.fragment.TaskSquareFragment;
import com.melnelix.peiyinkuang.show.adapter.UserDubViewPagerAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;

public class MaterialMainActivity extends BaseBlackStatusActivity implements View.OnClickListener {

    private ImageView backIv;
    private TextView todoTv;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private PageLoadingView loadingView;
    /**
     * Null until a successful course response has been handled; the receiver ignores broadcasts
     * until then.
     */
    private ArrayList<Fragment> fragments;
    private RefreshReceiver refreshReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_main);

        initViews();
        initListeners();
        requestCourses();
        registerRefreshReceiver();
    }

    private void initViews() {
        // Placed on top of fl_parent and started at once; its reload button repeats the course
        // request.
        loadingView = new PageLoadingView(this);
        loadingView.setContentBackground(getResources().getColor(R.color.black_11));
        loadingView.startLoading();
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);

        backIv = findViewById(R.id.iv_return);
        TextView titleTv = findViewById(R.id.tv_title);
        titleTv.setText("素材制作");

        todoTv = findViewById(R.id.tv_todo);

        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.vp);
    }

    private void initListeners() {
        backIv.setOnClickListener(this);
        todoTv.setOnClickListener(this);

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                requestCourses();
            }
        });
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts with the refresh_item action carry setId and dynamicStatus extras, which
        // RefreshReceiver passes on.
        intentFilter.addAction("refresh_item");
        registerReceiver(refreshReceiver, intentFilter);
    }

    private void requestCourses() {
        try {
            ApiParams params = new ApiParams();
            // The token comes from the stored user info and is sent with currentTime; result code
            // 1 routes the response to handleCourseResponse.
            params.put("token", SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/element/getCourse"
                    , handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    private void setupTabs(boolean haveTask, String coursesBody) {
        fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("制作教程");
        MaterialTutorialFragment tutorialFragment = new MaterialTutorialFragment();
        Bundle args = new Bundle();
        // The tutorial fragment receives the course list as a JSON string under the key data.
        args.putString("data", coursesBody);
        tutorialFragment.setArguments(args);
        fragments.add(tutorialFragment);

        //没有审核权限，就不显示“任务广场”和“我的任务”
        if (haveTask) {
            titles.add("任务广场");
            titles.add("我的任务");
            fragments.add(new TaskSquareFragment());
            fragments.add(new MyTaskFragment());
        }

        // There are one or three pages, and an offscreen limit of 3 keeps all of them alive in
        // both cases.
        UserDubViewPagerAdapter pageAdapter = new UserDubViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pageAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOffscreenPageLimit(3);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    // Code -1 passes the loading view and the failure code from arg1 to
                    // NetRequestFailManager.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

                case 0:
                    ToastUtil.show(MaterialMainActivity.this, R.string.network_error);
                    break;

                case 1:
                    handleCourseResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private void handleCourseResponse(String body) {
        // The loading view is removed before the status check, so both failed and successful
        // responses uncover the page beneath it.
        hideLoading();
        LogUtil.e("素材:" + body);
        ApiParams p = new ApiParams(body);
        if (!ApiParams.SUCCESS_STATUS.equals(p.getStatus())) {
            // A permission error shows a toast and a login popup anchored to the pager; any other
            // failure only shows a toast. No tabs are built in either case.
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(p.getStatus())) {
                ToastUtil.show(MaterialMainActivity.this, R.string.user_permission_error);
                new LoginPopupWindow(MaterialMainActivity.this).show(viewPager);
            } else {
                ToastUtil.show(MaterialMainActivity.this, R.string.data_load_error);
            }
            return;
        }

        // A missing auditPermit counts as "1", and only the exact string "0" enables the task
        // tabs. For example, auditPermit "0" gives three tabs, while a missing key or "1" gives
        // only the tutorial tab.
        String auditPermit = p.get("auditPermit") == null ? "1" : p.get("auditPermit").toString();
        boolean haveTask = "0".equals(auditPermit);
        // Null data becomes the empty JSON array "[]"; otherwise Gson turns the payload back into
        // a JSON string for the fragment argument.
        String data = p.getData() == null ? "[]" : new Gson().toJson((Object) p.getData());
        setupTabs(haveTask, data);
    }

    private void hideLoading() {
        // The null check lets this run more than once, from handleCourseResponse and again from
        // onDestroy; the first call removes the view and sets loadingView to null.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        // This unregisters the receiver that registerRefreshReceiver registered during onCreate.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast updates every task fragment present, TaskSquareFragment through
            // setItemValue and MyTaskFragment through updateItem. Without audit permission the
            // list holds only the tutorial fragment, so nothing is updated.
            if (intent != null && fragments != null) {
                String setId = intent.getStringExtra("setId");
                String dynamicStatus = intent.getStringExtra("dynamicStatus");
                for (Fragment f : fragments) {
                    if (f instanceof TaskSquareFragment) {
                        ((TaskSquareFragment) f).setItemValue(setId, dynamicStatus);
                    } else if (f instanceof MyTaskFragment) {
                        ((MyTaskFragment) f).updateItem(setId, dynamicStatus);
                    }
                }
            }

        }
    }
}
