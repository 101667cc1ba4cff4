/*
 * Shows one chat group's members and lets the owner or an admin remove members. The member list is
 * fetched by POST, and the reply comes back through the handler as message 1.
 * handleMembersResponse records ownership and server time, then hands the raw rows to a background
 * pool. parseMemberList builds and sorts the models there and posts message 3, and
 * initRecyclerView then builds the adapter on the main thread. Removal sends message 2 with the
 * row position, and onDestroy posts a refresh event if any removal succeeded. Mute mode (intent
 * type "1") drops the menu, the header and the owner/admin rows, and sends row taps to
 * ChoiceBannedTimeActivity.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.RefreshGroupInfoEvent;
import com.melnelix.peiyinkuang.txIM.adapter.GroupMemberSortAdapter;
import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PinyinComparator;
import com.melnelix.peiyinkuang.utils.PinyinUtils;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SideBar;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 群成员列表
 */

public class GroupMemberListActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

  private TextView titleText;
  /**
   * Created in code by initViews only outside mute mode, so in mute mode this and cancelText stay
   * null.
   */
  private ImageView moreIcon;
  private ImageView searchIcon, clearTextIcon;
  private EditText searchInput;
  /**
   * Built lazily by togglePopupWindow on the first menu tap, then reused.
   */
  private PopupWindow popupWindow;


  private RecyclerView recyclerView;
  private GroupMemberSortAdapter memberAdapter;

  LinearLayoutManager layoutManager;

  private SideBar sideBar;
  /**
   * Full sorted member list, reassigned on a pool thread by parseMemberList; filtering hands
   * subsets to the adapter but always starts from this list.
   */
  private List<GroupMemberModel> memberList;
  private PinyinComparator pinyinComparator;
  private LoadingMoreDialog2 loadingDialog;


  private String groupId;
  /**
   * True only when the intent's type extra is "1"; read by initViews, initRecyclerView and
   * parseMemberList.
   */
  private boolean isMuteMode;

  /**
   * Set by handleMembersResponse by comparing groupOwnerId with the logged-in user's id.
   */
  private boolean isOwner;    // 是否群主
  /**
   * Set by parseMemberList when the current user's own row has state "2"; it is never reset to
   * false.
   */
  private boolean isAdmin;      // 是否管理员

  private TextView cancelText;

  /**
   * Taken from the list response, falling back to local time, and passed to the adapter.
   */
  private long serverTime;        // 服务器当前时间
  /**
   * Read by onDestroy to decide whether to post RefreshGroupInfoEvent.
   */
  private boolean memberRemoved;  // 是否移除了群成员
  /**
   * Kept because the remove response only carries back the row position, not the user id.
   */
  private String removingUserId;  // 正在移除的群成员


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_member_list);
    // Must run before initViews, which checks isMuteMode to decide which header views to create.
    readIntentExtras();
    initViews();
    // Creates pinyinComparator before loadGroupMembers, because the background parse sorts with
    // it.
    initEvents();
    loadGroupMembers();
  }

  private void initEvents() {
    pinyinComparator = new PinyinComparator();
    recyclerView.setOnTouchListener((view, motionEvent) -> hideKeyboardOnTouch(view, motionEvent));
  }

  private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent) {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    boolean isOpen = inputMethodManager.isActive();
    if (isOpen) {
      // 隐藏输入法
      searchInput.clearFocus();
      inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }
    // Returning false leaves the touch unconsumed, so the list still scrolls after the keyboard is
    // hidden.
    return false;
  }

  /**
   * The visibility of cancelText set here is what onClick checks to tell remove mode from normal
   * mode.
   */
  private void updateTitleMode(boolean isRemoveMode) {
    if (isRemoveMode) {
      titleText.setText("删除群主成员");
      cancelText.setVisibility(View.VISIBLE);
      moreIcon.setVisibility(View.GONE);
    } else {
      titleText.setText("群组成员");
      cancelText.setVisibility(View.GONE);
      moreIcon.setVisibility(View.VISIBLE);
    }
  }

  private void loadGroupMembers() {
    // The dialog stays up through the background parse and is dismissed in initRecyclerView or on
    // an error path.
    showLoading();
    loadingDialog.setTitle("群员数据载入中...");
    try {
      ApiParams apiParams = new ApiParams();
      apiParams.put("currentTime",  GlobalUtil.getCurrentTime());
      apiParams.put("groupId", groupId);
      apiParams.put("token", SettingUtil.getUserToken());
      // The reply arrives in the handler as what 1 and goes to handleMembersResponse.
      HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.example/api/app/v1/group/groupUserList", handler, 1, getRequestTag());
    } catch (Exception e) {
      e.printStackTrace();
      dismissLoading();
    }
  }

  private void handleMembersResponse(String dataString) {
    ApiParams apiParams = new ApiParams(dataString);
    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
      // A missing owner id becomes "" so the equals call below cannot throw.
      String ownerId = apiParams.get("groupOwnerId") == null ? "" : apiParams.get("groupOwnerId").toString();
      // The cast needs the stored value to be a boxed Long; the default is local time.
      serverTime = (long) apiParams.getOrDefault("currentTime", GlobalUtil.getCurrentTime());
      LogUtil.i("groupOwnerId:" + ownerId);
      if (ownerId.equals(SettingUtil.getUserInfo(this).getUserId())) {
        LogUtil.e("是管理员");
        isOwner = true;
      } else {
        isOwner = false;
      }
      // Parsing leaves the main thread; the screen keeps showing the loading dialog until message
      // 3 arrives.
      parseMembersAsync(apiParams.getDataList());
    } else {
      // On failure no adapter is created, so memberAdapter stays null and the null checks
      // elsewhere skip it.
      ToastUtil.show(GroupMemberListActivity.this, R.string.data_load_error);
      dismissLoading();
    }
  }


  /**
   * position is msg.arg1, which the remove dialog passed to sendPostEncode.
   */
  private void handleRemoveResponse(String dataString, int position) {
    ApiParams apiParams = new ApiParams(dataString);
    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
      memberRemoved = true;
      try {
        // The adapter row is removed by position, but memberList is cleaned by user id, so a later
        // search still excludes the removed member.
        memberAdapter.removeData(position);
        // Iterates backwards so that remove(i) does not shift entries still to be checked; every
        // entry with the id is removed.
        for (int i = memberList.size() - 1; i >= 0; i--) {
          if (memberList.get(i).getUserId().equals(removingUserId)) {
            memberList.remove(i);
          }
        }
      } catch (Exception e) {
        // Failures are only logged; the server-side removal already succeeded, so memberRemoved
        // stays true.
        LogUtil.e(e.toString());
      }
    } else {
      ToastUtil.show(GroupMemberListActivity.this, R.string.data_load_error);
    }
  }


  private void initViews() {
    titleText = (TextView) findViewById(R.id.titleTt);
    recyclerView = (RecyclerView)findViewById(R.id.rcv);
    searchInput = (EditText) findViewById(R.id.edt_search_input);
    searchIcon = (ImageView) findViewById(R.id.iv_icon_search);
    clearTextIcon = (ImageView) findViewById(R.id.iv_clear_text);
    sideBar = (SideBar)findViewById(R.id.sideBar);
    TextView dialog = (TextView)findViewById(R.id.dialog);
    sideBar.setTextView(dialog);
    clearTextIcon.setOnClickListener(this);
    // Mute mode gets no menu button, so rl_btn has no click listener in that mode.
    if (isMuteMode) {
      titleText.setText("禁言");
    } else {
      titleText.setText("群组成员");
      RelativeLayout menuLayout = findViewById(R.id.rl_btn);
      cancelText = new TextView(this);
      cancelText.setText("取消");
      cancelText.setTextColor(getResources().getColor(R.color.gray_686868));
      cancelText.setTextSize(15);
      cancelText.setVisibility(View.GONE);
      menuLayout.addView(cancelText);

      moreIcon = new ImageView(this);
      moreIcon.setImageResource(R.mipmap.icon_more_black);
      menuLayout.addView(moreIcon);
      // The whole layout is the click target and reaches onClick as R.id.rl_btn.
      menuLayout.setOnClickListener(this);
    }

  }

  /**
   * Runs on the main thread from message 3, after parseMemberList has filled memberList and
   * isAdmin.
   */
  private void initRecyclerView() {
    layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    //  固定RecyclerView的大小
    //  如果知道Adapter内容的改变不会影响RecyclerView宽高的话，那么designate as true来提高性能。
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(layoutManager);
    memberAdapter = new GroupMemberSortAdapter(this, memberList, isMuteMode, isAdmin);
    memberAdapter.setCurrentTime(serverTime);

    if (isMuteMode) {
      // A row tap passes the adapter's value s, with the group id, to the ban-time screen.
      memberAdapter.setListener(s -> ChoiceBannedTimeActivity.start(this, groupId, s));
    } else {
      //添加头视图
      View headerView = View.inflate(this, R.layout.item_group_add_member_bottom, null);
      headerView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          startActivity(GroupInviteMemberListActivity.createIntent(GroupMemberListActivity.this, groupId));
        }
      });
      // The header row opens the invite screen, the same action as the menu's invite button.
      memberAdapter.setHeader(headerView);
    }

    recyclerView.setAdapter(memberAdapter);
    // Ends the loading dialog that loadGroupMembers opened.
    dismissLoading();

    //设置右侧[A-Z]快速导航栏触摸监听
    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
      @Override
      public void onTouchingLetterChanged(String s) {
        //该字母首次出现的位置
        int position = memberAdapter.findPositionForSection(s.charAt(0));
        if (position != -1) {
          layoutManager.scrollToPositionWithOffset(position, 0);
        }
      }
    });

    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
        filterMembers(s.toString());

        if (s.length() == 0) {
          searchIcon.setVisibility(View.VISIBLE);
          clearTextIcon.setVisibility(View.GONE);
        } else {
          if (searchIcon.getVisibility() == View.VISIBLE) {
            searchIcon.setVisibility(View.GONE);
          }
          clearTextIcon.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    //设置删除按钮监听
    memberAdapter.setRemoveListener((model, position) -> showRemoveMemberDialog(model.getUserId(), position));
  }

  /**
   * 移除群成员
   * @param userId
   * @param position
   */
  private void showRemoveMemberDialog(String userId, int position) {
    DoubleChoiceDialog dialog = new DoubleChoiceDialog.Builder(this)
            .setMessage("是否把该用户移出该群？")
            .setTitle("提示")
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stored before the request so handleRemoveResponse can match memberList entries
                // by id.
                removingUserId = userId;
                showLoading();
                loadingDialog.setTitle("请求处理中...");
                try {
                  ApiParams apiParams = new ApiParams();
                  apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                  apiParams.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
                  apiParams.put("groupId", groupId);
                  apiParams.put("removeUserId", userId);
                  // Sent with what 2 and the position, which come back as msg.what and msg.arg1.
                  HttpUtil.sendPostEncode(apiParams.buildParams(), "https://api.example/api/app/v1/group/removeGroupUser", handler, 2, position, getRequestTag());
                } catch (Exception e) {
                  e.printStackTrace();
                  dismissLoading();
                }
              }
            }).create();

    dialog.show();
  }

  private void readIntentExtras() {
    Intent intent = getIntent();
    groupId = intent.getStringExtra("groupId");
    String type = intent.getStringExtra("type");
    // A null or any other value leaves mute mode off.
    if ("1".equals(type)) {
      isMuteMode = true;
    }
  }

  /**
   * Uses the same extra keys that readIntentExtras reads back.
   */
  public static Intent createIntent(Context context, String groupId, String type) {
    Intent intent = new Intent(context, GroupMemberListActivity.class);
    intent.putExtra("groupId", groupId);
    intent.putExtra("type", type);
    return intent;
  }

  /**
   * 解析群成员列表 - 异步
   * @param memberList
   */
  private void parseMembersAsync(List memberList) {
    // parseMemberList ends by posting message 3 to move back to the main thread.
    ThreadManager.normalPool.execute(() -> parseMemberList(memberList));
  }

  /**
   * The parameter is the raw response rows and shadows the field, so this.memberList is the field
   * being rebuilt. Missing values default to "" for name, id and picture, "1" for state, "0" for
   * sex and 0 for loginTime.
   */
  private void parseMemberList(List memberList) {
    this.memberList = new ArrayList<>();
    List<GroupMemberModel> ownerList = new ArrayList<>();
    for (int i = 0; i < memberList.size(); i++) {
      Map map = (Map) memberList.get(i);
      String name = map.get("groupUserName") == null ? "" : map.get("groupUserName").toString();
      String userId = map.get("userId") == null ? "" : map.get("userId").toString();
      String state = map.get("groupUserState") == null ? "1" : map.get("groupUserState").toString();
      String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
      String sex = map.get("sex") == null ? "0" : map.get("sex").toString();
      long loginTime = map.get("loginTime") == null ? 0 : (long) map.get("loginTime");

      GroupMemberModel item = new GroupMemberModel();
      item.setName(name);
      item.setHeadPicture(headPicture);
      item.setUserId(userId);
      item.setState(state);
      item.setSex(sex);
      item.setLoginTime(loginTime);

      // 是否是我本人
      if (userId.equals(SettingUtil.getUserId())) {
        item.setMe(true);
        if (state.equals("2")) {
          isAdmin = true;
        }
      }

      String pinyin = PinyinUtils.getPingYin(name);
      // A name with no pinyin goes under "#" as a regular row, even if its state marks an owner or
      // admin.
      if (TextUtils.isEmpty(pinyin)) {
        item.setOwnerOrAdmin(false);
        item.setLetters("#");
        this.memberList.add(item);
      } else {
        String sortString = pinyin.substring(0, 1).toUpperCase();
        // The owner is always inserted at index 0 and admins at index 1. For rows admin A, owner
        // O, admin B, the list goes [A], then [O,A], then [O,B,A].
        if (state.equals("0")) {    // 群主是0
          item.setOwnerOrAdmin(true);
          item.setLetters("群主、管理员");
          ownerList.add(0, item);
        } else if (state.equals("2")) {      // 管理员是2
          item.setOwnerOrAdmin(true);
          item.setLetters("群主、管理员");
          if (ownerList.size() > 0) {
            ownerList.add(1, item);
          } else {
            ownerList.add(0, item);
          }
        } else {       // 普通成员
          item.setOwnerOrAdmin(false);
          // The first pinyin letter picks the section, for example "Z" for a name starting with 张;
          // digits or symbols fall under "#".
          if (sortString.matches("[A-Z]")) {
            item.setLetters(sortString.toUpperCase());
          } else {
            item.setLetters("#");
          }
          this.memberList.add(item);
        }
      }
    }

    // Only regular members are sorted. In mute mode the owner/admin list is never added, so those
    // rows do not appear at all.
    Collections.sort(this.memberList, pinyinComparator);
    if (!isMuteMode) {
      this.memberList.addAll(0, ownerList);
    }
    // Hands control back to the main thread, where the handler calls initRecyclerView.
    handler.sendEmptyMessage(3);
  }

  /**
   * 根据输入框中的值来过滤数据并更新RecyclerView
   *
   * @param filterStr
   */
  private void filterMembers(String filterStr) {
    List<GroupMemberModel> filterDataList = new ArrayList<>();
    if (TextUtils.isEmpty(filterStr)) {
      // An empty filter passes the field list itself to the adapter, not a copy.
      filterDataList = memberList;
    } else {
      filterDataList.clear();
      for (GroupMemberModel memberModel : memberList) {
        String name = memberModel.getName();
        // A name matches on a substring, or when its pinyin initials start with the input in
        // original, lower or upper case; initials "ZS" match typing "zs".
        if (name.contains(filterStr) || PinyinUtils.getFirstSpell(name).startsWith(filterStr)
                || PinyinUtils.getFirstSpell(name).toLowerCase().startsWith(filterStr)
                || PinyinUtils.getFirstSpell(name).toUpperCase().startsWith(filterStr)) {
          filterDataList.add(memberModel);
        }
      }
      // The matches are re-sorted with the comparator, so the pinned owner/admin block built in
      // parseMemberList is not kept in search results.
      Collections.sort(filterDataList, pinyinComparator);
    }
    memberAdapter.setmData(filterDataList);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_clear_text:
        searchInput.setText("");
        break;
      case R.id.rl_btn:     // 右上角按钮：取消删除模式或弹出操作菜单
        // A visible cancel text means remove mode is on, so the tap leaves it instead of opening
        // the menu.
        if (cancelText.getVisibility() == View.VISIBLE) {
          if (memberAdapter != null && memberAdapter.isManageMode()) {
            memberAdapter.setManageMode(false);
            updateTitleMode(false);
          }
        } else {
          // The first call builds the window. Later calls dismiss the existing one first, and it
          // is then shown again below.
          togglePopupWindow();
          //设置背景阴影效果
          PopUpWindowUtil.setBackgroundAlpha(this, 0.7f);
          //在底部显示
          popupWindow.showAtLocation(recyclerView, Gravity.BOTTOM, 0, 0);
        }
        break;
    }
  }

  private void togglePopupWindow() {
    if (popupWindow == null) {
      initPopupWindow();
    } else {
      popupWindow.dismiss();
    }
  }

  private void initPopupWindow() {
    View contentView = View.inflate(this, R.layout.popwind_group_member_operate, null);
    TextView btnInvite = (TextView) contentView.findViewById(R.id.btn_invite);
    TextView btnDelete = (TextView) contentView.findViewById(R.id.btn_delete);
    TextView btnCannel = (TextView) contentView.findViewById(R.id.btn_cannel);

    // Hidden for plain members. isAdmin is only known after parsing, so the flags in effect when
    // the popup is first built are the ones that count.
    if (!isOwner && !isAdmin) {
      btnDelete.setVisibility(View.GONE);
    }

    // Focusable, so a tap outside or the back key dismisses the popup, which runs the listener
    // that restores alpha.
    popupWindow = new PopupWindow(contentView, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setAnimationStyle(R.style.popupstyle_bottom);
    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    popupWindow.setFocusable(true);
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // Undoes the 0.7 dimming applied in onClick.
        PopUpWindowUtil.setBackgroundAlpha(GroupMemberListActivity.this, 1f);
      }
    });

    // 点击后取消
    btnCannel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.dismiss();
      }
    });

    // 邀请成员
    btnInvite.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.dismiss();
        startActivity(GroupInviteMemberListActivity.createIntent(GroupMemberListActivity.this, groupId));
      }
    });

    // 删除群主成员
    btnDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.dismiss();
        // Checked again at tap time, since the flags can change after the popup was built.
        if (isOwner || isAdmin) {
          if (memberAdapter != null) {
            // The manage flag toggles, but the title is always set to remove mode.
            memberAdapter.setManageMode(!memberAdapter.isManageMode());
            updateTitleMode(true);
          }
        } else {
          ToastUtil.show(GroupMemberListActivity.this, "群主才有权限删除群员!");
        }
      }
    });
  }


  /**
   * One dialog is created lazily and reused; each caller sets its own title after this call.
   */
  private void showLoading() {
    if (loadingDialog == null) {
      loadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
      loadingDialog.setTitle("请求处理中...");
      loadingDialog.setCancelable(false);
    }
    if (!loadingDialog.isShowing()) {
      loadingDialog.show();
    }
  }

  private void dismissLoading() {
    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
  }

  /**
   * Message codes: 0 network error, 1 member list reply, 2 remove reply (position in arg1), 3
   * parse finished.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what){
        case 0: //网络错误
          ToastUtil.show(GroupMemberListActivity.this, R.string.network_error);
          dismissLoading();
          break;
        case 1: // 获取群员数据
          // Loading stays up here because parsing continues in the background.
          handleMembersResponse(msg.obj.toString());
          break;
        case 2: // 移除群员回调
          // The dialog is dismissed before the reply is handled, so it closes on both success and
          // failure.
          dismissLoading();
          handleRemoveResponse(msg.obj.toString(), msg.arg1);
          break;
        case 3: // 初始化群员
          initRecyclerView();
          break;
      }
    }
  };

  @Override
  public void onBackPressed() {
    // Back first leaves remove mode; only a second press closes the screen.
    if (memberAdapter != null && memberAdapter.isManageMode()) {
      memberAdapter.setManageMode(false);
      updateTitleMode(false);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // Only posted after a successful removal, so other screens reload group info just when
    // membership changed.
    if (memberRemoved) {
      EventBus.getDefault().post(new RefreshGroupInfoEvent(2));
    }
    super.onDestroy();
  }

}
