/*
 * Shows a two-column grid of dub entries, fetched 20 rows per request, with a search header above
 * them. onCreateView builds the views once, wires the listeners and sends the first request.
 * HttpUtil replies through the handler: what 1 passes the body to handleDubListResponse, and what
 * -1 rolls pageNo back and shows the failure. pageNo is shared state. Refresh sets it to 1 and
 * load-more adds 1 before each request, and the response handler reads it to choose between
 * building, replacing and appending. The grid adapter is created on the first successful page, and
 * the full-page loading view is removed at that point.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.show.activity.SearchVideoActivity;
import com.melnelix.peiyinkuang.show.adapter.UserNewDubListRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.RcvPauseOnScrollListener;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserNewDubListFragment extends BaseFragment {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so initViews and
     * every listener can rely on it.
     */
    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private ImageView gotoTopView;
    private PageLoadingView loadingView;
    private String userId;

    /**
     * Receives the HttpUtil replies. Each of the three handled codes stops both the refresh and
     * load-more indicators, so a pull never stays spinning whatever the outcome.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case 1:
                    handleDubListResponse(msg.obj.toString());
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // A failed load-more has already advanced pageNo, so stepping it back makes
                    // the next pull ask for the same page again; page 1 stays at 1.
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                    // loadingView is null here once a first page has succeeded, because
                    // releaseLoadingView clears it; arg1 is passed on as HttpUtil set it.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;

            }
        }
    };

    private List<Map<String, Object>> dubList;
    private UserNewDubListRcvAdapter adapter;

    /**
     * 1-based number of the page last requested; it is changed before each request and stepped
     * back when that request fails.
     */
    private int pageNo = 1;
    /**
     * Filled from the response field pagenoall and compared with the number of loaded rows in
     * onLoadMore to decide whether another page is requested.
     */
    private int totalCount = 0;
    /**
     * Running sum of vertical scroll deltas in pixels since the last jump to the top; the
     * go-to-top button switches at 150.
     */
    private int scrollOffset = 0;
    /**
     * True while the button is hidden and may be shown, false while it is shown and may be hidden;
     * it guards against repeating an animation.
     */
    private boolean gotoTopShown = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again if the view is recreated, so views,
        // listeners and the first request are set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_new_dub_list, container, false);
            initViews(rootView);
            initListeners();
            loadDubList();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        // Covers the page until the first successful response; it is added on top of the existing
        // children of fl_parent.
        loadingView = new PageLoadingView(context);
        loadingView.startLoading();
        FrameLayout parentView = (FrameLayout) rootView.findViewById(R.id.fl_parent);
        parentView.addView(loadingView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv);
        gotoTopView = (ImageView) rootView.findViewById(R.id.iv_goto_top);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);

        // userId is read here and stored again by onResume, which compares against it to reload
        // after a user id appears later.
        userId = SettingUtil.getUserInfo(context).getUserId();

        // scrollOffset is only a sum of deltas, so jumping to the top has to reset it and the
        // button state by hand.
        gotoTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
                scrollOffset = 0;
                v.setVisibility(View.GONE);
                gotoTopShown = true;
            }
        });
    }

    private void initListeners() {
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                loadDubList();
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadDubList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // dubList stays null until the first successful page, so load-more does nothing
                // before then. Example: totalCount 45 with 40 rows loaded requests page 3, while
                // 45 rows loaded shows the all-loaded toast.
                if (dubList != null) {
                    if (totalCount <= dubList.size()) {
                        ToastUtil.show(context, "全部数据已加载完毕");
                        refreshLayout.finishLoadmore();
                    } else {
                        pageNo += 1;
                        loadDubList();
                    }
                }
            }
        });

        // Shows the button with the enter animation once the offset passes 150 and hides it with
        // the exit animation once it drops below 150; at exactly 150 nothing changes. The
        // visibility checks stop an animation from restarting on every scroll event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
                if (scrollOffset > 150 && gotoTopShown) {
                    if (gotoTopView.getVisibility() == View.GONE) {
                        gotoTopView.setVisibility(View.VISIBLE);
                        gotoTopView.clearAnimation();
                        gotoTopView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_enter));
                        gotoTopShown = false;
                    }
                } else if (scrollOffset < 150 && !gotoTopShown) {
                    if (gotoTopView.getVisibility() == View.VISIBLE) {
                        gotoTopView.setVisibility(View.GONE);
                        gotoTopView.clearAnimation();
                        gotoTopView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_exit));
                        gotoTopShown = !gotoTopShown;
                    }
                }
            }
        });

        // A second scroll listener passes scroll state to the shared image loader; the two flags
        // are handed over as given.
        recyclerView.addOnScrollListener(new RcvPauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }

    /**
     * Called only from the first successful page-1 response while no adapter exists, because it
     * adds a header and an item decoration that must not be stacked twice.
     */
    private void initRecyclerView() {
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the header view spans both columns
                if (recyclerView.getAdapter().getItemViewType(position) == 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Built over dubList, which later responses change in place before notifying the adapter.
        adapter = new UserNewDubListRcvAdapter(context, dubList);
        View headView = View.inflate(context, R.layout.layout_search, null);
        TextView tvSearch = (TextView) headView.findViewById(R.id.tv_search_text);
        tvSearch.setText("搜索你感兴趣的视频/用户");
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SearchVideoActivity.newIntent(context, 0));
            }
        });
        adapter.setHeaderView(headView);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DensityUtil.dip2px(context, 8.0F)));
    }

    /**
     * Requests page pageNo with 20 rows; the reply arrives on the handler as what 1 under this
     * fragment's tag. Errors while building the request are only printed.
     */
    private void loadDubList() {
        try {
            ApiParams params = new ApiParams();
            params.putPaging("pageno", pageNo);  //页码
            params.putPaging("pagerows", 20);  //每页条数
            HttpUtil.sendPost(params.buildParams(), "https://api.dubbing.example/api/app/v1/vshow/dubShowList", handler, 1, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, page 1 creates the grid or replaces the list contents, and later pages are
     * appended. The insert range starts at the item count minus the new rows, so only the appended
     * rows are announced.
     */
    private void handleDubListResponse(String strResponse) {
        ApiParams responseParams = new ApiParams(strResponse);
        final String respCode = responseParams.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(respCode)) {
            releaseLoadingView();
            // A missing pagenoall gives 0, which makes the next load-more report that everything
            // is loaded.
            totalCount = responseParams.get("pagenoall") == null ? 0 :
                    Integer.valueOf(responseParams.get("pagenoall").toString());
            List<Map<String, Object>> data = responseParams.getList() == null ? new ArrayList<Map<String, Object>>() :
                    responseParams.getList();
            if (pageNo == 1) {
                if (this.adapter == null) {
                    dubList = data;
                    initRecyclerView();
                } else {
                    dubList.clear();
                    dubList.addAll(data);
                    adapter.notifyDataSetChanged();
                }
            } else {
                dubList.addAll(data);
                adapter.notifyItemRangeInserted(adapter.getItemCount() - data.size(), data.size());
            }

            // A page shorter than 20 rows is treated as the last one, so manual and automatic
            // load-more are turned off; a full page turns them on again.
            refreshLayout.setEnableLoadmore(data.size() < 20 ? false : true);
            refreshLayout.setAutoLoadMore(data.size() < 20 ? false : true);
        } else {
            // A non-success code steps a load-more page back and shows the error state only while
            // the loading view still exists.
            if (pageNo > 1) {
                pageNo -= 1;
            }
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Once loadingView is nulled, later calls do nothing; onDestroy calls it again for the case
     * where no page ever succeeded.
     */
    private void releaseLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout parentView = (FrameLayout) rootView.findViewById(R.id.fl_parent);
            parentView.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e("New可见");
        // Reloads only when no user id was stored but there is one now, and stores it. pageNo is
        // reset so the response replaces the list.
        if (TextUtils.isEmpty(userId)) {
            String currentUserId = SettingUtil.getUserInfo(context).getUserId();
            if (!TextUtils.isEmpty(currentUserId)) {
                userId = currentUserId;
                pageNo = 1;
                loadDubList();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLoadingView();
        // Pending replies with what 1 are dropped, so handleDubListResponse does not run after the
        // fragment is destroyed.
        if (handler != null) {
            this.handler.removeMessages(1);
            this.handler = null;
        }
        // Only when more than two pages were requested is the image loader's memory cache cleared
        // and a garbage collection requested.
        if (pageNo > 2) {
            ImageLoader.getInstance().clearMemoryCache();
            System.gc();
        }
    }
}
