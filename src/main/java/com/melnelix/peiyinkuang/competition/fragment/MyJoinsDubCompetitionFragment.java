/*
 * Lists the dub competitions the user has joined and lets them join another by its number.
 * requestList fetches 15 rows of type "join" under message code 1, joinByNumber uses code 2 and
 * joinGroupCompetition code 3. One Handler dispatches all of these replies, so the list and join
 * flows share the page field and the loading dialog. A join by number can answer with groups;
 * showGroupDialog lets the user pick one and sends joinGroupCompetition. When either join reports
 * success (code "0" for the number route), page resets to 1 and the list reloads.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.competition.adapter.MyJoinCompetitionRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DubExitDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我参与的大赛列表
 */

public class MyJoinsDubCompetitionFragment extends ViewPagerFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private MyJoinCompetitionRcvAdapter adapter;
    private EditText inputEdit;
    private TextView joinButton;//加入比赛

    private TwinklingRefreshLayout refreshLayout;
    /**
     * Full-page overlay added in onFragmentInit; hideLoading removes it and sets this to null, so
     * each use checks for null.
     */
    private PageLoadingView loadingView;

    public static MyJoinsDubCompetitionFragment newInstance() {
        return new MyJoinsDubCompetitionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so views and listeners are bound only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dub_my_join_competition, container, false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }


    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        inputEdit = rootView.findViewById(R.id.edt_input);
        joinButton = rootView.findViewById(R.id.tv_join);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        //设置悬浮刷新头部
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }

    private void setListeners() {
        joinButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Restarting at page 1 makes handleListResponse replace the data rather than
                // append.
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Advanced before sending; a -1 failure reply moves it back in the Handler.
                page++;
                requestList();
            }
        });
    }

    /**
     * 请求数据
     */
    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("type", "join");
            apiParams.putPageParam("pageno", page);
            apiParams.putPageParam("pagerows", 15);
            // Every list reply carries code 1, so handleListResponse reads page as it stands when
            // the reply arrives to choose between replacing and appending.
            HttpUtil.sendPostEncode(apiParams.buildRequestParams(), "https://api.voiceapp.example/api/app/v1/dubCompetition/competitionList", handler, 1,true,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据编号，加入比赛
     */
    private void joinByNumber(String number) {
        // The blocking dialog is shown before sending; the Handler hides it on codes 0, 2 and 3,
        // and the catch below hides it if building or sending throws.
        showLoading(true, "    请稍等    ");
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("competitionNo", number);
            HttpUtil.sendPostEncode(apiParams.buildRequestParams(), "https://api.voiceapp.example/api/app/v1/dubCompetition/joinCompetitionByNo", handler, 2,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * 申请大赛分组参赛
     */
    private void joinGroupCompetition(String groupId, String competitionId) {
        // Empty ids, such as a group entry without groupId, make this return before any dialog is
        // shown or request sent.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(competitionId)) {
            return;
        }
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("groupId", groupId);
            apiParams.put("competitionId", competitionId);
            HttpUtil.sendPostEncode(apiParams.buildRequestParams(), "https://api.voiceapp.example/api/app/v1/dubCompetition/joinCompetition", handler, 3,getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }


    private int page = 1;

    private void handleListResponse(String response) {
        if (getActivity() == null) {
            return;
        }
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List competitions = apiParams.getList() == null ? new ArrayList<>() : apiParams.getList();
            // Page 1 creates the adapter the first time, or replaces its data later; any other
            // page appends.
            if (page == 1) {
                if (adapter == null) {
                    adapter = new MyJoinCompetitionRcvAdapter(getContext(), competitions);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(competitions);
                }
                // An empty first page turns the overlay into its no-content view; once the overlay
                // is gone, hideLoading does nothing.
                if (competitions.size() == 0) {
                   if (loadingView!=null){
                       loadingView.showNoContentView(true, -1, "");
                   }else {
                        hideLoading();
                   }
                } else {
                    hideLoading();
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(competitions);
                }
            }

            if (refreshLayout != null) {
                // Load-more stays on only after a full page of 15 rows: a reply with 7 rows
                // disables it, one with 15 keeps it and auto-loading on.
                refreshLayout.setEnableLoadmore(competitions.size() >= 15);
                refreshLayout.setAutoLoadMore(competitions.size() < 15 ? false : true);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // A permission-error status shows the login popup anchored on the list.
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void handleJoinResponse(String response) {
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // A successful group join reloads from the first page so the joined competition
            // appears.
            page = 1;
            ToastUtil.showToast("成功参加大赛!");
            requestList();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Checks competitionId first, so the already-joined toast excludes both code branches below.
     * Codes other than "2" and "0" do nothing more.
     */
    private void handleJoinByNumberResponse(String response) {
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            String code = (String) apiParams.getValue("code", "");
            String competitionId = (String) apiParams.getValue("competitionId", "");
            if (!TextUtils.isEmpty(competitionId)){
                ToastUtil.showToast("您已加入该大赛，不必重复参加!");
            } else if ("2".equals(code)) {
                // The reply's list holds the offered groups, read by groupName, groupId and
                // competitionId in showGroupDialog.
                showGroupDialog(apiParams.getList());
            } else if ("0".equals(code)) {
                // The typed number is cleared only on this path, so after a grouped or failed join
                // it stays in the field for another try.
                inputEdit.setText("");
                page = 1;
                requestList();
                ToastUtil.showToast("参加大赛成功!");
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every reply, including join replies that never started a refresh.
            if (refreshLayout!=null){
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    showLoading(false, "");
                    break;
                case 1:
                    handleListResponse(msg.obj.toString());
                    break;
                case 2:
                    showLoading(false, "");
                    handleJoinByNumberResponse(msg.obj.toString());
                    break;
                case 3:
                    showLoading(false, "");
                    handleJoinResponse(msg.obj.toString());
                    break;
                case -1:
                    // Rolls back a load-more increment so the next swipe asks for the same page
                    // again: a failed page 2 leaves page at 1, and the next load-more requests 2.
                    if (page > 1) {
                        page--;
                    }
                    // loadingView may already be null here once the overlay has been removed.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        if (getContext()==null){
            return;
        }
        if (rootView!=null){
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            loadingView.setOnReLoadClickListener(() -> requestList());
            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            frameLayout.addView(loadingView);
        }
        requestList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay if it is still attached to fl_parent.
        hideLoading();
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout frameLayout = rootView.findViewById(R.id.fl_parent);
            // fl_parent is the container onFragmentInit added the overlay to, so removing it there
            // undoes that step.
            frameLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    private void showGroupDialog(List<Map> groupList) {
        // No context or no groups means no dialog and therefore no join request.
        if (getContext() == null || groupList == null || groupList.isEmpty()) {
            return;
        }
        DubExitDialog.Builder builder = new DubExitDialog.Builder(getContext());
        // The title states the group count; a three-entry list gives 大赛分成3个分组比赛，请选择分组。
        builder.setTitle("大赛分成" + groupList.size() + "个分组比赛，请选择分组。");
        ArrayList<String> data = new ArrayList<>();
        for (Map m : groupList) {
            // Entries without groupName fall back to 默认分组, so row i of the dialog always matches
            // entry i of groupList.
            data.add(m.get("groupName") == null ? "默认分组" : m.get("groupName").toString());
        }
        builder.setListData(data);
        DubExitDialog dialog = builder.create();
        // The lambda captures the dialog created just above so a pick can dismiss it before
        // sending the join.
        builder.setListListener((adapterView, v, i, l) -> {
            dialog.dismiss();
            // Missing groupId or competitionId become "", which joinGroupCompetition rejects
            // without sending anything.
            joinGroupCompetition(groupList.get(i).get("groupId") == null ? "" : groupList.get(i).get("groupId").toString(),
                    groupList.get(i).get("competitionId") == null ? "" : groupList.get(i).get("competitionId").toString());
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_join:
                //根据编号，加入大赛
                String number = inputEdit.getText().toString().trim();
                // Whitespace-only input trims to empty and sends nothing.
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                joinByNumber(number);
                break;
        }
    }

    private LoadingMoreDialog2 loadingDialog;

    /**
     * Creates the dialog lazily on first use, with a default title; isShow false then only
     * dismisses it.
     */
    private void showLoading(boolean isShow, String text) {
        if (getContext() == null) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (isShow) {
            // An empty text keeps the title set last, which starts as the default above.
            if (!TextUtils.isEmpty(text)) {
                loadingDialog.setTitle(text);
            }
            // The isShowing check lets a repeated request while waiting leave the single dialog in
            // place instead of showing it again.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }

    }
}
