/*
 * Shows the user's level, progress bars for dub works and likes toward the next level, and a grid
 * of level privileges. The current counts and level name arrive as Intent extras from start, while
 * the next-level thresholds and privilege list are loaded from the server in loadLevel. Replies
 * arrive through a Handler: code 1 for the level data and code 2 for the group-qualification
 * request sent when any privilege is tapped. readIntent must run before initViews, which displays
 * the level name it reads.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.LevelPrivilegesAdapter;
import com.melnelix.peiyinkuang.show.activity.HowToUpLevelActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupCreateActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

/**
 * 用户等级特权提示页面
 */
public class LevelPrivilegesActivity extends BaseActivity implements View.OnClickListener {
    // 配音作品数
    private int dubCount;
    // 配音作品点赞数
    private int praiseCount;
    // 用户等级名字
    private String levelName;
    /**
     * 返回键
     */
    private ImageView backButton;
    /**
     * 用户等级名
     */
    private TextView levelNameView;
    /**
     * 配音作品说明
     */
    private TextView dubCountView;
    /**
     * 提升到下一等级需要的作品数量
     */
    private TextView dubCountNextView;
    /**
     * 配音作品进度
     */
    private ProgressBar dubCountBar;
    /**
     * 配音作品点赞说明
     */
    private TextView praiseCountView;
    /**
     * 作品点赞提升到下一等级的数量
     */
    private TextView praiseCountNextView;
    /**
     * 作品点赞进度
     */
    private ProgressBar praiseCountBar;
    /**
     * 等级列表
     */
    private RecyclerView recyclerView;
    /**
     * Same object as this activity, kept for the helper calls that take a Context.
     */
    private Context context;
    /**
     * Created on first use in showLoading and reused afterwards.
     */
    private LoadingMoreDialog2 loadingDialog;
    /**
     * 等级数据适配器
     */
    private LevelPrivilegesAdapter adapter;
    /**
     * Row that opens the page explaining how to reach a higher level.
     */
    private View levelRuleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this, true);
        this.context = this;
        // Runs before initViews so levelName is already set when the title view is filled.
        readIntent();
        setContentView(R.layout.activity_level_privileges);
        initViews();
        bindListeners();
        loadLevel();
    }

    public static void start(Context context, int dubCount, int praiseCount, String levelName) {
        Intent intent = new Intent(context, LevelPrivilegesActivity.class);
        intent.putExtra("dubCount", dubCount);
        intent.putExtra("praiseCount", praiseCount);
        intent.putExtra("levelName", levelName);
        context.startActivity(intent);
    }

    /**
     * Missing count extras default to 0; a missing name leaves levelName null, which initViews
     * skips.
     */
    private void readIntent() {
        Intent intent = getIntent();
        dubCount = intent.getIntExtra("dubCount", 0);
        praiseCount = intent.getIntExtra("praiseCount", 0);
        levelName = intent.getStringExtra("levelName");
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        levelNameView = (TextView) findViewById(R.id.tv_level_name);
        dubCountView = (TextView) findViewById(R.id.tv_level_dub_count);
        dubCountBar = (ProgressBar) findViewById(R.id.pb_level_dub_count);
        praiseCountView = (TextView) findViewById(R.id.tv_level_praise_count);
        praiseCountBar = (ProgressBar) findViewById(R.id.pb_level_praise_count);
        recyclerView = (RecyclerView)findViewById(R.id.rcv);
        View bgView = findViewById(R.id.v_bg);
        View lineView = findViewById(R.id.v_line);
        dubCountNextView = (TextView)findViewById(R.id.tv_dub_count_next_level);
        praiseCountNextView = (TextView)findViewById(R.id.tv_level_praise_next_level);
        levelRuleView=findViewById(R.id.ll_level_ruse);

        if(!TextUtils.isEmpty(levelName)){
            levelNameView.setText(levelName);
        }
        // From KitKat on the status bar is translucent, so this line is sized to the status bar
        // height to push the content below it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            LayoutUtils.setLayoutHeight(lineView, DensityUtil.getStatusBarHeight(context));
            lineView.setVisibility(View.VISIBLE);
        }
        // The background is made as tall as the screen is wide, so it is square.
        LayoutUtils.setLayoutHeight(bgView, ScreenUtils.getScreenWidth());
        // Placeholder grid until the privileges load; showPrivileges replaces it with an
        // auto-measuring grid of the same three columns.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
    }

    /**
     * Builds a new adapter on each call, so each successful level reply replaces the privilege
     * grid.
     */
    private void showPrivileges(List list) {
        adapter = new LevelPrivilegesAdapter(context,list);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(this, 3) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(position -> onItemClick(position));
    }

    /**
     * The position is not used: tapping any privilege sends the same group request.
     */
    private void onItemClick(int position) {
        joinGroup();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        levelRuleView.setOnClickListener(this);
    }

    /**
     * On success opens group creation; otherwise the server message is shown in a single-button
     * dialog.
     */
    private void onGroupCreateResult(String result){
        ApiParams params = new ApiParams(result);
        if(ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            startActivity(GroupCreateActivity.createIntent(context));
        }else{
            GeneralUtils.showSingleDialog(this, params.getMessage(), "我知道了");
        }
    }

    /**
     * Without a login token the user is prompted to log in and nothing is sent.
     */
    private void joinGroup() {
        String token = SettingUtil.getUserInfo(context).getUserToken();
        if(token == null || "".equals(token)){
            ToastUtil.show(context, "你还没有登录,请先登录~");
            new LoginPopupWindow(this).show(recyclerView);
            return;
        }
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("token", SettingUtil.getUserInfo(context).getUserToken());

            String url = "https://api.service.example/api/app/v1/group/insertQualified";
            // Sent with code 2 and without the loading dialog, so the Handler does not hide it for
            // this reply.
            HttpUtil.sendPostEncode(params.buildParams(), url, handler, 2,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLevel() {
        String token = SettingUtil.getUserInfo(context).getUserToken();
        // With no token the page keeps only the values from the Intent and no dialog is shown.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("token", token);
            params.put("currentTime", GlobalUtil.getCurrentTime());

            // Sent with code 1, so the reply is decoded and passed to onLevelLoaded.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    "https://api.service.example/api/app/v1/user/selectUserLevel",
                    handler,
                    1,getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            // The dialog is closed here too, since no reply will arrive to close it.
            hideLoading();
        }
    }

    /**
     * The server's "dubCount" and "dubPraise" are the next-level targets, while the counts shown
     * and used as progress come from the Intent. Example: an Intent dubCount of 12 and a server
     * dubCount of 30 show a bar at 12 out of 30 and "30" as the next target. A missing field
     * counts as 0.
     */
    private void onLevelLoaded(String jsonData) {
        ApiParams params = new ApiParams(jsonData);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // 下一级需要的作品数量
            int nextDubCount = params.get("dubCount") == null ? 0 : Integer.parseInt(params.get("dubCount").toString());
            // 下一级需要的点赞数
            int nextPraiseCount = params.get("dubPraise") == null ? 0 : Integer.parseInt(params.get("dubPraise").toString());

            dubCountView.setText("配音作品：" + dubCount);
            praiseCountView.setText("配音点赞：" + praiseCount);
            setProgressBar(dubCountBar, nextDubCount, dubCount);
            setProgressBar(praiseCountBar, nextPraiseCount, praiseCount);
            dubCountNextView.setText(String.valueOf(nextDubCount));
            praiseCountNextView.setText(String.valueOf(nextPraiseCount));

            List list = params.getList();
            // Without a list the counts stay shown and the privilege grid is left empty.
            if (list == null) {
                return;
            }
            showPrivileges(list);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(context, R.string.user_permission_error);
            // The login popup is created with a second flag set, unlike the one shown in
            // joinGroup.
            new LoginPopupWindow(this, true).show(recyclerView);
        }else {
            ToastUtil.show(context, "用户信息获取失败");
        }
    }

    /**
     * The bar maximum is raised to the progress when the target is lower, so the bar shows full
     * instead of overflowing. Example: target 10, progress 15 gives max 15 and a full bar; target
     * 0, progress 0 gives max 0.
     */
    private void setProgressBar(ProgressBar bar, int max, int progress) {
        max = max < progress ? progress : max;
        bar.setMax(max);
        bar.setProgress(progress);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_level_ruse:
                startActivity(HowToUpLevelActivity.newIntent(context));
                break;
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载数据...");
            loadingDialog.setCancelable(true);
        }

        // Calling again while the dialog is showing does not show it a second time.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hideLoading();
                    ToastUtil.show(LevelPrivilegesActivity.this, R.string.network_error);
                    break;

                case 1:
                    // The JSON is read before the dialog is hidden and the reply parsed.
                    String jsonData = msg.obj.toString();
                    hideLoading();
                    onLevelLoaded(jsonData);
                    break;
                case 2:
                    onGroupCreateResult(msg.obj.toString());
                    break;
            }
        }
    };

}
