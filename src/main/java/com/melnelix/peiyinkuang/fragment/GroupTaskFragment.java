/*
 * Shows a group's task list and lets users with permission create or delete tasks. Data is loaded
 * lazily: setUserVisibleHint asks for task info the first time the fragment becomes visible while
 * no adapter exists, and the reply arrives through messageHandler, which routes it by message code
 * to handleTaskInfoResponse or handleDeleteResponse. The info reply sets publicPermit, userIden
 * and the member count, rebuilds the adapter and decides whether the create-task bar shows.
 * Pull-to-refresh, a successful delete and an UpdateGroupTaskEvent from EventBus all send the same
 * info request again. EventBus registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.melnelix.peiyinkuang.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.event.UpdateGroupTaskEvent;
import com.melnelix.peiyinkuang.txIM.activity.GroupNewTaskActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskHistoryActivity;
import com.melnelix.peiyinkuang.txIM.adapter.TaskListAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description 群任务
 */
public class GroupTaskFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 显示提示的布局
     */
    private LinearLayout noDataLayout;
    /**
     * Sits inside noDataLayout and opens the task history screen.
     */
    private TextView noDataButton;
    /**
     * Opens the new-task screen, but only when publicPermit is "0".
     */
    private TextView newTaskButton;

    /**
     * Holds the create-task prompt; visible only while publicPermit is "0", and also used as the
     * anchor for the login popup.
     */
    private RelativeLayout bottomLayout;
    /**
     * 上下拉刷新的控件
     */
    private TwinklingRefreshLayout refreshLayout;
    private View rootView;
    private ListView taskListView;
    /**
     * Null until the first successful info reply that arrives with an activity attached; that null
     * state is what makes setUserVisibleHint load and makes update events be ignored.
     */
    private TaskListAdapter taskAdapter;
    private String groupId, groupName;
    /**
     * Rows from the last successful info reply; task clicks index into it by adapter position.
     */
    private List<Map<String, Object>> taskList;
    /**
     * Member count from the server as text, or 未知 when the reply omits it; passed on to the
     * adapter and to the history screen.
     */
    private String groupUserCount;
    /**
     * The message codes match the what values passed to HttpUtil: 0 is a network error, 1 is the
     * task info reply and 2 is the delete reply. refreshLayout.finishRefreshing() runs for every code, including
     * failures.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout != null) refreshLayout.finishRefreshing();
            switch (msg.what) {
                case 0:
                    ToastUtil.show(getActivity(), R.string.network_error);
                    break;
                case 1:
                    handleTaskInfoResponse(msg.obj.toString());
                    break;
                case 2:
                    handleDeleteResponse(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * 发任务的权限，"0"时可新建和删除任务
     */
    private String publicPermit = "1";
    /**
     * 当前用户的身份
     */
    private String userIden = "1";

    /**
     * Builds the intent for the task history screen, with the member count sent under the key
     * allCount; used both by the adapter's history link and by the empty-state button.
     */
    public static Intent createHistoryIntent(Context context, String groupId, String groupName, String publicPermit, String allCount, String userIden) {
        Intent intent = new Intent(context, GroupTaskHistoryActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("publicPermit", publicPermit);
        intent.putExtra("allCount", allCount);
        intent.putExtra("userIden", userIden);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, so the subscription outlives each view created in
        // between.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh view is inflated on every call, with no parent, so all view fields are rebound
        // each time.
        rootView = View.inflate(getActivity(), R.layout.fragment_group_task, null);
        bindViews(rootView);
        // Arguments are read here, before any request can use groupId.
        readArguments();
        bindListeners();
        return rootView;
    }

    /**
     * 获取群的任务信息
     */
    private void requestTaskInfo() {
        try {
            ApiParams map = new ApiParams();
            map.put("token", SettingUtil.getUserToken());
            map.put("groupId", groupId);
            map.put("currentTime", System.currentTimeMillis());
            // The reply is delivered to messageHandler as code 1; an exception while building or
            // sending is only logged.
            HttpUtil.sendPostEncodeAndResultDecode(map.build(), "https://api.app.example/api/app/v1/groupTask/groupTaskInfo", messageHandler, 1, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTask(String taskId) {
        try {
            ApiParams map = new ApiParams();
            map.put("token", SettingUtil.getUserInfo(getActivity()).getUserToken());
            map.put("groupId", groupId);
            map.put("taskId", taskId);
            map.put("currentTime", System.currentTimeMillis());
            // The reply is delivered to messageHandler as code 2.
            HttpUtil.sendPostEncode(map.build(), "https://api.app.example/api/app/v1/groupTask/deleteGroupTask", messageHandler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleTaskInfoResponse(String s) {
        ApiParams map = new ApiParams(s);
        // Any status other than success, including a missing one, shows the error toast and the
        // empty state.
        if (ApiParams.SUCCESS_STATUS.equals(map.getStatus())) {
            taskList = map.getDataList();
            // Missing fields fall back to defaults: count 未知, and "1" for both permit and
            // identity, so a reply without publicPermit leaves the user unable to create or
            // delete.
            groupUserCount = map.get("groupUserCount") == null ? "未知" : map.get("groupUserCount").toString();
            publicPermit = map.get("publicPermit") == null ? "1" : map.get("publicPermit").toString();
            userIden = map.get("userIden") == null ? "1" : map.get("userIden").toString();
            // A null or empty list shows the empty-state layout; the adapter is still rebuilt
            // below.
            if (taskList == null || taskList.size() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
                taskListView.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.GONE);
                taskListView.setVisibility(View.VISIBLE);
            }
            // The adapter is replaced on every successful reply rather than updated, and only
            // while an activity is attached.
            if (getActivity() != null) setupAdapter();

            // Example: publicPermit "0" shows the bottom bar with the owner prompt; "1", "2" or
            // any other value hides it.
            if (publicPermit.equals("0")) {
                TextView text = rootView.findViewById(R.id.tv_name);
                text.setText("群主，发个配音任务呗～");
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        } else {
            ToastUtil.show(getActivity(), R.string.data_load_error);
            noDataLayout.setVisibility(View.VISIBLE);
            taskListView.setVisibility(View.GONE);
        }
    }

    private void handleDeleteResponse(String s) {
        ApiParams map = new ApiParams(s);
        // A successful delete reloads the whole list through requestTaskInfo, whose reply rebuilds
        // the adapter.
        if (ApiParams.SUCCESS_STATUS.equals(map.getStatus())) {
            ToastUtil.show(getActivity(), "删除任务成功！");
            requestTaskInfo();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(map.getStatus())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(bottomLayout);
            //重新登录
        } else {
            ToastUtil.show(getActivity(), "删除失败，请稍后重试！");
        }
    }

    /**
     * 读取传递的参数
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        // Without arguments groupId and groupName stay null; with arguments a missing key becomes
        // an empty string.
        if (arguments == null) {
            return;
        }
        groupId = arguments.getString("groupId") == null ? "" : arguments.getString("groupId");
        groupName = arguments.getString("groupName") == null ? "" : arguments.getString("groupName");
    }

    /**
     * Load-more is turned off, so only pull-down refresh is offered, and it repeats the info
     * request.
     */
    private void bindListeners() {
        //新建群任务
        newTaskButton.setOnClickListener(this);
        //暂无数据时候的点击事件
        noDataButton.setOnClickListener(this);
        //设置自动加载更多为false
        refreshLayout.setEnableLoadmore(false);
        //设置下拉刷新
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                try {
                    requestTaskInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Stops the spinner if starting the request throws, since no handler message
                    // would then arrive to stop it.
                    refreshLayout.finishRefreshing();
                }
            }
        });
    }

    /**
     * Builds a new adapter over the current taskList and wires its two callbacks: task clicks lead
     * to deletion, the history link to the history screen.
     */
    private void setupAdapter() {
        taskAdapter = new TaskListAdapter(getActivity(), taskList, groupUserCount, groupId, groupName, userIden);
        taskListView.setAdapter(taskAdapter);
        taskAdapter.setOnTaskClickListener(new TaskListAdapter.OnTaskClickListener() {
            @Override
            public void onTaskClick(int position) {
                // A row without taskId gives an empty id, which is reported with a toast instead
                // of asking to delete.
                String taskId = taskList.get(position).containsKey("taskId") ? taskList.get(position).get("taskId").toString() : "";
                // Only publicPermit "0" may delete; any other value gets a toast.
                if (publicPermit.equals("0")) {
                    if (TextUtils.isEmpty(taskId)) {
                        ToastUtil.show(getActivity(), "获取该任务信息失败~");
                    } else showConfirmDialog("", "确定删除该任务?", "取消", "删除", taskId);
                } else
                    ToastUtil.show(getActivity(), "群主才可以删除任务喔~");
            }
        });
        taskAdapter.setOnHistoryClickListener(new TaskListAdapter.OnHistoryClickListener() {
            @Override
            public void onHistoryClick() {
                Intent intent = createHistoryIntent(getActivity(), groupId, groupName, publicPermit, groupUserCount, userIden);
                startActivity(intent);
            }
        });
    }

    private void bindViews(View view) {
        newTaskButton = view.findViewById(R.id.tv_new_task);
        bottomLayout = view.findViewById(R.id.rl_bottom);
        taskListView = view.findViewById(R.id.lv_taskPullToRefresh);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        noDataLayout = view.findViewById(R.id.ll_no_data);
        noDataButton = view.findViewById(R.id.tv_no_data_click);
    }

    @Override
    public void onClick(View v) {
        // tv_new_task checks permission before opening the new-task screen; tv_no_data_click opens
        // the history screen once an activity and a non-empty publicPermit exist.
        switch (v.getId()) {
            case R.id.tv_new_task:
                if (publicPermit.equals("0")) {
                    Intent intent = new Intent(getActivity(), GroupNewTaskActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    startActivity(intent);
                } else
                    ToastUtil.show(getActivity(), "目前没有权限发任务喔~");
                break;
            case R.id.tv_no_data_click:
                if (getActivity() == null) return;
                if (TextUtils.isEmpty(publicPermit)) return;
                Intent intent = createHistoryIntent(getActivity(), groupId, groupName, publicPermit, groupUserCount, userIden);
                getActivity().startActivity(intent);
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Loads only while no adapter exists: the first time the page becomes visible, and again
        // after any reply that did not build one; once an adapter exists, becoming visible again
        // does not reload.
        if (isVisibleToUser && taskAdapter == null) {
            requestTaskInfo();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Only the positive click is handled: it dismisses the dialog, then sends the delete for the
     * captured taskId.
     */
    private void showConfirmDialog(String title, String message, String negative, String positive, String taskId) {
        GeneralUtils.showToastDialog(getActivity(), title, message, negative, positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteTask(taskId);
            }
        });
    }

    /**
     * 更新任务列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateGroupTaskEvent(UpdateGroupTaskEvent event) {
        // Ignored until the first list has been shown, so the initial load stays with
        // setUserVisibleHint.
        if (taskAdapter != null)
            requestTaskInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
