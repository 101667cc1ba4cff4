/*
 * Drives the FM feature end to end under Robolectric against the backend that AppHost starts.
 * fmPage opens IndexActivity, switches to the course tab, taps FM and waits until the programme
 * list shows. Robolectric records started services but does not run them, so runService takes the
 * recorded intent and builds the service by hand, as the system would. Before each test the media
 * player treats every source as a ready one-minute clip and storage permissions are granted. The
 * DownloadDao singleton is cleared both before and after each test.
 */
package com.melnelix.peiyinkuang.FM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.FM.activity.FMDownloadActivity;
import com.melnelix.peiyinkuang.FM.download.DownloadDao;
import com.melnelix.peiyinkuang.FM.service.FMDownloadService;
import com.melnelix.peiyinkuang.FM.service.FMPlayService;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * FM: the programme list of the study tab's FM page, playing one in FMPlayService, downloading one with
 * FMDownloadService and playing it from the downloads page.
 */
@RunWith(RobolectricTestRunner.class)
public class FMJobsTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void player() throws ReflectiveOperationException {
        forgetDownloads();
        // every audio address plays as a one-minute clip that is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static IndexActivity fmPage() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.press(index.findViewById(R.id.fl_course));
        // The FM entry only appears once the course tab has loaded its content, so the test waits
        // for it before tapping.
        AppHost.waitFor(() -> MediaSteps.findText(index, "FM") != null, 5000);
        MediaSteps.tapText(index, "FM");
        assertTrue("the FM list does not show:\n" + AppHost.screen(index),
                AppHost.waitFor(() -> MediaSteps.findText(index, "Sample programme: morning words") != null, 10000));
        return index;
    }

    /**
     * The downloads table is kept by a DownloadDao made once per process (bound to the first test's
     * application): drop it before and after, so each test sees only its own application's downloads.
     */
    @After
    public void forgetDownloads() throws ReflectiveOperationException {
        // Nulled through reflection so the next getInstance call builds a new DAO bound to the
        // current test's application.
        java.lang.reflect.Field instance = DownloadDao.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the service the app asked for last, as the system would. */
    private static <T extends android.app.Service> T runService(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, the call a first start receives.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void onlineProgrammePlaysInTheService() {
        IndexActivity index = fmPage();
        MediaSteps.tapText(index, "Sample programme: morning words");
        runService(FMPlayService.class);
        assertTrue("the programme does not play", AppHost.waitFor(() -> "states_play".equals(FMPlayService.getPlayState()), 10000));
        assertEquals("Sample programme: morning words", FMPlayService.getTitle());
        // 401 is the listen id the backend gives the morning programme.
        assertEquals(401, FMPlayService.getListenId());
    }

    @Test
    public void downloadedProgrammePlaysOffline() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700401", "pass0401");
        IndexActivity index = fmPage();
        View row = MediaSteps.findText(index, "Sample programme: evening story");
        // Climbs from the title text up to the row that is a direct child of the ListView, so the
        // download button found next is the one in that row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        Taps.press(row.findViewById(R.id.iv_download));
        assertTrue("the download was not asked for",
                AppHost.waitFor(() -> "已添加到我的下载".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The toast shows the request was accepted; only after that is the started download intent
        // there to run.
        runService(FMDownloadService.class);
        assertTrue("the download did not finish", AppHost.waitFor(() ->
                DownloadDao.getInstance(index).queryCompleted().stream().anyMatch(e -> e.getListenId() == 402), 10000));
        // File.length returns 0 for a missing file, so this also checks that the saved file
        // exists.
        assertTrue(new File(DownloadDao.getInstance(index).queryByListenId(402).getLocalVoicePath()).length() > 0);
        // the same programme is not queued twice
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Taps.press(row.findViewById(R.id.iv_download));
        assertTrue(AppHost.waitFor(() -> "此节目已在下载列表中".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // 我的下载: the finished programme is listed, and a tap plays the file
        Taps.press(index.findViewById(R.id.tv_fm_download));
        FMDownloadActivity downloads = MediaSteps.follow(index, FMDownloadActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(downloads, "Sample programme: evening story") != null, 5000));
        // Cleared again so runService picks up the play request from the next tap and not an
        // earlier start.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ListView list = downloads.findViewById(R.id.lsv);
        View finishedRow = MediaSteps.findText(downloads, "Sample programme: evening story");
        // getPositionForView needs a view inside the list, so the climb stops at the list's direct
        // child.
        while (finishedRow.getParent() != list) {
            finishedRow = (View) finishedRow.getParent();
        }
        Taps.pressItem(list, list.getPositionForView(finishedRow));
        runService(FMPlayService.class);
        assertTrue("the downloaded programme does not play", AppHost.waitFor(() -> "states_play".equals(FMPlayService.getPlayState())
                && FMPlayService.getPlaySource() == 1, 10000));
        // 全选 shows only once 删除 above the list has turned on edit mode
        assertNull(MediaSteps.findText(downloads, "全选"));
        MediaSteps.tapText(downloads, "删除");
        MediaSteps.tapText(downloads, "全选");
    }
}
