/*
 * Builds the form for creating a dubbing competition, with one to three groups that each hold
 * their own videos, awards and certificate count. The shared state is groupMap, keyed by tab
 * position. Clicks, tab switches and EventBus results from the video, award and certificate
 * screens all read or write the entry for the current position, which is 0 when grouping is off.
 * Publishing runs in this order: submit validates and confirms, uploadFiles uploads the cover and
 * award images, handler message 5 writes the returned URLs back, and uploadCompetition posts the
 * form. The reply to that post comes back as message 1.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;

import com.androidkun.xtablayout.XTabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.ImagePickerImageLoader;
import com.melnelix.peiyinkuang.base.event.AddAwardInfoEvent;
import com.melnelix.peiyinkuang.base.event.AddCertificateInfoEvent;
import com.melnelix.peiyinkuang.base.event.CompetitionEvent;
import com.melnelix.peiyinkuang.base.event.VideoSelectEvent;
import com.melnelix.peiyinkuang.base.listener.UploadCallback;
import com.melnelix.peiyinkuang.base.model.UploadFileInfo;
import com.melnelix.peiyinkuang.competition.modle.AwardInfo;
import com.melnelix.peiyinkuang.competition.modle.CompetitionGroup;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.CustomDatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DubCompetitionCreateActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private AppCompatImageView coverImage;
    private TextView uploadCoverText;
    private RelativeLayout addCoverLayout;
    private TextView changeCoverText;
    private EditText nameEdit, sponsorEdit, descEdit, ruleEdit;
    private TextView descLengthText, ruleLengthText;
    private LinearLayout praiseScoreLayout, judgeScoreLayout, oneWorksLayout, twoWorksLayout;
    private TextView scoreDescText;
    private TextView selectBeginTimeText, beginTimeText, selectEndTimeText, endTimeText;
    private LinearLayout beginTimeAfterLayout, selectBeginTimeLayout;
    private LinearLayout endTimeAfterLayout, selectEndTimeLayout;
    private Switch groupingSwitch;
    private View groupingLayout;
    private LinearLayout parentLayout;
    private XTabLayout tabLayout;
    private TextView videoCountText;
    private LinearLayout checkVideoLayout;
    private TextView awardText;
    private LinearLayout checkAwardLayout;
    private TextView medalText;
    private LinearLayout checkMedalLayout;
    private TextView createText;
    private NestedScrollView scrollView;
    private String coverPath;//封面路径
    private String coverUrl;//封面地址
    /**
     * Start and end as epoch milliseconds. The value 0 means not chosen yet, which the end picker,
     * setBeginTime and submit all test for.
     */
    private long beginTime, endTime;
    private boolean groupingEnabled;//是否开启多分组
    /**
     * Created lazily on first use by showLoading and reused afterwards.
     */
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Keys always run contiguously from 0, so a selected tab index can look up its group directly.
     * Key 0 is always present, key 1 is added when grouping starts and key 2 by onAddGroup.
     * onDeleteGroup shifts entries down to keep keys matching tab positions.
     */
    private Map<Integer, CompetitionGroup> groupMap = new HashMap<>();//分组数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        setContentView(R.layout.activity_dub_competition_create);
        // Clears the static shared video list so videos left in it earlier are not treated as this
        // form's selection.
        TaskSelectVideoUtil.videoList.clear();
        initViews();
        initListeners();
        // Registered after the views exist, because the subscriber methods update views. It is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        coverImage = findViewById(R.id.iv_cover);
        uploadCoverText = findViewById(R.id.tv_upload_cover);
        addCoverLayout = findViewById(R.id.rl_add_cover);
        changeCoverText = findViewById(R.id.tv_change_cover);
        nameEdit = findViewById(R.id.edt_competition_name);
        sponsorEdit = findViewById(R.id.edt_sponsor);
        descEdit = findViewById(R.id.edt_competition_desc);
        descLengthText = findViewById(R.id.tv_desc_length);
        praiseScoreLayout = findViewById(R.id.ll_praise_scores);
        judgeScoreLayout = findViewById(R.id.ll_judge_scores);
        scoreDescText = findViewById(R.id.tv_score_desc);
        ruleEdit = findViewById(R.id.edt_competition_rule);
        ruleLengthText = findViewById(R.id.tv_rule_length);
        oneWorksLayout = findViewById(R.id.ll_one_works);
        twoWorksLayout = findViewById(R.id.ll_two_works);
        selectBeginTimeText = findViewById(R.id.tv_select_time_begin);
        beginTimeText = findViewById(R.id.tv_time_begin);
        beginTimeAfterLayout = findViewById(R.id.ll_select_time_begin_after);
        selectBeginTimeLayout = findViewById(R.id.ll_select_time_begin);
        selectEndTimeText = findViewById(R.id.tv_select_time_end);
        endTimeText = findViewById(R.id.tv_time_end);
        endTimeAfterLayout = findViewById(R.id.ll_select_time_end_after);
        selectEndTimeLayout = findViewById(R.id.ll_select_time_end);
        groupingSwitch = findViewById(R.id.sh_competition_grouping);
        parentLayout = findViewById(R.id.ll_layout_parent);
        videoCountText = findViewById(R.id.tv_video_count);
        checkVideoLayout = findViewById(R.id.ll_check_video);
        awardText = findViewById(R.id.tv_set_award);
        checkAwardLayout = findViewById(R.id.ll_check_award);
        medalText = findViewById(R.id.tv_set_medal);
        checkMedalLayout = findViewById(R.id.ll_check_medal);
        createText = findViewById(R.id.tv_create);
        groupingLayout = findViewById(R.id.rl_competition_grouping);
        scrollView = findViewById(R.id.scroll);
        View cancelView = findViewById(R.id.backRl);
        TextView titleText = findViewById(R.id.titleTt);
        titleText.setText("创建大赛");
        // Group 0 always exists and holds the form's data when grouping is off.
        groupMap.put(0, new CompetitionGroup());
        // The cover frame is half the screen width tall, the same 2:1 shape as the 1080x540 crop
        // set in configureImagePicker.
        LayoutUtils.setLayoutHeight(findViewById(R.id.fl_pic), ScreenUtils.getScreenWidth() / 2);
        cancelView.setOnClickListener(this);
    }

    private void initListeners() {
        uploadCoverText.setOnClickListener(this);
        changeCoverText.setOnClickListener(this);
        praiseScoreLayout.setOnClickListener(this);
        judgeScoreLayout.setOnClickListener(this);
        oneWorksLayout.setOnClickListener(this);
        twoWorksLayout.setOnClickListener(this);
        groupingLayout.setOnClickListener(this);
        selectBeginTimeLayout.setOnClickListener(this);
        selectEndTimeLayout.setOnClickListener(this);
        checkVideoLayout.setOnClickListener(this);
        checkAwardLayout.setOnClickListener(this);
        createText.setOnClickListener(this);
        checkMedalLayout.setOnClickListener(this);
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the live character count against 1000, e.g. 37 characters reads 37/1000.
                // The limit itself is not enforced here.
                descLengthText.setText(charSequence.length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        ruleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same live counter as the description field, applied to the rules text.
                ruleLengthText.setText(charSequence.length() + "/1000");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Any touch on the scroll view hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so scrolling still works.
        scrollView.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard();
            return false;
        });
    }

    //配置封面图片选择器
    private void configureImagePicker() {
        // Sets up the process-wide ImagePicker singleton for a single pick with no camera, cropped
        // to a rectangle.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new ImagePickerImageLoader());//设置图片加载器
        imagePicker.setMultiMode(false);
        imagePicker.setShowCamera(false);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);//裁剪框的形状
        // The crop frame and the saved output are both 1080x540, a 2:1 image.
        imagePicker.setFocusWidth(1080);
        imagePicker.setFocusHeight(540);
        imagePicker.setOutPutX(1080);
        imagePicker.setOutPutY(540);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both cover buttons open the picker with request code 7, the only code that
        // onActivityResult accepts.
        if (id == R.id.tv_upload_cover || id == R.id.tv_change_cover) {//上传封面
            configureImagePicker();
            ImagePicker.getInstance().setSelectLimit(1);
            Intent intent = new Intent(this, ImageGridActivity.class);
            startActivityForResult(intent, 7);
        } else if (id == R.id.ll_praise_scores) {//评分:点赞数
            // The scoring options behave as a pair of radio buttons. scoreDescText is selected
            // only while professional judges are chosen.
            selectExclusive(praiseScoreLayout, judgeScoreLayout);
            scoreDescText.setSelected(false);
        } else if (id == R.id.ll_judge_scores) {//评分:专业评委
            selectExclusive(judgeScoreLayout, praiseScoreLayout);
            scoreDescText.setSelected(true);
        } else if (id == R.id.ll_one_works) {//参赛作品数量
            selectExclusive(oneWorksLayout, twoWorksLayout);
        } else if (id == R.id.ll_two_works) {//参赛作品数量
            selectExclusive(twoWorksLayout, oneWorksLayout);
        } else if (id == R.id.ll_select_time_begin) {//选择开始时间
            // The earliest start is three hours from now, rounded down to the whole hour by
            // formatting to "yyyy-MM-dd HH" and parsing back. For example, 14:25 plus 3 h is
            // 17:25, which becomes 17:00. If parsing fails, the unrounded value is kept.
            long currentTime = GlobalUtil.getCurrentTime() + 3 * 60 * 60 * 1000; //用户选择开始时间，至少需要等于3小时后
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH", Locale.CHINA);
            try {
                currentTime = format.parse(format.format(currentTime)).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If a start is already chosen and is earlier than the new minimum, it stays the lower
            // bound so the picker can still show it. The range then spans 30 days from that bound.
            long minSelectTime = beginTime == 0 ? currentTime : Math.min(beginTime, currentTime);
            CustomDatePicker picker = new CustomDatePicker(this, this::setBeginTime, minSelectTime, minSelectTime + 30 * 24 * 60 * 60 * 1000L, false);
            picker.setScrollLoop(false);
            // Preselects the existing start, or the rounded minimum when none is chosen.
            long selectTime = beginTime != 0 ? beginTime : currentTime;
            picker.show(selectTime, v);
        } else if (id == R.id.ll_select_time_end) {//选择终止时间
            // The end range is derived from the start, so the start must be picked first.
            if (beginTime == 0) {
                ToastUtil.showToast("请先选择开始时间!");
                return;
            }
            // The end must be at least 24 h and at most 30 days after the start. For example, a
            // start at hour 0 allows an end from hour 24 to hour 720.
            long minSelectTime = beginTime + 24 * 60 * 60 * 1000L;
            // If an existing end is earlier than the minimum, the lower bound drops to it,
            // mirroring how the start picker keeps an earlier value.
            long selectTime = endTime != 0 ? Math.min(endTime, minSelectTime) : minSelectTime;
            final CustomDatePicker picker = new CustomDatePicker(this, this::setEndTime, selectTime, beginTime + 30 * 24 * 60 * 60 * 1000L, false);
            picker.setScrollLoop(false);
            picker.show(endTime != 0 ? endTime : minSelectTime, v);
        } else if (id == R.id.rl_competition_grouping) {//启用分组
            // Clicking anywhere on the row flips the switch by hand, then builds or tears down the
            // group editor.
            if (groupingSwitch.isChecked()) {
                groupingSwitch.setChecked(false);
                setGroupingEnabled(false);
            } else {
                groupingSwitch.setChecked(true);
                setGroupingEnabled(true);
            }
        } else if (id == R.id.ll_check_video) {//选择参赛视频
            // The static list is the hand-off to the selector screen. It is loaded with the
            // current group's videos before opening, and onVideoSelectEvent reads it back.
            TaskSelectVideoUtil.videoList.clear();
            // With grouping on, the selected tab index is the groupMap key. Otherwise group 0 is
            // used.
            int position = groupingEnabled ? tabLayout.getSelectedTabPosition() : 0;
            TaskSelectVideoUtil.videoList.addAll(groupMap.get(position).getVideoList());
            CompetitionVideoSelectMainActivity.start(this);
        } else if (id == R.id.ll_check_award) {//设置奖项
            int position = groupingEnabled ? tabLayout.getSelectedTabPosition() : 0;
            // Passes the current group's award list so the award screen can show what is already
            // set.
            DubCompetitionAwardActivity.start(this, groupMap.get(position).getAwardList());
        } else if (id == R.id.ll_check_medal) {
            int position = groupingEnabled ? tabLayout.getSelectedTabPosition() : 0;
            // Passes the current group's certificate count string, which may be null or empty when
            // unset.
            DubCompetitionCertificateActivity.start(this, groupMap.get(position).getMedalCount());
        } else if (id == R.id.tv_create) {//发布大赛
            submit();
        } else if (id == R.id.backRl) {//返回
            confirmExit();
        }
    }

    /**
     * 设置开始时间
     */
    private void setBeginTime(long beginTimestamp) {
        // Called by the start picker with the chosen timestamp.
        beginTime = beginTimestamp;
        selectBeginTimeText.setVisibility(View.GONE);
        beginTimeAfterLayout.setVisibility(View.VISIBLE);
        beginTimeText.setText(DateUtil.long2Str(beginTime, "yyyy年MM月dd日HH:mm"));
        if (endTime != 0) {//需要对比结束时间是否在选择的开始时间之后，不是则置空
            // The end is cleared when it no longer falls between 24 h and 30 days after the new
            // start. For example, an existing end only 20 h after the new start fails the 24 h
            // rule. Only visibility flips back to the placeholder; endTimeText keeps its old text,
            // hidden, until a new end is picked.
            if (beginTime > endTime || beginTime + 24 * 60 * 60 * 1000L > endTime || endTime > beginTime + 30 * 24 * 60 * 60 * 1000L) {
                selectEndTimeText.setVisibility(View.VISIBLE);
                endTimeAfterLayout.setVisibility(View.GONE);
                endTime = 0;
            }
        }
    }

    /**
     * 设置结束时间
     */
    private void setEndTime(long endTimestamp) {
        // No range check is done here; the picker bounds set in onClick keep the value between 24
        // h and 30 days after the start.
        endTime = endTimestamp;
        selectEndTimeText.setVisibility(View.GONE);
        endTimeAfterLayout.setVisibility(View.VISIBLE);
        endTimeText.setText(DateUtil.long2Str(endTime, "yyyy年MM月dd日HH:mm"));
    }

    /**
     * Makes a pair of views act like radio buttons. The early return leaves both states untouched
     * when v is already selected.
     */
    private void selectExclusive(View v, View exclusiveView) {
        if (v.isSelected()) {
            return;
        }
        v.setSelected(true);
        exclusiveView.setSelected(false);
    }

    /**
     * @param group 更新分组的统计信息
     */
    private void refreshStats(int group) {
        // Redraws the three summary labels from one group's data after a tab change, a deletion or
        // turning grouping off. A label is selected only when something is set, e.g. 3 videos
        // reads 3/50.
        int videoCount = groupMap.get(group).getVideoList().size();
        if (videoCount == 0) {
            videoCountText.setSelected(false);
            videoCountText.setText("未设置");
        } else {
            videoCountText.setSelected(true);
            videoCountText.setText(videoCount + "/50");
        }
        int awardCount = groupMap.get(group).getAwardList().size();
        if (awardCount == 0) {
            awardText.setSelected(false);
            awardText.setText("非必填");
        } else {
            awardText.setSelected(true);
            awardText.setText("已设置(" + awardCount + "项)");
        }
        String medalCount = groupMap.get(group).getMedalCount();
        // A certificate count that is null, empty or "0" counts as unset.
        if (TextUtils.isEmpty(medalCount) || "0".equals(medalCount)) {
            medalText.setSelected(false);
            medalText.setText("非必填");
        } else {
            medalText.setSelected(true);
            medalText.setText("已设置(" + medalCount + "张)");
        }
    }

    private void setGroupingEnabled(boolean enable) {
        groupingEnabled = enable;
        // Inflates the group editor directly into parentLayout and keeps the tab view in a field
        // for the position lookups used elsewhere.
        if (enable) {
            parentLayout.setVisibility(View.VISIBLE);
            View groupingView = View.inflate(this, R.layout.layout_competition_grouping, parentLayout);
            tabLayout = groupingView.findViewById(R.id.tab);
            TextView addTabText = groupingView.findViewById(R.id.tv_add_group);
            EditText groupNameEdit = groupingView.findViewById(R.id.edt_input);
            TextView deleteGroupText = groupingView.findViewById(R.id.tv_delete);
            //添加默认的两个分组
            tabLayout.addTab(tabLayout.newTab().setText("默认分组1"));
            tabLayout.addTab(tabLayout.newTab().setText("默认分组2"));
            // Group 0 keeps whatever was set before grouping was turned on and becomes the first
            // tab. Group 1 starts empty.
            groupMap.put(1, new CompetitionGroup());
            tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(XTabLayout.Tab tab) {
                    int position = tab.getPosition();
                    // Skips a selection event for a tab whose groupMap entry does not exist yet,
                    // such as a tab added before its entry is put.
                    if (position >= groupMap.size()) {//该分组的数据尚未添加时不处理
                        return;
                    }
                    // Setting the name field fires its watcher, which writes the same name back to
                    // this tab's group.
                    groupNameEdit.setText(groupMap.get(position).getGroupName());
                    GeneralUtils.setSelectionToEnd(groupNameEdit);
                    refreshStats(position);
                }

                @Override
                public void onTabUnselected(XTabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(XTabLayout.Tab tab) {
                }
            });
            // The add button creates the third group; see onAddGroup.
            addTabText.setOnClickListener(v -> onAddGroup(deleteGroupText, v));
            groupNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every edit is stored on the selected tab's group, even an empty one, which
                    // submit rejects when grouping is on. The tab label only changes for non-empty
                    // text, so it keeps its last name while the field is cleared.
                    int position = tabLayout.getSelectedTabPosition();
                    groupMap.get(position).setGroupName(charSequence.toString());
                    if (charSequence.length() == 0) {
                        return;
                    }
                    tabLayout.getTabAt(position).setText(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            deleteGroupText.setOnClickListener(v -> onDeleteGroup(groupNameEdit, addTabText, v));
            // Delete starts disabled and is enabled only after a third group is added, so a
            // deletion always goes from three groups to two.
            deleteGroupText.setEnabled(false);
        } else {
            // Removes the tabs and the inflated editor and shows group 0's stats. It then drops
            // every key above 0 from the highest down, e.g. with keys 0, 1, 2 it removes 2, then
            // 1, so only the first group's data survives.
            parentLayout.setVisibility(View.GONE);
            tabLayout.removeAllTabs();
            parentLayout.removeAllViews();
            refreshStats(0);
            Collection<CompetitionGroup> competitionGroups = groupMap.values();
            if (competitionGroups.size() > 1) {//只保留第一个分组
                for (int i = competitionGroups.size() - 1; i > 0; --i) {
                    groupMap.remove(i);
                }
            }
        }
    }

    /**
     * Adds the third group. The add button is hidden, so there are never more than three. The new
     * data always goes to key 2, and its tab is selected so the name field and stats switch to it.
     */
    private void onAddGroup(TextView deleteText, View addView) {
        addView.setVisibility(View.GONE);
        tabLayout.addTab(tabLayout.newTab().setText("默认分组"));
        groupMap.put(2, new CompetitionGroup());
        // Selecting after the put lets onTabSelected find the new entry.
        tabLayout.getTabAt(2).select();
        deleteText.setEnabled(true);
    }

    /**
     * Deletes the selected one of three groups and repacks groupMap so its keys again match tab
     * positions 0 and 1.
     */
    private void onDeleteGroup(EditText groupNameEdit, TextView addText, View deleteView) {
        int position = tabLayout.getSelectedTabPosition();
        tabLayout.removeTabAt(position);
        groupMap.remove(position);
        // Deleting the last tab needs no shift, so tab 1 is selected.
        if (position == 2) {
            tabLayout.getTabAt(1).select();
        } else {
            if (position == 0) {
                // Example: with groups A, B, C and A deleted, B moves to key 0, C to key 1 and key
                // 2 is removed, leaving {0:B, 1:C}.
                groupMap.put(0, groupMap.get(1));
                groupMap.remove(1);
                groupMap.put(1, groupMap.get(2));
                groupMap.remove(2);
            } else if (position == 1) {//选中的是第二个分组，只需要将第三个分组的数据提前
                groupMap.put(1, groupMap.get(2));
                groupMap.remove(2);
            }
            // The next group now sits at the deleted index, so that tab is selected.
            tabLayout.getTabAt(position).select();
        }
        // Reloads the name field and summary labels from the newly selected group.
        groupNameEdit.setText(groupMap.get(tabLayout.getSelectedTabPosition()).getGroupName());
        GeneralUtils.setSelectionToEnd(groupNameEdit);
        refreshStats(tabLayout.getSelectedTabPosition());
        // Back to two groups, so delete is disabled and add is shown again.
        deleteView.setEnabled(false);
        addText.setVisibility(View.VISIBLE);
    }

    /**
     * Checks fields in screen order and stops at the first problem with a toast, focusing or
     * scrolling to it where possible. Only when every check passes does it ask for confirmation
     * and start the uploads.
     */
    private void submit() {
        if (TextUtils.isEmpty(coverPath)) {
            ToastUtil.showToast("请上传大赛封面!");
            scrollView.scrollTo(0, 0);
            return;
        }
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed and must be 1 to 20 characters.
        if (TextUtils.isEmpty(name) || name.length() > 20) {
            ToastUtil.showToast("请填写大赛名称，20字以内");
            nameEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(sponsorEdit.getText().toString().trim())) {
            ToastUtil.showToast("请填写组织或单位名称");
            sponsorEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(descEdit.getText().toString().trim())) {
            ToastUtil.showToast("请填写介绍内容");
            descEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(ruleEdit.getText().toString().trim())) {
            ToastUtil.showToast("请填写须知内容");
            ruleEdit.requestFocus();
            return;
        }
        // The scoring mode and the entry count must each have a selected option, because
        // uploadCompetition reads them from the views' selected state.
        if (!praiseScoreLayout.isSelected() && !judgeScoreLayout.isSelected()) {
            ToastUtil.showToast("请选择一种打分方式!");
            return;
        }
        if (!oneWorksLayout.isSelected() && !twoWorksLayout.isSelected()) {
            ToastUtil.showToast("请选择参赛作品数量!");
            return;
        }
        // Zero means not chosen, matching how the pickers store times.
        if (beginTime == 0) {
            ToastUtil.showToast("请选择大赛开始时间!");
            return;
        }
        if (endTime == 0) {
            ToastUtil.showToast("请选择大赛结束时间!");
            return;
        }
        // A group name is required only with grouping on. Every group needs at least one video,
        // including the single group 0 when grouping is off.
        for (CompetitionGroup group : groupMap.values()) {
            if (TextUtils.isEmpty(group.getGroupName()) && groupingEnabled) {
                ToastUtil.showToast("请填写分组的名称!");
                return;
            }
            if (group.getVideoList().size() == 0) {
                ToastUtil.showToast(groupingEnabled ? "请选择分组'" + group.getGroupName() + "'的比赛视频!" : "请选择比赛视频!");
                return;
            }
        }
        GeneralUtils.showToastDialog(DubCompetitionCreateActivity.this, "操作提示",
                "确定提交创建大赛申请?", "再编辑一下", "确定", (dialog, which) -> {
                    // On confirm, the dialog closes and the cover plus every award image across
                    // all groups is gathered into one upload batch.
                    dialog.dismiss();
                    //先上传封面和奖项图片
                    List<UploadFileInfo> fileInfoList = new ArrayList<>();
                    //封面
                    fileInfoList.add(new UploadFileInfo(MD5Util.getStringMD5(coverPath), coverPath));
                    //奖项图片
                    for (Map.Entry<Integer, CompetitionGroup> entry : groupMap.entrySet()) {
                        for (AwardInfo info : entry.getValue().getAwardList()) {
                            // Each award file is named by the MD5 of image path plus group key, so
                            // the same image in groups 0 and 1 gets two distinct names: the MD5 of
                            // path+"0" and of path+"1". The cover is named by the MD5 of its path
                            // alone. The handler uses the same formulas to match URLs back.
                            fileInfoList.add(new UploadFileInfo(MD5Util.getStringMD5(info.getImagePath() + entry.getKey()), info.getImagePath()));
                        }
                    }
                    // The form itself is posted only after these uploads succeed.
                    uploadFiles(fileInfoList);
                });
    }

    /**
     * Shows the loading dialog and uploads the batch. The list success callback forwards the
     * results as message 5 so they are applied through the handler, and a failure hides the dialog
     * with a toast. The single-file and progress callbacks do nothing.
     */
    private void uploadFiles(List<UploadFileInfo> paths) {
        showLoading(true, "正在处理...");
        HttpUtil.sendFileByMoreToQCloud(paths, new UploadCallback() {
            @Override
            public void onSuccess(String fileName, String fileUrl) {

            }

            @Override
            public void onSuccess(List<UploadFileInfo> fileInfoList) {
                // Message 5 carries the uploaded file list as obj.
                handler.sendMessage(handler.obtainMessage(5, fileInfoList));
            }

            @Override
            public void onFail() {
                ToastUtil.showToast("创建失败，请稍候重试~");
                showLoading(false, "");
            }

            @Override
            public void onProgress(int finish, long completedBytes, long totalBytes) {

            }
        });
    }

    /**
     * 上传配音大赛数据
     */
    private void uploadCompetition() {
        // Runs after message 5 has filled coverUrl and each award's awardPath, then sends the form
        // fields plus one map per group.
        showLoading(true, "正在上传数据...");
        try {
            String competitionName = nameEdit.getText().toString().trim();
            String sponsor = sponsorEdit.getText().toString().trim();
            String competitionDesc = descEdit.getText().toString().trim();
            String competitionRule = ruleEdit.getText().toString().trim();
            ApiParams params = new ApiParams();
            params.add("token", SettingUtil.getUserToken());
            params.add("currentTime", System.currentTimeMillis());
            params.add("competitionName", competitionName);
            params.add("posterPath", coverUrl);
            params.add("sponsor", sponsor);
            params.add("beginTime", beginTime);
            params.add("endTime", endTime);
            params.add("competitionDesc", competitionDesc);
            params.add("competitionRule", competitionRule);
            // judgeRule is 1 for professional judges and 0 for likes. dubCountLimit is 2 only when
            // the two-works option is selected, otherwise 1.
            params.add("judgeRule", judgeScoreLayout.isSelected() ? 1 : 0);//评分规则
            params.add("dubCountLimit", twoWorksLayout.isSelected() ? 2 : 1);//参赛作品
            List<Map<String, Object>> groups = new ArrayList<>();
            for (CompetitionGroup group : groupMap.values()) {
                List<Map<String, Object>> awardList = new ArrayList<>();
                for (int i = 0; i < group.getAwardList().size(); ++i) {
                    AwardInfo info = group.getAwardList().get(i);
                    Map<String, Object> awardMap = new HashMap<>();
                    awardMap.put("awardName", info.getAwardName());//奖项名
                    awardMap.put("awardDesc", info.getAwardDesc());//奖项描述
                    awardMap.put("awardCount", info.getAwardCount());//奖项数量
                    // Each award's level is its 1-based list position, so the first award in the
                    // list is level 1.
                    awardMap.put("awardLevel", i + 1);//奖项等级
                    awardMap.put("awardPath", info.getAwardPath());//奖项图
                    awardList.add(awardMap);
                }
                int[] videoIds = new int[group.getVideoList().size()];
                for (int i = 0; i < group.getVideoList().size(); ++i) {
                    // Video ids are held as strings and parsed here. A non-numeric id throws and
                    // lands in the catch block, which hides the loading dialog and shows a failure
                    // toast.
                    videoIds[i] = Integer.parseInt(group.getVideoList().get(i).getVideoId());
                }
                Map<String, Object> groupParams = new HashMap<>();
                // An empty group name is sent as a default label, which covers group 0 when
                // grouping is off.
                groupParams.put("groupName", TextUtils.isEmpty(group.getGroupName()) ? "默认分组" : group.getGroupName());//分组名
                // An empty certificate count is sent as 0.
                groupParams.put("medalCount", TextUtils.isEmpty(group.getMedalCount()) ? 0 : Integer.parseInt(group.getMedalCount()));//奖状数
                groupParams.put("videoIds", videoIds);//视频列表
                // The awards key is left out entirely for a group with no awards.
                if (!awardList.isEmpty()) {
                    groupParams.put("awards", awardList);
                }
                groups.add(groupParams);
            }
            params.putList(groups);
            // The reply is delivered to the handler as message 1.
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/competitionSubmit", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("上传数据:" + e.toString());
            showLoading(false, "");
            ToastUtil.show(this, "创建失败，请重试!");
        }
    }

    /**
     * Created on the main thread along with the activity, so upload results and server replies are
     * applied on the UI thread, where views and groupMap are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 only hides the dialog and asks the user to retry.
                    showLoading(false, "");
                    ToastUtil.showToast("请求失败，请重试!");
                    break;
                // On success, the screen posts CompetitionEvent(2) for other screens and closes
                // itself. Any other status keeps the form open so the user can retry.
                case 1:
                    showLoading(false, "");
                    ApiParams params = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
                        ToastUtil.showToast("创建成功!");
                        EventBus.getDefault().post(new CompetitionEvent(2));
                        finish();
                    } else {
                        ToastUtil.showToast("创建失败!");
                    }
                    break;
                case 4:
                    // Parses a reply string into a file list, matches each fileName the same way
                    // as message 5 and stores its filePath, then posts the form. A null obj is
                    // ignored, and a non-success status hides the dialog.
                    if (msg.obj != null) {
                        ApiParams paramsUp = new ApiParams(msg.obj.toString());
                        if (ApiParams.SUCCESS_STATUS.equals(paramsUp.getStatus())) {
                            List<Map<String, Object>> list = paramsUp.getList();
                            for (int i = 0; i < list.size(); i++) {
                                Map<String, Object> map = list.get(i);
                                String fileName = "";
                                String accessUrl = "";
                                if (map.get("fileName") != null) {
                                    fileName = (String) map.get("fileName");
                                }
                                if (map.get("filePath") != null) {
                                    accessUrl = (String) map.get("filePath");
                                }
                                //判断是上传的封面还是奖状，不同处理
                                if (fileName.equals(MD5Util.getStringMD5(coverPath))) {//上传的是封面
                                    coverUrl = accessUrl;
                                } else {
                                    for (Map.Entry<Integer, CompetitionGroup> entry : groupMap.entrySet()) {
                                        for (AwardInfo info : entry.getValue().getAwardList()) {
                                            // This break leaves only the current group's award
                                            // loop, and the outer loop still checks the remaining
                                            // groups.
                                            if (fileName.equals(MD5Util.getStringMD5(info.getImagePath() + entry.getKey()))) {
                                                info.setAwardPath(accessUrl);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            uploadCompetition();
                        } else {
                            ToastUtil.showToast("创建失败，请稍候重试~");
                            showLoading(false, "");
                        }
                    }
                    break;
                case 5:
                    // Each file name is matched against the cover's MD5 to set coverUrl. Any other
                    // name is compared with every group's awards using the same path-plus-key
                    // formula as submit, and the match's awardPath is set. An obj that is not a
                    // list is ignored and nothing is posted.
                    if (msg.obj instanceof List) {
                        List<UploadFileInfo> fileInfoList = (List<UploadFileInfo>) msg.obj;
                        for (UploadFileInfo info : fileInfoList) {
                            String fileName = info.getFileName();
                            String accessUrl = info.getAccessUrl();
                            if (fileName.equals(MD5Util.getStringMD5(coverPath))) {
                                coverUrl = accessUrl;
                            } else {
                                for (Map.Entry<Integer, CompetitionGroup> entry : groupMap.entrySet()) {
                                    for (AwardInfo award : entry.getValue().getAwardList()) {
                                        if (fileName.equals(MD5Util.getStringMD5(award.getImagePath() + entry.getKey()))) {
                                            award.setAwardPath(accessUrl);
                                            // Stops at the first matching award in this group; the
                                            // other groups are still searched.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        uploadCompetition();
                    }
                    break;
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSelectEvent(VideoSelectEvent event) {
        // Sent when video selection ends. The shared list replaces the current group's videos
        // wholesale, and the count label is refreshed, e.g. 12 videos reads 12/50.
        int size = TaskSelectVideoUtil.videoList.size();
        int position = groupingEnabled ? tabLayout.getSelectedTabPosition() : 0;
        groupMap.get(position).getVideoList().clear();
        groupMap.get(position).getVideoList().addAll(TaskSelectVideoUtil.videoList);
        if (size == 0) {
            videoCountText.setSelected(false);
            videoCountText.setText("未设置");
        } else {
            videoCountText.setSelected(true);
            videoCountText.setText(size + "/50");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddAwardInfoEvent(AddAwardInfoEvent event) {
        int position = groupingEnabled ? tabLayout.getSelectedTabPosition() : 0;
        // A null payload clears the group's awards. Otherwise the award list is replaced by the
        // event's list, not appended to.
        if (event.getData() == null) {
            groupMap.get(position).getAwardList().clear();
            awardText.setSelected(false);
            awardText.setText("非必填");
        } else {
            groupMap.get(position).getAwardList().clear();
            groupMap.get(position).getAwardList().addAll(event.getData());
            awardText.setSelected(true);
            awardText.setText("已设置(" + groupMap.get(position).getAwardList().size() + "项)");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddCertificateInfoEvent(AddCertificateInfoEvent event) {
        int position = groupingEnabled ? tabLayout.getSelectedTabPosition() : 0;
        // Stores the count string as given. A value of "0" shows the unset label, as refreshStats
        // also does.
        groupMap.get(position).setMedalCount(event.getCount());
        if ("0".equals(event.getCount())) {
            medalText.setSelected(false);
            medalText.setText("非必填");
        } else {
            medalText.setSelected(true);
            medalText.setText("已设置(" + groupMap.get(position).getMedalCount() + "张)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the cover request 7 started in onClick is handled, and only with result code RESULT_CODE_ITEMS
        // and non-null data. The first picked image becomes the cover.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 7) {
            // The picker returns its results as a serialized list under this key. A null or empty
            // list leaves the current cover unchanged.
            List<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            if (images == null || images.isEmpty()) {
                return;
            }
            coverPath = images.get(0).path;
            GlobalUtil.displayFromSDCard(coverImage, coverPath);
            // Swaps the add-cover prompt for the change button once a cover exists.
            addCoverLayout.setVisibility(View.GONE);
            changeCoverText.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, 0);
        }
    }

    private void hideKeyboard() {
        //关闭手机软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard for the focused view. With no focused view there is no window token
        // to pass, so the method returns.
        if (imm != null && imm.isActive()) {
            if (getCurrentFocus() == null) {
                return;
            }
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showLoading(boolean show, String title) {
        // Does nothing once the activity is finishing, so a late callback does not touch a dialog
        // on a closing screen.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (show) {
            // An empty title keeps the current title, so hiding the dialog with "" never resets
            // it.
            if (!TextUtils.isEmpty(title)) {
                loadingDialog.setTitle(title);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    private void confirmExit() {
        // Both the back arrow and the system back key go through this dialog. The supplied
        // listener closes the dialog and finishes the activity.
        GeneralUtils.showToastDialog(this, "", "本次编辑还未完成，是否要放弃编辑?", "继续编辑", "放弃", (dialog, which) -> exitActivity(dialog, which));
    }

    private void exitActivity(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus and clears the shared video list so a later screen does not
        // inherit it. It also clears the image loader's memory and disk caches, and any failure
        // there is only printed.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        TaskSelectVideoUtil.videoList.clear();
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        // A null context is ignored, so nothing is started.
        if (context == null) {
            return;
        }
        context.startActivity(new Intent(context, DubCompetitionCreateActivity.class));
    }
}
