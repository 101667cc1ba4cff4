/*
 * Lists the dub-join sponsor rows for one video and rule inside a pager tab, 15 rows per page,
 * with pull-to-refresh and load-more. The arguments packed by newInstance are read back in
 * onCreate, and the first time the tab becomes visible it shows a loading view and then either
 * binds a list handed in through setDataList or requests page 1. All network replies come back
 * through one Handler keyed by msg.what: 1 carries list pages, 2 carries subtitles for a preview,
 * and -1 or 0 signal failures. pageNo is shared state: refresh sets it to 1, load-more raises it
 * before the request, and a failure steps it back. Tapping a row's preview may fetch subtitles
 * first, then opens a VideoPreviewView whose button starts DubActivity, while the item menu builds
 * a share message from the row and the fragment's video and rule fields.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.show.activity.CombineListFormVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.adapter.CombineListForVideoDetailAdapter;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.show.model.PreviewUserInfo;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.ViewPagerFragment;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CombineListFromVideoDetailFragment extends ViewPagerFragment {
    /**
     * Tab position passed to newInstance; handleListResponse gives it back to the host activity so
     * that the activity updates the count on the matching tab.
     */
    private int selectedIndex;
    /**
     * Set by showShareMenu before the popup opens and read later in onShareAction, because the
     * popup's callback only carries the chosen menu item, not the row.
     */
    private int sharePosition;
    private String videoId;
    private String coverPath;
    private String videoName;
    private String ruleName;
    private String ruleSex;
    private String ruleId;
    private RecyclerView recyclerView;
    private TwinklingRefreshLayout refreshLayout;
    private CombineListForVideoDetailAdapter adapter;
    private FrameLayout parentLayout;
    private PageLoadingView loadingView;
    private int pageNo = 1;
    /**
     * Rows handed in through setDataList; when this is non-null at first visibility they are bound
     * directly and no page-1 request is sent.
     */
    private List dataList;
    /**
     * One-shot guard so only the first visible change loads data; later loads come from refresh
     * and load-more.
     */
    private boolean needLoad = true;

    /**
     * playUrl and itemIndex hold the tapped row between onItemClick and the case-2 subtitle reply,
     * because that reply carries only the subtitle data; the reply uses whichever row was stored
     * last.
     */
    private String playUrl;
    private int itemIndex;

    /**
     * Keys written here must match the ones read in onCreate; index becomes selectedIndex.
     */
    public static CombineListFromVideoDetailFragment newInstance(String videoId, String ruleId, String ruleName, String ruleSex, String videoName, String coverPath, int index) {
        CombineListFromVideoDetailFragment fragment = new CombineListFromVideoDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("videoName", videoName);
        bundle.putString("coverPath", coverPath);
        bundle.putString("ruleId", ruleId);
        bundle.putString("ruleName", ruleName);
        bundle.putString("ruleSex", ruleSex);
        bundle.putInt("index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoId = getArguments().getString("videoId");
            coverPath = getArguments().getString("coverPath");
            videoName = getArguments().getString("videoName");
            ruleName = getArguments().getString("ruleName");
            ruleSex = getArguments().getString("ruleSex");
            ruleId = getArguments().getString("ruleId");
            selectedIndex = getArguments().getInt("index");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited rootView is inflated only once, so the views and the refresh listener are
        // set up a single time even when the pager asks for the view again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_combine_list_from_video_detail, container, false);
            initViews(rootView);
            initRefresh();
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refresh);
        parentLayout = rootView.findViewById(R.id.fl_parent);
    }

    /**
     * Refresh resets pageNo to 1 and load-more raises it before requesting, so handleListResponse
     * can tell a first page from an appended one just by checking pageNo == 1.
     */
    private void initRefresh() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                pageNo = 1;
                requestList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                pageNo += 1;
                requestList();
            }
        });
    }

    private void requestList() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("ruleId", ruleId);
            apiParams.put("videoId", videoId);
            apiParams.putInt("pageno", pageNo);
            // Page size 15 matches the threshold in finishLoad, where a short page means there is
            // nothing more to load.
            apiParams.putInt("pagerows", 15);
            // Failures of every page arrive with what = -1, which also steps a load-more back.
            // Replies arrive on the handler with what = 1 and go to handleListResponse.
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.videoapp.example/api/app/v1/vshowJoin/selectDubSponsorByVideoId", handler, 1, true, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Example: if page 3 fails, pageNo drops to 2, so the next load-more asks for
                    // page 3 again; page 1 is never lowered to 0.
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                // Unlike -1, this code only shows a toast; it does not finish the refresh
                // animation or step pageNo back.
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    handleListResponse(msg.obj.toString());
                    break;

                case 2:
                    // Case 2 is the reply to ApiRequests.loadSubtitles from onItemClick. A success
                    // with no subtitles still opens the preview, without captions.
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        List subtitles = apiParams.getList();
                        if (subtitles == null || subtitles.isEmpty()) {
                            showPreview(playUrl, videoName, itemIndex, null);
                        } else {
                            // The list holds generic parsed objects, so it is serialised and
                            // parsed again with a TypeToken to get typed DubEntity values.
                            Gson gson = new Gson();
                            String toJson = gson.toJson(subtitles);
                            List<DubEntity> subtitleBeans = gson.fromJson(toJson, new TypeToken<List<DubEntity>>() {
                            }.getType());
                            showPreview(playUrl, videoName, itemIndex, subtitleBeans);
                        }

                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.showToast(R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                    break;

            }
        }
    };

    /**
     * Returns early when detached, because the views and the host activity are needed below.
     */
    private void handleListResponse(String response) {
        if (getContext() == null) {
            return;
        }
        ApiParams apiParams = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList() == null ? new ArrayList() : apiParams.getList();
            int rowsAll = (int) apiParams.get("rowsall");
            // Page 1 replaces the whole list and reports rowsall, the server's total, to the host
            // activity. Later pages append and pass only this page's size to finishLoad.
            if (pageNo == 1) {
                bindList(list);
                if (getContext() instanceof CombineListFormVideoDetailActivity) {
                    CombineListFormVideoDetailActivity activity = (CombineListFormVideoDetailActivity) getContext();
                    activity.updateTabCount(selectedIndex, rowsAll);
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(list);
                }
                finishLoad(list.size());
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // A permission error shows the login popup, anchored to the list.
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }


    /**
     * The first call creates the adapter and configures the RecyclerView, so the spacing
     * decoration is added only once. Later calls, from refresh, just swap the adapter's data.
     */
    private void bindList(List list) {
        if (adapter == null) {
            adapter = new CombineListForVideoDetailAdapter(getContext(), list, videoId);
            // A row click opens the share menu, and the preview callback goes to onItemClick with
            // the play URL, name and row index.
            adapter.setItemClickListener(position -> showShareMenu(position));
            adapter.setPreViewListener((url, name, item) -> {
                onItemClick(url, name, item);
            });
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 8), true, false));
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setmData(list);
        }
        finishLoad(list.size());
    }
    private void showShareMenu(int position) {
        this.sharePosition = position;
        OperatePopupWindow popupWindow = new OperatePopupWindow(getContext(), OperateItem.TYPE_DYNAMIC_LIST);
        popupWindow.setTitle("分享到");
        popupWindow.setOperateListener(operateItem -> {
            onShareItemSelected(operateItem);
        });
        popupWindow.show(recyclerView);
    }

    private void onShareItemSelected(OperateItem operateItem) {
        onShareAction(operateItem.getId());
    }

    /**
     * A missing subTitleType counts as "0", meaning no captions. Subtitles are fetched only when
     * the type is not "0" and the row has an infoId; the reply then arrives as what = 2 and opens
     * the preview from the handler.
     */
    private void onItemClick(String url, String name, int item) {
        playUrl = url;
        itemIndex = item;
        Map map = (Map) adapter.getData().get(itemIndex);
        String subTitleType = map.get("subTitleType") == null ? "0" : map.get("subTitleType").toString();
        String infoId = map.get("infoId") == null ? "" : map.get("infoId").toString();

        if ("0".equals(subTitleType)) {
            showPreview(playUrl, videoName, itemIndex, null);
        } else {
            if (TextUtils.isEmpty(infoId)) {
                showPreview(playUrl, videoName, itemIndex, null);
            } else {
                ApiRequests.loadSubtitles(handler, infoId, 2);
            }
        }

    }

    /**
     * Stops both refresh animations and sets paging from the page size. Example: 15 rows turn
     * load-more and auto load-more on and hide the bottom view; 7 rows turn them off and show the
     * bottom view. With 0 rows the existing loading view switches to its no-content state;
     * otherwise it is removed.
     */
    private void finishLoad(int size) {
        if (refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
            refreshLayout.setEnableLoadmore(size >= 15);
            refreshLayout.setAutoLoadMore(size >= 15);
        }
        if (adapter != null) {
            adapter.showBottomView(size < 15);
        }
        if (size == 0) {
            if (loadingView != null) {
                loadingView.showNoContentView(true, -1, "暂无待合配数据!");
            }
        } else {
            hideLoading();
        }
    }

    /**
     * Does nothing without an adapter or context. Any row field that is absent becomes "" before
     * the PreviewUserInfo is built.
     */
    private void showPreview(String url, String name, int item, List<DubEntity> subtitles) {
        if (adapter != null && getContext() != null) {
            final Map map = (Map) adapter.getData().get(item);
            String createrUserId = map.get("userId") == null ? "" : map.get("userId").toString();
            String userId = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId();
            String joinId = map.get("joinId") == null ? "" : map.get("joinId").toString();
            String userSignature = map.get("signature") == null ? "" : map.get("signature").toString();
            String userName = map.get("userName") == null ? "" : map.get("userName").toString();
            String userImg = map.get("headPicture") == null ? "" : map.get("headPicture").toString();
            String level = map.get("levelIcon") == null ? "" : map.get("levelIcon").toString();
            String remark = map.get("remark") == null ? "" : map.get("remark").toString();
            PreviewUserInfo previewUserInfo = new PreviewUserInfo(createrUserId, userImg, userName, level, userSignature, remark);
            VideoPreviewView previewView = new VideoPreviewView(getContext(), url, name, previewUserInfo);
            // The dub button is hidden when the signed-in user created the row, or when the row
            // already has a joinId. It shows only for other users on rows without a joinId.
            if (!TextUtils.isEmpty(userId) && userId.equals(createrUserId)) {
                previewView.setBtnViewVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(joinId)) {
                    previewView.setBtnViewVisibility(View.VISIBLE);
                } else {
                    previewView.setBtnViewVisibility(View.GONE);
                }
            }
            previewView.initPlayView();
            // The preview's button starts dubbing for the same row index the preview was opened
            // with.
            previewView.setListener(() -> {
                startDub(item);
            });

            // DubEntity timing and text are copied into DiySubTitle objects so the preview can
            // show captions; with no list, the preview plays without them.
            if (subtitles != null) {
                List<DiySubTitle> subTitles = new ArrayList<>();
                for (DubEntity dubEntity : subtitles) {
                    DiySubTitle subTitle = new DiySubTitle(dubEntity.getBeginTime(), dubEntity.getEndTime(), dubEntity.getSubTitleContent());
                    subTitles.add(subTitle);
                }
                previewView.startPreview(recyclerView,subTitles);
            }else {
                previewView.startPreview(recyclerView);
            }

        }
    }

    /**
     * Opens DubActivity with dubType 3 for this video and the row's sponsorId (empty if absent).
     */
    private void startDub(int item) {
        final Map map = (Map) adapter.getData().get(item);
        String sponsorId = map.get("sponsorId") == null ? "" : map.get("sponsorId").toString();
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("sponsorId", sponsorId);
        bundle.putInt("dubType", 3);
        Intent intent = DubActivity.createIntent(getContext(), bundle);
        // When the permission helper returns true, the intent starts at once. Otherwise its
        // callback starts the intent once permission is granted, or shows the permission dialog
        // when it is denied.
        if (GeneralUtils.applyRecordAudioPower(getContext(), getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                getContext().startActivity(intent);
            }

            @Override
            public void onDenied() {
                GeneralUtils.showPermissionDialog(getContext(), getResources().getString(R.string.apply_record_permission_desc));
            }
        })) {
            getContext().startActivity(intent);
        }
    }

    /**
     * Returns at once without an adapter or an attached activity.
     */
    private void onShareAction(int id) {
        if (adapter == null || getActivity() == null) {
            return;
        }
        // SHARE_PRIVATE sends to the fan picker and SHARE_GROUP to the chat list. Both need a
        // signed-in user and build the same message from the row plus the video and rule fields.
        if (id == OperateItem.SHARE_PRIVATE) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                // The video and rule fields are put into the map returned for the shared row
                // before the message text is built from it.
                Map shareBean = (Map) adapter.getDataForPosition(sharePosition);
                if (shareBean != null) {
                    shareBean.put("videoId", videoId);
                    shareBean.put("videoName", videoName);
                    shareBean.put("coverPath", coverPath);
                    shareBean.put("ruleName", ruleName);
                    shareBean.put("ruleSex", ruleSex);
                    String content = TIMSendMessageUtils.getShareDubJoinMessage(shareBean);
                    FansSelectActivity.startShare(getContext(),"选择分享",true,content,false,"");
                }
            } else {
                showLoginPopup();
            }
        } else if (id == OperateItem.SHARE_GROUP) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                Map shareBean = (Map) adapter.getDataForPosition(sharePosition);
                if (shareBean != null) {
                    shareBean.put("videoId", videoId);
                    shareBean.put("videoName", videoName);
                    shareBean.put("coverPath", coverPath);
                    shareBean.put("ruleName", ruleName);
                    shareBean.put("ruleSex", ruleSex);
                    String content = TIMSendMessageUtils.getShareDubJoinMessage(shareBean);
                    startActivity(ShareChooseListActivity.createIntent(getContext(), true, content));

                }
            } else {
                showLoginPopup();
            }
        }
    }

    /**
     * Login popup used when a share is attempted without a signed-in user.
     */
    private void showLoginPopup() {
        new LoginPopupWindow(getActivity()).show(recyclerView);
    }

    /**
     * Only takes effect if called before the tab first becomes visible, since that is when
     * dataList is checked.
     */
    public void setDataList(List list) {
        this.dataList = list;
    }

    /**
     * Creates the loading view and adds it to fl_parent the first time; after that, the existing
     * view is restarted.
     */
    private void showLoading() {
        if (getContext() == null) {
            return;
        }
        if (loadingView == null) {
            loadingView = new PageLoadingView(getContext());
            loadingView.startLoading();
            parentLayout.addView(loadingView);
        } else {
            loadingView.startLoading();
        }
    }

    /**
     * Requires an attached view to find fl_parent. The view is removed and the field cleared, so a
     * later showLoading builds a fresh one and finishLoad skips the no-content state.
     */
    private void hideLoading() {
        if (loadingView != null && getView() != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout rootLayout = getView().findViewById(R.id.fl_parent);
            rootLayout.removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        // needLoad is cleared before loading, so repeated visibility changes never start a second
        // first load.
        if (needLoad && isVisible) {
            needLoad = false;
            showLoading();
            if (dataList != null) {
                bindList(dataList);
                finishLoad(dataList.size());
            } else {
                requestList();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and removes any loading view still on screen.
        hideLoading();
    }
}
