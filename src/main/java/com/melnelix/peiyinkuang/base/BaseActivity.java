package com.melnelix.peiyinkuang.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melnelix.peiyinkuang.base.listener.TypeMarker;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the app's screens: a request tag of its own (the requests still pending when the screen
 * is destroyed are cancelled), the status bar style, and the app's events for the screens marked
 * {@link TypeMarker} (their @Subscribe methods). MyApplication keeps the activity stack.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final AtomicLong TAGS = new AtomicLong(1000L);

    private final long requestTag = TAGS.incrementAndGet();

    /** The tag this screen's requests are sent with. */
    public long getRequestTag() {
        return requestTag;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getClass().isAnnotationPresent(TypeMarker.class) && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        OkHttpUtils.getInstance().cancelTag(requestTag);
        if (getClass().isAnnotationPresent(TypeMarker.class) && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Lays the screen out under a transparent status bar, with dark status bar icons when
     * darkIcons is set (for a light top) and light ones otherwise.
     */
    public void initStatusBar(boolean darkIcons) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(lightStatusBar(flags, darkIcons));
    }

    /**
     * A solid status bar of the given colour, with dark icons when darkIcons is set.
     */
    protected void setStatusBarColor(int color, boolean darkIcons) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        int flags = window.getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(lightStatusBar(flags, darkIcons));
    }

    private static int lightStatusBar(int flags, boolean darkIcons) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        return flags;
    }
}
