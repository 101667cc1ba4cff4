/*
 * Shows a paged list of discoverable groups beneath a header of three category tiles, fetched 14
 * rows at a time. firstLoadPager lays a loading view over the content and asks for page 1.
 * Pull-to-refresh resets pageNo to 1, and load-more raises it, both through requestGroupList.
 * Replies come back on the main-thread handler as message codes, which send first pages and later
 * pages into handleGroupListResponse with a load-more flag. pageNo is shared by the request, the
 * refresh listeners and the failure paths, which step it back so that a failed page is asked for
 * again.
 */
package com.melnelix.peiyinkuang.txIM.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.txIM.activity.GroupListActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupSearchActivity;
import com.melnelix.peiyinkuang.txIM.adapter.GroupDiscoverAdapter;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupDiscoverFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private Context context;
    private GroupDiscoverAdapter adapter;
    private View headerView;
    private RecyclerView recyclerView;
    private LinearLayout makeFriendLayout;
    private LinearLayout schoolLayout;
    private LinearLayout organizationLayout;
    /**
     * Page last requested, starting at 1. It is raised before a load-more request and lowered
     * again when that request fails, so it is not always a page that has arrived.
     */
    private int pageNo;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Full-page loading view laid over fl_parent. It becomes null once dismissLoadingView removes
     * it, and the response code uses that to choose between the no-content view and clearing the
     * adapter.
     */
    private PageLoadingView loadingView;

    public static GroupDiscoverFragment newInstance() {
        return new GroupDiscoverFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is kept across view recreation, so views and listeners are wired only
        // on the first call and later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group_discover, container, false);
            initViews();
            initListeners();
        }
        return rootView;
    }

    @Override
    protected boolean firstLoadPager() {
        // Built before the first request so that failure and empty replies have a view to show on.
        // Its reload action repeats the page-1 request.
        loadingView = new PageLoadingView(context);
        loadingView.startLoading();
        FrameLayout flParent = (FrameLayout) rootView.findViewById(R.id.fl_parent);
        flParent.addView(loadingView);
        loadingView.setOnReLoadClickListener(this::reloadFirstPage);
        pageNo = 1;
        requestGroupList(pageNo);
        return true;
    }

    private void reloadFirstPage() {
        pageNo = 1;
        requestGroupList(pageNo);
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.swipe_target);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);


        // Inflated without a parent; it is handed to the adapter as its header once the first
        // non-empty page arrives.
        headerView = LinearLayout.inflate(context, R.layout.header_discover_group, null);
        makeFriendLayout = (LinearLayout) headerView.findViewById(R.id.ll_make_friend);
        schoolLayout = (LinearLayout) headerView.findViewById(R.id.ll_scholl);
        organizationLayout = (LinearLayout) headerView.findViewById(R.id.ll_organization);

        View parentLayout = headerView.findViewById(R.id.ll_parent);
        // The tile row is a third of the screen width tall; for example, a 1080 px wide screen
        // gives a 360 px high row.
        int height = ScreenUtils.getScreenWidth()/3;
        LayoutUtils.setLayoutHeight(parentLayout,height);
    }

    private void requestGroupList(int pageN) {
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.putNumber("pageno", pageN);
            // Asks for 14 rows per page, and handleGroupListResponse uses the same 14 to decide
            // whether load-more stays on.
            params.putNumber("pagerows", 14);
            // Page 1 replies arrive as message 1, passed with an extra true flag, and later pages
            // arrive as message 3, which is how the handler tells a refresh from a load-more.
            if (pageN == 1){
                HttpUtil.sendPostEncodeAndResultDecode(params.encode(), "https://api.service.example/api/app/v1/group/squareGroupList",
                        handler, 1, true, getCurrTag());
            }else {
                HttpUtil.sendPostEncodeAndResultDecode(params.encode(), "https://api.service.example/api/app/v1/group/squareGroupList",
                        handler, 3, getCurrTag());
            }

        } catch (Exception e) {
            // An exception while building or sending the request is only printed, and the handler
            // receives nothing for this attempt.
            e.printStackTrace();
        }
    }

    /**
     * 请求成功布局
     */
    private void handleGroupListResponse(String response, boolean isLoadMore) {
        // Only SUCCESS_STATUS counts as success; any other status takes the load-error branch at
        // the end.
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())){
            List list = params.getList();
            // An empty first page shows the no-content view, or clears the rows already shown, and
            // returns before the load-more switches are touched.
            if (!isLoadMore){
                if (list == null || list.size() == 0){
                    if (loadingView != null){
                        loadingView.showNoContentView(true,-1,"");
                    } else if (adapter != null) {
                        adapter.setmData(new ArrayList<Map<String, Object>>());
                    }
                    return;
                }
                // The adapter, header and layout manager are set up once, on the first non-empty
                // page; later first-page replies replace the adapter's rows.
                if (adapter == null) {
                    adapter = new GroupDiscoverAdapter(context, list);
                    adapter.setHeader(headerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(list);
                }
                dismissLoadingView();
            }else {
                // An empty later page only shows a toast and keeps pageNo on that page. Load-more
                // is then switched off below, since 0 < 14.
                if (list==null || list.size() == 0){
                    ToastUtil.show(context, R.string.no_data);
                }else {
                    if (adapter != null){
                        adapter.addAll(list);
                    }
                }
            }
            // A null list leaves the load-more switches as they were, while an empty non-null list
            // falls through and turns them off.
            if (list == null) {
                return;
            }
            if (refreshLayout != null) {
                // A full page of 14 keeps load-more and auto-load-more on; for example, a reply of
                // 9 rows switches both off.
                refreshLayout.setEnableLoadmore(list.size() >= 14);
                refreshLayout.setAutoLoadMore(list.size() >= 14);
            }
        }else {
            // A failed load-more steps pageNo back, for example from 3 to 2, so the next load-more
            // asks for page 3 again; page 1 is never lowered.
            if (pageNo > 1) {
                pageNo--;
            }
            ToastUtil.show(context, R.string.data_load_error);
            dismissLoadingView();
        }
    }

    /**
     * 消除加载布局
     */
    private void dismissLoadingView() {
        // Does nothing once the view has been removed, so it can be called on every reply.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout flParent = (FrameLayout) rootView.findViewById(R.id.fl_parent);
            flParent.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 1 and 3 match the what values passed in requestGroupList. The failure codes -1
            // and 0 finish both refresh and load-more, since either one may be pending.
            switch (msg.what) {
                case -1: //请求失败
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Passes the failure code from arg1 to NetRequestFailManager together with
                    // loadingView, which is null after the first page has been shown.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0: //网络错误
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    ToastUtil.show(context, R.string.network_error);
                    break;
                case 1: //数据请求成功
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    handleGroupListResponse(msg.obj.toString(),false);
                    break;
                case 3: //加载更多成功
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    handleGroupListResponse(msg.obj.toString(),true);
                    break;
            }
        }
    };

    private void initListeners() {
        makeFriendLayout.setOnClickListener(this);
        schoolLayout.setOnClickListener(this);
        organizationLayout.setOnClickListener(this);

        // A refresh restarts from page 1, and its reply replaces the rows. A load-more raises
        // pageNo first, and its reply is appended.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                requestGroupList(pageNo);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo++;
                requestGroupList(pageNo);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each category tile opens the group list with its own type code and title.
        switch (v.getId()) {
            case R.id.ll_make_friend:
                startActivity(GroupListActivity.createIntent(context,"3","兴趣交友"));
                break;
            case R.id.ll_scholl:
                startActivity(GroupListActivity.createIntent(context,"1","学校专区"));
                break;
            case R.id.ll_organization:
                startActivity(GroupListActivity.createIntent(context,"2","培训机构"));
                break;
            case R.id.ll_search:
                startActivity(GroupSearchActivity.newIntent(context));
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
