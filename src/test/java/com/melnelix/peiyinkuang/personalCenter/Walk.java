package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The personal-centre tests' way through the app: log in, open the 我的 tab, click, follow what starts. */
final class Walk {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private Walk() {
    }

    /** A fresh account on the backend stand-in, logged in through the app; returns its phone. */
    static String logInNewUser() {
        forgetStateOfEarlierTests();
        String phone = String.format("139%08d", NEXT.incrementAndGet() % 100000000);
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "secret123");
        return phone;
    }

    /** IndexActivity with its personal-centre tab selected and the user's counters loaded. */
    static IndexActivity personalCentre() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        click(index, R.id.ll_personal_center);
        String name = com.melnelix.peiyinkuang.utils.SettingUtil.getUserInfo(index).getUserName();
        AppHost.waitFor(() -> name != null && name.contentEquals(((TextView) inCentre(index, R.id.tv_user_name)).getText()), 5000);
        return index;
    }

    static void click(Activity activity, int id) {
        Taps.press(activity.findViewById(id));
        ShadowLooper.idleMainLooper();
    }

    /** The activity the given one started last, built and resumed as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** Runs the looper until the screen shows the text. */
    static boolean shows(Activity activity, String text) {
        return AppHost.waitFor(() -> AppHost.screen(activity).contains(text), 5000);
    }

    /** Presses the positive button of the dialog shown last (the app's DoubleChoiceDialog). */
    static void confirmDialog() {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        Taps.press(dialog.findViewById(R.id.positiveButton));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the looper, frames included (a popup's lists are laid out in them), until the popup window shown last shows the text. */
    static boolean popupShows(String text) {
        return AppHost.waitFor(() -> {
            com.melnelix.peiyinkuang.Taps.idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && find(popup.getContentView(), text) != null;
        }, 5000);
    }

    /** Clicks the view showing this text in the popup window shown last. */
    static void choose(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", popup);
        View item = find(popup.getContentView(), text);
        assertNotNull("popup has no " + text, item);
        Taps.pressAround(item);
        ShadowLooper.idleMainLooper();
    }

    /** Taps what shows this text, as a finger does: the nearest view around it that listens for taps. */
    static void tapText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        Taps.pressAround(view);
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the image picker hands back (result 1004, "extra_result_items") for one picture made here. */
    static Intent pickedPicture() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked_" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem();
        item.path = file.getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        return new Intent().putExtra("extra_result_items", items);
    }

    /** Clicks the row at this adapter position of the list (scrolled to it first, as a user does). */
    static void clickRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.scrollToPosition(position);
        Taps.idle();
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, row);
        Taps.press(row.itemView);
        ShadowLooper.idleMainLooper();
    }

    /** On the user's own home page (我的 → the head), opens 添加音色 and waits for this timbre in its popup. */
    static void addTimbre(IndexActivity index, String shown) {
        Taps.press(inCentre(index, R.id.rl_user_parent));
        OtherPeopleHomePageActivity home = follow(index, OtherPeopleHomePageActivity.class);
        // the home page's answer: no timbres yet, so the owner gets the add button
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.tv_add_timbre).hasOnClickListeners(), 5000));
        click(home, R.id.tv_add_timbre);
        assertTrue(popupShows(shown));
    }

    /** On the user's own home page (我的 → the head), adds these timbres in this order and confirms them. */
    static void chooseTimbres(IndexActivity index, String... timbres) {
        addTimbre(index, timbres[0]);
        for (String timbre : timbres) {
            choose(timbre);
        }
        choose("确定");
        confirmDialog();
        assertTrue(toast("设置成功!"));
    }

    static boolean toast(String text) {
        return AppHost.waitFor(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * State the app keeps for the life of its process and an earlier test left behind (under Robolectric every test
     * has a new application in the same process): the time of the last click GlobalUtil.isFastClick let through.
     */
    static void forgetStateOfEarlierTests() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.melnelix.peiyinkuang.utils.GlobalUtil.class, "lastClickTime", 0L);
    }

    /** A view of the personal-centre tab itself (other tabs of IndexActivity use the same ids). */
    @SuppressWarnings("unchecked")
    static <V extends View> V inCentre(IndexActivity index, int id) {
        for (androidx.fragment.app.Fragment f : index.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.melnelix.peiyinkuang.fragment.PersonalCenterFragment) {
                return (V) f.requireView().findViewById(id);
            }
        }
        throw new AssertionError("the personal centre is not shown");
    }
}
