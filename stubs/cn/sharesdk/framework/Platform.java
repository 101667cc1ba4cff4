// Stand-in for ShareSDK (cn.sharesdk): a share/sign-in platform; sign-in completes with this device's user of the platform (an id made once and kept on the device, and a name).
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
    static final int ACTION_USER_INFO = 8;
    static final int ACTION_SHARE = 9;

    private final String name;
    private boolean ssoDisabled;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void SSOSetting(boolean disable) {
        this.ssoDisabled = disable;
    }

    /** No authorisation is kept here (each showUser authorises anew); the device's user of the platform stays. */
    public void removeAccount(boolean removeCookie) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sign-in: reports this device's user of the platform with the fields the platform's user info carries
     * (Weibo: idstr, screen_name; WeChat: openid, unionid, nickname). The user is kept in the "ShareSDK"
     * preferences under "NAME.id" and "NAME.name", made on the first sign-in.
     */
    public void showUser(String account) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        Context context = MobSDK.getContext();
        if (context == null) {
            post(() -> l.onError(this, ACTION_USER_INFO, new IllegalStateException("MobSDK.init was not called")));
            return;
        }
        SharedPreferences users = context.getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
        String id = users.getString(name + ".id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            users.edit().putString(name + ".id", id).putString(name + ".name", name + "_" + id.substring(0, 6)).apply();
        }
        String userName = users.getString(name + ".name", id);
        final HashMap<String, Object> res = new HashMap<>();
        if (SinaWeibo.NAME.equals(name)) {
            res.put("idstr", id);
            res.put("screen_name", userName);
        } else {
            res.put("openid", id);
            res.put("unionid", id);
            res.put("nickname", userName);
        }
        post(() -> l.onComplete(this, ACTION_USER_INFO, res));
    }

    /** Reports a finished share to the listener. */
    void shareDone(final PlatformActionListener l) {
        if (l == null) {
            return;
        }
        post(() -> l.onComplete(this, ACTION_SHARE, new HashMap<>()));
    }

    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main != null) {
            new Handler(main).post(r);
        } else {
            r.run();
        }
    }
}
