/*
 * Lets the user pick one of their owned portrait pendants from a three-column grid, preview it
 * over their avatar and save it as the worn pendant. loadPendants sends paged requests of 20 rows,
 * answered on what 1. The first page builds the adapter with the currently worn pendant moved to
 * the front, and only load-more is wired, so paging only moves forward. Item clicks and the
 * no-pendant button change the preview and can set changed; the save button needs changed plus a
 * confirmation before savePendant posts the selection, answered on what 2. A successful save
 * writes the new path to stored user info and updates hasPendant, so later clears compare against
 * the saved state.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.personalCenter.adapter.PortraitPendantShopRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyPortraitPendantActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by any item click and by clearing a pendant that was worn; reset only by a successful
     * save. While it is false the save button only shows a toast.
     */
    private boolean changed;
    private RelativeLayout backLayout;
    private TextView exchangeEntry;
    private PortraitPendantImageView portraitView;
    private TextView savePendantView;
    private TextView noUsedPendantView;
    private RecyclerView shopRecycler;
    private TwinklingRefreshLayout refreshLayout;
    private PageLoadingView loadingView;
    private FrameLayout parentLayout;

    private PortraitPendantShopRcvAdapter shopAdapter;

    /**
     * Taken from stored user info at startup and updated after each save. An empty faceSurround
     * leaves it false, so "no pendant" does not count as a change.
     */
    private boolean hasPendant;
    /**
     * Snapshot of the selection taken in savePendant, so handleSaveResponse stores the same path
     * that was sent; both are empty when nothing is selected.
     */
    private String decorateId;
    private String decoratePropPath;

    private View statusBarView;

    /**
     * what 1 carries list responses and 2 save responses. 0 and -1 are failures, handled the same
     * whichever request failed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //加载失败
                    ToastUtil.showToast(R.string.network_error);
                    break;
                case 1:
                    // Only the list (1) and failure (-1) branches call refreshLayout.finishRefreshing(). Save
                    // responses leave the refresh layout untouched.
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    hideLoading();
                    handlePendantsResponse(msg.obj.toString());
                    break;
                case 2:
                    handleSaveResponse(msg.obj.toString());
                    break;
                case -1:
                    new NetRequestFailManager(loadingView, msg.arg1);
                    // Rolls back a load-more increment so the same page is requested next time.
                    if (pageNo > 1) {
                        pageNo -= 1;
                    }
                    if (refreshLayout != null) {
                        refreshLayout.finishRefreshing();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private int pageNo = 1;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MyPortraitPendantActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made translucent, and statusBarView is later sized to the status-bar
        // height to fill the space behind it.
        StatusBarUtil.setTranslucentStatus(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_portrait_pendant);

        initViews();
        initListeners();
        loadPendants();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.v_state);
        backLayout = findViewById(R.id.backRl);
        exchangeEntry = findViewById(R.id.tv_todo);
        portraitView = findViewById(R.id.ppv_head);
        shopRecycler = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        parentLayout = findViewById(R.id.fl_parent);

        portraitView.getIvHeadPic().setBorderWidthDP(2);
        portraitView.getIvHeadPic().setBorderColor(Color.WHITE);

        int statusBarHeight = DensityUtil.getStatusBarHeight(this);
        LayoutUtils.setLayoutHeight(statusBarView, statusBarHeight);

        //状态栏
        statusBarView.setVisibility(View.VISIBLE);

        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);

        noUsedPendantView = findViewById(R.id.tv_no_used_pendant);
        savePendantView = findViewById(R.id.tv_save_pendant);

        UserInfo userInfo = SettingUtil.getUserInfo(this);
        // Stored picture paths are joined to the media host before loading.
        GlobalUtil.imageLoad(portraitView.getIvHeadPic(), "https://media.service.example" + userInfo.getHeadPicture());
        GlobalUtil.imageLoadNoDefault(portraitView.getIvPortraitPendant(), "https://media.service.example" + userInfo.getFaceSurround());
        hasPendant = !TextUtils.isEmpty(userInfo.getFaceSurround());
    }

    private void initListeners() {
        backLayout.setOnClickListener(this);
        exchangeEntry.setOnClickListener(this);
        noUsedPendantView.setOnClickListener(this);
        savePendantView.setOnClickListener(this);

        // Only onLoadMore is overridden, so pageNo is never reset to 1 anywhere in this activity.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                pageNo += 1;
                loadPendants();
            }
        });
    }

    private void loadPendants() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            apiParams.putPageParam("pageno", pageNo);
            apiParams.putPageParam("pagerows", 20);
            HttpUtil.sendPostEncode(apiParams.buildParams(),
                    "https://api.service.example/api/app/v1/prop/decorate/selectUserFaceSurround",
                    handler, 1, true, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void savePendant() {
        // Reads the grid selection; a missing decorateId or decoratePropPath becomes an empty
        // string. With no selection, for example after the no-pendant button set position -1, both
        // are empty.
        if (shopAdapter != null && shopAdapter.getSelectedItem() != null) {
            Map item = shopAdapter.getSelectedItem();
            decorateId = item.get("decorateId") == null ? "" : item.get("decorateId").toString();
            decoratePropPath = item.get("decoratePropPath") == null ? "" : item.get("decoratePropPath").toString();
        } else {
            decorateId = "";
            decoratePropPath = "";
        }
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            //未选中挂件时不传 decorateId
            if (!TextUtils.isEmpty(decorateId)) {
                apiParams.put("decorateId", decorateId);
            }
            // Answered on what 2, so the list handling and the refresh layout are not touched by a
            // save.
            HttpUtil.sendPostEncode(apiParams.buildParams(),
                    "https://api.service.example/api/app/v1/prop/decorate/useFaceSurround",
                    handler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backRl:
                finish();
                break;
            case R.id.tv_todo:
                MyPendantExchangeRecordActivity.start(this);
                break;
            case R.id.tv_no_used_pendant:
                // Clears the grid selection and the preview. changed is set only when a pendant
                // was saved, so a user who never wore one gets the unchanged toast on save; a
                // pendant clicked earlier still leaves changed true.
                if (shopAdapter != null) {
                    shopAdapter.setSelectedPosition(-1);
                }
                portraitView.getIvPortraitPendant().setImageDrawable(null);
                if (hasPendant) {
                    changed = true;
                }
                break;
            case R.id.tv_save_pendant:
                // Blocks a save request when nothing differs from the saved state.
                if (!changed) {
                    ToastUtil.showToast("未改变!");
                    return;
                }
                // The save runs only through confirmSave, the listener handed to the dialog, which
                // dismisses the dialog first.
                GeneralUtils.showToastDialog(this, "操作提示", "是否保存并更新头像？"
                        , "取消", "确定", (dialog, which) -> confirmSave(dialog, which));
                break;
            default:
                break;
        }
    }


    private void confirmSave(DialogInterface dialog, int which) {
        dialog.dismiss();
        savePendant();
    }

    private void handlePendantsResponse(String json) {
        ApiParams apiParams = new ApiParams(json);
        // Any non-success status rolls back a load-more page, including a rejected token.
        if (!ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus()) && pageNo > 1) {
            pageNo -= 1;
        }
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            List list = apiParams.getList();
            int size = list == null ? 0 : list.size();
            if (pageNo == 1) {
                if (shopAdapter == null) {
                    //第一条为佩戴过的,放在第一
                    int selectedPosition = -1;
                    // Finds the first item whose useIden is "0" (a missing useIden counts as "1"),
                    // swaps it to index 0 and selects it. For example, [A:1, B:0, C:0] becomes [B,
                    // A, C] with position 0 selected and C left unselected. This runs only when
                    // the adapter is first built.
                    if (list != null && !list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            Map item = (Map) list.get(i);
                            if ("0".equals(item.get("useIden") == null ? "1" : item.get("useIden").toString())) {
                                if (i != 0) {
                                    Collections.swap(list, 0, i);
                                }
                                selectedPosition = 0;
                                break;
                            }
                        }
                    }

                    shopAdapter = new PortraitPendantShopRcvAdapter(this, list);
                    shopAdapter.setShowExpireTime(true);
                    shopAdapter.setEmptyView(true);
                    shopAdapter.showBottomView(true);
                    // Item clicks report the pendant path and position; previewPendant treats
                    // position -1 as no pendant.
                    shopAdapter.setItemClickListener((path, position) -> previewPendant(path, position));
                    shopRecycler.setHasFixedSize(true);

                    shopAdapter.setSelectedPosition(selectedPosition);
                    // Three columns: rows for which the adapter's isAllRow is true take the full
                    // span count of 3, and every other item takes one cell.
                    GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (shopAdapter.isAllRow(position)) {
                                return layoutManager.getSpanCount();
                            }
                            return 1;
                        }

                        @Override
                        public boolean isSpanIndexCacheEnabled() {
                            return true;
                        }
                    });
                    shopRecycler.setLayoutManager(layoutManager);
                    shopRecycler.setAdapter(shopAdapter);
                    // Scrolls only when a worn pendant was found, which after the swap is always
                    // position 0.
                    if (selectedPosition != -1) {
                        shopRecycler.scrollToPosition(selectedPosition);
                    }
                } else {
                    shopAdapter.setmData(list);
                }
            } else {
                if (shopAdapter != null) {
                    shopAdapter.addAll(list);
                }
            }
            // Load-more stays on only after a full page of 20 rows; a short or empty page ends
            // paging.
            refreshLayout.setEnableLoadmore(size >= 20);
            refreshLayout.setAutoLoadMore(size >= 20);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            // The token was rejected, so the login popup is shown anchored on the grid.
            new LoginPopupWindow(this).show(shopRecycler);
        } else {
            ToastUtil.showLongToast(apiParams.getMsg());
        }
    }

    /**
     * Sets changed on every click, even when the clicked pendant is the one already saved.
     * Position -1 blanks the preview; any other position loads the path under the media host.
     */
    private void previewPendant(String path, int position) {
        changed = true;
        if (position == -1) {
            portraitView.getIvPortraitPendant().setImageDrawable(null);
        } else {
            GlobalUtil.imageLoadWithNull(portraitView.getIvPortraitPendant(), "https://media.service.example" + path);
        }
    }

    /**
     * On success the sent path replaces faceSurround in the userInfo preferences, so a restart
     * reads the new value. SettingUtil.postUpdateInfoEvent(4, false) is then called. On any other
     * status changed stays true, so the user can save again.
     */
    private void handleSaveResponse(String json) {
        ApiParams apiParams = new ApiParams(json);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
            ToastUtil.showToast("保存成功!");
            changed = false;
            SPUtils.getInstance("userInfo").put("faceSurround", decoratePropPath);
            hasPendant = !TextUtils.isEmpty(decoratePropPath);
            SettingUtil.postUpdateInfoEvent(4, false);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
            new LoginPopupWindow(this).show(shopRecycler);
        } else {
            ToastUtil.showLongToast(apiParams.getMsg());
        }
    }

    /**
     * Removes the loading cover once; loadingView is null afterwards, so repeat calls do nothing.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Stops the loading animation if the activity closes before the first list response.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
    }
}
