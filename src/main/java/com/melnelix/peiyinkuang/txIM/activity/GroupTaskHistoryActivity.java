/*
 * Shows a group's expired tasks as a paged list with pull-to-refresh and load-more, and lets a
 * member whose publicPermit is "1" delete one. onCreate reads the intent extras, builds the views
 * and requests page 1. Every network reply comes back to the handler, whose message code marks it
 * as a refresh (1), a further page (2), a delete (3) or a failure. The pageIndex field, hasMore,
 * taskList and adapter are shared across these callbacks, and handleListResult reads pageIndex to
 * choose between replacing and appending rows, so pageIndex must be set before each request is
 * sent.
 */
package com.melnelix.peiyinkuang.txIM.activity;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.txIM.adapter.TaskHistoryAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.TaskListAdapter;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;
import java.util.Map;

/**
 * 历史任务展示页面
 */
public class GroupTaskHistoryActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;//刷新布局
    private PageLoadingView loadingView;
    private TaskHistoryAdapter adapter;
    /**
     * Rows backing the adapter: the list object from the first non-empty page, later cleared or
     * appended in place so the adapter keeps the same reference.
     */
    private List<Map<String, Object>> taskList;
    /**
     * Page last requested, starting at 1; load-more increments it before sending, while refresh
     * and a successful delete reset it to 1.
     */
    private int pageIndex = 1;//当前页
    /**
     * Set from whether the last non-empty page was full (8 rows); it gates load-more.
     */
    private boolean hasMore = true;//是否还有更多数据

    /**
     * Passed unchanged to TaskHistoryAdapter and not otherwise read here.
     */
    private String allCount;//任务总数
    private String groupId;//群聊id
    private String groupName;//群聊名称
    private String userIden;//群内身份类型
    /**
     * Only the value "1" opens the delete confirmation; any other value shows a toast instead.
     */
    private String publicPermit;//公开许可

    /**
     * Receives the codes given to HttpUtil by loadTasks (1 or 2) and deleteTask (3), plus 4,
     * posted locally to end both spinners. Each list or error branch closes the spinner it started
     * so the refresh layout does not stay stuck.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://网络错误
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(GroupTaskHistoryActivity.this, R.string.network_error);
                    break;
                case 1://历史任务列表下拉刷新
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    //处理任务列表数据
                    handleListResult(msg.obj.toString());
                    break;
                case 2://历史任务列表上拉加载
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    //处理任务列表数据
                    handleListResult(msg.obj.toString());
                    break;
                case 3://删除任务
                    handleDeleteResult(msg.obj.toString());
                    break;
                case 4://结束加载状态
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Passes the failure code carried in arg1 to NetRequestFailManager together
                    // with the page loading view.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_task_history);
        // Extras are read before initViews and the first load because groupId goes into every
        // request.
        readIntentExtras();
        initViews();
        setupListeners();

        // Page 1 routes the reply to code 1, and because no adapter exists yet, handleListResult
        // creates it.
        loadTasks(1);//加载历史任务
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                try {
                    // Reset before loading so handleListResult, which reads this field, replaces
                    // rows instead of appending.
                    pageIndex = 1;
                    loadTasks(pageIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshLayout.finishRefreshing();
                }
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // hasMore is false when the last page had fewer than 8 rows, so no request is sent
                // and message 4 only closes the load-more spinner.
                if (hasMore) {
                    try {
                        // Incremented first: for example, after page 1 this requests page 2, whose
                        // reply arrives as code 2 and is appended to taskList.
                        pageIndex += 1;
                        loadTasks(pageIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    handler.sendEmptyMessage(4);
                    ToastUtil.show(GroupTaskHistoryActivity.this, "没有更多历史任务了~");
                }
            }
        });
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                // Retry from the loading view requests the first page again.
                loadTasks(1);
            }
        });
    }

    //接收传过来的参数
    private void readIntentExtras() {
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        groupName = intent.getStringExtra("groupName");
        userIden = intent.getStringExtra("userIden");
        publicPermit = intent.getStringExtra("publicPermit");
        allCount = intent.getStringExtra("allCount");
    }

    private void initViews() {
        // A full-page loading overlay is placed in fl_parent; hideLoadingView later removes it and
        // sets this field to null.
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        ((FrameLayout)findViewById(R.id.fl_parent)).addView(loadingView);

        listView = (ListView) findViewById(R.id.lv_taskHistoryPullToRefresh);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);

        TextView titleTv = (TextView) findViewById(R.id.titleTt);
        RelativeLayout helpButton = findViewById(R.id.rl_btn);
        // The help icon is added in code; tapping rl_btn opens the explanation dialog in onClick.
        ImageView img = new ImageView(this);
        img.setImageResource(R.mipmap.icon_query_big);
        helpButton.addView(img);
        helpButton.setOnClickListener(this);
        titleTv.setText("历史任务");
    }

    /**
     * 加载历史任务
     */
    private void loadTasks(int pageIndex) {
        try {
            ApiParams params = new ApiParams();
            params.putValue("token", SettingUtil.getUserToken());
            params.putValue("groupId", groupId);
            params.putValue("currentTime", System.currentTimeMillis());
            params.putPageParam("pageno", pageIndex);
            // Page size 8 must match the check in handleListResult, which treats any shorter page
            // as the last one.
            params.putPageParam("pagerows", 8);
            // The argument shadows the field. Page 1 replies as code 1 with the extra true flag,
            // and later pages reply as code 2.
            if (pageIndex < 2) {
                HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/groupTask/expiredGroupTaskList", handler, 1, true, getRequestTag());
            } else {
                HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/groupTask/expiredGroupTaskList", handler, 2, getRequestTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求 删除任务接口
     */
    private void deleteTask(String taskId) {
        try {
            ApiParams params = new ApiParams();
            // The token here comes from the stored user info object; the reply is handled as code
            // 3.
            params.putValue("token", SettingUtil.getUserInfo(this).getUserToken());
            params.putValue("groupId", groupId);
            params.putValue("taskId",taskId);
            params.putValue("currentTime", System.currentTimeMillis());

            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/groupTask/deleteGroupTask", handler, 3, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理历史任务列表结果
     */
    private void handleListResult(String data) {
        // An empty page disables load-more and shows the no-content view. On page 1 it also
        // clears the rows shown before.
        ApiParams params = new ApiParams(data);
        // Only the success status reads the list. The permission-error status prompts a login, and
        // any other status shows a load error and closes both spinners.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> tasks = params.getList();
            if (tasks != null && tasks.size() != 0) {
                //有消息则隐藏无数据界面
                hideLoadingView();
                // The adapter is created once, on the first non-empty page. Its click listener
                // reads taskList at click time, so later in-place changes are seen.
                if (adapter == null) {
                    taskList = tasks;

                    adapter = new TaskHistoryAdapter(this, taskList,allCount,groupId,groupName,userIden);
                    listView.setAdapter(adapter);

                    adapter.setOnTaskClickListener(new TaskListAdapter.OnTaskClickListener() {
                        @Override
                        public void onTaskClick(int position) {
                            // A row without a taskId key yields an empty id, which stops the
                            // delete with a toast.
                            String taskId = taskList.get(position).containsKey("taskId") ? taskList.get(position).get("taskId").toString() : "";
                            if (publicPermit.equals("1")){
                                if (TextUtils.isEmpty(taskId)) {
                                    ToastUtil.show(GroupTaskHistoryActivity.this, "获取该任务信息失败~");
                                    return;
                                }
                                showConfirmDialog("", "确定删除该任务?", "删除", "取消", taskId);
                            }else {
                                ToastUtil.show(GroupTaskHistoryActivity.this, "群主才可以删除任务喔~");
                            }
                        }
                    });
                    if (taskList.size() == 0) {
                        ToastUtil.show(this, "本群还没有历史任务~");
                    }
                } else {
                    // Reads the field, not the request argument: page 1 (after a refresh or
                    // delete) replaces all rows, and any other page appends.
                    if (pageIndex == 1) {
                        taskList.clear();
                        taskList.addAll(tasks);
                    } else {
                        taskList.addAll(tasks);
                    }
                    adapter.notifyDataSetChanged();
                }
                // A full page may have a successor: 8 rows keeps load-more and auto load on, while
                // 5 rows turns both off.
                hasMore = tasks.size() >= 8;
                refreshLayout.setEnableLoadmore(hasMore);
                refreshLayout.setAutoLoadMore(hasMore);
            }else {
                //如果没有则显示无数据内容
                if (pageIndex == 1 && taskList != null) {
                    // Old rows are cleared only once an adapter exists. The earlier non-empty page
                    // removed the overlay, so a new one is added to carry the no-content message.
                    taskList.clear();
                    adapter.notifyDataSetChanged();
                    if (loadingView == null) {
                        loadingView = new PageLoadingView(this);
                        ((FrameLayout)findViewById(R.id.fl_parent)).addView(loadingView);
                    }
                }
                // On the very first load the original overlay is still present and switches to its
                // no-content view.
                if (loadingView != null)
                    loadingView.showNoContentView(true, -1, "没有历史任务~");

                hasMore = false;
                refreshLayout.setEnableLoadmore(hasMore);
                refreshLayout.setAutoLoadMore(false);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, R.string.user_permission_error);
            // The login popup is anchored to the list view.
            new LoginPopupWindow(this).show(listView);
            hideLoadingView();
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            hideLoadingView();
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
        }

    }

    /**
     * Stops, hides and detaches the overlay, then nulls the field so handleListResult can tell it
     * is gone and add a fresh one.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }
    /**
     * 处理删除任务结果
     */
    private void handleDeleteResult(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(this, "删除任务成功！");
            // Resetting to page 1 makes the reload replace the rows, so the deleted task drops out
            // of the list.
            pageIndex = 1;
            loadTasks(pageIndex);
        } else {
            ToastUtil.show(this, "删除失败，请稍后重试！");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn:
                MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(this);
                builder.setMessage("在历史任务内提交配音不算完成任务，也不会更新到任务进度。");
                builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setColorId(R.color.mainPink);
                builder.create().show();
                break;
        }
    }
    //弹窗确认是否删除
    private void showConfirmDialog(String title,String msg,String enterText,String cancelText,String taskId){
        DoubleChoiceDialog.Builder  builder = new DoubleChoiceDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(enterText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletion is sent only from the positive button, using the taskId captured from
                // the tapped row.
                deleteTask(taskId);
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //权限返回调用
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 333 is the one handled here. Only the first grant result is checked,
            // and a denial offers a jump to system settings.
            case 333: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    ToastUtil.show(this, "授权成功~");
                } else {
                    showPermissionDialog(getResources().getString(R.string.recording_without_permission));

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //权限dialog提示弹窗
    private void showPermissionDialog(String tips) {
        // Not cancelable, so the user must pick either settings or cancel.
        new DoubleChoiceDialog.Builder(this).setIsCancelable(false).setMessage(tips)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.jumpToSetting(GroupTaskHistoryActivity.this);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

}
