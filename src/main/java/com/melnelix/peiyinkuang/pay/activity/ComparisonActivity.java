/*
 * Shows the VIP price plans and buy screen: onCreate wires the views, then posts a price request
 * whose reply arrives on the handler as message 1 and goes to handleResponse. A successful reply
 * fills up to two plan cards, the list header with a live countdown, and a privilege list with
 * header and footer in the RecyclerView. A card tap stores that card's vipType in selectedVipType.
 * The buy button starts WXPayEntryActivity with that type, or asks a logged-out user to sign in.
 * The same handler drives the countdown and price replies, so onDestroy clears and nulls it to
 * stop further ticks and deliveries.
 */
package com.melnelix.peiyinkuang.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.ComparisonVipAdapter;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StatusBarUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.DeleteLineTextView;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;
import com.melnelix.peiyinkuang.wxapi.WXPayEntryActivity;

import java.util.List;
import java.util.Map;

/**
 * 会员对比与购买页面
 *
 */
public class ComparisonActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private RecyclerView recyclerView;

    private TextView vip1Discount;
    private TextView vip1Price;
    private TextView vip1Time;
    private DeleteLineTextView vip1OldPrice;

    private TextView vip2Discount;
    private TextView vip2Price;
    private TextView vip2Time;
    private DeleteLineTextView vip2OldPrice;

    private FrameLayout vip1Layout;
    private FrameLayout vip2Layout;
    private TextView buyButton;

    //列表头部
    private View vipHeadView;
    private ImageView headerPicture;
    private TextView vipExpireTimeValue, dayText, hourText, minuteText, secondText;
    private TextView vipTitle;

    private LinearLayout timeLayout;
    private TextView nameText;

    private ComparisonVipAdapter adapter;
    /**
     * Set only in onDestroy; the countdown runnable checks it before scheduling another tick.
     */
    private boolean isDestroyed;
    /**
     * Remaining countdown in milliseconds, taken from the price reply and lowered by 1000 on each
     * one-second tick.
     */
    private long countDownTime;
    private LoadingMoreDialog2 loadingMoreDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this, true);
        setContentView(R.layout.activity_vip_comparison);

        // Views must be found before the request is sent, because handleResponse writes into them
        // when the reply arrives.
        initViews();
        bindListeners();
        loadVipPrices();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_back);
        recyclerView = findViewById(R.id.rcv);

        vip1Discount = findViewById(R.id.tv_vip_discount_1);
        vip1Price = findViewById(R.id.tv_vip_price_1);
        vip1Time = findViewById(R.id.tv_vip_time_1);
        vip1OldPrice = findViewById(R.id.tv_vip_old_price_1);
        vip1Layout = findViewById(R.id.ll_ll_vip_1);

        vip2Discount = findViewById(R.id.tv_vip_discount_2);
        vip2Price = findViewById(R.id.tv_vip_price_2);
        vip2Time = findViewById(R.id.tv_vip_time_2);
        vip2OldPrice = findViewById(R.id.tv_vip_old_price_2);
        vip2Layout = findViewById(R.id.ll_ll_vip_2);

        buyButton = findViewById(R.id.tv_to_buy);

        int screenWidth = ScreenUtils.getScreenWidth();
        // Two cards share the screen width left after subtracting DensityUtil.dip2px(this, 57);
        // e.g. 1080 px with 171 returned gives (1080 - 171) / 2 = 454.5, truncated to 454.
        int itemWidth = (int) ((screenWidth - DensityUtil.dip2px(this, 57)) / 2.0f);
        LayoutUtils.setLayoutWidth(vip1Layout, itemWidth);
        LayoutUtils.setLayoutWidth(vip2Layout, itemWidth);
        // The buy button takes two thirds of the screen width, e.g. 1080 px gives 720.
        int width = (int) (screenWidth * 2.0f / 3.0f);
        LayoutUtils.setLayoutWidth(buyButton, width);

        // Inflated without a parent and kept in a field so handleResponse can pass it to the
        // adapter as the list header.
        vipHeadView = View.inflate(this, R.layout.layout_vip_comparison_header, null);
        headerPicture = vipHeadView.findViewById(R.id.iv_picture);
        vipTitle = vipHeadView.findViewById(R.id.tv_title);
        vipExpireTimeValue = vipHeadView.findViewById(R.id.tv_expire_time);
        dayText = vipHeadView.findViewById(R.id.tv_day);
        hourText = vipHeadView.findViewById(R.id.tv_hour);
        minuteText = vipHeadView.findViewById(R.id.tv_minute);
        secondText = vipHeadView.findViewById(R.id.tv_second);
        timeLayout = vipHeadView.findViewById(R.id.ll_time);
        nameText = vipHeadView.findViewById(R.id.tv_title_name);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        vip1Layout.setOnClickListener(this);
        vip2Layout.setOnClickListener(this);
    }

    private void loadVipPrices() {
        // The dialog stays up until hideLoading runs from handleResponse, from message 0, or from
        // the catch below.
        showLoading();
        try {
            ApiParams params = new ApiParams();
            params.add("type", "0");
            params.add("currentTime", GlobalUtil.getCurrentTime());

            // The reply is delivered to handler with what = 1, which routes it to handleResponse.
            HttpUtil.sendPostEncode(params.build(), "https://api.app-service.example/api/app/v1/pay/selectVipPrice", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();

            // If the request cannot be built or sent, no reply will come, so the dialog is
            // dismissed here.
            hideLoading();
        }
    }

    private void handleResponse(String json) {
        // Dismissed first so every exit below, including finish on bad data, leaves no dialog
        // behind.
        hideLoading();

        ApiParams params = new ApiParams(json);

        String code = params.getCode();
        if (ApiParams.SUCCESS_STATUS.equals(code)) {
            countDownTime = (long) params.get("vipExpireTimeMillionSeconds", 0L);//倒计时时间(毫秒)
            String title = (String) params.get("title", "");
            String vipIcon = (String) params.get("vipIcon", "");
            String vipExpireTime = (String) params.get("vipExpireTime", "");
            String privilegeTitle = (String) params.get("privilegeTitle", "");
            String privilegeDesc = (String) params.get("privilegeDesc", "唯有学习，让我们成为更好的自己！");
            Object privilege = params.get("privilege");
            // A zero countdown or an empty deadline text is treated as a load failure: the screen
            // toasts and closes.
            if (0 == countDownTime || "".equals(vipExpireTime)) {
                ToastUtil.showToast(R.string.data_load_error);
                finish();
                return;
            }

            //VIP金额
            List<Map<String, Object>> list = params.getList();
            // At least one plan is required to fill the first card; with none the screen closes.
            if (list == null || list.isEmpty()) {
                ToastUtil.showToast(R.string.data_load_error);
                finish();
                return;
            }
            // Old index-to-type entries are cleared so a repeated reply cannot leave a stale
            // second plan.
            vipTypes.clear();

            Map<String, Object> value = list.get(0);

            String price = value.get("price") == null ? "" : String.valueOf(value.get("price"));
            String originalPrice = value.get("originalPrice") == null ? "" : (value.get("originalPrice").toString());
            String discount = value.get("discount") == null ? "" : value.get("discount").toString();
            String priceDesc = value.get("priceDesc") == null ? "" : (value.get("priceDesc").toString());
            // When vipType is absent the first card falls back to 12; the second card below falls
            // back to 24.
            int type = value.get("vipType") == null ? 12 : (Integer) value.get("vipType");

            vip1Discount.setText(discount);
            vip1OldPrice.setText(originalPrice);
            vip1Price.setText(price);
            vip1Time.setText(priceDesc);
            vip1OldPrice.getPaint().setAntiAlias(true);//抗锯齿
            selectedVipType = type;
            // The first plan starts out selected, and its type is stored under index 0 for the
            // card click handler.
            vipTypes.put(0, selectedVipType);

            // The second card is filled and made visible only when the reply has two or more
            // plans; extra entries are ignored.
            if (list.size() > 1) {
                value = list.get(1);

                price = value.get("price") == null ? "" : String.valueOf(value.get("price"));
                originalPrice = value.get("originalPrice") == null ? "" : (value.get("originalPrice").toString());
                discount = value.get("discount") == null ? "" : value.get("discount").toString();
                priceDesc = value.get("priceDesc") == null ? "" : (value.get("priceDesc").toString());
                type = value.get("vipType") == null ? 24 : (Integer) value.get("vipType");

                vip2Discount.setText(discount);
                vip2OldPrice.setText(originalPrice);
                vip2Price.setText(price);
                vip2Time.setText(priceDesc);
                vip2OldPrice.getPaint().setAntiAlias(true);

                vipTypes.put(1, type);

                vip2Layout.setVisibility(View.VISIBLE);
            }
            // The buy bar is revealed only after at least one plan has been filled in.
            findViewById(R.id.ll_buy).setVisibility(View.VISIBLE);

            //头布局
            String headerImgUrl = "https://media.app-cdn.example" + vipIcon;
            GlobalUtil.imageLoadNoDefault(headerPicture, headerImgUrl);
            vipTitle.setText(title);
            vipExpireTimeValue.setText("本次特惠活动截止：" + vipExpireTime);
            nameText.setText(privilegeTitle);
            // Started only after the checks above pass, so countDownTime is known to be non-zero.
            startCountdown();

            if(privilege instanceof List<?>){
                // The first reply builds the adapter with header and footer; later replies reuse
                // it and only swap the footer text and data.
                if(adapter == null){
                    adapter = new ComparisonVipAdapter(ComparisonActivity.this, (List) privilege);
                    adapter.setHeader(vipHeadView);
                    View footerView = LayoutInflater.from(this).inflate(R.layout.layout_vip_comparison_footer, null, false);
                    TextView tv_text = footerView.findViewById(R.id.tv_text);
                    tv_text.setText(privilegeDesc);
                    // Explicit params are set because the footer was inflated with a null parent
                    // and would otherwise carry none.
                    footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    adapter.setFoot(footerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(adapter);

                }else{
                    // The footer set on first creation is looked up again so its text can follow
                    // the new privilegeDesc.
                    View footerView = adapter.getFooter();
                    if(footerView != null){
                        TextView tv_text = footerView.findViewById(R.id.tv_text);
                        tv_text.setText(privilegeDesc);
                    }
                    adapter.setmData((List) privilege);
                }

            }

        } else {
            // Any non-success code closes the screen after a toast.
            ToastUtil.showToast(R.string.data_load_error);
            finish();
        }

    }

    private void startCountdown() {
        // After onDestroy the handler is null, so no countdown starts.
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The formatted text is split on colons into four parts: day, hour, minute,
                // second.
                String countDownTimes = DateUtil.secondsformatDays(countDownTime);
                String[] split = countDownTimes.split(":");
                String day = split[0];
                String hour = split[1];
                String minute = split[2];
                String second = split[3];

                dayText.setText(day);
                hourText.setText(hour);
                minuteText.setText(minute);
                secondText.setText(second);
                // Show, then subtract: from 3000 ms the ticks show 3000, 2000 and 1000, and the
                // count then reaches 0 and hides the row.
                countDownTime = countDownTime - 1000;
                if (countDownTime > 0) {
                    // No tick is scheduled after destruction, even if a tick is already running.
                    if (!isDestroyed && handler != null) {
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    // Once the count reaches zero or less, the whole day/hour/minute/second row is
                    // hidden rather than showing zeros.
                    timeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 only dismisses the loading dialog; message 1 carries the reply JSON in
            // obj.
            switch (msg.what) {
                case 0:
                    hideLoading();
                    break;
                case 1:
                    handleResponse(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Maps card index (0 or 1) to the vipType parsed for that card.
     */
    private SparseIntArray vipTypes = new SparseIntArray();
    /**
     * Sent to WXPayEntryActivity on buy; replaced by the first plan's type when prices load.
     */
    private int selectedVipType = 12;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_ll_vip_1:
                int type = vipTypes.get(0);
                // Tapping the card whose type is already selected does nothing, so backgrounds are
                // not reset.
                if(selectedVipType == type){
                    return;
                }
                vip1Layout.setBackgroundResource(R.drawable.bg_comparison_vip);
                vip2Layout.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);

                selectedVipType = type;
                break;
            case R.id.ll_ll_vip_2:
                LogUtil.e("price:" + selectedVipType);
                // SparseIntArray.get returns 0 for an index that was never put, which happens when
                // the reply had only one plan.
                type = vipTypes.get(1);
                if(selectedVipType == type){
                    return;
                }
                vip2Layout.setBackgroundResource(R.drawable.bg_comparison_vip);
                vip1Layout.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);

                selectedVipType = type;
                break;
            case R.id.tv_to_buy:
                String token = SettingUtil.getUserToken();
                // An empty or null token shows the login popup anchored to the buy button and
                // stops before payment.
                if(TextUtils.isEmpty(token)){
                    new LoginPopupWindow(this).show(v);
                    ToastUtil.showToast("请先登录!");
                    return;
                }
                // Payment starts with whatever type the cards last selected, or 12 if no reply has
                // set one.
                WXPayEntryActivity.startWithDuration(ComparisonActivity.this, selectedVipType);
                break;
        }
    }

    private void showLoading() {
        // The dialog is created once and reused on later calls.
        if (loadingMoreDialog == null) {
            loadingMoreDialog = new LoadingMoreDialog2(this, R.style.loadDialog);
            loadingMoreDialog.setTitle("加载数据...");
            loadingMoreDialog.setCancelable(true);
        }
        // Skipping show when already visible keeps repeated calls from showing the dialog again.
        if (!loadingMoreDialog.isShowing()) {
            loadingMoreDialog.setDarkTheme(true);
            loadingMoreDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingMoreDialog != null) {
            loadingMoreDialog.dismiss();
        }
    }


    /**
     * Builds the intent that opens this screen; it carries no extras.
     */
    public static Intent createIntent(Context context){
        return new Intent(context, ComparisonActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // Pending countdown ticks and undelivered replies are dropped; nulling the field makes
        // startCountdown and the tick runnable stop.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
