/*
 * Lets the user choose who may comment, stored on the server as the integer permitIden. If the
 * launcher supplies no value (-2), the screen first queries the server; once a value is known it
 * builds the list with that row selected. Picking a row posts the new value. Every reply comes
 * back through one Handler keyed by message code, which hides the loading dialog before
 * dispatching. A successful set posts an OnCommentSettingEvent, and a rejected set resets the
 * adapter selection.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.OnCommentSettingEvent;
import com.melnelix.peiyinkuang.personalCenter.adapter.CommentSettingListAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import org.greenrobot.eventbus.EventBus;

public class CommentSettingActivity extends BaseWhiteStatusActivity {
    private RecyclerView recyclerView;
    private CommentSettingListAdapter adapter;

    /**
     * -2 means unknown. Otherwise this holds the value sent to the server, with list position 4
     * mapped to -1.
     */
    private int permitIden;
    private LoadingMoreDialog2 loadingDialog;

    /**
     * Message codes match those passed to HttpUtil: 2 is the query reply and 1 the set reply. 0
     * shows a network error, and -1 reports a set failure and resets the selection.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is hidden before dispatch for every code, including unknown ones.
            showLoading(false, "");
            switch (msg.what) {
                case 1:
                    handleSetResult(msg.obj.toString());
                    break;
                case 2:
                    handleQueryResult(msg.obj.toString());
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case -1:
                    ToastUtil.showToast("设置失败!");
                    resetAdapterState();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_setting);
        // -2 stands for "not supplied", which makes initData query the server.
        permitIden = getIntent().getIntExtra("permitIden", -2);
        initViews();

        initData();
    }


    private void initViews() {
        recyclerView = findViewById(R.id.rcv);
    }

    private void initData() {
        if (permitIden == -2) {
            fetchPermit();
        } else {
            setupAdapter();
        }
    }

    /**
     * 获取允许范围设置
     */
    private void fetchPermit() {
        showLoading(true, "");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/v1/setting/selectUserCommentPermit", handler, 2, getRequestTag());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置允许范围
     */
    private void submitPermit() {
        showLoading(true, "");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("permitIden", permitIden);
            // Same request as the query plus permitIden, sent with message code 1 and an extra
            // true flag to HttpUtil.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.service.example/api/app/v1/setting/setUserCommentPermit", handler, 1, true, getRequestTag());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Unlike fetchPermit, a failure while building the request also hides the dialog here.
            showLoading(false, "");
        }
    }

    private void setupAdapter() {
        // The null check builds the list only once; later calls keep the existing adapter and its
        // selection.
        if (adapter == null) {
            String[] titles = getResources().getStringArray(R.array.item_comment_setting);
            adapter = new CommentSettingListAdapter(this, titles);
            // permitIden is passed straight through as the selected index, so a stored -1 arrives
            // as -1 rather than as position 4.
            adapter.setSelectedIndex(permitIden);
            adapter.setOnItemSelectListener(this::onPermitSelected);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
    }

    // 最后一项对应 -1
    private void onPermitSelected(int position) {
        // Position 4 is sent as -1 and any other position as itself; for example, tapping the
        // first row sends 0. The field is set before the request, so handleSetResult reports the
        // value just chosen.
        permitIden = position == 4 ? -1 : position;
        submitPermit();
    }

    private void handleQueryResult(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A missing permitIden key yields -2, which is treated as a failed load and closes the
            // screen.
            int value = (int) params.get("permitIden", -2);
            if (value == -2) {
                ToastUtil.showToast("打开失败，请稍后重试!");
                finish();
                return;
            }
            permitIden = value;
            setupAdapter();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void handleSetResult(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            //更新
            ToastUtil.showToast("设置成功");
            // The event carries the adapter's selected item together with the numeric value just
            // saved.
            EventBus.getDefault().post(new OnCommentSettingEvent(adapter.getSelectedItem(), permitIden));
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            new LoginPopupWindow(this).show(recyclerView);
            resetAdapterState();
        } else {
            ToastUtil.showLongToast(params.getMessage());
            resetAdapterState();
        }
    }

    private void resetAdapterState() {
        if (adapter != null) {
            // Passes the -2 sentinel to the adapter after a rejected set; before the adapter
            // exists this does nothing.
            adapter.selectPosition(-2);
        }
    }

    private void showLoading(boolean show, String msg) {
        if (isFinishing()) {
            return;
        }

        // A hide request before any dialog exists does nothing. The dialog is built lazily on the
        // first show, with a default title.
        if (show || loadingDialog != null) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
                loadingDialog.setDarkTheme(true);
                loadingDialog.setTitle("  处理中~  ");
            }
            if (show) {
                // An empty msg keeps the current title, so callers passing "" get the default
                // title.
                if (!TextUtils.isEmpty(msg)) {
                    loadingDialog.setTitle(msg);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            } else {
                loadingDialog.dismiss();
            }
        }
    }

    public static void start(Context context, int permitIdentity) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CommentSettingActivity.class);
        intent.putExtra("permitIden", permitIdentity);
        context.startActivity(intent);
    }
}
