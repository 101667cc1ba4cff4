/*
 * Drives the blacklist screen under Robolectric, with AppHost.start run once before any test, and
 * each test logged in under its own phone number so their blacklists stay apart. Server state is
 * set up through ApiRequests with a main-looper Handler. Each check polls with AppHost.waitFor for
 * up to 8000 ms, because the screen loads its data asynchronously. Tests read the screen either as
 * AppHost.screen text or by walking the view tree for a shown TextView.
 */
package com.melnelix.peiyinkuang.view;

import static org.junit.Assert.assertEquals;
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
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.personalCenter.activity.InteractiveBlackListActivity;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** A list screen's loading view (failed, reload, empty), its refresh and its load-more, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Adds userId to the logged-in account's blacklist and blocks until the handler receives any
     * message, success or not. The one-element array gives the anonymous Handler a flag it can set
     * and the lambda can read; 9 and 0L are passed through as given.
     */
    private static void blacklist(String userId) {
        boolean[] done = new boolean[1];
        ApiRequests.addUserBlacklist(userId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                done[0] = true;
            }
        }, 9, 0L);
        assertTrue(AppHost.waitFor(() -> done[0], 8000));
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly and whose isShown
     * is true, which needs it and every ancestor visible, so a hidden label with the same text is
     * skipped. Gives null when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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
        // Kept so the finally block can point the app back at the real server once the failed load
        // has been seen.
        String server = System.getProperty("app.server");
        int closedPort;
        // Port 0 lets the OS pick a free port. Closing the socket straight away leaves nothing
        // listening there, so the screen's first load is refused and shows the reload text.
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
            // Restored before the reload tap, so the retry reaches the working server.
            System.setProperty("app.server", server);
        }

        Taps.press(withText(list.getWindow().getDecorView(), "重新加载"));
        // The empty-list text is expected because nothing has been added to this account's
        // blacklist yet.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(list).contains("暂无内容!"), 8000));

        // Added only after the list has loaded, so it can appear only through the refresh below;
        // the assertion expects this user to show as Sample Voice A.
        blacklist("501");

        ((TwinklingRefreshLayout) list.findViewById(R.id.refreshLayout)).startRefresh();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(list).contains("Sample Voice A"), 8000));
    }

    @Test
    public void aFullPageLetsTheListLoadTheNextOne() {
        // The String.format with %04d makes 21 phone numbers, 13966660000 through 13966660020.
        // After each login, SettingUtil.getUserId gives that account's id. 21 is one more than the
        // 20 rows the first page is expected to hold.
        List<String> others = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            AppHost.logIn(RuntimeEnvironment.getApplication(), "1396666" + String.format("%04d", i), "secret123");
            others.add(SettingUtil.getUserId());
        }
        // The owner account, whose blacklist receives all 21 ids.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13955550002", "secret123");
        for (String other : others) {
            blacklist(other);
        }
        InteractiveBlackListActivity list = Robolectric.buildActivity(InteractiveBlackListActivity.class,
                new Intent().putExtra("type", "blackList")).setup().get();
        RecyclerView rows = list.findViewById(R.id.rcv);
        // Expects a full page of 20 out of 21, leaving exactly one row for the next page. The null
        // check keeps the poll from failing before the list has an adapter.
        assertTrue(AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 20, 8000));

        ((TwinklingRefreshLayout) list.findViewById(R.id.refreshLayout)).startLoadMore();
        // Load-more should add only the 21st row.
        assertTrue(AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 21, 8000));
    }

    /**
     * The loading dialog asked for in its light theme before it first shows (as the dubbing screen's
     * showLoadingDialog(msg, false) does) shows its title in black.
     */
    @Test
    public void aLoadingDialogAskedLightBeforeShowingShowsItsTitleInBlack() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13955550003", "secret123");
        InteractiveBlackListActivity screen = Robolectric.buildActivity(InteractiveBlackListActivity.class,
                new Intent().putExtra("type", "blackList")).setup().get();
        LoadingMoreDialog2 loading = new LoadingMoreDialog2(screen, R.style.dialog);
        loading.setCancelable(false);
        loading.setTitle("反馈内容提交中...");
        loading.setDarkTheme(false);
        loading.show();
        TextView title = loading.findViewById(R.id.tv);
        assertEquals("反馈内容提交中...", title.getText().toString());
        // Both sides are ARGB ints. getColor(int) is the Resources form that applies no theme.
        assertEquals(screen.getResources().getColor(R.color.black), title.getCurrentTextColor());
        loading.dismiss();
    }
}
