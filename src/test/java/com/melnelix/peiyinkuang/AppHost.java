package com.melnelix.peiyinkuang;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.utils.LoginUtil;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host the app runs in here: the backend stand-in on a loopback port, the settings that point the app at
 * it (app.server, app.key, app.upload.dir), the "BC" provider a device has, and a reader of what a screen shows.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Points the app at a loopback port nothing listens on, as if the network were down, until closed. */
    public static AutoCloseable offline() throws IOException {
        String server = System.getProperty("app.server");
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty("app.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        return () -> System.setProperty("app.server", server);
    }

    /** Starts the backend stand-in once per JVM and points the app at it. */
    public static synchronized void start() throws IOException {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new com.android.internal.org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        if (System.getProperty("app.key") == null) {
            // a key made up for this run; the app and the backend stand-in read the same setting
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            StringBuilder key = new StringBuilder();
            for (byte b : bytes) {
                key.append(String.format("%02x", b));
            }
            System.setProperty("app.key", key.toString());
        }
        if (System.getProperty("app.upload.dir") == null) {
            File dir = Files.createTempDirectory("app-upload").toFile();
            System.setProperty("app.upload.dir", dir.getPath());
        }
        int port = BackendServer.start(Integer.getInteger("app.port", 0));
        System.setProperty("app.server", "http://127.0.0.1:" + port);
    }

    /**
     * Begins behind the sign-up: an account with this phone and password on the backend stand-in, logged in
     * through the app's own LoginUtil (the login request, then the saved user as LoginActivity saves it).
     */
    public static void logIn(Context context, String phone, String password) {
        BackendServer.addAccount(phone, password);
        final Map<?, ?>[] data = new Map<?, ?>[1];
        final StringBuilder replies = new StringBuilder();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!(msg.obj instanceof String)) {
                    return;
                }
                boolean first = replies.length() == 0;
                replies.append(' ').append(msg.obj);
                ApiParams answer = new ApiParams((String) msg.obj);
                if (ApiParams.SUCCESS_STATUS.equals(answer.getStatus())) {
                    data[0] = answer.getData();
                } else if (first && ((String) msg.obj).startsWith("error=")) {
                    // the host's connection failed (HttpUtil's "error=" reply), not the login: sent once more
                    LoginUtil.Login(phone, password, this, LoginUtil.LOGIN_TYPE_PS);
                }
            }
        };
        LoginUtil.Login(phone, password, handler, LoginUtil.LOGIN_TYPE_PS);
        if (!waitFor(() -> data[0] != null, 10000)) {
            throw new AssertionError("login of " + phone + " did not succeed; replies:" + replies);
        }
        LoginUtil.saveUserInfo(context, data[0], false);
    }

    /**
     * Runs the main looper until the condition holds (answers from the backend come back on it); its clock moves on
     * with the time waited, as a device's does, so frames and delayed posts run meanwhile.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** What the activity's window shows: one line per visible view, with its id and text. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
