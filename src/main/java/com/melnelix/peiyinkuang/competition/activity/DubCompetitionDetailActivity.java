/*
 * Shows one dub competition: it loads the detail from the server and fills a grid of entries whose
 * header holds the cover, a countdown, three tabs (intro, rules, prizes) and group selectors, plus
 * a bottom action bar. Each request passes handler and a what code to HttpUtil, and handleMessage
 * dispatches the reply by that code to the apply or handle method. applyCompetitionDetail fills
 * the shared fields status, role, judges, groups and the times. updateStatusView then
 * updateActionButton turn those fields into visibility, texts and actionMode, which onClick reads
 * to pick the bottom button's target. EventBus events adjust the submission count, the unscored
 * count or the ended state; the activity registers in onCreate and unregisters in onDestroy.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.lzy.imagepicker.view.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.base.event.CompetitionCloseEvent;
import com.melnelix.peiyinkuang.base.event.CompetitionJudgeEvent;
import com.melnelix.peiyinkuang.base.event.DubCompetitionEvent;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionDetailAwardRcvAdapter;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionDubWorkRcvAdapter;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionJudgesRcvAdapter;
import com.melnelix.peiyinkuang.competition.modle.CompetitionGroupEntry;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.DubExitDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 大赛详情
 */
public class DubCompetitionDetailActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

  /**
   * Two-column grid of entries with the inflated header as its first item; it also anchors
   * LoginPopupWindow, and awardRecycler borrows its recycled view pool.
   */
  private RecyclerView recyclerView;
  private TextView joinButtonView, joinCountView;
  private LinearLayout joinLayout, toDubLayout;
  private View joinParentView, startButton;
  private TextView hintText;
  private LinearLayout readyJoinLayout;
  private FrameLayout bottomView;
  private TextView titleView;
  private CompetitionDubWorkRcvAdapter workAdapter;
  /**
   * Stays null until the detail arrives, and while null showJoinByNoDialog does nothing; "1" asks
   * for the competition number before joining, and any other value goes straight to group choice.
   */
  private String joinType;
  // mode 1赛事管理, 2点评参赛作品, 3加入大赛, 4我的参赛作品, 6其他
  private int actionMode;
  // 0未参赛, 1参赛者, 2发起者, 3评委
  private int role = 0;

  // header views
  private ImageView coverImage;
  private TextView stateView; // 大赛状态
  private FrameLayout stateContainer;
  private XTabLayout tabLayout;
  private LinearLayout contentLayout; // tab内容
  private TextView group1View, group2View, group3View; // 分组
  private LinearLayout groupContainer; // 分组容器
  private TextView workCountView; // 参赛作品
  private TextView allWorkView, searchView; // 全部作品、搜索
  private View workInfoView;
  private View beginTimeView;

  // 倒计时
  private TextView dayView, hourView, minuteView, secondView;

  // tab item views
  private View descLayout; // 大赛简介线性布局容器view
  private TextView connectSponsorView, sponsorView, descView, timeView;
  private View ruleLayout; // 大赛规则布局
  private LinearLayout judgesContainer; // 大赛评委容器
  private RecyclerView judgesRecycler; // 大赛评委
  private TextView judgeScoreView, judgeRuleView; // 打分规则
  private View awardLayout; // 获奖信息
  private View noAwardView; // 无获奖信息
  private TextView awardGroup1View, awardGroup2View, awardGroup3View; // 分组
  private LinearLayout awardGroupContainer; // 分组
  private RecyclerView awardRecycler;

  private CompetitionJudgesRcvAdapter judgesAdapter;
  private CompetitionDetailAwardRcvAdapter awardAdapter;

  /**
   * Created without a Looper during construction on the main thread, so replies are handled there.
   * Every message first hides the loading dialog. Codes 1 to 4 call toString on msg.obj, so they
   * expect the response body in it.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      showLoading(false, "");
      switch (msg.what) {
        case 0: // error
          ToastUtil.showToast(R.string.network_error);
          break;
        case 1: // 获取大赛详情
          applyCompetitionDetail(msg.obj.toString());
          break;
        case 2: // 加入大赛
          handleJoinGroupResult(msg.obj.toString());
          break;
        case 3: // 开始大赛
          handleStartResult(msg.obj.toString());
          break;
        case 4: // 通过编号参加大赛
          handleJoinByNoResult(msg.obj.toString());
          break;
      }
    }
  };
  private LoadingMoreDialog2 loadingDialog;
  /**
   * Millisecond timestamps from the detail reply; currentTime is the server's clock and falls back
   * to the device time when the reply lacks it.
   */
  private long beginTime, endTime, currentTime;
  /**
   * beginDiffMillis is fixed at load as beginTime - currentTime and is positive before the start;
   * countdownMillis starts equal to it and loses 1000 on each countdown tick.
   */
  private long beginDiffMillis, countdownMillis;
  /**
   * Set in onDestroy so a pending countdown tick does not schedule itself again.
   */
  private boolean destroyed;
  /**
   * Submitted minus allowed works; with limit 3 and 1 submitted it is -2, so two more works may be
   * sent. Each DubCompetitionEvent with action 0 adds one.
   */
  private int remainingDubCount; // < 0 时还可提交作品
  private int awardState = -1; // 状态栏点击行为，5 为可查看获奖作品
  private int dubState = -1; // 参赛作品状态 1未提交作品 2已提交作品 3等待评委评分
  /**
   * Only the "0" and "3" status branches of updateStatusView set this; updateActionButton uses it
   * to decide whether a participant may submit.
   */
  private boolean inProgress; // 本次大赛是否进行中
  /**
   * Shown in the judge button label and lowered by one for each CompetitionJudgeEvent for this
   * competition.
   */
  private int unjudgedCount; // 未评分个数
  /**
   * status is a server string that updateStatusView switches on ("-1", "-2", "0", "1", "2", "3");
   * it is also overwritten locally to "-1" or "0" in several places.
   */
  private String status, createId, competitionId, joinUserCount, judgeRule;
  private String competitionNo; // 大赛编号
  private DubExitDialog exitDialog;
  // group info list
  private List<Map<String, Object>> groups;
  /**
   * Raw "jurys" list from the reply; its size must be at least 3 for the creator to see the start
   * button.
   */
  private List judges;
  /**
   * Zero-based index into groups, kept so the all-works screen opens on the same group.
   */
  private int selectedGroup = 0; // 当前选中的分组

  /**
   * Does nothing for a null context; the id travels as the "competitionId" extra that
   * readCompetitionId reads back.
   */
  public static void start(Context context, String competitionId) {
    if (context == null) {
      return;
    }
    Intent intent = new Intent(context, DubCompetitionDetailActivity.class);
    intent.putExtra("competitionId", competitionId);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Views are bound before the request so the reply always finds them, and the id is read before
    // loadCompetition because the request body includes it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dub_competition_detail);
    initViews();
    setListeners();

    readCompetitionId();
    loadCompetition();

    EventBus.getDefault().register(this);
  }

  /**
   * 初始化view
   */
  private void initViews() {

    recyclerView = findViewById(R.id.rcv);
    joinButtonView = findViewById(R.id.tv_join_competition);
    joinCountView = findViewById(R.id.tv_join_count);
    joinLayout = findViewById(R.id.ll_join_competition);
    joinParentView = findViewById(R.id.ll_join_competition_parent);
    startButton = findViewById(R.id.tv_start_competition);
    toDubLayout = findViewById(R.id.ll_to_dub);
    hintText = findViewById(R.id.tv_text);
    readyJoinLayout = findViewById(R.id.ll_ready_join);
    bottomView = findViewById(R.id.fl_bottom_view);
    titleView = findViewById(R.id.titleTt);

    View headerView = LayoutInflater.from(this).inflate(R.layout.layout_header_competition_detail,
        null);
    workAdapter = new CompetitionDubWorkRcvAdapter(this);

    workAdapter.setHeader(headerView);
    GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
    // The header and items of view type 222 span both columns; every other item takes one column,
    // giving two entries per row.
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (workAdapter.getItemViewType(position) == RcvBaseAdapter.getHeaderType()
            || workAdapter.getItemViewType(position)
            == 222) {
          return layoutManager.getSpanCount();
        } else {
          return 1;
        }
      }

      @Override
      public boolean isSpanIndexCacheEnabled() {
        // Span sizes depend only on view type, so cached span indexes stay valid.
        return true;
      }
    });
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(
        new GridSpacingItemDecoration(2, DensityUtil.dip2px(this, 14), true, false, true));
    recyclerView.setAdapter(workAdapter);

    coverImage = headerView.findViewById(R.id.iv_cover);
    stateView = headerView.findViewById(R.id.tv_competition_state);
    stateContainer = headerView.findViewById(R.id.fl_competition_state);
    tabLayout = headerView.findViewById(R.id.tab);
    contentLayout = headerView.findViewById(R.id.ll_content);
    group1View = headerView.findViewById(R.id.tv_group_1);
    group2View = headerView.findViewById(R.id.tv_group_2);
    group3View = headerView.findViewById(R.id.tv_group_3);
    groupContainer = headerView.findViewById(R.id.ll_group);
    workCountView = headerView.findViewById(R.id.tv_work_count);
    allWorkView = headerView.findViewById(R.id.tv_all_work);
    searchView = headerView.findViewById(R.id.tv_to_search);
    workInfoView = headerView.findViewById(R.id.ll_work_info);
    dayView = headerView.findViewById(R.id.tv_day);
    hourView = headerView.findViewById(R.id.tv_hour);
    minuteView = headerView.findViewById(R.id.tv_minute);
    secondView = headerView.findViewById(R.id.tv_second);
    beginTimeView = headerView.findViewById(R.id.ll_competition_begin_time);

    // Cover height is half the screen width, a 2:1 image area.
    LayoutUtils.setLayoutHeight(coverImage, ScreenUtils.getScreenWidth() / 2);
    // The first tab is selected before the listener exists, so no select callback fires and the
    // intro layout is added by hand below.
    tabLayout.addTab(tabLayout.newTab().setText("大赛简介"), true);
    tabLayout.addTab(tabLayout.newTab().setText("大赛规则"));
    tabLayout.addTab(tabLayout.newTab().setText("奖品信息"));

    descLayout = LayoutInflater.from(this)
        .inflate(R.layout.layout_competition_desc, null);
    connectSponsorView = descLayout.findViewById(R.id.tv_connect_sponsor);
    sponsorView = descLayout.findViewById(R.id.tv_sponsor);
    descView = descLayout.findViewById(R.id.tv_desc);
    timeView = descLayout.findViewById(R.id.tv_time);
    contentLayout.addView(descLayout);

    // Rules and prize layouts are inflated once here but only attached when their tab is chosen.
    ruleLayout = LayoutInflater.from(this).inflate(R.layout.layout_competition_rule, null);
    judgesContainer = ruleLayout.findViewById(R.id.ll_judges);
    judgesRecycler = ruleLayout.findViewById(R.id.rcv_judges);
    judgeScoreView = ruleLayout.findViewById(R.id.tv_judge_score);
    judgeRuleView = ruleLayout.findViewById(R.id.tv_rule);
    // Nested scrolling is off so the judges and award lists scroll with the outer grid instead of
    // on their own.
    judgesRecycler.setNestedScrollingEnabled(false);

    awardLayout = LayoutInflater.from(this).inflate(R.layout.layout_competition_award, null);
    noAwardView = awardLayout.findViewById(R.id.ll_do_data);
    awardGroup1View = awardLayout.findViewById(R.id.tv_award_group_1);
    awardGroup2View = awardLayout.findViewById(R.id.tv_award_group_2);
    awardGroup3View = awardLayout.findViewById(R.id.tv_award_group_3);
    awardGroupContainer = awardLayout.findViewById(R.id.ll_award_group);
    awardRecycler = awardLayout.findViewById(R.id.rcv_award);
    awardRecycler.setNestedScrollingEnabled(false);
    awardRecycler.setFocusableInTouchMode(false);
  }

  private void setListeners() {
    // Group selector views get this listener only in applyCompetitionDetail, and only when there
    // are at least two groups.
    allWorkView.setOnClickListener(this);
    searchView.setOnClickListener(this);

    tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(XTabLayout.Tab tab) {
        int position = tab.getPosition();
        DubCompetitionDetailActivity.this.showTabContent(position);
      }

      @Override
      public void onTabUnselected(XTabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(XTabLayout.Tab tab) {
      }
    });
  }

  @Override
  public void onClick(View v) {

    // Group taps ignore a view that is already selected. updateGroupSelection takes a one-based
    // index, while showGroupWorks and showAwardList take a zero-based one.
    switch (v.getId()) {
      case R.id.tv_group_1: // 第一个分组（详情）
        if (v.isSelected()) {
          return;
        }
        updateGroupSelection(1, false);
        showGroupWorks(0);
        break;
      case R.id.tv_group_2: // 第二个分组（详情）
        if (v.isSelected()) {
          return;
        }
        updateGroupSelection(2, false);
        showGroupWorks(1);
        break;
      case R.id.tv_group_3: // 第三个分组（详情）
        if (v.isSelected()) {
          return;
        }
        updateGroupSelection(3, false);
        showGroupWorks(2);
        break;
      case R.id.tv_award_group_1: // 第一个分组（奖品信息）
        if (v.isSelected()) {
          return;
        }
        updateGroupSelection(1, true);
        showAwardList(0);
        break;
      case R.id.tv_award_group_2: // 第二个分组（奖品信息）
        if (v.isSelected()) {
          return;
        }
        updateGroupSelection(2, true);
        showAwardList(1);
        break;
      case R.id.tv_award_group_3: // 第三个分组（奖品信息）
        if (v.isSelected()) {
          return;
        }
        updateGroupSelection(3, true);
        showAwardList(2);
        break;
      case R.id.tv_all_work: { // 全部作品

        // Missing groupName or groupId values become empty strings so every group still yields an
        // entry.
        ArrayList<CompetitionGroupEntry> groupList = new ArrayList<>();
        if (groups != null) {
          for (int i = 0; i < groups.size(); i++) {
            Map<String, Object> groupMap = groups.get(i);
            String groupName =
                groupMap.get("groupName") == null ? "" : groupMap.get("groupName").toString();
            String groupId =
                groupMap.get("groupId") == null ? "" : groupMap.get("groupId").toString();
            groupList.add(new CompetitionGroupEntry(groupId, groupName));
          }
        }

        DubCompetitionAllWorkActivity
            .start(this, competitionId, judgeRule, dubState, actionMode, joinUserCount,
                unjudgedCount, status, groupList, selectedGroup);
        break;
      }
      case R.id.tv_to_search: // 前往搜索
        CompetitionUserSearchActivity.start(this, competitionId, status);
        break;
      case R.id.ll_to_dub: // 立马配音
        SelectVideoToDubActivity.launch(this, competitionId);
        break;
      case R.id.tv_connect_sponsor: // 联系主办方
        UserConversationActivity.start(this, createId, "大赛发起者");
        break;
      case R.id.ll_join_competition: // 加入大赛
        // actionMode is set by updateActionButton; mode 6 or the initial 0 has no case, so the tap
        // does nothing.
        switch (actionMode) {
          case 1: // 赛事管理
            // juryInviteIden is "0" only for status "3" together with judgeRule "1"; otherwise it is
            // "1".
            String juryInviteIden = "3".equals(status) && "1".equals(judgeRule) ? "0" : "1";
            // 传递这个大赛的分组列表(主要是id和名字)
            ArrayList<CompetitionGroupEntry> groupList = new ArrayList<>();
            if (groups != null) {
              for (int i = 0; i < groups.size(); i++) {
                Map<String, Object> groupMap = groups.get(i);
                String groupName =
                    groupMap.get("groupName") == null ? "" : groupMap.get("groupName").toString();
                String groupId =
                    groupMap.get("groupId") == null ? "" : groupMap.get("groupId").toString();
                groupList.add(new CompetitionGroupEntry(groupId, groupName));
              }
            }

            DubCompetitionNumberManagerActivity.start(this, competitionId, juryInviteIden, status, judgeRule,
                groupList);
            break;
          case 2: // 评委点评参赛作品
            CompetitionJudgesCommentDubActivity.start(this, competitionId);
            break;
          case 3: // 加入大赛
            showJoinByNoDialog();
            break;
          case 4: // 我的参赛作品
            CompetitionUserWorkListActivity
                .start(this, competitionId, "我", SettingUtil.getUserId(), status);
            break;
        }
        break;
      case R.id.tv_competition_state: // 大赛状态(已结束时可以点击查看获奖作品)
        // awardState becomes 5 only for an ended competition viewed by someone with a role, so
        // other viewers' taps do nothing.
        if (awardState == 5) {
          CompetitionAwardDubWorkActivity.start(this, competitionId);
        }
        break;
      case R.id.tv_start_competition: // 开始大赛
        // Starting happens only after the user confirms in this dialog, through onStartConfirmed.
        GeneralUtils.showToastDialog(this, "",
            "开始比赛后，将开放参赛者加入大赛。到达大赛设定开始时间后对参赛者公示比赛视频。", "取消", "确定",
            (di, i) -> onStartConfirmed(di, i));
        break;
    }
  }

  private void onStartConfirmed(DialogInterface di, int i) {
    di.dismiss();
    startCompetition();
  }

  /**
   * 通过编号加入大赛
   */
  private void showJoinByNoDialog() {
    if (joinType == null) {
      return;
    }
    if ("1".equals(joinType)) {
      // 限制大赛编号参赛
      DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
      builder.setTitle("");
      builder.setMessage("需要输入大赛编号验证才能加入");

      View contentView = View.inflate(this, R.layout.layout_edt_view_dub, null);
      EditText editText = contentView.findViewById(R.id.edt_input);
      editText.setHint("请输入大赛编号");
      // Input is shown in capitals and cut to 12 characters.
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
      editText.setFocusableInTouchMode(true);
      editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
      builder.setExtendView(contentView);

      builder.setPositiveButton("确定", (di, i) -> confirmCompetitionNo(editText, di, i));
      // Not cancelable, so only the two buttons close the dialog.
      builder.setIsCancelable(false);
      builder.setNegativeButton("取消", (di, i) -> dismissDialog(di, i));
      builder.create().show();
    } else {
      showJoinDialog();
    }
  }

  /**
   * 确认大赛编号
   */
  private void confirmCompetitionNo(EditText editText, DialogInterface di, int i) {
    // When the server sent a number, the entry must match it exactly (case-sensitive) or the
    // dialog stays open with a toast. When none was sent any text passes, and an empty entry just
    // closes the dialog without a request.
    String enteredNo = editText.getText().toString();
    if (!TextUtils.isEmpty(competitionNo) && !competitionNo.equals(enteredNo)) {
      ToastUtil.showToast("请输入正确的大赛编号!");
      return;
    }
    hideKeyboard(editText);
    di.dismiss();
    if (!TextUtils.isEmpty(enteredNo)) {
      joinCompetitionByNo(enteredNo);
    }
  }

  private static void dismissDialog(DialogInterface di, int i) {
    di.dismiss();
  }

  /**
   * 通过大赛编号加入大赛
   */
  private void joinCompetitionByNo(String num) {
    // Reply arrives as what 4 in handleJoinByNoResult; if building the request throws, the loading
    // dialog is hidden again.
    showLoading(true, "    请稍等    ");
    try {
      ApiParams params = new ApiParams();
      params.put("token", SettingUtil.getUserToken());
      params.put("currentTime", GlobalUtil.getCurrentTime());
      params.put("competitionNo", num);
      HttpUtil.sendPostEncode(params.encode(),
          "https://api.service.example/api/app/v1/dubCompetition/joinCompetitionByNo", handler, 4,
          getRequestTag());
    } catch (Exception e) {
      e.printStackTrace();
      showLoading(false, "");
    }
  }

  private void hideKeyboard(View v) {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
        INPUT_METHOD_SERVICE);
    if (inputMethodManager == null) {
      return;
    }
    // Hides the keyboard through the token of the given view's window, and only when the input
    // method is active.
    if (inputMethodManager.isActive()) {
      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * 切换大赛分组
   *
   * @param index 第几个分组
   */
  private void showGroupWorks(int index) {
    // An index beyond the group count is ignored. For an ended competition seen by a
    // non-participant only the label is set; otherwise the grid shows that group's dubs, and a
    // group without a dubs list leaves the previous list on screen.
    if (groups == null || index >= groups.size()) {
      return;
    }
    selectedGroup = index;
    if (groups.isEmpty() || ("-1".equals(status) && role == 0)) {
      workCountView.setText("参赛作品");
    } else {
      Map<String, Object> map = groups.get(index);
      List dubs = (List) map.get("dubs");
      if (dubs != null && workAdapter != null) {
        workAdapter.setmData(dubs);
      }
    }
  }

  /**
   * 切换分组
   *
   * @param index group index
   */
  private void updateGroupSelection(int index, boolean isAward) {
    // Exactly the view matching the one-based index is selected and the other two are cleared, in
    // either the detail or the prize row.
    if (isAward) {
      awardGroup1View.setSelected(index == 1);
      awardGroup2View.setSelected(index == 2);
      awardGroup3View.setSelected(index == 3);
    } else {
      group1View.setSelected(index == 1);
      group2View.setSelected(index == 2);
      group3View.setSelected(index == 3);
    }
  }

  /**
   * 显示对应tab内容
   *
   * @param position tab position
   */
  private void showTabContent(int position) {
    // Each tab replaces the single child of contentLayout.
    switch (position) {
      case 0: // 大赛简介
        contentLayout.removeAllViews();
        contentLayout.addView(descLayout);
        break;
      case 1: // 大赛规则
        contentLayout.removeAllViews();
        // The judges adapter is built on the first visit with a non-empty list; with no judges it
        // stays null and the check repeats on the next visit.
        if (judgesAdapter == null) {
          if (judges != null && !judges.isEmpty()) {
            judgesAdapter = new CompetitionJudgesRcvAdapter(this, judges);
            judgesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            judgesRecycler.setHasFixedSize(true);
            judgesRecycler.setAdapter(judgesAdapter);
          }
        }
        contentLayout.addView(ruleLayout);
        break;
      case 2: // 奖品信息
        contentLayout.removeAllViews();
        contentLayout.addView(awardLayout);
        // The first visit to the prize tab shows the first group's awards, which also creates the
        // adapter.
        if (awardAdapter == null) {
          showAwardList(0);
        }
        break;
    }
  }

  /**
   * 显示获奖列表
   *
   * @param index dub group index
   */
  private void showAwardList(int index) {
    // The first call creates the adapter and shares the main grid's view pool; later calls swap
    // the data. An empty or null list shows noAwardView and hides the list.
    if (groups == null) {
      return;
    }
    List awards = buildAwardList(index);
    if (awardAdapter == null) {
      awardAdapter = new CompetitionDetailAwardRcvAdapter(this, awards);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setRecycleChildrenOnDetach(true);
      layoutManager.setAutoMeasureEnabled(true);
      awardRecycler.setLayoutManager(layoutManager);
      awardRecycler.setHasFixedSize(true);
      RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
      awardRecycler.setRecycledViewPool(pool);
      awardRecycler.setAdapter(awardAdapter);

      awardRecycler.setVisibility(View.VISIBLE);
      if (awards == null || awards.isEmpty()) {
        noAwardView.setVisibility(View.VISIBLE);
        awardRecycler.setVisibility(View.GONE);
      }
    } else {
      if (awards == null || awards.isEmpty()) {
        noAwardView.setVisibility(View.VISIBLE);
        awardRecycler.setVisibility(View.GONE);
      } else {
        awardAdapter.setmData(awards);
        noAwardView.setVisibility(View.GONE);
        awardRecycler.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * 创建获奖列表
   *
   * @param index dub group index
   */
  private List buildAwardList(int index) {
    // Returns null with no groups or an index out of range. Awards come first, then a {type 1,
    // medalCount} entry: two awards with medalCount "5" give three items, no awards with "5" give
    // one. With medalCount "0" the group's own awards list is returned, or null if it is empty.
    if (groups == null || groups.isEmpty() || index >= groups.size()) {
      return null;
    }
    Map<String, Object> map = groups.get(index);
    List awards = (List) map.get("awards");
    List list = new ArrayList();
    String medalCount = map.get("medalCount") == null ? "0" : map.get("medalCount").toString();
    if (awards == null || awards.isEmpty()) {
      if ("0".equals(medalCount)) {
        return null;
      }
      if (awards != null) {
        list.addAll(awards);
      }
      // 添加普通等级
      Map<String, Object> normalMap = new HashMap<>();
      normalMap.put("type", 1);
      normalMap.put("medalCount", medalCount);
      list.add(normalMap);
      return list;
    } else {
      if ("0".equals(medalCount)) {
        return awards;
      }
      list.addAll(awards);
      // 添加普通等级
      Map<String, Object> normalMap = new HashMap<>();
      normalMap.put("type", 1);
      normalMap.put("medalCount", medalCount);
      list.add(normalMap);
      return list;
    }
  }

  private void hideWorkInfo() {
    workInfoView.setVisibility(View.GONE);
  }

  /**
   * 获取大赛详情
   */
  private void loadCompetition() {

    // Reply arrives as what 1 in applyCompetitionDetail; the countdown also calls this when it
    // reaches zero to refresh the state.
    showLoading(true, "加载中，请稍等...");
    try {
      ApiParams params = new ApiParams();
      params.put("token", SettingUtil.getUserToken());
      params.put("currentTime", GlobalUtil.getCurrentTime());
      params.put("competitionId", competitionId);
      HttpUtil.sendPostEncodeAndResultDecode(params.encode(),
          "https://api.service.example/api/app/v1/dubCompetition/selectCompetitionById", handler, 1,
          getRequestTag());
    } catch (Exception e) {
      e.printStackTrace();
      showLoading(false, "");
    }
  }

  /**
   * 加入大赛
   */
  private void joinGroup(String groupId) {
    // An empty id returns before the loading dialog appears; the reply arrives as what 2.
    if (TextUtils.isEmpty(groupId)) {
      return;
    }
    showLoading(true, "请求中，请稍等...");
    try {
      ApiParams params = new ApiParams();
      params.put("token", SettingUtil.getUserToken());
      params.put("currentTime", GlobalUtil.getCurrentTime());
      params.put("groupId", groupId);
      params.put("competitionId", competitionId);
      HttpUtil.sendPostEncode(params.encode(),
          "https://api.service.example/api/app/v1/dubCompetition/joinCompetition", handler, 2,
          getRequestTag());
    } catch (Exception e) {
      e.printStackTrace();
      showLoading(false, "");
    }
  }

  /**
   * 开始大赛
   */
  private void startCompetition() {
    // Reply arrives as what 3 in handleStartResult.
    showLoading(true, "请求中，请稍等...");
    try {
      ApiParams params = new ApiParams();
      params.put("token", SettingUtil.getUserToken());
      params.put("currentTime", GlobalUtil.getCurrentTime());
      params.put("competitionId", competitionId);
      HttpUtil.sendPostEncode(params.encode(),
          "https://api.service.example/api/app/v1/dubCompetition/startCompetition", handler, 3,
          getRequestTag());
    } catch (Exception e) {
      e.printStackTrace();
      showLoading(false, "");
    }
  }

  /**
   * Only a success status fills the fields; a permission error is silent, and any other failure
   * shows the server message.
   */
  private void applyCompetitionDetail(String response) {
    ApiParams params = new ApiParams(response);
    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
      int dubCountLimit = (int) params.get("dubCountLimit", 1);
      int submittedDubCount = (int) params.get("userSubmitDubCount", 0);
      String title = (String) params.get("competitionName", "");
      competitionNo = (String) params.get("competitionNo", "");
      joinType = (String) params.get("joinType", "0");// 加入大赛的方式，0为默认：可以选择组别加入，1为限制了大赛编号参赛
      createId = (String) params.get("createId", "");
      String cover = (String) params.get("posterPath", "");
      String sponsor = (String) params.get("sponsor", "");
      String desc = (String) params.get("competitionDesc", "");
      String rule = (String) params.get("competitionRule", "");
      judgeRule = (String) params.get("judgeRule", "");
      String joinIden = (String) params.get("joinIden", "-1");
      String juryIden = (String) params.get("juryIden", "-1");
      joinUserCount = (String) params.get("joinUserCount", "0");
      status = (String) params.get("status", "0");
      beginTime = (long) params.get("beginTime", 0L);
      endTime = (long) params.get("endTime", 0L);
      currentTime = (long) params.get("currentTime", new Date().getTime());
      // Absolute difference of total and judged works: 10 total with 4 judged gives 6.
      unjudgedCount =
          Math.abs((int) params.get("totalCount", 0) - (int) params.get("judgeCount", 0));

      remainingDubCount = submittedDubCount - dubCountLimit;

      beginDiffMillis = beginTime - currentTime;
      countdownMillis = beginDiffMillis;

      // With like-based ranking ("0"), a missing or past end time forces the ended status locally.
      if ((endTime == 0 || endTime - currentTime < 0) && "0".equals(judgeRule)) {
        status = "-1";
      }

      // Creator wins over judge, and judge over participant. No branch sets 0, so a reload keeps
      // the earlier role if nothing matches.
      if (createId.equals(SettingUtil.getUserId())) {// 发起者
        role = 2;
      } else if ("0".equals(juryIden)) {
        role = 3;
      } else if ("0".equals(joinIden)) {
        role = 1;
      }

      if (workAdapter != null) {
        workAdapter.setCompetitionId(competitionId);
        workAdapter.setStatus(status);
        workAdapter.setRole(role);
      }

      // The cover path is appended to the media host.
      GlobalUtil.imageLoad(coverImage, "https://media.service.example" + cover);
      titleView.setText(title);
      sponsorView.setText(sponsor);
      descView.setText(desc);
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("开始时间：").append(DateUtil.long2Str(beginTime, "yyyy年MM月dd日HH:mm"));
      stringBuilder.append("\n结束时间：").append(DateUtil.long2Str(endTime, "yyyy年MM月dd日HH:mm"));
      timeView.setText(stringBuilder.toString());
      judgeRuleView.setText(rule);
      workCountView.setText("参赛作品");

      if ("0".equals(judgeRule)) {
        judgeScoreView.setText("参赛作品以获得点赞数从多到少排名，若点赞数一致则作品先发布领先名次");
      } else {
        judgeScoreView.setText("参赛作品以获得评委评分从高到低排名，若得分一致则作品先发布领先名次");
      }

      // 评委信息
      Object extra = params.getValue("jurys");
      // Judges are stored before updateStatusView because status "3" checks the judge count there.
      if (extra != null) {
        judges = (List) extra;
        if (!judges.isEmpty()) {
          judgesContainer.setVisibility(View.VISIBLE);
          judgesRecycler.setVisibility(View.VISIBLE);
        }
      }

      // Runs before groups are parsed, so showGroupWorks below already sees the final status and
      // role.
      updateStatusView(judgeRule);

      // 参赛分组信息
      extra = params.getValue("groups");
      if (extra != null) {
        groups = (List<Map<String, Object>>) extra;
        // With fewer than two groups the selectors are hidden; groups after the third get no
        // selector but stay in the list.
        if (groups.size() < 2) {
          awardGroupContainer.setVisibility(View.GONE);
          groupContainer.setVisibility(View.GONE);
        } else {
          for (int i = 0; i < groups.size(); i++) {
            Map<String, Object> map = groups.get(i);
            String groupName =
                map.get("groupName") == null ? "" : map.get("groupName").toString();
            if (i == 0) {
              group1View.setText(groupName);
              awardGroup1View.setText(groupName);
              group1View.setOnClickListener(this);
              awardGroup1View.setOnClickListener(this);
            } else if (i == 1) {
              group2View.setText(groupName);
              awardGroup2View.setText(groupName);
              group2View.setVisibility(View.VISIBLE);
              awardGroup2View.setVisibility(View.VISIBLE);
              group2View.setOnClickListener(this);
              awardGroup2View.setOnClickListener(this);
            } else if (i == 2) {
              group3View.setText(groupName);
              awardGroup3View.setText(groupName);
              group3View.setVisibility(View.VISIBLE);
              awardGroup3View.setVisibility(View.VISIBLE);
              group3View.setOnClickListener(this);
              awardGroup3View.setOnClickListener(this);
            }
          }
          awardGroupContainer.setVisibility(View.VISIBLE);
          groupContainer.setVisibility(View.VISIBLE);

          awardGroup1View.setSelected(true);
          group1View.setSelected(true);
        }
        // The grid always opens on the first group.
        showGroupWorks(0);
      } else {
        awardGroupContainer.setVisibility(View.GONE);
        groupContainer.setVisibility(View.GONE);
      }

    } else if (!ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
      ToastUtil.showLongToast(params.getMessage());
    }
  }


  /**
   * 通过编号加入大赛结果
   */
  private void handleJoinByNoResult(String response) {
    // Code "2" means the number was accepted and a group must still be chosen; code "0" means the
    // user joined. Other codes change nothing.
    ApiParams params = new ApiParams(response);
    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
      String code = (String) params.get("code", "");
      if ("2".equals(code)) {
        showJoinDialog();
      } else if ("0".equals(code)) {
        role = 1;
        updateActionButton();
      }
    } else {
      if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
        // 未登录错误
        new LoginPopupWindow(this).show(recyclerView);
      } else {
        ToastUtil.showLongToast(params.getMessage());
      }
    }
  }

  /**
   * 加入大赛结果
   *
   * @param response server response
   */
  private void handleJoinGroupResult(String response) {
    // On success the user becomes a participant and the bottom bar is redrawn, using the
    // inProgress value from the last detail load.
    ApiParams params = new ApiParams(response);
    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
      role = 1;
      updateActionButton();
    } else {
      if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
        // 未登录错误
        new LoginPopupWindow(this).show(recyclerView);
      } else {
        ToastUtil.showLongToast(params.getMessage());
      }
    }

  }

  /**
   * 开始大赛结果
   */
  private void handleStartResult(String response) {
    // On success the status becomes "0" locally and the join button regains two thirds of the
    // screen width. updateActionButton is not called here, so the bottom bar keeps its old mode.
    ApiParams params = new ApiParams(response);
    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
      ToastUtil.showToast("成功开始大赛!");
      status = "0";
      startButton.setVisibility(View.GONE);
      LayoutUtils.setLayoutWidth(joinLayout, ScreenUtils.getScreenWidth() * 2 / 3);
    } else {
      if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
        // 未登录错误
        new LoginPopupWindow(this).show(recyclerView);
      } else {
        ToastUtil.showLongToast(params.getMessage());
      }
    }
  }

  /**
   * 更新状态，影响一些状态文字以及倒计时view的显示
   *
   * @param judgeRule 评分规则
   */
  private void updateStatusView(String judgeRule) {
    // Needs status, role, judges and the times already set, and always ends by redrawing the
    // bottom bar. Statuses "1" and "2" only hide the work info row.
    boolean showStartBtn = false;
    switch (status) {
      case "-1":
        stateContainer.setVisibility(View.VISIBLE);
        stateView.setVisibility(View.VISIBLE);
        if (role != 0) {
          LayoutUtils.setLayoutWidth(stateView, ScreenUtils.getScreenWidth() * 2 / 3);
          stateView.setText("大赛已结束，查看获奖作品");
          stateView.setOnClickListener(this);
          awardState = 5;
        } else {
          LayoutUtils.setLayoutWidth(stateView, ScreenUtils.getScreenWidth() / 2);
          stateView.setText("大赛已结束");
        }
        beginTimeView.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        showConnectSponsor();
        break;
      case "1":
        hideWorkInfo();
        break;
      case "2":
        hideWorkInfo();
        break;
      case "3":
        // 如果是投票规则
        if ("0".equals(judgeRule)) {
          // With like-based ranking the countdown runs only if the start is still ahead.
          if (beginDiffMillis > 0) {
            hideWorkInfo();
            inProgress = false;
            startCountdown();
          }
        } else { // 评分
          // 如果是发起者才检查是否要出现开始大赛
          if (role == 2 && judges != null && judges.size() >= 3) {
            awardState = 0;
            showStartBtn = true;
          }
        }
        break;
      case "0": // 正常大赛(未开始或进行中)
        // 如果是投票规则
        if ("0".equals(judgeRule)) {
          // In progress only strictly between the start and end times; otherwise the work info is
          // hidden and the countdown runs.
          if (beginTime < currentTime && currentTime < endTime) {
            inProgress = true;
          } else {
            inProgress = false;
            hideWorkInfo();
            startCountdown();
          }
        } else {// 评分
          // With score-based ranking the competition counts as in progress once the start time has
          // passed.
          inProgress = beginDiffMillis < 0;
        }
        showConnectSponsor();
        break;
      case "-2":
        if ("1".equals(judgeRule)) {
          stateContainer.setVisibility(View.VISIBLE);
          stateView.setVisibility(View.VISIBLE);
          LayoutUtils.setLayoutWidth(stateView, ScreenUtils.getScreenWidth() * 2 / 3);
          stateView.setText("大赛已结束，等待评委评分");
          awardState = -1;
          beginTimeView.setVisibility(View.GONE);
          bottomView.setVisibility(View.GONE);
          showConnectSponsor();
        }
        break;
    }
    // The start button replaces the state area; without it the join button takes two thirds of the
    // screen width.
    if (showStartBtn) {
      stateContainer.setVisibility(View.GONE);
      startButton.setVisibility(View.VISIBLE);
      startButton.setOnClickListener(this);
    } else {
      startButton.setVisibility(View.GONE);
      LayoutUtils.setLayoutWidth(joinLayout, ScreenUtils.getScreenWidth() * 2 / 3);
    }

    updateActionButton();
  }

  /**
   * 更新大赛底部功能按钮（需要注意大赛状态）
   */
  private void updateActionButton() {

    // Statuses "0" and "3" branch on role: newcomers get the join button (mode 3), participants a
    // prompt, and judges a review button that is enabled only for "0".
    if ("0".equals(status) || "3".equals(status)) {
      if (role == 0) {
        // 未参赛用户
        actionMode = 3; // 3加入大赛
        bottomView.setVisibility(View.VISIBLE);
        joinParentView.setVisibility(View.VISIBLE);
        readyJoinLayout.setVisibility(View.GONE);
        joinLayout.setOnClickListener(this);
      } else if (role == 1) {
        // A participant may submit only while the competition runs and the status is "0";
        // otherwise a waiting hint is shown.
        if (inProgress && "0".equals(status)) {
          // 已经参赛，未配音或者已经配音了但大赛未结束

          bottomView.setVisibility(View.VISIBLE);
          joinParentView.setVisibility(View.GONE);
          readyJoinLayout.setVisibility(View.VISIBLE);

          // A negative count means more works may be sent: -1 shows the dub entry, 0 shows the
          // submitted hint.
          if (remainingDubCount < 0) {
            // 没配音
            toDubLayout.setVisibility(View.VISIBLE);
            hintText.setText("您已报名，请提交配音作品");
            toDubLayout.setOnClickListener(this);
            dubState = 1;
          } else {
            // 已配音
            toDubLayout.setVisibility(View.GONE);
            hintText.setText("您已提交参赛作品，请等待比赛结果!");
            dubState = 2;
          }
        } else {
          // 未开始大赛前
          bottomView.setVisibility(View.VISIBLE);
          joinParentView.setVisibility(View.GONE);
          readyJoinLayout.setVisibility(View.VISIBLE);
          toDubLayout.setVisibility(View.GONE);
          hintText.setText("您已报名，请等待比赛开始后提交参赛作品");
        }
      } else if (role == 3) {
        if ("0".equals(status)) {
          actionMode = 2; // 评委点评参赛作品
          bottomView.setVisibility(View.VISIBLE);
          joinParentView.setVisibility(View.VISIBLE);
          readyJoinLayout.setVisibility(View.GONE);
          joinButtonView.setText("点评参赛作品");
          // Locale.CHINESE fixes how the number is formatted in the label.
          joinCountView.setText(String.format(Locale.CHINESE, "（%d未评分）", unjudgedCount));
          joinCountView.setVisibility(View.VISIBLE);
          joinLayout.setEnabled(true);
          joinLayout.setOnClickListener(this);
        } else {
          // 比赛未开始前不可点击
          bottomView.setVisibility(View.VISIBLE);
          joinParentView.setVisibility(View.VISIBLE);
          readyJoinLayout.setVisibility(View.GONE);
          joinButtonView.setText("点评参赛作品 (等待大赛开始)");
          joinCountView.setVisibility(View.GONE);
          joinLayout.setEnabled(false);
        }
      }
    } else if ("-2".equals(status)) {
      // 大赛结束，等待评委评分
      dubState = 3;
      if (role == 3) {
        actionMode = 2; // 评委点评参赛作品
        bottomView.setVisibility(View.VISIBLE);
        joinParentView.setVisibility(View.VISIBLE);
        readyJoinLayout.setVisibility(View.GONE);
        joinButtonView.setText("点评参赛作品");
        joinCountView.setText(String.format(Locale.CHINESE, "（%d未评分）", unjudgedCount));
        joinLayout.setOnClickListener(this);
      } else {
        actionMode = 6;
      }
    } else if ("-1".equals(status)) {
      // 大赛结束后
      if (role == 1) {
        actionMode = 4; // 我的参赛作品
        bottomView.setVisibility(View.VISIBLE);
        joinParentView.setVisibility(View.VISIBLE);
        readyJoinLayout.setVisibility(View.GONE);
        joinButtonView.setText("我的参赛作品");
        joinCountView.setVisibility(View.GONE);
        joinLayout.setOnClickListener(this);
      }
    }
    // Runs after the status branches, so the creator always gets the management button, whatever
    // the status.
    if (role == 2) {
      actionMode = 1; // 赛事管理
      bottomView.setVisibility(View.VISIBLE);
      joinParentView.setVisibility(View.VISIBLE);
      readyJoinLayout.setVisibility(View.GONE);
      joinButtonView.setText("赛事管理");
      joinCountView.setText(String.format(Locale.CHINESE, "（%s人参赛）", joinUserCount));
      joinLayout.setOnClickListener(this);
    }
  }

  /**
   * 显示联系主办方按钮
   */
  private void showConnectSponsor() {
    // Non-participants and the creator never see the contact button.
    if (role == 0 || role == 2) {
      return;
    }
    connectSponsorView.setVisibility(View.VISIBLE);
    connectSponsorView.setOnClickListener(this);
  }

  /**
   * 显示距离开始的时间
   */
  ///////////////////////////////////////////////////////////////////////////
  // Countdown
  ///////////////////////////////////////////////////////////////////////////
  private void startCountdown() {
    if (handler == null) {
      return;
    }
    // The countdown replaces the state text inside the same container.
    beginTimeView.setVisibility(View.VISIBLE);
    stateContainer.setVisibility(View.VISIBLE);
    stateView.setVisibility(View.GONE);
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The formatted string is split on ':' into day, hour, minute and second, so it must hold
        // at least four parts.
        String str = DateUtil.secondsformatDays(countdownMillis);
        String[] split = str.split(":");
        String day = split[0];
        String hour = split[1];
        String minute = split[2];
        String second = split[3];
        dayView.setText(day);
        hourView.setText(hour);
        minuteView.setText(minute);
        secondView.setText(second);
        // The shown value is lowered after display; once it reaches zero or below, the countdown
        // row is hidden and the detail is reloaded to recompute the status.
        countdownMillis -= 1000;
        if (countdownMillis > 0) {
          // 每秒重新执行本runnable以刷新倒计时
          if (destroyed || handler == null) {
            return;
          }
          handler.postDelayed(this, 1000);
        } else {
          // 倒计时结束
          beginTimeView.setVisibility(View.GONE);
          loadCompetition();
        }
      }
    });
  }

  /**
   * Does nothing without groups. With several groups a list dialog is built once and reused, with
   * unnamed groups labelled "默认分组"; with one group a confirm dialog joins it directly.
   */
  private void showJoinDialog() {
    if (groups == null || groups.isEmpty()) {
      return;
    }
    if (groups.size() > 1) {
      if (exitDialog == null) {
        DubExitDialog.Builder builder = new DubExitDialog.Builder(this);
        builder.setTitle("大赛分成" + groups.size() + "个分组比赛，请选择分组。");
        ArrayList<String> list = new ArrayList<>();
        for (Map<String, Object> map : groups) {
          Object groupName = map.get("groupName");
          list.add(groupName == null ? "默认分组" : groupName.toString());
        }
        builder.setListData(list);
        exitDialog = builder.create();
        builder.setListListener((adapterView, view, i, l) ->
            onGroupPicked(adapterView, view, i, l));
      }
      exitDialog.show();
    } else {
      GeneralUtils.showToastDialog(this, "", "确定加入当前大赛?",
          "取消", "确定", (di, i) -> onJoinFirstGroup(di, i));
    }
  }

  /**
   * The tapped position indexes groups directly, since the list was built from groups in the same
   * order.
   */
  private void onGroupPicked(AdapterView adapterView, View view, int i, long l) {
    exitDialog.dismiss();
    Object groupId = groups.get(i).get("groupId");
    joinGroup(groupId == null ? "" : groupId.toString());
  }

  private void onJoinFirstGroup(DialogInterface di, int which) {
    di.dismiss();
    Object groupId = groups.get(0).get("groupId");
    joinGroup(groupId == null ? "" : groupId.toString());
  }

  /**
   * Skipped while finishing. The dialog is created on first use; an empty title keeps the previous
   * one, and a dialog already showing is not shown twice.
   */
  private void showLoading(boolean show, String title) {
    if (isFinishing()) {
      return;
    }
    if (loadingDialog == null) {
      loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
      loadingDialog.setTitle("  处理中~  ");
    }
    if (show) {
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

  /**
   * competitionId stays null when the activity was started without an intent.
   */
  private void readCompetitionId() {
    if (getIntent() == null) {
      return;
    }
    competitionId = getIntent().getStringExtra("competitionId");
  }

  @Override
  protected void onDestroy() {
    // The flag and removing all callbacks stop the countdown and drop replies still queued;
    // unregistering matches the registration in onCreate.
    super.onDestroy();
    destroyed = true;
    handler.removeCallbacksAndMessages(null);
    EventBus.getDefault().unregister(this);
  }

  ///////////////////////////////////////////////////////////////////////////
  // EventBus
  ///////////////////////////////////////////////////////////////////////////
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDubCompetitionEvent(DubCompetitionEvent event) {
    // Action 0 records one more submitted work and updates the hint: -1 becomes 0 and hides the
    // dub entry. Action 1 closes the screen.
    if (event.getAction() == 0) {
      remainingDubCount++;
      if (remainingDubCount < 0) {
        // 没配音
        toDubLayout.setVisibility(View.VISIBLE);
        hintText.setText("您已报名，请提交配音作品");
        dubState = 1;
      } else {
        // 已配音
        toDubLayout.setVisibility(View.GONE);
        hintText.setText("您已提交参赛作品，请等待比赛结果!");
        dubState = 2;
      }
    } else if (event.getAction() == 1) {
      finish();
    }
  }

  // 评委提交点评作品成功
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCompetitionJudgeEvent(CompetitionJudgeEvent event) {
    // Only type 0 events for this competition count, and the number never drops below zero.
    if (event.getType() != 0) {
      return;
    }
    if (!competitionId.equals(event.getCompetitionId())) {
      return;
    }
    if (unjudgedCount > 0) {
      unjudgedCount--;
      joinCountView.setText(String.format(Locale.CHINESE, "（%d未评分）", unjudgedCount));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCompetitionCloseEvent(CompetitionCloseEvent event) {
    // Type 0 marks the competition ended without checking its id, pushes the status to the adapter
    // and redraws the state area and bottom bar.
    if (event.getType() != 0) {
      return;
    }
    status = "-1";
    if (workAdapter != null) {
      workAdapter.setStatus("-1");
    }
    updateStatusView(judgeRule);
  }
}
