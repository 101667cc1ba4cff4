/*
 * Shows a paged feed of posts, each a map, in a RecyclerView with pull-to-refresh and load-more,
 * and lets the user follow, praise, collect, share, report or hide posts. Requests go out through
 * ApiRequests and HttpUtil with the handler and a what code, and handleMessage dispatches each
 * reply by that code. Because replies come back later, the row a request concerns is stored first
 * in a position field (praise, follow, operate, delete, detail) and read back when the reply
 * arrives. The itemType argument picks the variant (0 all, 1 followed, 2 own), and the first
 * onResume decides between a cached response and a loading view. EventBus events from the detail
 * screen and from login feed changes back into dataList and the visible rows.
 */
package com.melnelix.peiyinkuang.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.OperateRcvAdapter;
import com.melnelix.peiyinkuang.base.event.DynamicEvent;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicReportActivity;
import com.melnelix.peiyinkuang.dynamic.adapter.DynamicRcvAdapter;
import com.melnelix.peiyinkuang.dynamic.listener.DynamicItemClickListener;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.listener.ItemClickListener;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements OnClickListener so the empty-data container and the not-logged-in view can share one
 * click handler.
 */
public class DynamicFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * 1-based page of the last list request: load-more raises it before sending, refresh and login
     * reset it to 1, and a failed page lowers it again so the same page is asked for next time.
     */
    private int pageNo = 1;
    private DynamicRcvAdapter adapter;
    /**
     * Null until the first successful list reply, which is how handleDynamicList tells the first
     * load from later ones. Every position field below indexes into it.
     */
    private List<Map<String, Object>> dataList;
    private Context context;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Row whose praise reply is applied; set on tap and reset from the reply's arg1 in case 2.
     */
    private int praisePosition;
    private ImageView noDataImage;
    private TextView noDataText;
    /**
     * Row of the pending follow request, read when the what 7 reply arrives.
     */
    private int clickedPosition;
    private int operatePosition;//操作的item
    private int deletePosition; //删除item

    private FrameLayout loadingContainer;//数据加载
    private PageLoadingView loadingView;//加载视图


    private LinearLayout dataContainer;//暂无数据
    private View noLoginView;

    /**
     * Set to "0" for itemType 1 and sent as the "friend" parameter whenever it is non-empty.
     */
    private String friendId;
    /**
     * For itemType 2 this holds the current user's id and is sent as "createId".
     */
    private String createUserId;

    private LoadingMoreDialog2 loadingDialog;

    /**
     * Time of the last image memory-cache clear; onPause compares the current time with it.
     */
    private long lastRefreshTime;

    /**
     * Row opened in the detail screen; DynamicEvent "dynamic.refresh" and "dynamic.del" act on
     * this row.
     */
    private int detailPosition;


    /**
     * True until the first onResume has started loading. While it is true, pull-to-refresh and
     * login messages send no request, and page 1 is not written to the cache.
     */
    private boolean firstLoad = true;
    private int itemType = 0; //动态的类型 0-全部 1-关注 2-我的


    /**
     * Receives every network reply in this fragment: msg.what selects the request type and msg.obj
     * holds the JSON reply text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The refresh and load-more animations are stopped before parsing so they end even
                // when the page is empty or unreadable.
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    String result = msg.obj.toString();
                    handleDynamicList(result);
                    break;
                case -1:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    // Undoes the load-more increment: if page 3 failed, pageNo goes back to 2 and
                    // the next load-more asks for 3 again. Page 1 is never lowered below 1.
                    if (pageNo > 1) {
                        pageNo--;
                    }
                    // Passes the page loading view and the reply's arg1 on; loadingView is null
                    // once the first list has been shown.
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                // Only ends the animations and shows a network error; pageNo is left as it was.
                case 0:
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    ToastUtil.show(context, R.string.network_error);
                    break;
                case 2://点赞
                    praisePosition = msg.arg1;
                    String praiseJson = msg.obj.toString();
                    ApiParams decode = new ApiParams(praiseJson);
                    if (ApiParams.SUCCESS_STATUS.equals(decode.getCode())) {
                        // A praiseIden of "1", or a missing one, counts as not praised. Success
                        // flips "1" to "0" and adds one; it flips "0" to "1" and subtracts one. A
                        // missing count reads as 0. praisePosition is set back to the row tapped
                        // for this request (arg1), so the reply is applied to that row.
                        Map<String, ?> map = dataList.get(praisePosition);
                        int currentCount = map.get("praiseCount") != null ? (int) map.get("praiseCount") : 0;

                        String praiseIden = map.get("praiseIden") == null ? "1" : map.get("praiseIden").toString();
                        if ("1".equals(praiseIden)) {
                            updatePraiseState("praiseIden", "0", "praiseCount", ++currentCount);

                        } else {
                            updatePraiseState("praiseIden", "1", "praiseCount", --currentCount);
                        }
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(decode.getCode())) {
                        ToastUtil.show(getActivity(), R.string.user_permission_error);
                        LoginUtil.out();
                    } else {
                        ToastUtil.showToast(decode.getMessage());
                    }

                    break;
                // The collect reply only produces a toast; no row data changes.
                case 3://收藏
                    String collectResult = msg.obj.toString();
                    LogUtil.e("收录结果", collectResult);
                    ApiParams collectParams = new ApiParams(collectResult);
                    if (ApiParams.SUCCESS_STATUS.equals(collectParams.getCode())) {
                        ToastUtil.show(context, "收录成功~");
                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(collectParams.getCode())) {
                        ToastUtil.show(getActivity(), R.string.user_permission_error);
                        LoginUtil.out();
                    } else {
                        ToastUtil.show(context, "很遗憾，收录失败，请稍候重试~");
                    }

                    break;
                case 6://删除动态
                    String resultData = msg.obj.toString();
                    LogUtil.e("删除动态:" + resultData);
                    ApiParams decodeDel = new ApiParams(resultData);
                    if (ApiParams.SUCCESS_STATUS.equals(decodeDel.getCode())) {
                        // The row to remove travels in arg1 rather than in a field.
                        int position = msg.arg1;
                        ToastUtil.show(context, "图文动态删除成功!");
                        adapter.removeData(position);

                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(decodeDel.getCode())) {
                        ToastUtil.show(context, R.string.user_permission_error);
                        LoginUtil.out();
                    } else {
                        ToastUtil.show(context, "很遗憾，图文动态删除失败，请稍候重试~");
                    }
                    break;
                case 7://关注结果
                    ApiParams followParams = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(followParams.getCode())) {
                        // String.valueOf turns a missing key into "null", which matches neither
                        // branch, so such rows are not toggled.
                        String follow = String.valueOf(dataList.get(clickedPosition).get("follow"));


                        if ("0".equals(follow)) {
                            dataList.get(clickedPosition).put("follow", "1");

                        } else if ("1".equals(follow)) {
                            dataList.get(clickedPosition).put("follow", "0");
                        }
                        // findViewHolderForAdapterPosition returns null for a row that is not laid
                        // out, in which case only the map changes.
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(clickedPosition);

                        if (holder instanceof DynamicRcvAdapter.ContentViewHolder) {
                            DynamicRcvAdapter.ContentViewHolder holder2 = (DynamicRcvAdapter.ContentViewHolder) holder;

                            // The label is chosen from the value before the toggle: an old "0"
                            // (now "1") shows "+关注" on green, and an old "1" (now "0") shows "已关注"
                            // on gray.
                            if ("0".equals(follow)) {
                                holder2.followView.setText("+关注");
                                holder2.followView.setBackgroundResource(R.drawable.bg_radius7_maingreen);
                            } else if ("1".equals(follow)) {
                                holder2.followView.setText("已关注");
                                holder2.followView.setBackgroundResource(R.drawable.bg_radius7_gray_d1d2d8);
                            }
                        }

                    } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(followParams.getCode())) {
                        ToastUtil.show(getActivity(), R.string.user_permission_error);
                        LoginUtil.out();
                    }
                    break;

                // Hides the dialog opened by deleteDynamic before the result is handled.
                case 8://屏蔽用户动态
                    showLoading(false, "");
                    handleDeleteResult(msg.obj.toString());
                    break;
                // Sent by onLoginEvent. Before the first onResume it is ignored, because onResume
                // does the initial load itself.
                case 100:
                    if (firstLoad) {
                        return;
                    }
                    pageNo = 1;
                    if (adapter != null) {
                        adapter.initUserId();
                    }

                    if (itemType == 2) {
                        createUserId = SettingUtil.getUserId();
                    }

                    // The all feed reloads whether or not the user is logged in. The followed and
                    // own feeds reload only when updateLoginView finds a token; otherwise they
                    // show the not-logged-in view.
                    if (itemType == 0) {
                        requestDynamicList();
                    } else {
                        if (!updateLoginView()) {
                            requestDynamicList();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Reads itemType from the arguments, defaulting to 0, and registers for EventBus events;
     * onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            itemType = getArguments().getInt("itemType",0);
        }

        EventBus.getDefault().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initViews and initListeners run
        // once per fragment instance and listeners are not added twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dynamic, container, false);
            initViews(rootView);
            initListeners();
            lastRefreshTime = GlobalUtil.getCurrentTime();
        }

        return rootView;
    }

    public void setNavVisible(boolean isVisible) {

    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rcv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        loadingContainer = rootView.findViewById(R.id.ll_loading);

        dataContainer = rootView.findViewById(R.id.ll_do_data);
        noLoginView = rootView.findViewById(R.id.fl_no_login);
        noDataText = rootView.findViewById(R.id.tv_content);
        noDataImage = rootView.findViewById(R.id.iv_no_data);

        // On API 19 and above, the header spacer is made status-bar height plus 44dp tall; for
        // example, a 72px status bar at density 3 gives 72 + 132 = 204px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int statusBarHeight = DensityUtil.getStatusBarHeight(getContext());
            View stateView = rootView.findViewById(R.id.v_state);
            LayoutUtils.setLayoutHeight(stateView, statusBarHeight + DensityUtil.dip2px(getActivity(), 44));
        }
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOverScrollTopShow(false);
    }

    /**
     * Runs its body only once, because adapter stays non-null afterwards. onResume calls it before
     * the first list request, so handleDynamicList always finds an adapter.
     */
    private void initAdapter() {
        if (adapter == null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            adapter = new DynamicRcvAdapter(context);
            adapter.setSharedViewPool(recyclerView.getRecycledViewPool());
            recyclerView.setHasFixedSize(true);
            //设置recycledView容量
            recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 15);

            recyclerView.addItemDecoration(new LinearItemDecoration(DensityUtil.dip2px(getContext(), 6)).drawLastRowAfter(true));
            recyclerView.setAdapter(adapter);


            adapter.setItemClickListener(new DynamicItemClickListener() {
                @Override
                public void click(int position) {
                    String userId = SettingUtil.getUserId();
                    // Without a stored user id a login popup opens instead. Tapping follow on
                    // one's own post is refused by comparing createId with the user id.
                    if (!TextUtils.isEmpty(userId)) {
                        String id = dataList.get(position).get("createId").toString();
                        if (userId.equals(id)) {
                            ToastUtil.show(context, "不必关注自己~");
                            return;
                        }
                        clickedPosition = position;
                        requestFollow(id);
                    } else {
                        showLoginPopup();
                    }
                }
            });

            adapter.setPraiseListener(new DynamicRcvAdapter.OnActionListener() {
                @Override
                public void onAction(int position, String actionId) {
                    String userId = SettingUtil.getUserId();
                    if (!TextUtils.isEmpty(userId)) {


                        Map map = dataList.get(position);
                        // Stored before the request because requestPraise sends it as the reply's
                        // arg1.
                        praisePosition = position;

                        requestPraise(map.get("dynamicId").toString(), actionId);
                    } else {
                        showLoginPopup();
                    }


                }
            });

            adapter.setImListener(new ItemClickListener() {
                @Override
                public void onClick(int position) {
                    // Remembered for onActionMenuClick, which runs when a menu item in the popup
                    // is picked.
                    operatePosition = position;
                    OperatePopupWindow popupWindow = new OperatePopupWindow(getContext(), 0);
                    popupWindow.setOperateListener(new OperateRcvAdapter.OnOperateListener() {
                        @Override
                        public void onOperate(OperateItem item) {
                            onActionMenuClick(item.getId());
                        }
                    });
                    popupWindow.show(recyclerView);
                }
            });

            adapter.setCommentListener(new DynamicRcvAdapter.OnActionListener() {
                @Override
                public void onAction(int position, String id) {
                    detailPosition = position;
                    // Integer.parseInt throws if the id is not a decimal integer, so the adapter
                    // must supply a numeric post id.
                    context.startActivity(DynamicDetailActivity.createIntent(context, Integer.parseInt(id), ""));
                }
            });

            // The adapter supplies the author's createId, which later becomes the id sent to the
            // blacklist request.
            adapter.setNoLookListener((position, createId, view) -> {
                showBlackListPopup(view, createId, position);

            });


        }
    }


    /**
     * Opens a half-screen-wide popup to the left of the anchor, dims the window to 0.7 alpha and
     * restores it to 1 on dismiss.
     */
    private void showBlackListPopup(View view, String id, int position) {
        View contentView = View.inflate(getContext(), R.layout.popupwind_dynamic_black_list_operation, null);
        int width = ScreenUtils.getScreenWidth() / 2;
        PopupWindow popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);

        popupWindow.setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(getContext(), 1f);

        });

        contentView.findViewById(R.id.ll_no_look).setOnClickListener(v -> {
            showBlockConfirmDialog(popupWindow, position, id, v);

        });

        PopUpWindowUtil.setBackgroundAlpha(getContext(), 0.7f);
        // showAsDropDown adds xoff to the anchor's left edge, so the popup's right edge lands 25dp
        // right of that edge. For example, on a 1080px screen at density 3 the width is 540, the
        // offset is -540 + 75 = -465, and the popup is 24px below the anchor.
        popupWindow.showAsDropDown(view, (0 - width + DensityUtil.dip2px(getContext(), 25)), (DensityUtil.dip2px(getContext(), 8)));

    }

    private void showBlockConfirmDialog(PopupWindow popupWindow, int position, String id, View v) {
        // The popup is dismissed first so that only the confirm dialog is on screen.
        popupWindow.dismiss();
        GeneralUtils.showToastDialog(getContext(), "", "确定不看该用户动态？", "取消", "确定", (dialog, which) -> {

            // Set only when the user confirms, so handleDeleteResult removes the row that was
            // confirmed.
            deletePosition = position;
            dialog.dismiss();
            deleteDynamic(id);


        });
    }

    /**
     * Shows the busy dialog and posts the blacklist request with what 8; case 8 hides the dialog
     * and calls handleDeleteResult.
     */
    private void deleteDynamic(String dynamicId) {

        showLoading(true, "");

        ApiRequests.addDynamicBlacklist(dynamicId, handler, 8, getCurrTag());
    }


    private void handleDeleteResult(String json) {
        ApiParams decode = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(decode.getCode())) {
            ToastUtil.showToast("操作成功!");
            if (adapter != null) {
                adapter.removeData(deletePosition);
            }

        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(decode.getCode())) {//登录操作
            // A permission error here opens the login popup instead of logging out as the other
            // replies do.
            new LoginPopupWindow(getContext()).show(recyclerView);
        } else {
            ToastUtil.showLongToast(decode.getMessage());
        }

    }


    private void showLoginPopup() {
        // Returns without showing anything when the fragment has no activity.
        if (getActivity() == null) return;
        LoginPopupWindow loginPopupWindow = new LoginPopupWindow(getActivity());
        loginPopupWindow.show(recyclerView);

    }

    private void initListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Moves under 10px per callback are ignored, so small jitters do not toggle the
                // navigation.
                if (dy > 10) {

                    // canToggleNav is true while the navigation is shown, and scrollGuard allows
                    // one toggle per touch. A downward drag hides the navigation once, and further
                    // drags do nothing until ACTION_UP re-arms the guard and the scroll direction
                    // reverses.
                    if (canToggleNav && scrollGuard) {
                        canToggleNav = false;
                        scrollGuard = false;
                        setNavVisible(false);
                    }
                } else if (dy < -10) {
                    if (!canToggleNav && scrollGuard) {
                        canToggleNav = true;
                        scrollGuard = false;
                        setNavVisible(true);
                    }
                }
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollGuard = true;
                }
                // Returns false so the touch still reaches the RecyclerView and scrolling works.
                return false;
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // During the first load the gesture only plays the animation and sends no request.
                if (!firstLoad) {
                    pageNo = 1;
                    requestDynamicList();
                }


            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // Raised before sending; a failed reply lowers it again in handleDynamicList or in
                // case -1.
                pageNo++;
                requestDynamicList();
            }
        });
        dataContainer.setOnClickListener(this);
        noLoginView.setOnClickListener(this);
    }


    //发起关注请求
    private void requestFollow(String createUserId) {
        // The reply arrives as what 7, and clickedPosition must already be set.
        ApiRequests.followUserDefault(handler, createUserId, 7);

    }

    //发起点赞请求
    private void requestPraise(String id, String praiseIden) {

        // The second argument is not sent; the stored praisePosition goes as arg so case 2 can
        // find the row.
        ApiRequests.praiseDynamic(handler, id, 2, praisePosition);

    }


    /**
     * Sends token, time and post id and gets the reply as what 3. If building or sending throws,
     * the exception is only printed and the user sees no message.
     */
    private void requestCollect(String id) {
        try {
            ApiParams params = new ApiParams();
            params.addParam("token", SettingUtil.getUserInfo(context).getUserToken());
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            params.addParam("dynamicId", id);
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/dynamic/saveDynamicCollect",
                    handler, 3, getCurrTag());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void requestDynamicList() {

        try {
            ApiParams params = new ApiParams();
            String token = SettingUtil.getUserInfo(context).getUserToken();

            // The token is optional here, so logged-out users can still load the all feed.
            if (!TextUtils.isEmpty(token)) {
                params.addParam("token", token);

            }
            if (itemType == 2) {
                if (!TextUtils.isEmpty(createUserId)) {
                    params.addParam("createId", createUserId);
                }
            }

            if (!TextUtils.isEmpty(friendId)) {
                params.addParam("friend", friendId);
            }

            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            // 1-based page number.
            params.put("pageno", pageNo);

            // 15 rows per page; handleDynamicList treats a reply with fewer than 15 rows as the
            // last page.
            params.put("pagerows", 15);

            // The reply arrives in the handler as what 1 and goes to handleDynamicList.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/dynamic/dynamicList", handler, 1,
                    true, getCurrTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one list reply. On the first success it removes the page loading view, stores the
     * list and sets it on the adapter. Later, page 1 replaces the list and higher pages are
     * appended. It also shows or hides the empty view, enables load-more, and caches page 1 of the
     * all feed.
     */
    private synchronized void handleDynamicList(String result) {

        ApiParams decode = new ApiParams(result);


        if (ApiParams.SUCCESS_STATUS.equals(decode.getCode())) {
            List<Map<String, Object>> moments;
            // A reply with no list counts as an empty page, so page 1 shows the empty view.
            if (decode.getList() == null) {
                moments = new ArrayList<>();
            } else {

                moments = decode.getList();


            }


            // dataList is null only before any reply has succeeded, either from the network or
            // from the cache in onResume.
            if (dataList == null) {
                loadingContainer.removeAllViews();
                loadingContainer.setVisibility(View.GONE);

                if (loadingView != null) {
                    loadingView.stopLoading();
                    loadingView = null;
                }


                dataList = moments;


                adapter.setmData(moments);
                if (moments.size() == 0) {
                    showEmptyView(true);
                } else {
                    showEmptyView(false);
                }

            } else {
                if (pageNo == 1) {
                    dataList = moments;
                    if (adapter != null) {
                        adapter.setmData(moments);
                    }
                    if (moments.size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                    }
                } else {
                    adapter.addAll(moments);
                    // An empty later page keeps the rows already shown and only reports that there
                    // is no more data.
                    if (moments.size() == 0) {
                        ToastUtil.show(context, "没有更多数据了~");
                    }
                }
            }
            // Only a full page allows further loading: 15 rows enables load-more and auto-load,
            // while 9 rows disables both and shows the adapter's bottom view.
            refreshLayout.setEnableLoadmore(moments.size() >= 15);
            refreshLayout.setAutoLoadMore(moments.size() >= 15);

            if (adapter != null) {
                adapter.showBottomView(moments.size() < 15);
            }

            // Only page 1 of the all feed is cached, as raw JSON keyed by user id, and only after
            // the first load. onResume reads this cache on the next first start.
            if (!firstLoad) {
                if (pageNo == 1) {
                    if (itemType == 0) {
                        Context context = MyApplication.getAppContext();
                        String userId = SettingUtil.getUserInfo(context).getUserId();
                        SettingUtil.setDynamicResponse(userId, context, result);
                    }
                }

            }


        } else {
            // On a failure code the page increment is undone and the loading view is removed, so
            // the retry option in the loading view disappears too.
            if (pageNo > 1) {
                pageNo--;
            }
            ToastUtil.show(context, decode.getMessage());
            loadingContainer.removeAllViews();
            loadingContainer.setVisibility(View.GONE);

            if (loadingView != null) {
                loadingView.stopLoading();
                loadingView = null;
            }
        }
    }

    //更新点赞状态
    private void updatePraiseState(String oldStateKey, String newState, String currentCountKey, int currentCount) {
        dataList.get(praisePosition).put(oldStateKey, newState);
        dataList.get(praisePosition).put(currentCountKey, currentCount);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(praisePosition);
        if (holder instanceof DynamicRcvAdapter.ContentViewHolder) {
            DynamicRcvAdapter.ContentViewHolder holder2 = (DynamicRcvAdapter.ContentViewHolder) holder;

            if ("0".equals(newState)) {
                holder2.praiseCountView.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.mainPink));
                GeneralUtils.drawableLeft(holder2.praiseCountView, R.mipmap.icon_dynamic_praise_count_yes);
            } else {
                holder2.praiseCountView.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.gray_9294A0));
                GeneralUtils.drawableLeft(holder2.praiseCountView, R.mipmap.icon_dynamic_praise_count_normal);
            }
            holder2.praiseCountView.setText(String.valueOf(currentCount));
        }
    }


    private void showLoading(boolean show, String msg) {


        // Does nothing once the fragment is detached. A hide call before any dialog has been
        // created is also a no-op, because the dialog is built only when show is true.
        if (!isDetached()) {
            if (show || (loadingDialog != null)) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingMoreDialog2(getContext(), R.style.dialog);
                    loadingDialog.setDarkTheme(true);
                    loadingDialog.setTitle("  处理中~  ");
                }


                if (show) {
                    // An empty msg keeps the title already set, "处理中~" at first.
                    if (!TextUtils.isEmpty(msg)) {
                        loadingDialog.setTitle(msg);
                    }


                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                } else {

                    loadingDialog.dismiss();
                }

            }

        }

    }


    /**
     * Posting to the handler delays startRefresh until the current work ends, for example after
     * scrollToPosition(0) in onDynamicEvent.
     */
    private void refreshList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.startRefresh();
                }
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for requests, toasts and starting activities; it is set before onCreate, so the
        // handler and listeners can use it.
        this.context = context;
    }


    private void onActionMenuClick(int id) {

        // Both share options build the message from the post's fields and the first image's
        // smallUrl. Gson returns null for an empty "images" string, so a post without images opens
        // no share screen.
        if (id == OperateItem.SHARE_PRIVATE) {//转发IM好友
            String userId = SettingUtil.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                String imagesJson = dataList.get(operatePosition).get("images") == null ? "" : dataList.get(operatePosition).get("images").toString();
                Gson gson = new Gson();
                List list = gson.fromJson(imagesJson, List.class);
                if (list != null && !list.isEmpty()) {
                    Map map = (Map) list.get(0);
                    String smallUrl = map.get("smallUrl") != null ? map.get("smallUrl").toString() : "";
                    // content, userName and headPicture are read with toString, so each must be
                    // present in the row.
                    String shareDynamicMessage = TIMSendMessageUtils.getShareDynamicMessage(dataList.get(operatePosition).get("dynamicId").toString(),
                            dataList.get(operatePosition).get("content").toString(), dataList.get(operatePosition).get("userName").toString(),
                            dataList.get(operatePosition).get("headPicture").toString(), smallUrl);
                    FansSelectActivity.startShare(context, "选择分享", true, shareDynamicMessage, false, "");
                }

            } else {

                showLoginPopup();
            }


        } else if (id == OperateItem.SHARE_GROUP) {//选择会话转发

            String userId = SettingUtil.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                String imagesJson = dataList.get(operatePosition).get("images") == null ? "" : dataList.get(operatePosition).get("images").toString();
                Gson gson = new Gson();
                List list = gson.fromJson(imagesJson, List.class);
                if (list != null && !list.isEmpty()) {
                    Map map = (Map) list.get(0);
                    String smallUrl = map.get("smallUrl") != null ? map.get("smallUrl").toString() : "";
                    String shareDynamicMessage = TIMSendMessageUtils.getShareDynamicMessage(dataList.get(operatePosition).get("dynamicId").toString(),
                            dataList.get(operatePosition).get("content").toString(), dataList.get(operatePosition).get("userName").toString(),
                            dataList.get(operatePosition).get("headPicture").toString(), smallUrl);


                    startActivity(ShareChooseListActivity.createIntent(context, true, shareDynamicMessage));

                }
            } else {

                showLoginPopup();

            }
        } else if (id == 10) {//收录
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                requestCollect(dataList.get(operatePosition).get("dynamicId").toString());
            } else {
                showLoginPopup();
            }

        } else if (id == OperateItem.DYNAMIC_REPORT) {//举报
            String token = SettingUtil.getUserToken();
            if (!TextUtils.isEmpty(token)) {
                DynamicReportActivity.start(context, dataList.get(operatePosition).get("dynamicId").toString(), 0);
            } else {
                showLoginPopup();
            }
        } else if (id == OperateItem.DYNAMIC_DEL) {
            LogUtil.e("删除操作");
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // initListeners registers this listener on the empty-data container and the
            // not-logged-in view; the not-logged-in view opens the login popup.
            case R.id.fl_no_login:
                showLoginPopup();
                break;
            case R.id.iv_goto_top:
                scrollToTop();
                break;

            case R.id.fl_yujian:
                startActivity(MusicMainActivity.createIntent(context));
                break;

        }
    }

    /**
     * Swaps the empty-data container and the refresh layout. The layout is hidden whenever show is
     * true, but the text and image are set only for itemType 0, 1 and 2.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            if (itemType == 0) {
                noDataText.setText("暂无内容");
                noDataImage.setImageResource(R.mipmap.icon_no_content);
                dataContainer.setVisibility(View.VISIBLE);
            } else if (itemType == 1) {
                noDataText.setText("你关注的人，没留下只言片语");
                noDataImage.setImageResource(R.mipmap.icon_no_content);
                dataContainer.setVisibility(View.VISIBLE);
            } else if (itemType == 2) {
                noDataText.setText("暂无内容~");
                noDataImage.setImageResource(R.mipmap.icon_no_content);
                dataContainer.setVisibility(View.VISIBLE);
            }
            refreshLayout.setVisibility(View.GONE);
        } else {
            dataContainer.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Everything below runs only on the first resume; later resumes keep what is shown.
        if (firstLoad) {
            if (itemType == 0) {
                Context context = MyApplication.getAppContext();
                String userId = SettingUtil.getUserInfo(context).getUserId();
                String dynamicResponse = SettingUtil.getDynamicResponse(userId, context);
                // Without a cache, a page loading view is shown, whose retry option resends the
                // list request. With a cache, the cached JSON is rendered at once and startRefresh
                // fetches fresh data over it.
                if (TextUtils.isEmpty(dynamicResponse)) {
                    loadingView = new PageLoadingView(this.context);
                    loadingView.startLoading();
                    loadingContainer.addView(loadingView);
                    loadingView.setOnReLoadClickListener(() -> requestDynamicList());
                    initAdapter();
                    requestDynamicList();
                } else {
                    initAdapter();
                    handleDynamicList(dynamicResponse);
                    refreshLayout.startRefresh();
                }

            } else {
                initAdapter();
                if (itemType == 1) {
                    friendId = "0";
                } else if (itemType == 2) {
                    createUserId = SettingUtil.getUserId();
                }

                // true means no token: the not-logged-in view stays and no request is sent.
                boolean loggedOut = updateLoginView();
                if (!loggedOut) {
                    loadingView = new PageLoadingView(context);
                    loadingView.startLoading();
                    loadingContainer.addView(loadingView);
                    loadingView.setOnReLoadClickListener(() -> requestDynamicList());
                    requestDynamicList();
                }

            }

            // Cleared after every first-resume path, which arms refresh and login reloads.
            firstLoad = false;

        }
    }


    /**
     * Shows the not-logged-in view and returns true when there is no token; hides it and returns
     * false when there is one.
     */
    private boolean updateLoginView() {
        String token = SettingUtil.getUserToken();
        if (TextUtils.isEmpty(token)) {
            noLoginView.setVisibility(View.VISIBLE);
            return true;
        } else {
            noLoginView.setVisibility(View.GONE);
            return false;
        }
    }


    /**
     * Scroll flags for the navigation toggle, read in the scroll listener and reset in onPause.
     */
    private boolean canToggleNav = true;
    private boolean scrollGuard = true;

    /**
     * 滚动到顶部
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // Far down the list, the view first jumps to row 3 so the smooth scroll animates
                // only a few rows: if row 40 is the last visible, it jumps to row 3 and glides to
                // 0; at row 6 it glides straight to 0.
                int position = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (position > 7) {
                    recyclerView.scrollToPosition(3);
                    recyclerView.smoothScrollToPosition(0);
                } else {
                    recyclerView.smoothScrollToPosition(0);
                }

            }
            setNavVisible(true);
        }
    }

    /**
     * Restores the state of navigation shown with the guard armed; onPause calls it together with
     * setNavVisible(true).
     */
    public void resetScrollFlags() {
        canToggleNav = true;
        scrollGuard = true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicEvent(DynamicEvent event) {
        String action = event.getAction();
        // A new post resets to page 1, jumps to the top and starts a refresh, which sends page 1
        // because firstLoad is false after the first resume.
        if ("dynamic.public".equals(action)) {
            pageNo = 1;
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }

            refreshList();
        } else if ("dynamic.refresh".equals(action)) {
            if (dataList != null) {
                String follow = event.getFollow();
                String praiseIden = event.getPraiseIden();
                int praiseCount = event.getPraiseCount();

                Map<String, ?> map = dataList.get(detailPosition);

                String oldPraiseIden = map.get("praiseIden") == null ? "1" : map.get("praiseIden").toString();
                int oldPraiseCount = map.get("praiseCount") != null ? (int) map.get("praiseCount") : 0;
                String oldFollow = map.get("follow") == null ? "" : map.get("follow").toString();

                // Writes back and redraws only when follow, praise state or count differs from the
                // detail screen's values; defaults mirror case 2, so a missing praiseIden reads as
                // "1" and a missing count as 0.
                if (!oldPraiseIden.equals(praiseIden) || oldPraiseCount != praiseCount || !oldFollow.equals(follow)) {
                    dataList.get(detailPosition).put("follow", follow);
                    dataList.get(detailPosition).put("praiseIden", praiseIden);
                    dataList.get(detailPosition).put("praiseCount", praiseCount);

                    // Exceptions from notifyItemChanged are logged rather than thrown out of the
                    // event handler.
                    try {
                        adapter.notifyItemChanged(detailPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(e.toString());
                    }

                }


            }
        } else if ("dynamic.del".equals(action)) {
            if (dataList != null) {
                adapter.removeData(detailPosition);
                // After removing the row, the empty view is shown if no rows remain in dataList.
                if (dataList.size() == 0) {
                    showEmptyView(true);
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        // Goes through message 100 so the reload logic lives in the handler, where firstLoad is
        // checked.
        handler.sendEmptyMessage(100);

    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops media playback and resets the navigation state whenever the fragment leaves the
        // foreground.
        if (adapter != null) {
            adapter.stopPlayback();
        }
        setNavVisible(true);
        resetScrollFlags();


        // Clears the image memory cache when more than 120000 has passed since lastRefreshTime, in
        // the units of Date.getTime, or when more than two pages are loaded. For example, reaching
        // page 3 by two load-mores clears it at once, whatever the time.
        if (new Date().getTime() - lastRefreshTime > 120000 || pageNo > 2) {
            ImageLoader.getInstance().clearMemoryCache();

            System.gc();

            lastRefreshTime = GlobalUtil.getCurrentTime();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so events stop once the fragment is destroyed.
        EventBus.getDefault().unregister(this);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
