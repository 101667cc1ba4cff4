/*
 * Shows a full-screen popup that lists the current user's dubs page by page, so that one can be
 * chosen for sharing. The constructor registers the popup on EventBus and requests the first page.
 * Responses come back through the Handler, which routes them to setData for the dub list or to
 * setSelectData for the filter types. Tapping a dub dismisses the popup and passes a DubShareInfo
 * to the listener, or opens the share screen if no listener is set. A second bottom popup offers
 * type and order filters, which return as DubSelectShareEvent messages, reset paging and reload
 * the list.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lzy.imagepicker.view.GridSpacingItemDecoration;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.DubSelectShareEvent;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.base.listener.OnStringIntClickListener;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.activity.ShareToMakeMoneyActivity;
import com.melnelix.peiyinkuang.show.adapter.DubSelectRcvAdapter;
import com.melnelix.peiyinkuang.show.adapter.OtherUserDubRcvAdapter;
import com.melnelix.peiyinkuang.show.model.DubShareInfo;
import com.melnelix.peiyinkuang.utils.CacheUtils;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分享页配音选择弹窗
 */
public class DubShareSelectPopupWind extends PopupWindow implements View.OnClickListener {
    /**
     * Message codes that the Handler switches on: one for a dub-list response and one for a
     * dub-type response.
     */
    private static final int SEARCH_USER_DUB_LIST = 0x1;
    private static final int SELECT_DUB_TYPE_LIST = 0x9;
    private OnItemSelectListener selectListener;
    /**
     * Used both as the page size sent to the server and as the threshold for a full page: a
     * response shorter than this turns load-more off.
     */
    private static final int PAGE_ROWS = 15;
    /**
     * Anchor for the filter popup, held weakly so the popup does not keep the anchor view alive.
     */
    private WeakReference<View> mAnchorRoot;
    private RecyclerView rcv;
    private TwinklingRefreshLayout refresh;
    private LinearLayout ll_do_data;
    private TextView tv_dub_select;
    private TextView tv_cancel;
    private OtherUserDubRcvAdapter adapter;
    /**
     * Page numbers start at 1; a refresh, a reload or a filter change sets it back to 1, and
     * load-more increments it before requesting.
     */
    private int page = 1;
    /**
     * Filter state sent with every list request; an empty typeId means no type restriction.
     */
    private int selectType = 0;
    private int selectOrder = 0;
    private String typeId = "";
    private View contentView;
    private Context mContext;
    private PageLoadingView loadingView;
    private PopupWindow selectPopupWindow;

