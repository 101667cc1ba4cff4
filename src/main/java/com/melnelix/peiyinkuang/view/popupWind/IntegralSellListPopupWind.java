/*
 * Shows a bottom popup where the user picks a points package and a payment method, accepts a
 * purchase statement and pays. The constructor builds the views, requests the package list, passes
 * the Activity intent to the WeChat SDK and registers with EventBus. Every network reply comes
 * back as a Message on one Handler. The list reply fills the grid. The ready-pay reply stores the
 * order and sends it to the chosen payment path. Results from WeChat callbacks or PayEvent go to
 * setResult. Success posts UpdateUserInfoEvent and dismisses, and the dismiss listener unregisters
 * and clears pending messages.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BasePromptActivity;
import com.melnelix.peiyinkuang.base.event.PayEvent;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.model.ChannelNo;
import com.melnelix.peiyinkuang.pay.alipay.AlipayPayer;
import com.melnelix.peiyinkuang.pay.alipay.AlipayResult;
import com.melnelix.peiyinkuang.pay.weixin.WxPayManager;
import com.melnelix.peiyinkuang.personalCenter.adapter.IntegralSellAdapter;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.SpanUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingDialog;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint({"InflateParams", "HandlerLeak", "NonConstantResourceId"})
public class IntegralSellListPopupWind extends PopupWindow implements View.OnClickListener, IWXAPIEventHandler {

    // Message what codes that handleMessage switches on. The list request and the ready-pay
    // request give INTEGRAL_SELL_LIST and ORDER_READY_PAY to HttpUtil as the reply code.
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private static final int ORDER_READY_PAY = 3;
    private static final int INTEGRAL_SELL_LIST = 4;

    // Holds the WxPayManager of the latest WeChat payment and is replaced on each one.
    private WxPayManager weiXinPay;

    private CheckBox cb_agreement;
    // Holds the order value of the latest successful ready-pay reply. It is set before the payment
    // path is entered.
    private String payOrder;
    private GridView gv_sell;
    private LoadingDialog loadingDialog;
    private LoadingMoreDialog2 moreDialog2;
    private TextView tv_pay, tv_title;
    private IntegralSellAdapter adapter;
    private View ll_content;
    private LinearLayout ll_wechat_pay, ll_huawei_pay;
    private LinearLayout ll_ali_pay;
    private ProgressBar pb_loading;
    // The three payment rows, so setPayType can keep exactly one of them selected.
    private LinearLayout[] payTypeArr;
    private Context mContext;
    // The no-argument Handler binds to the Looper of the constructing thread. Every case touches
    // views, so the popup must be built on the main thread.
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    AlipayResult result = new AlipayResult((Map<String, String>) msg.obj);
                    String resultStatus = result.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showToast("支付成功");
                        // Notifies other subscribers to refresh user data. dismiss then runs the
                        // dismiss listener cleanup.
                        EventBus.getDefault().post(new UpdateUserInfoEvent(3));
                        dismiss();
                    } else {
                        // “8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showToast("支付结果确认中");
                        } else {
                            // 其他值判断为支付失败
                            ToastUtil.showToast("支付失败");
                            tv_pay.setEnabled(true);
                            LogUtil.e(result.getResultInfo());
                        }
                    }
                    // The pay button is enabled again in every outcome, including while the result
                    // is still being confirmed.
                    tv_pay.setEnabled(true);
                    break;
                case SDK_CHECK_FLAG:
                    // Only a true value shows the prompt to check that Alipay is installed.
                    boolean checked = (boolean) msg.obj;
                    if (checked) {
                        ToastUtil.showToast("请确认您的支付宝是否正确安装");
                    }
                    break;
                case ORDER_READY_PAY:
                    // Hides the dialog shown by sendReadyPayRequest before branching, so every
                    // outcome leaves it closed.
                    showLoadingView(false);
                    ApiParams params = new ApiParams(msg.obj.toString());
                    // Only status "0000" counts as an order ready to pay. Any other status
                    // re-enables the button so the user can retry.
                    if ("0000".equals(params.getStatus())) {
                        // payMode is read when the reply arrives, not when the request was sent,
                        // so the currently selected row decides the path.
                        if (ALI_PAY.equals(payMode)) {
                            payOrder = (String) params.get("order");
                            AliPay(params);
                        } else if (WEI_XIN.equals(payMode)) {
                            payOrder = (String) params.get("order");
                            weiXinPay(params);
                        } else if (HUA_WEI.equals(payMode)) {
                            payOrder = (String) params.get("order");
                            huaWeiPay(params);
                        } else {
                            ToastUtil.showToast("未知错误请重试！");
                            tv_pay.setEnabled(true);
                        }
                    } else {
                        ToastUtil.showToast("获取订单失败！请重试！");
                        tv_pay.setEnabled(true);
                    }
                    break;
                case INTEGRAL_SELL_LIST:
                    // The raw response text is parsed in setData.
                    setData(msg.obj.toString());
                    break;
                // A message with what 0 is handled as a network error. It hides the loading
                // dialog and makes the pay button usable again.
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    showLoadingView(false);
                    tv_pay.setEnabled(true);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /* ************************************************************************************************* */
    private String payMode;//支付方式
    private String ALI_PAY = "2";//支付宝
    private String WEI_XIN = "4";//微信
    private String HUA_WEI = "6";//华为

    // mContext must be an Activity, since its intent is read here and AlipayPayer is built with
    // it. init runs before sendRequest because the reply handler fills views that init creates.
    public IntegralSellListPopupWind(Context mContext) {
        super(mContext);
        this.mContext = mContext;
        init();
        sendRequest();
        // 创建微信支付IWXAPI对象
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
        // Passes this as the event handler, so onReq or onResp run if the Activity intent carries
        // a WeChat SDK message.
        api.handleIntent(((Activity) mContext).getIntent(), this);
        EventBus.getDefault().register(this);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        // Inflates with a null root, so the root's layout params are not applied. Width and height
        // are set on the window below.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popupwind_integral_sell_list,
                null);
        initView(view);
        setListener();

        // 设置视图
        this.setContentView(view);
        // 设置弹出窗体的宽和高
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置弹出窗体可获取焦点
        this.setFocusable(true);
        this.setAnimationStyle(R.style.popupstyle_bottom);
        this.setInputMethodMode(INPUT_METHOD_NEEDED);
        // Together with INPUT_METHOD_NEEDED, this lets the soft keyboard appear and resize the
        // window instead of covering it.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setFocusable(true);

        // 设置弹窗背景
        ColorDrawable dw = new ColorDrawable(0);
        // A transparent but non-null background lets outside touches and the back key dismiss the
        // focusable popup.
        setBackgroundDrawable(dw);

        // 弹窗关闭监听
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Undoes what the constructor and show did: leaves EventBus, restores full alpha
                // after the 0.7 dim, and drops queued messages so a late reply cannot reach a
                // dismissed popup.
                EventBus.getDefault().unregister(IntegralSellListPopupWind.this);
                PopUpWindowUtil.setBackgroundAlpha(mContext, (float) 1.0);
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    private void initView(View contentView) {
        gv_sell = contentView.findViewById(R.id.gv_sell);
        ll_wechat_pay = contentView.findViewById(R.id.ll_wechat_pay);
        ll_ali_pay = contentView.findViewById(R.id.ll_ali_pay);
        ll_huawei_pay = contentView.findViewById(R.id.ll_huawei_pay);
        ll_content = contentView.findViewById(R.id.ll_content);
        pb_loading = contentView.findViewById(R.id.pb_loading);
        tv_pay = contentView.findViewById(R.id.tv_pay);
        tv_title = contentView.findViewById(R.id.tv_title);
        cb_agreement = contentView.findViewById(R.id.cb_agreement);
        payTypeArr = new LinearLayout[]{ll_wechat_pay, ll_ali_pay, ll_huawei_pay};

        // Without LinkMovementMethod the ClickableSpan inside the checkbox text would not receive
        // taps.
        cb_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder builder = new SpanUtils()
                .append("《积分购买声明》")
                .setForegroundColor(GeneralUtils.getColors(R.color.mainPink))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        // The statement text is read from SharedPreferences under "buyStatement",
                        // with an empty default, and shown by BasePromptActivity.
                        String buyStatement = SPUtils.getInstance().getString("buyStatement", "");
                        BasePromptActivity.start(mContext, R.layout.layout_integral_purchase_statement, "《积分购买声明》", buyStatement);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Keeps the link pink and removes the default underline that ClickableSpan
                        // would draw.
                        ds.setColor(GeneralUtils.getColors(R.color.mainPink));
                        ds.setUnderlineText(false);
                    }
                }).create();

        // Inserts "同意" (agree) at index 0, so the text reads as agreeing to the statement link.
        cb_agreement.setText(builder.insert(0, "同意"));

        //隐藏华为支付
        ll_huawei_pay.setVisibility(View.GONE);

        //默认选中微信支付
        ll_wechat_pay.setSelected(true);
        // Matches the preselected WeChat row, so payMode and the highlighted row start in sync.
        payMode = WEI_XIN;
    }

    /**
     * 是否已同意积分购买声明
     */
    private boolean isCanLogin() {
        // Returns true only when the box is checked. Otherwise it shows a toast and returns false,
        // which stops onClick before any request is sent.
        boolean agreement = cb_agreement.isChecked();
        if (agreement) {
            return true;
        } else {
            ToastUtils.showLong("同意《积分购买声明》才能进行购买!");
            return false;
        }
    }

    private void sendRequest() {
        try {
            // The list request carries the token, current time and channel number. If building it
            // throws, the error is only printed and the progress bar stays visible.
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("channelNo", ChannelNo.getAndroid());
            String param = params.buildParams();
            HttpUtil.sendPostEncode(param, "https://api.app.example/api/app/v1/integral/integralSellList", handler, INTEGRAL_SELL_LIST, true, GeneralUtils.getTagByContext(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendReadyPayRequest() {
        // Stops with a toast when no payment method is set.
        if (TextUtils.isEmpty(payMode)) {
            ToastUtil.showToast("请选择一种支付方式");
            return;
        }

        // The pay button gets its listener only in setData, after adapter is created, so a click
        // always finds a non-null adapter.
        if (adapter != null) {
            // A missing selection or id dismisses the popup instead of sending a request.
            Map<String, Object> map = adapter.getSelectedItem();
            if (map == null) {
                ToastUtil.showToast("异常!");
                dismiss();
                return;
            }
            // A null id becomes "", which the next check rejects.
            String id = map.get("id") == null ? "" : map.get("id").toString();
            if (TextUtils.isEmpty(id)) {
                ToastUtil.showToast("异常!");
                dismiss();
                return;
            }
            // The dialog is closed in ORDER_READY_PAY, in the what-0 error case, or in the catch
            // below.
            showLoadingView(true);
            try {
                ApiParams params = new ApiParams();
                params.put("token", SettingUtil.getUserToken());
                params.put("currentTime", GlobalUtil.getCurrentTime());
                params.put("integralId", id);
                params.put("payType", payMode);
                params.put("appIden", "01");
                if (ALI_PAY.equals(payMode)) {
                    // alipayVersion is added only for the Alipay method.
                    params.put("alipayVersion", 2);
                }
                String param = params.buildParams();
                String url = "https://api.app.example/api/app/v1/pay/integralReadyPay";
                HttpUtil.sendPostEncode(param, url, handler, ORDER_READY_PAY, GeneralUtils.getTagByContext(mContext));
                // Disabled once the request is sent, to block a second order. Failure, cancel and
                // error paths enable it again.
                tv_pay.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
                showLoadingView(false);
            }
        }
    }

    private void setData(String jsonData) {
        if (mContext == null) {
            return;
        }

        ApiParams params = new ApiParams(jsonData);
        // Three outcomes. Success fills the grid. A permission error opens LoginPopupWindow
        // anchored on gv_sell. Any other status toasts the server message. In the last two the
        // progress bar stays and the pay button gets no listener.
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            List<Map<String, Object>> list = params.getList();
            // An empty or missing list leaves nothing to buy, so the popup closes.
            if (list == null || list.isEmpty()) {
                ToastUtil.showToast("数据加载失败,请稍后再试!");
                dismiss();
                return;
            }

            String title = params.getString("title", "特惠！请选择购买的积分数量：");
            tv_title.setText(title);
            adapter = new IntegralSellAdapter(list, mContext);
            // Tapping a package rewrites the button text with that item's price. For example,
            // price 6 gives "确认支付：¥6元".
            adapter.setClickListener(price -> tv_pay.setText("确认支付：¥" + price + "元"));
            // Preselects the first item, which matches the price text built from list.get(0)
            // below.
            adapter.setSelectedPosition(0);
            gv_sell.setAdapter(adapter);
            ll_content.setVisibility(View.VISIBLE);
            pb_loading.setVisibility(View.GONE);

            Map<String, Object> map = list.get(0);
            // A missing price is shown as 0.
            String price = map.get("price") == null ? "0" : map.get("price").toString();
            tv_pay.setText("确认支付：¥" + price + "元");
            tv_pay.setEnabled(true);
            // The listener is attached only here, so paying cannot start before the list has
            // loaded.
            tv_pay.setOnClickListener(this);
        } else if (ApiParams.PERMISSION_ERROR_STATUS.equals(params.getStatus())) {
            //没有登录 弹出登录界面
            LoginPopupWindow loginPopupWindow = new LoginPopupWindow(mContext);
            loginPopupWindow.show(gv_sell);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    /**
     * 设置支付方式的样式
     */
    private void setPayType(LinearLayout layout) {
        // Compares each row with layout, so exactly the clicked row ends up selected.
        for (LinearLayout linearLayout : payTypeArr) {
            if (layout.equals(linearLayout)) {
                linearLayout.setSelected(true);
            } else {
                linearLayout.setSelected(false);
            }
        }
    }

    private void setListener() {
        ll_wechat_pay.setOnClickListener(this);
        ll_ali_pay.setOnClickListener(this);
        ll_huawei_pay.setOnClickListener(this);
    }

    public void show(View parent) {
        // Dims the Activity to 0.7 alpha. onDismiss restores it to 1.0.
        PopUpWindowUtil.setBackgroundAlpha(mContext, (float) 0.7);
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 显示或隐藏加载对话框
     *
     * @param isShow 显示或隐藏
     */
    private void showLoadingView(boolean isShow) {
        if (isShow) {
            // Each call creates a new dialog and replaces the reference, so hiding dismisses only
            // the latest one.
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.show();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        //点击事件
        switch (v.getId()) {
            case R.id.tv_pay:
                // Requires the agreement before a ready-pay request is sent.
                if (!isCanLogin()) return;
                sendReadyPayRequest();
                break;
            case R.id.ll_wechat_pay:
                // Each row click changes payMode and the highlighted row together.
                payMode = WEI_XIN;
                setPayType((LinearLayout) v);
                break;
            case R.id.ll_ali_pay:
                payMode = ALI_PAY;
                setPayType((LinearLayout) v);
                break;
            case R.id.ll_huawei_pay:
                payMode = HUA_WEI;
                setPayType((LinearLayout) v);
                break;
        }
    }

    /* ************************************* 支付方式 ************************************************* */

    private void AliPay(ApiParams params) {
        // A missing key falls back to "", which leads to the toast and dismiss below.
        String alipayRequest = (String) params.getOrDefault("alipayRequest", "");
        if (TextUtils.isEmpty(alipayRequest)) {
            ToastUtil.showLongToast("支付失败!请重试或联系客服！");
            dismiss();
            return;
        }
        // AlipayPayer is given the shared handler, so its reply comes back as a Message.
        AlipayPayer alipayPayer = new AlipayPayer((Activity) mContext, handler);
        alipayPayer.pay(alipayRequest);
    }

    private void huaWeiPay(ApiParams params) {
        // Shows the non-cancelable progress dialog in its dark theme. Its row is hidden in
        // initView.
        showLoadingMoreDialog("正在拉起支付...", true);
    }

    public void weiXinPay(ApiParams params) {
        // A new manager is built for each payment. The outcome returns through onResp or PayEvent
        // to setResult.
        weiXinPay = new WxPayManager(mContext);
        weiXinPay.pay(params);
    }

    private void showLoadingMoreDialog(String title, boolean isChangeColor) {
        // Created once and reused. The title is updated on every call, but the theme is applied
        // only when the dialog is not already showing.
        if (moreDialog2 == null) {
            moreDialog2 = new LoadingMoreDialog2(mContext, R.style.dialog);
            moreDialog2.setCancelable(false);
        }
        moreDialog2.setTitle(title);
        if (!moreDialog2.isShowing()) {
            moreDialog2.setDarkTheme(isChangeColor);
            moreDialog2.show();
        }
    }

    private void cancelLoadingMoreDialog2() {
        if (moreDialog2 != null && moreDialog2.isShowing()) {
            moreDialog2.dismiss();
        }
    }

    /* *********************************************************************************************** */

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only responses of type 5 reach setResult. Other types are ignored.
        if (resp.getType() == 5) {//支付
            setResult(resp.errCode);
        }
    }

    // MAIN thread mode lets setResult touch views. Events arrive only between registration in the
    // constructor and dismissal.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayEvent(PayEvent event) {
        setResult(event.getErrCode());
    }

    // 0 means success and -2 cancel; -1 and any other code are a failure that enables the pay
    // button again.
    private void setResult(int code) {
        // Tracing the branches: code -1 hits this first branch, -2 skips to the cancel branch, and
        // 0 reaches the success branch.
        if (code != 0 && code != -2) {
            ToastUtil.showToast("支付失败");
            tv_pay.setEnabled(true);
        } else if (code == -2) {
            ToastUtil.showToast("支付已取消");
            tv_pay.setEnabled(true);
        } else if (code == 0) {
            ToastUtil.showToast("支付成功");
            // Same success handling as the Alipay 9000 case: notify, then dismiss.
            EventBus.getDefault().post(new UpdateUserInfoEvent(3));
            dismiss();
        }
    }
}
