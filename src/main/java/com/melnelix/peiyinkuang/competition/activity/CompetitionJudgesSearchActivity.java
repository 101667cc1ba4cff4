/*
 * Searches users by name or ID for a competition and invites the chosen one as a judge, with an
 * optional note. The search key starts page 1 and stores the keyword. Load-more raises pageNo and
 * reuses that stored keyword, so later pages follow the first query even if the text box changes.
 * The handler hides the loading dialog, ends the load-more footer, then sends search replies (what
 * 1) to handleSearchResult and invite replies (what 2) to handleInviteResult. Failed load-more
 * requests roll pageNo back so the next attempt asks for the same page.
 */
package com.melnelix.peiyinkuang.competition.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionJudgesSearchAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 评委搜索
 */
public class CompetitionJudgesSearchActivity extends BaseWhiteStatusActivity implements View.OnClickListener {
    private EditText edtInput;
    private TextView tvCancel;
    private RecyclerView rcv;

    private String competitionId;

    private TwinklingRefreshLayout refreshLayout;

    private CompetitionJudgesSearchAdapter adapter;

    /**
     * 1-based page number; each page asks for 15 rows.
     */
    private int pageNo = 1;

    /**
     * True only while a load-more request is in flight, so failure paths know to undo the page
     * increment.
     */
    private boolean loadingMore;

    /**
     * The text of the last page-1 search, reused by every later page.
     */
    private String keyword;

