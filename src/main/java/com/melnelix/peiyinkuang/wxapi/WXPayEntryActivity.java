/*
 * Runs the checkout screen for a VIP membership, a single course or a course combination, and
 * collects the result from Alipay or WeChat Pay. The intent extras choose one of three detail
 * requests, and that request's reply fills the goods and price views. Pressing pay sends a
 * ready-pay request whose reply (what 3) starts the chosen payment SDK. All HTTP replies and
 * Alipay results come back through messageHandler, keyed by msg.what. WeChat results arrive
 * through IWXAPIEventHandler.onResp: with payStarted set they update this screen, and otherwise
 * they are forwarded on EventBus as a PayEvent.
 */
package com.melnelix.peiyinkuang.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.base.Html5Activity;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.PayEvent;
import com.melnelix.peiyinkuang.pay.alipay.AlipayPayer;
import com.melnelix.peiyinkuang.pay.alipay.AlipayResult;
import com.melnelix.peiyinkuang.pay.activity.PaySuccessActivity;
import com.melnelix.peiyinkuang.pay.weixin.WxPayManager;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LayoutUtils;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.customView.DeleteLineTextView;
import com.melnelix.peiyinkuang.view.dialog.LoadingDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;
import com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements IWXAPIEventHandler so that IWXAPI.handleIntent in onCreate and onNewIntent calls
 * onReq/onResp on this instance. It also serves as the click listener for every view bound in
 * bindClickListeners, onClick and handleVipPrices.
 */
