package com.melnelix.peiyinkuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the README's start command runs it: the launcher from the manifest, stopped by the
 * signature check (its stand-in always refuses), then IndexActivity behind it; prints what each screen shows.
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
}
