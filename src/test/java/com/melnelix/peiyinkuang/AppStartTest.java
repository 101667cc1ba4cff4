package com.melnelix.peiyinkuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.view.dialog.UserAgreementTipsDialog;
import com.melnelix.peiyinkuang.welcome.activity.GuideActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app's start, as the README's start command runs it: the launcher from the manifest, stopped by the
 * signature check (its stand-in always refuses), then IndexActivity behind it; prints what each screen shows. Then
 * what the launcher reaches only after the check: the guide, the user agreement dialog and the start-up advert.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Test
    public void launcherIsRefusedThenIndexShowsItsTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch.getComponent().getClassName();
        System.out.println("launcher: " + launcher);
        try {
            Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup();
            fail("the signature check let the launcher past");
        } catch (SecurityException refused) {
            System.out.println("signature check: " + refused.getMessage());
        }

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        AppHost.waitFor(() -> false, 1500);
        String screen = AppHost.screen(index);
        System.out.println("IndexActivity shows:\n" + screen);
        assertTrue(screen.contains("#ll_show"));
        assertTrue(screen.contains("#ll_personal_center"));
        assertEquals("com.melnelix.peiyinkuang.welcome.activity.WelcomeActivity", launcher);
    }

    // Behind the signature check: what WelcomeActivity starts and shows after it, begun the way it begins them.

    @Test
    public void guideIsSwipedToItsLastPageWhichLeadsHome() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        ViewPager pages = guide.findViewById(R.id.vp);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(AppHost.screen(guide).contains("\"趣味配音\""));
        assertFalse(AppHost.screen(guide).contains("立即体验"));
        pages.setCurrentItem(2);
        Taps.idle();
        assertTrue(AppHost.screen(guide).contains("\"口语与FM\""));
        MediaSteps.tapText(guide, "立即体验");
        Taps.assertStarted(IndexActivity.class);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void agreeingToTheUserAgreementIsRemembered() {
        // WelcomeActivity's own dialog call, in a screen of its own (WelcomeActivity stops at the check)
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UserAgreementTipsDialog.getInstance(false, "温馨提示").show(host.getSupportFragmentManager(), "UserAgreement");
        Taps.idle();
        String shown = Taps.dialogText();
        assertTrue(shown, shown.startsWith("温馨提示") && shown.contains("《用户使用协议》和《隐私政策》"));
        // it cannot be backed out of
        Taps.dialog().onBackPressed();
        assertTrue(Taps.dialog().isShowing());
        assertFalse(SPUtils.getInstance().getBoolean("userAgreementIsShow", false));
        Taps.tapInDialog("确定");
        assertFalse(Taps.dialog().isShowing());
        assertTrue(SPUtils.getInstance().getBoolean("userAgreementIsShow", false));
    }

    @Test
    public void startUpAdvertImagesAreFetchedForTheNextStart() throws Exception {
        File adverts = new File(RuntimeEnvironment.getApplication().getFilesDir() + GlobalUtil.ADVERT_IMG_PATH);
        MyApplication.getInstance().downloadAdvertImage();
        // the advert's two pictures (full-screen and small), each under the MD5 of its address, as PNG files
        assertTrue(AppHost.waitFor(() -> adverts.list() != null && adverts.list().length == 2
                && Arrays.stream(adverts.listFiles()).allMatch(AppStartTest::isPng), 10_000));
        for (String name : adverts.list()) {
            assertTrue(name, name.matches("[0-9a-fA-F]{32}\\.png"));
        }
    }

    private static boolean isPng(File file) {
        try {
            byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
            return Arrays.equals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
