/*
 * Shows one competition group's dub works in a two-column grid, 16 per page, fetched from the
 * server. onCreate reads the arguments that newInstance stored. onResume sends the first request
 * once, pull-to-refresh resets pageNo to 1, load-more raises it, and setSort reloads page one with
 * a new sort. Every request goes through requestGroupWorks, and the handler passes each reply to
 * handleResponse. That method builds the adapter and grid on the first successful page one,
 * replaces the data on a later page one, and appends on other pages. pageNo and refreshing are
 * shared between the request side and the reply side, and refreshing keeps the blocking dialog
 * hidden during pull-to-refresh.
 */
package com.melnelix.peiyinkuang.competition.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.competition.activity.CompetitionUserSearchActivity;
import com.melnelix.peiyinkuang.competition.adapter.CompetitionDubWorkRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

/**
 * 大赛组别作品列表Fragment
 */
public class CompetitionGroupWorkFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once and kept, so a later onCreateView returns the same hierarchy without wiring
     * its views and listeners again.
     */
    private View contentView;
    private TwinklingRefreshLayout refreshLayout;
    private FrameLayout parentLayout;
    private RecyclerView recyclerView;
    private LoadingMoreDialog2 loadingDialog;
    private LinearLayout searchLayout;

    /**
     * True only between a pull-to-refresh and its reply; requestGroupWorks reads it to skip the
     * dialog, and the handler or the catch block clears it.
     */
    private boolean refreshing;
    /**
     * Null until the first successful page-one reply, then reused for every later page.
     */
    private CompetitionDubWorkRcvAdapter adapter;
    private String competitionId;

    private String status;
    private String groupId;
    /**
     * Every reply, error or not, first hides the dialog, calls b() and c() on the refresh layout
     * and clears refreshing. Only then does it dispatch: 0 steps a failed later page back, so the
     * next load-more asks for it again, and shows a network error toast, and 1 passes msg.obj as
     * text to handleResponse.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            toggleLoading(false, "");
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            refreshing = false;
            switch (msg.what) {
                case 0:
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    ToastUtil.showToast(R.string.network_error);
                    break;

                case 1:
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * Lets onResume load only on the first resume, so returning to the screen does not reload the
     * list.
     */
    private boolean firstLoad = true;
    /**
     * 1-based page to request; it is changed before the request is sent, so the reply is read
     * against the page that was asked for.
     */
    private int pageNo = 1;
    private String judgeRule;
    /**
     * Empty means no "sort" parameter is sent; only setSort changes it.
     */
    private String sortOrder = "";


    /**
     * Stores each value under the key that onCreate reads back; status is later handed to the
     * adapter and to the search screen.
     */
    public static CompetitionGroupWorkFragment newInstance(String competitionId, String groupId, String judgeRule, String status) {
        CompetitionGroupWorkFragment fragment = new CompetitionGroupWorkFragment();
        Bundle bundle = new Bundle();
        bundle.putString("competitionId", competitionId);
        bundle.putString("status", status);
        bundle.putString("groupId", groupId);
        bundle.putString("judgeRule", judgeRule);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and setup run only when no view is kept, which guards against a second set of
        // listeners.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_competition_group_work, container, false);
            initViews();
            initListeners();
        }
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments all four fields stay null, so the request omits groupId and sends a
        // null competitionId.
        if (bundle != null) {
            competitionId = bundle.getString("competitionId");
            status = bundle.getString("status");
            groupId = bundle.getString("groupId");
            judgeRule = bundle.getString("judgeRule");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( firstLoad) {
            firstLoad = false;
            requestGroupWorks();
        }
    }

    private void initViews() {
        parentLayout = contentView.findViewById(R.id.fl_parent);
        recyclerView = contentView.findViewById(R.id.rcv);
        refreshLayout = contentView.findViewById(R.id.refresh);
        searchLayout = contentView.findViewById(R.id.ll_to_search);
    }

    private void initListeners() {
        searchLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // A refresh always restarts at page one, so the reply takes the setmData path and
                // replaces the list.
                pageNo = 1;
                refreshing = true;
                requestGroupWorks();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Raised before the request. For example, page 2 becomes 3, and a network error
                // (handler case 0) sets it back to 2.
                pageNo ++;
                requestGroupWorks();
            }
        });
    }

    private void requestGroupWorks() {
        // The dialog appears only for a page-one load not started by pull-to-refresh, such as the
        // first load and setSort. Refresh and load-more rely on the refresh layout's own
        // indicator.
        if (pageNo == 1 && !refreshing) {
            toggleLoading(true, "加载中，请稍等...");
        }
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // groupId and sort are optional and are sent only when non-empty; competitionId and
            // the page fields are always added.
            if (!TextUtils.isEmpty(groupId)) {
                params.put("groupId", groupId);
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                params.put("sort", sortOrder);
            }
            params.put("competitionId", competitionId);
            params.putPageParam("pageno", pageNo);
            // Page size 16 is the same threshold handleResponse uses to decide whether more pages
            // may exist.
            params.putPageParam("pagerows", 16);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/dubCompetition/groupDubList", handler, 1,
                    getCurrTag());

        } catch (Exception e) {
            // Reached when building or sending the request throws. The dialog and the refresh flag
            // are reset here, the same reset the handler does for a reply.
            e.printStackTrace();
            toggleLoading(false, "");
            refreshing = false;
        }
    }

    private void handleResponse(String response) {
        // A reply that arrives after the fragment has lost its context is dropped.
        if (getContext() == null) {
            return;
        }

        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // Raw list from the reply; it may be null, and each use below checks for that.
            List list = apiParams.getList();
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new CompetitionDubWorkRcvAdapter(getContext(), list);
                    // Marks the adapter as empty when the first page is null or has no items.
                    adapter.setEmptyView(list == null || list.isEmpty());
                    adapter.setCompetitionId(competitionId);
                    adapter.setStatus(status);
                    recyclerView.setHasFixedSize(true);
                    // Two columns; the lookup below decides which rows span both.
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int i) {
                            // these view types fill the whole row
                            if (adapter.getItemViewType(i) == RcvBaseAdapter.getHeaderType()
                                    || adapter.getItemViewType(i) == 222
                                    || adapter.getItemViewType(i) == 333) {
                                // The header type and view types 222 and 333 take both columns;
                                // every other item takes one of the two.
                                return 2;
                            }
                            return 1;
                        }
                    });
                    recyclerView.setLayoutManager(layoutManager);
                    // Grid spacing of 14 dp, turned into pixels for the current screen density.
                    recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DensityUtil.dip2px(getContext(), 14), true));
                    recyclerView.setAdapter(adapter);
                }else {
                    // A later page-one reply, from a refresh or a sort change, replaces the whole
                    // list and resets the empty state.
                    adapter.setEmptyView(list == null || list.isEmpty());
                    adapter.setmData(list);
                }
            }else {
                // Other pages append. If page one never succeeded, the adapter is still null and
                // the items are dropped.
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
            // More pages are offered only after a full page. For example, 16 items enables
            // load-more, while 9 items or a null list marks the last page.
            refreshLayout.setEnableLoadmore(list != null && list.size() >= 16);
            refreshLayout.setAutoLoadMore(list != null && list.size() >= 16);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            //需要重新登录
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            // Any other status shows the server's message.
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    private void toggleLoading(boolean show, String title) {
        // Once detached there is no context for the dialog, so nothing is shown or hidden.
        if (isDetached()) {
            return;
        }
        // Created once with a default title; later calls reuse it and only change the title when
        // one is given.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
            loadingDialog.setTitle("  处理中~  ");
        }
        if (show) {
            if (!TextUtils.isEmpty(title)) {
                loadingDialog.setTitle(title);
            }
            // Checks isShowing so repeated calls do not show the dialog again.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }else {
            loadingDialog.dismiss();
        }
    }

    /**
     * A reload happens only when the sort string changes; passing the current value does nothing.
     * Both orderType branches behave the same. sort must not be null.
     */
    public void setSort(int orderType, String sort) {
        if (orderType == 1) {
            if (!sort.equals(sortOrder)) {
                sortOrder = sort;
                // Resetting to page one makes the reply replace the list instead of appending to
                // it.
                pageNo = 1;
                requestGroupWorks();
            }
        }else {
            if (!sort.equals(sortOrder)) {
                sortOrder = sort;
                pageNo = 1;
                requestGroupWorks();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshLayout != null) {
            // Stops any running refresh or load-more animation when the fragment is destroyed.
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_to_search) {
            // Opens the search screen for this competition, passing the same status the adapter
            // received.
            CompetitionUserSearchActivity.start(getContext(), competitionId, status);
        }
    }
}
