/*
 * Shows a paged list of joined dub entries for the current user and lets rows be pinned, shared or
 * removed. `loadData` posts a request for the current `pageNo` with 20 rows per page. Each reply
 * comes back through `messageHandler` as a `Message` whose `what` code chooses the handler, so all
 * list state is changed on the main thread. Two layouts are used, chosen by the `isMe` argument: a
 * bare RecyclerView that pages when scrolled to its last item, or a TwinklingRefreshLayout with
 * pull-to-refresh and load-more. Row actions record the row index in `currentPosition` or
 * `clickedPosition` before a dialog, popup or request, and the later reply uses that index.
 */
package com.melnelix.peiyinkuang.show.fragment;

import android.content.DialogInterface;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseFragment;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.adapter.OperateRcvAdapter;
import com.melnelix.peiyinkuang.base.event.RemoveCombineEvent;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubListActivity;
import com.melnelix.peiyinkuang.show.adapter.UserDubCombinListAdapter;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.OperatePopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用户配音详情--合配
 */
public class UserDubCombinListFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Cached so that `onCreateView` inflates and loads only once; when the view is recreated, the
     * same tree and data are returned.
     */
    private View rootView;
    private RecyclerView rcvList;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Replaced by each successful first-page reply and passed to the adapter when it is built; the
     * delete reply and the remove event index into it by adapter position.
     */
    private List<Map<String, Object>> dataList;
    private UserDubCombinListAdapter adapter;
    /**
     * Set by the adapter's refresh callback just before the pin dialog; the replies for `what` 2,
     * 3 and 4 all update or remove the row at this index.
     */
    private int currentPosition;
    private LinearLayout emptyLayout;
    private PageLoadingView loadingView;

    private boolean isMe;    //是否是我的合配

    /**
     * In `isMe` mode these two flags gate the scroll listener, so a second page request is not
     * sent while one is pending or after a short page.
     */
    private boolean hasMoreData;
    private boolean isLoadingMore;
    /**
     * Row whose item was tapped; it is read later, when a share option is picked from the popup.
     */
    private int clickedPosition;

    /**
     * 接收网络状态
     */
    private Handler messageHandler = new Handler() {

        // Codes 1 to 4 are replies for the list, pin, set-representative and delete requests; 0
        // and -1 are the two failure paths.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://合配列表
                    handleListResponse(msg.obj.toString());
                    break;
                case 2://置顶
                    String jsonTop = msg.obj.toString();
                    ApiParams apiParamsTop = new ApiParams(jsonTop);
                    if ("0000".equals(apiParamsTop.getCode())) {
                        ToastUtil.show(getActivity(), apiParamsTop.getMessage());
                        // A successful pin stamps the row with the current time locally, so that
                        // one row is rebound without reloading the page.
                        dataList.get(currentPosition).put("updateTime", GlobalUtil.getCurrentTime());
                        adapter.notifyItemChanged(currentPosition);
                    } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(apiParamsTop.getCode())){
                        ToastUtil.showToast(R.string.user_permission_error);
                        new LoginPopupWindow(getContext()).show(rcvList);
                    } else if (ApiParams.INSUFFICIENT_INTEGRAL_STATUS.equals(apiParamsTop.getCode())) {
                        ToastUtil.showLongToast(apiParamsTop.getMessage());
                        // The preference flag makes the jump to `MyIntegralActivity` happen once:
                        // the first insufficient-points reply opens it and stores true, and later
                        // replies only show the toast.
                        boolean lastStatus = SPUtils.getInstance().getBoolean("UserDubCombinListFragment",false);
                        if (!lastStatus) {
                            SPUtils.getInstance().put("UserDubCombinListFragment",true);
                            MyIntegralActivity.start(getContext());
                        }
                    } else {
                        ToastUtil.show(getActivity(), apiParamsTop.getMessage());
                    }
                    break;
                case 3://设为代表合配
                    LogUtil.i(msg.obj.toString());
                    ApiParams apiParamsRep = new ApiParams(msg.obj.toString());
                    if (ApiParams.SUCCESS_STATUS.equals(apiParamsRep.getCode())) {
                        // A missing value becomes "", so neither branch matches and the row is
                        // only rebound. Otherwise the flag flips: for example, "1" becomes 0 and
                        // "0" becomes 1.
                        String representIden = dataList.get(currentPosition).get("representIden") == null ? "" : dataList.get(currentPosition).get("representIden").toString();
                        if ("1".equals(representIden)) {
                            dataList.get(currentPosition).put("representIden", 0);
                        } else if ("0".equals(representIden)) {
                            dataList.get(currentPosition).put("representIden", 1);
                        }
                        rcvList.getAdapter().notifyItemChanged(currentPosition);
                        ToastUtil.show(getActivity(), "设置成功~");
                    } else {
                        ToastUtil.show(getActivity(), apiParamsRep.getMessage());
                    }
                    break;
                case 4://删除合配
                    handleDeleteResponse(msg.obj.toString());
                    break;
                // The toast appears only when the message carries an object. In `isMe` mode the
                // paging flags are reset so that the next scroll to the bottom can request again.
                case 0:
                    if (msg.obj != null) {
                        ToastUtil.show(getActivity(), R.string.network_error);
                    }
                    if (isMe) {
                        hasMoreData = true;
                        isLoadingMore = false;
                    } else if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    break;
                case -1:
                    // Undoes the increment made before a load-more request so that a retry asks
                    // for the same page; page 1 is never lowered.
                    if (pageNo > 1) pageNo--;
                    if (!isMe && refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                        refreshLayout.finishLoadmore();
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 1-based page index. It is raised before each load-more request, reset to 1 on
     * pull-to-refresh, and lowered again on failure.
     */
    private int pageNo = 1;
    /**
     * Taken from `rowsall` on the first page, lowered by one on each delete, and pushed to the
     * host activity's tab count.
     */
    private int totalRows = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            if (getArguments() != null) {
                // If arguments exist but lack the key, the value defaults to true; if there are no
                // arguments, the field stays false.
                isMe = getArguments().getBoolean("isMe",true);
            }
            rootView = View.inflate(getActivity(), R.layout.fragment_user_dub_combin_list, null);

            initViews();

            loadData();
        }

        // The check matters because EventBus throws when an already registered subscriber
        // registers again, and this method can run again after `onDestroyView` unregisters.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return rootView;
    }

    /**
     * Adds a loading overlay to `fl_parent`, then wires one of two list layouts, chosen by `isMe`.
     */
    private void initViews() {
        loadingView = new PageLoadingView(getActivity());
        loadingView.startLoading();
        emptyLayout = rootView.findViewById(R.id.ll_do_data);
        ((FrameLayout) rootView.findViewById(R.id.fl_parent)).addView(loadingView);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setFloatRefresh(true);
        // Uses `rcv_combine`, which sits outside the refresh layout, and hides the refresh layout,
        // so paging depends only on the scroll listener.
        if (isMe) {
            rcvList = rootView.findViewById(R.id.rcv_combine);
            rcvList.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            rcvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged( RecyclerView recyclerView,  int newState) {
                    if (!hasMoreData || isLoadingMore) return;
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    int visibleCount = recyclerView.getChildCount();

                    // Fires on a scroll-state change while the last adapter item is visible. For
                    // example, with 20 items, `lastPosition` must be 19.
                    if (lastPosition == (itemCount - 1) && visibleCount > 0) {
                        isLoadingMore = true;
                        // The page is raised before the request; a failed reply lowers it again.
                        pageNo++;

                        loadData();
                    }
                }
            });
        } else {
            // Uses the list inside the refresh layout, so refresh and load-more come from its
            // gestures.
            rcvList = rootView.findViewById(R.id.rcv);
            refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
                @Override
                public void onRefresh( TwinklingRefreshLayout refreshLayout) {
                    super.onRefresh(refreshLayout);
                    pageNo = 1;
                    loadData();
                }

                @Override
                public void onLoadMore( TwinklingRefreshLayout refreshLayout) {
                    super.onLoadMore(refreshLayout);
                    // Load-more is ignored until a first page has arrived.
                    if (dataList == null) return;
                    pageNo++;
                    loadData();
                }
            });
        }

        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                loadData();
            }
        });

        // `setPadding` takes pixels. Turning off `clipToPadding` lets rows scroll through the
        // bottom padding instead of being cut at it.
        rcvList.setBackgroundColor(getResources().getColor(R.color.f4_bg_gary));
        rcvList.setPadding(0,0,0,8);
        rcvList.setClipToPadding(false);
    }

    /**
     * Returns silently when no token is stored, so the loading overlay stays. Each request asks
     * for 20 rows, the same size that the reply handler compares against to detect the last page.
     */
    private void loadData() {
        String token = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(token)) return;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", token);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putInt("pageno", pageNo);
            apiParams.putInt("pagerows", 20);
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.build(), "https://api.service.example/api/app/v1/vshowJoin/selectpageUserJoin", messageHandler, 1, true,getCurrTag());

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 置顶合配
     * @param tokenId sponsorId
     */
    private void requestTopDub(String tokenId) {
        // The parameter is sent as `sponsorId`; the reply arrives as `what` 2.
        String id = SettingUtil.getUserInfo(MyApplication.getAppContext()).getUserToken();
        if (TextUtils.isEmpty(id)) return;
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", id);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("sponsorId", tokenId);
            HttpUtil.sendPostEncode(apiParams.build(), "https://api.service.example/api/app/v1/vshowJoin/topDubSponsor", messageHandler, 2,getCurrTag());

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 处理配音列表返回结果
     *
     * @param response string
     */
    private void handleListResponse(String response) {
        // Stops the refresh and load-more animations in the refresh layout mode, or clears the
        // pending flag in `isMe` mode.
        if (!isMe && refreshLayout != null) {
            refreshLayout.finishRefreshing();
            refreshLayout.finishLoadmore();
        } else {
            isLoadingMore = false;
        }
        ApiParams apiParam = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(apiParam.getCode())) {
            hideLoadingView();
            // A null list becomes empty, so the size checks below see 0 and show the empty state
            // or the bottom view.
            List<Map<String, Object>> list = apiParam.getList() == null ? new ArrayList<Map<String, Object>>() : apiParam.getList();
            if (pageNo == 1) {
                // The `(int)` cast on an `Object` unboxes through `Integer`, so `rowsall` must
                // arrive as an `Integer`.
                totalRows = (int) apiParam.get("rowsall");
                this.dataList = list;

                //更新我的合配数
                updateMyDubList();

                // The first successful page builds the adapter; later first-page replies, such as
                // a pull-to-refresh, swap in the new data.
                if (adapter == null) {
                    setupAdapter();
                } else {
                    adapter.setmData(this.dataList);
                }
                // Visibility is changed only when it differs from the wanted state. The no-data
                // link listener is attached when the empty layout is shown.
                if (dataList.size() > 0) {
                    if (emptyLayout.getVisibility() == View.VISIBLE) {
                        emptyLayout.setVisibility(View.GONE);
                        if (isMe) {
                            rcvList.setVisibility(View.VISIBLE);
                        } else {
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (emptyLayout.getVisibility() == View.GONE) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        // In `isMe` mode `rcv_combine` is left visible together with the empty
                        // layout; only the refresh-layout list is hidden.
                        if (!isMe) rcvList.setVisibility(View.GONE);
                        rootView.findViewById(R.id.tv_no_data_click).setOnClickListener(this);
                    }
                }
            } else {
                if (adapter != null) {
                    // Running timers are cancelled before later-page rows are appended.
                    adapter.cancelAllTimers();
                }
                adapter.addAll(list);
            }

            // A page shorter than 20 rows is treated as the last one. For example, 20 rows keep
            // paging on, while 7 rows stop it and show the adapter's bottom view.
            if (isMe) {
                if(list.size() >= 20) {
                    hasMoreData = true;
                    if (adapter != null) adapter.showBottomView(false);
                } else {
                    hasMoreData = false;
                    if (adapter != null) adapter.showBottomView(true);
                }
            } else {
                // Load-more and auto load-more stay on only while full pages arrive.
                refreshLayout.setEnableLoadmore(list.size() >= 20);
                refreshLayout.setAutoLoadMore(list.size() >= 20);
                if (adapter != null) adapter.showBottomView(list.size() < 20);
            }

        } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(apiParam.getCode())){
            // A permission error rolls back the page and removes the overlay without showing the
            // error view.
            if (pageNo > 1) pageNo--;
            ToastUtil.show(getActivity(), R.string.user_permission_error);
            hideLoadingView();
        } else {
            if (pageNo > 1) pageNo--;
            if (loadingView != null) loadingView.setNetLoadError();
        }
    }

    /**
     * Removes the overlay and nulls the field, so repeated calls do nothing. Later failures then
     * pass or find a null `loadingView`.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            ((FrameLayout) rootView.findViewById(R.id.fl_parent)).removeView(loadingView);
            loadingView = null;
        }
    }

    private void setupAdapter() {
        ((SimpleItemAnimator) rcvList.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new UserDubCombinListAdapter(getActivity(), dataList);
        // Stores the row, then asks for confirmation; the pin request is sent only from the
        // positive button.
        adapter.setRefreshListener(new UserDubCombinListAdapter.RefreshListener() {
            @Override
            public void onRefresh(String tokenId,int positon) {
                currentPosition = positon;
                showConfirmDialog("提示","是否将此合配刷新置顶到合配广场？","确认","取消", tokenId);
            }
        });
        adapter.setItemClickListener(new OnIntClickListener() {
            @Override
            public void onClick(int position) {
                // Stored so that `handleShareOption`, which the popup calls later, can find the
                // row's data.
                clickedPosition = position;
                OperatePopupWindow popup = new OperatePopupWindow(getContext(), OperateItem.TYPE_DYNAMIC_LIST);
                popup.setTitle("分享到");
                popup.setOperateListener(new OperateRcvAdapter.OnOperateListener() {
                    @Override
                    public void onOperate(OperateItem item) {
                        handleShareOption(item.getId());
                    }
                });
                popup.show(rcvList);
            }
        });
        rcvList.setHasFixedSize(true);
        rcvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcvList.setAdapter(adapter);
    }

    /**
     * Both share paths require a stored user id, and otherwise show the login popup. The share
     * message is built from the row map at `clickedPosition`, and nothing happens if the adapter
     * returns no map.
     */
    private void handleShareOption(int operateId) {
        if (adapter == null) return;
        // Only SHARE_PRIVATE and SHARE_GROUP are handled; any other option id is ignored.
        if (operateId == OperateItem.SHARE_PRIVATE) {//选择粉丝分享
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                Map<String, Object> dataMap = adapter.getItemMap(clickedPosition);
                if (dataMap != null) {
                    FansSelectActivity.startShare(getContext(),"选择分享",true,TIMSendMessageUtils.getShareDubJoinMessage(dataMap),false,"");
                }
            } else {
                showLoginPopup();
            }
        } else if (operateId == OperateItem.SHARE_GROUP) {//选择会话分享
            if (!TextUtils.isEmpty(SettingUtil.getUserInfo(getActivity()).getUserId())) {
                Map<String, Object> dataMap = adapter.getItemMap(clickedPosition);
                if (dataMap != null) {
                    startActivity(ShareChooseListActivity.createIntent(getContext(), true, TIMSendMessageUtils.getShareDubJoinMessage(dataMap)));
                }
            } else {
                showLoginPopup();
            }
        }
    }

    private void showLoginPopup() {
        LoginPopupWindow loginPopup = new LoginPopupWindow(getActivity());
        loginPopup.show(rcvList);
    }

    /**
     * Updates tab 1's count with `totalRows`, but only when the host is a `MyDubListActivity`.
     */
    private void updateMyDubList() {
        if (dataList == null) return;
        if (getActivity() instanceof MyDubListActivity) {
            ((MyDubListActivity) getActivity()).setTabCount(1, totalRows);
        }
    }

    /**
     * 处理删除返回结果
     *
     * @param response string
     */
    private void handleDeleteResponse(String response) {
        // On success the row is removed, the total is lowered and the tab is updated. The
        // following rows are then rebound so their bound positions match: for example, deleting
        // row 3 of 10 leaves 9 rows and rebinds the range starting at 3 with count 9.
        ApiParams apiParam = new ApiParams(response);
        LogUtil.e(apiParam.getMessage());
        if (ApiParams.SUCCESS_STATUS.equals(apiParam.getCode())) {
            dataList.remove(currentPosition);
            rcvList.getAdapter().notifyItemRemoved(currentPosition);
            totalRows--;
            updateMyDubList();
            showMessageDialog(apiParam.getMessage());
            rcvList.getAdapter().notifyItemRangeChanged(currentPosition, dataList.size());
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParam.getCode())) {
            ToastUtil.show(getActivity(), R.string.user_permission_error);
        } else {
            showMessageDialog(apiParam.getMessage());
        }

    }

    /**
     * `sponsorId` is final so that the positive-button listener can capture it for
     * `requestTopDub`.
     */
    private void showConfirmDialog(String title,
                                          String msg, String positive,
                                          String negative, final String sponsorId) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestTopDub(sponsorId);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showMessageDialog(String msg) {
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setColorId(R.color.mainPink);
        builder.create().show();
    }

    /**
     * Runs on the main thread. Only the row at the adapter's last clicked position is compared
     * with the event id; -1 means no row has been clicked, and a matching row elsewhere is left in
     * place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveCombineEvent(RemoveCombineEvent event) {
        if (adapter == null) return;
        int position = adapter.getClickedPosition();
        if (position == -1) return;
        Map<String, Object> map = dataList.get(position);
        String sponsorId = map.get("sponsorId") == null ? "" : map.get("sponsorId").toString();
        if (event.getId().equals(sponsorId)) {
            adapter.remove(position);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the guarded `register` in `onCreateView`, so a recreated view registers
        // again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoadingView();
        if (adapter != null) adapter.cancelAllTimers();
        if (messageHandler != null) messageHandler.removeMessages(1);
    }

    @Override
    public void onClick(View v) {
        // The no-data link opens `UserDubListActivity` with the value 2.
        if (v.getId() == R.id.tv_no_data_click) {
            if (getActivity() != null) {
                Intent intent = UserDubListActivity.newIntent(getActivity(), 2);
                startActivity(intent);
            }
        }
    }
}
