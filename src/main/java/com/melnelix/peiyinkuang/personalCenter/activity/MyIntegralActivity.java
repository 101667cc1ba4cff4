/*
 * Shows the user's points balance, a grid of items that can be bought with points, and a list of
 * ways to earn points. onCreate sets the layout, wires the listeners and starts loadIntegralData.
 * The server reply comes back through responseHandler, and handleIntegralData fills the adapters,
 * the balance text and the buy button. Picking a grid item opens an exchange dialog whose listener
 * calls buyIntegral, and a successful exchange reloads the page data. The isTitleCollapsed flag is
 * shared by the app bar listener and handleIntegralData, so the title shows the balance only while
 * the header is collapsed.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonSyntaxException;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.VarargsRunnable;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.listener.AppBarStateChangeListener;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyBonusPointsDescAdapter;
import com.melnelix.peiyinkuang.personalCenter.adapter.MyBonusPointsRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.customView.CustomTagView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.IntegralSellListPopupWind;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的积分界面
 */

public class MyIntegralActivity extends BaseActivity implements View.OnClickListener {

    private TextView integralCountText;
    private RelativeLayout backRelativeLayout;
    private TextView todoText;
    private TextView titleText;
    private RecyclerView contentRecyclerView;
    private RecyclerView descRecyclerView;
    private View buyIntegralView;
    private MyBonusPointsRcvAdapter bonusPointsAdapter;
    private MyBonusPointsDescAdapter bonusDescAdapter;
    private LoadingMoreDialog2 loadingDialog;
    /**
     * Only showGuideTag creates this, and it stays null until then, so every path that removes the
     * tag checks it first.
     */
    private CustomTagView guideTagView; // 引导tag

    private AppBarLayout appBarLayout; // AppBarLayout
    private AppBarStateChangeListener appBarStateListener; // AppBarLayout状态监听器

