/*
 * Handles the account session. A password or stored-token login is posted to the server, with the
 * caller's Handler passed on to HttpUtil. saveUserInfo then stores the returned user map, records
 * organization details and logs into Tencent IM. out() undoes this: it logs out of IM, clears the
 * stored user data and posts a logout event. txImConnect reads back what saveUserInfo stored, so
 * it must run after a save.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.LoginEvent;
import com.melnelix.peiyinkuang.base.event.OrzAccountEvent;
import com.melnelix.peiyinkuang.base.model.UserInfo;
import com.melnelix.peiyinkuang.registerOrLogin.organization.OrganizationUserStore;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginUtil {
    public static final String LOGIN_NUMBER = "LOGIN_NUMBER";
    // 登陆方式
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    //登录方式(0为普通登录,3为微信登录,4为微博登录,5为华为登录)
    public static final int LOGIN_TYPE_PS = 0;
    public static final int LOGIN_TYPE_WX = 3;
    public static final int LOGIN_TYPE_WB = 4;
    public static final int LOGIN_TYPE_HW = 5;

    /**
     * These are LoginEvent kinds; out() posts TYPE_OUT.
     */
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_OUT = 1;



    /**
     * Sends the password as its MD5 hash, together with the current time in milliseconds;
     * loginType goes on to HttpUtil with the Handler. Any exception is only printed, so the caller
     * hears nothing when the request could not be built.
     */
    public static void Login(String userName, String password, Handler handler, final int loginType) {
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("userName", userName);
            apiParams.put("password", MD5Util.MD5(password));
            apiParams.put("currentTime", System.currentTimeMillis());
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.app.example/api/app/v1/quickLogin", handler, loginType, -1L);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void out() {
        // Nothing happens, not even the event, when no token is stored, so a second call posts no
        // second event.
        if (!TextUtils.isEmpty(SettingUtil.getUserToken())) {
            // The IM logout finishes asynchronously; local data is cleared without waiting for its
            // callback.
            txImOut();

            SettingUtil.clearUserInfo(MyApplication.getAppContext());
            SPUtils.setParam(MyApplication.getAppContext(), "canDubRecommend", false);
            SPUtils.setParam(MyApplication.getAppContext(), "canSuperiorRecommend", false);
            // orzOpenState is 3 after logout; saveOrganizationInform sets it to 1.
            SPUtils.getInstance().put("orzOpenState", 3);

            EventBus.getDefault().post(new LoginEvent(TYPE_OUT));
        }
    }

    /**
     * Returns silently, with no request and nothing sent to the handler, when no user is stored or
     * the user's token is null or empty.
     */
    public static void tokenLogin(Context context, Handler handler, final int loginType) {
        UserInfo userInfo = SettingUtil.getUserInfo(context);
        if (userInfo == null) {
            return;
        }
        String userToken = userInfo.getUserToken();
        if (userToken == null || "".equals(userToken)) {
            return;
        }
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("token", userToken);
            apiParams.put("currentTime", System.currentTimeMillis());
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.buildParams(), "https://api.app.example/api/app/v1/quickLogin/checkToken", handler, loginType, GeneralUtils.getTagByContext(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the login response map; returns false for an empty map or when any step throws.
     * Absent keys default to empty strings, except that sex defaults to "0", expiryTime and
     * tokenExpire to 0, userLevel to -1 and timberAuthenticate to 1. expiryTime and tokenExpire
     * must hold Long values, because an Integer there throws ClassCastException before anything is
     * saved. userLevel "3" parses to 3, while "3.0" throws and also ends in false.
     */
    public static boolean saveUserInfo(Context context, Map map, boolean isToOpenOrgan) {
        if (map.isEmpty()) {
            return false;
        }
        try {
            SettingUtil.saveUserInfo(context.getApplicationContext(),
                    String.valueOf((map.get("userName") == null) ? "" : map.get("userName")),
                    String.valueOf((map.get("identity") == null) ? "" : map.get("identity")),
                    String.valueOf((map.get("userId") == null) ? "" : map.get("userId")),
                    String.valueOf((map.get("headPicture") == null) ? "" : map.get("headPicture")),
                    String.valueOf((map.get("email") == null) ? "" : map.get("email")),
                    String.valueOf((map.get("phone") == null) ? "" : map.get("phone")),
                    (Long) (map.get("expiryTime") == null ? 0L : map.get("expiryTime")),
                    String.valueOf((map.get("buyVip") == null) ? "" : map.get("buyVip")),
                    "",
                    String.valueOf((map.get("userToken") == null) ? "" : map.get("userToken")),
                    (Long) (map.get("tokenExpire") == null ? 0L : map.get("tokenExpire")),
                    String.valueOf((map.get("bgImage") == null) ? "" : map.get("bgImage")),
                    String.valueOf((map.get("rongCloudToken") == null) ? "" : map.get("rongCloudToken")),
                    String.valueOf((map.get("pwdIden") == null) ? "" : map.get("pwdIden")),
                    String.valueOf((map.get("signature") == null) ? "" : map.get("signature")),
                    String.valueOf((map.get("sex") == null) ? "0" : map.get("sex")),
                    (map.get("userLevel") == null ? -1 : Integer.parseInt(String.valueOf(map.get("userLevel")))),
                    (map.get("timberAuthenticate") == null ? 1 : Integer.parseInt(String.valueOf(map.get("timberAuthenticate")))),
                    String.valueOf((map.get("userSig") == null) ? "" : map.get("userSig")),
                    String.valueOf((map.get("faceSurround") == null) ? "" : map.get("faceSurround"))
            );
            // These run after the user is stored; if either one throws, the user info stays saved
            // but the method still returns false.
            saveOrganizationInform(context, map, isToOpenOrgan);
            txImConnect(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Logs into Tencent IM with the user id and userSig from the stored user info. On success, it
     * pushes the profile with the head picture path prefixed by the media host; errors are only
     * logged.
     */
    public static void txImConnect(final Context context) {
        final UserInfo userInfo = SettingUtil.getUserInfo(context);
        // 初始化腾讯im

        LogUtil.i("init txIm");
        // SDKAppID: placeholder
        TUILogin.login(context, 0, userInfo.getUserId(), userInfo.getUserSig(),
                new TUICallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        LogUtil.i("im connect error:" + errorCode + ";" + errorMsg);
                    }

                    @Override
                    public void onSuccess() {
                        LogUtil.i("txIm login onSuccess");
                        LoginUtil.modifySelfProfile(userInfo.getUserName(), "https://media.app.example" + userInfo.getHeadPicture(), userInfo.getSignature());
                    }
                });
    }

    public static void txImOut() {
        TUILogin.logout(new TUICallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                LogUtils.d(" TUILogin.logout onError:" + errorCode + ";" + errorMsg);
            }

            @Override
            public void onSuccess() {
                LogUtils.d(" TUILogin.logout onSuccess");
            }
        });
    }

    public static void modifySelfProfile(String nickName, String headImg, String signature) {

    }

    public static void modifySelfProfile(HashMap<String, Object> param) {

    }

    /**
     * Reads the organization fields, treating null as empty and any other value by its string
     * form. If the icon, name or welcome text is empty, it returns at once and ignores
     * isToOpenOrgan. It never overwrites a user id that OrganizationUserStore already holds. When
     * isToOpenOrgan is true, it sets orzOpenState to 1 and sends OrzAccountEvent(true), even if
     * the user was already stored.
     */
    private static void saveOrganizationInform(Context context, Map map, boolean isToOpenOrgan) {
        String yourOrganizationIcon = map.get("orzIcon") == null ? "" : map.get("orzIcon") + "";
        String yourOrganizationName = map.get("orzName") == null ? "" : map.get("orzName") + "";
        String welcomeText = map.get("orzWelcomeText") == null ? "" : map.get("orzWelcomeText") + "";
        String userId = map.get("userId") == null ? "" : map.get("userId") + "";
        String userName = map.get("userName") == null ? "" : map.get("userName") + "";

        if ("".equals(yourOrganizationIcon) || "".equals(yourOrganizationName) || "".equals(welcomeText)) {
            return;
        }
        final OrganizationUserStore organizationUserStore = OrganizationUserStore.getInstance(context.getApplicationContext());
        if (!organizationUserStore.hasUser(userId)) {                 // 没有这个用户时才保存
            organizationUserStore.saveUser(userId, userName, yourOrganizationName, welcomeText, yourOrganizationIcon);
        }
        if (isToOpenOrgan) {
            SPUtils.getInstance().put("orzOpenState", 1);
            EventBusUtils.sendStickyEvent(new OrzAccountEvent(true));
        }

    }
}
