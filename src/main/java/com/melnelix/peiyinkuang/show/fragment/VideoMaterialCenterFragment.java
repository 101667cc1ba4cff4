/*
 * Shows video search results in a two-column grid inside a pager, 30 rows per request. Loading
 * starts from onFragmentInit rather than onCreateView, and later pages come from the pull layout,
 * which is also handed to the host when that is a BaseVideoSearchActivity. Replies return on the
 * handler: what 0 steps pageNo back and shows a network error, while what 1 and 2 go to
 * handleVideoResponse. pageNo is changed before each request and read by the response handler to
 * choose between building, replacing and appending.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.adapter.SearchListRcvAdapter2;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.List;
import java.util.Map;

public class VideoMaterialCenterFragment extends ViewPagerFragment {

    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private SearchListRcvAdapter2 adapter;
    private LoadingMoreDialog2 loadingDialog;

    /**
     * Both indicators are stopped before the code is examined, so every reply ends them, including
     * codes that no case handles.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
                refreshLayout.finishLoadmore();
            }
            switch (msg.what) {
                case 0:
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleVideoResponse(msg.obj.toString(), 1);
                    break;
                case 2:
                    handleVideoResponse(msg.obj.toString(), 2);
                    break;
            }
        }
    };

    /**
     * 1-based page last requested; refresh resets it, load-more advances it and a failure steps it
     * back.
     */
    private int pageNo = 1;
    /**
     * Sent as the type parameter and given to the adapter as its mode.
     */
    private String videoType = "video";

    public static VideoMaterialCenterFragment newInstance(String videoType, String tagId) {
        VideoMaterialCenterFragment fragment = new VideoMaterialCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("typeId", videoType);
        bundle.putString("labelId", tagId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are set up once; no request is sent from here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_video_material_center, container, false);
            initViews();
            initListeners();
        }
        return rootView;
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        if (getActivity() instanceof BaseVideoSearchActivity) {
            ((BaseVideoSearchActivity) getActivity()).setRefreshLayout(2, refreshLayout);
        }
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                pageNo = 1;
                loadVideos(1);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Load-more always advances the page; handleVideoResponse turns load-more off
                // after a page shorter than 30 rows.
                pageNo += 1;
                loadVideos(1);
            }
        });
    }

    /**
     * loadMode becomes the handler's what for the reply. queryData is 0 for the first page and 1
     * for later pages, and each request carries the current time.
     */
    private void loadVideos(int loadMode) {
        try {
            ApiParams params = new ApiParams();
            params.putPaging("pageno", pageNo);  //页码
            params.putPaging("pagerows", 30); //每页数目
            params.put("type", videoType);
            params.put("currentTime", GlobalUtil.getCurrentTime());

            if (pageNo == 1) {
                params.put("queryData", 0);
            } else {
                params.put("queryData", 1);
            }
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.dubbing.example/api/app/v3/vshow/search", handler, loadMode, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * An empty or missing list shows the no-videos toast but still runs the build, replace or
     * append branch; a missing list skips the load-more and bottom-view updates.
     */
    private void handleVideoResponse(String resp, int loadMode) {
        ApiParams responseParams = new ApiParams(resp);
        String respCode = responseParams.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(respCode)) {
            List<Map<String, Object>> list = responseParams.getList();
            if (list == null || list.isEmpty()) {
                ToastUtil.showToast("暂无有关视频");
            }

            if (refreshLayout != null && list != null) {
                refreshLayout.setEnableLoadmore(list.size() < 30 ? false : true);
                refreshLayout.setAutoLoadMore(list.size() < 30 ? false : true);
            }

            // The first page-1 reply builds the grid once; later page-1 replies reapply the mode
            // and replace the data.
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new SearchListRcvAdapter2(getContext(), list, videoType);
                    recyclerView.setHasFixedSize(true);
                    GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Header rows fill both columns; all other rows take one.
                            int viewType = adapter.getItemViewType(position);
                            if (viewType == RcvBaseAdapter.getHeaderType()) {
                                return 2;
                            } else {
                                return 1;
                            }
                        }
                    });
                    recyclerView.setLayoutManager(manager);
                    recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(), 14.0F)).drawAll(true));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setMode(videoType);
                    adapter.setmData(list);
                }
            } else {
                if (adapter != null) {
                    adapter.setMode(videoType);
                    adapter.addAll(list);
                }
            }
            // A short page shows the bottom view, e.g. 12 of 30 rows marks the end of the results.
            if (adapter != null && list != null)
                adapter.showBottomView(list.size() < 30 ? true : false);
        } else {
            if (pageNo > 1) {
                pageNo -= 1;
            }
            ToastUtil.showToast(R.string.network_error);
        }
    }

    /**
     * Lets the host jump the grid back to the first row; it does nothing before the views exist.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * First page request for this tab, with loadMode 1, so the reply arrives as what 1.
     */
    @Override
    protected void onFragmentInit() {
        super.onFragmentInit();
        loadVideos(1);
    }
}
