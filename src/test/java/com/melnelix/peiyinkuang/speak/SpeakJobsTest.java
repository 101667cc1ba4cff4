/*
 * Walks the speaking screens under Robolectric, against the host started once for the class.
 * statements() logs in, opens the course tab's 口语 page and presses the first language. It then
 * presses the sample scene and topic, and returns the TopicTypeActivity once its statements show;
 * most tests begin there. The tests then press play, the more menu or a locked language and check
 * the row's progress view, toasts, the trial-over dialog text or the collections list. speakPage
 * and statementRow find the fragment and a statement's list row for those presses.
 */
package com.melnelix.peiyinkuang.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.fragment.SpeakFragment;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.speak.activity.SceneTypeActivity;
import com.melnelix.peiyinkuang.speak.activity.ThemeTypeActivity;
import com.melnelix.peiyinkuang.speak.activity.TopicTypeActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Speaking: the study tab's 口语 page → a language's scenes → a scene's topics (themes) → a topic's
 * statements; collecting a statement and finding it among the collections.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakJobsTest {

    /**
     * The host is started once for the whole class, before any test runs.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Searches the fragment tree depth first and returns the first SpeakFragment whose view
     * exists, so one whose view is not yet created is passed over. It returns null when none is
     * found, and callers poll for that with waitFor.
     */
    private static SpeakFragment speakPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SpeakFragment && f.getView() != null) {
                return (SpeakFragment) f;
            }
            // Only added fragments are searched, since asking a fragment that is not attached for
            // its child manager throws.
            SpeakFragment inner = f.isAdded() ? speakPage(f.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static TopicTypeActivity statements() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700301", "pass0301");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.press(index.findViewById(R.id.fl_course));
        // Waits up to 5 s for the 口语 tab to appear; the result is not checked, and the tap follows
        // either way.
        AppHost.waitFor(() -> MediaSteps.findText(index, "口语") != null, 5000);
        MediaSteps.tapText(index, "口语");
        // the open language (English) is the first picture of the page
        assertTrue(AppHost.waitFor(() -> speakPage(index.getSupportFragmentManager()) != null, 5000));
        RecyclerView languages = speakPage(index.getSupportFragmentManager()).getView().findViewById(R.id.rcv);
        // On timeout the assertion message carries AppHost.screen's dump of the index screen.
        assertTrue("no language:\n" + AppHost.screen(index), AppHost.waitFor(() -> languages.getChildCount() > 0, 10000));
        Taps.press(languages.getChildAt(0));

        SceneTypeActivity scenes = MediaSteps.follow(index, SceneTypeActivity.class);
        assertTrue("no scene:\n" + AppHost.screen(scenes),
                AppHost.waitFor(() -> MediaSteps.findText(scenes, "Sample scene: travel") != null, 10000));
        MediaSteps.tapText(scenes, "Sample scene: travel");

        ThemeTypeActivity themes = MediaSteps.follow(scenes, ThemeTypeActivity.class);
        assertTrue("no topic:\n" + AppHost.screen(themes),
                AppHost.waitFor(() -> MediaSteps.findText(themes, "Sample topic: at the airport(#travel)") != null, 10000));
        MediaSteps.tapText(themes, "Sample topic: at the airport");

        TopicTypeActivity topic = MediaSteps.follow(themes, TopicTypeActivity.class);
        assertTrue("no statement:\n" + AppHost.screen(topic),
                AppHost.waitFor(() -> MediaSteps.findText(topic, "Where is the gate?") != null, 10000));
        // The statement's second text must also show in the same list.
        assertNotNull(MediaSteps.findText(topic, "登机口在哪里？"));
        return topic;
    }

    @Test
    public void aLanguageNotYetOpenSaysSoAndOpensNothing() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.press(index.findViewById(R.id.fl_course));
        AppHost.waitFor(() -> MediaSteps.findText(index, "口语") != null, 5000);
        MediaSteps.tapText(index, "口语");
        assertTrue(AppHost.waitFor(() -> speakPage(index.getSupportFragmentManager()) != null, 5000));
        RecyclerView languages = speakPage(index.getSupportFragmentManager()).getView().findViewById(R.id.rcv);
        // More than one row must exist, since the locked language is the second.
        assertTrue(AppHost.waitFor(() -> languages.getChildCount() > 1, 10000));
        // the second language (Japanese) is locked
        Taps.press(languages.getChildAt(1));
        assertEquals("日语即将上线", ShadowToast.getTextOfLatestToast());
        // No activity was started from the index, so the tap ended with the toast.
        assertNull(org.robolectric.Shadows.shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void languageSceneThemeAndStatements() {
        TopicTypeActivity topic = statements();
        assertNotNull(MediaSteps.findText(topic, "Is this seat free?"));
    }

    /** The list row that shows this statement. */
    private static View statementRow(TopicTypeActivity topic, String text) {
        // Climbs from the matched text to the RecyclerView's direct child, so ids such as iv_play
        // resolve within that one row. The text must show inside a RecyclerView; otherwise
        // findText's null, or a parent that is not a View, ends the walk with an exception.
        View row = MediaSteps.findText(topic, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void aStatementPlays() {
        // Every media source reports a 3000 ms duration and no preparation delay, so a play ends
        // about 3 s after it starts.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        TopicTypeActivity topic = statements();
        View shown = statementRow(topic, "Where is the gate?");
        Taps.press(shown.findViewById(R.id.iv_play));
        // the play is logged first; its answer starts the sentence, whose row then shows its progress
        assertTrue(AppHost.screen(topic), AppHost.waitFor(() -> shown.findViewById(R.id.rpv_play).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void leavingTheStatementsBeforeAPlayIsAnsweredDoesNotCrash() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        TopicTypeActivity shown = statements();
        // the sentence's trial is over: it was played three times before
        for (int play = 1; play <= 3; play++) {
            // Each post records one play of statement 31 with play type 0 before the page is
            // opened again.
            com.melnelix.peiyinkuang.txIM.ImTestSupport.post(com.melnelix.peiyinkuang.utils.GlobalUtil.UPDATE_PLAY_LOG,
                    "statementId", "31", "playType", "0");
        }
        // A fresh TopicTypeActivity, built from the first one's intent, loads the statements after
        // those three plays.
        org.robolectric.android.controller.ActivityController<TopicTypeActivity> again =
                Robolectric.buildActivity(TopicTypeActivity.class, shown.getIntent()).setup();
        TopicTypeActivity topic = again.get();
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(topic, "Where is the gate?") != null, 10000));
        // the user taps play and leaves the page before the play is answered
        Taps.press(statementRow(topic, "Where is the gate?").findViewById(R.id.iv_play));
        // Teardown follows the tap at once, before any waiting lets the play's answer arrive.
        again.pause().stop().destroy();
        // A condition that is never true makes waitFor idle for the full 4 s, so late answers
        // reach the destroyed page.
        AppHost.waitFor(() -> false, 4000);
        assertTrue(!Taps.dialogText().contains("预览试学时间已到"));
    }

    @Test
    public void theTrialEndsAfterASentencesThreePlays() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        TopicTypeActivity topic = statements();
        View shown = statementRow(topic, "Is this seat free?");
        // Plays 1 to 3 must end without the dialog, and only the fourth shows it, as checked by
        // play == 4.
        for (int play = 1; play <= 4; play++) {
            Taps.press(shown.findViewById(R.id.iv_play));
            // The progress view becoming visible means this play has started.
            assertTrue(AppHost.waitFor(() -> shown.findViewById(R.id.rpv_play).getVisibility() == View.VISIBLE, 10000));
            // the sentence plays to its end (3 s); a user who is no VIP hears it three times, then the trial is over
            assertTrue(AppHost.waitFor(() -> shown.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE, 10000));
            // Half a second for the dialog to appear before its text is read.
            AppHost.waitFor(() -> false, 500);
            assertEquals(play == 4, Taps.dialogText().contains("预览试学时间已到"));
        }
    }

    @Test
    public void collectedStatementIsAmongTheCollections() {
        TopicTypeActivity topic = statements();
        View row = statementRow(topic, "Where is the gate?");
        Taps.press(row.findViewById(R.id.iv_more));
        // The more button opens a PopupWindow, and the application's shadow hands back the latest
        // one.
        PopupWindow more = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", more);
        // The ll2 entry of that menu is the one whose answer is the 收藏成功 toast waited for below.
        Taps.press(more.getContentView().findViewById(R.id.ll2));
        assertTrue("collecting was not answered",
                AppHost.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The collections list is opened directly from its createIntent with the argument 2, not
        // reached by navigation.
        MyCollectActivity collections = Robolectric.buildActivity(MyCollectActivity.class,
                MyCollectActivity.createIntent(topic, 2)).setup().get();
        assertTrue("the collection does not show:\n" + AppHost.screen(collections),
                AppHost.waitFor(() -> MediaSteps.findText(collections, "Where is the gate?") != null, 10000));
    }
}
