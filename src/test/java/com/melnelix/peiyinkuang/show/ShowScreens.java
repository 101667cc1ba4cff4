package com.melnelix.peiyinkuang.show;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.activity.SearchVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;

import org.robolectric.Robolectric;

/** Walking the dubbing screens as a user does: the home screen, the views on screen, the screens they open. */
public final class ShowScreens {
    private ShowScreens() {
    }

    /** The home screen; its first tab is the dubbing page. */
    static IndexActivity home() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        AppHost.waitFor(() -> false, 300);
        return index;
    }

    /** The visible view with this id, after letting the screen settle until one shows (null if none). */
    public static View view(Activity activity, int id) {
        View[] found = new View[1];
        AppHost.waitFor(() -> (found[0] = visible(activity.getWindow().getDecorView(), id)) != null, 5000);
        return found[0];
    }

    private static View visible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View v = visible(group.getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the visible view with this id once it listens for taps (a screen sets its listeners once it has loaded). */
    static void tap(Activity activity, int id) {
        View[] found = new View[1];
        AppHost.waitFor(() -> (found[0] = view(activity, id)) != null && found[0].hasOnClickListeners(), 8000);
        Taps.press(found[0]);
    }

    /** The visible text view showing exactly this text, waiting for it to show (null if it never does). */
    static TextView text(Activity activity, String text) {
        TextView[] found = new TextView[1];
        AppHost.waitFor(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null, 8000);
        return found[0];
    }

    static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView v = findText(group.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps what shows this text, as a finger does: the nearest view around it that listens for taps. */
    static void tapText(Activity activity, String text) {
        View v = text(activity, text);
        if (v == null) {
            throw new AssertionError("\"" + text + "\" not shown: " + AppHost.screen(activity));
        }
        Taps.pressAround(v);
        AppHost.waitFor(() -> false, 100);
    }

    /** From the home screen's material centre: its search for the words, then the named video's detail. */
    public static VideoDetailActivity videoDetail(String words, String name) {
        IndexActivity index = home();
        Taps.clearStarted();
        Taps.press(view(index, R.id.ll_material_center));
        Activity material = Taps.follow(BaseVideoSearchActivity.class);
        Taps.press(view(material, R.id.ll_search));
        Activity search = Taps.follow(SearchVideoActivity.class);
        ((TextView) search.findViewById(R.id.et_search)).setText(words);
        Taps.press((View) text(search, name).getParent());
        return Taps.follow(VideoDetailActivity.class);
    }

    /** Waits until the screen shows the text. */
    static boolean shows(Activity activity, String text) {
        return AppHost.waitFor(() -> AppHost.screen(activity).contains(text), 8000);
    }
}
