/*
 * Lets the user split a video into timed lines, give each line a role and text, and then upload
 * the cover and video and submit the role and line data. The video path comes from the
 * MaterialEntity in the launching intent. Once the player is prepared, the duration drives frame
 * extraction, and a background thread posts each thumbnail to messageHandler for the horizontal
 * frame strip. The custom timeline reports scroll percentages, which seek the player and rebuild a
 * 100 ms time list behind the begin and end pickers; add and edit turn the picker choices into
 * MaterialSubtitleInfo items kept sorted by begin time. Shared state ties the parts together:
 * duration, mPercent, the play window mLeftTime/mRightTime, and scrollEnabled, which locks list
 * scrolling during playback. Upload runs as cover pick (request 200), confirm dialog, progress
 * dialog, location check, file upload, submitElement POST, and then a handler message with what 1
 * that reaches onUploadResponse.
 */
package com.melnelix.peiyinkuang.material.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseBlackStatusActivity;
import com.melnelix.peiyinkuang.base.event.ActivityFinishEvent;
import com.melnelix.peiyinkuang.base.event.TimbreSelectFinishEvent;
import com.melnelix.peiyinkuang.base.event.TimbreUpdateEvent;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.base.model.VideoEditInfo;
import com.melnelix.peiyinkuang.material.adapter.ImageListAdapter2;
import com.melnelix.peiyinkuang.material.model.MaterialEntity;
import com.melnelix.peiyinkuang.material.model.MaterialLabelInfo;
import com.melnelix.peiyinkuang.material.model.MaterialRoleInfo;
import com.melnelix.peiyinkuang.material.model.MaterialSubtitleInfo;
import com.melnelix.peiyinkuang.utils.AndroidMediaPlayerUtil;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.EventBusUtils;
import com.melnelix.peiyinkuang.utils.ExtractFrameWorkThread;
import com.melnelix.peiyinkuang.utils.FileUploadManager;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MyLocationManager;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.view.customView.CustomScrollView;
import com.melnelix.peiyinkuang.view.customView.CustomTagNewView;
import com.melnelix.peiyinkuang.view.customView.PickerView;
import com.melnelix.peiyinkuang.view.dialog.BaseUpLoadProgressDialog;
import com.melnelix.peiyinkuang.view.dialog.CommentShowDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.dialog.MaterialRoleEdtDialog;
import com.melnelix.peiyinkuang.view.popupWind.MaterialCoverSelectPopupWind;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 逐句添加角色和台词
 */
@TypeMarker
public class MaterialSubtitleRoleEditActivity extends BaseBlackStatusActivity implements View.OnClickListener {

    private ImageView returnButton;
    private TextView prevButton;
    private TextView actionButton;
    private TextView titleView;

    private RelativeLayout headLayout;
    private SurfaceView surfaceView;
    private ImageView playButton;
    private FrameLayout videoContainer;
    private TextView currentTimeView;
    private TextView durationView;

    /**
     * Horizontal strip of extracted thumbnails; the timeline listener scrolls it by the same pixel
     * delta as the timeline, so the two stay aligned.
     */
    private RecyclerView frameListView;
    /**
     * Custom timeline that reports percentages, cut state and boundaries; getCurrId gives the id
     * of the line being edited, and -1 means none is set.
     */
    private CustomScrollView timelineScrollView;
    private NestedScrollView contentScrollView;

    private TextView addSubtitleButton;
    private LinearLayout editPanel;
    private LinearLayout subtitleRolePanel;
    private ImageView cutLeftHandle;
    private ImageView cutRightHandle;
    private TextView leftOkButton;
    private TextView rightOkButton;

    private TextView addRoleButton;
    private EditText subtitleEdit;
    private View subtitleListContainer;
    private View roleEditContainer;

    private RecyclerView subtitleListView;
    private View editButton;
    private View deleteSubtitleButton;

    private PickerView rolePicker;
    private PickerView beginTimePicker;
    private PickerView endTimePicker;

    /**
     * Read from the intent in onCreate; supplies the video path plus the name, description and
     * labels sent in submitElement.
     */
    private MaterialEntity materialEntity;

    private String videoPath;

    /**
     * Both player references are null-checked before use; releasePlayer clears playerUtil, which
     * makes later setPlaying and progress calls return early.
     */
    private AndroidMediaPlayerUtil playerUtil;
    private MediaPlayer mediaPlayer;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Grows by one path per frame message (what 99); its data list is also handed to the cover
     * popup as candidate covers.
     */
    private ImageListAdapter2 mImgAdapter;
    private MaterialSubtitleRcvAdapter mSubtitleRcvAdapter;

    private LinearLayoutManager mRcvLayoutManager;
    private LinearLayoutManager mRcvSubLayoutManager;

    /**
     * mLeftTime and mRightTime bound playback in milliseconds; the timer task pauses once the
     * position leaves [mLeftTime - 2000, mRightTime). List mode resets them to 0 and duration.
     */
    private long mLeftTime; //左安全区域
    private long mRightTime; //右安全区域
    /**
     * Video length in ms from MediaPlayer.getDuration, set in loadDuration; every percent-to-time
     * conversion multiplies by it and every time-to-percent conversion divides by it.
     */
    private long duration;

    /**
     * Read on the Timer thread so the progress task can cancel its own timer once onDestroy has
     * run.
     */
    private boolean activityDestroyed = false;
    /**
     * False while the video plays; the subtitle list layout manager, its scroll listener and item
     * clicks all check it, so the list stays frozen during playback.
     */
    private boolean scrollEnabled = true;

    /**
     * Set from the role dialog result; index i here matches entry i of rolePicker, which is how
     * buildSubtitleInfo and selectRoleById map picker rows to roles.
     */
    private List<MaterialRoleInfo> roleList;

    private MaterialRoleEdtDialog.Builder roleEditBuilder;

    /**
     * Passed to the adapter at construction; findSubtitleIndex searches this field directly and
     * relies on it being sorted by begin time.
     */
    private List<MaterialSubtitleInfo> subtitleInfoList = new ArrayList<>();