    private LoadingMoreDialog2 loadingMoreDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_judges_search);

        readCompetitionId();

        initViews();
        bindListeners();
    }

    private void initViews() {
        edtInput = findViewById(R.id.edt_input);
        tvCancel = findViewById(R.id.tv_cancel);
        rcv = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refresh);
    }

    private void bindListeners() {
        tvCancel.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // pageNo is raised before the request and lowered again by each failure path.
                pageNo += 1;
                loadingMore = true;
                searchUsers();
            }
        });

        edtInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edtInput.setOnEditorActionListener((v, actionId, event) -> searchOnEnter(v, actionId, event));
        edtInput.requestFocus();
    }

    private boolean searchOnEnter(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            // A new search always restarts at page 1 and is not a load-more.
            pageNo = 1;
            loadingMore = false;
            searchUsers();
            return true;
        }
        return false;
    }

    private void searchUsers() {//搜索用户
        // Page 1 reads the text box and later pages reuse keyword, so editing the box after a
        // search does not change the pages that follow.
        String input = pageNo == 1 ? edtInput.getText().toString().trim() : keyword;
        if (TextUtils.isEmpty(input)) {
            ToastUtil.showToast("请输入要搜索的用户名/用户ID!");
            // An empty query during load-more undoes the increment, e.g. pageNo 3 back to 2, and
            // ends the footer animation.
            if (loadingMore) {
                loadingMore = false;
                pageNo -= 1;
                refreshLayout.finishLoadmore();
            }
            return;
        }
        if (pageNo == 1) {
            keyword = input;
            // Only the first page shows the dialog; later pages use the list's load-more footer.
            showLoading(true, "搜索中，请稍等...");
        }
        try {
            ApiParams apiParameters = new ApiParams();
            apiParameters.put("token", SettingUtil.getUserToken());
            apiParameters.put("currentTime", GlobalUtil.getCurrentTime());
            apiParameters.put("userName", input);
            apiParameters.put("competitionId", competitionId);
            apiParameters.putInt("pageno", pageNo);
            // The page size here must match the 15-row check in handleSearchResult that decides
            // whether more pages exist.
            apiParameters.putInt("pagerows", 15);

            HttpUtil.sendPostEncodeAndResultDecode(apiParameters.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/searchJuryUser", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * adapterPosition travels as msg.arg1 so handleInviteResult can remove that row.
     */
    private void inviteJury(String remark, String userId, int adapterPosition) {
        showLoading(true, "请求中，请稍等...");
        try {
            ApiParams apiParameters = new ApiParams();
            apiParameters.put("token", SettingUtil.getUserToken());
            apiParameters.put("currentTime", GlobalUtil.getCurrentTime());
            apiParameters.put("remark", remark);
            apiParameters.put("userId", userId);
            apiParameters.put("competitionId", competitionId);

            HttpUtil.sendPostEncode(apiParameters.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/inviteJury", handler, 2, adapterPosition, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            showLoading(false, "");
        }
    }

    /**
     * Every reply hides the dialog and ends load-more before the switch, so neither is left
     * running whatever the outcome.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showLoading(false, "");
            if (refreshLayout != null) {
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    // A network error during load-more undoes the page increment.
                    if (loadingMore) {
                        pageNo -= 1;
                        loadingMore = false;
                    }
                    break;
                case 1:
                    handleSearchResult(msg.obj.toString());
                    // Cleared after handleSearchResult runs, because that method reads loadingMore
                    // to roll back on a server error.
                    loadingMore = false;
                    break;
                case 2:
                    handleInviteResult(msg.obj.toString(), msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }

    private void handleSearchResult(String s) {
        ApiParams resp = new ApiParams(s);
        if (ApiParams.SUCCESS_STATUS.equals(resp.getStatus())) {
            // A null data list is treated as empty, so the size checks below still work.
            List<Map<String, Object>> data = resp.getData() == null ? new ArrayList<>() : resp.getData();//用户集合
            // Page 1 replaces the list (building it on first use) and later pages append.
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new CompetitionJudgesSearchAdapter(this, data);
                    adapter.setOnInviteClickListener((userId, position) -> showInviteDialog(userId, position));
                    // The adapter gets the current text of the box as its keyword.
                    adapter.setKeyword(edtInput.getText().toString());
                    rcv.setLayoutManager(new LinearLayoutManager(this));
                    rcv.setHasFixedSize(true);
                    rcv.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this, 8), true));
                    rcv.setAdapter(adapter);
                } else {
                    adapter.setKeyword(edtInput.getText().toString());
                    adapter.setmData(data);
                }

                if (data.isEmpty()) {
                    ToastUtil.showToast("没搜到有相关用户!");
                }

            } else if (adapter != null) {
                adapter.addAll(data);
            }

            // A full page means more may follow: 15 rows keeps load-more on, 9 rows turns it off.
            refreshLayout.setEnableLoadmore(data.size() >= 15);
            refreshLayout.setAutoLoadMore(data.size() >= 15);
        } else {
            if (loadingMore) {
                pageNo -= 1;
            }
            if (ApiParams.PERMISSION_ERROR_STATUS.equals(resp.getStatus())) {
                new LoginPopupWindow(this).show(rcv);
            } else {
                ToastUtil.showLongToast(resp.getMessage());
            }
        }
    }

    private void handleInviteResult(String s, int adapterPosition) {
        ApiParams resp = new ApiParams(s);
        if (ApiParams.SUCCESS_STATUS.equals(resp.getStatus())) {
            ToastUtil.showToast("邀请发送成功!");
            if (adapter != null) {
                // The invited user's row is removed by the position captured when the invite was
                // sent.
                adapter.remove(adapterPosition);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(resp.getStatus())) {
            new LoginPopupWindow(this).show(rcv);
        } else {
            ToastUtil.showLongToast(resp.getMessage());
        }
    }

    private void showInviteDialog(String userId, int adapterPosition) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setMessage("添加附加消息");
        View dialogView = View.inflate(this, R.layout.layout_edt_view, null);
        // A separate EditText inside the dialog, not the search box; its text is read when submit
        // is tapped.
        EditText edtInput = dialogView.findViewById(R.id.edt_input);
        edtInput.setHint("请输入附加消息");
        edtInput.setFocusableInTouchMode(true);
        edtInput.requestFocus();
        builder.setExtendView(dialogView);

        builder.setPositiveButton("提交", (dialog, which) -> {
            dialog.dismiss();
            inviteJury(edtInput.getText().toString(), userId, adapterPosition);
        });
        builder.setIsCancelable(true);
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void showLoading(boolean isShow, String dialogTitle) {
        // Hiding before any dialog exists does nothing, and nothing is shown while the activity is
        // finishing.
        if (isFinishing() || (!isShow && loadingMoreDialog == null)) {
            return;
        }

        if (loadingMoreDialog == null) {
            // Created on first use and kept for later requests.
            loadingMoreDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingMoreDialog.setTitle("  处理中~  ");
        }

        if (isShow) {
            // An empty title keeps the one already set, so hide calls passing "" do not change it.
            if (!TextUtils.isEmpty(dialogTitle)) {
                loadingMoreDialog.setTitle(dialogTitle);
            }
            if (!loadingMoreDialog.isShowing()) {
                loadingMoreDialog.show();
            }
        } else {
            loadingMoreDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingMoreDialog != null) {
            loadingMoreDialog.dismiss();
        }
    }

    private void hideKeyboard() {//隐藏输入键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hides when a view has focus, since its window token is needed.
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void readCompetitionId() {
        // Without an intent competitionId stays null.
        if (getIntent() == null) {
            return;
        }
        competitionId = getIntent().getStringExtra("competitionId");
    }

    public static void start(Context context, String competitionId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CompetitionJudgesSearchActivity.class);
        intent.putExtra("competitionId", competitionId);
        context.startActivity(intent);
    }
}
