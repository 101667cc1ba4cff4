// Stand-in for ShareSDK (cn.sharesdk): a share/sign-in platform; no platform app is on this device, so sign-in reports an error.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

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

    /** No account is ever stored here, so there is nothing to remove. */
    public void removeAccount(boolean removeCookie) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Sign-in: the platform's app is not installed, as on a device without it. */
    public void showUser(String account) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        post(() -> l.onError(this, ACTION_USER_INFO,
                new IllegalStateException(name + " client is not installed")));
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