    /**
     * Main-thread handler: what 99 carries a VideoEditInfo from the frame thread, 0 reports a
     * network failure, and 1 carries the server response to the submit request.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //视频帧信息回调
                case 99:
                    // A frame message with no object is dropped; otherwise each message appends
                    // one thumbnail, so the strip fills in extraction order.
                    if (msg.obj != null) {

                        if (mImgAdapter != null) {
                            VideoEditInfo info = (VideoEditInfo) msg.obj;
                            mImgAdapter.add(info.path);
                            LogUtil.i("path:" + info.path);
                        }

                    }
                    break;
                case 0:
                    //错误提示
                    ToastUtil.showToast(R.string.network_error);
                    // A network failure also closes the upload progress dialog, so the user is not
                    // left waiting on it.
                    showUploadProgress(false);
                    break;
                case 1:
                    // The response object is turned into a string and parsed as JSON on the main
                    // thread.
                    onUploadResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Makes the layout work in onWindowFocusChanged happen only on the first gain of focus.
     */
    private boolean firstFocus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_subtitle_role_edit);
        initStatusBar(false);

        // Without the entity, the activity finishes and returns before any view or player is set
        // up.
        materialEntity = getIntent().getParcelableExtra("materialEntity");
        if (materialEntity == null) {
            ToastUtil.showLongToast("视频数据加载失败!");
            finish();
            return;
        }
        videoPath = materialEntity.getVideoPath();

        // Views, listeners and both lists are set up before the player, so the prepared callback
        // and the frame messages find their adapters already in place; an empty path still
        // finishes after this setup.
        initViews();
        initListeners();
        initFrameList();
        initSubtitleList();
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtil.showLongToast("视频资源没找到!");
            finish();
        } else {
            initPlayer(videoPath);
        }
    }

    private void initViews() {
        returnButton = findViewById(R.id.iv_return);
        prevButton = findViewById(R.id.tv_group_name);
        actionButton = findViewById(R.id.tv_todo);

        headLayout = findViewById(R.id.rl_layout_head);

        surfaceView = findViewById(R.id.sv);
        playButton = findViewById(R.id.iv_play);
        videoContainer = findViewById(R.id.fl_parent);
        currentTimeView = findViewById(R.id.tv_current_time);
        durationView = findViewById(R.id.tv_duration);

        frameListView = findViewById(R.id.rcv);
        timelineScrollView = findViewById(R.id.csv);
        contentScrollView = findViewById(R.id.scroll_content);

        addSubtitleButton = findViewById(R.id.tv_add_subtitle_role);
        editPanel = findViewById(R.id.ll_edt_subtitle_role);
        subtitleRolePanel = findViewById(R.id.ll_subtitle_role);
        cutLeftHandle = findViewById(R.id.iv_cut_left);
        rightOkButton = findViewById(R.id.tv_right_ok);
        leftOkButton = findViewById(R.id.tv_left_ok);
        cutRightHandle = findViewById(R.id.iv_cut_right);

        addRoleButton = findViewById(R.id.tv_add_role);
        roleEditContainer = findViewById(R.id.fl_edt_role);
        subtitleEdit = findViewById(R.id.edt_role_subtitle);

        subtitleListView = findViewById(R.id.rcv_subtitle_list);
        subtitleListContainer = findViewById(R.id.fl_subtitle_list);
        subtitleListContainer.setVisibility(View.VISIBLE);

        editButton = findViewById(R.id.v_edt);
        deleteSubtitleButton = findViewById(R.id.ll_delete_subtitle);

        rolePicker = findViewById(R.id.dpv_select_role);
        beginTimePicker = findViewById(R.id.dpv_begin_time);
        endTimePicker = findViewById(R.id.dpv_end_time);

        rolePicker.setCanScroll(true);
        rolePicker.setCanScrollLoop(false);

        beginTimePicker.setCanScroll(true);
        beginTimePicker.setCanScrollLoop(false);

        endTimePicker.setCanScroll(true);
        endTimePicker.setCanScrollLoop(false);

        FrameLayout fl = findViewById(R.id.fl_video);
        // Video box height is 0.56 times the screen width less 46dp; on a 1080 px screen at
        // density 3 that is (1080 - 138) * 0.56 = 527 px.
        LayoutUtils.setLayoutHeight(fl, (int) ((ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 46)) * 0.56f));

        prevButton.setText("上一步");
        prevButton.setVisibility(View.VISIBLE);

        titleView = findViewById(R.id.tv_title);
        titleView.setText("逐句添加角色/台词");
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText("上传素材");

        // Both tip flags default to true and are stored as false once a tip has been shown, so
        // each tip appears once per installation.
        mShowScrollTip = SPUtils.getInstance().getBoolean("scrollTime", true);
        mShowSelectTip = SPUtils.getInstance().getBoolean("selectTime", true);
    }

    private void initListeners() {
        addSubtitleButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        leftOkButton.setOnClickListener(this);
        rightOkButton.setOnClickListener(this);

        editButton.setOnClickListener(this);
        deleteSubtitleButton.setOnClickListener(this);

        addRoleButton.setOnClickListener(this);

        findViewById(R.id.iv_role_edt).setOnClickListener(this);

        // A tap on the video toggles play and pause; returning false leaves the touch event
        // unconsumed.
        surfaceView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (playerUtil != null && mediaPlayer != null) {
                    setPlaying(!mediaPlayer.isPlaying());
                }
            }
            return false;
        });

        // When the user scrolls the subtitle list while not playing, the first visible row becomes
        // current, and the timeline and player jump to its begin time; repeat callbacks for the
        // same row do nothing.
        subtitleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (scrollEnabled) {
                    int index = mRcvSubLayoutManager.findFirstVisibleItemPosition();
                    if (currentSubtitleIndex != index) {
                        currentSubtitleIndex = index;
                        MaterialSubtitleInfo info = mSubtitleRcvAdapter.getDataForPosition(currentSubtitleIndex);
                        long beginTime = info.getBeginTime();
                        // Begin time is turned into a fraction of the video, for example 6000 ms
                        // of 60000 ms scrolls the timeline to 0.1.
                        timelineScrollView.automaticScroll((float) beginTime / duration);
                        if (playerUtil != null) {
                            playerUtil.seekTo(beginTime);
                        }
                    }
                }
            }
        });

        timelineScrollView.setScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScroll(int newScrollX, int oldScrollX, float percent) {
                // The strip only follows the timeline after initFrameList has created its layout
                // manager.
                if (mRcvLayoutManager != null) {
                    int dx = newScrollX - oldScrollX;
                    frameListView.scrollBy(dx, 0);
                    mPercent = percent;
                    // A user drag pauses and seeks the player first, then moves the subtitle list
                    // to the line at the new time.
                    onTimelineScrollSeek();
                    syncFrameScroll();
                }
            }

            @Override
            public void onCanCut(boolean canCutLeft, boolean canCutRight) {
                updateCutLeftButtons(canCutLeft);
                updateCutRightButtons(canCutRight);
            }

            @Override
            public void onAutoScroll(int newScrollX, int oldScrollX, float percent) {
                if (mRcvLayoutManager != null) {
                    int dx = newScrollX - oldScrollX;
                    frameListView.scrollBy(dx, 0);
                    mPercent = percent;
                    float time = duration * mPercent;
                    currentTimeView.setText(DateUtil.secondsformatTime2((long) time));
                }
            }

            @Override
            public void onBoundary(float percentLeft, float percentScrollBegin, float percentScrollEnd) {
                // Boundary fractions become milliseconds, for example 0.25 of 40000 ms gives
                // 10000; the picker time list is then rebuilt from them.
                mLeftBoundary = (long) (percentLeft * duration);
                mBeginBoundary = (long) (percentScrollBegin * duration);
                mEndBoundary = (long) (percentScrollEnd * duration);
                rebuildSelectableTimes();
            }

            @Override
            public void onSelectTimeNote(float percentScrollBegin, float percentScrollEnd) {
                // Dragging the selection edges on the timeline moves the begin and end pickers to
                // match.
                updateTimelineSelection(percentScrollBegin, percentScrollEnd);
            }

        });
    }

    private boolean mShowSelectTip; //是否显示定位标签

    /**
     * A possible cut hides the handle, shows its OK button and may show the one-time selection
     * tip; otherwise the handle comes back.
     */
    private void updateCutLeftButtons(boolean cutLeft) {
        if (cutLeft) {
            cutLeftHandle.setVisibility(View.GONE);
            leftOkButton.setVisibility(View.VISIBLE);
            toggleSelectTip(true);
        } else {
            cutLeftHandle.setVisibility(View.VISIBLE);
            leftOkButton.setVisibility(View.GONE);
        }
    }

    private void updateCutRightButtons(boolean cutRight) {
        if (cutRight) {
            cutRightHandle.setVisibility(View.GONE);
            rightOkButton.setVisibility(View.VISIBLE);
            toggleSelectTip(true);
        } else {
            cutRightHandle.setVisibility(View.VISIBLE);
            rightOkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while a segment is being drawn, so the list stays put during add or edit.
     * currentSubtitleIndex is set before the list scrolls, so the list's scroll listener sees an
     * unchanged index and does not seek the player back.
     */
    private void syncFrameScroll() {
        if (timelineScrollView.isDraw()) {
            return;
        }
        // For example, mPercent 0.5 of a 60000 ms video looks up the line at 30000 ms.
        float time = duration * mPercent;
        int position = findSubtitleIndex((long) time);
        if (position != -1 && position != currentSubtitleIndex) {
            currentSubtitleIndex = position;
            mRcvSubLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * 初始化字幕角色列表信息
     */
    private void initSubtitleList() {
        // Blank footer whose height is set in adjustFootHeight, so that scrollToPositionWithOffset
        // can bring late rows to the top of the list.
        footView = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(50, 100);
        footView.setLayoutParams(layoutParams);
        mSubtitleRcvAdapter = new MaterialSubtitleRcvAdapter(this, subtitleInfoList);
        mSubtitleRcvAdapter.setOnItemClickListener(pos -> onSubtitleItemClick(pos));
        mSubtitleRcvAdapter.setFoot(footView);
        subtitleListView.setHasFixedSize(true);
        // Vertical scrolling is refused while scrollEnabled is false, that is while the video
        // plays.
        mRcvSubLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return scrollEnabled && super.canScrollVertically();
            }
        };
        subtitleListView.setLayoutManager(mRcvSubLayoutManager);
        subtitleListView.setAdapter(mSubtitleRcvAdapter);
    }

    /**
     * Clicks during playback are ignored.
     */
    private void onSubtitleItemClick(int pos) {
        if (scrollEnabled) {
            fillSubtitleEditor(pos);
        }
    }

    /**
     * 填充修改项选中的台词信息
     *
     * @param pos
     */
    private void fillSubtitleEditor(int pos) {

        // Tells the timeline which node is being edited by the line's id, selects the line's role
        // and fills its text before switching to edit mode.
        MaterialSubtitleInfo info = mSubtitleRcvAdapter.getDataForPosition(pos);
        timelineScrollView.modifyNode(info.getId());
        selectRoleById(info.getRoleInfo().getId());

        subtitleEdit.setText(info.getSubTitle());

        setEditMode(EDIT_MODE_EDT);
    }

    /**
     * Returns without changing the picker when there are no roles; an id with no match leaves
     * roleIndex 0, so the first role is selected.
     */
    private void selectRoleById(int id) {
        if (roleList == null || roleList.isEmpty()) {
            return;
        }
        //选中角色
        int roleIndex = 0;
        for (int i = 0; i < roleList.size(); i++) {
            if (id == roleList.get(i).getId()) {
                roleIndex = i;
                break;
            }
        }
        rolePicker.setSelected(roleIndex);
    }

    /**
     * A value of -1 means that edge did not move. The new edge time is rounded to 100 ms and the
     * picker moves by the difference in 100 ms steps, which works because selectableTimeList holds
     * consecutive 100 ms values.
     */
    private void updateTimelineSelection(float percentScrollBegin, float percentScrollEnd) {

        // 更新新台词的取选
        if (selectableTimeList == null) return;
        // 取选开始
        if (percentScrollBegin != -1) {
            int currentSelectedBeginIndex = beginTimePicker.getSelectedIndex();
            long currentSelectedBeginTime = selectableTimeList.get(currentSelectedBeginIndex);
            // Example: 0.1234 of 60000 ms is 7404, which rounds to 7400; with 7000 selected, the
            // picker moves 4 rows down.
            long newBeginTime = Math.round(percentScrollBegin * duration / 100) * 100;
            // 按100毫秒最小单位走轮播图
            if (newBeginTime != currentSelectedBeginTime) {
                int sequence = (int) ((newBeginTime - currentSelectedBeginTime) / 100);
                // 选中
                beginTimePicker.setSelected(currentSelectedBeginIndex + sequence);
                // Moving an edge clears any pending cut OK buttons on both sides.
                updateCutLeftButtons(false);
                updateCutRightButtons(false);
            }
        }
        if (percentScrollEnd != -1) {
            // 取选结束
            int currentSelectedEndIndex = endTimePicker.getSelectedIndex();
            long currentSelectedEndTime = selectableTimeList.get(currentSelectedEndIndex);
            // 四舍五入到100毫秒
            long newEndTime = Math.round(percentScrollEnd * duration / 100) * 100;
            // 按100毫秒最小单位走轮播图
            if (newEndTime != currentSelectedEndTime) {
                int sequence = (int) ((newEndTime - currentSelectedEndTime) / 100);
                // 选中
                endTimePicker.setSelected(currentSelectedEndIndex + sequence);
                // 清除裁切状态
                updateCutLeftButtons(false);
                updateCutRightButtons(false);
            }
        }
    }

    /**
     * Millisecond times in 100 ms steps from the begin boundary to the end boundary, both
     * inclusive; both pickers index into this one list.
     */
    private List<Long> selectableTimeList; //可选的时间列表

    /**
     * Rebuilds the picker choices after the timeline reports new boundaries and preselects the
     * rows matching the current left and right scale. Example: boundaries 1234 and 1987 round to
     * 1200 and 2000, giving 9 entries; a left scale time of 1500 selects row 3.
     */
    private void rebuildSelectableTimes() {
        List<String> beginTimeTexts = null;
        List<String> endTimeTexts = null;
        if (selectableTimeList == null) {
            selectableTimeList = new ArrayList<>();
        } else {
            selectableTimeList.clear();
        }
        beginTimeTexts = new ArrayList<>();

        //四舍五入到100毫秒
        long time = Math.round(mBeginBoundary / 100f) * 100;
        long endTime = Math.round(mEndBoundary / 100f) * 100;
        long leftTime = Math.round(timelineScrollView.getLeftScale() * duration / 100) * 100;
        long rightTime = Math.round(timelineScrollView.getRightScale() * duration / 100) * 100;
        long count = 0; // 序列
        int leftIndex = 0; // 左边界序号
        int rightIndex = 0; //右边界序号

        // If the rounded begin lies above the rounded end, no entries are added and both pickers
        // get an empty list.
        while (time <= endTime) {
            selectableTimeList.add(time);
            beginTimeTexts.add(DateUtil.secondsformatTime2(time));
            // 获取要转换的时间
            if (time == leftTime) {
                leftIndex = (int) count; // 序列
            } else if (time == rightTime) {
                rightIndex = (int) count;
            }
            time = time + 100; // 往前走100毫秒
            count++;
        }

        beginTimePicker.setDataList(beginTimeTexts);
        beginTimePicker.setSelected(leftIndex);
        try {
            // The end picker receives a deep copy of the labels instead of the same list instance;
            // if copying throws, the end picker keeps its previous data and selection.
            endTimeTexts = GeneralUtils.deepCopy(beginTimeTexts);
            // rightIndex 0 is treated as not found and falls back to the last entry.
            if (rightIndex == 0) {
                rightIndex = endTimeTexts.size() - 1;
            }
            endTimePicker.setDataList(endTimeTexts);
            endTimePicker.setSelected(rightIndex);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Listeners are set again on every rebuild, replacing the previous ones.
        beginTimePicker.setOnSelectListener2((pickerView, text, position) -> onBeginTimeSelected(pickerView, text, position));
        endTimePicker.setOnSelectListener2((pickerView, text, position) -> onEndTimeSelected(pickerView, text, position));

    }

    private void onBeginTimeSelected(View pickerView, String text, int position) {
        seekByIndex(0, position);
    }

    private void onEndTimeSelected(View pickerView, String text, int position) {
        seekByIndex(1, position);
    }

    /**
     * type 0 moves the begin edge and 1 moves the end edge; an index beyond the list is ignored,
     * and the time becomes a fraction of duration for the timeline.
     */
    private void seekByIndex(int type, int index) {
        if (selectableTimeList == null || index >= selectableTimeList.size()) {
            return;
        }
        Long time = selectableTimeList.get(index);
        timelineScrollView.manualScroll(type, (float) time / duration);
        updateCutLeftButtons(false);
        updateCutRightButtons(false);
        toggleScrollTip(false);
    }

    /**
     * 设置编辑模式：0-列表模式、1-新增台词、2-修改台词
     *
     * @param mode
     */
    private void setEditMode(int mode) {
        // Only the three EDIT_MODE values are handled; any other value updates editMode and
        // changes no views.
        this.editMode = mode;
        switch (mode) {
            case EDIT_MODE_LIST:
                titleView.setText("逐句添加角色/台词");
                actionButton.setText("上传素材");

                subtitleRolePanel.setVisibility(View.VISIBLE);
                editPanel.setVisibility(View.GONE);

                // Returning to list mode opens the play window to the whole video again.
                mLeftTime = 0;
                mRightTime = duration;
                updateCutLeftButtons(false);
                updateCutRightButtons(false);

                // The list container is hidden when there are no lines yet.
                if (subtitleInfoList == null || subtitleInfoList.isEmpty()) {
                    subtitleListContainer.setVisibility(View.GONE);
                } else {
                    subtitleListContainer.setVisibility(View.VISIBLE);
                }

                deleteSubtitleButton.setVisibility(View.GONE);
                break;
            case EDIT_MODE_ADD:
                titleView.setText("添加台词");
                actionButton.setText("完成"); // 完成

                subtitleRolePanel.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);

                // Add mode starts with empty text; edit mode keeps the text set by
                // fillSubtitleEditor. The delete button is shown only in edit mode and hidden in
                // list mode.
                subtitleEdit.setText("");

                contentScrollView.scrollTo(0, 0);
                break;
            case EDIT_MODE_EDT:
                titleView.setText("编辑台词");
                actionButton.setText("完成"); // 完成

                subtitleRolePanel.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);

                deleteSubtitleButton.setVisibility(View.VISIBLE);
                contentScrollView.scrollTo(0, 0);
                break;
        }
    }

    /**
     * 进度条滚动触发事件
     */
    private void onTimelineScrollSeek() {
        // Pauses before seeking, so a drag always stops playback at the dragged time.
        setPlaying(false);
        float time = duration * mPercent; //请求的时间点
        currentTimeView.setText(DateUtil.secondsformatTime2((long) time));
        if (playerUtil != null) {
            playerUtil.seekTo((long) time);
        }
    }

    /**
     * 计算裁切时间帧
     */
    private void captureCutRange() {
        // Works only while a segment is drawn. The left edge is the begin picker's time when its
        // index is valid, otherwise the timeline's left scale; for example, row 3 of a list
        // starting at 1200 gives 1500.
        if (mRcvLayoutManager == null) return;
        if (!timelineScrollView.isDraw()) {
            return;
        }
        long left = (long) (timelineScrollView.getLeftScale() * duration);
        long right = (long) (timelineScrollView.getRightScale() * duration);
        int sequence = beginTimePicker.getSelectedIndex();
        if (selectableTimeList != null && selectableTimeList.size() != 0) {
            if (sequence != -1 && sequence < selectableTimeList.size()) {
                left = selectableTimeList.get(sequence);
            }
        }
        if (playerUtil != null) {
            // seeking makes onPlaybackProgress ignore positions before the new left edge until the
            // seek has landed.
            seeking = true;
            playerUtil.seekTo(left);
        }
        LogUtil.i("left:" + left);
        mLeftTime = left;
        mRightTime = right;

    }

    private float mPercent; //进度百分比

    /**
     * Acts only when the play state actually changes. Starting captures the cut range and locks
     * the timeline, the add button and the list; pausing unlocks them.
     */
    private void setPlaying(boolean isPlaying) {
        if (playerUtil == null || mediaPlayer == null) {
            return;
        }
        if (isPlaying) {
            playButton.setVisibility(View.GONE);
            if (!mediaPlayer.isPlaying()) {
                captureCutRange();
                mediaPlayer.start();
                timelineScrollView.setCanTouch(false);
                addSubtitleButton.setEnabled(false);
                scrollEnabled = false;
            }
        } else {
            playButton.setVisibility(View.VISIBLE);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                timelineScrollView.setCanTouch(true);
                addSubtitleButton.setEnabled(true);
                scrollEnabled = true;
            }
        }
    }

    /**
     * 初始化帧列表
     */
    private void initFrameList() {
        // The strip starts empty and is filled through frame messages.
        mImgAdapter = new ImageListAdapter2(this, new ArrayList<>());
        frameListView.setHasFixedSize(true);
        mRcvLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        frameListView.setLayoutManager(mRcvLayoutManager);
        frameListView.setAdapter(mImgAdapter);
    }


    /**
     * The progress timer starts right away; it checks isPlay, so it does nothing until playback
     * begins.
     */
    private void initPlayer(String path) {
        playerUtil = new AndroidMediaPlayerUtil();
        playerUtil.create(path, surfaceView);
        playerUtil.setOnMediaPrepareFinishListener(() -> onPlayerPrepared());
        mediaPlayer = playerUtil.getMediaPlayer();
        startProgressTimer();
    }

    private void onPlayerPrepared() {
        // The duration is loaded before the first seek, so frame extraction and the labels already
        // have the length.
        loadDuration();
        // 准备完成后定位到开头
        playerUtil.seekTo(10); //10毫秒
    }

    /**
     * Runs every 100 ms on the Timer's thread and posts UI work to messageHandler. With mLeftTime
     * 5000 and mRightTime 9000, a position of 3500 keeps playing and 9000 pauses.
     */
    private void startProgressTimer() {

        // The Timer is reused if it exists, while a new TimerTask is created on each call.
        if (timer == null) {
            timer = new Timer();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {

                if (activityDestroyed) {
                    timer.cancel();
                    return;
                }

                if (playerUtil != null && playerUtil.isPlay()) {

                    long currentTime = mediaPlayer.getCurrentPosition();

                    if (currentTime < mRightTime && currentTime >= mLeftTime - 2000) {

                        messageHandler.post(() -> reportProgress(currentTime));

                    } else {
                        // The pause is called on MediaPlayer directly and not through setPlaying,
                        // so finishPlayback has to restore the controls itself.
                        mediaPlayer.pause();
                        messageHandler.post(() -> finishPlayback(currentTime));
                    }
                }
            }

            // Clamps the reported position into the window, for example 9050 becomes 9000, then
            // unlocks the timeline, the add button and list scrolling.
            private void finishPlayback(long progress) {

                if (progress > mRightTime) {
                    progress = mRightTime;
                } else if (progress < mLeftTime) {
                    progress = mLeftTime;
                }
                onPlaybackProgress(progress);

                timelineScrollView.setCanTouch(true);
                playButton.setVisibility(View.VISIBLE);
                addSubtitleButton.setEnabled(true);
                scrollEnabled = true;
            }

            private void reportProgress(long progress) {
                onPlaybackProgress(progress);
            }

        };
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * Set in captureCutRange and cleared by the first progress report at or after mLeftTime.
     */
    private boolean seeking;

    /**
     * While seeking, positions before mLeftTime come from before the seek and are dropped; for
     * example, with mLeftTime 5000 a report of 1200 is ignored and 5000 clears the flag. When not
     * seeking, both the timeline and the subtitle list follow playback.
     */
    private void onPlaybackProgress(long progress) {
        if (seeking) {
            if (progress >= mLeftTime) {
                seeking = false;
                timelineScrollView.automaticScroll((float) progress / (float) duration);
            }
        } else {
            timelineScrollView.automaticScroll((float) progress / (float) duration);
            syncFrameScroll();
        }
    }

    /**
     * 加载视频长度
     */
    private void loadDuration() {
        duration = mediaPlayer.getDuration();
        // The play window starts as the full video.
        mRightTime = duration;
        currentTimeView.setText(DateUtil.secondsformatTime2(0));
        durationView.setText(DateUtil.secondsformatTime2(duration));
        extractFrames(duration);
    }

    /**
     * Temporary folder for the extracted frames; onDestroy deletes it.
     */
    private static final String editImageDir = GlobalUtil.TEMP_PATH + "img/edit/";

    /**
     * 提取视频帧画面
     *
     * @param duration
     */
    private void extractFrames(long duration) {
        // One frame per 3000 ms, rounded up: 10000 ms gives 3 with 1000 left over, so 4 frames.
        File f = new File(editImageDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        int count = (int) (duration / 3000); //每3000毫秒一帧画面
        if (duration % 3000 > 0) {
            count++;
        }
        final int frameCount = count;
        new ExtractFrameWorkThread(320, 600, messageHandler, videoPath,
                editImageDir, 0, duration, frameCount).start();
        // 等待提取完成
        messageHandler.postDelayed(() -> resizeTimeline(frameCount), 1500);

    }

    /**
     * Width is 89 px per frame plus the screen width less 46dp; with 4 frames on a 1080 px screen
     * at density 3 that is 356 + 942 = 1298. Touch on the timeline is turned on here.
     */
    private void resizeTimeline(int width) {
        frameListView.scrollBy(0, 0);
        width = (89) * width + (ScreenUtils.getScreenWidth() - DensityUtil.dip2px(this, 46));
        ViewGroup.LayoutParams layoutParams = timelineScrollView.getLayoutParams();
        layoutParams.width = width;
        timelineScrollView.setLayoutParams(layoutParams);
        timelineScrollView.setCanTouch(true);
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {

        // Pauses through playerUtil without changing scrollEnabled or the timeline lock; the play
        // button is shown in every case.
        if (playerUtil != null && playerUtil.getMediaPlayer() != null) {
            if (playerUtil.isPlay()) {
                playerUtil.pause();
            }
        }
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * 释放播放器资源
     */
    private void releasePlayer() {

        if (playerUtil != null && playerUtil.getMediaPlayer() != null) {

            // Stops playback and drops playerUtil so later null checks skip player work.
            playerUtil.stop();
            playerUtil = null;
        }
    }

    /**
     * 启动页面
     *
     * @param context
     */
    public static void launch(Context context, MaterialEntity materialEntity) {
        // A null context is ignored; the entity goes under the same "materialEntity" key that
        // onCreate reads.
        if (null == context) return;
        Intent intent = new Intent(context, MaterialSubtitleRoleEditActivity.class);
        intent.putExtra("materialEntity", materialEntity);
        context.startActivity(intent);
    }

    /**
     * Modes used by setEditMode and the action button: list, add line, edit line.
     */
    private static final int EDIT_MODE_LIST = 0; //列表模式
    private static final int EDIT_MODE_ADD = 1; //添加台词
    private static final int EDIT_MODE_EDT = 2; //修改台词 

    /**
     * Row treated as current; the list scroll listener, syncFrameScroll and refreshSubtitleRoles
     * all read or write it.
     */
    private int currentSubtitleIndex;
    /**
     * Set in onBoundary, in milliseconds, and not read anywhere else here.
     */
    private long mLeftBoundary; //左边界位置
    private long mBeginBoundary; //左切割最小位置
    private long mEndBoundary; //右切割可滑动最大边界
    private int editMode = EDIT_MODE_LIST; //页面编辑模式
    /**
     * Pre-incremented in addSubtitle, so the first id is 1. It is never decreased, so ids stay
     * unique after removals and after failed validations.
     */
    private int nextSubtitleId = 0; //台词ID
    private View footView;

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // One click handler serves every registered view and dispatches on the view id.
        switch (v.getId()) {
            case R.id.iv_role_edt:
            case R.id.tv_add_role:
                //添加角色
                showRoleDialog();
                break;
            case R.id.ll_delete_subtitle:
                //移除台词
                GeneralUtils.showToastDialog(this,"","确定移除当前台词？",
                        "取消","确定",(dialog, which) -> {
                            dialog.dismiss();
                            removeSubtitle();
                        });
                break;
            case R.id.tv_add_subtitle_role:
                // setDraw(true, -1) returns whether a new segment could be started; add mode is
                // entered only when it succeeds, otherwise a toast asks the user to select a range
                // first.
                if (timelineScrollView.setDraw(true, -1)) {
                    setEditMode(EDIT_MODE_ADD);
                    toggleScrollTip(true);
                } else {
                    ToastUtil.showToast("请先滑动选取本句的片段");
                }
                break;
            case R.id.tv_left_ok:
                // Confirming the left cut removes the left boundary, hides the opposite OK button
                // and closes the selection tip.
                if (mRcvLayoutManager != null) {
                    timelineScrollView.removeLeftBoundary();
                }
                updateCutRightButtons(false);
                toggleSelectTip(false); //关闭提示
                break;
            case R.id.tv_right_ok:
                if (mRcvLayoutManager != null) {
                    timelineScrollView.removeRightBoundary();
                }
                updateCutLeftButtons(false);
                toggleSelectTip(false); //关闭提示
                break;
            case R.id.tv_todo: //保存台词、上传素材
                // The action button means upload in list mode and save in add or edit mode.
                if (editMode == EDIT_MODE_LIST) {
                    //上传素材
                    pausePlayback();
                    // Upload needs at least one line; otherwise a toast is shown and the cover
                    // popup does not open.
                    if (mSubtitleRcvAdapter == null || mSubtitleRcvAdapter.getData() == null ||
                            mSubtitleRcvAdapter.getData().isEmpty()) {
                        ToastUtil.showToast("请先添加台词!");
                        return;
                    }
                    showCoverSelect();

                } else if (editMode == EDIT_MODE_ADD) {
                    addSubtitle();
                } else if (editMode == EDIT_MODE_EDT) {
                    updateSubtitle();
                }
                break;
            case R.id.iv_return:
            case R.id.tv_group_name:
                //返回
                confirmExit();
                break;
            case R.id.v_edt:
                //点击弹出添加内容
                showCommentDialog(subtitleEdit.getText().toString().trim());
                break;
        }
    }

    private boolean mShowScrollTip; //是否显示拖动提示标签

    /**
     * The flag is cleared before the 800 ms delay, so repeated calls schedule only one tip; hiding
     * removes any tip that is showing.
     */
    private void toggleScrollTip(boolean show) {
        if (show) {
            if (mShowScrollTip) {
                mShowScrollTip = false;
                messageHandler.postDelayed(() -> showScrollTip(), 800);
            }
        } else {
            if (scrollTipView != null) {
                scrollTipView.removeTag();
                scrollTipView = null;
            }
        }
    }

    private CustomTagNewView scrollTipView; // 拖动提示

    /**
     * 展示下标提醒
     */
    private void showScrollTip() {
        // Storing false here keeps the tip from showing on later launches.
        SPUtils.getInstance().put("scrollTime", false);
        scrollTipView = new CustomTagNewView(this, videoContainer,
                beginTimePicker,
                "上下滚动微调开始时间或结束时间");
        scrollTipView.setColors(R.drawable.bg_radius5_mainblue, R.color.mainBlue);
        scrollTipView.setPermanent(true);
        scrollTipView.setMarginLeft(37);
        scrollTipView.setTargetViewWidth(DensityUtil.dip2px(this, 79));
        scrollTipView.setTargetMarginLeft(56);
        scrollTipView.init();
    }

    /**
     * Same once-only scheme as the scroll tip, anchored on the left cut handle.
     */
    private void toggleSelectTip(boolean show) {
        if (show) {
            if (mShowSelectTip) {
                mShowSelectTip = false;
                cutLeftHandle.postDelayed(() -> showSelectTip(), 800);
            }
        } else {
            if (selectTipView != null) {
                selectTipView.removeTag();
                selectTipView = null;
            }
        }
    }

    private CustomTagNewView selectTipView; // 裁切提示

    private void showSelectTip() {
        SPUtils.getInstance().put("selectTime", false);
        selectTipView = new CustomTagNewView(this, videoContainer,
                cutLeftHandle,
                "拖动进度条，点选取可定位本句起止时间");
        selectTipView.setColors(R.drawable.bg_radius5_mainblue, R.color.mainBlue);
        selectTipView.setPermanent(true);
        selectTipView.setMarginLeft(10);
        selectTipView.setLayoutGravity(Gravity.RIGHT);
        selectTipView.setTopTag(true);
        selectTipView.setTargetMarginLeft(20);
        selectTipView.setTargetViewWidth(DensityUtil.dip2px(this, 40));
        selectTipView.init();
    }


    /**
     * 上传素材
     *
     * @param speedUp
     * @param coverPath
     */
    private void uploadMaterial(String coverPath, boolean speedUp) {
        // Files are named "cover" and "video"; submitElement uses these names to pick each
        // returned access URL.
        List<UploadFileInfo> infoList = new ArrayList<>();
        UploadFileInfo info = new UploadFileInfo();
        info.setFileName("cover");
        info.setFilePath(coverPath);
        infoList.add(info);
        info = new UploadFileInfo();
        info.setFileName("video");
        info.setFilePath(videoPath);
        infoList.add(info);

        uploadManager = new FileUploadManager(infoList, new UploadCallback() {
            @Override
            public void onSuccess(List<UploadFileInfo> infoList) {
                // Submission starts only after the whole upload list succeeds.
                submitElement(infoList);
            }

            @Override
            public void onSuccess(String fileId, String path) {

            }

            @Override
            public void onFail() {
                //失败
                ToastUtil.showToast("文件上传失败!");
                // A failed upload shows a toast and closes the progress dialog.
                showUploadProgress(false);
            }

            @Override
            public void onProgress(int progress, long currentBytes, long totalBytes) {
                //更新上传进度
                updateUploadProgress(progress);
            }
        });
        // speedUp comes from the location check in onLocationChecked.
        uploadManager.setSpeedUp(speedUp);
        uploadManager.upload();
    }

    /**
     * 提交角色列表
     *
     * @param infoList
     */
    private void submitElement(List<UploadFileInfo> infoList) {
        // Builds the submit JSON from the entity, the uploaded URLs, the labels, and every role
        // with its timbres and lines. The request is posted with what 1, so the reply comes back
        // to onUploadResponse; any exception while building or sending closes the progress dialog.
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("token", SettingUtil.getUserToken());
            params.put("elementName", materialEntity.getElementName());
            if (!TextUtils.isEmpty(materialEntity.getElementDesc())) {
                params.put("elementDesc", materialEntity.getElementDesc()); //素材简介
            }
            for (UploadFileInfo info : infoList) {
                if ("cover".equals(info.getFileName())) {
                    params.put("coverPath", info.getAccessUrl()); //封面访问地址
                } else if ("video".equals(info.getFileName())) {
                    params.put("videoPath", info.getAccessUrl());
                }
            }
            if (materialEntity.getInfoList() != null) {
                //标签容器为id
                List<String> labelIdList = new ArrayList<>();
                List<String> labelList = new ArrayList<>();
                String tagId;
                for (MaterialLabelInfo info : materialEntity.getInfoList()) {
                    tagId = info.getLabelId(); //是否新增标签状态
                    // Labels with an empty id go out by name as new labels; the rest go out by id.
                    if (TextUtils.isEmpty(tagId)) {
                        labelList.add(info.getLabelName());
                    } else {
                        labelIdList.add(info.getLabelId());
                    }
                }
                params.put("labelIds", labelIdList);
                params.put("labelNames", labelList);
            }
            //构建角色列表
            List<Map<String, Object>> roles = new ArrayList<>();
            Map<String, Object> role;
            MaterialRoleInfo roleInfo;
            for (int i = 0; i < roleList.size(); i++) {
                role = new HashMap<>();
                roleInfo = roleList.get(i);
                role.put("ruleName", roleInfo.getRoleName());
                role.put("sex", roleInfo.getRoleSex());
                List<Map<String, Object>> timbers = new ArrayList<>();
                for (MaterialRoleInfo.TimberInfo timberInfo : roleInfo.getTimberList()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("timberId", timberInfo.getTimberId());
                    item.put("bedeckId", timberInfo.getBedeckId());
                    timbers.add(item);
                }
                role.put("timbers", timbers);

                List<Map<String, Object>> subTitles = new ArrayList<>();
                //获取对应的台词
                for (MaterialSubtitleInfo info : mSubtitleRcvAdapter.getData()) {
                    // A line belongs to a role when its role id matches, or when its role was
                    // removed and refreshSubtitleRoles gave it this role's id as tempId. For
                    // example, a line whose role was deleted is listed under the first role.
                    if (info.getRoleInfo().getId() == roleInfo.getId()) {
                        //填充台词
                        Map<String, Object> title = new HashMap<>();
                        title.put("c", info.getSubTitle());
                        title.put("b", info.getBeginTime());
                        title.put("e", info.getEndTime());
                        subTitles.add(title);
                    } else {
                        //重复更换角色
                        if (roleInfo.getId() == info.getRoleInfo().getTempId()) {
                            //填充台词
                            Map<String, Object> titles = new HashMap<>();
                            titles.put("c", info.getSubTitle());
                            titles.put("b", info.getBeginTime());
                            titles.put("e", info.getEndTime());
                            subTitles.add(titles);
                        }
                    }
                }
                role.put("subTitles", subTitles);
                roles.add(role);
            }
            // Each role entry carries name, sex, timbres, and lines with keys c (text), b (begin
            // ms) and e (end ms).
            params.putList(roles);

            String text = params.toJson();
            HttpUtil.sendPostEncode(text, "https://api.service.example/api/app/v1/element/elementCreate",
                    messageHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showUploadProgress(false);
        }
    }

    /**
     * 解析响应结果
     *
     * @param json
     */
    private void onUploadResponse(String json) {
        //结束上传
        showUploadProgress(false);
        // Success needs both the success status and code 1; then a finish event is broadcast, and
        // the activity closes when the dialog is dismissed.
        ApiParams params = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals
                (params.getStatus())) {
            //成功
            int code = (int) params.get("code", 0);
            if (code == 1) {
                EventBusUtils.sendEvent(new ActivityFinishEvent(1));
                GeneralUtils.showSingleDialog(
                        this, "素材上传成功！审核时间约1-2个工作日，" +
                                "请等待通知。", "我知道了", false, (dialog, which) -> {
                    dialog.dismiss();
                    //返回 关闭当前页
                    finish();
                });
            } else {
                ToastUtil.showLongToast("很遗憾，素材上传失败了，请稍后重试!");
            }

        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 移除字幕项
     */
    private void removeSubtitle() {
        // The line to remove is found by the timeline's current id; a missing id or an id not in
        // the list shows a toast and keeps the activity in edit mode.
        int id = timelineScrollView.getCurrId();
        int pos = -1;
        if (id != -1) {
            List<MaterialSubtitleInfo> infoList = mSubtitleRcvAdapter.getData();
            for (int i = 0; i < infoList.size(); i++) {
                if (infoList.get(i).getId() == id) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                ToastUtil.showToast("修改失败!");
                return;
            }
            mSubtitleRcvAdapter.removeData(pos);
        } else {
            ToastUtil.showToast("移除失败!");
            return;
        }
        // Drawing ends on the timeline before returning to list mode.
        timelineScrollView.finishDraw();
        setEditMode(EDIT_MODE_LIST);
    }

    /**
     * 添加字幕
     */
    private void addSubtitle() {
        // The id is incremented before validation, so a rejected line still consumes an id.
        MaterialSubtitleInfo info = buildSubtitleInfo(++nextSubtitleId);
        if (info == null) {
            return; //数据验证不通过
        }
        List<MaterialSubtitleInfo> infoList = mSubtitleRcvAdapter.getData();
        infoList.add(info);
        // Sorting by begin time keeps the list ordered, which findSubtitleIndex depends on.
        Collections.sort(infoList,(e1,e2)->
            (int) (e1.getBeginTime() - e2.getBeginTime()));
        // Role data is resynced, the list scrolls to the new line and the timeline leaves drawing
        // mode under its id.
        refreshSubtitleRoles(nextSubtitleId);
        setEditMode(EDIT_MODE_LIST);
        // The hint about editing lines is shown once, 500 ms after the first line is added.
        if(!SPUtils.getInstance().getBoolean("isHasShowModifySubtitleTip",false)) {
            SPUtils.getInstance().
                    put("isHasShowModifySubtitleTip", true);
            if (messageHandler != null) {
                messageHandler.postDelayed(() ->
                        showModifyTip(), 500);
            }
        }
    }

    private void showModifyTip(){
        GeneralUtils.showSingleDialog(
                this,
                "温馨提示","点击底部字幕列表中的字幕可以修改字幕哟!");
    }

    /**
     * 更新台词
     */
    private void updateSubtitle() {
        // The edited line keeps its id and replaces the entry at the same position, and the list
        // is then sorted again because its begin time may have changed.
        int id = timelineScrollView.getCurrId();
        int pos = -1;
        if (id != -1) {
            List<MaterialSubtitleInfo> infoList = mSubtitleRcvAdapter.getData();
            for (int i = 0; i < infoList.size(); i++) {
                if (infoList.get(i).getId() == id) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                ToastUtil.showToast("修改失败!");
                return;
            }
            MaterialSubtitleInfo info = buildSubtitleInfo(id);
            if (info == null) {
                return; //数据验证不通过
            }
            infoList.set(pos, info);
            Collections.sort(infoList,(e1,e2)->
                (int) (e1.getBeginTime() - e2.getBeginTime()));
            refreshSubtitleRoles(id);
            setEditMode(EDIT_MODE_LIST);
        } else {
            ToastUtil.showToast("修改失败!");
            return;
        }
    }

    /**
     * 构建台词信息项
     *
     * @param id
     * @return
     */
    private MaterialSubtitleInfo buildSubtitleInfo(int id) {
        // Rejects the line with a centered toast when there are no roles or the text is empty.
        // Times are read from selectableTimeList by picker index, and the stored role is
        // roleInfo.copyInfo() instead of the roleList entry.
        if (roleList == null || roleList.isEmpty()) {
            ToastUtil.showToastCenter("请添加角色!");
            return null;
        }
        String subtitle = subtitleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(subtitle)) {
            ToastUtil.showToastCenter("请填写角色台词!");
            return null;
        }
        int beginIndex = beginTimePicker.getSelectedIndex();
        /* 左边界时间序列值*/
        Long startTime = selectableTimeList.get(beginIndex);
        /* 格式化显示值 */
        String beginTimeText = beginTimePicker.getSelectedText();
        int endIndex = endTimePicker.getSelectedIndex();
        /* 右边界时间序列值*/
        Long endTime = selectableTimeList.get(endIndex);
        /* 格式化显示值 */
        String endTimeText = endTimePicker.getSelectedText();
        int roleIndex = rolePicker.getSelectedIndex();
        MaterialRoleInfo roleInfo = roleList.get(roleIndex);
        return new MaterialSubtitleInfo(id,
                startTime, beginTimeText, endTime, endTimeText,
                roleInfo.copyInfo(), subtitle);
    }

    /**
     * 刷新台词角色列表
     *
     * @param id
     */
    private void refreshSubtitleRoles(int id) {
        //更新角色信息（确保同步）
        List<MaterialSubtitleInfo> list = mSubtitleRcvAdapter.getData();
        // Both callers run this only after buildSubtitleInfo succeeded, so roleList is non-empty
        // and get(0) exists. Each line takes fresh role data by id; a line whose role is gone is
        // marked detached and takes the first role's id as tempId and its name.
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            boolean roleMissing = true;
            MaterialSubtitleInfo info = list.get(i);
            if (info.getId() == id) {
                index = i;
            }
            for (MaterialRoleInfo roleInfo : roleList) {
                if (roleInfo.getId() == info.getRoleInfo().getId()) {
                    info.setRoleInfo(roleInfo.copyInfo());
                    roleMissing = false;
                    break;
                }
            }

            if (roleMissing) {
                MaterialRoleInfo roleInfo = info.getRoleInfo();
                roleInfo.setTempId(roleList.get(0).getId());
                roleInfo.setRoleName(roleList.get(0).getRoleName());
                roleInfo.setDetach(true);
            }

        }

        // After the update, the list scrolls to the given line, which becomes current, and the
        // timeline stops drawing under that id.
        mSubtitleRcvAdapter.notifyDataSetChanged();
        mRcvSubLayoutManager.scrollToPositionWithOffset(index, 0);
        currentSubtitleIndex = index;
        timelineScrollView.setDraw(false, id);
    }

    /**
     * 展示角色编辑弹窗
     */
    private void showRoleDialog() {
        // The dialog builder is created once and reused, so roles edited earlier stay in it; each
        // result replaces roleList.
        if (roleEditBuilder == null) {
            roleEditBuilder = MaterialRoleEdtDialog.newInstance(this, addRoleButton);
            roleEditBuilder.setOnSelectResult(infoList -> {
                setRoleList(infoList);
            });
        }
        roleEditBuilder.show();
    }

    /**
     * 填充新增的角色列表展示
     *
     * @param infoList
     */
    private void setRoleList(List<MaterialRoleInfo> infoList) {
        // A null result clears roleList and leaves the views unchanged; an empty list shows the
        // add button again.
        roleList = infoList;
        if (infoList == null) return;
        if (infoList.isEmpty()) {
            addRoleButton.setVisibility(View.VISIBLE);
            roleEditContainer.setVisibility(View.GONE);
        } else {
            addRoleButton.setVisibility(View.GONE);
            roleEditContainer.setVisibility(View.VISIBLE);
            List<String> roleNames = new ArrayList<>();
            for (MaterialRoleInfo info : infoList) {
                // Sex 0 gets one label and any other value the other; labels are name plus sex, in
                // roleList order.
                String sex = info.getRoleSex() == 0 ? "女" : "男";
                roleNames.add(info.getRoleName() + "（" + sex + "）");
            }
            rolePicker.setDataList(roleNames);
            rolePicker.setSelected(0);
        }
    }

    /**
     * 打开角色台词编辑弹窗
     *
     * @param content
     */
    private void showCommentDialog(String content) {
        // The dialog allows empty text and limits input through setFilters(300) after Create;
        // confirmed text replaces the line text.
        CommentShowDialog.Builder builder = new CommentShowDialog.Builder(this);
        builder.setCanEmpty(true);
        builder.setBtnText("完成");
        // 输入文字
        builder.setReplay("编辑", "台词");
        builder.setReplyHintText(subtitleEdit.getHint().toString());
        // 回调确认内容
        builder.setOnClickListener((dialog, text) -> {
            dialog.dismiss();
            subtitleEdit.setText(text);
        });

        CommentShowDialog dialog = builder.Create();
        builder.setFilters(300);
        builder.setText(content);
        // Without a window the dialog is not shown.
        if (dialog.getWindow() == null)
            return;
        dialog.show();
        // The keyboard is opened 200 ms after showing.
        messageHandler.postDelayed(() -> builder.openInputMethod(), 200);

    }


    /**
     * 通过当前时间定位所在的台词字幕信息项索引
     *
     * @param targetTime 当前时间
     * @return 台词索引，找不到返回-1
     */
    private int findSubtitleIndex(long targetTime) {
        /* 构造区间[low, high)，从中点分区后顺序查找*/
        int low = 0, high = subtitleInfoList.size();
        /* 如果为空，找不到返回*/
        if (high == 0) {
            return -1;
        }
        /* 如果只有一条数据，直接返回*/
        if (high == 1) {
            // With a single entry its index is returned whatever targetTime is.
            return low;
        }
        int mid = high / 2;
        /* 先判断中间的台词信息项是否满足，如果满足直接返回*/
        if (subtitleInfoList.get(mid).getBeginTime() <= targetTime &&
                targetTime <= subtitleInfoList.get(mid).getEndTime()) {
            return mid;
        }
        // Times before the middle line's start scan rows low to mid - 1; the middle line itself is
        // not checked again.
        if (targetTime < subtitleInfoList.get(mid).getBeginTime()) {//如果小于中间的起始点，在左区间内
            for (int i = low; i < mid; i++) {
                long beginTime = subtitleInfoList.get(i).getBeginTime();
                long endTime = subtitleInfoList.get(i).getEndTime();
                /* 时间落在台词内或台词还没开始时立即返回
                 * 如果找不到符合的，循环会自动结束，只是返回-1*/
                if (targetTime < beginTime || (beginTime <= targetTime && targetTime <= endTime)) {
                    return i;
                }
            }
        } else {//否则在右区间内
            for (int i = mid; i < high; i++) {
                long beginTime = subtitleInfoList.get(i).getBeginTime();
                long endTime = subtitleInfoList.get(i).getEndTime();
                if (targetTime < beginTime || (beginTime <= targetTime && targetTime <= endTime)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private LoadingMoreDialog2 loadingDialog; //加载框

    /**
     * Does nothing while finishing, or when asked to hide before any dialog exists; the dialog is
     * created once, and a non-empty text replaces its title.
     */
    private void showLoading(boolean showLoading, String desText) {
        if (isFinishing()) {
            return;
        }
        if (showLoading == false && loadingDialog == null) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this,
                    R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }

        if (showLoading) {
            if (!TextUtils.isEmpty(desText)) {
                loadingDialog.setTitle(desText);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    private BaseUpLoadProgressDialog uploadProgressDialog;

    /**
     * 展示上传进度弹窗
     *
     * @param show
     */
    private void showUploadProgress(boolean show) {
        // Showing again dismisses and re-shows the existing dialog and resets progress to 0; its
        // close button cancels the upload and all OkHttp tasks.
        if (show) {
            if (uploadProgressDialog == null) {
                uploadProgressDialog = BaseUpLoadProgressDialog.
                        getInstance(false, "素材上传中");
                uploadProgressDialog.setCloseListener(cmp -> {
                    //停止上传，取消所有网络连接
                    releaseResources(true);
                });
                uploadProgressDialog.show(getSupportFragmentManager(), "materialUpLoad");

            } else {
                uploadProgressDialog.dismiss();
                uploadProgressDialog.show(getSupportFragmentManager(), "materialUpLoad");
            }
            updateUploadProgress(0);
        } else {
            if (uploadProgressDialog != null) {
                uploadProgressDialog.dismiss();
            }
        }
    }

    /**
     * 释放资源
     *
     * @param cancelRequest
     */
    private void releaseResources(boolean cancelRequest) {
        // With cancelRequest false, as in onDestroy, pending HTTP requests are left to run.
        if (locationManager != null) {
            locationManager.onDestroy();
            locationManager = null;
        }
        if (uploadManager != null) {
            uploadManager.release();
            uploadManager = null;
        }
        if (cancelRequest) {
            OkHttpUtils.getInstance().cancelAllTask();
        }
    }

    /**
     * 更新上传进度
     *
     * @param progress
     */
    private void updateUploadProgress(int progress) {
        if (uploadProgressDialog != null) {
            uploadProgressDialog.setProgress(progress);
        }
    }

    private String coverPath; //封面路径
    private MaterialCoverSelectPopupWind coverPopupWind;

    /**
     * Offers the extracted frames as cover choices, anchored under the frame strip.
     */
    private void showCoverSelect() {
        coverPopupWind = new MaterialCoverSelectPopupWind(this,
                mImgAdapter.getData());
        coverPopupWind.show(frameListView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On the first focus the container has a real height, so the footer is sized after layout.
        // The list is hidden and a loading dialog is shown for a fixed 4 seconds.
        if (hasFocus) {
            if (firstFocus) {
                firstFocus = false;
                if (footView != null) {
                    subtitleListContainer.post(() -> adjustFootHeight());
                }

                subtitleListContainer.setVisibility(View.GONE);
                showLoading(true, "载入数据中，请稍等...");

                messageHandler.postDelayed(() ->
                        hideLoading(), 4000);
            }
        }
    }

    /**
     * For example, a 600 px container at density 3 gives 600 - 150 = 450 px of footer.
     */
    private void adjustFootHeight() {
        int height = subtitleListContainer.getHeight()
                - DensityUtil.dip2px(this, 50);
        LogUtil.i("设置底部高度:" + height);
        LayoutUtils.setLayoutHeight(footView, height);
    }

    private void hideLoading() {
        showLoading(false, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(TimbreUpdateEvent event) {
        // Timbre events are forwarded to the role dialog builder if it exists.
        if (roleEditBuilder != null) {
            roleEditBuilder.updateTimbreInfo(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleSelectEvent(TimbreSelectFinishEvent event) {
        // When timbre selection finishes, the role dialog is shown again.
        if (roleEditBuilder != null) {
            roleEditBuilder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result RESULT_CODE_ITEMS for request 200 counts as a cover pick, and only its first item is
        // used.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && null != data) {
            //选择封面
            if (requestCode == 200) {
                ArrayList<ImageItem> items = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                if (items != null && !items.isEmpty()) {
                    //上传素材
                    if (coverPopupWind != null) {
                        coverPopupWind.dismiss();
                    }
                    coverPath = items.get(0).path;
                    LogUtil.i("coverPath：" + coverPath);
                    //提示确认提交
                    showSubmitConfirm();
                }
            }
        }
    }

    private void showSubmitConfirm() {
        // Upload starts only through the confirm dialog's submit button.
        GeneralUtils.showToastDialog(this,"",
                "编辑完成，请再次检查确认每句角色和时间，提交后不可修改！",
                "我再看看","提交",(dialog, which) -> {
                    dialog.dismiss();
                    startUpload();
                },false);
    }

    private MyLocationManager locationManager;

    /**
     * 启动上传素材
     */
    private void startUpload() {
        // The progress dialog opens before the location check, and the check's boolean result
        // becomes the upload's speedUp flag.
        showUploadProgress(true);
        locationManager = new MyLocationManager(this,
                true, checked -> onLocationChecked(checked));
        locationManager.checkUploadType();
    }

    private FileUploadManager uploadManager;

    private void onLocationChecked(boolean checked) {

        uploadMaterial(coverPath, checked);
    }


    @Override
    protected void onPause() {
        // Leaving the screen pauses the video.
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit confirmation as the return buttons.
        confirmExit();
    }

    private void confirmExit() {
        // Exiting discards all edits and finishes only after confirmation.
        GeneralUtils.showToastDialog(this,"",
                "退出制作会清除已编辑的内容！","清除并退出",
                "继续制作",true,(dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Setting activityDestroyed makes a timer tick that is already running cancel the timer
        // too.
        activityDestroyed = true;
        releaseResources(false);
        /**
         * 释放日期轮播图处理
         */
        if (beginTimePicker != null) {
            // The null check on beginTimePicker also covers the other two pickers, since initViews
            // assigns all three together.
            beginTimePicker.onDestroy();
            endTimePicker.onDestroy();
            rolePicker.onDestroy();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (timerTask != null) {
            timerTask.cancel();
        }

        if (messageHandler != null) {
            // Removing all callbacks and messages drops pending delayed work such as the timeline
            // resize, tips and the loading dismissal.
            messageHandler.removeCallbacksAndMessages(null);
        }

        if (locationManager != null) {
            locationManager.onDestroy();
        }
        releasePlayer();

        // The extracted frame images are deleted last, after the player has been released.
        FileUtil.deleteDirs(editImageDir);
    }
}
