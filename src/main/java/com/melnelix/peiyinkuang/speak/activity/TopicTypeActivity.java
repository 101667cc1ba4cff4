/*
 * Lists the statements that belong to one topic and gates trial playback for ordinary users.
 * onCreate reads the topic id, lays a loading overlay over the page, wires the listeners and posts
 * the request. Results arrive in messageHandler: what 1 renders the statements through
 * showStatements and schedules autoPlayIfAllowed three seconds later, which either prompts a
 * logged-out user to sign in or asks the adapter for its trial-expired dialog. The adapter is
 * stopped in onStop and released in onDestroy, and onDestroy also deletes the recording cache
 * directory. The destroyed flag stops the delayed check from showing UI after the page is gone.
 */
package com.melnelix.peiyinkuang.speak.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.speak.adapter.TopicTypeAdapter;
import com.melnelix.peiyinkuang.speak.model.TopicEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.io.File;
import java.util.List;

public class TopicTypeActivity extends BaseWhiteStatusActivity {

    private RecyclerView recyclerView;
    private RelativeLayout collectLayout;
    private PageLoadingView loadingView;

    private String topicId;
    private String isPlay;
    /**
     * Set in onDestroy; the delayed runnable posted after a response is never removed, so it
     * checks this flag before showing any UI.
     */
    private boolean destroyed = false;

