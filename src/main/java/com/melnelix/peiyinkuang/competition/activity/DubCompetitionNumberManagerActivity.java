/*
 * Shows a paged, searchable list of one competition's judges and participants and lets the
 * organiser manage them: remove people, resend judge notices, extend the deadline, delete the
 * competition, close judge scoring or pick a group for video setup. Each server call posts its
 * reply to mHandler under its own `what` code, and handleMessage passes it to the matching
 * on...Result method before hiding the shared loading dialog. pageNo and loadingMore are shared
 * between the list request, load-more, search and the reply handler so that a failed page can be
 * rolled back. competitionStatus and judgeRule come from the launch intent and decide which
 * buttons, menu items and removals are offered.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.CompetitionCloseEvent;
import com.melnelix.peiyinkuang.base.event.CompetitionEvent;
import com.melnelix.peiyinkuang.base.event.DubCompetitionEvent;
import com.melnelix.peiyinkuang.base.model.MenuItemInfo;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionNumberSortAdapter;
import com.melnelix.peiyinkuang.competition.modle.CompetitionGroupEntry;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.CustomTagView;
import com.melnelix.peiyinkuang.view.dialog.DubExitDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.dialog.WarningDoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.CompetitionExtendTimeSelectPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.MenuItemOperationPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 大赛参赛者管理页面
 */
public class DubCompetitionNumberManagerActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private ImageView iv_icon_search;
    private EditText edt_search_input;
    private ImageView iv_clear_text;
    private RecyclerView rcv;
    private TwinklingRefreshLayout refresh;
    /**
     * Built lazily by showLoading and reused for every request; dismissed again in handleMessage
     * and onDestroy.
     */
    private LoadingMoreDialog2 dialog;
    private String competitionId;
    /**
     * Read from the "type" extra; only the value "0" adds the invite-judges footer when the
     * adapter is first built.
     */
    private String juryInviteIden;
    /**
     * Parsed from the "status" extra and left at 0 when that extra is missing or not numeric. -1
     * hides the settings button and empties the menu; a successful close sets it to -1.
     */
    private int competitionStatus;
    /**
     * Defaults to "0" in readIntentExtras; menu items "3" and "5" are offered only when it equals
     * "1".
     */
    private String judgeRule; // 打分规则
    /**
     * Null until the first successful page-1 reply, so every result handler checks it before
     * touching rows.
     */
    private CompetitionNumberSortAdapter adapter;
    /**
     * 赛事分组信息
     */
    private ArrayList<CompetitionGroupEntry> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dub_competition_number_manager);
        // Must run first: initViews and showGuideTip branch on competitionStatus, and loadUsers
        // needs competitionId; loadUsers also needs initViews to have found the search field.
        readIntentExtras();
        initViews();
        initListeners();
        initTouchListener();
        loadUsers();
        showGuideTip();
    }

    /**
     * 初始化所有视图控件
     */
    private void initViews() {
        iv_icon_search = findViewById(R.id.iv_icon_search);
        edt_search_input = findViewById(R.id.edt_search_input);
        iv_clear_text = findViewById(R.id.iv_clear_text);
        rcv = findViewById(R.id.rcv);
        refresh = findViewById(R.id.refresh);
        // Ties the load-more gesture of the refresh layout to the list.
        refresh.setTargetView(rcv);
        // The settings button is only added, and rl_btn only gets this activity's click listener,
        // when competitionStatus is not -1, so onClick's rl_btn case is unreachable otherwise.
        if (competitionStatus != -1) {
            ImageView menuImage = new ImageView(this);
            // 32dp is converted to pixels so the round button keeps the same size on every screen
            // density.
            int len = DensityUtil.dip2px(this, 32);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    len, len);
            menuImage.setLayoutParams(lp);
            menuImage.setImageResource(R.mipmap.icon_competition_setting);
            menuImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            menuImage.setBackgroundResource(R.drawable.bg_oval_gray_f5f6fa);
            RelativeLayout layout = findViewById(R.id.rl_btn);
            layout.setPadding(0, 0, 0, 0);
            layout.addView(menuImage);
            layout.setOnClickListener(this);
        }
        TextView titleTv = findViewById(R.id.titleTt);
        titleTv.setText("赛事管理");
        GeneralUtils.setRcvDefaultAnim(rcv, false);
    }

    /**
     * 初始化所有的监听事件
     */
    private void initListeners() {
        iv_clear_text.setOnClickListener(this);
        refresh.setOnRefreshListener(new RefreshListenerAdapter() {
            // Only load-more is overridden; paging forward bumps pageNo before the request and
            // leaves undoing it to the failure paths.
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Set before the request so that a network failure (code 0) knows this was a
                // load-more and can roll pageNo back.
                loadingMore = true;
                pageNo++;
                loadUsers();
            }
        });
        edt_search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the search icon; any text swaps it for the clear button.
                if (s.length() == 0) {
                    iv_icon_search.setVisibility(View.VISIBLE);
                    iv_clear_text.setVisibility(View.GONE);
                } else {
                    if (iv_icon_search.getVisibility() == View.VISIBLE) {
                        iv_icon_search.setVisibility(View.GONE);
                    }
                    iv_clear_text.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edt_search_input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The search key resets to page 1 so onUserListResult replaces the list instead of
        // appending; loadUsers reads the query text itself.
        edt_search_input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                pageNo = 1;
                loadUsers();
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * 设置点击隐藏软键盘事件
     */
    private void initTouchListener() {
        // Returning false lets the list still scroll while a touch on it drops focus and hides the
        // keyboard.
        rcv.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive()) {      //判断当前是否显示
                edt_search_input.clearFocus();
                imm.hideSoftInputFromWindow(edt_search_input.getWindowToken(), 0);
            }
            return false;
        });
    }

    /**
     * 1-based page index sent as "pageno". Load-more raises it before the request; failures lower
     * it again but never below 1.
     */
    private int pageNo = 1;
    /**
     * True only while a load-more request is pending; handleMessage clears it on both a network
     * error and a list reply.
     */
    private boolean loadingMore;

    /**
     * Requests one page of 20 users; the reply arrives on mHandler as code 1. With search text the
     * query goes as "userName", otherwise "juryData" is sent as "0"; the two are never sent
     * together.
     */
    private void loadUsers() {
        // Only the first page shows the blocking dialog; later pages rely on the refresh layout's
        // own footer.
        if (pageNo == 1) {
            showLoading(true, "请求中，请稍等...");
        }
        try {
            String findStr = edt_search_input.getText().toString();
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            if (!TextUtils.isEmpty(findStr)) {
                params.put("userName", findStr);
            } else {
                params.put("juryData", "0");
            }
            params.putPaging("pageno", pageNo);
            params.putPaging("pagerows", 20);
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/selectCompetitionUser", mHandler, 1,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            // The request never went out, so the page bump from load-more is undone here.
            if (pageNo > 1) pageNo--;
            loadingMore = false;
            showLoading(false, "");
        }
    }

    /**
     * Reply arrives as code 2; success closes this screen.
     */
    private void deleteCompetition() {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/delCompetition", mHandler, 2,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * The day count is forwarded as the string chosen in the extend-time popup; reply arrives as
     * code 3.
     */
    private void extendExpireTime(String days) {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            params.put("days", days);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/extensionExpireTime", mHandler, 3,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * The row position rides along with the request, and the handler reads it back from msg.arg1
     * (code 4) to update that row.
     */
    private void removeGroupUser(String userId, String groupId, int position) {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            params.put("userId", userId);
            params.put("groupId", groupId);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/removeGroupUser", mHandler, 4, position,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * Sends only juryId, without competitionId; reply arrives as code 6 with the row position in
     * arg1.
     */
    private void removeJury(String juryId, int position) {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("juryId", juryId);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/removeJury", mHandler, 6, position,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * Resends a judge's notification; reply arrives as code 5 with the row position in arg1.
     */
    private void informJury(String juryId, int position) {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("juryId", juryId);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/informJury", mHandler, 5, position,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * Closes judge scoring; reply arrives as code 7.
     */
    private void closeCompetition() {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("competitionId", competitionId);
            HttpUtil.sendPostEncode(params.buildParams(),
                    "https://api.contest-host.example/api/app/v1/dubCompetition/closeCompetition", mHandler, 7,
                    getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * Dispatches every reply by `what`: 0 is a network failure, 1 to 7 match the request methods
     * above. Whatever the code, it first stops the load-more footer and finally hides the loading
     * dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refresh != null) {
                refresh.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    // Only a failed load-more rolls back; a failed first page or search stays on
                    // page 1.
                    if (loadingMore && pageNo > 1) pageNo--;
                    loadingMore = false;
                    break;
                case 1:
                    loadingMore = false;
                    onUserListResult(msg.obj.toString());
                    break;
                case 2:
                    onDeleteResult(msg.obj.toString());
                    break;
                case 3:
                    onExtendResult(msg.obj.toString());
                    break;
                case 4:
                    onRemoveMemberResult(msg.obj.toString(), msg.arg1);
                    break;
                case 5:
                    onResendResult(msg.obj.toString(), msg.arg1);
                    break;
                case 6:
                    onRemoveJuryResult(msg.obj.toString(), msg.arg1);
                    break;
                case 7:
                    onCloseResult(msg.obj.toString());
                    break;
            }
            // Runs for every code, including ones no case handles, so the dialog never stays up
            // after a reply.
            showLoading(false, "");
        }
    };

    /**
     * Like every result handler here: success status updates state, a permission status opens the
     * login popup anchored on the list, anything else shows the server's message.
     */
    private void onCloseResult(String body) {
        ApiParams apiParams = new ApiParams(body);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showLongToast("已成功关闭评委打分!");
            // After this the settings menu is built empty, since every item requires
            // competitionStatus to differ from -1.
            competitionStatus = -1;
            EventBus.getDefault().post(new CompetitionCloseEvent(0));
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Before a removed participant row goes, its section header ("letters") is copied onto the
     * next row so the section keeps a title. Example: row 4 carries the participants header,
     * removing it gives the header to row 5, which then becomes row 4.
     */
    private void onRemoveMemberResult(String body, int position) {
        ApiParams apiParams = new ApiParams(body);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast("移除参赛者成功!");
            if (adapter != null) {
                Map<String, Object> userData = adapter.getDataForPosition(position);
                String tag = userData.get("letters") == null ? "" : userData.get("letters").toString();
                if (!TextUtils.isEmpty(tag)) {
                    // 取出下一个用户信息
                    Map<String, Object> nextUserData = adapter.getDataForPosition(position + 1);
                    if (nextUserData != null) {
                        // 将标注接给下个数据
                        nextUserData.put("letters", tag);
                    }
                }
                // Removing only after the header is moved keeps the indexes above valid.
                adapter.remove(position);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Same header hand-off as for participants, but the next row only takes the header when it has
     * none. Example: removing the only judge at row 0 leaves row 1's participants header in place
     * instead of overwriting it with the judge header.
     */
    private void onRemoveJuryResult(String body, int position) {
        ApiParams apiParams = new ApiParams(body);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast("移除评委成功!");
            if (adapter != null) {
                Map<String, Object> userData = adapter.getDataForPosition(position);
                String tag = userData.get("letters") == null ? "" : userData.get("letters").toString();
                if (!TextUtils.isEmpty(tag)) {
                    // 取出下一个用户信息
                    Map<String, Object> nextUserData = adapter.getDataForPosition(position + 1);
                    if (nextUserData != null) {
                        String nextUserTag = nextUserData.get("letters") == null ? "" : nextUserData.get("letters").toString();
                        if (TextUtils.isEmpty(nextUserTag)) {
                            // 将标注接给下个数据
                            nextUserData.put("letters", tag);
                        }
                    }
                }
                adapter.remove(position);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Marks the judge's row as notified and redraws it.
     */
    private void onResendResult(String body, int position) {
        ApiParams apiParams = new ApiParams(body);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showLongToast("重发通知成功!10分钟后可以再次重发通知!");
            if (adapter != null) {
                Map<String, Object> userData = adapter.getDataForPosition(position);
                String juryId = userData.get("juryId") == null ? "" : userData.get("juryId").toString();
                userData.put("isVisit", true);
                // 将这个评委标注已防扰通知
                CacheUtils.getInstance().put(competitionId + "_" + juryId, "isVisit", 10 * 60 * 1000);
                adapter.notifyItemChanged(position);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Posts both events before finish() so other screens can refresh their competition lists.
     */
    private void onDeleteResult(String body) {
        ApiParams apiParams = new ApiParams(body);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast("已成功删除大赛!");
            EventBus.getDefault().post(new DubCompetitionEvent(1));
            EventBus.getDefault().post(new CompetitionEvent(2));
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Only reports the outcome; neither the list nor competitionStatus is changed.
     */
    private void onExtendResult(String body) {
        ApiParams apiParams = new ApiParams(body);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast("已成功延长大赛时间!");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Handles code 1. Page 1 either builds the adapter with its listeners and optional footer or
     * replaces its data; later pages append. Any non-success reply on a later page lowers pageNo
     * so the next load-more asks for the same page again.
     */
    private void onUserListResult(String body) {
        ApiParams apiParams = new ApiParams(body);
        if (!ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus()) && pageNo > 1) pageNo--;
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List<Map> list = apiParams.getList();
            // The server's total row count, 0 when absent; labelGroups puts it in the participants
            // header, e.g. "参赛者（35人）".
            int rowsAll = apiParams.getValue("rowsall") == null ? 0 : (Integer) apiParams.getValue("rowsall");
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new CompetitionNumberSortAdapter(this, (List) labelGroups(list, rowsAll), competitionId);
                    adapter.setEmptyView(list == null || list.isEmpty());
                    // The status is handed to the adapter only here, when it is created.
                    adapter.setStatus(String.valueOf(competitionStatus));
                    adapter.setOnRemoveUserListener((userId, groupId, position) -> DubCompetitionNumberManagerActivity.this.confirmRemoveUser(userId, groupId, position));
                    adapter.setOnInformJuryListener((juryId, position) -> DubCompetitionNumberManagerActivity.this.informJury(juryId, position));
                    // Only juryInviteIden "0" gets the invite-judges footer, and it is attached only when
                    // the adapter is first built.
                    if ("0".equals(juryInviteIden)) {
                        View footer = View.inflate(this, R.layout.item_group_add_member_bottom, null);
                        TextView text = footer.findViewById(R.id.tv_text);
                        text.setText("邀请评委");
                        footer.setOnClickListener(v -> DubCompetitionNumberManagerActivity.this.openJudgeSearch(v));
                        adapter.setFoot(footer);
                    }
                    rcv.setHasFixedSize(true);
                    rcv.setLayoutManager(new LinearLayoutManager(this));
                    rcv.setAdapter(adapter);
                } else {
                    adapter.setEmptyView(list == null || list.isEmpty());
                    // The raw List casts adapt labelGroups' untyped maps to the adapter's element
                    // type; the data is not copied.
                    adapter.setmData((List<Map<String, Object>>) (List) labelGroups(list, rowsAll));
                }
            } else {
                if (adapter != null) {
                    adapter.addAll((List<Map<String, Object>>) (List) labelGroups(list, rowsAll));
                }
            }
            // A full page of 20 rows suggests more may follow, so load-more stays on; e.g. a page
            // of 20 keeps it on, a page of 7 turns it off.
            refresh.setEnableLoadmore(list != null && list.size() >= 20);
            refresh.setAutoLoadMore(list != null && list.size() >= 20);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * 二次确认移出赛事打分组
     */
    private void confirmRemoveUser(String userId, String groupId, int position) {
        // 评委
        if ("1.11".equals(groupId)) {
            // The judge branch (it calls removeJury) asks for confirmation only when
            // competitionStatus is 1 or 3; any other status makes the tap do nothing.
            if (competitionStatus == 1 || competitionStatus == 3) {
                GeneralUtils.showToastDialog(this,
                        "",
                        "确定要将此评委移出大赛吗？",
                        "取消", "确定",
                        (dialog, which) -> {
                            dialog.dismiss();
                            removeJury(userId, position);
                        });
            }
        } else {
            // Non-judge rows can be removed in any status except 1.
            if (competitionStatus != 1) {
                GeneralUtils.showToastDialog(this,
                        "",
                        "确定要将此人移出大赛吗？",
                        "取消", "确定",
                        (dialog, which) -> {
                            dialog.dismiss();
                            removeGroupUser(userId, groupId, position);
                        });
            }
        }
    }

    /**
     * Invoked from the invite-judges footer.
     */
    private void openJudgeSearch(View v) {
        CompetitionJudgesSearchActivity.start(this, competitionId);
    }

    /**
     * 对列表数据进行分组标记
     */
    private List<Map> labelGroups(List<Map> list, int numTotal) {
        // Adds section headers under the "letters" key to the first row of each section and
        // returns the same list, changed in place. A missing "identify" counts as "0". Example,
        // page 1 with identify [1, 1, 0, 0]: row 0 gets the judge header, row 2 the participants
        // header and the loop stops. Page 1 starting with "0" gets only the participants header on
        // row 0. A later page whose rows are all "0" gets no header.
        if (list == null) return null;
        boolean hasLabel = false;
        for (int i = 0; i < list.size(); i++) {
            Map data = list.get(i);
            String identify = data.get("identify") == null ? "0" : data.get("identify").toString();
            // 不带分组
            if (i == 0 && "0".equals(identify) && pageNo == 1) {
                data.put("letters", "参赛者（" + numTotal + "人）");
                break;
            } else {
                // Only the first judge row is labelled; hasLabel then lets the first participant
                // after the judges get the participants header.
                if ("1".equals(identify) && !hasLabel) {
                    hasLabel = true;
                    data.put("letters", "评委");
                } else if (hasLabel && "0".equals(identify)) {
                    data.put("letters", "参赛者（" + numTotal + "人）");
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Shown at most once: the preference flag, which defaults to true, is set to false right away,
     * before the delayed guide appears. Only screens with the settings button show it.
     */
    private void showGuideTip() {
        if (competitionStatus != -1) {
            FrameLayout fl_parent = findViewById(R.id.fl_parent);
            RelativeLayout rl_btn = findViewById(R.id.rl_btn);
            if (SPUtils.getInstance().getBoolean("competitionManager", true)) {
                // The 800 ms delay runs on mHandler, so onDestroy drops the guide if the screen
                // closes first.
                mHandler.postDelayed(() -> showGuideView(fl_parent, rl_btn), 800);
                SPUtils.getInstance().put("competitionManager", false);
            }
        }
    }

    /**
     * 显示功能引导视图提示
     *
     * @param parent  自定义视图位置的父容器
     * @param viewTag 依赖的锚点视图
     */
    private void showGuideView(FrameLayout parent, RelativeLayout viewTag) {
        // Anchors the hint bubble to the settings button inside fl_parent; init() is called last,
        // after the colours and margin are set.
        CustomTagView ct = new CustomTagView(this, parent, viewTag, "更多赛事管理在这儿~");
        ct.setColors(R.drawable.bg_radius5_black_3c4054, R.color.black_3c4054);
        ct.setMarginRight(8f);
        ct.init();
    }

    /**
     * 展示加载中对话框
     *
     * @param isShow true 显示，false 隐藏
     */
    private void showLoading(boolean isShow, String hint) {
        // A finishing activity gets no new dialog and no show calls, but an existing dialog is
        // still dismissed. The dialog is built once and reused, and an empty hint keeps the
        // previous title.
        if (isFinishing() && (isShow || dialog == null)) return;
        if (dialog == null) {
            dialog = new LoadingMoreDialog2(this, R.style.dialog);
            dialog.setTitle("  处理中~  ");
        }
        if (isShow) {
            if (!TextUtils.isEmpty(hint)) {
                dialog.setTitle(hint);
            }
            // Avoids a second show() when several requests overlap; each new hint only changes the
            // title.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Uses the focused view's window token, so nothing happens when no view has focus.
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            if (im.isActive() && getCurrentFocus() != null) {
                im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 读取意图数据
     */
    private void readIntentExtras() {
        // Extras use the keys written by start(); the "type" extra becomes juryInviteIden.
        competitionId = getIntent().getStringExtra("competitionId");
        juryInviteIden = getIntent().getStringExtra("type");
        judgeRule = getIntent().getStringExtra("judgeRule");
        // May be null when no group list was passed; every reader of entries checks for null or
        // empty.
        entries = getIntent().getParcelableArrayListExtra("list");
        String status = getIntent().getStringExtra("status");
        if (!TextUtils.isEmpty(status)) {
            try {
                competitionStatus = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(judgeRule)) {
            judgeRule = "0";
        }
    }

    /**
     * 启动赛事用户管理页面
     */
    public static void start(Context c, String competitionId, String type, String status, String judgeRule, ArrayList<CompetitionGroupEntry> entries) {
        // A null context is ignored silently and nothing is launched.
        if (c == null) return;
        Intent intent = new Intent(c, DubCompetitionNumberManagerActivity.class);
        intent.putExtra("competitionId", competitionId);
        intent.putExtra("type", type);
        intent.putExtra("status", status);
        intent.putExtra("judgeRule", judgeRule);
        intent.putParcelableArrayListExtra("list", entries);
        c.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The clear button only empties the field; the TextWatcher restores the search icon but
        // the list is not reloaded until the next search.
        switch (v.getId()) {
            case R.id.iv_clear_text:
                edt_search_input.setText("");
                break;
            case R.id.rl_btn:
                // Menu items depend on competitionStatus and judgeRule. Example: status 0 with
                // rule "1" gives items 1, 2 and 4; status -2 with rule "1" gives 4 and 5; status
                // -1 gives an empty list, though the popup is still shown.
                List<MenuItemInfo> list = new ArrayList<>();
                if (competitionStatus != -1) {
                    if (competitionStatus > -1) {
                        list.add(new MenuItemInfo("1", R.mipmap.icon_competition_video_setting, "参赛视频设置"));
                    }
                    if (competitionStatus == 0) {
                        list.add(new MenuItemInfo("2", R.mipmap.icon_competition_time_setting, "延长比赛时间"));
                    }
                    if (competitionStatus == 3 && "1".equals(judgeRule)) {
                        list.add(new MenuItemInfo("3", R.mipmap.icon_competition_invisit_jury, "邀请评委"));
                    }
                    list.add(new MenuItemInfo("4", R.mipmap.icon_competition_del, "删除大赛", "#FF4954"));
                    if (competitionStatus == -2 && "1".equals(judgeRule)) {
                        list.add(new MenuItemInfo("5", R.mipmap.icon_competition_finish, "关闭评委打分", "#FF4954"));
                    }
                }
                MenuItemOperationPopup pw = new MenuItemOperationPopup(this, list);
                pw.setClickListener((code, position) -> DubCompetitionNumberManagerActivity.this.onMenuItemSelected(code, position));
                pw.show(v);
                break;
        }
    }

    /**
     * Maps the menu codes built in onClick to their actions; the position argument is not used.
     */
    private void onMenuItemSelected(String code, int position) {
        switch (code) {
            case "1":
                // Without groups, video setup opens for the whole competition with a null group
                // id; otherwise the user first picks a group.
                if (entries == null || entries.isEmpty()) {
                    VideoSelectComfirmActivity.launchWithIds(this, competitionId, null);
                } else {
                    showGroupPicker();
                }
                break;
            case "2":
                CompetitionExtendTimeSelectPopupWind extendPop = new CompetitionExtendTimeSelectPopupWind(this, "延长比赛时间（最多15天）");
                // Chosen days go through a confirmation dialog before extendExpireTime sends them.
                extendPop.setClickListener(days -> showExtendConfirm(days));
                extendPop.show(rcv);
                break;
            case "3":
                CompetitionJudgesSearchActivity.start(this, competitionId);
                break;
            case "4":
                WarningDoubleChoiceDialog doubleChoiceDialog = new WarningDoubleChoiceDialog(
                        this, R.style.Dialog_Fullscreen2);
                doubleChoiceDialog.setMessage("大赛删除后将无法恢复，确定要删除大赛吗？");
                // Dismisses the warning first, then sends the delete request, which shows the
                // loading dialog.
                doubleChoiceDialog.setPositiveButton("确定删除", (dialog, which) -> {
                    dialog.dismiss();
                    deleteCompetition();
                });
                doubleChoiceDialog.setNegativeButton("取消", (dialog, which)
                        -> dialog.dismiss());
                doubleChoiceDialog.init();
                doubleChoiceDialog.show();
                break;
            case "5":
                WarningDoubleChoiceDialog stopDialog = new WarningDoubleChoiceDialog(
                        this, R.style.Dialog_Fullscreen2);
                stopDialog.setMessage(GeneralUtils.getString(R.string.competition_stop_jury_score));
                stopDialog.setPositiveButton(" 确认关闭", (dialog, which) -> DubCompetitionNumberManagerActivity.this.onCloseConfirmed(dialog, which));
                stopDialog.setNegativeButton(" 我再想想", (dialog, which)
                        -> dialog.dismiss());
                stopDialog.init();
                stopDialog.show();
                break;
        }
    }

    /**
     * Inserts the chosen day count into the confirmation text; confirming sends the extension
     * request.
     */
    private void showExtendConfirm(String days) {
        GeneralUtils.showToastDialog(this,
                "",
                "确定延长" + days + "天(只能延迟一次)",
                "取消", "确定",
                (dialog, which) -> {
                    dialog.dismiss();
                    extendExpireTime(days);
                });
    }

    /**
     * Dismisses the confirmation dialog before starting the close request.
     */
    private void onCloseConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        closeCompetition();
    }

    /**
     * Dialog rows follow the order of entries, so the tapped position indexes straight back into
     * entries to find the group id.
     */
    private void showGroupPicker() {
        if (entries == null || entries.isEmpty()) return;
        DubExitDialog.Builder builder = new DubExitDialog.Builder(this);
        builder.setTitle("请选择要设置参赛视频的分组");
        ArrayList<String> list = new ArrayList<>();
        for (CompetitionGroupEntry entry : entries) {
            list.add(entry.getGroupName());
        }
        builder.setListData(list);
        DubExitDialog multiTeamDialog = builder.create();
        builder.setListListener((parent, view, pos, id) -> {
            multiTeamDialog.dismiss();
            // 切换到对应组视频选择
            if (pos >= entries.size() || pos < 0) return;
            String groupId = entries.get(pos).getGroupId();
            // 跳转到选择视频
            VideoSelectComfirmActivity.launchWithIds(this, competitionId, groupId);
        });
        multiTeamDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides a dialog that may still be showing, since isFinishing() now lets only a dismissal
        // through.
        showLoading(false, "");
        if (mHandler != null) {
            // Drops pending replies and the delayed guide tip so none of them touch this screen
            // after it is destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
