/*
 * Shows a paged two-column grid of hot dubbing works fetched from the server, and lets the user
 * preview one and pin it to the top. The first load runs the first time the fragment becomes
 * visible, with a PageLoadingView overlay added to fl_parent. After that, pull-to-refresh and
 * load-more reset or advance the shared page counter and call requestList. Every network result
 * comes back through the handler by message code, and the list and pin replies are parsed there.
 * Pinning runs from the preview's button through a confirm dialog to postTop. selectedPosition,
 * saved when a preview opens, tells onTopResponse which row to drop once pinning succeeds.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.adapter.HotDubToTopRcvAdapter;
import com.melnelix.peiyinkuang.show.model.PreviewUserInfo;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可置顶的热门配音列表
 */

public class HotDubToTopListFragment extends ViewPagerFragment {

    /**
     * Dispatches HTTP results on the main thread by what-code: 1 is the list reply from
     * requestList, 2 is the pin reply from postTop, and -1 and 0 are network and request failures.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    //网络异常
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // A failed load-more steps the counter back so the next load-more asks for the
                    // same page again. For example, if page 3 fails, page becomes 2, and the next
                    // onLoadMore raises it to 3 again. Page 1 is never lowered.
                    if (page > 1) page--;
                    // Hands the loading overlay and the error code carried in arg1 to the failure
                    // handler. The overlay may already be null here if it was released earlier.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case 0:
                    //请求失败
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (page > 1) page--;
                    break;
                case 1:
                    //列表数据
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Each success path expects msg.obj to be set, since toString is called on it
                    // directly.
                    onListResponse(msg.obj.toString());
                    break;
                case 2:
                    //置顶的返回
                    onTopResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private PageLoadingView loadingView;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;

    /**
     * 1-based page index sent as pageno. It is shared by the refresh, load-more and failure paths.
     */
    private int page = 1;
    /**
     * Cleared after the first visible load so that load happens only once.
     */
    private boolean needLoad = true;

    private HotDubToTopRcvAdapter adapter;
    /**
     * Index into the adapter data of the item whose preview was opened last. onTopResponse removes
     * the row at this index.
     */
    private int selectedPosition;