    /**
     * Takes both network replies and delayed UI tasks, and msg.what picks the case: 1 is the load
     * from loadIntegralData, 2 is the exchange from buyIntegral, and 0 shows the load-error toast.
     * Delayed tasks are posted here too, so onDestroy's removeCallbacksAndMessages cancels them
     * along with any queued replies.
     */
    private Handler responseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    dismissLoadingDialog();
                    ToastUtil.showToast(R.string.data_load_error);
                    break;
                case 1:
                    dismissLoadingDialog();
                    // The dialog opened by loadIntegralData is closed before parsing, so it goes
                    // away whatever status the reply carries.
                    handleIntegralData(msg.obj.toString());
                    break;
                // buyIntegral opens no loading dialog, so this case has nothing to dismiss. On
                // success it reloads the page so the balance and the items show the result of the
                // exchange.
                case 2:
                    LogUtil.e(msg.obj.toString());
                    ApiParams apiParams = new ApiParams(msg.obj.toString());
                    if(ApiParams.SUCCESS_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.show(apiParams.getMessage());
                        loadIntegralData();
                    } else if(ApiParams.PERMISSION_ERROR_STATUS.equals(apiParams.getStatus())) {
                        ToastUtil.showToast("登录已过期!");
                        LoginPopupWindow popupWindow = new LoginPopupWindow(MyIntegralActivity.this);
                        popupWindow.show(contentRecyclerView);
                    } else {
                        ToastUtil.showLongToast(apiParams.getMessage());
                    }
                    break;
            }
        }
    };
    /**
     * True while the app bar is collapsed. handleIntegralData reads it so that a reload writes the
     * new balance into the title only in that state.
     */
    private boolean isTitleCollapsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bonus_points);
        initViews();
        bindListeners();
        // 加载积分数据
        loadIntegralData();
        // Registration comes after the first load request, and onDestroy undoes it. Only
        // onUpdateUserInfoEvent handles the events.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        integralCountText = findViewById(R.id.tv_integral_count);
        backRelativeLayout = findViewById(R.id.backRl);
        todoText = findViewById(R.id.tv_todo);
        titleText = findViewById(R.id.titleTt);
        contentRecyclerView = findViewById(R.id.rcv_content);
        descRecyclerView = findViewById(R.id.rcv_desc);
        buyIntegralView = findViewById(R.id.tv_buy_integral);
        appBarLayout = findViewById(R.id.profile_app_bar_layout);
        View stateView = findViewById(R.id.v_state);
        View vBg = findViewById(R.id.v_bg);
        /*禁止嵌套滑动*/
        descRecyclerView.setNestedScrollingEnabled(false);
        // Only from KitKat on does the status-bar placeholder get the status bar's height and
        // become visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            LayoutUtils.setLayoutHeight(stateView, DensityUtil.getStatusBarHeight(this));
            stateView.setVisibility(View.VISIBLE);
        }
        // The header background is sized to two thirds of the screen width, so a 1080 px wide
        // screen gives 720 px.
        LayoutUtils.setLayoutHeight(vBg, ScreenUtils.getScreenWidth()*2/3);
    }

    private void bindListeners() {
        backRelativeLayout.setOnClickListener(this);
        todoText.setOnClickListener( this);
        buyIntegralView.setOnClickListener(this);
        // 监听AppBarLayout折叠状态，折叠时标题显示积分数
        appBarStateListener = new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarStateChangeListener.State state, int verticalOffset) {
                // The flag makes the title change once per transition, not on every offset
                // callback. Collapsing with a balance text of 120 gives "我的积分（120）", and any state
                // that is not collapsed restores the plain title.
                if (state == AppBarStateChangeListener.State.COLLAPSED) {
                    if(!isTitleCollapsed) {
                        // The balance is read from the text view, so before the first reply
                        // arrives the title shows whatever text the layout holds.
                        titleText.setText("我的积分（" + integralCountText.getText().toString() + "）");
                        isTitleCollapsed = true;
                    }
                } else {
                    if(isTitleCollapsed) {
                        titleText.setText("我的积分");
                        isTitleCollapsed = false;
                    }
                }
            }

            @Override
            public void onScrollProgress(int verticalOffset, int totalScrollRange) {

            }
        };
        appBarLayout.addOnOffsetChangedListener(appBarStateListener);
        // 界面触摸事件，用于关闭引导tag
        findViewById(R.id.scroll).setOnTouchListener((v, event) -> hideGuideTagOnTouch(v, event));
    }

    /**
     * Returns false, so the touch is not consumed and the scroll view still scrolls. Each touch
     * asks the tag to remove itself for as long as the field is set.
     */
    private boolean hideGuideTagOnTouch(View v, MotionEvent event) {
        if (guideTagView != null) {
            guideTagView.removeViewByAnim(false);
        }
        return false;
    }

    /**
     * Shows the guide tag only when the "newUse" preference is true and "newUse_integral" is unset
     * or true. It is called after every successful load.
     */
    private void showGuideTagIfNew() {
        FrameLayout parentView = findViewById(R.id.fl_parent);
        boolean isNewUser = SPUtils.getInstance().getBoolean("newUse", false);
        if(isNewUser) {
            boolean isNewUseIntegralPage = SPUtils.getInstance().getBoolean("newUse_integral", true);
            // 首次进入积分页时延时显示引导tag
            if (isNewUseIntegralPage) {
                // The show is posted through responseHandler, so onDestroy can cancel it if it has
                // not run yet.
                responseHandler.postDelayed(() -> showGuideTag(parentView), 500);
                // The page flag is cleared as soon as the show is scheduled, so later loads never
                // schedule a second tag, even if the activity closes before the 500 ms delay runs
                // out.
                SPUtils.getInstance().put("newUse_integral", false);
            }
        }
    }

    private void showGuideTag(FrameLayout parentView) {
        // The tag points at the items grid, is placed in the parent FrameLayout with gravity left
        // and a left margin of 53, and init is called last, after the colors, margin and gravity
        // are set.
        guideTagView = new CustomTagView(MyIntegralActivity.this, parentView, contentRecyclerView, "点击查看详情");
        guideTagView.setColors(R.drawable.bg_radius5_black_383c50, R.color.black_383C50);
        guideTagView.setMarginLeft(53f);
        guideTagView.setLayoutGravity(Gravity.LEFT);
        guideTagView.init();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.backRl:
                super.onBackPressed();
                break;
            case R.id.tv_todo:
                //显示积分明细
                IntegralDetailActivity.start(MyIntegralActivity.this);
                break;
            case R.id.tv_buy_integral:
                // 购买积分选择
                IntegralSellListPopupWind popupWind = new IntegralSellListPopupWind(this);
                popupWind.show(contentRecyclerView);
                break;
        }
    }

    /**
     * Shows the loading dialog, then posts the token and the current time; the reply arrives as
     * message 1. If building or sending throws, the catch closes the dialog so it does not stay
     * open after a failed send.
     */
    private void loadIntegralData() {
        showLoadingDialog();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(), "https://api.app.example/api/app/v1/integral/index",
                    responseHandler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Sends the chosen item's id with the token and the time, and the reply arrives as message 2.
     * An exception while sending is only printed, and the user gets no message.
     */
    private void buyIntegral(String id) {
        try {
            ApiParams params = new ApiParams();
            params.put("itemId", id);
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(params.buildParams(), "https://api.app.example/api/app/v1/integral/integralUse",
                    responseHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleIntegralData(String data) {
        ApiParams params = new ApiParams(data);
        if(ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List commodityList = params.getDataList();
            // A missing "integralCount" reads as 0. A value that is present is cast to Integer, so
            // it must arrive as an Integer.
            int integralCount = params.getValue("integralCount") == null ? 0 : (Integer) params.getValue("integralCount");
            List integralDescData = params.getList("approachWay");
            // A missing "sellSwitch" defaults to "1", which hides the buy button below; only "0"
            // shows it.
            String isBuy = params.getValue("sellSwitch") == null ? "1" : params.getValue("sellSwitch").toString();

            String buyStatement = params.getString("buyStatement", "");
            String clearRule = params.getString("clearRule", "");
            String finalBuyStatement = buyStatement;
            String finalClearRule = clearRule;
            // Missing texts default to empty strings and are still saved. The copies go to
            // VarargsRunnable's constructor and come back in run as objs[0] and objs[1], so the
            // order of the puts must match the argument order. The writes run on the background
            // pool, not the main thread.
            ThreadManager.normalPool.execute(new VarargsRunnable(finalBuyStatement, finalClearRule) {
                @Override
                public void run(String... objs) {
                    SPUtils spUtils = SPUtils.getInstance();
                    spUtils.put("buyStatement", objs[0]);
                    spUtils.put("clearRule", objs[1]);
                }
            });
            // A null list leaves the grid unchanged. The adapter, layout manager and 14 dp spacing
            // decoration are set up only for the first non-null list, and later loads only swap
            // the data, so decorations never pile up.
            if(commodityList != null) {
                if(bonusPointsAdapter == null) {
                    bonusPointsAdapter = new MyBonusPointsRcvAdapter(MyIntegralActivity.this, commodityList);
                    bonusPointsAdapter.setClickListener((id, name, price) -> showExchangeDialog(id, name, price));
                    // The grid has three columns, and auto-measure is on so that it measures its
                    // items and wraps its content.
                    GridLayoutManager layoutManager = new GridLayoutManager(MyIntegralActivity.this, 3) {
                        @Override
                        public boolean isAutoMeasureEnabled() {
                            return true;
                        }
                    };
                    layoutManager.setRecycleChildrenOnDetach(true);
                    contentRecyclerView.setLayoutManager(layoutManager);
                    // 间距14dp
                    contentRecyclerView.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(14f)));
                    contentRecyclerView.setHasFixedSize(true);
                    contentRecyclerView.setAdapter(bonusPointsAdapter);
                } else {
                    bonusPointsAdapter.setmData(commodityList);
                }
            }
            // The balance text is set even when the item list is null.
            integralCountText.setText(String.valueOf(integralCount));
            // Mirrors the app bar listener, so a reload while the header is collapsed shows the
            // new count; a balance of 80 after an exchange gives "我的积分（80）".
            if(isTitleCollapsed) {
                titleText.setText("我的积分（" + integralCount + "）");
            } else {
                titleText.setText("我的积分");
            }
            if(integralDescData != null) {
                // A JsonSyntaxException from building or updating the description adapter is shown
                // as a toast, and the buy button and guide tag steps below still run.
                try {
                    if(bonusDescAdapter == null) {
                        bonusDescAdapter = new MyBonusPointsDescAdapter(MyIntegralActivity.this, integralDescData);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(MyIntegralActivity.this) {
                            @Override
                            public boolean isAutoMeasureEnabled() {
                                return true;
                            }
                        };
                        descRecyclerView.setLayoutManager(layoutManager);
                        descRecyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(MyIntegralActivity.this,
                                12f),true));
                        descRecyclerView.setHasFixedSize(true);
                        descRecyclerView.setAdapter(bonusDescAdapter);
                    } else {
                        bonusDescAdapter.setmData(integralDescData);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    ToastUtil.showToast("数据加载异常!");
                }
            }
            if("0".equals(isBuy)) {
                buyIntegralView.setVisibility(View.VISIBLE);
            } else {
                buyIntegralView.setVisibility(View.GONE);
            }
            // Runs after every successful load, but the preference flag allows the tag to be
            // scheduled only once.
            showGuideTagIfNew();
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            ToastUtil.showToast("登录已过期!");
            LoginPopupWindow popupWindow = new LoginPopupWindow(MyIntegralActivity.this);
            popupWindow.show(contentRecyclerView);
        } else {
            // Any other status leaves the current views as they were.
            ToastUtil.showToast("加载数据失败，请重新进入!");
        }
    }

    /**
     * Closes the guide tag first so it does not sit over the dialog. des is the item name handed
     * over by the adapter and is shown as the dialog message, and the listener passed here leads
     * to confirmExchange.
     */
    private void showExchangeDialog(String id, String des, int price) {
        if (guideTagView != null) {
            guideTagView.removeViewByAnim(false);
        }
        GeneralUtils.showToastDialog(MyIntegralActivity.this, "兑换说明",
                des, "取消", "兑换", (dialog, which) -> confirmExchange(id, dialog, which));
    }

    /**
     * The dialog is dismissed before the request goes out, so it closes even if sending fails;
     * which is not used.
     */
    private void confirmExchange(String id, DialogInterface dialog, int which) {
        dialog.dismiss();
        buyIntegral(id);
    }

    /**
     * A null context does nothing. No extras are passed, because the page loads all its data
     * itself.
     */
    public static void start(Context context) {
        if(context == null) {
            return;
        }
        context.startActivity(new Intent(context, MyIntegralActivity.class));
    }

    /**
     * The dialog is created once and reused, and the isShowing check keeps a second load from
     * showing it again while it is already up. It is cancelable, so the user can close it before
     * the reply arrives.
     */
    private void showLoadingDialog() {
        if(loadingDialog == null) {
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载数据...");
            loadingDialog.setCancelable(true);
        }
        if(!loadingDialog.isShowing()) {
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only event type 3 is handled; it reloads after 500 ms through responseHandler, so onDestroy
     * can cancel the reload. Other types are ignored, and the annotation delivers the event on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUserInfoEvent(UpdateUserInfoEvent event) {
        switch(event.getEventType()) {
            case 3:
                if(responseHandler != null) {
                    responseHandler.postDelayed(() -> loadIntegralData(), 500);
                }
                break;
        }
    }

    /**
     * Unregisters from the bus, closes the dialog and clears responseHandler, so no delayed
     * reload, guide show or queued reply runs after destruction. The tag and the offset listener
     * are removed last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        dismissLoadingDialog();
        responseHandler.removeCallbacksAndMessages(null);
        if (guideTagView != null) {
            guideTagView.removeViewByAnim(false);
        }
        if(appBarLayout != null && appBarStateListener != null) {
            appBarLayout.removeOnOffsetChangedListener(appBarStateListener);
        }
    }
}
