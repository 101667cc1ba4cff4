/*
 * Shows the topics that belong to one scene, whose id arrives in the launching intent. onCreate
 * reads that id, lays a loading overlay over the page, wires the listeners, then posts the request
 * with request code 1. The response comes back to messageHandler on the main thread: what 1
 * carries the response body to showTopics, 0 shows a network-error toast, and -1 passes a failure
 * kind to NetRequestFailManager. A successful, non-empty result removes the overlay and binds the
 * list to a new ThemeTypeAdapter; the overlay's reload button simply repeats the request.
 */
package com.melnelix.peiyinkuang.speak.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.speak.adapter.ThemeTypeAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

public class ThemeTypeActivity extends BaseWhiteStatusActivity {

    private RecyclerView recyclerView;
    private RelativeLayout collectLayout;
    private PageLoadingView loadingView;

    private String sceneId;

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main looper and every branch may touch views directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // msg.obj holds the raw response text for the request sent with code 1.
                    showTopics(msg.obj.toString());
                    break;
                case 0:
                    if (msg.obj != null) {
                        LogUtil.e("failure=" + msg.obj.toString());
                    }
                    ToastUtil.show(ThemeTypeActivity.this, R.string.network_error);
                    break;
                case -1:
                    int failType = msg.arg1;
                    // arg1 carries the failure kind; loadingView is null here once hideLoading has
                    // already run.
                    new NetRequestFailManager(loadingView, failType);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_type);

        // Order matters: sceneId must be read before requestTopics, and setListeners needs
        // collectLayout and loadingView from initViews or it would throw.
        readIntentExtras();
        initViews();
        setListeners();


        requestTopics();
    }

    /**
     * 初始化各类View的控件及布局
     */
    private void initViews() {
        // The overlay covers fl_parent until hideLoading removes it; an empty result keeps it and
        // switches it to its no-content state.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout parentLayout = findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);
        TextView tt = findViewById(R.id.titleTt);
        tt.setText("选择话题");
        recyclerView = findViewById(R.id.rcv);
        collectLayout = findViewById(R.id.rl_btn);
        ImageView collectImg = new ImageView(this);
        collectImg.setImageResource(R.mipmap.icon_speak_conllection);
        collectImg.setBackgroundResource(R.drawable.bg_oval_gray_f5f6fa);
        collectImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        collectLayout.addView(collectImg);
        // The 32dp icon size is converted to pixels so the round button keeps the same physical
        // size on any screen density.
        int size = DensityUtil.dip2px(this, 32);
        LayoutUtils.setLayoutParams(collectImg, size, size);
    }

    /**
     * 初始化各类View的监听器
     */
    private void setListeners() {
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断用户是否登陆,如未登陆，弹窗提醒
                if (TextUtils.isEmpty(SettingUtil.getUserId())) {
                    new LoginPopupWindow(ThemeTypeActivity.this).show(v);
                } else {
                    startActivity(MyCollectActivity.createIntent(ThemeTypeActivity.this
                            , 2));
                }
            }
        });

        // Bound to this one overlay instance, so reloading is only possible while the overlay is
        // still attached.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                requestTopics();
            }
        });
    }

    /**
     * 发送请求获取指定场景下的所有话题
     */
    private void requestTopics() {
        try {
            ApiParams params = new ApiParams();
            // sceneId is sent as read from the intent, so it is null if the extra was missing.
            params.put("sceneId", sceneId);
            params.put("currentTime", GlobalUtil.getCurrentTime());

            // Request code 1 becomes msg.what 1 in messageHandler; an exception thrown here is
            // only printed and the overlay stays as it is.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/speak/selectTopics", messageHandler
                    , 1
                    , true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到话题数据之后的页面显示
     */
    private void showTopics(String result) {
        ApiParams params = new ApiParams(result);
        // Any code other than success shows a load error and removes the loader so the page does
        // not keep spinning.
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List list = params.getList();
            // A null or empty list is treated as no content: the overlay stays and only its view
            // changes, so no adapter is set.
            if (list == null || list.size() == 0) {
                if (loadingView != null) {
                    loadingView.showNoContentView(true, -1, "");
                }
                return;
            }
            // 隐藏加载视图
            hideLoading();
            // recycler布局
            ThemeTypeAdapter adapter = new ThemeTypeAdapter(this, list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);

        } else {
            ToastUtil.show(ThemeTypeActivity.this, R.string.data_load_error);
            hideLoading();
        }
    }

    /**
     * 隐藏加载视图
     */
    private void hideLoading() {
        // The null check makes this safe to call more than once; after the first call loadingView
        // is null and later calls do nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentLayout = findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }


    /**
     * The extra key must match the one readIntentExtras reads.
     */
    public static Intent newIntent(Context packageContext, String sceneId) {
        Intent intent = new Intent(packageContext, ThemeTypeActivity.class);
        intent.putExtra("SCENE_ID", sceneId);
        return intent;
    }

    /**
     * 读取传递过来的场景id
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Yields null when the extra is absent.
        sceneId = intent.getStringExtra("SCENE_ID");
    }
}
