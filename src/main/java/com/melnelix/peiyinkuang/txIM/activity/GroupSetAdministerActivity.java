/*
 * Lets a group manager pick up to three administrators from the group's member list and save the
 * choice. loadMembers requests the members, and the handler passes the reply to sortMembers.
 * sortMembers builds the sorted list on a pool thread and then sends message 3, so that setupList
 * builds the adapter and attaches the search, side-bar and click listeners on the handler's
 * thread. Clicking a row toggles a flag on the shared members list. Save asks for confirmation,
 * then submitAdministers posts the selected ids. When that succeeds, a refresh event is posted and
 * the screen closes. Both requests share one loading dialog, which every path closes.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.RefreshGroupInfoEvent;
import com.melnelix.peiyinkuang.txIM.adapter.GroupSetAdministerSortAdapter;
import com.melnelix.peiyinkuang.txIM.model.GroupMemberModel;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PinyinComparator;
import com.melnelix.peiyinkuang.utils.PinyinUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.SideBar;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 讨论组设置管理员
 */
public class GroupSetAdministerActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    /**
     * Read from the "groupId" extra that newIntent puts in the Intent. It is sent with both
     * requests.
     */
    private String groupId;

    private RecyclerView mRecyclerView;
    private EditText edtSearchInput;
    private ImageView ivSearchIcon;
    private ImageView ivClearText;
    private SideBar sideBar;
    private TextView dialog;

    /**
     * The full member list, with administrators placed at the head and the owner left out. It is
     * assigned on the pool thread and read on the UI thread only after message 3. filterMembers
     * shows subsets of it, and the click handler changes the flags on its items.
     */
    private List<GroupMemberModel> members;
    private GroupSetAdministerSortAdapter adapter;
    private PinyinComparator<GroupMemberModel> pinyinComparator;
    LinearLayoutManager layoutManager;

    private LoadingMoreDialog2 mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);

        readGroupId();
        findViews();
        setupTouchListener();
        loadMembers();
    }

    /**
     * The comparator is created here, and onCreate calls this before loadMembers, so it exists by
     * the time sortMembers uses it. A touch on the list hides the keyboard, and returning false
     * lets scrolling and row clicks go on.
     */
    private void setupTouchListener() {
        pinyinComparator = new PinyinComparator<>();

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager.isActive()) {
                    // 取消editText焦点
                    edtSearchInput.clearFocus();
                    // 隐藏
                    inputManager.hideSoftInputFromWindow(edtSearchInput.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    private void loadMembers() {
        // showLoading must run first, because it is the call that creates mLoadingDialog before
        // setTitle uses it.
        showLoading();
        mLoadingDialog.setTitle("群员数据载入中...");

        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("groupId", groupId);
            HttpUtil.sendPostEncodeAndResultDecode(params.build(),
                    "https://api.app.example/api/app/v1/group/groupUserList", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            // Only an exception thrown while building the request closes the dialog here. Network
            // failures reach the handler as code 0.
            dismissLoading();
        }

    }

    /**
     * On success the dialog stays open until setupList closes it after sorting. On a bad status it
     * is closed at once.
     */
    private void handleMembersResponse(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List arr = apiParams.getList();
            sortMembers(arr);
        } else {
            ToastUtil.show(this, R.string.data_load_error);
            dismissLoading();
        }
    }

    private void submitAdministers() {
        // This relies on mLoadingDialog already existing, which loadMembers made sure of when the
        // screen opened.
        mLoadingDialog.setTitle("请求处理中...");
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("groupId", groupId);
            params.put("token", SettingUtil.getUserInfo(this).getUserToken());
            // Sends the ids the adapter reports as selected, which comes from the flags the click
            // handler set on the members.
            params.putList(adapter.getSelectedUserIds());
            HttpUtil.sendPostEncode(params.build(),
                    "https://api.app.example/api/app/v1/group/managerSetting", handler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
        }
    }

    /**
     * Message codes: 1 is the member-list reply, 2 is the save reply, 3 means the background sort
     * has finished, and 0 is a network failure. A Handler made while the activity is being created
     * runs these on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //群成员获取
                    handleMembersResponse(msg.obj.toString());
                    break;
                case 2: //设置管理员
                    dismissLoading();
                    String result = msg.obj.toString();
                    ApiParams apiParams = new ApiParams(result);
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.showCenter(GroupSetAdministerActivity.this, "☺ 保存成功~");
                        //更新群详情群管理员
                        EventBus.getDefault().post(new RefreshGroupInfoEvent(1));
                        finish();
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())){
                        ToastUtil.show(GroupSetAdministerActivity.this, R.string.user_permission_error);
                        LoginPopupWindow window = new LoginPopupWindow(GroupSetAdministerActivity.this);
                        window.show(mRecyclerView);
                    } else {
                        ToastUtil.show(GroupSetAdministerActivity.this, "设置管理员失败，请稍候重试~");
                    }
                    break;
                case 3: //适配群员列表
                    setupList();
                    break;
                case 0:
                    ToastUtil.show(GroupSetAdministerActivity.this, R.string.network_error);
                    dismissLoading();
                    break;
            }
        }
    };

    private void findViews() {
        TextView tvTitle = (TextView) findViewById(R.id.titleTt);
        tvTitle.setText("设置管理员");

        mRecyclerView = this.findViewById(R.id.rcv);
        edtSearchInput = this.findViewById(R.id.edt_search_input);
        ivSearchIcon = this.findViewById(R.id.iv_icon_search);
        ivClearText = this.findViewById(R.id.iv_clear_text);
        RelativeLayout rlBtn = this.findViewById(R.id.rl_btn);

        // The save label is built in code and added to rl_btn. The click is handled on rl_btn, not
        // on the label.
        TextView textView = new TextView(this);
        textView.setText("保存");
        textView.setTextColor(getResources().getColor(R.color.black_000832));
        textView.setTextSize(16);
        rlBtn.addView(textView);

        sideBar = (SideBar) findViewById(R.id.sideBar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        rlBtn.setOnClickListener(this);
        ivClearText.setOnClickListener(this);

        // Turning off change animations stops the row from flashing when updateSelection redraws
        // it after a toggle.
        SimpleItemAnimator animator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
    }

    /**
     * Runs once members is ready. The listeners are attached only now, because the side bar, the
     * search box and the click handler all read members and adapter.
     */
    private void setupList() {

        SimpleItemAnimator animator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new GroupSetAdministerSortAdapter(this, members);
        mRecyclerView.setAdapter(adapter);
        dismissLoading();

        //侧边栏字母搜索
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // A position of -1 means no member has that letter, so the list does not scroll.
                if (position != -1) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        });

        //edittext字母搜索
        edtSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit filters again. Clearing the text hands the full list back to the
                // adapter.
                filterMembers(s.toString());
                if (s.length() == 0) {
                    ivSearchIcon.setVisibility(View.VISIBLE);
                    ivClearText.setVisibility(View.GONE);
                } else {
                    if (ivSearchIcon.getVisibility() == View.VISIBLE) {
                        ivSearchIcon.setVisibility(View.GONE);
                    }
                    ivClearText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clearing a flag always works. Setting one is refused once three members are selected.
        // For example, with three chosen, a click on an unchosen member shows the limit toast and
        // changes nothing, while a click on a chosen one frees a slot.
        adapter.setMemberClickListener(new GroupSetAdministerSortAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(GroupMemberModel member, int position) {
                // Filtered lists hold the same objects as members, so the clicked model is found
                // in the full list even when the adapter position refers to a filtered view.
                int orignPos = members.indexOf(member);
                GroupMemberModel oldBean = members.get(orignPos);
                if (oldBean.isOwnerOrAdmin()) {
                    oldBean.setOwnerOrAdmin(false);
                } else {
                    if (adapter.getSelectedCount() == 3) {
                        ToastUtil.showCenter(GroupSetAdministerActivity.this, "\uD83D\uDE22 管理员人数已达上限~");
                    } else {
                        oldBean.setOwnerOrAdmin(true);
                    }
                }
                members.set(orignPos, oldBean);
                adapter.updateSelection(position);
            }
        });

    }

    private void readGroupId() {
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
    }

    public static Intent newIntent(Context context, String groupId) {
        Intent intent = new Intent(context, GroupSetAdministerActivity.class);
        intent.putExtra("groupId", groupId);
        return intent;
    }

    /**
     * Turns raw maps into models on a pool thread. A missing name, id or picture becomes "", and a
     * missing state becomes "1". State "0" is the owner and is skipped. State "2" is an
     * administrator and goes to the owners list, labelled 管理员. Everyone else is labelled with the
     * first pinyin letter, or "#".
     */
    private void sortMembers(final List rawMembers) {
        ThreadManager.normalPool.execute(new Runnable() {
            @Override
            public void run() {

                members = new ArrayList<>();
                List<GroupMemberModel> owners = new ArrayList<>();

                for (int i = 0, length = rawMembers.size(); i <length; i++) {
                    Map item = (Map) rawMembers.get(i);
                    String name = item.get("groupUserName") == null ? "" : item.get("groupUserName").toString();
                    String userId = item.get("userId") == null ? "" : item.get("userId").toString();
                    String img = item.get("headPicture") == null ? "" : item.get("headPicture").toString();
                    String state = item.get("groupUserState") == null ? "1" : item.get("groupUserState").toString();
                    GroupMemberModel bean = new GroupMemberModel();
                    bean.setName(name);
                    bean.setHeadPicture(img);
                    bean.setUserId(userId);
                    bean.setState(state);
                    String pinyin = PinyinUtils.getPingYin(name);

                    //如果是群主，就不放进列表
                    if (TextUtils.isEmpty(pinyin)) {
                        switch (state) {
                            case "0":
                                //把群主从普通群员中剔除
                                LogUtil.e("这是群主：" + userId);
                                break;
                            case "2":
                                bean.setOwnerOrAdmin(true);
                                bean.setLetters("管理员");
                                // The first administrator goes at index 0, and each one after it
                                // is inserted at index 1. For administrators A, B and C arriving
                                // in that order, the list is [A], then [A,B], then [A,C,B].
                                if (owners.size() > 0) {
                                    owners.add(1, bean);
                                } else {
                                    owners.add(0, bean);
                                }
                                break;
                            default:
                                bean.setOwnerOrAdmin(false);
                                bean.setLetters("#");
                                members.add(bean);
                        }
                    } else {
                        // Takes the first pinyin character in upper case. Anything outside A–Z,
                        // such as a digit, gets the "#" label.
                        String sortString = pinyin.substring(0, 1).toUpperCase();
                        switch (state) {
                            case "0":
                                //把群主从普通群员中剔除
                                LogUtil.e("这是群主：" + userId);
                                break;
                            case "2":
                                bean.setOwnerOrAdmin(true);
                                bean.setLetters("管理员");
                                if (owners.size() > 0) {
                                    owners.add(1, bean);
                                } else {
                                    owners.add(0, bean);
                                }
                                break;
                            default:
                                bean.setOwnerOrAdmin(false);
                                if (sortString.matches("[A-Z]")) {
                                    bean.setLetters(sortString.toUpperCase());
                                } else {
                                    bean.setLetters("#");
                                }
                                members.add(bean);
                        }
                    }

                }
                // 根据a-z进行排序源数据
                Collections.sort(members, pinyinComparator);
                //将管理员置顶
                members.addAll(0, owners);

                // Passes the finished list to the handler, so the adapter is built on the main
                // thread.
                handler.sendEmptyMessage(3);
            }
        });

    }

    /**
     * A member matches when the name contains the text, or when its first-letter spelling starts
     * with the text as typed, in lower case or in upper case. An empty filter passes the members
     * list itself, not a copy.
     */
    private void filterMembers(String filterStr) {
        List<GroupMemberModel> filterDataList = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = members;
        } else {
            filterDataList.clear();
            for (GroupMemberModel model : members) {
                String name = model.getName();
                if (name.contains(filterStr) || PinyinUtils.getFirstSpell(name).startsWith(filterStr)
                        || PinyinUtils.getFirstSpell(name).toLowerCase().startsWith(filterStr)
                        || PinyinUtils.getFirstSpell(name).toUpperCase().startsWith(filterStr)) {
                    filterDataList.add(model);
                }
            }
            // 根据a-z进行排序
            Collections.sort(filterDataList, pinyinComparator);
        }
        adapter.setMembers(filterDataList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_text:
                edtSearchInput.setText("");
                break;
            case R.id.rl_btn:
                //保存选中数据
                List selectData = adapter.getSelectedUserIds();
                if (selectData.size() == 0) {
                    ToastUtil.show(this, "请选择要设置为管理员的群成员");
                } else {
                    LogUtil.e("selectData:" + selectData.toString());
                    showConfirmDialog("", "确认更新群管理员？", "保存", "取消");
                }
                break;
        }
    }

    /**
     * The confirm button closes the dialog before it calls submitAdministers. The cancel button
     * only closes it.
     */
    private void showConfirmDialog(String title, String message, String positiveBtn, String negativeBtn) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        submitAdministers();
                    }
                });

        builder.setNegativeButton(negativeBtn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    private void showLoading() {
        // Created once and reused. It cannot be cancelled, so the user waits for a reply or for an
        // error path to close it.
        if (mLoadingDialog == null) {
            //创建加载进度条
            mLoadingDialog = new LoadingMoreDialog2(this, R.style.dialog);
            mLoadingDialog.setTitle("请求处理中...");
            mLoadingDialog.setCancelable(false); // 取消点击屏幕进度条不会消失
        }
        if (!mLoadingDialog.isShowing())
            mLoadingDialog.show();
    }

    private void dismissLoading() {
        // The null check covers any call that happens before showLoading has created the dialog.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