public class WXPayEntryActivity extends BaseWhiteStatusActivity implements View.OnClickListener, IWXAPIEventHandler {
    /**
     * Created in a field initializer while the activity is built on the main thread, so every case
     * runs on the UI thread and can touch views directly. HttpUtil replies use the what codes 3,
     * 4, 6 and 7 passed to sendPostEncode, and each reply is read from msg.obj.toString().
     */
    private Handler messageHandler = new Handler( ) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Resets after a VIP pay attempt: re-enables the pay button and closes the
                // LoadingDialog created in requestVipPay, if there is one.
                case 0:
                    payButton.setEnabled(true);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 1:
                    //阿里支付返回信息
                        AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                        LogUtil.i("payResult:" + payResult.toString());
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            ToastUtil.show(WXPayEntryActivity.this, "支付成功");
                            startActivity(new Intent(WXPayEntryActivity.this,PaySuccessActivity.class));
                            finish();
                        } else {
                            // On this status the screen stays open with a pending toast and does
                            // not navigate to PaySuccessActivity.
                            if (TextUtils.equals(resultStatus, "8000")) {
                                ToastUtil.show(WXPayEntryActivity.this, "支付结果确认中");
                            } else {
                                // 其他值判断为支付失败
                                ToastUtil.show(WXPayEntryActivity.this, "支付失败");
                                payButton.setEnabled(true);
                                LogUtil.e(payResult.getMemo());
                            }
                        }
                        // Runs on every outcome, so the user can retry after any non-success
                        // status; on success finish() has already been requested.
                        payButton.setEnabled(true);
                    break;
                case 2:
                    // Shows the toast only when the Boolean in msg.obj is true.
                    Boolean isInstalled = (Boolean) msg.obj;
                    if (isInstalled) {
                        ToastUtil.show(WXPayEntryActivity.this, "请确认您的支付宝是否正确安装");
                    }
                    break;
                case 3:
                    // 支付订单请求返回
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Ready-pay reply shared by requestCoursePay, requestCombinationPay and
                    // requestVipPay. The loading dialog is closed before the code check, so it
                    // goes away on success and on failure alike.
                    ApiParams apiParam = new ApiParams(msg.obj.toString());
                    if ("0000".equals(apiParam.getCode())) {
                        // The branch reads selectedPayType when the reply arrives, not when the
                        // request was sent. If the user taps the Alipay row while a WeChat order
                        // is pending, Alipay is launched with an order prepared for WeChat.
                        if (aliPayType.equals(selectedPayType)) {
                            orderId = (String) apiParam.get("order");
                            startAlipay(apiParam);
                        } else if (wechatPayType.equals(selectedPayType)) {
                            orderId = (String) apiParam.get("order");
                            startWechatPay(apiParam);
                        } else if (huaweiPayType.equals(selectedPayType)) {
                            orderId = (String) apiParam.get("order");
                            startHuaweiPay(apiParam);
                        } else {
                            ToastUtil.show(WXPayEntryActivity.this, "未知错误请重试！");
                            payButton.setEnabled(true);
                        }
                    } else {
                        ToastUtil.show(WXPayEntryActivity.this, "获取订单失败！请重试！");
                        payButton.setEnabled(true);
                    }
                    break;
                case 4:
                    // 商品订单详情
                    handleGoodsDetail(msg.obj.toString());
                    break;
                case 5:
                    // Only re-enables the pay button; no dialog or view state changes.
                    payButton.setEnabled(true);
                    break;
                case 6:
                    // 课程付款详情
                    handleVipPrices(msg.obj.toString());
                    break;
                case 7: // 组合课程价格
                    // Reply to requestCombinationPrice.
                    handleCombinationGoods(msg.obj.toString());
                    break;
            }
        }
    };
    private TextView toBuyButton;
    /**
     * Membership length read from the "duration" extra (default 12). requestVipOrderDetail
     * overwrites it with -12 for users whose identity is "vip" or whose buyVip is "1", and
     * handleGoodsDetail uses it as the fallback for vipType.
     */
    private int duration = 12;
    private String courseId;
    /**
     * True only when the "combinationCourse" extra is set; it then routes detail and pay requests
     * to the combination endpoints, which also need logId.
     */
    private boolean combinationCourse;
    private String logId;
    /**
     * Set only when tv_pay_btn is pressed in this instance. onResp uses it to tell a result for
     * this screen from one delivered to a fresh instance that never started a payment.
     */
    private boolean payStarted;

    private RelativeLayout agreementLayout;
    /**
     * Holds the wechat, ali and huawei rows in that order; selectPayMethod walks it to keep
     * exactly one row selected.
     */
    private LinearLayout[] payMethodLayouts;
    //支付宝支付
    private String aliPayType = "2";
    //微信支付
    private String wechatPayType = "4";
    private String huaweiPayType = "6";
    /**
     * One of aliPayType, wechatPayType or huaweiPayType. initViews sets it to WeChat so a pay type
     * is always sent unless it is cleared.
     */
    private String selectedPayType;
    /**
     * Filled from the "order" field of a successful ready-pay reply, just before the chosen SDK is
     * started.
     */
    private String orderId;
    /**
     * 会员类型
     */
    private int vipType = 0;
    private FrameLayout vipLayout1;
    private TextView vipDiscount1;
    private TextView vipPrice1;
    private DeleteLineTextView vipOldPrice1;
    private FrameLayout vipLayout2;
    private TextView vipDiscount2;
    private TextView vipPrice2;
    private DeleteLineTextView vipOldPrice2;
    /**
     * optionMonths and optionPrices are keyed by option index, 0 for the first entry of "prices"
     * and 1 for the second, and are read back by the ll_ll_vip_1/ll_ll_vip_2 clicks.
     */
    private SparseIntArray optionMonths;
    private SparseArray<String> optionPrices;
    //选择会员类型时，动态标识选择的月份
    private int selectedMonths = 12;
    /**
     * 已选择课程控件
     */
    private LinearLayout goodsListLayout;
    private LinearLayout buyLayout;
    private LinearLayout normalPayLayout;
    private LinearLayout favorableLayout;
    private TextView priceView;
    private TextView favorablePriceView;
    /**
     * A value of zero or less hides favorableLayout; otherwise it is shown as "¥" plus the double,
     * so 5.0 renders as "¥5.0".
     */
    private double favorablePrice;
    /**
     * Price string last shown to the user, set by whichever detail handler ran.
     */
    private String price;
    //支付按钮
    private TextView payButton;
    //微信支付
    private LinearLayout wechatPayLayout;
    //阿里支付
    private LinearLayout aliPayLayout;
    //华为支付
    private LinearLayout huaweiPayLayout;
    /**
     * A new instance is created on each VIP pay attempt; it is dismissed by messageHandler case 0
     * or case 3.
     */
    private LoadingDialog loadingDialog;
    private WxPayManager payHelper;
    /**
     * Created lazily by showLoadingDialog and reused, so repeated calls only update its title.
     */
    private LoadingMoreDialog2 loadingMoreDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar(false);
        setContentView(R.layout.activity_pay);
        //获取参数
        readIntentExtras();
        initViews();
        // Runs after initViews because it uses the view fields assigned there.
        bindClickListeners();
        //微信支付
        IWXAPI api = WXAPIFactory.createWXAPI( this , "YOUR_WECHAT_APP_ID" );
        api.handleIntent( getIntent () , this );
    }

    /**
     * Asks for the VIP goods detail; the reply arrives as what 4 and is handled by
     * handleGoodsDetail.
     */
    private void requestVipOrderDetail() {
        try {
            ApiParams apiParams = new ApiParams();
            // For VIP users or users who have bought VIP, both the request and duration use -12,
            // so -12 is also the fallback vipType if the reply omits one.
            if ("vip".equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getIdentity()) || "1".equals(SettingUtil.getUserInfo(MyApplication.getAppContext()).getBuyVip())) {
                apiParams.put("vipType", -12);
                duration = -12;
            } else {
                apiParams.put("vipType", duration);
            }
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.toJsonString(), "https://api.lingoapp.example/api/app/vipPay/android/searchVipOrderDetail", messageHandler, 4, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the single-course price options; the reply arrives as what 6 and is handled by
     * handleVipPrices.
     */
    private void requestCourseOrderDetail() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("courseId", courseId);
            apiParams.put("version", 2);
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.toJsonString(), "https://api.lingoapp.example/api/app/v1/pay/courseOrderDetail", messageHandler, 6, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the combination price using courseId and logId; the reply arrives as what 7 and is
     * handled by handleCombinationGoods.
     */
    private void requestCombinationPrice() {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("courseId", courseId);
            apiParams.put("logId", logId);
            apiParams.put("token", SettingUtil.getUserToken());
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncode(apiParams.toJsonString(), "https://api.lingoapp.example/api/app/v1/pay/searchCombinationCoursePrice", messageHandler, 7, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a single-course order for the option chosen through selectedMonths. The button is
     * disabled only after sendPostEncode returns without throwing, and it is re-enabled by the
     * failure branches of case 3.
     */
    private void requestCoursePay(String payType) {
        //判断选择的支付方式是否为空
        if (payType != null && !"".equals(payType)) {
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("token", SettingUtil.getUserToken());
                apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                apiParams.put("payType", payType);
                apiParams.put("courseId", courseId);
                apiParams.put("months", selectedMonths);
                HttpUtil.sendPostEncode(apiParams.toJsonString(), "https://api.lingoapp.example/api/app/v1/pay/courseOrderReadyPay", messageHandler, 3, getRequestTag());
                payButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(this, "请选择一种支付方式");
        }
    }

    /**
     * Same as requestCoursePay but for a combination: it sends logId instead of months, and the
     * reply takes the same what 3 path.
     */
    private void requestCombinationPay(String payType) {
        //判断选择的支付方式是否为空
        if (payType != null && !"".equals(payType)) {
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("token", SettingUtil.getUserToken());
                apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                apiParams.put("payType", payType);
                apiParams.put("courseId", courseId);
                apiParams.put("logId", logId);
                HttpUtil.sendPostEncode(apiParams.toJsonString(), "https://api.lingoapp.example/api/app/v1/pay/combinationCourseOrderReadyPay", messageHandler, 3, getRequestTag());
                payButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(this, "请选择一种支付方式");
        }
    }

    /**
     * Binds the shared views, makes WeChat the default pay method, then starts exactly one detail
     * request chosen from the intent extras.
     */
    public void initViews() {
        TextView titleTt = (TextView) findViewById(R.id.titleTt);
        titleTt.setText("支付信息确认");

        priceView = (TextView) findViewById(R.id.tv_price);
        payButton = (TextView) findViewById(R.id.tv_pay_btn);
        favorablePriceView = (TextView) findViewById(R.id.tv_favorable_price);
        agreementLayout = (RelativeLayout) findViewById(R.id.rl_btn);
        // The agreement label is built in code and added to rl_btn; a click on rl_btn opens the
        // service agreement page.
        TextView textView = new TextView(this);
        textView.setText("服务协议");
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColor(R.color.black_000832));
        agreementLayout.addView(textView);

        wechatPayLayout = (LinearLayout) findViewById(R.id.ll_wechat_pay);
        aliPayLayout = (LinearLayout) findViewById(R.id.ll_ali_pay);
        huaweiPayLayout = (LinearLayout) findViewById(R.id.ll_huawei_pay);
        payMethodLayouts = new LinearLayout[]{wechatPayLayout, aliPayLayout, huaweiPayLayout};

        goodsListLayout = (LinearLayout) findViewById(R.id.ll_goods_list);
        favorableLayout = (LinearLayout) findViewById(R.id.ll_favorable_price);
        normalPayLayout = (LinearLayout) findViewById(R.id.ll_normal_pay);
        buyLayout = (LinearLayout) findViewById(R.id.ll_buy);

        // The Huawei row is hidden from the start, so only the WeChat and Alipay rows can be
        // tapped.
        huaweiPayLayout.setVisibility(View.GONE);
        wechatPayLayout.setSelected(true);
        selectedPayType = wechatPayType;

        // No courseId means VIP checkout. A combination course also needs logId; without it the
        // screen shows a toast and stays empty, with no request sent.
        if (TextUtils.isEmpty(courseId)) {
            requestVipOrderDetail();
        } else {
            if (combinationCourse) {
                if (TextUtils.isEmpty(courseId) || TextUtils.isEmpty(logId)) {
                    ToastUtil.showToast("加载失败，请稍后重试!");
                    return;
                }
                requestCombinationPrice();
            } else {
                requestCourseOrderDetail();
            }
        }
    }
    /**
     * 给指定控件绑定监听器
     */
    public void bindClickListeners() {
        agreementLayout.setOnClickListener(this);
        payButton.setOnClickListener(this);
        wechatPayLayout.setOnClickListener(this);
        aliPayLayout.setOnClickListener(this);
        huaweiPayLayout.setOnClickListener(this);
    }

    /**
     * View does not override equals, so the match is by instance: the passed row becomes selected
     * and every other row in payMethodLayouts is cleared.
     */
    private void selectPayMethod(LinearLayout payMethodLayout) {
        for (int i = 0; i < payMethodLayouts.length; i++) {
            if (payMethodLayout.equals(payMethodLayouts[i])) {
                payMethodLayouts[i].setSelected(true);
            } else {
                payMethodLayouts[i].setSelected(false);
            }
        }
    }

    /**
     * true shows the single pay bar used by the VIP and combination flows; false shows the
     * per-option buy layout used by handleVipPrices.
     */
    private void showNormalPayBar(boolean isShowNormalPayBar) {
        if (isShowNormalPayBar) {
            normalPayLayout.setVisibility(View.VISIBLE);
            buyLayout.setVisibility(View.GONE);
        } else {
            normalPayLayout.setVisibility(View.GONE);
            buyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the VIP goods card from the what 4 reply. On a non-success code it only shows a toast
     * and keeps the current views.
     */
    private void handleGoodsDetail(String respData) {
        ApiParams apiParams = new ApiParams(respData);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            // When the reply lacks vipType, the duration sent in the request is used, for example
            // 12 or -12, which keeps vipType non-zero so requestVipPay can proceed.
            vipType = (int) apiParams.getOrDefault("vipType", duration);
            View view = View.inflate(this, R.layout.layout_goods_option, null);
            ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
            TextView goodsNameView = (TextView) view.findViewById(R.id.tv_goods_name);
            TextView goodsDescView = (TextView) view.findViewById(R.id.tv_goods_desc);

            String orderIcon = (String) apiParams.getOrDefault("orderIcon", "");
            String goodsName = (String) apiParams.getOrDefault("goodsName", "");
            String goodsDesc = (String) apiParams.getOrDefault("goodsDesc", "");
            String price1 = apiParams.getString("price", "");

            // orderIcon is a relative path, so the CDN host is prefixed; an absent icon yields the
            // bare host.
            GlobalUtil.imageLoadNoDefault(iconView, "https://media.cdnhost.example" + orderIcon);
            goodsNameView.setText(goodsName);
            goodsDescView.setText(goodsDesc);
            favorablePrice = (double) apiParams.get("favorablePrice");
            if (favorablePrice <= 0) {
                favorableLayout.setVisibility(View.GONE);
            } else {
                favorableLayout.setVisibility(View.VISIBLE);
            }
            price = price1;
            favorablePriceView.setText("¥" + favorablePrice);
            priceView.setText("¥" + price);
            // Each successful reply appends another card to goodsListLayout; nothing is cleared
            // first.
            goodsListLayout.addView(view);
            showNormalPayBar(true);
        } else {
            ToastUtil.showLongToast("获取商品详情失败！请重试！");
        }
    }

    /**
     * Builds up to two price options for a single course from the what 6 reply. A success reply
     * with no "prices" closes the screen; FAIL_STATUS closes it with the server message; any other
     * code shows the message and keeps the screen open.
     */
    private void handleVipPrices(String respData) {
        ApiParams apiParams = new ApiParams(respData);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            addCourseView(apiParams);

            List<Map<String, ?>> prices = (List<Map<String, ?>>) apiParams.get("prices");
            if (prices == null || prices.isEmpty()) {
                ToastUtil.showToast(R.string.data_load_error);
                finish();
                return;
            }

            // Created once per activity, so a later reply overwrites keys 0 and 1 instead of
            // allocating new arrays.
            if (optionMonths == null) {
                optionMonths = new SparseIntArray();
                optionPrices = new SparseArray<>();
            }
            vipDiscount1 = (TextView) findViewById(R.id.tv_vip_discount_1);
            vipPrice1 = (TextView) findViewById(R.id.tv_vip_price_1);
            vipOldPrice1 = (DeleteLineTextView) findViewById(R.id.tv_vip_old_price_1);
            vipLayout1 = (FrameLayout) findViewById(R.id.ll_ll_vip_1);
            vipDiscount2 = (TextView) findViewById(R.id.tv_vip_discount_2);
            vipPrice2 = (TextView) findViewById(R.id.tv_vip_price_2);
            vipOldPrice2 = (DeleteLineTextView) findViewById(R.id.tv_vip_old_price_2);
            vipLayout2 = (FrameLayout) findViewById(R.id.ll_ll_vip_2);
            toBuyButton = (TextView) findViewById(R.id.tv_to_buy);

            // Splits the width left after 57dp of margins between the two option cards. For
            // example, on a 1080px screen where dip2px returns 171, each card is (1080 - 171) / 2
            // = 454px and the buy button is 1080 * 2 / 3 = 720px.
            int screenWidth = ScreenUtils.getScreenWidth();
            int width = (screenWidth - DensityUtil.dip2px(this, 57)) / 2;
            LayoutUtils.setLayoutWidth(vipLayout1, width);
            LayoutUtils.setLayoutWidth(vipLayout2, width);
            LayoutUtils.setLayoutWidth(toBuyButton, screenWidth * 2 / 3);

            vipLayout1.setOnClickListener(this);
            vipLayout2.setOnClickListener(this);
            toBuyButton.setOnClickListener(this);

            // The first option is also the default selection; its months go to selectedMonths and
            // its price to this.price.
            Map<String, ?> priceInfo = prices.get(0);
            String price = priceInfo.get("price") == null ? "" : String.valueOf(priceInfo.get("price"));
            String originalPrice = priceInfo.get("originalPrice") == null ? "" : String.valueOf(priceInfo.get("originalPrice"));
            // A missing months value falls back to 12 here and to 24 for the second option.
            int months = priceInfo.get("months") == null ? 12 : (int) priceInfo.get("months");
            // The discount badge is hidden when there is no reduction or when the original price
            // is "0", which would otherwise divide by zero.
            if (price.equals(originalPrice) || "0".equals(originalPrice)) {
                vipDiscount1.setVisibility(View.GONE);
            } else {
                // The discount is shown in tenths and truncated to one decimal, so 68 against 98
                // gives 6.938… and displays as "6.9折".
                double discount = Double.parseDouble(price) / Double.parseDouble(originalPrice) * 10;
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                // 设置精确到小数点后1位
                numberFormat.setMaximumFractionDigits(1);
                numberFormat.setRoundingMode(RoundingMode.DOWN);
                vipDiscount1.setText(numberFormat.format(discount) + "折");
                vipDiscount1.setVisibility(View.VISIBLE);
            }
            vipOldPrice1.setText(String.format("¥%s", originalPrice));
            vipPrice1.setText(price);
            toBuyButton.setText("确认支付：¥" + price + "元");
            vipOldPrice1.getPaint().setAntiAlias(true);
            // The local variable price shadows the field, so the field is written through this.
            this.price = price;

            optionMonths.put(0, months);
            optionPrices.put(0, price);
            selectedMonths = months;

            // The second card is shown only when the reply has at least two entries; any entries
            // after the second are ignored.
            if (prices.size() > 1) {
                priceInfo = prices.get(1);

                price = priceInfo.get("price") == null ? "" : String.valueOf(priceInfo.get("price"));
                originalPrice = priceInfo.get("originalPrice") == null ? "" : String.valueOf(priceInfo.get("originalPrice"));
                months = priceInfo.get("months") == null ? 24 : (int) priceInfo.get("months");
                if (price.equals(originalPrice) || "0".equals(originalPrice)) {
                    vipDiscount2.setVisibility(View.GONE);
                } else {
                    double discount = Double.parseDouble(price) / Double.parseDouble(originalPrice) * 10;
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    // 设置精确到小数点后1位
                    numberFormat.setMaximumFractionDigits(1);
                    numberFormat.setRoundingMode(RoundingMode.DOWN);
                    vipDiscount2.setText(numberFormat.format(discount) + "折");
                    vipDiscount2.setVisibility(View.VISIBLE);
                }
                vipOldPrice2.setText(String.format("¥%s", originalPrice));
                vipPrice2.setText(price);
                vipOldPrice2.getPaint().setAntiAlias(true);

                optionMonths.put(1, months);
                optionPrices.put(1, price);
                vipLayout2.setVisibility(View.VISIBLE);
            }
            showNormalPayBar(false);
        } else if (ApiParams.FAIL_STATUS.equals(apiParams.getCode())) {
            ToastUtil.showLongToast(apiParams.getMessage());
            finish();
        } else {
            ToastUtil.showLongToast(apiParams.getMessage());
        }
    }

    /**
     * Fills the combination course card and its normal and favorable prices from the what 7 reply,
     * then shows the single pay bar.
     */
    private void handleCombinationGoods(String respData) {
        ApiParams apiParams = new ApiParams(respData);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            addCourseView(apiParams);
            favorablePrice = (double) apiParams.get("favorablePrice");
            if (favorablePrice <= 0) {
                favorableLayout.setVisibility(View.GONE);
            } else {
                favorableLayout.setVisibility(View.VISIBLE);
            }
            price = apiParams.getString("price", "");
            favorablePriceView.setText("¥" + favorablePrice);
            priceView.setText("¥" + price);
            showNormalPayBar(true);
        } else if (ApiParams.FAIL_STATUS.equals(apiParams.getCode())) {
            ToastUtil.showLongToast(apiParams.getMessage());
            finish();
        } else {
            ToastUtil.showLongToast("获取商品详情失败！请重试！");
        }
    }

    /**
     * Inflates a course row with icon and name and appends it to goodsListLayout; it is shared by
     * the course and combination handlers.
     */
    private void addCourseView(ApiParams apiParams) {
        View view = View.inflate(this, R.layout.include_pay_course, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.iv_icon);
        TextView goodsNameView = (TextView) view.findViewById(R.id.tv_course_name);
        String orderIcon = (String) apiParams.getOrDefault("orderIcon", "");
        String itemName = (String) apiParams.getOrDefault("goodsName", "");

        GlobalUtil.imageLoadNoDefault(iconView, "https://media.cdnhost.example" + orderIcon);
        goodsNameView.setText(itemName);
        goodsListLayout.addView(view);
    }

    /**
     * An order with an empty alipayRequest closes the whole screen. Otherwise AlipayPayer reports
     * back through messageHandler, which handles the result in case 1.
     */
    private void startAlipay(ApiParams apiParams) {
        String alipayRequest = (String) apiParams.getOrDefault("alipayRequest", "");
        if (TextUtils.isEmpty(alipayRequest)) {
            ToastUtil.showLongToast("支付失败!请重试或联系客服！");
            finish();
        } else {
            AlipayPayer payer = new AlipayPayer(this, messageHandler);
            payer.pay(alipayRequest);
        }
    }
    /**
     * A missing huaweiPayId re-enables the button and stops. Otherwise it shows a non-cancelable
     * loading dialog and registers this activity on EventBus once; onDestroy removes the
     * registration.
     */
    private void startHuaweiPay(ApiParams apiParams) {
        String huaweiPayId = apiParams.getString("huaweiPayId", "");
        if (TextUtils.isEmpty(huaweiPayId)) {
            ToastUtil.showToast("订单信息不完整，支付失败！");
            payButton.setEnabled(true);
            return;
        }
        showLoadingDialog("正在拉起支付...", true);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * A new WxPayManager is created for each order and kept in payHelper; its outcome returns
     * later through onResp.
     */
    public void startWechatPay(ApiParams apiParams) {
        payHelper = new WxPayManager(this);
        payHelper.pay(apiParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn:
                //服务协议
                Html5Activity.start(this, "https://www.lingoapp.example/vip-agreement", "英语配音狂《服务协议》");
                break;
            case R.id.tv_pay_btn:
                //支付
                payStarted = true;
                if (courseId == null || "".equals(courseId)) {
                    //会员
                    requestVipPay(selectedPayType);
                } else {
                    if (combinationCourse) {
                        requestCombinationPay(selectedPayType);
                    } else {
                        requestCoursePay(selectedPayType);
                    }
                }
                break;
            case R.id.ll_wechat_pay:
                selectedPayType = wechatPayType;
                selectPayMethod((LinearLayout) view);
                break;
            case R.id.ll_ali_pay:
                selectedPayType = aliPayType;
                selectPayMethod((LinearLayout) view);
                break;
            case R.id.ll_huawei_pay:
                //华为支付
                selectedPayType = huaweiPayType;
                selectPayMethod((LinearLayout) view);
                break;
            case R.id.ll_ll_vip_1:
                // Tapping the card that is already selected does nothing. Otherwise it swaps the
                // two card backgrounds and updates selectedMonths and the button label from the
                // stored option.
                if (selectedMonths == optionMonths.get(0)) {
                    break;
                }
                vipLayout1.setBackgroundResource(R.drawable.bg_course_price_select);
                vipLayout2.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);
                selectedMonths = optionMonths.get(0);
                toBuyButton.setText("确认支付：¥" + optionPrices.get(0) + "元");
                break;
            case R.id.ll_ll_vip_2:
                if (selectedMonths == optionMonths.get(1)) {
                    break;
                }
                vipLayout2.setBackgroundResource(R.drawable.bg_course_price_select);
                vipLayout1.setBackgroundResource(R.drawable.bg_radius10_gray_d1d2d8_line);
                selectedMonths = optionMonths.get(1);
                toBuyButton.setText("确认支付：¥" + optionPrices.get(1) + "元");
                break;
            // Requires a login token: without one it shows LoginPopupWindow anchored at the button
            // and returns without ordering.
            case R.id.tv_to_buy:
                if (TextUtils.isEmpty(SettingUtil.getUserToken())) {
                    new LoginPopupWindow(this)
                            .show(view);
                    ToastUtil.showToast("请先登录!");
                    return;
                }
                // Unlike tv_pay_btn, this path leaves payStarted unchanged.
                requestCoursePay(selectedPayType);
                break;
        }
    }

    /**
     * Creates a VIP order for the current vipType and selectedPayType; the reply returns as what
     * 3.
     */
    private void requestVipPay(String payType) {
        //判断选择的支付方式是否为空
        if (payType == null || "".equals(payType)) {
            ToastUtil.show(this, "请选择一种支付方式");
            return;
        }
        //判断是否已选择会员类型
        if (vipType != 0) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            try {
                ApiParams apiParams = new ApiParams();
                apiParams.put("appIden", "01");
                apiParams.put("payType", payType);
                apiParams.put("vipType", vipType);
                apiParams.put("token", SettingUtil.getUserToken());
                apiParams.put("currentTime", GlobalUtil.getCurrentTime());
                // The extra alipayVersion field is sent only for Alipay orders.
                if (aliPayType.equals(selectedPayType)) {
                    apiParams.put("alipayVersion", 2);
                }
                HttpUtil.sendPostEncode(apiParams.toJsonString(), "https://api.lingoapp.example/api/app/vipPay/android/vipOrderReadyPay", messageHandler, 3, getRequestTag());
                payButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(this, "请选择一项付款");
        }
    }

    /**
     * When the intent is null, or an extra is absent, the field initializers and defaults apply,
     * for example duration 12 and combinationCourse false.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            courseId = intent.getStringExtra("courseId");
            logId = intent.getStringExtra("logId");
            combinationCourse = intent.getBooleanExtra("combinationCourse", false);
            duration = intent.getIntExtra("duration", 12);
        }
    }

    /**
     * Carries no extras, so the screen opens in the VIP flow with the default duration.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, WXPayEntryActivity.class);
    }

    /**
     * Sets a non-empty courseId, which sends initViews to the single-course price request.
     */
    public static Intent createCourseIntent(Context context, String courseId, String courseName, String price, String originalPrice) {
        Intent intent = new Intent(context, WXPayEntryActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("courseName", courseName);
        intent.putExtra("price", price);
        intent.putExtra("originalprice", originalPrice);
        return intent;
    }

    /**
     * Opens the VIP flow with a chosen duration, which becomes the vipType fallback.
     */
    public static void startWithDuration(Context context, int duration) {
        Intent intent = new Intent(context, WXPayEntryActivity.class);
        intent.putExtra("duration", duration);
        context.startActivity(intent);
    }

    /**
     * The combination flow needs both courseId and logId; initViews checks that they are present.
     */
    public static void startCombinationCourse(Context context, String courseId, String logId, boolean isCombinationCourse) {
        Intent intent = new Intent(context, WXPayEntryActivity.class);
        intent.putExtra("courseId", courseId);
        intent.putExtra("logId", logId);
        intent.putExtra("combinationCourse", isCombinationCourse);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntent reads getIntent(); without it the earlier
        // launch intent would be parsed again.
        setIntent(intent);
        //微信支付
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent( getIntent () , this );
    }
    @Override
    public void onReq(BaseReq req) {
    }
    /**
     * Responses of any type other than COMMAND_PAY_BY_WX are ignored.
     */
    @Override
    public void onResp(BaseResp resp) {
        //微信支付
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (payStarted) {
                // errCode values other than 0 and -2 are shown as a failure, and the pay button is
                // enabled again.
                if (resp.errCode == -1) {
                    ToastUtil.show(this, "支付失败");
                    payButton.setEnabled(true);
                } else if (resp.errCode == -2) {
                    ToastUtil.show(this, "支付已取消");
                    payButton.setEnabled(true);
                } else if (resp.errCode == 0) {
                    ToastUtil.show(this, "支付成功");
                    startActivity(new Intent(this,PaySuccessActivity.class));
                    finish();
                } else {
                    ToastUtil.show(this, "支付失败");
                    payButton.setEnabled(true);
                }
            } else {
                // Without payStarted, this instance did not start the payment, so the errCode is
                // passed to whichever EventBus subscriber is listening and this instance closes.
                EventBus.getDefault().post(new PayEvent(resp.errCode));
                finish();
            }
        }
    }

    /**
     * Nothing happens once the activity is finishing. The title changes on every call, but the
     * theme is applied only when the dialog is about to be shown.
     */
    private void showLoadingDialog(String message, boolean isUpdate) {
        if (isFinishing()) return;
        if (loadingMoreDialog == null) {
            loadingMoreDialog = new LoadingMoreDialog2(this, R.style.dialog);
            loadingMoreDialog.setCancelable(false);
        }
        loadingMoreDialog.setTitle(message);
        if (!loadingMoreDialog.isShowing()) {
            loadingMoreDialog.setDarkTheme(isUpdate);
            loadingMoreDialog.show();
        }
    }

    private void dismissLoadingMoreDialog() {
        if (loadingMoreDialog != null && loadingMoreDialog.isShowing()) {
            loadingMoreDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        dismissLoadingMoreDialog();
    }
}
