/*
 * Shows a paged list of dub comment invites, filtered by the commentStatus taken from the "type"
 * argument. The first load happens when the page first becomes visible, with a loading overlay on
 * top. After that, pull-to-refresh reloads page 1 and load-more asks for the next page. Every
 * reply finishes the refresh indicators in the handler, and failed pages roll pageNo back so a
 * retry asks for the same page. The fragment registers for DubStarCommentEvent in onCreate and
 * unregisters in onDestroy; each event removes a row by its position.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.event.DubStarCommentEvent;
import com.melnelix.peiyinkuang.show.adapter.DubStarCommentInviteRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 邀请评论列表
 */
public class DubStarCommentNotFragment extends ViewPagerFragment {

    private PageLoadingView loadingView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Sent to the server unchanged as commentStatus. The default of 1 applies when no argument is
     * given.
     */
    private int commentStatus = 1;
    /**
     * Pages start at 1. Load-more raises this before the request is sent, and a failure lowers it
     * again; for example, page 2 becomes 3 on load-more and goes back to 2 if that request fails.
     */
    private int pageNo = 1;
    private boolean needsInitialLoad = true;
    private DubStarCommentInviteRcvAdapter inviteAdapter;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // The rollback never goes below page 1, so a failed first page is asked for as
                    // page 1 again.
                    if (pageNo > 1) {
                        --pageNo;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                // A network error only stops the indicators. pageNo is not rolled back here.
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleCommentsResponse(msg.obj.toString());
                    break;
            }
        }
    };

    // 无数据且没有loading界面时显示
    private View emptyView;

    public static DubStarCommentNotFragment newInstance(int type) {
        DubStarCommentNotFragment fragment = new DubStarCommentNotFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            commentStatus = getArguments().getInt("type", 1);
        }
        // Registered in onCreate and unregistered in onDestroy, so removal events are handled for
        // the whole life of the fragment, even while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached root view keeps the list, its scroll position and the refresh listener when
        // the pager rebuilds this page's view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dub_star_comment_not, container, false);
            initViews(rootView);
            setupRefresh();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        emptyView = rootView.findViewById(R.id.ll_do_data);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
        recyclerView.setBackgroundColor(GeneralUtils.getColors(R.color.transparent));
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Resetting to page 1 makes the reply replace the adapter's data instead of being
                // appended.
                pageNo = 1;
                requestComments();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                ++pageNo;
                requestComments();
            }
        });
    }

    private void requestComments() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("commentStatus",commentStatus);

            params.put("pageno", pageNo);
            // The page size of 20 must match the threshold that decides whether more pages exist.
            params.put("pagerows", 20);
            HttpUtil.sendPostEncode(params.toJsonString(),
                    "https://api.voiceapp.example/api/app/v1/vshowRim/selectDubInviteComments",
                    handler, 1,
                    true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 评论列表
     */
    private void handleCommentsResponse(String res) {
        if (getContext() == null) {
            return;
        }

        ApiParams params = new ApiParams(res);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> list = params.getList() == null ? new ArrayList<>() : params.getList();
            // Page 1 creates or replaces the list; later pages are appended to the existing
            // adapter.
            if (pageNo == 1) {
                if (inviteAdapter == null) {
                    inviteAdapter = new DubStarCommentInviteRcvAdapter(getContext(), list);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.addItemDecoration(new LinearSpacingItemDecoration(
                            DensityUtil.dip2px(getContext(), 8), true));
                    recyclerView.setAdapter(inviteAdapter);
                } else {
                    inviteAdapter.setmData(list);
                }
                // An empty first page shows the no-content state on the overlay if the overlay is
                // still there, and the static empty view otherwise. In the first case the overlay
                // stays up.
                if(list.size() == 0){
                    if(loadingView == null){
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        loadingView.showNoContentView(true,-1,"暂未有记录!");
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                    hideLoading();
                }
            } else {
                if (inviteAdapter != null) {
                    inviteAdapter.addAll(list);
                }
            }
            // Only a full page of 20 keeps load-more on. For example, a page of 13 rows turns it
            // off, because the end of the list has been reached.
            refreshLayout.setEnableLoadmore(list.size()>= 20);
            refreshLayout.setAutoLoadMore(list.size()>= 20);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast(R.string.user_permission_error);
            //登录
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getActivity());
            loginPopupWindow.show(recyclerView);
            hideLoading();
        } else {
            // Any other status rolls back the page and switches the overlay, if present, to its
            // error state, whose reload button sends the request again.
            if (pageNo > 1) {
                --pageNo;
            }
            if(loadingView!=null){
                loadingView.setNetLoadError();
            }
        }
    }

    private void hideLoading() {
        // The overlay can only be detached while the root view exists. Otherwise it is left in
        // place and the field is kept.
        if (loadingView != null && getView() != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout frameLayout = getView().findViewById(R.id.fl_parent);
            frameLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubStarCommentEvent(DubStarCommentEvent event) {
        if(inviteAdapter!=null){
            // The event carries an adapter position, so it must refer to this list's current rows.
            inviteAdapter.remove(event.getPosition());
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean visible) {
        super.onFragmentVisibleChange(visible);
        if (getContext() == null) {
            return;
        }

        // Only the first visible call builds the overlay and sends the request, and clearing the
        // flag stops later visibility changes from reloading. After that, only refresh, load-more
        // and the reload button fetch data.
        if (needsInitialLoad && visible) {
            if (rootView != null) {
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                // The reload button sends a request for the current pageNo.
                loadingView.setOnReLoadClickListener(this::requestComments);
                FrameLayout parentLayout = rootView.findViewById(R.id.fl_parent);
                parentLayout.addView(loadingView);
            }
            requestComments();
            needsInitialLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // By onDestroy the view is normally gone, so this usually does nothing. Unregistering from
        // the bus afterwards stops any further removal events.
        hideLoading();

        EventBus.getDefault().unregister(this);
    }
}
