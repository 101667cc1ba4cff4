package com.melnelix.peiyinkuang.txIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.tencent.qcloud.tuikit.tuichat.ui.view.ChatView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the txIM tests share: logging in through the app's LoginUtil, and finding what a screen shows. */
public final class ImTestSupport {
    private ImTestSupport() {
    }

    /** An account on the backend stand-in, logged in through the app's LoginUtil; returns the user id. */
    static String logIn(Context context, String phone, String password) {
        AppHost.logIn(context, phone, password);
        idle(200);
        return SettingUtil.getUserId();
    }

    /** What the logged-in user's app sends to the backend stand-in (its own request client), and the answer. */
    public static ApiParams post(String url, Object... fields) {
        ApiParams params = new ApiParams();
        params.put("token", SettingUtil.getUserToken());
        for (int i = 0; i < fields.length; i += 2) {
            params.put((String) fields[i], fields[i + 1]);
        }
        String[] answer = new String[1];
        HttpUtil.sendPostEncode(params.buildParams(), url, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = String.valueOf(msg.obj);
            }
        }, 1, 0L);
        assertTrue(url, AppHost.waitFor(() -> answer[0] != null, 8000));
        return new ApiParams(answer[0]);
    }

    /** Runs the main looper with the clock moved on (for work the app posts with a delay). */
    /** The logged-in user follows this one, as the follow button of a home page does. */
    public static void follow(String userId) {
        final String[] answer = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = String.valueOf(msg.obj);
            }
        };
        ApiRequests.sendFollowUser(handler, userId, 7, 0, 0L);
        assertTrue(AppHost.waitFor(() -> answer[0] != null, 5000));
        assertEquals(ApiParams.SUCCESS_STATUS, new ApiParams(answer[0]).getStatus());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean shows(Activity activity, String text) {
        return AppHost.screen(activity).contains(text);
    }

    static boolean waitShows(Activity activity, String text) {
        return AppHost.waitFor(() -> shows(activity, text), 8000);
    }

    /** The first visible view under root whose text is exactly text (or contains it when whole is false). */
    static TextView findText(View root, String text, boolean whole) {
        List<TextView> found = new ArrayList<>();
        collect(root, v -> v instanceof TextView && v.getVisibility() == View.VISIBLE
                && (whole ? text.contentEquals(((TextView) v).getText()) : ((TextView) v).getText().toString().contains(text)), found);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(root, type::isInstance, found);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    private static <T extends View> void collect(View v, Predicate<View> match, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (match.test(v)) {
            @SuppressWarnings("unchecked") T t = (T) v;
            out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), match, out);
            }
        }
    }

    /** Clicks the row (an ancestor that listens) holding the text. */
    static void clickRowWithText(View root, String text) {
        TextView t = findText(root, text, false);
        assertTrue("shows " + text, t != null);
        Taps.pressAround(t);
    }

    /** Types the text into the chat's input and taps its send button. */
    static void send(Activity chat, String text) {
        ChatView chatView = chat.findViewById(R.id.chat_layout);
        chatView.getInputLayout().getInputText().setText(text);
        Taps.press(find(chatView.getInputLayout(), Button.class));
        idle(200);
    }

    /** Clicks the row of the dialog's list holding the text. */
    public static void clickRowWithTextInList(android.app.Dialog dialog, String text) {
        android.widget.ListView list = find(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        assertTrue("the dialog has a list", list != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findText(list.getAdapter().getView(i, null, list), text, false) != null) {
                // scrolled to, as a user scrolls a long list
                list.setSelection(i);
                Taps.idle();
                Taps.pressItem(list, i);
                return;
            }
        }
        throw new AssertionError("the list has no " + text);
    }
}
