/*
 * Drives the app update path from the published release to the downloaded file. The release bytes
 * are written into the backend's upload folder, the application's update check runs until it sets
 * the process-wide GlobalName.isUpdate flag, and then the home screen is opened so its update
 * dialog appears. Tapping the dialog's update button starts ApkDownloadService. The test runs that
 * service by hand and compares the file it writes, byte for byte, with the published one. The
 * order matters: the flag must be set before the home screen is built, and the service can only
 * run after the tap has recorded its intent.
 */
package com.melnelix.peiyinkuang.mydownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.mydownload.service.ApkDownloadService;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.SPUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The version check and the app update download (ApkDownloadService). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Runs once before any test of the class, so every test here shares what AppHost.start sets
     * up.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void begin() {
        // Runs before each test; the home screen and dialog helpers of Taps are used only after
        // it.
        Taps.begin();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void versionCheckOffersThePublishedReleaseAndTheUpdateDownloadsIt() throws Exception {
        // A 50 000-byte body with a repeating pattern: i * 31 is cut to a byte, so i = 9 gives
        // 279, stored as 23. A shifted or cut-short download then fails the final byte comparison.
        byte[] apk = new byte[50_000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        // a newer release (seed.json's appRelease 2) published on the backend
        File published = new File(System.getProperty("app.upload.dir"), "release/app-2.apk");
        // Files.write throws if the release folder is missing, so it is created first.
        published.getParentFile().mkdirs();
        Files.write(published.toPath(), apk);

        // the version check the welcome screen runs behind the signature check (GlobalName.isUpdate lives as long as
        // the process; here an earlier test's run may have set it)
        GlobalName.isUpdate = false;
        ((MyApplication) app()).checkAppUpdate();
        // waitFor's result is asserted, so a check that never sets the flag within 10 000 ms fails
        // the test.
        assertTrue(AppHost.waitFor(() -> GlobalName.isUpdate, 10_000));

        Robolectric.buildActivity(IndexActivity.class).setup();
        Taps.idle(1600);
        // The dialog text is also the failure message, so a wrong offer shows what the dialog
        // said.
        assertTrue(Taps.dialogText(), Taps.dialogText().contains("修复了一些问题"));
        Taps.tapInDialog("立即更新");

        // Robolectric records started services instead of running them; this takes the intent the
        // update button sent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApkDownloadService.class.getName(), service.getComponent().getClassName());
        // The recorded intent is handed to a built service, with flags 0 and start id 1, so the
        // download really runs.
        Robolectric.buildService(ApkDownloadService.class, service).create().startCommand(0, 1);
        // The file is located with the same app-name extra the service received, together with the
        // app's package name.
        File target = FileUtil.getApkDownloadPath(service.getStringExtra("Key_App_Name"), app().getPackageName());
        // The length is polled because the file keeps growing after startCommand returns. Only a
        // full-length file lets the content comparison run.
        assertTrue(AppHost.waitFor(() -> target.length() == apk.length, 10_000));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // the offer is shown once
        assertEquals("", SPUtils.getParam(app(), "updateContent", "x"));
    }
}
