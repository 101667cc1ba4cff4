/*
 * Runs a shop for portrait pendants, with a three-column grid of items under a preview of the
 * user's head picture and current pendant. onCreate requests page 1 of 20 items, and the handler
 * removes the loading view and passes each reply to onPendantsResponse. On the first load that
 * method moves the pendant in use to the front and preselects it. Tapping an item previews its
 * pendant and slides a buy bar in or out, and the buy button opens an exchange popup for the
 * selected item. A gift recipient returned through onActivityResult with request code 200 is
 * handed to that same popup after a confirmation dialog. The pendingHide runnable, posted on the
 * handler, ties the buy bar's exit animation to the moment it is hidden.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.personalCenter.adapter.PortraitPendantShopRcvAdapter;
import com.melnelix.peiyinkuang.show.model.FansOrFollowEntity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.NetRequestFailManager;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;
import com.melnelix.peiyinkuang.view.customView.PortraitPendantImageView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.view.popupWind.PortraitPendantExchangePopupWind;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * pageNo is shared by the load-more listener and the response parser, and the adapter is created
 * only by the first successful page-1 reply.
 */
@TypeMarker
public class PortraitPendantShopActivity extends BaseActivity implements View.OnClickListener {

    private View statusBarView;
    private RelativeLayout backLayout;
    private TextView todoText;
    private PortraitPendantImageView portraitView;
    private RecyclerView recyclerView;
    private PortraitPendantShopRcvAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    private FrameLayout parentLayout;
    private PageLoadingView loadingView;
    private FrameLayout buyLayout;
    private TextView buyText;
    /**
     * Holds the popup last opened from the buy button; onGiftConfirmed sends a gift only through
     * this instance, so nothing is sent before a popup has been opened.
     */
    private PortraitPendantExchangePopupWind exchangePopup;
    /**
     * Code -1 reports the failure code from arg1 and finishes load-more, and code 0 only shows a
     * toast. Code 1 removes the loading view before parsing, so error statuses clear it too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                //请求失败
                case -1:
                    new NetRequestFailManager(loadingView, message.arg1);
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    break;

                //网络错误
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
                //请求数据成功
                case 1:
                    if (refreshLayout != null) {
                        refreshLayout.finishLoadmore();
                    }
                    removeLoadingView();
                    onPendantsResponse(message.obj.toString());
                    break;
            }
        }
    };
    /**
     * Raised by each load-more; unlike the visitor screen, failures here do not lower it.
     */
    private int pageNo = 1;
    /**
     * Non-null only while the exit animation runs and the delayed hide is queued on handler.
     */
    private Runnable pendingHide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Translucent status is set before super.onCreate; statusBarView is later sized to the
        // status bar height so content starts below it.
        StatusBarUtil.setTranslucentStatus(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portrait_pendant_shop);
        initViews();
        setListeners();
        loadPendants();
    }

    private void initViews() {
        statusBarView = findViewById(R.id.v_state);
        backLayout = findViewById(R.id.backRl);
        todoText = findViewById(R.id.tv_todo);
        portraitView = findViewById(R.id.ppv_head);
        recyclerView = findViewById(R.id.rcv);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableOverScroll(true);
        // Load-more starts disabled, so onLoadMore below runs only once it is turned on;
        // over-scroll stays enabled.
        refreshLayout.setEnableLoadmore(false);
        parentLayout = findViewById(R.id.fl_parent);
        buyLayout = findViewById(R.id.fl_to_buy);
        buyText = findViewById(R.id.tv_to_buy);

        portraitView.getIvHeadPic().setBorderWidthDP(2);
        portraitView.getIvHeadPic().setBorderColor(Color.WHITE);
        int statusBarHeight = DensityUtil.getStatusBarHeight(this);
        LayoutUtils.setLayoutHeight(statusBarView, statusBarHeight);
        statusBarView.setVisibility(View.VISIBLE);

        //添加加载进度条
        loadingView = new PageLoadingView(this);
        loadingView.startLoading();
        parentLayout.addView(loadingView);

        // Reload re-requests the current pageNo.
        loadingView.setOnReLoadClickListener(() -> loadPendants());

        UserInfo userInfo = SettingUtil.getUserInfo(this);
        // User info holds relative image paths, which are joined to the media host.
        GlobalUtil.imageLoad(portraitView.getIvHeadPic(), "https://media.app.example" + userInfo.getHeadPicture());
        GlobalUtil.imageLoadNoDefault(portraitView.getIvPortraitPendant(), "https://media.app.example" + userInfo.getFaceSurround());
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
        todoText.setOnClickListener(this);
        buyText.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page is raised before the request, and the reply is appended because pageNo
                // is no longer 1.
                pageNo++;
                loadPendants();
            }
        });
    }

    private void loadPendants() {
        try {
            ApiParams params = new ApiParams();
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("token", SettingUtil.getUserToken());
            params.add("pageno", pageNo);
            params.add("pagerows", 20);
            HttpUtil.sendPostEncode(params.build(), "https://api.app.example/api/app/v1/prop/decorate/selectSellFaceSurround", handler, 1, true, getRequestTag());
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

            //查看已有挂件
            case R.id.tv_todo:
                MyPortraitPendantActivity.start(this);
                break;

            //兑换
            case R.id.tv_to_buy:
                // The selected item is a server map; the button does nothing unless its "prices"
                // value is a non-empty List.
                Map selectedMap = adapter.getSelectedItem();
                if (selectedMap == null) {
                    ToastUtil.showToast("请选择要兑换的挂件!");
                    break;
                }
                Object priceObj = selectedMap.get("prices");
                if (priceObj instanceof List) {
                    List priceData = (List) priceObj;
                    if (priceData.isEmpty()) {
                        break;
                    }
                    // Missing fields become empty strings, and "own" defaults to "1";
                    // clearOwnedFlag later writes "0" to the same map.
                    String decoratePropName = selectedMap.get("decoratePropName") == null ?
                            "" : selectedMap.get("decoratePropName").toString();
                    String decoratePropPath = selectedMap.get("decoratePropPath") == null ?
                            "" : selectedMap.get("decoratePropPath").toString();
                    String decorateId = selectedMap.get("decorateId") == null ?
                            "" : selectedMap.get("decorateId").toString();
                    String own = selectedMap.get("own") == null ? "1" : selectedMap.get("own").toString();
                    exchangePopup = new PortraitPendantExchangePopupWind(this, priceData, decorateId, decoratePropName, decoratePropPath, own);
                    // When the popup's listener fires, the selected item is marked with own "0" so
                    // a reopened popup sees the new value.
                    exchangePopup.setListener((position) -> {
                        //将兑换好的挂件显示为已有
                        clearOwnedFlag(position);
                    });
                    exchangePopup.show(v);
                }
                break;
        }
    }

    private void clearOwnedFlag(int position) {
        // The position argument is ignored; the currently selected map is changed in place and the
        // adapter is not notified here.
        Map<String, Object> map = adapter.getSelectedItem();
        if (map != null) {
            map.put("own", "0");
        }
    }

    private void onPendantsResponse(String response) {
        ApiParams params = new ApiParams(response);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> pendants = params.getList();
            // On the first page-1 reply the list is scanned for the first item whose useIden is
            // "0", and that item is swapped to the front and selected. For [A, B, C] with C in use
            // the list becomes [C, B, A] and selectedPosition is 0; A moves to the end because
            // this is a swap, not a move.
            if (pageNo == 1) {
                if (adapter == null) {
                    int selectedPosition = -1;
                    if (pendants != null && !pendants.isEmpty()) {
                        for (int i = 0; i < pendants.size(); i++) {
                            Map<String, Object> map = pendants.get(i);
                            // A missing useIden counts as "1", so the item is not treated as in
                            // use.
                            String useIden = map.get("useIden") == null ? "1" : map.get("useIden").toString();
                            if ("0".equals(useIden)) {
                                //已使用的挂件会被放到第一个位置
                                selectedPosition = 0;
                                //将已使用的挂件移到集合的第一个位置去
                                if (i != 0) {
                                    Collections.swap(pendants, 0, i);
                                }
                                break;
                            }
                        }
                    }
                    adapter = new PortraitPendantShopRcvAdapter(this, pendants);
                    adapter.showBottomView(true);
                    adapter.setItemClickListener((portraitPendantPath, position) -> {
                        //展示所点击的头像挂件
                        showPendantImage(portraitPendantPath, position);
                    });
                    recyclerView.setHasFixedSize(true);
                    adapter.setSelectedPosition(selectedPosition);
                    final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
                    // Items the adapter reports as full-row items span all 3 columns, while every
                    // other item takes one.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            //整行的条目占满所有列，其它的占一列
                            if (adapter.isAllRow(position)) {
                                return layoutManager.getSpanCount();
                            } else {
                                return 1;
                            }
                        }

                        @Override
                        public boolean isSpanIndexCacheEnabled() {
                            return true;
                        }
                    });
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    // When an in-use pendant was found the buy bar appears at once and the grid
                    // scrolls to it.
                    if (selectedPosition != -1) {
                        setBuyLayoutVisible(true);
                        recyclerView.scrollToPosition(selectedPosition);
                    }
                } else {
                    // Later page-1 replies replace the data without repeating the reordering or
                    // preselection.
                    adapter.setmData(pendants);
                }
            } else {
                if (adapter != null) {
                    adapter.addAll(pendants);
                }
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            //展示登陆提示框
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            // Any other status shows the server's message as a long toast.
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void showPendantImage(String portraitPendantPath, int position) {
        // Position -1 means the selection was cleared, so the pendant preview is emptied and the
        // buy bar hidden.
        setBuyLayoutVisible(position != -1);
        if (position == -1) {
            portraitView.getIvPortraitPendant().setImageDrawable(null);
        } else {
            GlobalUtil.imageLoadWithNull(portraitView.getIvPortraitPendant(), "https://media.app.example" + portraitPendantPath);
        }
    }

    private void setBuyLayoutVisible(boolean visible) {
        if (visible) {
            // A show that arrives during a pending hide cancels the queued hide and replays the
            // enter animation. The bar never became GONE, so a hide followed by a show within 300
            // ms leaves it visible.
            if (pendingHide != null) {
                handler.removeCallbacks(pendingHide);
                pendingHide = null;
                buyLayout.clearAnimation();
                buyLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_enter));
            } else if (buyLayout.getVisibility() == View.GONE) {
                buyLayout.setVisibility(View.VISIBLE);
                buyLayout.clearAnimation();
                buyLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_enter));
            }
        } else {
            // A hide is ignored while another is pending or when the bar is already gone, so
            // repeated deselections queue only one runnable.
            if (buyLayout.getVisibility() == View.VISIBLE && pendingHide == null) {
                buyLayout.clearAnimation();
                // The runnable clears pendingHide before hiding, so a later show takes the GONE
                // branch and sets the bar visible again.
                pendingHide = () -> {
                    pendingHide = null;
                    hideBuyLayout();
                };
                // The bar is set GONE 300 ms after the exit animation starts.
                handler.postDelayed(pendingHide, 300);
                buyLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dialog_exit));
            }
        }
    }

    private void hideBuyLayout() {
        buyLayout.setVisibility(View.GONE);
    }

    /**
     * The null check lets both the handler and onDestroy call this; only the first call does
     * anything.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            loadingView.stopLoading();
            loadingView.setVisibility(View.GONE);
            parentLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(UpdateUserInfoEvent event) {
        // Event type 0 reloads only the head picture; the pendant preview is left as it is.
        if (event.getEventType() == 0) {
            UserInfo userInfo = SettingUtil.getUserInfo(this);
            GlobalUtil.imageLoad(portraitView.getIvHeadPic(), "https://media.app.example" + userInfo.getHeadPicture());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A code 200 result carries the chosen user as JSON under "userInfo", which is parsed only
        // for its userId.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            String userInfo = data.getStringExtra("userInfo");
            if (!TextUtils.isEmpty(userInfo)) {
                FansOrFollowEntity userEntity = new Gson().fromJson(userInfo, FansOrFollowEntity.class);
                String userId = userEntity.getUserId();
                showGiftDialog(userId);
            }
        }
    }

    private void showGiftDialog(String userId) {
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("即将送出头像挂件，请确认");
        // An inflated input field is added to the dialog as an optional gift message, and it takes
        // focus at once.
        View view = View.inflate(this, R.layout.layout_edt_view, null);
        EditText inputTxt = view.findViewById(R.id.edt_input);
        inputTxt.setHint("赠送留言~");
        inputTxt.setFocusableInTouchMode(true);
        inputTxt.requestFocus();
        builder.setExtendView(view);
        builder.setPositiveButton("赠送", (dialog, which) -> {
            onGiftConfirmed(inputTxt, userId, dialog, which);
        });
        // The dialog cannot be cancelled, so only the two buttons close it.
        builder.setIsCancelable(false);
        builder.setNegativeButton("取消", (dialog, which) -> {
            onGiftCancelled(dialog, which);
        });
        builder.create().show();
    }

    private void onGiftConfirmed(EditText inputTxt, String userId, DialogInterface dialog, int which) {
        // The dialog is dismissed and the keyboard hidden before the note is read; the gift is
        // sent only if an exchange popup exists.
        dialog.dismiss();
        GeneralUtils.hideSoftInputWindow(this, inputTxt);
        String note = inputTxt.getText().toString();
        if (exchangePopup != null) {
            exchangePopup.givePendant(userId, note);
        }
    }

    private static void onGiftCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void start(Context context) {
        // A null context is ignored instead of starting the activity.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PortraitPendantShopActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears a loading view that is still showing when no reply ever arrived.
        removeLoadingView();
    }
}
