/*
 * Searches the users of one competition by name and lists them with paged loading. The keyboard's
 * search action resets to page 1 and reads the typed name. Pulling to load more increments the
 * page and reuses the name saved from the last accepted search, so edits to the box do not change
 * later pages. Every reply reaches messageHandler, which first hides the dialog and ends the
 * load-more animation. It then either rolls back the page on failure or hands the list to
 * handleSearchResult. That method builds the adapter on the first reply, replaces or appends data
 * afterwards, and turns load-more off once a page returns fewer than 15 rows.
 */
package com.melnelix.peiyinkuang.competition.activity;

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

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionUserSearchAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 参赛活动-搜索用户
 */
public class CompetitionUserSearchActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private EditText searchInput;
    private TextView cancelText;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;

    private CompetitionUserSearchAdapter adapter;

    private String competitionId;
    private String status;
    private LoadingMoreDialog2 loadingDialog;

    /**
     * One-based page number sent as pageno. It is incremented before a load-more request and
     * stepped back when that request cannot be sent, has no name, or fails on the network.
     */
    private int currentPage = 1;

    /**
     * The user name sent with the last first-page search; later pages reuse it.
     */
    private String searchedUserName;

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Done for every reply before dispatching, so neither the dialog nor the load-more
            // spinner outlives a request, whatever its outcome.
            showLoading(false, "");
            if (refreshLayout != null) refreshLayout.finishLoadmore();
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    // Undoes the increment from onLoadMore so the next scroll asks for the same
                    // page again; page 1 is never decremented.
                    if (currentPage > 1) currentPage--;
                    break;
                case 1:
                    handleSearchResult(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_judges_search);
        readIntentExtras();
        initViews();
        setListeners();

    }

    private void initViews() {
        searchInput = findViewById(R.id.edt_input);
        cancelText = findViewById(R.id.tv_cancel);
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refresh);
        searchInput.setHint("搜索用户名");
        searchInput.requestFocus();
    }

    private void setListeners() {
        cancelText.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Increment first, because searchUsers reads currentPage to choose both the name
                // and the page it sends.
                currentPage++;
                searchUsers();
            }
        });

        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(this::onEditorAction);
        searchInput.requestFocus();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Consumes the search action and starts a fresh search from page 1. Other actions return
        // false so the editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            currentPage = 1;
            searchUsers();
            return true;
        }
        return false;
    }

    /**
     * 搜索用户
     */
    private void searchUsers() {
        // Page 1 reads the trimmed input; later pages reuse searchedUserName. Example: search
        // "ab", then type "abc" and scroll, and page 2 still asks for "ab".
        String userName = currentPage == 1 ? searchInput.getText().toString().trim() : searchedUserName;
        // A blank name cancels the request. The load-more step is rolled back and its spinner
        // stopped here, because no reply will arrive to do it.
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.showToast("请输入要搜索的用户名/用户ID!");
            if (currentPage > 1) currentPage--;
            refreshLayout.finishLoadmore();
            return;
        }
        searchedUserName = userName;
        // Only a fresh search shows the blocking dialog; load-more relies on the refresh layout's
        // own indicator.
        if (currentPage == 1) {
            showLoading(true, "搜索中，请稍等...");
        }

        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("userName", userName);
            params.put("competitionId", competitionId);
            // 15 rows per page; handleSearchResult compares against the same 15 to decide whether
            // more pages exist.
            params.putPageParam("pageno", currentPage);
            params.putPageParam("pagerows", 15);
            String param = params.buildParams();
            HttpUtil.sendPostEncodeAndResultDecode(param, "https://api.example/api/app/v1/dubCompetition/selectCompetitionUser", messageHandler,
                    1, getRequestTag());
        } catch (Exception e) {
            // No reply will come, so the dialog is hidden and the page rolled back here.
            e.printStackTrace();
            showLoading(false, "");
            if (currentPage > 1) currentPage--;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
        }
    }

    private synchronized void handleSearchResult(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> users;
            // A missing list is treated as an empty page so the size checks below still run.
            if (params.getList() == null)
                users = new ArrayList<>();
            else users = params.getList();
            if (currentPage == 1) {
                // The adapter, layout manager and 8dp spacing decoration are set up only once.
                // Adding the decoration again on later searches would stack the spacing, so later
                // first pages only swap the data.
                if (adapter == null) {
                    adapter = new CompetitionUserSearchAdapter(CompetitionUserSearchActivity.this, users);
                    // The search key is taken from the box as it reads when the reply arrives,
                    // which may differ from the name actually sent.
                    adapter.setSearchKey(searchInput.getText().toString());
                    adapter.setCompetitionId(competitionId);
                    adapter.setStatus(status);
                    recyclerView.setLayoutManager(new LinearLayoutManager(CompetitionUserSearchActivity.this));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(CompetitionUserSearchActivity.this, 8.0f), true));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setSearchKey(searchInput.getText().toString());
                    adapter.setmData(users);
                }
                if (users.isEmpty()) {
                    ToastUtil.showToast("没搜到有相关用户!");
                }
            } else {
                // Later pages are appended; if no adapter exists yet, the rows are dropped.
                if (adapter != null) {
                    adapter.addAll(users);
                }
            }
            // 沒有更多数据
            refreshLayout.setEnableLoadmore(users.size() >= 15);
            // A full page keeps load-more on, and anything shorter switches it off: 15 rows leave
            // it enabled, while 7 or 0 rows disable both manual and automatic loading.
            refreshLayout.setAutoLoadMore(users.size() >= 15);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            // A permission error opens a login popup anchored on the list; other failures toast
            // the server message. The page number is not rolled back in either branch.
            new LoginPopupWindow(CompetitionUserSearchActivity.this).show(recyclerView);
        } else ToastUtil.showLongToast(params.getMessage());
    }

    /**
     * Creates the dialog lazily on the first show, with a default title. A hide before any show
     * does nothing, and no call has an effect once the activity is finishing. A non-empty title
     * replaces the current one and stays until it is replaced again.
     */
    private void showLoading(boolean show, String title) {
        if (isFinishing()) return;
        if (!show && loadingDialog == null) return;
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
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips the call when there is no input manager, it is inactive, or no view holds focus,
        // since the window token comes from the focused view.
        if (inputMethodManager != null && inputMethodManager.isActive() && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void readIntentExtras() {
        // Without an intent, competitionId and status both stay null.
        if (getIntent() == null) {
            return;
        }
        competitionId = getIntent().getStringExtra("competitionId");
        status = getIntent().getStringExtra("status");
    }

    /**
     * A null context returns silently. The competition id and status are passed on to the search
     * request and the adapter.
     */
    public static void start(Context ctx, String competitionId, String status) {
        if (ctx == null) {
            return;
        }
        Intent starter = new Intent(ctx, CompetitionUserSearchActivity.class);
        starter.putExtra("competitionId", competitionId);
        starter.putExtra("status", status);
        ctx.startActivity(starter);
    }
}
