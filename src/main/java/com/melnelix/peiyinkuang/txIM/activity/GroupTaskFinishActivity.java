/*
 * Shows how far a group dubbing task has got and lets the user act on it. onCreate reads the
 * bundle built by createIntent and looks up the views. bindTaskInfo then fills the top section
 * from the parsed TaskItemInfo, wires the action button and the cover, and requests per-member
 * progress. The POST reply arrives on messageHandler as message 1, or 0 for a network error.
 * onDubInfoLoaded then builds the finished list inside a header view placed above the not-finished
 * RecyclerView. finishedList is shared by that callback, the item click handler and the "all"
 * link, which hands it as JSON to GroupTaskAllFinishActivity.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupTaskFinishAdapter;
import com.melnelix.peiyinkuang.txIM.adapter.GroupTaskNotFinishAdapter;
import com.melnelix.peiyinkuang.txIM.model.TaskItemInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.NotScrollListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务完成度页
 */
public class GroupTaskFinishActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private TextView taskStateView;//任务情况文本(去完成情况)
    private TextView workStateView;//作品状态
    private SelectableRoundedImageView coverImage;//视频封面
    private TextView groupNameView;//群聊名称
    private TextView titleView;//顶部标题任务完成度一直显示
    private TextView todoView;
    private TextView finishCountView;//任务进度0/1
    private TextView videoNameView;//任务名称
    private RecyclerView notFinishRecyclerView;//未完成的
    /**
     * Inflated on its own and attached as the header of the not-finished adapter, so the finished
     * list and both count titles scroll together with the not-finished rows.
     */
    private View headerView;
    private TextView finishedCountView;//已完成总数
    private TextView finishAllView;//已完成 -> 全部标题
    private NotScrollListView finishedListView;//已完成的 gv
    private TextView notFinishCountView;//未完成 标题
    private ImageView returnButton;
    private TextView remindView;

    private String groupId;//群id
    private String groupName;//群聊名称
    private String coverPath;//封面
    private String videoName;
    /**
     * Read from the bundle, with "4" used when the key is absent.
     */
    private String createUserIden;
    private String allCount;
    private String matchId;
    private TaskItemInfo taskInfo;
    /**
     * Filled from the same "groupId" key as groupId and passed to DubActivity under "tag".
     */
    private String groupTag;

    /**
     * Dubs already made for this task, never null once bindTaskInfo has run. Empty means the
     * button offers dubbing; non-empty means choosing among existing works.
     */
    private ArrayList dubList;

    private GroupTaskNotFinishAdapter notFinishAdapter;//未完成的
    private GroupTaskFinishAdapter finishedAdapter;//已完成的
    /**
     * Stays null until the progress reply is handled. The list has no items and the "all" link has
     * no listener before then, so neither click path can read it early.
     */
    private List<Map<String, Object>> finishedList;


    /**
     * Created on the activity's main thread, so replies are handled on the UI thread. Message 1
     * carries the raw reply text, which is the code loadDubInfo registers, and message 0 shows the
     * network error toast.
     */
    private android.os.Handler messageHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(GroupTaskFinishActivity.this, R.string.network_error);
                    break;
                case 1:
                    onDubInfoLoaded(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_task_finish);
        // Must run before initViews and bindTaskInfo, which read groupName, taskInfo and the ids
        // it sets.
        parseArguments();
        initViews();
        setListeners();
        bindTaskInfo();
    }

    private void initViews() {
        returnButton = findViewById(R.id.iv_return);
        groupNameView = findViewById(R.id.tv_group_name);
        titleView = findViewById(R.id.tv_title);
        todoView = findViewById(R.id.tv_todo);
        coverImage = findViewById(R.id.iv_pic);
        workStateView = findViewById(R.id.tv_work_state);
        taskStateView = findViewById(R.id.tv_task_state);
        finishCountView = findViewById(R.id.tv_task_finish_count);
        videoNameView = findViewById(R.id.tv_video_name);
        notFinishRecyclerView = findViewById(R.id.rcv);
        // The header is not part of the activity layout, so its children are found on headerView
        // itself.
        headerView = View.inflate(this, R.layout.item_finish_task_header, null);
        finishedCountView = headerView.findViewById(R.id.tv_finish_count);
        finishAllView = headerView.findViewById(R.id.tv_finish_all);
        remindView = headerView.findViewById(R.id.tv_remind);
        finishedListView = headerView.findViewById(R.id.gv_task_finish);
        notFinishCountView = headerView.findViewById(R.id.tv_not_finish_count);
        todoView.setVisibility(View.GONE);
        groupNameView.setText(TextUtils.isEmpty(groupName) ? "" : groupName);
        titleView.setText("任务完成度");
        // The cover width is 94 dp converted by DensityUtil, scaled by 1.8 and truncated; for
        // example, 188 px becomes 338.
        LayoutUtils.setLayoutWidth(coverImage, (int) (DensityUtil.dip2px(this, 94) * 1.8));
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        returnButton.setOnClickListener(this);
        groupNameView.setOnClickListener(this);
        finishedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A missing dubId gives an empty string and the click does nothing; otherwise the
                // value's text opens that dub's detail page.
                String dubId = (finishedList.get(position).get("dubId") == null && finishedList.get(position).get("dubId") == null)
                        ? "" : finishedList.get(position).get("dubId").toString();
                if (!TextUtils.isEmpty(dubId)) {
                    startActivity(UserDubVideoDetailActivity.newIntent(GroupTaskFinishActivity.this, dubId));
                }

            }
        });
    }

    /**
     * 获取参数
     */
    private void parseArguments() {
        Bundle bundle = getIntent().getBundleExtra("data");
        // The bundle comes from createIntent's "data" extra, and inside it the task itself arrives
        // as JSON under another "data" key.
        String dataJson = bundle.getString("data");
        groupTag = bundle.getString("groupId");
        coverPath = bundle.getString("cover_path");
        groupId = bundle.getString("groupId");
        groupName = bundle.getString("groupName");
        matchId = bundle.getString("matchId");
        allCount = bundle.getString("allCount");
        videoName = bundle.getString("videoName");
        createUserIden = bundle.containsKey("createUserIden") ? bundle.getString("createUserIden") : "4";
        // Without task JSON, taskInfo stays null and bindTaskInfo returns at once. The button, the
        // cover listener and the progress request are then never set up.
        if (!TextUtils.isEmpty(dataJson)) {
            taskInfo = new Gson().fromJson(dataJson, TaskItemInfo.class);
        }
    }

    /**
     * 赋值
     */
    private void bindTaskInfo() {
        if (taskInfo == null) {
            return;
        }
        // Each value takes the camelCase getter first, then the snake_case one, then a default.
        // For example, a null videoId with video_id "12" gives "12", and both null gives "", which
        // later blocks the dub button.
        String videoId = taskInfo.getVideoId() == null ? (taskInfo.getVideo_id() == null ? "" : taskInfo.getVideo_id()) : taskInfo.getVideoId();
        Integer completeStatus = (taskInfo.getCompleteStatus() == null) ? ((taskInfo.getComplete_state() == null) ? 0 : taskInfo.getComplete_state()) : taskInfo.getCompleteStatus();
        Integer completeCount = (taskInfo.getCompleteCount() == null) ? ((taskInfo.getComplete_count() == null) ? 0 : taskInfo.getComplete_count()) : taskInfo.getCompleteCount();//已完成作品数
        String videoPath = taskInfo.getVideoPath();
        dubList = (taskInfo.getDubList() == null) ? new ArrayList() : taskInfo.getDubList();

        // Any positive status counts as complete: the button is greyed out, relabelled and
        // disabled.
        if (completeStatus > 0) {
            //任务完成
            taskStateView.setBackgroundResource(R.drawable.switch_no_check_bg);
            taskStateView.setTextColor(getResources().getColor(R.color.gray_cf));
            taskStateView.setText("已完成");
            taskStateView.setEnabled(false);
        } else {
            taskStateView.setBackgroundResource(R.drawable.selector_btn_blue);
            taskStateView.setTextColor(getResources().getColor(R.color.white));
            taskStateView.setEnabled(true);
            // With no dubs yet the label reads "go dub"; otherwise it reads "go finish", which
            // leads to choosing a work.
            if (dubList.size() == 0) {
                taskStateView.setText("去配音");
            } else {
                taskStateView.setText("去完成");
            }
        }
        // The work-state label appears only when at least one dub exists.
        if (dubList.size() == 0) {
            workStateView.setVisibility(View.GONE);
        } else {
            workStateView.setVisibility(View.VISIBLE);
        }
        //2、封面
        GlobalUtil.imageLoad(coverImage, "https://media.service.example" + coverPath, false);
        //3、视频名称
        videoNameView.setText(videoName);
        //5、任务进度
        finishCountView.setText("任务进度 " + completeCount + "/" + allCount);
        taskStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing once the task is complete.
                if (completeStatus <= 0) {
                    if (dubList.size() == 0) {
                        // An empty video id leaves nothing to dub, so the click is ignored.
                        if (!"".equals(videoId)) {
                            // Dubbing needs recording permission. If it is already granted,
                            // DubActivity opens directly; otherwise it is requested, and a denial
                            // shows a dialog whose confirm button opens the app settings.
                            if (PermissionUtils.isGranted("android.permission.RECORD_AUDIO")) {
                                startDubActivity(videoId);
                            } else {
                                PermissionUtils
                                        .permission("android.permission.RECORD_AUDIO")
                                        .callback(new PermissionUtils.SimpleCallback() {
                                            @Override
                                            public void onGranted() {
                                                startDubActivity(videoId);
                                            }

                                            @Override
                                            public void onDenied() {
                                                String title = "";
                                                String message = GeneralUtils.getString(R.string.recording_without_permission);
                                                String cancel = "取消";
                                                String go = "去设置";
                                                GeneralUtils.showToastDialog(
                                                        GroupTaskFinishActivity.this,
                                                        title,
                                                        message,
                                                        cancel,
                                                        go,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                PermissionUtils.jumpToSetting(GroupTaskFinishActivity.this);
                                                            }
                                                        }
                                                );
                                            }
                                        }).request();
                            }
                        }
                    } else {
                        //去完成
                        startActivity(GroupTaskSelectWorkActivity.createIntent(GroupTaskFinishActivity.this, groupId, groupName, matchId, coverPath, dubList, videoId, videoName));
                    }
                }
            }
        });
        // Progress is requested only when both ids are present. Otherwise both lists stay unbuilt
        // and finishedList remains null.
        if (groupId != null && matchId != null)
            loadDubInfo(1);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(videoPath)) {
                    // String.replace drops every "/Video", so "a/Video/b.mp4" becomes "a/b.mp4"
                    // before it is played as a network video.
                    String videoUrl = videoPath.replace("/Video", "");
                    startActivity(MediaPlayerActivity.createIntent(GroupTaskFinishActivity.this,
                            videoUrl,
                            "NETWORK_VIDEO", -1));
                }
            }
        });
    }

    /**
     * Packs the ids DubActivity needs into a bundle, using groupTag as the "tag" value.
     */
    private void startDubActivity(String videoId) {
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("groupId", groupId);
        bundle.putString("matchId", matchId);
        bundle.putString("tag", groupTag);
        startActivity(DubActivity.createIntent(this, bundle));
    }

    /**
     * Handles the progress reply. A non-success status shows a toast and leaves both lists and
     * counts unbuilt.
     */
    private void onDubInfoLoaded(String json) {
        ApiParams result = new ApiParams(json);
        if (!ApiParams.SUCCESS_STATUS.equals(result.getStatus())) {
            ToastUtil.show(this, "获取任务进度详情数据失败~");
            return;
        }

        // Finished entries come from the reply's list and unfinished members from "userList". A
        // missing field becomes an empty list, so the size calls below cannot hit null.
        finishedList = result.getList() == null ? new ArrayList<Map<String, Object>>() : result.getList();
        List<Map<String, Object>> notFinishList = result.get("userList") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) result.get("userList");
        finishedAdapter = new GroupTaskFinishAdapter(this, finishedList);
        finishedListView.setAdapter(finishedAdapter);
        notFinishAdapter = new GroupTaskNotFinishAdapter(this, notFinishList);
        // The header holding the finished list is handed to the not-finished adapter, which places
        // it above the member rows.
        notFinishAdapter.setHeader(headerView);
        notFinishRecyclerView.setHasFixedSize(true);
        notFinishRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        notFinishRecyclerView.setAdapter(notFinishAdapter);
        finishedCountView.setText("已完成（" + (finishedList == null ? "--" : finishedList.size() + "") + "）");
        notFinishCountView.setText("未完成（" + (notFinishList == null ? "--" : notFinishList.size() + "") + "）");
        // The "all" link appears and gets its listener only when more than five entries are
        // finished. For example, six shows it, while five leaves it as the layout set it.
        if (finishedList.size() > 5) {
            finishAllView.setVisibility(View.VISIBLE);
            finishAllView.setOnClickListener(this);
        }

        // The reminder is hidden when every member has finished.
        if (notFinishList.isEmpty()) {
            remindView.setVisibility(View.GONE);
        }

    }


    /**
     * parseArguments reads this bundle back from the "data" extra, so callers must supply a bundle
     * holding the keys it reads.
     */
    public static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, GroupTaskFinishActivity.class);
        intent.putExtra("data", bundle);
        return intent;
    }

    /**
     * 请求任务详情
     */
    private void loadDubInfo(int pageno) {
        // Always asks for page 1 with 15 rows. An exception while building the request is only
        // printed, and the screen then keeps its lists unbuilt.
        try {
            ApiParams params = new ApiParams();
            params.putPageParam("pageno", pageno);
            params.putPageParam("pagerows", 15);
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            params.put("groupId", groupId);
            params.put("matchId", matchId);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // The decoded reply is posted to messageHandler as message 1.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    "https://api.service.example/api/app/v1/groupTask/groupDubTaskInfo",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the return arrow and the group name close the screen.
            case R.id.iv_return:
            case R.id.tv_group_name:
                finish();
                break;
            case R.id.tv_finish_all:
                // Serialises finishedList to JSON with the same list-of-maps type that
                // GroupTaskAllFinishActivity uses to parse it back.
                GroupTaskAllFinishActivity.start(GroupTaskFinishActivity.this, new Gson().toJson(finishedList, new TypeToken<List<Map<String, Object>>>() {
                }.getType()));
        }
    }
}
