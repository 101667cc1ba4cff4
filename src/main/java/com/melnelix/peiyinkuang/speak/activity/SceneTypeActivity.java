/*
 * Shows the speaking scene categories for the languageId passed in the intent, fetched with one
 * POST when the screen opens. The response arrives on messageHandler as what 1 and showScenes
 * turns it into a RecyclerView; failures arrive as -1 or 0. A PageLoadingView covers the content
 * until data arrives, and its retry button sends the request again. The header button opens the
 * user's collections, or a login popup when no user id is stored.
 */
package com.melnelix.peiyinkuang.speak.activity;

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
import com.melnelix.peiyinkuang.speak.adapter.SceneTypeAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

public class SceneTypeActivity extends BaseWhiteStatusActivity {
    private RecyclerView recyclerView;
    private String languageId;
    private PageLoadingView loadingView;
    private RelativeLayout buttonLayout;
    /**
     * Dispatches on msg.what. -1 passes the loading view and arg1 to NetRequestFailManager; 0 logs
     * msg.obj and shows a network error toast; 1 carries the response body for the request sent by
     * loadScenes.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://网络故障
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    if (msg.obj != null) {
                        LogUtil.e("failure=" + msg.obj.toString());
                    }
                    ToastUtil.show(SceneTypeActivity.this, R.string.network_error);
                    break;
                case 1:
                    showScenes(msg.obj.toString());
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_type);
        // languageId has to be read before loadScenes sends it. initViews runs before
        // initListeners because the listeners attach to loadingView and buttonLayout.
        readIntentExtras();
        initViews();
        initListeners();
        loadScenes();
    }

    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout parent = findViewById(R.id.fl_parent);
        parent.addView(loadingView);
        TextView titleTt = findViewById(R.id.titleTt);
        titleTt.setText("选择类别");
        recyclerView = findViewById(R.id.rcv);
        buttonLayout = findViewById(R.id.rl_btn);
        ImageView buttonIV = new ImageView(this);
        buttonIV.setImageResource(R.mipmap.icon_collect_dub_detail);
        buttonLayout.addView(buttonIV);

    }


    private void initListeners() {
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user with no stored user id gets the login popup anchored to the tapped view;
                // otherwise MyCollectActivity opens with argument 2.
                if (TextUtils.isEmpty(SettingUtil.getUserInfo(getApplicationContext()).getUserId())) {
                    LoginPopupWindow popupWindow = new LoginPopupWindow(SceneTypeActivity.this);
                    popupWindow.show(v);
                } else {
                    startActivity(MyCollectActivity.createIntent(SceneTypeActivity.this, 2));
                }
            }
        });

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                loadScenes();
            }
        });
    }

    /**
     * Sends languageId and has HttpUtil report the result on messageHandler with what 1. Any
     * exception while building or sending is only printed.
     */
    private void loadScenes() {
        try {
            ApiParams params = new ApiParams();
            params.put("languageId", languageId);
            HttpUtil.sendPost(params.buildParams(), "https://api.app.example/api/app/speak/tongueScene",
                    messageHandler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showScenes(String response) {
        ApiParams apiParams = new ApiParams(response);
        // Any code other than success shows an error toast and removes the loading view.
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            // A null or empty list keeps the loading view in place in its no-content state rather
            // than removing it.
            List scenes = apiParams.getList();
            if (scenes == null || scenes.size() == 0) {
                if (loadingView != null) {
                    loadingView.showNoContentView(true, -1, "");
                }
            } else {
                hideLoading();


                // The adapter, layout manager and spacing (14 dp converted to pixels) are set only
                // when at least one scene came back.
                SceneTypeAdapter adapter = new SceneTypeAdapter(this, scenes);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setHasFixedSize(true);
                recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(SceneTypeActivity.this, 14),
                        true, true));
                recyclerView.setAdapter(adapter);
            }
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            hideLoading();
        }
    }

    /**
     * Stops, hides and detaches the loading view, then nulls it, so later calls do nothing and the
     * no-content branch skips it.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    private void readIntentExtras() {
        languageId = getIntent().getStringExtra("languageId");
    }
}
