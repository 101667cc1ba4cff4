/*
 * Shows a bottom sheet that lists subtitle choices for one video, fetched from the server page by
 * page, with a built-in row first and then user-made rows that can each be deleted. The
 * constructor inflates the view and sends the page 1 request at once, so the list can load before
 * show is called. Every reply comes back through the handler, which ends the pull-to-refresh state
 * and routes the body to setData or setDeleteResult. Choices reach the caller only through the
 * OnStringClickListener, and the sheet closes itself before calling it.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.show.adapter.DubCustomSubRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 选择字幕
 */
public class DubSubTitleSelectPopupWind extends PopupWindow implements View.OnClickListener {
    /**
     * These codes tag the handler messages so one handler can tell list replies from delete
     * replies; network failures arrive under GlobalUtil.REQUEST_CODE_ERROR instead.
     */
    private static final int SELECT_INFOS = 0X01;
    private static final int DEL_DIY_SUB_TITLE = 0X02;
    /**
     * Rows asked for per page; a page that comes back with fewer rows than this is taken as the
     * last one.
     */
    private static final int PAGE_ROWS = 10;

    private Context mContext;
    private View contentView;

    private RecyclerView rcv;
    private TwinklingRefreshLayout refresh;
    private LinearLayout ll_do_data;
    private FrameLayout fl_new_sub;
    private TextView tv_cancel;

    private String videoId, videoName;

    private PageLoadingView loadingView;

    private DubCustomSubRcvAdapter adapter;

    private OnStringClickListener clickListener;

    /**
     * 1-based page number sent with the next list request; refresh and reload reset it to 1, and
     * load-more raises it before sending.
     */
    private int page = 1;

    /**
     * True while a load-more request is pending, so that a failed request can take back the page
     * increment.
     */
    private boolean loadingMore = false;

    public DubSubTitleSelectPopupWind(Context context, String video_id, String videoName) {
        super(context);
        this.mContext = context;
        this.videoId = video_id;
        this.videoName = videoName;
        init();
        // Starts the first load as soon as the popup is built; the loading view added in initView
        // covers the sheet until a reply arrives.
        sendRequest();
    }

