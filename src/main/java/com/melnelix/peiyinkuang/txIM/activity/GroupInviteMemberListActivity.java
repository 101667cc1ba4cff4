/*
 * Loads the members a group can invite for the current user, shows them in a RecyclerView, and
 * sends group invitations for one member or for a batch. The group id comes from the launching
 * Intent, and loadMemberList posts it to the server. Replies reach the handler by message code: 0
 * is a network error, 1 is the member list, 2 is a single invite result and 3 is a batch invite
 * result. The loaded list lives in inviteMembers and is passed to the adapter; select and invite
 * flags set on its entries are followed by a notify so rows redraw. Batch mode shows a bottom bar
 * whose select-all and invite buttons use the adapter, which exists only once the list has loaded.
 */
package com.melnelix.peiyinkuang.txIM.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.show.model.InviteMemberEntity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupInviteMemberListAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.ArrayList;
import java.util.List;

public class GroupInviteMemberListActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private RecyclerView recyclerView;

    private GroupInviteMemberListAdapter adapter;
    private LinearLayout bottomButtonLayout;
    private RelativeLayout batchButtonLayout;
    private TextView selectAllView;
    private TextView inviteView;
    private TextView batchTextView;

    private List<InviteMemberEntity> inviteMembers;

    private LoadingMoreDialog2 loadingDialog;

    private EditText searchInput;
    private ImageView searchIcon;
    private ImageView clearIcon;

    private String groupId;
    /**
     * Index in inviteMembers of the member whose single invite is pending; the code 2 reply reads
     * it to mark that entry as invited.
     */
    private int selectedPosition;

    /**
     * Created during field initialisation on the main thread, so it handles messages on the main
     * looper, where touching views is allowed. HttpUtil delivers each reply here with what set to
     * the code passed with the request.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 网络异常
                    ToastUtil.show(GroupInviteMemberListActivity.this, R.string.network_error);
                    hideLoading();
                    break;
                case 1:
                    // Loading the list never shows the loading dialog, so unlike the other codes
                    // there is nothing to hide here.
                    parseMemberList(msg.obj.toString());
                    break;
                case 2:
                    hideLoading();
                    handleInviteResponse(msg.obj.toString(),false);
                    break;
                case 3:
                    hideLoading();
                    handleInviteResponse(msg.obj.toString(),true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_invite_member_list);
        // parseIntent must run before loadMemberList because the request needs groupId. initViews
        // must run before setListeners because the listeners attach to the views it looks up.
        parseIntent();
        initViews();
        setListeners();
        loadMemberList();
    }

    private void loadMemberList(){
        // Any exception while building the parameters is only logged, so no request goes out and
        // the list stays empty.
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            params.put("currentTime" , GlobalUtil.getCurrentTime());
            params.put("groupId",groupId);
            // The decoded reply comes back as message 1.
            HttpUtil.sendPostEncodeAndResultDecode(params.build(), "https://api.server.example/api/app/v1/group/userRequestList", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        TextView titleTv = findViewById(R.id.titleTt);
        titleTv.setText("关注我的人");

        recyclerView = (RecyclerView) findViewById(R.id.rcv);

        batchButtonLayout = (RelativeLayout) findViewById(R.id.rl_btn);
        // The batch toggle label is built in code and placed inside rl_btn; setBatchMode switches
        // its text between the two labels.
        batchTextView = new TextView(this);
        batchTextView.setText("批量邀请");
        batchTextView.setTextSize(16);
        batchTextView.setTextColor(getResources().getColor(R.color.black_000832));
        batchButtonLayout.addView(batchTextView);//添加TextView

        selectAllView = (TextView) findViewById(R.id.tv_all);
        inviteView = (TextView) findViewById(R.id.tv_invite);

        bottomButtonLayout = (LinearLayout) findViewById(R.id.ll_bottom_button);
        searchInput = (EditText) findViewById(R.id.edt_search_input);
        searchIcon = (ImageView) findViewById(R.id.iv_icon_search);
        clearIcon = (ImageView) findViewById(R.id.iv_clear_text);

        // Turns off the cross-fade RecyclerView plays when a single item is changed in place.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
    }

    private void setListeners() {
        clearIcon.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        inviteView.setOnClickListener(this);
        // Does nothing until the list has loaded, because the adapter is created only then.
        batchButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    boolean batchMode = !adapter.isSelectMode();
                    setBatchMode(batchMode);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; an empty string restores the full list.
                filterMembers(s.toString());
                if (s.length() == 0) {
                    searchIcon.setVisibility(View.VISIBLE);
                    clearIcon.setVisibility(View.GONE);
                } else {
                    if (searchIcon.getVisibility() == View.VISIBLE) {
                        searchIcon.setVisibility(View.GONE);
                    }
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Returning false leaves the touch unconsumed, so the list still scrolls and its rows
        // still get clicks.
        recyclerView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                // 触摸列表时隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    searchInput.clearFocus();
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Keeps members whose getCreateUserName contains the query as a case-sensitive substring;
     * members with a null name never match. For example, query "an" keeps "Dan" but not "Ann".
     * Nothing happens before the list has loaded. An empty query hands the adapter the
     * inviteMembers list itself.
     */
    private void filterMembers(String query) {
        if (adapter == null || inviteMembers == null) {
            return;
        }
        List<InviteMemberEntity> filterMembers = new ArrayList<>();
        if (TextUtils.isEmpty(query)) {
            filterMembers = inviteMembers;
        } else {
            filterMembers.clear();
            for (InviteMemberEntity entity : inviteMembers) {
                String userName = entity.getCreateUserName();
                if (userName != null && userName.contains(query)) {
                    filterMembers.add(entity);
                }
            }
        }
        adapter.setmData(filterMembers);
    }


    /**
     * Entering batch mode slides the bottom bar in. Leaving it slides the bar out and resets the
     * count to 0, which disables the invite button and restores the select-all label. Either way
     * the adapter is told last, so callers need a non-null adapter.
     */
    private void setBatchMode(boolean selectMode) {
        if (selectMode) {
            Animation enterAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
            bottomButtonLayout.startAnimation(enterAnim);
            bottomButtonLayout.setVisibility(View.VISIBLE);
            batchTextView.setText("取消");
        } else {
            Animation exitAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
            bottomButtonLayout.startAnimation(exitAnim);
            bottomButtonLayout.setVisibility(View.GONE);
            batchTextView.setText("批量邀请");
            updateInviteCount(0);
        }
        adapter.setSelectMode(selectMode);
    }

    /**
     * Called by the adapter's listener whenever the selection changes, and again after select-all.
     * The invite button is enabled only when count > 0; when disabled it is drawn in the same blue
     * with a lower alpha. The select-all label switches to "取消全选" only when every loaded member is
     * selected. For example, with 5 members a count of 5 gives "取消全选", while a count of 3 or 0
     * gives "全选".
     */
    public void updateInviteCount(int count) {
        LogUtil.e("count" , "" + count);
        if (count > 0) {
            inviteView.setTextColor(Color.parseColor("#ff0984f8"));
            inviteView.setEnabled(true);
        } else {
            inviteView.setTextColor(Color.parseColor("#8f0984f8"));
            inviteView.setEnabled(false);
        }
        if (count != 0 && inviteMembers.size() == count) {
            selectAllView.setText("取消全选");
        } else {
            selectAllView.setText("全选");
        }
    }

    /**
     * Shows the blocking loading dialog before sending. The what value picks the reply code: 2 for
     * a single invite, 3 for a batch. If building the request throws, no reply will arrive, so the
     * dialog is hidden here.
     */
    private void sendInvite(List<String> userIds, int what) {
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime" , GlobalUtil.getCurrentTime());
            params.put("groupId",groupId);
            params.put("token", SettingUtil.getUserInfo(getApplicationContext()).getUserToken());
            params.putList(userIds);
            HttpUtil.sendPostEncode(params.build(), "https://api.server.example/api/app/v1/group/batchInviteUser", handler, what, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    /**
     * Converts the generic list from the reply into typed InviteMemberEntity objects by turning it
     * into JSON and back with Gson. It then builds a new adapter on that list, wires its callbacks
     * and installs it with a layout manager. A non-success status, or a conversion that throws,
     * shows a load error instead.
     */
    @SuppressWarnings("unchecked")
    private void parseMemberList(String data) {
        Gson gson = new Gson();
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List datas = params.getList();
            try {
                inviteMembers = gson.fromJson(gson.toJson(datas), new TypeToken<List<InviteMemberEntity>>() {
                }.getType());

                adapter = new GroupInviteMemberListAdapter(GroupInviteMemberListActivity.this, inviteMembers);
                adapter.setListener(new GroupInviteMemberListAdapter.InviteListener() {
                    @Override
                    public void onInviteClick(int dataPosition, String createId) {
                        // dataPosition is a position in the adapter, which may be showing a
                        // filtered list. The loop replaces it with the matching index in the full
                        // inviteMembers by comparing createId. For example, if a search leaves one
                        // row, dataPosition is 0, but a member stored at index 4 gives
                        // selectedPosition 4. When no id matches, dataPosition is kept.
                        selectedPosition = dataPosition;
                        for (int i = 0; i < inviteMembers.size(); i++) {
                            if (String.valueOf(inviteMembers.get(i).getCreateId()).equals(createId)) {
                                selectedPosition = i;
                                break;
                            }
                        }
                        List<String> userIds = new ArrayList<>();
                        userIds.add(createId);
                        sendInvite(userIds, 2);
                    }

                    @Override
                    public void onSelectionCountChanged(int count) {
                        updateInviteCount(count);
                    }
                });

                recyclerView.setLayoutManager(new LinearLayoutManager(GroupInviteMemberListActivity.this));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(R.string.data_load_error);
            }
        } else {
            ToastUtil.show(GroupInviteMemberListActivity.this, R.string.data_load_error);
        }
    }

    /**
     * Only a success status marks anything as invited; otherwise the failure toast is shown and
     * the flags stay as they were. A batch reply marks each member in the adapter's selection,
     * looked up in inviteMembers, and then leaves batch mode. A single reply marks the entry at
     * selectedPosition and redraws the list.
     */
    private void handleInviteResponse(String data, boolean batch) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            ToastUtil.show(GroupInviteMemberListActivity.this, "群组邀请发送成功");
            if (batch) {
                List<InviteMemberEntity> selectedMembers = new ArrayList<>(adapter.getSelectedEntities());
                for (InviteMemberEntity entity : selectedMembers) {
                    int position = inviteMembers.indexOf(entity);
                    inviteMembers.get(position).setInvite(true);
                }
                setBatchMode(false);
            } else {
                inviteMembers.get(selectedPosition).setInvite(true);
                adapter.notifyDataSetChanged();
            }
        }else{
            ToastUtil.show(GroupInviteMemberListActivity.this, "群组邀请发送失败");
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
    }

    /**
     * Puts groupId under the same key that parseIntent reads back.
     */
    public static Intent createIntent(Context context, String groupId) {
        Intent intentToLaunch = new Intent(context, GroupInviteMemberListActivity.class);
        intentToLaunch.putExtra("groupId", groupId);
        return intentToLaunch;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Works on the full inviteMembers list, so with a search filter active it still
            // selects or clears every loaded member, not only the visible rows.
            case R.id.tv_all:
                //如果选择的数量等于总条数
                if(adapter.getSelectedEntities().size() == inviteMembers.size()){
                    //设置选中数据集合-要清空所有子条目
                    adapter.getSelectedEntities().clear();
                    //循环-取消所有子条目的勾选状态
                    for (int i = 0; i < inviteMembers.size(); i++) {
                        if(inviteMembers.get(i).isSelect()){
                            inviteMembers.get(i).setSelect(false);
                        }
                    }
                }else{
                    //循环-让所有子条目都选中
                    for(int i=0;i<inviteMembers.size();i++){
                        //先判断此时数据集合中是否有此条目
                        if(!adapter.getSelectedEntities().contains(inviteMembers.get(i))){
                            //没有-就填加
                            adapter.getSelectedEntities().add(inviteMembers.get(i));
                        }
                        //如果子条目不是勾选状态
                        if(!inviteMembers.get(i).isSelect()){
                            inviteMembers.get(i).setSelect(true);
                        }
                    }
                }
                // Redraws every row, then syncs the buttons with the new selection size.
                adapter.notifyDataSetChanged();
                updateInviteCount(adapter.getSelectedEntities().size());
                break;
            case R.id.tv_invite:
                List<String> userIds = new ArrayList<>();
                // Sends only members that are both selected and not yet invited, so selected
                // members that were already invited are skipped. When none remain, a toast is
                // shown and no request is made.
                for (InviteMemberEntity entity : inviteMembers) {
                    if (!entity.isInvite()) {
                        if (entity.isSelect()) {
                            userIds.add(String.valueOf(entity.getCreateId()));
                        }
                    }
                }
                if(userIds.size()!=0){
                    sendInvite(userIds, 3);
                }else{
                    ToastUtil.show(GroupInviteMemberListActivity.this, "您还没选择有好友或所有好友已经邀请过了!");
                }
                break;
            case R.id.iv_clear_text:
                // Setting empty text fires onTextChanged, which restores the full list and swaps
                // the clear icon back to the search icon.
                searchInput.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled, so it stays up until a reply
     * or an error hides it. The isShowing check prevents showing it twice.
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

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * In batch mode, the first back press only leaves batch mode; the next one closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.isSelectMode()) {
            setBatchMode(false);
        } else {
            super.onBackPressed();
        }
    }

}
