/*
 * Starts a WeChat in-app payment. The constructor creates an API handle for the fixed app id and
 * registers it, and pay copies server-supplied order fields into a PayReq and sends it through
 * that same handle.
 */
package com.melnelix.peiyinkuang.pay.weixin;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melnelix.peiyinkuang.api.ApiParams;

/**
 * 微信支付相关操作工具
 */
public class WxPayManager {
    private IWXAPI api;
    private final String appID = "YOUR_WECHAT_APP_ID";

    public WxPayManager(Context context) {
        api = WXAPIFactory.createWXAPI(context, appID);
        api.registerApp(appID);
    }

    /**
     * @param apiParams 从service接口获得的数据格式
     */
    public void pay(ApiParams apiParams) {
        // Any missing key falls back to an empty string. Each value is cast to String, so a
        // non-string value in ApiParams throws ClassCastException before anything is sent.
        PayReq request = new PayReq();
        request.appId              = (String) apiParams.get("appid", "");
        request.partnerId       = (String) apiParams.get("partnerid", "");
        request.prepayId       = (String) apiParams.get("prepayid", "");
        request.nonceStr        = (String) apiParams.get("noncestr", "");
        request.timeStamp     = (String) apiParams.get("timestamp", "");
        request.sign               = (String) apiParams.get("sign", "");
        request.packageValue = "Sign=WXPay";
        request.extData = "app data"; // optional
        api.sendReq(request);
    }
}
