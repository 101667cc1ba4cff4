/*
 * Shows one user's joint-dubbing records in a paged RecyclerView, loading 15 rows per request the
 * first time the fragment becomes visible, again whenever the list is scrolled to its last item,
 * and from page 1 when a RefreshCombineListEvent arrives. Server replies reach messageHandler
 * keyed by message what: 2 carries a list page, 1 carries subtitles, 0 rolls back a failed page
 * and -1 reports a request failure. List pages go through handleListResponse, which builds or
 * refills the adapter and updates pageNo, hasMoreData and isLoading, the paging state the scroll
 * listener reads. Tapping an item may fetch subtitles before showPreview opens a video preview
 * whose button leads to the dubbing screen after a record-audio permission check. The share button
 * opens a menu that forwards the item through a fans picker or a share chooser.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.event.RefreshCombineListEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.adapter.OtherUserDubCombineListAdapter;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses rootView inherited from ViewPagerFragment, which survives between onCreateView calls, so
 * the layout and scroll listener are set up only once.
 */
public class OtherUserDubCombineListFragment extends ViewPagerFragment {

    private RecyclerView recyclerView;

    private LinearLayout emptyDataLayout;
    private TextView noDataClickText;
    private TextView contentText;

    /**
     * Runs on the thread that created the fragment, so the paging fields below are only touched
     * from there; each case corresponds to a what value passed to the request helpers.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    ToastUtil.show("分页加载失败，请重试~");
                    // Undoes the increment the scroll listener made before requesting, so the next
                    // scroll asks for the same page again; page 1 is never decremented.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    // Re-enables paging so the user can retry simply by scrolling to the bottom
                    // again.
                    hasMoreData = true;
                    isLoading = false;
                    break;
                }
                case -1: {
                    isLoading = false;
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                }
                case 1: {
                    // A subtitle reply can arrive after the fragment is detached, in which case it
                    // is dropped.
                    if (getContext() == null) {
                        break;
                    }
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
                        List<Map<String, Object>> dataList = apiParams.getList();
                        // A successful reply with no rows still opens the preview, just without
                        // subtitles, using the url, title and position saved by handleItemClick.
                        if (dataList == null || (dataList != null && dataList.isEmpty())) {
                            // 无字幕信息
                            showPreview(previewUrl, previewTitle, pendingPosition, null);
                            return;
                        }

                        // Converts the list of generic maps back to JSON and parses it into typed
                        // DubEntity objects, so field names in the reply must match DubEntity.
                        Gson gson = new Gson();
                        List<DubEntity> subTitles = gson.fromJson(gson.toJson(dataList), new TypeToken<List<DubEntity>>() {
                        }.getType());
                        // 显示预览
                        showPreview(previewUrl, previewTitle, pendingPosition, subTitles);
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                    break;
                }
                case 2:
                    handleListResponse(msg.obj.toString());
                    break;
            }
        }
    };

    private Context context;
    private OtherUserDubCombineListAdapter adapter;

    private PageLoadingView loadingView;

    /**
     * One-based page index sent as pageno; it is raised before a request and lowered again when
     * that request fails.
     */
    private int pageNo = 1;
    /**
     * Preview arguments parked here while the subtitle request is in flight, because the reply in
     * case 1 carries only the subtitles.
     */
    private String previewUrl;
    private String previewTitle;
    private int pendingPosition;

    private int clickedPosition;//点击分享按钮 索引

    /**
     * Starts false, so the scroll listener does nothing until the first page reply decides whether
     * more pages exist.
     */
    private boolean hasMoreData;
    /**
     * Set when a next page is requested and cleared when any list reply arrives, so one scroll
     * cannot fire several page requests.
     */
    private boolean isLoading;
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Makes onFragmentVisibleChange load data only on the first time the fragment becomes visible.
     */
    private boolean needsInitialLoad = true;

