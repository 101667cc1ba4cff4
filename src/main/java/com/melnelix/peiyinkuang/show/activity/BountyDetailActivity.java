/*
 * Shows the user's bounty account: on open it posts the token and current time to the reward
 * account endpoint behind a loading dialog. The reply arrives through the handler and is parsed
 * into a title, a balance, an item list and a withdraw flag. The flag enables the submit button,
 * which leads to the withdraw request screen. A RefreshRewardEvent on EventBus repeats the fetch.
 * Registration happens in onCreate and is undone in onDestroy. A permission error shows the login
 * popup; any other failure shows the server message and closes the screen.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.event.RefreshRewardEvent;
import com.melnelix.peiyinkuang.show.adapter.TextRcvAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.LinearSpacingItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 赏金明细
 */

public class BountyDetailActivity extends BaseActivity implements View.OnClickListener{

    private RecyclerView recyclerView;
    private RelativeLayout backLayout;
    private TextView checkButton;
    private TextView priceText;
    private TextView descText;
    private TextView submitButton;

    private TextRcvAdapter adapter;
    private View headerView;
    private TextView titleText;

    private LoadingMoreDialog2 loadingDialog;
    /**
     * Message code 0 shows a network error and code 1 carries the raw reply in obj. Both cases
     * dismiss the loading dialog, so it never stays up after a reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://fail
                    ToastUtil.showToast(R.string.network_error);
                    hideLoading();
                    break;
                case 1://success
                    hideLoading();
                    parseResult(msg.obj.toString());
                    break;
            }
        }

    };
    /**
     * Starts as 1, so withdrawing stays blocked until a reply reports 0.
     */
    private int toCashStatus = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this, true);
        // Registered before the first load so a refresh event posted during it is not missed;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_bounty_detail);

        initViews();
        setListeners();
        loadData();
    }

    private void initViews(){
        backLayout = findViewById(R.id.backRl);
        checkButton = findViewById(R.id.cb_check);
        priceText = findViewById(R.id.tv_price);
        descText = findViewById(R.id.tv_desc);
        recyclerView = findViewById(R.id.rcv);
        submitButton = findViewById(R.id.tv_submit);

        // The background view's height is set to the screen width, making it square.
        LayoutUtils.setLayoutHeight(findViewById(R.id.v_bg), ScreenUtils.getScreenWidth());

        // Inflated without a parent and kept in a field. It becomes the list header on the first
        // successful load, and its title is reset on every load.
        headerView = getLayoutInflater().inflate(R.layout.layout_textview_item_list, null);
        titleText = headerView.findViewById(R.id.tv_item_name);
        titleText.setTextColor(GeneralUtils.getColors(R.color.black_000832));
        titleText.setTextSize(16);
    }

    private void setListeners(){
        backLayout.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        descText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void loadData(){
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            // A success reply is routed to the handler with code 1. If building the request
            // throws, the catch hides the dialog, because no handler message will come.
            HttpUtil.sendPostEncode(params.build(), "https://api.service.example/api/app/account/selectRewardAccount", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    private void parseResult(String result) {
        ApiParams params = new ApiParams(result);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            List data = params.getList();
            String title = (String) params.get("title", "");
            String price = (String) params.get("balance", "");
            // A missing toCash field defaults to 1, which keeps withdrawing disabled.
            int cash = (int)params.get("toCash", 1);//1:提现不可用 0：提现可用

            toCashStatus = cash;
            // The button is enabled only for exactly 0. onClick checks the same stored value again
            // before navigating.
            submitButton.setEnabled(cash == 0);
            titleText.setText(title);
            priceText.setText(price);
            // A null list leaves whatever the adapter already shows.
            if (data != null) {
                // The first load builds the adapter, header and spacing decoration. Later loads
                // from refresh events only swap the data, so the decoration is not added twice.
                if (adapter == null) {
                    adapter = new TextRcvAdapter(this, data);
                    adapter.setHeader(headerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.addItemDecoration(new LinearSpacingItemDecoration(DensityUtil.dip2px(this,20), false,
                            false, false, true));
                    recyclerView.setAdapter(adapter);
                }else{
                    adapter.setmData(data);
                }
            }
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getCode())) {
            new LoginPopupWindow(this).show(recyclerView);
        } else {
            ToastUtil.showLongToast(params.getMessage());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backRl:
                finish();
                break;
            case R.id.cb_check:
                BountyAccountDetailActivity.start(this);
                break;
            case R.id.tv_desc:
                ShareToMakeMoneyDetailActivity.start(this);
                break;
            case R.id.tv_submit:
                // Extra guard matching the button's enabled state; with any status other than 0
                // the tap does nothing.
                if (toCashStatus == 0){
                    BountyDrawApplyActivity.start(this);
                }
                break;
        }
    }

    /**
     * The dialog is created once and reused. It is shown only when not already visible, so
     * overlapping loads do not stack dialogs.
     */
    private void showLoading(){
        if (loadingDialog == null){
            loadingDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingDialog.setTitle("加载数据...");
            loadingDialog.setCancelable(true);
        }

        if (!loadingDialog.isShowing()){
            loadingDialog.setDarkTheme(true);
            loadingDialog.show();
        }

    }

    private void hideLoading(){
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * Delivered on the main thread, so loadData can show the dialog directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshRewardEvent(RefreshRewardEvent event){
        loadData();
    }

    /**
     * 跳转赏金明细
     */
    public static void start(Context mContext){
        if (mContext == null){
            return;
        }
        mContext.startActivity(new Intent(mContext, BountyDetailActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dismisses a dialog that may still be showing when the screen closes mid-request.
        hideLoading();
    }
}
