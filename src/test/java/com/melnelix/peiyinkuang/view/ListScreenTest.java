package com.melnelix.peiyinkuang.view;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.personalCenter.activity.InteractiveBlackListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** A list screen's loading view (failed, reload, empty) and its pull-to-refresh, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void failedListIsReloadedThenRefreshedWithWhatWasAdded() throws Exception {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13955550001", "secret123");
        String server = System.getProperty("app.server");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("app.server", "http://127.0.0.1:" + closedPort);
        InteractiveBlackListActivity list;
        try {
            list = Robolectric.buildActivity(InteractiveBlackListActivity.class,
                    new Intent().putExtra("type", "blackList")).setup().get();
            assertTrue(AppHost.waitFor(() -> withText(list.getWindow().getDecorView(), "重新加载") != null, 8000));
        } finally {
            System.setProperty("app.server", server);
        }

        withText(list.getWindow().getDecorView(), "重新加载").performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(list).contains("暂无内容!"), 8000));

        boolean[] added = new boolean[1];
        ApiRequests.addUserBlacklist("501", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                added[0] = true;
            }
        }, 9, 0L);
        assertTrue(AppHost.waitFor(() -> added[0], 8000));

        ((TwinklingRefreshLayout) list.findViewById(R.id.refreshLayout)).startRefresh();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(list).contains("Sample Voice A"), 8000));
    }
}