    /**
     * Bound to the main looper because it is created while the activity is built.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showStatements(msg.obj.toString());
                    //延时弹窗式试听过期
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            autoPlayIfAllowed();
                        }
                    }, 3000);
                    break;
                // Network errors only show a toast; the overlay is left untouched.
                case 0:
                    ToastUtil.show(TopicTypeActivity.this, R.string.network_error);
                    break;
                case -1:
                    int failType = msg.arg1;
                    // arg1 carries the failure kind; loadingView is null here if hideLoading
                    // already ran.
                    new NetRequestFailManager(loadingView, failType);
                    break;
            }
        }
    };

    /**
     * Stays null until a successful, non-empty response, so every use of it is null-checked.
     */
    private TopicTypeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_type);

        // sceneId-style ordering: topicId must be read before requestStatements, and setListeners
        // relies on views created in initViews.
        readIntentExtras();
        initViews();
        setListeners();

        requestStatements();
    }

    /**
     * 初始化各类View的控件及布局
     */
    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        FrameLayout parentLayout = findViewById(R.id.fl_parent);
        parentLayout.addView(loadingView);
        TextView tt = findViewById(R.id.titleTt);
        tt.setText("");
        recyclerView = findViewById(R.id.rcv);
        collectLayout = findViewById(R.id.rl_btn);
        ImageView collectImg = new ImageView(this);
        collectImg.setImageResource(R.mipmap.icon_speak_conllection);
        collectImg.setBackgroundResource(R.drawable.bg_oval_gray_f5f6fa);
        collectImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        collectLayout.addView(collectImg);
        int size = DensityUtil.dip2px(this, 32);
        LayoutUtils.setLayoutParams(collectImg, size, size);
        // RecyclerView's default item animator is a SimpleItemAnimator, so the cast holds unless
        // another animator is set. Turning off change animations stops rows from cross-fading when
        // a single item is refreshed.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        //取消item更新动画
        animator.setSupportsChangeAnimations(false);
    }

    /**
     * 初始化各类View的监听器
     */
    private void setListeners() {
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断用户是否登陆,如未登陆，弹窗提醒
                if (TextUtils.isEmpty(SettingUtil.getUserInfo(getApplicationContext()).getUserId())) {
                    new LoginPopupWindow(TopicTypeActivity.this).show(v);
                } else {
                    startActivity(MyCollectActivity.createIntent(TopicTypeActivity.this
                            , 2));
                }
            }
        });

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                requestStatements();
            }
        });
    }

    /**
     * 发送请求获取指定话题下的所有语句
     */
    private void requestStatements() {
        try {
            ApiParams params = new ApiParams();
            params.put("topicId", topicId);

            // The user token is sent along with the topic id.
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());

            // Request code 1 becomes msg.what 1 in messageHandler; exceptions are only printed.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/speak/selectStatements", messageHandler
                    , 1
                    , true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到话题数据之后的页面显示
     */
    private void showStatements(String result) {
        ApiParams params = new ApiParams(result);
        // "0000" is the only code treated as success; anything else shows a toast and removes the
        // overlay.
        if ("0000".equals(params.getCode())) {
            List list = params.getList();
            // isPlay is stored before the empty check, so the later trial check has it even when
            // there are no statements.
            isPlay = params.get("isPlay").toString();
            if (list == null || list.size() == 0) {
                if (loadingView != null) {
                    loadingView.showNoContentView(true, -1, "");
                }
                return;
            }
            // 隐藏加载视图
            hideLoading();
            Gson gson = new Gson();
            // The list is serialized back to JSON and parsed as List<TopicEntity>, which turns
            // whatever element objects getList returns into typed entities for the adapter.
            List<TopicEntity> topics = gson.fromJson(gson.toJson(list), new TypeToken<List<TopicEntity>>() {
            }.getType());
            // recycler布局
            adapter = new TopicTypeAdapter(this, topics);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Adds 14dp spacing between rows; the two flags are passed straight to
            // LinearSpacingItemDecoration.
            recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this, 14), true, true));
            recyclerView.setAdapter(adapter);
        } else {
            ToastUtil.show(TopicTypeActivity.this, R.string.data_load_error);
            hideLoading();
        }
    }

    /**
     * 隐藏加载视图
     */
    private void hideLoading() {
        // The null check makes repeated calls harmless; once it has run, the reload listener and
        // the failure manager no longer have an overlay to work with.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentLayout = findViewById(R.id.fl_parent);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * 自动播放试听过期逻辑
     */
    private void autoPlayIfAllowed() {
        // Outcomes: logged-out users get a toast and a login popup; logged-in users with identity
        // "normal" and isPlay "0" get the trial-expired dialog; every other case does nothing. If
        // no successful response set isPlay, "0".equals(isPlay) is false and no dialog opens.
        String userId = SettingUtil.getUserInfo(this).getUserId();
        if (userId != null && !"".equals(userId)) {
            if ("normal".equals(SettingUtil.getUserInfo(this).getIdentity())) {
                if (!destroyed) {
                    if ("normal".equals(SettingUtil.getUserInfo(TopicTypeActivity.this).getIdentity())
                            && "0".equals(isPlay)) {
                        if (!destroyed && adapter != null) {
                            adapter.showTrialExpiredDialog();
                        }
                    }
                }
            }
        } else if (!destroyed) {
            ToastUtil.show(this, "你还没有登录，请先登录~");
            // The popup is anchored to recyclerView because there is no clicked view here.
            new LoginPopupWindow(this).show(recyclerView);
        }
    }

    /**
     * The extra key must match the one readIntentExtras reads.
     */
    public static Intent newIntent(Context packageContext, String topicId) {
        Intent intent = new Intent(packageContext, TopicTypeActivity.class);
        intent.putExtra("topic_id", topicId);
        return intent;
    }

    /**
     * 读取传递过来的话题id
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        topicId = intent.getStringExtra("topic_id");
    }

    /**
     * 清理录音缓存
     */
    private void clearRecordCache() {
        // Removes the whole user recording directory, not single files.
        FileUtil.deleteDirs(new File(GlobalUtil.USER_RECORD_PATH));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission request that is interrupted returns empty arrays, so there is nothing to
        // read.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            // Only the first result for request code 333 is checked; a grant confirms recording, a
            // denial offers a shortcut to the system settings.
            case 333:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show(this, "您可以开心的录音了~");
                } else {
                    String msg = getResources().getString(R.string.recording_without_permission);
                    showPermissionDialog(msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 权限弹窗
     */
    private void showPermissionDialog(String string) {
        // Not cancelable, so the user has to choose either going to settings or cancelling.
        new DoubleChoiceDialog.Builder(this)
                .setIsCancelable(false)
                .setMessage(string)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.jumpToSetting(TopicTypeActivity.this);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            //界面不可见时停止播放
            adapter.stopAudio();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before releasing the adapter, so a pending delayed check that runs afterward shows
        // nothing.
        destroyed = true;
        if (adapter != null) {
            adapter.release();
        }
        // Recordings are deleted every time the page is destroyed, so they do not outlive this
        // screen.
        clearRecordCache();
    }
}
