package com.melnelix.peiyinkuang;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.utils.GlobalUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a user does on a screen in these tests: tap, type, follow the screen that opens, read toasts and dialogs. */
public final class Taps {
    private Taps() {
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        press(view);
        idle();
    }

    /**
     * Taps the view as a finger does: only a view that is shown and has a size on the screen can be tapped, else the
     * test fails. A screen that has just changed is laid out first (the looper runs a frame).
     */
    public static void press(View view) {
        reach(view);
        view.performClick();
    }

    /** Presses and holds the view; like press, only a view that is shown and has a size. */
    public static void longPress(View view) {
        reach(view);
        view.performLongClick();
    }

    /** Taps the row at this position of a list or grid, as the list shows it. */
    public static void pressItem(AdapterView<?> list, int position) {
        reach(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " of " + name(list) + " is not shown", row);
        reach(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void reach(View view) {
        assertNotNull("nothing to tap", view);
        if (!reachable(view)) {
            idle();
        }
        String name = name(view) + where(view);
        assertTrue("a user cannot tap " + name + ": it is not shown", view.isShown());
        assertTrue("a user cannot tap " + name + ": it has no size", view.getWidth() > 0 && view.getHeight() > 0);
        // a scroll under way ends as the frames draw (the looper runs no draw pass)
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            v.computeScroll();
        }
        // as a user scrolls the screen until the control shows
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        if (view.isLayoutRequested()) {
            idle();
        }
        Rect seen = new Rect();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        assertTrue("a user cannot tap " + name + ": it lies at " + at[0] + "," + at[1] + " off the "
                        + screen.widthPixels + "x" + screen.heightPixels + " screen",
                view.getGlobalVisibleRect(seen) && seen.intersect(0, 0, screen.widthPixels, screen.heightPixels));
    }

    /** Taps what shows this view (a text, an icon): the nearest view around it that listens for taps. */
    public static void pressAround(View view) {
        assertNotNull("nothing to tap", view);
        View v = view;
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("nothing listens for a tap on " + name(view), v);
        press(v);
    }

    /** The view's size and the views around it, with their sizes and any that is not visible. */
    private static String where(View view) {
        StringBuilder out = new StringBuilder();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            out.append(v == view ? " (" : " in ").append(v == view ? "" : name(v)).append(v == view ? "" : " (")
                    .append(v.getWidth()).append('x').append(v.getHeight())
                    .append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? ", gone" : ", invisible")
                    .append(')');
        }
        return out.toString();
    }

    private static boolean reachable(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested();
    }

    private static String name(View view) {
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                name += " " + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException noName) {
                name += " #" + view.getId();
            }
        }
        return view instanceof TextView ? name + " \"" + ((TextView) view).getText() + "\"" : name;
    }

    /** A second tap on a guarded button: the app's double-tap guard counts 2 s of wall-clock time. */
    public static void tapAgain(Activity activity, int id) {
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        tap(activity, id);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    public static void agree(Activity activity, int checkBoxId) {
        ((CheckBox) activity.findViewById(checkBoxId)).setChecked(true);
    }

    /** Runs the main looper, and the given time of it. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper and a few frames of it (fragment transactions and their animations need frames). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The next screen the app started: checks its class and brings it up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> cls) {
        Intent next = nextStarted(cls);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Screens the app started and no step has followed yet, oldest first. */
    private static final List<Intent> STARTED = new ArrayList<>();

    private static void pump() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            STARTED.add(next);
        }
    }

    private static boolean is(Intent intent, Class<? extends Activity> cls) {
        return intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
    }

    /** Whether the app has started a screen of this class that no step has followed yet. */
    public static boolean hasStarted(Class<? extends Activity> cls) {
        pump();
        for (Intent i : STARTED) {
            if (is(i, cls)) {
                return true;
            }
        }
        return false;
    }

    /** The intent of the next screen of this class the app started (screens started before it are passed over). */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        pump();
        while (!STARTED.isEmpty()) {
            Intent i = STARTED.remove(0);
            if (is(i, cls)) {
                return i;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    public static void clearStarted() {
        pump();
        STARTED.clear();
    }

    /** Each test's start: no screens followed yet. */
    public static void begin() {
        clearStarted();
    }

    /** The popup window the app showed last (the login popup, ...). */
    public static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", p);
        return p;
    }

    public static void tapInPopup(int id) {
        press(popup().getContentView().findViewById(id));
        idle();
    }

    /** From the start: the "我的" tab's login icon opens the login popup. */
    public static PopupWindow loginPopup(Activity index) {
        tap(index, R.id.ll_personal_center);
        tap(index, R.id.iv_login_phone);
        PopupWindow p = popup();
        assertTrue(p.isShowing());
        return p;
    }

    /** Logs in from the start through the login popup, as a user of the "我的" tab does. */
    public static void logIn(String name, String password) {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        View popup = loginPopup(index).getContentView();
        ((TextView) popup.findViewById(R.id.edName)).setText(name);
        ((TextView) popup.findViewById(R.id.edPass)).setText(password);
        ((CheckBox) popup.findViewById(R.id.cb_user_agreement)).setChecked(true);
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        press(popup.findViewById(R.id.btn_submit));
        assertTrue("not logged in: " + toast(), AppHost.waitFor(
                () -> !android.text.TextUtils.isEmpty(com.melnelix.peiyinkuang.utils.SettingUtil.getUserToken()), 15000));
        clearStarted();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts the latest dialog shows. */
    public static String dialogText() {
        Dialog d = dialog();
        StringBuilder out = new StringBuilder();
        if (d != null) {
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Taps the view of the latest dialog that shows this text. */
    public static void tapInDialog(String text) {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        View v = find(d.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog: " + dialogText(), v);
        pressAround(v);
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    public static void assertStarted(Class<? extends Activity> cls) {
        assertTrue("not started: " + cls.getSimpleName(), hasStarted(cls));
    }
}