    private String userId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getString yields null when the key is absent; onCreateView treats null and empty
            // alike.
            userId = getArguments().getString("userId");
        }
        // Paired with the unregister in onDestroy so refresh events stop reaching a destroyed
        // fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a user id there is nothing to query, so the fragment shows no view.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // Inflates and wires up the views only on the first call and returns the same rootView
        // afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_other_user_dub_list, container, false);
            initView(rootView);
            addScrollListener();
        }
        return rootView;
    }

    private void initView(View view) {
        if (getActivity() == null) {
            return;
        }
        recyclerView = view.findViewById(R.id.rcv);

        emptyDataLayout = view.findViewById(R.id.ll_do_data);
        noDataClickText = view.findViewById(R.id.tv_no_data_click);
        contentText = view.findViewById(R.id.tv_content);

        recyclerView.setBackgroundColor(getResources().getColor(R.color.f4_bg_gary));
    }

    /**
     * 添加底部滚动，分页
     */
    private void addScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Skips the check entirely while the last page has been reached or a page request
                // is still running.
                if (!hasMoreData || isLoading) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = recyclerView.getAdapter().getItemCount();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                int childCount = recyclerView.getChildCount();

                // 最后一条可见
                if (lastPosition == (totalItemCount - 1) && childCount > 0) {
                    // Marked busy before pageNo changes, so a second scroll event in the meantime
                    // returns early.
                    isLoading = true;
                    pageNo++;
                    requestPage();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * 请求列表数据
     */
    private void requestPage() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("userId", userId);
            String token = SettingUtil.getUserToken();
            apiParams.put("token", token);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            // Page size 15 here must match the 15 used in handleListResponse to decide whether
            // another page exists.
            apiParams.putPaging("pageno", pageNo);
            apiParams.putPaging("pagerows", 15);

            String message = apiParams.buildParams();
            // The decoded reply is posted to messageHandler with what 2 and handled by
            // handleListResponse.
            HttpUtil.sendPostEncodeAndResultDecode(message, "https://api.app.example/api/app/v1/vshowJoin/selectpageUserJoin", messageHandler, 2, true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleListResponse(String result) {
        // Cleared before any check, so even a failed or discarded reply lets a later scroll try
        // again.
        isLoading = false;
        if (getContext() == null) {
            return;
        }
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            List<Map<String, Object>> dataList;
            // A successful reply without a list is treated as an empty page.
            if (apiParams.getList() == null) {
                dataList = new ArrayList<>();
            } else {
                dataList = apiParams.getList();
            }
            dismissLoadingView();

            // Page 1 is either the first load or a refresh: the first creates the adapter and
            // configures the RecyclerView, later ones replace the adapter's data.
            if (pageNo == 1) {
                if (adapter == null) {
                    adapter = new OtherUserDubCombineListAdapter(context, dataList);
                    // Item taps go to handleItemClick for preview and share taps to showShareMenu,
                    // both receiving the adapter position.
                    adapter.setPreviewListener((previewUrl, previewTitle, position) -> handleItemClick(previewUrl, previewTitle, position));
                    adapter.setClickListener(position -> showShareMenu(position));
                    initRecyclerView();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setmData(dataList);
                }
                // An empty first page hides the retry link and shows the no-records message
                // instead of the list.
                if (dataList.isEmpty()) {
                    noDataClickText.setVisibility(View.GONE);
                    contentText.setText("暂无合配发起和接收记录~");
                    emptyDataLayout.setVisibility(View.VISIBLE);
                } else {
                    // Hides the fl_parent container, which also hosted the loading view.
                    rootView.findViewById(R.id.fl_parent).setVisibility(View.GONE);
                }
            } else {
                adapter.addAll(dataList);
            }

            // A full page of 15 rows suggests more may follow; for example, a second page of 7
            // rows sets hasMoreData to false and stops scroll paging.
            if (dataList.size() >= 15) {
                hasMoreData = true;
            } else {
                hasMoreData = false;
            }

            if (adapter != null) {
                // The bottom footer is shown once a page returns fewer than 15 rows.
                adapter.showBottomView(dataList.size() < 15);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getCode())) {
            ToastUtil.show(context, R.string.user_permission_error);
            // A permission error asks the user to log in and removes the loading view so the page
            // is not left spinning.
            new LoginPopupWindow(getActivity()).show(recyclerView);
            dismissLoadingView();
        } else {
            // Rolls back the page the scroll listener advanced to, then switches the loading view,
            // if still present, to its error state.
            if (pageNo > 1) {
                pageNo--;
            }
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * 点击item，先请求字幕，在进行预览
     */
    private void handleItemClick(String previewUrl, String previewTitle, int position) {
        // Saved in fields because when subtitles must be fetched, the preview is opened later from
        // messageHandler case 1.
        this.previewUrl = previewUrl;
        this.previewTitle = previewTitle;
        this.pendingPosition = position;

        Map<String, Object> info = adapter.getData().get(pendingPosition);
        // A missing subTitleType counts as "0", meaning no subtitles, and the preview opens right
        // away.
        String subTitleType = info.get("subTitleType") == null ? "0" : info.get("subTitleType").toString();
        String infoId = info.get("infoId") == null ? "" : info.get("infoId").toString();
        if ("0".equals(subTitleType)) {
            // 显示预览
            showPreview(this.previewUrl, this.previewTitle, pendingPosition, null);
        } else {
            // 加载字幕
            if (TextUtils.isEmpty(infoId)) {
                // 显示预览
                showPreview(this.previewUrl, this.previewTitle, pendingPosition, null);
            } else {
                // The subtitle reply arrives on messageHandler with what 1, which then calls
                // showPreview.
                ApiRequests.loadSubtitles(messageHandler, infoId, 1);
            }
        }
    }

    /**
     * 分享pop
     *
     * @param position 索引
     */
    private void showShareMenu(int position) {
        // Kept in a field because the menu's listener only receives the chosen OperateItem, not
        // the list position.
        this.clickedPosition = position;
        OperatePopupWindow operatePopupWindow = new OperatePopupWindow(getContext(), OperateItem.TYPE_DYNAMIC_LIST);
        operatePopupWindow.setTitle("分享到");
        operatePopupWindow.setOperateListener(this::onShareOperateSelected);
        operatePopupWindow.show(recyclerView);
    }

    /**
     * 分享操作
     *
     * @param operateItem item
     */
    private void onShareOperateSelected(OperateItem operateItem) {
        // Forwards only the operation id; the item is taken from clickedPosition.
        handleShareAction(operateItem.getId());
    }

    /**
     * 处理分享
     *
     * @param clickId 操作 索引
     */
    private void handleShareAction(int clickId) {
        if (adapter == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Only SHARE_PRIVATE and SHARE_GROUP are handled; any other id does nothing. Both require a
        // logged-in user, and an empty user id shows the login popup instead.
        if (clickId == OperateItem.SHARE_PRIVATE) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                // A null entry for the stored position means nothing is shared.
                Map<String, Object> info = adapter.getDataForPosition(clickedPosition);
                if (info != null) {
                    FansSelectActivity.startShare(context, "选择分享", true, TIMSendMessageUtils.getShareDubJoinMessage(info), false, "");
                }
            } else {
                showLoginPopup();
            }
        } else if (clickId == OperateItem.SHARE_GROUP) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                Map<String, Object> info = adapter.getDataForPosition(clickedPosition);
                if (info != null) {
                    Intent intent = ShareChooseListActivity.createIntent(context, true, TIMSendMessageUtils.getShareDubJoinMessage(info));
                    startActivity(intent);
                }
            } else {
                showLoginPopup();
            }
        }
    }

    private void showLoginPopup() {
        if (getActivity() == null) {
            return;
        }
        LoginPopupWindow popupWindow = new LoginPopupWindow(getActivity());
        popupWindow.show(recyclerView);
    }

    private void initRecyclerView() {
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Adds 8dp of spacing between rows.
        recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 8.0F), true, false));
    }

    /**
     * 视频预览
     *
     * @param videoUrl         视频地址
     * @param videoName        视频名称
     * @param clickedPosition  索引
     * @param previewSubTitles 字幕内容
     */
    private void showPreview(String videoUrl, String videoName, int clickedPosition, List<DubEntity> previewSubTitles) {
        if (adapter == null) {
            return;
        }

        // The position comes either directly from handleItemClick or from pendingPosition after a
        // subtitle reply; every field read falls back to an empty string when missing.
        Map<String, Object> info = adapter.getData().get(clickedPosition);
        String itemUserId = info.get("userId") == null ? "" : info.get("userId").toString();

        String localUserId = SettingUtil.getUserInfo(context).getUserId();
        String joinId = info.get("joinId") == null ? "" : info.get("joinId").toString();
        String signature = info.get("signature") == null ? "" : info.get("signature").toString();
        String sponsorUserName = info.get("sponsorUserName") == null ? "" : info.get("sponsorUserName").toString();
        String avatar = info.get("headPicture") == null ? "" : info.get("headPicture").toString();
        String dubLevel = info.get("levelIcon") == null ? "" : info.get("levelIcon").toString();
        String remark = info.get("remark") == null ? "" : info.get("remark").toString();

        PreviewUserInfo previewInfo = new PreviewUserInfo(itemUserId, avatar, sponsorUserName, dubLevel, signature, remark);

        VideoPreviewView previewView = new VideoPreviewView(context, videoUrl, videoName, previewInfo);
        // The join button is hidden on the user's own items; an empty local user id never counts
        // as a match.
        if (!TextUtils.isEmpty(localUserId) && localUserId.equals(itemUserId)) {
            // 自己
            previewView.setBtnViewVisibility(View.GONE);
        } else {
            // Another user's item offers the join-dubbing button only when it has no joinId;
            // otherwise the button stays hidden.
            if (TextUtils.isEmpty(joinId)) {
                previewView.setBottomViewText("参与合配");
                // 显示底部
                previewView.setBtnViewVisibility(View.VISIBLE);
            } else {
                previewView.setBtnViewVisibility(View.GONE);
            }
        }
        previewView.initPlayView();
        // The preview's button opens the dubbing screen for the same list position.
        previewView.setListener(() -> startDubActivity(clickedPosition));

        // Each DubEntity becomes a DiySubTitle with its begin time, end time and text; a null list
        // starts a preview without subtitles.
        if (previewSubTitles != null) {
            List<DiySubTitle> diySubTitles = new ArrayList<>();
            for (DubEntity entity : previewSubTitles) {
                diySubTitles.add(new DiySubTitle(entity.getBeginTime(), entity.getEndTime(), entity.getSubTitleContent()));
            }
            previewView.startPreview(recyclerView, diySubTitles);
        } else {
            previewView.startPreview(recyclerView);
        }
    }

    /**
     * 申请录音权限后进入配音
     *
     * @param clickedPosition 索引
     */
    private void startDubActivity(int clickedPosition) {
        Map<String, Object> info = adapter.getData().get(clickedPosition);
        // Missing ids are passed on as empty strings.
        String videoId = info.get("videoId") == null ? "" : info.get("videoId").toString();
        String sponsorId = info.get("sponsorId") == null ? "" : info.get("sponsorId").toString();
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("sponsorId", sponsorId);
        // dubType 3 is the mode value passed to DubActivity for this entry point.
        bundle.putInt("dubType", 3);
        Intent intent = DubActivity.createIntent(context, bundle);
        // When the permission helper returns true the screen is started here; otherwise the
        // callback starts it once permission is granted, or shows the permission explanation
        // dialog if denied.
        if (GeneralUtils.applyRecordAudioPower(getContext(), getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                context.startActivity(intent);
            }

            @Override
            public void onDenied() {
                GeneralUtils.showPermissionDialog(getContext(), getResources().getString(R.string.apply_record_permission_desc));
            }
        })) {
            context.startActivity(intent);
        }
    }


    /**
     * 移除加载view
     */
    private void dismissLoadingView() {
        // Removes the loading view from fl_parent and drops the reference, so repeated calls from
        // replies and onDestroy do nothing.
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView.stopLoading();
            loadingView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshCombineListEvent(RefreshCombineListEvent event) {
        // Restarts from page 1, so handleListResponse replaces the adapter data rather than
        // appending to it.
        pageNo = 1;
        requestPage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the adapter, toasts and starting activities, since the handler and callbacks
        // need a context outside the view lifecycle.
        this.context = context;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        super.onFragmentVisibleChange(isVisible);
        if (getContext() == null) {
            return;
        }
        // The first visible moment shows a full-page loading view over fl_parent and requests page
        // 1; later visibility changes do nothing.
        if (needsInitialLoad && isVisible) {
            if (rootView != null) { // 初始化界面
                loadingView = new PageLoadingView(getContext());
                loadingView.startLoading();
                // The reload button re-requests whatever pageNo currently holds.
                loadingView.setOnReLoadClickListener(() -> requestPage());
                ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
            }
            requestPage();// 请求数据
            needsInitialLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loading view is removed before the handler's queued messages are dropped below.
        dismissLoadingView();
        EventBus.getDefault().unregister(this);
        // The scroll listener is detached so it cannot trigger page requests after destroy.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        if (messageHandler != null) {
            // Drops pending page-failure, subtitle-reply and list-reply messages so they are not
            // handled after destroy.
            messageHandler.removeMessages(0);
            messageHandler.removeMessages(1);
            messageHandler.removeMessages(2);
        }
    }
}