    /**
     * Runs network results on the thread that owns this Handler and stops both refresh indicators
     * before handling any result, success or error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refresh != null) {
                refresh.finishRefreshing();
                refresh.finishLoadmore();
            }
            switch (msg.what) {
                case GlobalUtil.REQUEST_CODE_ERROR:
                    // Undoes the increment from onLoadMore, so a failed load-more retries the same
                    // page; page 1 is never decremented.
                    if (page > 1) {
                        page--;
                    }
                    new NetRequestFailManager(loadingView, msg.arg1);
                    break;
                case SEARCH_USER_DUB_LIST:
                    setData(msg.obj.toString());
                    break;
                case SELECT_DUB_TYPE_LIST:
                    setSelectData(msg.obj.toString());
                    break;
            }
        }
    };
    private ImageView iv_back;
    private View v_bg;
    /**
     * Parses a dub-list response; page 1 replaces the list or shows the empty view, and later
     * pages append to the adapter.
     */
    private void setData(String result) {
        ApiParams data = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(data.getCode())) {
            List dubList = data.getList();
            if (refresh != null) {
                // With PAGE_ROWS 15, a page of 15 rows keeps load-more on, while 7 rows or a null
                // list turns it off as the last page.
                boolean cannotLoadMore = dubList == null || dubList.size() < PAGE_ROWS;
                refresh.setEnableLoadmore(!cannotLoadMore);
                refresh.setAutoLoadMore(!cannotLoadMore);
            }
            if (page == 1) {
                if (dubList != null && !dubList.isEmpty()) {
                    // The adapter, the item click handler and the decoration are set up on the
                    // first non-empty first page only; later first pages just swap the data, so
                    // the decoration is not added twice.
                    if (adapter == null) {
                        adapter = new OtherUserDubRcvAdapter(mContext, dubList);
                        //点击选中配音
                        adapter.setItemClickListener(new OnIntClickListener() {
                            @Override
                            public void onClick(int position) {
                                // The map at the tapped position supplies the share fields; a
                                // missing key becomes an empty string instead of "null".
                                Map<String, Object> userDubMap = adapter.getData().get(position);
                                //选中第position条配音，关闭弹窗
                                if (userDubMap != null) {
                                    // Dismissing first also runs the dismiss listener, which
                                    // restores the background and unregisters from EventBus before
                                    // the selection is passed on.
                                    dismiss();
                                    //视频封面
                                    String video_img_path = userDubMap.get("coverFile") == null ? "" : userDubMap.get("coverFile").toString();
                                    //配音名称
                                    String videoName = userDubMap.get("videoName") == null ? "" : userDubMap.get("videoName").toString();
                                    //配音ID
                                    String dubId = userDubMap.get("dubId") == null ? "" : userDubMap.get("dubId").toString();
                                    //配音文件地址
                                    String filePath = userDubMap.get("filePath") == null ? "" : userDubMap.get("filePath").toString();
                                    DubShareInfo dubInfo = new DubShareInfo(dubId, videoName, filePath, video_img_path);

                                    if(selectListener != null){
                                        selectListener.onSelect(dubInfo);
                                    }else{
                                        //未设置监听时打开分享页
                                        ShareToMakeMoneyActivity.start(mContext, dubInfo);
                                    }
                                } else {
                                    ToastUtil.showToast("数据找不到!");
                                }
                            }
                        });
                        rcv.setHasFixedSize(true);
                        rcv.setLayoutManager(new LinearLayoutManager(mContext));
                        rcv.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(mContext, 8), true, false));
                        rcv.setAdapter(adapter);
                    } else {
                        // Refresh or a filter change on page 1 replaces the data rather than
                        // appending to it.
                        adapter.setmData(dubList);
                    }
                    ll_do_data.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                } else {
                    ll_do_data.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.GONE);
                }
            } else {
                if (adapter != null) {
                    // A later page with no adapter yet is ignored, because the adapter is only
                    // created from a non-empty first page.
                    adapter.addAll(dubList);
                }
            }
        } else {
            ToastUtil.showToast(R.string.data_load_error);
        }
        // Runs after success and failure alike, so the first response of any kind removes the
        // loading overlay.
        stopPageLoading();
    }

    /**
     * Registers on EventBus before any request, so filter events can arrive while the popup
     * exists; the matching unregister is in the dismiss listener.
     */
    public DubShareSelectPopupWind(Context context, View anchor) {
        super(context);
        EventBus.getDefault().register(this);
        this.mContext = context;
        this.mAnchorRoot = new WeakReference<>(anchor);
        init();
        sendSearchUserDubList();
    }

    public void setSelectListener(OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Builds the popup window; if no inflater is available it returns early, leaving the views and
     * listeners unset.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        contentView = inflater.inflate(R.layout.popupwind_dub_select_share, null);
        // Views must be bound before setListener, which attaches handlers to them and to the
        // loading view created here.
        initView(contentView);
        setListener();
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupstyle_bottom);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Undoes the 0.7 dimming from show, removes any remaining loading overlay and stops
        // receiving filter events.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                PopUpWindowUtil.setBackgroundAlpha(mContext, 1f);
                stopPageLoading();
                EventBus.getDefault().unregister(DubShareSelectPopupWind.this);
            }
        });
    }

    /**
     * Adds a loading overlay on top of the content; it stays until the first list response reaches
     * stopPageLoading.
     */
    private void initView(View view) {
        rcv = view.findViewById(R.id.rcv);
        refresh = view.findViewById(R.id.refresh);
        ll_do_data = view.findViewById(R.id.ll_do_data);
        iv_back = view.findViewById(R.id.iv_back);
        tv_dub_select = view.findViewById(R.id.tv_dub_select);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        v_bg = view.findViewById(R.id.v_bg);
        loadingView = new PageLoadingView(mContext);
        loadingView.startLoading();
        FrameLayout rootView = view.findViewById(R.id.fl_parent);
        rootView.addView(loadingView);
        refresh.setFloatRefresh(true);
        refresh.setOverScrollTopShow(false);
    }

    private void setListener() {
        tv_dub_select.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        // Pull to refresh starts again at page 1; load-more asks for the next page with the
        // current filters.
        refresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                page = 1;
                sendSearchUserDubList();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                page++;
                sendSearchUserDubList();
            }
        });
        // Retrying from the loading view restarts at the first page.
        loadingView.setOnReLoadClickListener(new PageLoadingView.OnReLoadClickListener() {
            @Override
            public void click() {
                page = 1;
                sendSearchUserDubList();
            }
        });
    }

    /**
     * The first tap fetches dub types, and the filter popup is built only when that response
     * arrives; later taps reuse the built popup.
     */
    private void setSelectView() {
        if (selectPopupWindow == null) {
            sendRequest();
        } else {
            selectPopupWindow.showAtLocation(mAnchorRoot.get(), Gravity.BOTTOM, 0, 0);
            // v_bg is shown while the filter popup is open and hidden again by its dismiss
            // listener.
            v_bg.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_dub_select:
                setSelectView();
                break;
        }
    }

    /**
     * Dims the host background to 0.7 alpha before showing at the bottom; the dismiss listener
     * sets it back to 1.
     */
    public void show(View v) {
        PopUpWindowUtil.setBackgroundAlpha(mContext, 0.7f);
        this.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    private void sendRequest() {
        ApiRequests.loadDubTypes(handler, SELECT_DUB_TYPE_LIST);
    }


    /**
     * Sends one list request built from the current page and filter fields and delivers the result
     * as SEARCH_USER_DUB_LIST; any exception during the build is only printed, so no request is
     * sent.
     */
    private void sendSearchUserDubList() {
        try {
            UserInfo user = SettingUtil.getUserInfo(MyApplication.getAppContext());
            ApiParams apiParams = new ApiParams();
            apiParams.addParam("userId", user.getUserId());
            apiParams.addParam("type", selectType);
            apiParams.addParam("typeId", typeId);
            apiParams.addParam("order", selectOrder);
            apiParams.addParam("token", user.getUserToken());
            // Page number and page size go in as paging parameters, apart from the filter
            // parameters.
            apiParams.addPageParam("pageno", page);
            apiParams.addPageParam("pagerows", PAGE_ROWS);
            String requestString = apiParams.buildParams();
            String url = "https://api.app.example/api/app/v1/vshow/userDubList";
            HttpUtil.sendPostEncodeAndResultDecode(requestString, url,
                    handler, SEARCH_USER_DUB_LIST, true, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the dub-type response: stores the raw result and, when the list is non-empty, opens
     * the filter popup.
     */
    private void setSelectData(String result) {
        ApiParams data = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(data.getCode())) {
            // The raw response is cached under the MD5 of the endpoint address only when no entry
            // exists, so a cached copy is not overwritten before it expires.
            if (TextUtils.isEmpty(CacheUtils.getInstance().getString(MD5Util.MD5("https://api.app.example/api/app/v1/vshow/selectDubTypeList")))) {
                CacheUtils.getInstance().put(MD5Util.MD5("https://api.app.example/api/app/v1/vshow/selectDubTypeList"),
                        result, 60 * 60 * 24);//缓存24小时
            }
            List dubTypes = data.getList();
            if (dubTypes != null && !dubTypes.isEmpty()) {
                // Puts an entry named "全部" (all) with an empty typeId at index 0, ahead of the
                // server types.
                Map<String, Object> dubType = new HashMap<>();
                dubType.put("typeId", "");
                dubType.put("typeName", "全部");
                dubTypes.add(0, dubType);
                initSelectPopupWind(dubTypes);
            }
        } else {
            ToastUtil.showToast(R.string.data_load_error);
        }
    }

    /**
     * If the filter popup already exists it is shown again; otherwise it is built, wired and
     * shown.
     */
    private void initSelectPopupWind(List dubType) {
        if (selectPopupWindow != null) {
            selectPopupWindow.showAtLocation(mAnchorRoot.get(), Gravity.BOTTOM, 0, 0);
            v_bg.setVisibility(View.VISIBLE);
        } else {
            View selectView = View.inflate(mContext, R.layout.popupwind_dub_select, null);
            selectPopupWindow = new PopupWindow(selectView,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

            RecyclerView rcv_tag = selectView.findViewById(R.id.rcv_tag);
            RecyclerView rcv_order = selectView.findViewById(R.id.rcv_order);

            // Both visible grids use three columns, matching the span count of their spacing
            // decorations.
            GridLayoutManager tagManager = new GridLayoutManager(mContext,3);
            tagManager.setRecycleChildrenOnDetach(true);
            tagManager.setAutoMeasureEnabled(true);
            tagManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

            GridLayoutManager manager2 = new GridLayoutManager(mContext, 3);
            manager2.setRecycleChildrenOnDetach(true);
            manager2.setAutoMeasureEnabled(true);
            manager2.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

            GridLayoutManager orderManager = new GridLayoutManager(mContext, 3);
            orderManager.setRecycleChildrenOnDetach(true);
            orderManager.setAutoMeasureEnabled(true);
            orderManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
            rcv_tag.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dip2px(mContext, 19), true, false));
            rcv_order.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dip2px(mContext, 19), true, false));
            rcv_tag.setLayoutManager(tagManager);
            rcv_order.setLayoutManager(orderManager);

            //配音分类
            String[] typeNames = mContext.getResources().getStringArray(R.array.dub_type2);
            List<Map<String, Object>> types = new ArrayList<>();
            // Each type entry gets its array index as a string typeId; only indexes 1, 2 and 3 get
            // an icon.
            for (int i = 0; i < typeNames.length; i++) {
                Map<String, Object> typeMap = new HashMap<>();
                typeMap.put("typeName", typeNames[i]);
                typeMap.put("typeId", String.valueOf(i));
                if (i == 1) {
                    typeMap.put("icon", R.mipmap.icon_dub_hot_arange);
                } else if (i == 2) {
                    typeMap.put("icon", R.mipmap.icon_dub_combine_small);
                } else if (i == 3) {
                    typeMap.put("icon", R.mipmap.icon_dub_top_blue);
                }
                types.add(typeMap);
            }
            DubSelectRcvAdapter tagAdapter = new DubSelectRcvAdapter(mContext, types);
            tagAdapter.setItemClickListener(new OnStringIntClickListener() {
                @Override
                public void onClick(String id, int position) {
                    // Posts a filter event that onDubSelectShareEvent receives on the main thread;
                    // the tapped position becomes selectType.
                    EventBus.getDefault().post(new DubSelectShareEvent(SettingUtil.getUserId(), id, position,0,3));
                    selectPopupWindow.dismiss();
                }
            });
            //排序方式
            String[] orderNames = mContext.getResources().getStringArray(R.array.dub_order);
            List<Map<String, Object>> list = new ArrayList<>();
            // Order entries use their array index as typeId and have no icons.
            for (int i = 0; i < orderNames.length; i++) {
                Map<String, Object> typeMap = new HashMap<>();
                typeMap.put("typeName", orderNames[i]);
                typeMap.put("typeId", String.valueOf(i));
                list.add(typeMap);
            }
            DubSelectRcvAdapter orderAdapter = new DubSelectRcvAdapter(mContext, list);
            orderAdapter.setItemClickListener(new OnStringIntClickListener() {
                @Override
                public void onClick(String id, int position) {
                    // Same event route as the type grid, but handled as an order change, so the
                    // position becomes selectOrder.
                    EventBus.getDefault().post(new DubSelectShareEvent(SettingUtil.getUserId(), id, position,2,3));
                    selectPopupWindow.dismiss();
                }
            });

            rcv_tag.setAdapter(tagAdapter);
            rcv_order.setAdapter(orderAdapter);

            selectView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPopupWindow.dismiss();
                }
            });
            selectPopupWindow.setAnimationStyle(R.style.popupstyle_bottom);
            selectPopupWindow.setFocusable(true);
            selectPopupWindow.setFocusable(true);
            // Sets a background drawable on the filter popup.
            selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            selectPopupWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    v_bg.setVisibility(View.GONE);
                }
            });
            //在显示窗口的父控件底部显示
            selectPopupWindow.showAtLocation(mAnchorRoot.get(), Gravity.BOTTOM, 0, 0);
            v_bg.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Removes the loading overlay once and then nulls the field, so later calls, from setData or
     * the dismiss listener, do nothing.
     */
    private void stopPageLoading() {
        if (loadingView != null && contentView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            FrameLayout rootView = contentView.findViewById(R.id.fl_parent);
            rootView.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Handles only events of type 3; event types 0, 1 and 2 update selectType, typeId or
     * selectOrder, and each restarts at page 1 and reloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDubSelectShareEvent(DubSelectShareEvent event) {
        if(event.getType() == 3){
            if (event.getEventType() == 0) {
                // Position comes from the tapped grid cell; choosing the third type entry
                // (position 2) sets selectType to 2.
                selectType = event.getPosition();
                page = 1;
                sendSearchUserDubList();
            }else if(event.getEventType() == 1){
                typeId = event.getTypeId();
                page = 1;
                sendSearchUserDubList();
            }else if(event.getEventType() == 2){
                selectOrder = event.getPosition();
                page = 1;
                sendSearchUserDubList();
            }
            // Scrolls to the top for any type-3 event, because the reloaded first page replaces
            // the list.
            rcv.scrollToPosition(0);
        }
    }

    /**
     * Callback that receives the chosen dub's id, name, file path and cover; when it is set, it is
     * used instead of opening the share screen.
     */
    public interface OnItemSelectListener{
        void onSelect(DubShareInfo shareInfo);
    }
}
