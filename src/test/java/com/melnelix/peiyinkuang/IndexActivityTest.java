/*
 * Builds IndexActivity under Robolectric, with the backend from AppHost running and Taps.begin
 * called before each test. It checks which fragment each bottom tab brings up and that a tab's
 * fragment is reused when the tab is tapped again. It also checks that a start asking for the
 * course tab opens it, and that an expired session leads to the login offer. It checks that an
 * organization account is welcomed only once, and that leaving the app kills the process the web
 * page runs in. The shown helper returns the one visible fragment and fails if there are two.
 */
package com.melnelix.peiyinkuang;

import static com.melnelix.peiyinkuang.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.Fragment;

import com.melnelix.peiyinkuang.base.Html5Activity;
import com.melnelix.peiyinkuang.fragment.MainDynamicFragment;
import com.melnelix.peiyinkuang.fragment.PersonalCenterFragment;
import com.melnelix.peiyinkuang.fragment.ShowFragment;
import com.melnelix.peiyinkuang.fragment.StudyFragment;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.view.dialog.OrganizationDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

/** The start: IndexActivity with its bottom tabs, each tab showing its own fragment. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void begin() {
        Taps.begin();
    }

    /** The one fragment of the home screen that is shown; the others are hidden. */
    private static Fragment shown(IndexActivity index) {
        Fragment visible = null;
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            // A fragment counts only when it is added, not hidden and has a view, so a fragment
            // hidden by a tab switch is skipped.
            if (f.isAdded() && !f.isHidden() && f.getView() != null) {
                // Fails as soon as a second fragment qualifies, so every tab switch must hide the
                // previous fragment.
                assertEquals("two tabs shown", null, visible);
                visible = f;
            }
        }
        // Returns null when nothing qualifies, which makes the instanceof checks in the tests
        // false.
        return visible;
    }

    @Test
    public void startShowsTheBottomTabsAndEachTabItsFragment() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        String screen = AppHost.screen(index);
        for (String tab : new String[]{"\"X秀\"", "\"课程\"", "\"发现\"", "\"我的\""}) {
            assertTrue(screen, screen.contains(tab));
        }
        assertTrue(shown(index) instanceof ShowFragment);
        assertTrue(AppHost.screen(index), AppHost.screen(index).contains("\"动态\""));
        tap(index, R.id.fl_course);
        assertTrue(shown(index) instanceof StudyFragment);
        tap(index, R.id.ll_personal_center);
        assertTrue(shown(index) instanceof PersonalCenterFragment);
        Fragment show = null;
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShowFragment) {
                show = f;
            }
        }
        // Tapping back to the show tab must bring up the same instance found by the loop above, as
        // the identity check below proves.
        tap(index, R.id.ll_show);
        // the tab's fragment is kept, not made again
        assertTrue(show == shown(index));

        // the discover tab's planet view turns every frame: frames now run only as the clock moves
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        tap(index, R.id.ll_discover);
        // The discover tab's fragment is found by the tag IS_LOGIN.
        Fragment discover = index.getSupportFragmentManager().findFragmentByTag("IS_LOGIN");
        assertTrue(discover instanceof MainDynamicFragment && !discover.isHidden());
        assertTrue(show.isHidden());
        assertTrue(index.findViewById(R.id.tv_discover).isSelected());
        assertFalse(index.findViewById(R.id.tv_show).isSelected());
    }

    @Test
    public void anExpiredSessionIsClearedAndTheLoginOffered() {
        // a stored session whose expiry reads 0
        android.content.SharedPreferences.Editor sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("userInfo", android.content.Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the stored session is in place before IndexActivity is
        // built.
        sp.putString("userToken", "old-token").putLong("tokenExpire", 0).commit();
        Robolectric.buildActivity(IndexActivity.class).setup();
        assertTrue(Taps.dialogText(), Taps.dialogText().contains("登录信息已过期，请重新登录"));
        // The token reads as empty afterwards, which shows the expired session was cleared during
        // start-up.
        assertEquals("", com.melnelix.peiyinkuang.utils.SettingUtil.getUserToken());
        Taps.tapInDialog("马上登录");
        Taps.assertStarted(com.melnelix.peiyinkuang.registerOrLogin.activity.LoginActivity.class);
    }

    @Test
    public void aStartAskedForTheCourseTabShowsIt() {
        // as the FM player's notification opens the app
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
                IndexActivity.createIntent(RuntimeEnvironment.getApplication(), "StudyFragment", false)).setup().get();
        // The fragment is passed as the failure message so a failure shows which one was visible.
        assertTrue(String.valueOf(shown(index)), shown(index) instanceof StudyFragment);
        assertTrue(index.findViewById(R.id.tv_course).isSelected());
    }

    @Test
    public void anOrganizationAccountIsWelcomedOnce() {
        Taps.logIn("13900005301", "sample-f-5301");
        // Runs the looper for 600 ms so the welcome dialog has time to appear after login.
        Taps.idle(600);
        assertTrue(Taps.dialog() instanceof OrganizationDialog);
        // Counts the OrganizationDialogs shown so far; the same count after a second start proves
        // the dialog was not shown again.
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OrganizationDialog).count();
        assertTrue(Taps.dialogText(), Taps.dialogText().contains("欢迎来到示例配音学院！\n和同学们一起练习配音吧"));
        Taps.press(Taps.dialog().findViewById(R.id.iv_close));
        Robolectric.buildActivity(IndexActivity.class).setup();
        Taps.idle(600);
        assertEquals(shown, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof OrganizationDialog).count());
    }

    @Test
    public void theExitEndsTheProcessTheWebPagesRunIn() throws Exception {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        tap(index, R.id.fl_setting);
        tap(Taps.follow(SettingListActivity.class), R.id.ll_privacy_protocol);
        Application app = RuntimeEnvironment.getApplication();
        // The next started activity must be Html5Activity; its manifest entry gives the name of
        // the process the page runs in.
        ActivityInfo page = app.getPackageManager().getActivityInfo(Taps.nextStarted(Html5Activity.class).getComponent(), 0);
        // the process the system starts for the page
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo(page.processName, 4242, null)));
        index.onBackPressed();
        index.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(4242));
    }
}
