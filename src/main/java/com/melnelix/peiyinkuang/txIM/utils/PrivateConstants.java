/*
 * Holds compile-time configuration for vendor push channels (FCM, Huawei, Xiaomi, Meizu, OPPO,
 * vivo) and for Bugly crash reporting. Each vendor block pairs a long business id with the string
 * credentials that vendor's block declares. Because every field is a static final primitive or
 * String literal, the compiler inlines the values into the code that reads them, so changing one
 * means rebuilding those callers too. The class has no behaviour or state beyond these constants.
 */
package com.melnelix.peiyinkuang.txIM.utils;

/**
 * Never instantiated for state; fields are read directly as PrivateConstants.NAME.
 */
public class PrivateConstants {
    // 谷歌FCM推送配置
    public static final long GOOGLE_FCM_PUSH_BUZID =0; // FCM推送的buzid
    ////////////////////////////////////////////////////////////////

    // 华为推送配置
    public static final String HW_PUSH_APPID = ""; // 华为推送的appid
    public static final long HW_PUSH_BUZID = 0; // 华为推送的buzid
    ////////////////////////////////////////////////////////////////

    // 小米推送配置
    public static final long XM_PUSH_BUZID = 0; // 小米推送的buzid
    public static final String XM_PUSH_APPID = ""; // 小米推送的appid
    public static final String XM_PUSH_APPKEY = ""; // 小米推送的appkey
    ////////////////////////////////////////////////////////////////

    // 魅族推送配置
    public static final long MZ_PUSH_BUZID = 0; // 魅族推送的buzid
    public static final String MZ_PUSH_APPID = ""; // 魅族推送的appid
    public static final String MZ_PUSH_APPKEY = ""; // 魅族推送的appkey
    ////////////////////////////////////////////////////////////////

    // OPPO推送配置
    public static final long OPPO_PUSH_BUZID = 0; // OPPO推送的buzid
    public static final String OPPO_PUSH_APPID = ""; // OPPO推送的appid
    public static final String OPPO_PUSH_APPKEY = ""; // OPPO推送的appkey
    /**
     * OPPO is the only vendor block that declares an app secret on top of its appid and appkey.
     */
    public static final String OPPO_PUSH_APPSECRET = ""; // OPPO推送的appsecret
    ////////////////////////////////////////////////////////////////

    // vivo推送配置
    public static final long VIVO_PUSH_BUZID = 0; // vivo推送的buzid
    public static final String VIVO_PUSH_APPID = ""; // vivo推送的appid
    public static final String VIVO_PUSH_APPKEY = ""; // vivo推送的appkey
    ////////////////////////////////////////////////////////////////

    // Bugly崩溃上传的appId
    public final static String BUGLY_APPID = "";
}