    /**
     * 点击监听器
     */
    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Changes the id sent by later list requests and the id given to the built-in row on the next
     * page 1 reply; it does not reload by itself.
     */
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwind_dub_select_sub, null);
        initView(contentView);
        setListener();

        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Fills the screen below the status bar, minus a 44 dp strip: a 1920 px display with a 72
        // px status bar, where dip2px gives 132 px, yields a 1716 px sheet.
        this.setHeight(DensityUtil.getDisplayHeight(mContext) - DensityUtil.getStatusBarHeight(mContext) - DensityUtil.dip2px(mContext, 44f));
        this.setFocusable(true);
        this.setAnimationStyle(R.style.popupstyle_bottom);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Undoes the dimming set in show, and drops the loading view if the sheet closes before
        // the first reply.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(mContext, 1.0f);
                stopPageLoading();
            }
        });
    }

    private void initView(View contentView) {
        rcv = contentView.findViewById(R.id.rcv);
        refresh = contentView.findViewById(R.id.refresh);
        ll_do_data = contentView.findViewById(R.id.ll_do_data);
        fl_new_sub = contentView.findViewById(R.id.fl_new_sub);
        tv_cancel = contentView.findViewById(R.id.tv_cancel);
        // The loading view is added over the list in code, not from the layout, so that
        // stopPageLoading can remove it and set it to null once loading ends.
        loadingView = new PageLoadingView(mContext);
        loadingView.startLoading();
        FrameLayout fl_parent = contentView.findViewById(R.id.fl_parent);
        fl_parent.addView(loadingView);
        refresh.setFloatRefresh(true);
        refresh.setOverScrollTopShow(false);
    }

    private void setListener() {
        fl_new_sub.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        // Refresh restarts from page 1 and its reply replaces the list; load-more asks for the
        // next page and its reply is appended.
        refresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                page = 1;
                loadingMore = false;
                sendRequest();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                page++;
                loadingMore = true;
                sendRequest();
            }
        });
        // The reload button asks for the first page again; it is only reachable while loadingView
        // is still attached.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                page = 1;
                sendRequest();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_new_sub:
                if (clickListener != null) {
                    dismiss();
                    // Passes an empty string; item clicks with an empty id are dropped before
                    // reaching the listener, so an empty string only comes from this button. With
                    // no listener set, nothing happens and the sheet stays open.
                    clickListener.onClick("");
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    /**
     * Dims the host window to 70% and pins the sheet to the bottom of the anchor's window.
     */
    public void show(View anchor) {
        PopUpWindowUtil.setBackgroundAlpha(mContext, 0.7f);
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**************************************** 网络请求 ***********************************************/

    /**
     * 选择字幕请求
     */
    private void sendRequest() {
        try {
            ApiParams selectParams = new ApiParams();
            selectParams.put("token", SettingUtil.getUserToken());
            selectParams.put("currentTime", GlobalUtil.getCurrentTime());
            selectParams.put("videoId", videoId);
            selectParams.putPaging("pageno", page);
            selectParams.putPaging("pagerows", PAGE_ROWS);

            // The reply reaches the handler with what set to SELECT_INFOS.
            HttpUtil.sendPostEncode(selectParams.build(), "https://api.service.example/api/app/v1/vshowRim/selectDiySubTitleInfos", handler, SELECT_INFOS, true, GeneralUtils.getTagByContext(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除自定义字幕请求
     *
     * @param infoId 自定义字幕id
     */
    private void sendDeleteRequest(String infoId, int position) {
        ToastUtil.showToast("后台正在请求删除...");
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.put("infoId", infoId);

            // The row position travels with the request, and the handler reads it back from
            // msg.arg1 to know which row to remove.
            HttpUtil.sendPostEncode(apiParams.build(), "https://api.service.example/api/app/v1/vshowRim/delDiySubTitle", handler, DEL_DIY_SUB_TITLE, position, GeneralUtils.getTagByContext(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with no Looper argument, so replies are handled on the thread that built the popup.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both the refresh and the load-more spinners stop on every reply, whatever its kind.
            if (refresh != null) {
                refresh.finishRefreshing();
                refresh.finishLoadmore();
            }

            // Failures go to NetRequestFailManager with the current loadingView, which is null once
            // the first load has finished.
            switch (msg.what) {
                case GlobalUtil.REQUEST_CODE_ERROR:
                    // Only a failed load-more rolls back the page: page 3 failing returns page to
                    // 2, so the next load-more asks for 3 again.
                    if (loadingMore) {
                        loadingMore = false;
                        page--;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case SELECT_INFOS:
                    loadingMore = false;
                    setData(msg.obj.toString());
                    break;
                case DEL_DIY_SUB_TITLE:
                    setDeleteResult(msg.obj.toString(), msg.arg1);
                    break;
            }
        }
    };

    /**************************************** 回调 ***************************************************/

    /**
     * 选择字幕结果
     *
     * @param result 返回的结果
     */
    private void setData(String result) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList();
            if (refresh != null) {
                // For example, 10 rows back keeps load-more on, while 7 rows turns it off; a null
                // list also turns it off.
                boolean has_more = list != null && list.size() >= PAGE_ROWS;
                refresh.setEnableLoadmore(has_more);
                refresh.setAutoLoadMore(has_more);
            }
            // Page 1 replaces the whole list and gets the built-in first row; later pages only
            // append what came back.
            if (page == 1) {
                if (list != null && !list.isEmpty()) {
                    if (adapter == null) {
                        // addOneData inserts the built-in row at index 0 of the reply list itself
                        // before the adapter receives it.
                        adapter = new DubCustomSubRcvAdapter(mContext, addOneData(list));
                        adapter.setDeleteClickListener(new OnStringIntClickListener() {
                            @Override
                            public void onClick(String id, int pos) {//点击删除自定义字幕
                                showDeleteDialog(id, pos);
                            }
                        });
                        adapter.setItemClickListener(new OnStringClickListener() {
                            @Override
                            public void onClick(String id) {//选择字幕
                                // Rows with an empty id are ignored; other rows ask for
                                // confirmation before the selection is reported.
                                if (!TextUtils.isEmpty(id)) {
                                    showDialog(id);
                                }
                            }
                        });
                        rcv.setHasFixedSize(true);
                        rcv.setLayoutManager(new LinearLayoutManager(mContext));
                        rcv.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(mContext, 14f), true, true));
                        rcv.setAdapter(adapter);
                    } else {
                        // Later page 1 replies, from refresh or reload, swap the data in the
                        // existing adapter, so the recycler setup above runs only once.
                        adapter.setmData(addOneData(list));
                    }
                    ll_do_data.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                } else {
                    // An empty or null first page shows the empty state and hides the list, with
                    // no built-in row added.
                    ll_do_data.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.GONE);
                }
            } else {
                // Appended pages skip the built-in row, so it appears once, at the top. If no
                // adapter exists yet because the first page was empty, the page is dropped.
                if (adapter != null) {
                    adapter.addAll(list);
                }
            }
        } else {
            ToastUtil.showToast(R.string.data_load_error);
        }

        // Runs after every list reply, good or bad, so the loading view goes away after the first
        // answer and later failures get a null view.
        stopPageLoading();
    }

    /**
     * 删除自定义字幕结果
     *
     * @param result 返回的结果
     */
    private void setDeleteResult(String result, int positon) {
        ApiParams apiParams = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            // The row is removed only on success. The listener then gets videoId, the same id the
            // built-in row carries.
            if (adapter != null) {
                adapter.remove(positon);
                if (clickListener != null) {
                    clickListener.onClick(videoId);
                }
            }
            ToastUtil.showToast("自定义字幕删除成功!");
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // A permission error asks the user to log in, with the login popup anchored on the
            // list.
            new LoginPopupWindow(mContext).show(rcv);
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Builds the row for the video's own subtitles: no picture, user "official", the video name or
     * a default label, and videoId as its infoId, so choosing it returns videoId. The row goes in
     * at index 0 of the given list, which is changed and returned.
     */
    private List addOneData(List list) {
        Map map = new HashMap<>();
        map.put("headPicture", "");
        map.put("userName", "official");
        map.put("subTitleName", videoName == null ? "默认" : videoName);
        map.put("infoId", videoId);
        list.add(0, map);
        return list;
    }

    /**
     * 删除自定义字幕弹窗
     */
    private void showDeleteDialog(String id, int position) {
        // Rows with an empty id cannot be deleted, so no dialog is shown for them.
        if (TextUtils.isEmpty(id)) return;
        GeneralUtils.showToastDialog(mContext, "操作提示", "确定删除当前自定义字幕?", "取消", "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendDeleteRequest(id, position);
                    }
                });
    }

    /**
     * Stops and detaches the loading view once and then sets it to null, so later calls do
     * nothing.
     */
    private void stopPageLoading() {
        if (loadingView != null) {
            if (contentView == null) {
                return;
            }
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout fl_parent = contentView.findViewById(R.id.fl_parent);
            fl_parent.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * 选择字幕的提示
     *
     * @param infoId 字幕id
     */
    private void showDialog(String infoId) {
        LogUtil.i("点击infoId:" + infoId);
        GeneralUtils.showToastDialog(mContext, "", "当前配音正在进行中，选择字幕将会重新加载，确定放弃当前配音？", "取消", "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (clickListener != null) {
                            dismiss();
                            // The sheet is dismissed before the listener runs, and only when a
                            // listener is set.
                            clickListener.onClick(infoId);//选择字幕ID
                        }
                    }
                });
    }
}
