/*
 * Lists users who can be invited to comment on a dub, 20 per page, with an optional user-name
 * search, and sends an invite to a chosen user after a confirm dialog. loadUsers builds each page
 * request; a per-request handler forwards only the newest reply to messageHandler, which
 * dispatches on the what code. pageIndex decides whether a reply replaces the list (page 1) or is
 * appended to it, and requesting stops load-more from stacking requests. A loading overlay covers
 * the screen until the first list reply removes it. A successful invite posts an
 * InviteCommentEvent and closes the screen.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.event.InviteCommentEvent;
import com.melnelix.peiyinkuang.show.adapter.DubCanCommentUserRcvAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class InvitationToCommentActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private PageLoadingView loadingView;

    private EditText searchInput;
    private ImageView clearButton;

    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private DubCanCommentUserRcvAdapter userAdapter;

    /**
     * Null or empty means no filter, because loadUsers only adds userName when this is non-empty.
     * It is set by the search action and reset to "" by the clear button.
     */
    private String searchUserName;

    /**
     * The page number is 1-based: a value of 1 makes the reply replace the adapter data, and any
     * higher value appends to it.
     */
    private int pageIndex = 1;
    private String dubId;

    /**
     * True while a list request is in flight; load more is ignored meanwhile. It is cleared by the
     * list response, a network error or when building the request throws.
     */
    private boolean requesting;

    /**
     * Incremented for each list request; only the reply to the latest one is handled.
     */
    private int listRequestSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_to_comment);

        // Read before any request is built, because both the list and the invite send this id.
        dubId = getIntent().getStringExtra("dubId");

        initViews();
        initSearch();
        loadUsers();
    }

    private void initViews() {
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();

        searchInput = findViewById(R.id.edt_search_input);
        clearButton = findViewById(R.id.iv_clear);
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh is disabled, so in practice only load-more fires. The onRefresh branch
        // would still reset to page 1.
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setEnableRefresh(false);
        FrameLayout frameLayout = findViewById(R.id.fl_parent);
        frameLayout.addView(loadingView);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        TextView titleView = findViewById(R.id.titleTt);
        titleView.setText("邀请点评");

        RelativeLayout rightButtonLayout = findViewById(R.id.rl_btn);
        ImageView rightButton = new ImageView(this);
        rightButton.setImageResource(R.mipmap.icon_query_big);
        rightButtonLayout.addView(rightButton);
        // The right button shows the invitation rule dialog; see onClick.
        rightButtonLayout.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                if (!requesting) {
                    pageIndex = 1;
                    loadUsers();
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // pageIndex only advances when no request is pending, so a second load-more
                // gesture during a request neither skips nor repeats a page.
                if (!requesting) {
                    pageIndex++;
                    loadUsers();
                }
            }
        });

        // Retrying from the overlay's failure page always starts again at page 1.
        loadingView.setOnReLoadClickListener(() -> { reloadFirstPage();});
    }

    private void reloadFirstPage() {
        pageIndex = 1;
        loadUsers();
    }

    private void initSearch() {
        clearButton.setOnClickListener(this);
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the box has text.
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Only the IME search action is consumed (returns true); other actions return false so the
     * default handling runs. The trimmed text becomes the filter, and an empty string removes it.
     */
    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            GeneralUtils.hideSoftInputWindow(this, searchInput);
            searchUserName = searchInput.getText().toString().trim();
            pageIndex = 1;
            loadUsers();
            return true;
        }
        return false;
    }

    private void loadUsers() {
        // Set before sending; the what=1 response handler or a what=-1 error clears it.
        requesting = true;
        // Each call captures its own number. Example: a search sends request 3 while request 2 is
        // pending; the reply to 2 sees 2 != 3 and is dropped, and requesting is then cleared by
        // the reply to 3.
        final int requestSeq = ++listRequestSeq;
        // A fresh Handler per request holds requestSeq; accepted messages are passed unchanged to
        // messageHandler.
        Handler listHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (requestSeq == listRequestSeq) {
                    messageHandler.handleMessage(msg);
                }
            }
        };
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("dubId", dubId);
            if (!TextUtils.isEmpty(searchUserName)) {
                params.put("userName", searchUserName);
            }
            params.putParam("pageno", pageIndex);
            // The page size of 20 matches the count >= 20 check in handleUsersResponse that
            // decides whether more pages exist.
            params.putParam("pagerows", 20);
            // Replies arrive as what=1 and network errors as what=-1; invites use what=2 and fail
            // as what=0.
            HttpUtil.sendPostEncodeAndResultDecode(params.toJsonString(),
                    "https://api.studio-app.example/api/app/v1/vshowRim/selectCommentInviteUser", listHandler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            requesting = false;
        }
    }


    /**
     * The "please wait" toast is shown before sending. The reply comes back as what 2 and is
     * handled by handleInviteResponse.
     */
    private void inviteUser(String userId) {

        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("commentUserId", userId);
            params.put("dubId", dubId);
            ToastUtil.showToast("请稍等...");
            HttpUtil.sendPostEncode(params.toJsonString(),
                    "https://api.studio-app.example/api/app/v1/vshowRim/inviteCommentDub", messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // The list request is sent with the error-code flag, so its failures come
                    // here: the overlay, if still up, shows the reload page.
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    requesting = false;
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleUsersResponse(msg.obj.toString());
                    break;
                case 2:
                    handleInviteResponse(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every list reply, including error codes, stops the refresh animations, clears requesting and
     * removes the overlay before the code is checked. A null data field is treated as an empty
     * page. Example: a page of 20 rows keeps load-more and auto load-more on; a page of 7 turns
     * both off and shows the adapter's bottom view. A page above 1 that arrives before any adapter
     * exists is dropped.
     */
    private void handleUsersResponse(String response) {
        if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
        }
        requesting = false;
        dismissLoading();
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List<Map<String, Object>> data;
            if (params.getData() == null) {
                data = new ArrayList<>();
            } else {
                data = params.getData();
            }
            int count = data.size();
            if (pageIndex == 1) {
                if (userAdapter == null) {
                    userAdapter = new DubCanCommentUserRcvAdapter(this, data);
                    userAdapter.setCallBack((position, userId) -> onUserSelected(position, userId));
                    recyclerView.setAdapter(userAdapter);
                } else {
                    userAdapter.setmData(data);
                }
            } else {
                if (userAdapter != null) {
                    userAdapter.addAll(data);
                }
            }
            refreshLayout.setEnableLoadmore(count >= 20);
            refreshLayout.setAutoLoadMore(count >= 20);
            if (userAdapter != null) {
                userAdapter.showBottomView(count < 20);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * The row position is not needed; only the user id goes on to the confirm dialog.
     */
    private void onUserSelected(int position, String userId) {
        confirmInvite(userId);
    }

    private void handleInviteResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            // The event is posted before finish() so subscribers can react to the invite for this
            // dub.
            EventBus.getDefault().post(new InviteCommentEvent(0, dubId));
            ToastUtil.showToast("邀请已发出");
            finish();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * The listener given here dismisses the dialog and then sends the invite for the captured
     * userId.
     */
    private void confirmInvite(String userId) {
        GeneralUtils.showToastDialog(this, "", "确定邀请当前用户来评分？", "再考虑一下", "确定",
                (dialog, which) -> {
                    dialog.dismiss();
                    inviteUser(userId);
                });
    }

    /**
     * Safe to call repeatedly: the null check plus clearing the field means only the first call
     * removes the overlay, whether that call comes from a list reply or from onDestroy.
     */
    private void dismissLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parent = findViewById(R.id.fl_parent);
            parent.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                // Clearing the box also resets the filter to "" and reloads page 1, so the full
                // list comes back.
                searchInput.setText("");
                pageIndex = 1;
                searchUserName = "";
                loadUsers();
                break;
            case R.id.rl_btn:
                GeneralUtils.showSingleDialog(this, "", GeneralUtils.getString(R.string.invitation_comment_rule), "我知道了");
                break;
            default:
                break;
        }
    }


    public static void start(Context context, String dubId) {
        // A null context is ignored and nothing is started.
        if (context == null) return;
        Intent intent = new Intent(context, InvitationToCommentActivity.class);
        intent.putExtra("dubId", dubId);
        context.startActivity(intent);
    }
}
