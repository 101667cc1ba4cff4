/*
 * Shows a paged list of the users someone follows, or of their fans, for either the signed-in user
 * or a given user, and lets the viewer follow users from that list. The launching intent sets the
 * list type, the target user and whether the list is the viewer's own. onCreate reads these before
 * building views and requesting page 1. loadPage sends requests whose replies come back through
 * the shared handler, which routes list pages to onListLoaded and follow replies to the adapter.
 * The loading flag and pageNo are shared by the scroll callbacks, the handler and the reload path.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.personalCenter.adapter.FansOrFollowRcvAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class FansOrFollowActivity extends BaseWhiteStatusActivity {
    private RecyclerView recyclerView;
    private FansOrFollowRcvAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * True from the moment a list request is sent until its reply or failure is handled; the
     * refresh and load-more callbacks start nothing while it is set.
     */
    private boolean loading;
    /**
     * Page being shown or fetched, counted from 1; it is raised before a load-more request and
     * lowered again by the handler if that request fails.
     */
    private int pageNo = 1;
    private Context context;
    /**
     * List type sent to the server as "type": "0" titles the screen as follows and "1" as fans.
     */
    private String listType;
    /**
     * True when the list belongs to the signed-in user, who is then identified by token alone;
     * otherwise userId names whose list is shown.
     */
    private boolean isMyFans;
    /**
     * Full-page loading, empty and error view; hideLoadingView removes it and sets it to null,
     * which is why later uses check for null first.
     */
    private PageLoadingView loadingView;
    private String userId;


    /**
     * Receives request replies: what 1 and 2 are first and later list pages, 7 is a follow reply
     * whose arg1 is the row index, and -1 and 0 are failures.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case -1:
                    // arg1 is handed on unchanged to NetRequestFailManager together with the
                    // current loadingView; the failure then ends as a network error does.
                    new NetRequestFailManager(loadingView, msg.arg1);
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // A later page's request fails here (page 1 reports -1 and falls through).
                    if (loading) {
                        loading = false;
                        if (pageNo > 1) {
                            pageNo--;
                        }
                    }
                    break;

                case 1:
                case 2:
                    // Both page kinds take one path; onListLoaded tells them apart by pageNo, not
                    // by what.
                    onListLoaded(msg.obj.toString());
                    break;
                case 7:
                    ApiParams followResult = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(followResult.getStatus())) {
                        if (adapter != null) {
                            // The row's follow state is flipped only on success, at the index the
                            // follow request carried.
                            adapter.toggleFollow(msg.arg1);
                        }
                    } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(followResult.getStatus())){
                        ToastUtil.show(FansOrFollowActivity.this,R.string.user_permission_error);
                        // A permission status logs the user out after the notice is shown.
                        LoginUtil.out();
                    } else {
                        ToastUtil.showToast("关注失败，请重试~");
                    }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_or_follow);

        context = this;

        readIntentExtras();
        initViews();
        // Starts from the first page; loadPage then sets loading, so scroll events wait for this
        // reply.
        pageNo = 1;
        loadPage(pageNo,listType);
    }

    private void initViews() {
        loadingView = new PageLoadingView(context);
        loadingView.startLoading();
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Pull-down refresh is turned off, so the list grows only by load-more, and a fresh first
        // page comes from the reload button.
        refreshLayout.setEnableRefresh(false);
        ((FrameLayout) findViewById(R.id.fl_parent)).addView(loadingView);
        TextView titleView = (TextView) findViewById(R.id.titleTt);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        // The title depends on both whose list this is and listType; any other listType leaves the
        // layout's title text unchanged.
        if (isMyFans) {
            if (TextUtils.equals("0",listType)) {
                titleView.setText("我的关注");
            } else if (TextUtils.equals("1",listType)) {
                titleView.setText("我的粉丝");
            }
        } else {
            if (TextUtils.equals("0",listType)) {
                titleView.setText("TA的关注");
            } else if (TextUtils.equals("1",listType)) {
                titleView.setText("TA的粉丝");
            }
        }
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                if (!loading) {
                    pageNo = 1;
                    loadPage(pageNo,listType);
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Skipped while a request is pending, so pageNo is not raised twice; a failed
                // load-more is moved back in the handler's case 0.
                if (!loading) {
                    pageNo++;
                    loadPage(pageNo,listType);
                }
            }
        });

        // The reload button of the error view restarts from page 1.
        loadingView.setOnReLoadClickListener(() -> reloadData());
    }

    private void reloadData() {
        pageNo = 1;
        loadPage(1,listType);
    }

    /**
     * Builds and sends one list request for the given page and type, then sets loading; if
     * building the parameters throws, nothing is sent and loading keeps its old value.
     */
    private void loadPage(int page,String type) {
        try {
            UserInfo userInfo = SettingUtil.getUserInfo(context);
            ApiParams params = new ApiParams();
            if (isMyFans) {
                //查询登录用户的关注或粉丝
                params.put("token", userInfo.getUserToken());
            } else {

                // 查看指定用户的关注或粉丝
                if (!TextUtils.isEmpty(userInfo.getUserToken())){
                    // For another user's list the viewer's token is added only when one is stored,
                    // and userId always names the list owner.
                    params.put("token", userInfo.getUserToken());
                }
                params.put("userId",userId);
            }

            params.put("type",type);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putPageParam("pageno", page);
            // Page size 20 matches the threshold onListLoaded uses to decide whether another page
            // exists.
            params.putPageParam("pagerows", 20);
            // The first page replies with what 1 and passes an extra true flag; later pages reply
            // with what 2, both to the same handler.
            if (page < 2) {
                HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/user/fansList",
                        handler, 1, true, getRequestTag());
            } else {
                HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/user/fansList",
                        handler, 2, getRequestTag());
            }
            loading = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks that someone is signed in and is not following themselves before sending; the reply
     * returns to the handler as what 7, and position is passed so the right row can be updated.
     */
    private void followUser(String targetId,int position) {
        String uid = SettingUtil.getUserInfo(context).getUserId();
        // With no signed-in user id, a login popup anchored on the list is shown and nothing is
        // sent.
        if (uid == null || "".equals(uid)) {
            ToastUtil.show(context, "你还没有登录，请先登录~");
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(this);
            loginPopupWindow.show(recyclerView);
            return;
        }

        if (targetId.equals(uid)) {
            ToastUtil.show("不必关注自己!");
            return;
        }
        ApiRequests.sendFollowUser(handler, targetId, 7,position,getRequestTag());
    }

    /**
     * Handles the reply for the page pageNo names: page 1 creates or replaces the list, later
     * pages append, and a non-success status shows the error view.
     */
    private void onListLoaded(String result) {
        if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
        }
        // Cleared before the status check, so even a rejected reply lets the next load start.
        loading = false;
        ApiParams data = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(data.getStatus())) {
            List follows;

            // A missing list is treated as empty so the counts below still work.
            if (data.getList() == null) {
                follows = new ArrayList<>();
            } else {
                follows = data.getList();
            }

            int count = follows.size();
            if (pageNo == 1) {
                // An empty first page shows the no-data view, which exists only while loadingView
                // has not been hidden by an earlier non-empty page.
                if (count == 0) {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true,R.mipmap.icon_no_data_black,"暂无内容");
                    }
                } else {
                    hideLoadingView();
                    // The adapter is made once; change animations are switched off so a follow
                    // toggle redraws its row without the change fade.
                    if (adapter == null) {
                        ((SimpleItemAnimator) recyclerView.getItemAnimator())
                                .setSupportsChangeAnimations(false);
                        adapter = new FansOrFollowRcvAdapter(context, follows);
                        recyclerView.setAdapter(adapter);

                        // Follow clicks in a row come back here with the row index and that row's
                        // user id.
                        adapter.setOnFollowClickListener(new FansOrFollowRcvAdapter.OnFollowClickListener() {
                            @Override
                            public void onFollowClick(int index,String userId) {

                                followUser(userId,index);
                            }
                        });
                    } else {
                        // A later first-page reply replaces the adapter's data instead of building
                        // a new adapter.
                        adapter.setmData(follows);
                    }

                    if (follows.size()<20) {
                        refreshLayout.setEnableLoadmore(false);
                    }
                }
            } else {
                // Later pages append only when non-empty; an empty page leaves the list as it is.
                if (count > 0) {
                    adapter.addAll(follows);
                }
            }
            // A full page of 20 means more may exist: a page of 20 keeps load-more and auto load
            // on and hides the bottom view, while a page of 7 turns both off and shows it. This
            // also decides the case the first-page check above handled.
            refreshLayout.setEnableLoadmore(count>=20);
            refreshLayout.setAutoLoadMore(count>=20);
            if (adapter != null){
                adapter.showBottomView(count<20);
            }

        } else {
            if (loadingView != null) {
                // The error state of the loading view, if it is still present, offers the reload
                // button.
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Stops and detaches the full-page view and drops the reference, so later calls do nothing.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }



    /**
     * Builds the launch intent; listType is stored under the key "what", which readIntentExtras
     * reads back, so the two must keep the same keys.
     */
    public static Intent newIntent(Context context, String userId, String listType,boolean isMyFans) {
        Intent intent = new Intent(context, FansOrFollowActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("what", listType);
        intent.putExtra("isMyFans",isMyFans);

        return intent;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        listType = intent.getStringExtra("what");
        // isMyFans defaults to false, so an intent without it is treated as another user's list.
        isMyFans = intent.getBooleanExtra("isMyFans",false);
    }

}