    /**
     * @return HotDubToTopListFragment
     */
    public static HotDubToTopListFragment newInstance() {
        HotDubToTopListFragment fragment = new HotDubToTopListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept across view re-creation, so views and listeners are set up only once,
        // and later calls return the same view.
        if (rootView == null) {
            // This layout must provide rcv, ll_do_data, refreshLayout and fl_parent. fl_parent is
            // where the loading overlay is added and removed.
            rootView = inflater.inflate(R.layout.fragment_integral_detail, container, false);
            initViews(rootView);
            setListeners();
        }
        return rootView;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rcv);
        emptyView = view.findViewById(R.id.ll_do_data);
        refreshLayout = view.findViewById(R.id.refreshLayout);

        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // Going back to page 1 makes onListResponse replace the adapter data instead of
                // appending to it.
                page = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The counter is raised before the request, and the failure paths lower it again.
                page++;
                requestList();
            }
        });
    }

    /**
     * 请求列表数据
     */
    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putInt("pageno", page);
            // 16 rows per page. The same 16 is the threshold in onListResponse that decides
            // whether more pages can be loaded.
            apiParams.putInt("pagerows", 16);
            // The reply is posted to handler with what=1.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildRequestParams(),
                    "https://api.app.example/api/app/v1/vshowRim/selectUntopHotDubList",
                    handler, 1, true, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上拉加载、下拉刷新的返回
     */
    private void onListResponse(String json) {
        // A reply can arrive after the fragment is detached; with no context, nothing is updated.
        if (getContext() == null) {
            return;
        }
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List<Map<String, Object>> list;
            // A missing list is treated as empty, so page 1 falls into the empty-state branch.
            if (apiParams.getList() == null) {
                list = new ArrayList<>();
            } else {
                list = apiParams.getList();
            }

            if (page == 1) {
                // The first successful page-1 reply builds the adapter, decoration and grid. Later
                // refreshes only swap the data, so the decoration is not added twice.
                if (adapter == null) {
                    adapter = new HotDubToTopRcvAdapter(getContext(), list);
                    adapter.setOnItemClickListener(this::showPreview);
                    recyclerView.setHasFixedSize(true);
                    // Grid spacing is 14dp converted to pixels, drawn around the outer edges as
                    // well as between cells.
                    recyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(getContext(), 14))
                            .drawLastRowAfter(true).drawFirstColBefore(true).drawLastColAfter(true));
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(list);
                }
                // An empty first page shows the "no records" state on the overlay if it still
                // exists, otherwise on the plain empty view.
                if (list.size() == 0) {
                    if (loadingView != null) {
                        loadingView.showNoContentView(true, -1, "暂未有记录!");
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    releaseLoading();
                }

            } else {
                // Later pages append to the current data.
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
            // A full page of 16 means more may follow. A shorter page, such as 10 rows, turns off
            // both manual and automatic load-more until a later reply returns 16 again.
            refreshLayout.setEnableLoadmore(list.size() >= 16);
            refreshLayout.setAutoLoadMore(list.size() >= 16);

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast(R.string.user_permission_error);
            new LoginPopupWindow(getActivity()).show(recyclerView);
            releaseLoading();
        } else {
            // A status the server reports as a failure also rolls the page back, and it marks the
            // overlay with a load error if the overlay is still shown.
            if (page > 1) page--;
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * Builds and opens a video preview for the clicked row. Missing map values become empty
     * strings, and the pin button's label and selected state follow the row's isTop flag.
     */
    private void showPreview(int position) {
        selectedPosition = position;

        //展示播放视频的界面
        Map<String, Object> map = adapter.getData().get(position);
        String previewFilePath = map.get("filePath") == null ? "" : map.get("filePath").toString();
        String videoName = map.get("videoName") == null ? "" : map.get("videoName").toString();

        String createId = map.get("createId") == null ? "" : map.get("createId").toString();
        String headPicture = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
        String levelIcon = map.get("levelIcon") == null ? "" : map.get("levelIcon").toString();
        String signature = map.get("signature") == null ? "" : map.get("signature").toString();
        String userName = map.get("userName") == null ? "" : map.get("userName").toString();
        String dubId = map.get("dubId") == null ? "" : map.get("dubId").toString();

        // When isTop is present it is cast to boolean, so the value must be a Boolean.
        boolean isTop = map.get("isTop") != null && (boolean) map.get("isTop");

        PreviewUserInfo userInfo = new PreviewUserInfo(createId, headPicture, userName, levelIcon, signature, "");

        VideoPreviewView previewView = new VideoPreviewView(getContext(), previewFilePath,
                videoName, userInfo);
        if (isTop) {
            previewView.setBottomViewText("您已置顶该作品");
            previewView.setBtnTextSelect(false);
        } else {
            previewView.setBottomViewText("置顶此作品");
            previewView.setBtnTextSelect(true);
        }

        // The pin action captures this row's dubId now and goes through the confirm dialog before
        // any request is sent.
        previewView.setListener(() -> requestTop(dubId));
        previewView.initPlayView();
        previewView.startPreview(recyclerView);
    }

    private void requestTop(String dubId) {
        showTopConfirmDialog(dubId);
    }

    private void showTopConfirmDialog(String dubId) {
        GeneralUtils.showToastDialog(getContext(), "", "确定置顶当前热门作品?",
                "取消", "确定", (dialog, which) -> onTopConfirmed(dubId, dialog, which));
    }

    /**
     * Runs from the listener passed to showToastDialog; it closes the dialog, then sends the pin
     * request.
     */
    private void onTopConfirmed(String dubId, DialogInterface dialog, int which) {
        dialog.dismiss();
        postTop(dubId);
    }

    private void postTop(String dubId) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());

            apiParams.put("dubId", dubId);

            ToastUtil.showToast("正在请求，请稍等...");
            // The reply is posted with what=2 and handled by onTopResponse.
            HttpUtil.sendPostEncode(apiParams.buildRequestParams(),
                    "https://api.app.example/api/app/v1/vshowRim/userTopHotDub", handler, 2, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTopResponse(String json) {
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast("置顶成功!");
            // Removes the row at selectedPosition, the one last previewed, from the adapter.
            adapter.remove(selectedPosition);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * 释放加载动画
     */
    private void releaseLoading() {
        // Stops the overlay, removes it from fl_parent and nulls the field. After that, the
        // empty-state and error paths fall back to emptyView or skip the overlay. If getView is
        // null, the overlay is left in place.
        if (loadingView != null) {
            if (getView() != null) {
                loadingView.stopLoading();
                loadingView.setVisibility(View.GONE);
                FrameLayout parentView = getView().findViewById(R.id.fl_parent);
                parentView.removeView(loadingView);
                loadingView = null;
            }
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        if (getContext() == null) {
            return;
        }
        // Runs once, on the first visible callback. needLoad is cleared even when rootView is
        // null, in which case the request goes out with no overlay.
        if (needLoad && isVisible) {
            if (rootView != null) {
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                // The overlay's reload button re-requests the current page.
                loadingView.setOnReLoadClickListener(this::requestList);
                ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
            }
            requestList();
            needLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLoading();
    }
}
