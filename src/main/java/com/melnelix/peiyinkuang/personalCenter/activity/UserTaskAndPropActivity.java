/*
 * Shows the signed-in user's task centre: a header with the locally stored user name and avatar,
 * and a list of tasks fetched from the server. onCreate binds the views, wires clicks, fills the
 * header from SettingUtil and sends one asynchronous POST. The reply comes back on the main-thread
 * handler, which passes the JSON to handleResponse to fill or refresh the list adapter. The header
 * is read once and is not reloaded, and the list holds whatever the latest successful reply
 * returned. Tapping the follow row opens UserTaskDetailActivity.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.personalCenter.adapter.UserTaskAndPropAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class UserTaskAndPropActivity extends BaseActivity implements View.OnClickListener {
    private ImageView returnButton;
    private TextView groupNameView, titleView, todoView, userNameView, dayCountView, flowerCountView;
    private CircleImageView userPicView;
    private LinearLayout followLayout;
    private TwinklingRefreshLayout refreshLayout;
    private ListView taskPropListView;

    private UserTaskAndPropAdapter adapter;
    /**
     * Raw list shared with the adapter once it exists; after the first load the same instance is
     * cleared and refilled rather than replaced, so the adapter keeps seeing the current rows.
     */
    private List dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_task_and_prop);

        // Views must be bound before the listeners and the header use them; the request goes last
        // because its reply arrives later through the handler and needs the list view in place.
        initViews();
        initListeners();
        loadUserHeader();
        requestTaskList();
    }

    private void initViews() {
        returnButton = findViewById(R.id.iv_return);
        groupNameView = findViewById(R.id.tv_group_name);
        titleView = findViewById(R.id.tv_title);
        todoView = findViewById(R.id.tv_todo);
        userPicView = findViewById(R.id.iv_user_pic);
        userNameView = findViewById(R.id.tv_user_name);
        dayCountView = findViewById(R.id.tv_daycount);
        flowerCountView = findViewById(R.id.tv_flower_count);
        followLayout = findViewById(R.id.ll_follow);
        taskPropListView = findViewById(R.id.lv_taskandprop);
        refreshLayout = findViewById(R.id.refreshLayout);
        // The task list comes from a single request with no page parameters, so there is nothing
        // further to load.
        refreshLayout.setEnableLoadmore(false);

        groupNameView.setText("我的");
        titleView.setText("任务中心");
        todoView.setVisibility(View.GONE);
        groupNameView.setVisibility(View.VISIBLE);
    }

    private void initListeners() {
        returnButton.setOnClickListener(this);
        groupNameView.setOnClickListener(this);
        followLayout.setOnClickListener(this);
    }

    private void loadUserHeader() {
        UserInfo userInfo = SettingUtil.getUserInfo(this);
        // Null fields fall back to an empty string, so the name view is blanked and the image URL
        // is just the media base rather than ending in the text null.
        String userName = userInfo.getUserName() == null ? "" : userInfo.getUserName();
        String headPic = userInfo.getHeadPicture() != null ? userInfo.getHeadPicture() : "";
        GlobalUtil.imageLoad(userPicView, "https://media.example" + headPic);
        userNameView.setText(userName);
    }

    // 网络请求
    private void requestTaskList() {
        try {
            ApiParams params = new ApiParams();
            params.addParam("token", SettingUtil.getUserInfo(this).getUserToken());
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            // The 1 passed here is the code the handler's success branch matches; code 0 is
            // handled there as a network error.
            HttpUtil.sendPostEncode(params.toJsonString(), "https://api.example/api/app/sign/userTaskList", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, R.string.data_load_error);
        }
    }

    // 主线程的handler
    private Handler handler = new Handler() {
        // Runs on the thread that created the activity, so view updates are allowed here; any
        // other message code is ignored.
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    ToastUtil.show(UserTaskAndPropActivity.this, R.string.network_error);
                    break;
                case 1:
                    LogUtil.e("TAG", message.obj.toString());
                    handleResponse(message.obj.toString());
                    break;
            }
        }
    };

    // 处理网络请求返回数据
    private void handleResponse(String json) {
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List list = params.getList() == null ? new ArrayList() : params.getList();
            // First success adopts the returned list as the backing list and attaches a new
            // adapter; later successes copy into that list and notify, keeping one adapter for the
            // activity's life.
            if (adapter == null) {
                dataList = list;
                adapter = new UserTaskAndPropAdapter(this, dataList);
                taskPropListView.setAdapter(adapter);
            } else {
                dataList.clear();
                dataList.addAll(list);
                adapter.notifyDataSetChanged();
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(UserTaskAndPropActivity.this);
            loginPopupWindow.show(refreshLayout);
        } else {
            ToastUtil.show(this, R.string.data_load_error);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
            case R.id.tv_group_name:
                finish();
                break;
            case R.id.ll_follow:
                startActivity(new Intent(this, UserTaskDetailActivity.class));
                break;
        }
    }
}
