/*
 * Shows a paged list of dub entries loaded from a remote endpoint, filtered by a sex choice and an
 * order choice picked from two drop-down popups, with pull-to-refresh and load-more. Every list
 * request goes through requestData to HttpUtil, and the reply comes back as a Message to the
 * shared handler, which routes it by what. Codes 1, 0 and -1 belong to the list request, and code
 * 2 carries subtitles for a preview. pageNo is shared state: it is reset to 1 for a new query,
 * raised for load-more and stepped back when code 0 arrives. Tapping an item's preview may first
 * fetch subtitles and then opens a VideoPreviewView whose button leads to DubActivity, while the
 * item's share menu routes to the private or group share screens.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.xiao.nicevideoplayer.DiySubTitle;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.RefreshCombineListEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubAssignListAdapter;
import com.melnelix.peiyinkuang.show.adapter.TextListAdapter;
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
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.VideoPreviewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserDubAssignListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach and used for adapters, popups, dialogs and for starting activities, so those
     * calls assume the fragment has been attached.
     */
    private Context context;
    /**
     * Full-page loading view created on first visibility and added to fl_parent.
     * dismissPageLoading removes it and sets it back to null, so null means no page loader is on
     * screen.
     */
    private PageLoadingView loadingView;
    private LoadingMoreDialog2 loadingDialog;
    private TwinklingRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private TextView sexTextView;
    private FrameLayout sexFilterLayout;
    private TextView timeTextView;
    private FrameLayout timeFilterLayout;
    private TextView noDataView;

    /**
     * Both popups are built lazily on the first tap of their filter header and are reused
     * afterwards.
     */
    private PopupWindow sexPopup;
    private PopupWindow timePopup;

    private TextListAdapter  sexFilterAdapter;
    private TextListAdapter  timeFilterAdapter;

    private UserDubAssignListAdapter adapter;
    /**
     * Holds the host activity only when it implements the interface. It receives state 0 after the
     * delayed first-visibility post, 1 when the page is visible or resumed, and 2 when it is
     * hidden or paused.
     */
    private PageStateListener pageStateListener;

    /**
     * Read once in initViews. onResume uses its emptiness to decide whether to reload.
     */
    private String userId;
    protected View rootView;
    /**
     * Stays true until the first time the page becomes visible to the user, which triggers the
     * initial load.
     */
    private boolean isFirstLoad = true;
    /**
     * One-based page index sent as pageno. Example: two load-mores after a refresh request page 3.
     */
    private int pageNo = 1;
    /**
     * Index into R.array.sex. Index 0 sends a null sex parameter, and any other index is sent as
     * is.
     */
    private int sexFilter = 0;
    private int orderFilter = 0;
    /**
     * Filled once from the first successful page-1 response that carries a "types" list, with an
     * extra entry prepended at index 0.
     */
    private List filterTypes;

    /**
     * Saved by showShareMenu because the share choice arrives later through a popup callback.
     */
    private int sharePosition;
    /**
     * These three are stored by previewDubItem so that handler case 2 can open the preview once
     * the subtitle reply arrives.
     */
    private int itemPosition;
    private String previewVideoUrl;
    private String previewTitle;

    public static UserDubAssignListFragment newInstance() {
        return new UserDubAssignListFragment();
    }

    /**
     * Registration here is paired with the unregister in onDestroy, and it lets
     * onRefreshCombineListEvent receive events for the whole fragment lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * rootView is cached, so inflation, view lookup and listener setup run only once per fragment
     * instance even if the view is requested again.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_dub_assign_list, container, false);
            initViews(rootView);
            setupRefresh();
        }
        return rootView;
    }

    /**
     * Binds the views and wires both filter headers to onClick.
     */
    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);

        userId = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId();

        sexTextView = (TextView) rootView.findViewById(R.id.tv_dub_sex);
        sexFilterLayout = (FrameLayout) rootView.findViewById(R.id.fl_dub_sex);
        timeTextView = (TextView) rootView.findViewById(R.id.tv_dub_time);
        timeFilterLayout = (FrameLayout) rootView.findViewById(R.id.fl_dub_time);
        noDataView = (TextView) rootView.findViewById(R.id.tv_no_data);

        sexFilterLayout.setOnClickListener(this);
        timeFilterLayout.setOnClickListener(this);

        // setUserVisibleHint may have run before this view existed, so a page that is already
        // visible still gets its delayed state notice here.
        if (getUserVisibleHint()) {
            scheduleAutoRefresh();
        }
    }

    /**
     * A pull-down refresh restarts at page 1 and replaces the list. A pull-up load-more asks for
     * the next page, which handleResponse appends.
     */
    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);

                pageNo = 1;
                requestData(false);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);

                // Load-more only advances once the first page has created the adapter.
                if (adapter != null) {
                    pageNo++;
                    requestData(false);
                }
            }
        });
    }

    /**
     * 初始化RecyclerView
     */
    private void setupRecycler() {
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The list uses a vertical LinearLayoutManager with an 8 dp gap (converted to pixels)
        // added by the item decoration.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);

        LinearSpacingItemDecoration spacingItemDecoration = new LinearSpacingItemDecoration(DensityUtil.dip2px(getContext(), 8), true, false);
        recyclerView.addItemDecoration(spacingItemDecoration);

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * 请求列表数据
     * @param  isShowPageLoading
     */
    private void requestData(boolean isShowPageLoading) {
        // isShowPageLoading is passed straight to HttpUtil.
        try {
            ApiParams apiParams = new ApiParams();

            String userToken = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
            // The token is added only when the stored user token is non-empty.
            if (!TextUtils.isEmpty(userToken)) {
                apiParams.addParam("token", userToken);
            }
            // Example: sexFilter 2 sends sex 2, while sexFilter 0 sends null for sex.
            apiParams.addParam("sex", sexFilter == 0 ? null : sexFilter);
            apiParams.addParam("order", orderFilter);

            // Requests 30 rows per page. handleResponse compares the returned count against the
            // same 30 to decide whether more pages may exist.
            apiParams.putPageParam("pageno", pageNo);
            apiParams.putPageParam("pagerows", 30);
            apiParams.addParam("currentTime", GlobalUtil.getCurrentTime());
            // The 1 passed here is the what value that handler case 1 handles. The current tag
            // comes from getCurrTag.
            HttpUtil.sendPostEncode(apiParams.buildParams(),
                    "https://api.service.example/api/app/v1/vshowJoin/dubJoinPlaza",
                    handler,
                    1,
                    isShowPageLoading,
                    getCurrTag());
        } catch (Exception e) {
            // A failure while building or sending the request is only printed, so no message
            // reaches the handler from this call.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread and dispatches by msg.what. Cases -1, 1 and 0 belong to the list
     * request, and case 2 belongs to the subtitle request from previewDubItem.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Ends both refresh animations, then passes loadingView and arg1 to
                // NetRequestFailManager.
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                // Ends both refresh animations, then parses the reply as a list page.
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    handleResponse(msg.obj.toString());
                    break;
                // Stepping back undoes the pageNo++ from load-more, so the next load-more asks for
                // the same page again. Example: pageNo 3 fails, becomes 2, and the next pull
                // requests 3. Page 1 is left alone.
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    hideLoadingDialog();
                    break;
                case 2:
                    // The reply is ignored once the fragment is detached.
                    if (getContext() == null) {
                        break;
                    }
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        List list = apiParams.getList();
                        // An absent or empty subtitle list still opens the preview, without
                        // subtitles.
                        if (list == null || list != null && list.isEmpty()) {
                            showPreview(previewVideoUrl, previewTitle, itemPosition, null);
                            return;
                        }
                        Gson gsonSubtitle = new Gson();
                        // The Gson round trip turns the parsed generic list into typed DubEntity
                        // objects by serializing it to JSON and reading it back.
                        List<DubEntity> subtitleList = gsonSubtitle.fromJson(gsonSubtitle.toJson(list),new TypeToken<List<DubEntity>>() {}.getType());
                        showPreview(previewVideoUrl, previewTitle, itemPosition, subtitleList);
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                    } else {
                        ToastUtil.showToast(R.string.data_load_error);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 处理返回数据
     * @param json
     */
    private void handleResponse(String json) {
        // A reply that arrives after detach is dropped, since the views and context may be gone.
        if(getContext() == null){
            return;
        }
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {

            List list;
            // A null list is treated as empty, so page 1 then shows the no-data view.
            if (apiParams.getList()==null){
                list = new ArrayList<>();
            }else {
                list = apiParams.getList();
            }

            // Page 1 either builds the adapter the first time or replaces its data. It also hides
            // both loaders and toggles the no-data view.
            if (pageNo == 1) {
                hideLoadingDialog();
                // The adapter is created on the first successful page 1 only, so setupRecycler and
                // its spacing decoration also run once.
                if (adapter == null) {
                    adapter = new UserDubAssignListAdapter(context, list);
                    adapter.setPreviewListener((url, title, position) -> previewDubItem(url, title, position));
                    adapter.setClickListener((position) -> showShareMenu(position));
                    recyclerView.setAdapter(adapter);
                    setupRecycler();
                } else {
                    adapter.setmData(list);
                }
                dismissPageLoading();
                if (list.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    noDataView.setVisibility(View.GONE);
                }
                // Types are taken only while filterTypes is still null. An entry named "全部" with
                // type_id -1 is inserted in front of the server's list.
                if (filterTypes == null) {
                    Object types = apiParams.getValue("types");
                    if (types instanceof List) {
                        filterTypes = (List) types;
                        Map<String, Object> item = new HashMap<>();
                        item.put("type_name", "全部");
                        item.put("type_id", -1);
                        filterTypes.add(0, item);
                    }
                }
            } else {
                // Later pages are appended to the existing data.
                adapter.addAll(list);
            }
            // A full page of 30 or more rows keeps load-more on and hides the bottom view.
            // Example: 30 rows enable auto load-more, while 12 rows disable it and show the bottom
            // view.
            refreshLayout.setEnableLoadmore(list.size() >= 30);
            refreshLayout.setAutoLoadMore(list.size() >= 30);
            if (adapter != null) {
                adapter.showBottomView(list.size() >= 30 ? false : true);
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.show(context, R.string.user_permission_error);
            hideLoadingDialog();
            dismissPageLoading();
        } else {
            hideLoadingDialog();
            if (loadingView != null) {
                loadingView.setNetLoadError();
            }
        }
    }

    /**
     * A missing subTitleType counts as "0" and opens the preview at once without subtitles. Any
     * other type needs an infoId. Otherwise subtitles are requested with code 2, and handler case
     * 2 opens the preview from the stored url, title and position.
     */
    private void previewDubItem(String url, String title, int position) {
        previewVideoUrl = url;
        previewTitle = title;
        itemPosition = position;

        Map map = (Map) adapter.getData().get(itemPosition);
        String subTitleType = map.get("subTitleType") == null ? "0" : map.get("subTitleType").toString();
        String infoId = map.get("infoId") == null ? "" : map.get("infoId").toString();

        if ("0".equals(subTitleType)) {
            showPreview(previewVideoUrl, previewTitle, itemPosition, null);
        } else {
            if (TextUtils.isEmpty(infoId)) {
                showPreview(previewVideoUrl, previewTitle, itemPosition, null);
                return;
            }
            ApiRequests.loadSubtitles(handler, infoId, 2);
        }
    }

    /**
     * The popup is anchored to the list. Its choice arrives later in onShareSelected, which reads
     * sharePosition.
     */
    private void showShareMenu(int position) {
        sharePosition = position;
        OperatePopupWindow operatePopupWindow = new OperatePopupWindow(getContext(), OperateItem.TYPE_DYNAMIC_LIST);
        operatePopupWindow.setTitle("分享到");
        operatePopupWindow.setOperateListener((operate) -> {
            onShareSelected(operate);
        });
        operatePopupWindow.show(recyclerView);
    }

    private void onShareSelected(OperateItem item) {
        handleShareAction(item.getId());
    }

    /**
     * SHARE_PRIVATE opens FansSelectActivity and SHARE_GROUP opens ShareChooseListActivity, and any
     * other id is ignored. Both need a non-empty userId, and without it the login popup is shown.
     */
    private void handleShareAction(int operateId) {
        // Nothing happens before the list exists or while the fragment is detached from an
        // activity.
        if (adapter == null || getActivity() == null) {
            return;
        }
        if (operateId == OperateItem.SHARE_PRIVATE) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                // If no data is found at sharePosition, the share screen is not opened.
                Map shareItemMap = (Map) adapter.getDataForPosition(sharePosition);
                if (shareItemMap != null) {
                    FansSelectActivity.startShare(context, "选择分享", true, TIMSendMessageUtils.getShareDubJoinMessage(shareItemMap), false, "");
                }
            } else {
                showLoginPopup();
            }
        } else if (operateId == OperateItem.SHARE_GROUP) {
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                Map shareShowItemMap = (Map) adapter.getDataForPosition(sharePosition);
                if (shareShowItemMap != null) {
                    startActivity(ShareChooseListActivity.createIntent(context, true, TIMSendMessageUtils.getShareDubJoinMessage(shareShowItemMap)));
                }
            } else {
                showLoginPopup();
            }
        }
    }

    /**
     * Shown when sharing is attempted without a logged-in user id, anchored to the list.
     */
    private void showLoginPopup() {
        LoginPopupWindow loginPopup = new LoginPopupWindow(getActivity());
        loginPopup.show(recyclerView);
    }

    /**
     * Stops the loader, removes it from fl_parent and clears the field. A second call therefore
     * does nothing, which lets the response, permission and destroy paths all call it.
     */
    private void dismissPageLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout)rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Item fields missing from the map default to empty strings before they are passed to the
     * preview view.
     */
    private void showPreview(String videoUrl, String videoTitle, int position, List<DubEntity> subtitleList) {
        if (adapter == null) {
            return;
        }
        Map item = (Map) adapter.getData().get(position);
        String userId = item.get("userId") == null ? "" : item.get("userId").toString();
        String mineId = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserId();

        String joinId = item.get("joinId") == null ? "" : item.get("joinId").toString();
        String signature = item.get("signature") == null ? "" : item.get("signature").toString();
        String userName = item.get("userName") == null ? "" : item.get("userName").toString();
        String headPicture = item.get("headPicture") == null ? "" : item.get("headPicture").toString();
        String levelIcon = item.get("levelIcon") == null ? "" : item.get("levelIcon").toString();
        String remark = item.get("remark") == null ? "" : item.get("remark").toString();

        PreviewUserInfo previewUserInfo = new PreviewUserInfo(userId, headPicture, userName, levelIcon, signature, remark);
        VideoPreviewView previewView = new VideoPreviewView(context, videoUrl, videoTitle, previewUserInfo);
        // The join button is hidden for the user's own entry. For anyone else it shows only when
        // joinId is empty, meaning not yet joined.
        if (!TextUtils.isEmpty(mineId) && mineId.equals(userId)) {
            previewView.setBtnViewVisibility(View.GONE); // 当前用户为自己时，隐藏参赛按钮
        } else {
            if (TextUtils.isEmpty(joinId)) {
                previewView.setBtnViewVisibility(View.VISIBLE); // 当前用户未参赛，显示参赛按钮
            } else {
                previewView.setBtnViewVisibility(View.GONE); // 当前用户已经参加了该任务，隐藏模块
            }
        }
        previewView.initPlayView();
        // The preview's button opens the dub screen for the same list position.
        previewView.setListener(() -> {
            openDub(position);
        });
        // Each DubEntity becomes a DiySubTitle built from its begin time, end time and text, in
        // list order.
        if (subtitleList != null) {
            List<DiySubTitle> subtitles = new ArrayList<>();

            for (DubEntity dubEntity : subtitleList) {
                DiySubTitle subTitle = new DiySubTitle(dubEntity.getBeginTime(), dubEntity.getEndTime(), dubEntity.getSubTitleContent());
                subtitles.add(subTitle);
            }

            previewView.startPreview(recyclerView, subtitles);
        } else {
            previewView.startPreview(recyclerView);
        }
    }

    /**
     * 打开配音界面
     */
    private void openDub(int position) {
        // Builds the DubActivity intent with videoId, sponsorId and dubType 3, then asks for
        // audio-record permission before starting it.
        Map item = (Map) adapter.getData().get(position);
        String videoId = item.get("videoId") == null ? "" : item.get("videoId").toString();
        String sponsorId = item.get("sponsorId") == null ? "" : item.get("sponsorId").toString();

        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putString("sponsorId", sponsorId);
        bundle.putInt("dubType", 3);
        Intent intent = DubActivity.createIntent(context, bundle);

        // When the call returns true the activity starts right away below. Otherwise the callback
        // starts it on grant, or shows the permission dialog on denial.
        boolean granted = GeneralUtils.applyRecordAudioPower(context, context.getResources().getString(R.string.apply_record_permission_desc), new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                context.startActivity(intent);
            }

            @Override
            public void onDenied() {
                GeneralUtils.showPermissionDialog(context, context.getResources().getString(R.string.apply_record_permission_desc));
            }
        });
        if (granted) {
            context.startActivity(intent);
        }
    }

    /**
     * Keeps the context and picks up the host as PageStateListener only when it implements that
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof PageStateListener) {
            pageStateListener = (PageStateListener) context;
        }
    }

    /**
     * The first visible call resets to page 1, shows the full-page loader with a retry action and
     * schedules state 0 if the view exists. It then requests with page loading and clears
     * isFirstLoad even if the view was not built yet. Every later call reports state 1 for visible
     * and 2 for hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isFirstLoad && isVisibleToUser) {
            pageNo = 1;
            if (rootView != null) {
                loadingView = new PageLoadingView(context);
                loadingView.startLoading();

                loadingView.setOnReLoadClickListener(() -> reloadData());
                ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);

                scheduleAutoRefresh();
            }
            requestData(true);
            isFirstLoad = false;
        } else {
            if (pageStateListener != null) {
                if (isVisibleToUser) {
                    pageStateListener.onPageStateChanged(1);
                } else {
                    pageStateListener.onPageStateChanged(2);
                }
            }
        }
    }

    /**
     * Retry from the page loader reuses the current pageNo and asks for page loading again.
     */
    private void reloadData() {
        requestData(true);
    }

    /**
     * Posts through the shared handler with a 600 ms delay, and only when a listener is present,
     * since notifyPageVisible calls it without a check.
     */
    private void scheduleAutoRefresh() {
        if (pageStateListener != null) {
            handler.postDelayed(() -> {
                notifyPageVisible();
            }, 600);
        }
    }

    private void notifyPageVisible() {
        pageStateListener.onPageStateChanged(0);
    }

    /**
     * Delivered on the main thread, and reloads page 1 without the page loader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshCombineListEvent(RefreshCombineListEvent event) {
        pageNo = 1;
        requestData(false);
    }

    /**
     * Reloads page 1 when no user id was found at view setup and the first load has already
     * happened. It also reports state 1 while visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(userId) && !isFirstLoad) {
            pageNo = 1;
            requestData(false);
        }
        if (getUserVisibleHint() && pageStateListener != null) {
            pageStateListener.onPageStateChanged(1);
        }
    }

    /**
     * Reports state 2 on each pause, whether or not the page is visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pageStateListener != null) {
            pageStateListener.onPageStateChanged(2);
        }
    }

    /**
     * Unregisters from EventBus to match onCreate and removes any page loader still shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        dismissPageLoading();
    }

    /**
     * notifyDataSetChanged before showing keeps the highlighted row in line with the last
     * selection.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_dub_sex:
                if (sexPopup == null) {
                    initSexFilter();
                }
                sexFilterAdapter.notifyDataSetChanged();
                sexPopup.showAsDropDown(sexFilterLayout, 0, 0);
                break;
            case R.id.fl_dub_time:
                if (timePopup == null) {
                    initOrderFilter();
                }
                timeFilterAdapter.notifyDataSetChanged();
                timePopup.showAsDropDown(timeFilterLayout, 0, 0);
                break;
        }
    }

    /**
     * Builds a popup half the screen width that lists R.array.sex. The tapped row index becomes
     * sexFilter directly.
     */
    private void initSexFilter() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView filterList = (ListView) popupView.findViewById(R.id.lv_item_list);
        String[] items = getResources().getStringArray(R.array.sex);

        sexFilterAdapter = new TextListAdapter(context, items);
        filterList.setAdapter(sexFilterAdapter);

        sexPopup = new PopupWindow(popupView, DensityUtil.getDisplayWidth(context)/2, ViewGroup.LayoutParams.WRAP_CONTENT);
        sexPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        sexPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sexPopup.setFocusable(true);
        sexPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label is always updated, but a new page-1 request with the loading dialog
                // runs only when the index differs from the current filter.
                sexTextView.setText(items[position]);
                if (position != sexFilter) {
                    sexFilterAdapter.setSelectedIndex(position);
                    sexFilter = position;
                    pageNo = 1;
                    showLoadingDialog();
                    requestData(false);
                }
                sexPopup.dismiss();
            }
        });
    }

    /**
     * Same pattern as the sex filter, over R.array.order. The row index is sent as the order
     * parameter.
     */
    private void initOrderFilter() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_dubbing_preview_filter, null);
        ListView filterList = (ListView) popupView.findViewById(R.id.lv_item_list);
        String[] items = getResources().getStringArray(R.array.order);

        timeFilterAdapter = new TextListAdapter(context, items);
        filterList.setAdapter(timeFilterAdapter);

        timePopup = new PopupWindow(popupView, DensityUtil.getDisplayWidth(context)/2, ViewGroup.LayoutParams.WRAP_CONTENT);
        timePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        timePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        timePopup.setFocusable(true);
        timePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                timeTextView.setText(items[position]);
                if (position != orderFilter) {
                    timeFilterAdapter.setSelectedIndex(position);
                    timeFilterAdapter.setSelectedIndex(position);
                    orderFilter = position;
                    pageNo = 1;
                    showLoadingDialog();
                    requestData(false);
                }
                timePopup.dismiss();
            }
        });
    }

    private void showLoadingDialog() {
        // Created once and reused. It is cancelable, and it is hidden when a response or a
        // failure arrives.
        if (loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(context, R.style.dialog);
            loadingDialog.setDarkTheme(true);
            loadingDialog.setTitle("正在加载，请稍等...");
            loadingDialog.setCancelable(true);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Does nothing until showLoadingDialog has created the dialog.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Implemented by the host activity to receive the page states 0, 1 and 2 described at
     * pageStateListener.
     */
    public interface PageStateListener {
        void onPageStateChanged(int state);
    }
}
