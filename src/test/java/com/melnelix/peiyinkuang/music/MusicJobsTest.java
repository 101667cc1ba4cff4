/*
 * Drives the music screens end to end under Robolectric against the host started once per class:
 * the music page, its playlist and share actions, and uploading a song picked as a local file. The
 * helper musicPage opens the page and blocks until its song title shows, and the later steps of
 * each test use it. pickedSong logs in, opens the upload form, answers its file picker with a file
 * from mp3, and fills the text fields. Tests then press buttons and poll, with time limits, for
 * toasts, dialogs, texts or service state.
 */
package com.melnelix.peiyinkuang.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.txIM.ImTestSupport;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.music.activity.MusicPlaylistActivity;
import com.melnelix.peiyinkuang.music.activity.MusicUploadActivity;
import com.melnelix.peiyinkuang.music.service.MusicPlayService;
import com.melnelix.peiyinkuang.view.customView.EditClearView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Music: the music page reached from the feed's "遇见" entry, playing in MusicPlayService with its
 * notification, the recommended playlist, uploading a song.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /**
     * Runs once before any test in the class, so every test shares the one started host.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void player() {
        // Each test makes every MediaPlayer source report a 60000 ms duration and a 0 ms
        // preparation delay. This lets the player service prepare and play in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * The music page as the discover page's music card opens it (MusicMainActivity.createIntent without an
     * id: the music of the day). Nothing on the home screen hosts that card, so the page is started here.
     */
    private static MusicMainActivity musicPage() {
        // createIntent gets only the context, so the page loads the music of the day. setup()
        // drives the activity through create, start and resume. The page counts as ready only once
        // "Sample song" appears within 10000 ms; on failure the message carries the screen dump.
        MusicMainActivity music = Robolectric.buildActivity(MusicMainActivity.class,
                MusicMainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertTrue("the music page shows no song:\n" + AppHost.screen(music), AppHost.waitFor(() ->
                MediaSteps.findText(music, "Sample song") != null, 10000));
        return music;
    }

    @Test
    public void musicPagePlaysInTheServiceWithANotification() {
        MusicMainActivity music = musicPage();
        String shown = MediaSteps.findText(music, "Sample song").getText().toString();

        Taps.press(music.findViewById(R.id.iv_music_play));
        // Pressing play only records a service start, which Robolectric does not run. The test
        // takes that recorded intent, and so must press first, then creates the service and
        // delivers it with flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the player service was not started", intent);
        Robolectric.buildService(MusicPlayService.class, intent).create().startCommand(0, 1);
        // Play state and current title are read through the service's static getters, so they
        // reflect the instance built on the line above.
        assertTrue("the song does not play", AppHost.waitFor(() -> "states_play".equals(MusicPlayService.getPlayState()), 10000));
        assertEquals(shown, MusicPlayService.getCurrentMusicName());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Playing must have posted at least one notification through the system
        // NotificationManager.
        assertFalse("no notification", shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void recommendedPlaylistListsSongs() {
        MusicMainActivity music = musicPage();
        Taps.press(music.findViewById(R.id.ll_music_recommend));
        MusicPlaylistActivity list = MediaSteps.follow(music, MusicPlaylistActivity.class);
        assertTrue("the playlist is empty:\n" + AppHost.screen(list), AppHost.waitFor(() ->
                MediaSteps.findText(list, "Sample song one") != null, 10000));
    }

    @Test
    public void sharingTheSongReportsBackAndCountsTheShare() {
        MusicMainActivity music = musicPage();
        // the song's counts have loaded (a later answer would write its own count over the share's)
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(music, "分享 (0)") != null, 10000));
        Taps.press(music.findViewById(R.id.ll_music_share));
        // the share panel lists the platforms first: 微信
        ImTestSupport.clickRowWithTextInList(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), "微信");
        // String.valueOf turns a missing toast into "null", which simply fails the comparison
        // instead of throwing while polling.
        assertTrue("the share did not report back", AppHost.waitFor(() ->
                "分享成功~".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), 8000));
        // The share count shown on the page goes from the 0 awaited above to 1.
        assertNotNull(MediaSteps.findText(music, "分享 (1)"));
    }

    private static File mp3(String name) throws IOException {
        // Files go in the app cache dir. A second call with the same name truncates and rewrites
        // the file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Ten fixed bytes are enough; the tests only pick, name and upload the file, never
            // play it.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        return file;
    }

    private static MusicUploadActivity pickedSong(File song) {
        // Upload needs a logged-in user, so login comes before the form is built. The form test
        // further down logs in with its own account.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700201", "pass0201");
        MusicUploadActivity upload = Robolectric.buildActivity(MusicUploadActivity.class).setup().get();
        Taps.press(upload.findViewById(R.id.tv_add_music));
        // The add button starts an activity for result, which the test intercepts. It checks the
        // action is ACTION_GET_CONTENT, then hands back RESULT_OK with the song's file Uri, so no
        // picker UI runs.
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        ((EditClearView) upload.findViewById(R.id.edtcv_music_name)).setText("My sample tune");
        ((EditClearView) upload.findViewById(R.id.edtcv_music_singer)).setText("Sample Singer");
        ((EditClearView) upload.findViewById(R.id.edtcv_music_country)).setText("Sample land");
        return upload;
    }

    @Test
    public void uploadASong() throws Exception {
        MusicUploadActivity upload = pickedSong(mp3("tune.mp3"));
        // After the pick, the form shows the picked file's name, here "tune.mp3", not the typed
        // title.
        assertEquals("tune.mp3", ((TextView) upload.findViewById(R.id.tv_music_name)).getText().toString());
        Taps.press(upload.findViewById(R.id.tv_music_upload));
        assertTrue("the upload was not answered", AppHost.waitFor(() ->
                "音乐上传成功~".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
        // After the success toast, answering "是" in the dialog must finish the form within 5000
        // ms.
        Taps.tapInDialog("是");
        assertTrue(AppHost.waitFor(upload::isFinishing, 5000));
    }

    @Test
    public void anUploadedSongIsInMyMusicWithItsDate() throws Exception {
        Taps.press(pickedSong(mp3("dated.mp3")).findViewById(R.id.tv_music_upload));
        assertTrue(AppHost.waitFor(() -> "音乐上传成功~".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
        // Locale.ROOT keeps the formatted date in the same digits whatever the default locale. The
        // pattern yields text such as 2024/03/09, which the list row must contain.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.ROOT).format(new java.util.Date());

        // the music page's author link opens my music; the upload waits in review (审核中)
        MusicMainActivity music = musicPage();
        Taps.press(music.findViewById(R.id.tv_author_info));
        com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity mine = MediaSteps.follow(music,
                com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity.class);
        MediaSteps.tapText(mine, "审核中");
        // Only the 审核中 tab is expected to hold the fresh upload. The screen dump is the failure
        // message.
        assertTrue(AppHost.screen(mine), AppHost.waitFor(() -> MediaSteps.findText(mine, "My sample tune") != null, 10000));
        assertNotNull(MediaSteps.findText(mine, today));
    }

    /** On a 2x screen the upload form's inputs are set in 14sp (layout ecv_textSize), i.e. 28 px, not scaled twice. */
    @Test
    @Config(qualifiers = "+xhdpi")
    public void uploadFormInputsKeepTheirTextSizeOnADenseScreen() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700202", "pass0202");
        // the music page's author link opens my music, whose 上传音乐 opens the upload form
        MusicMainActivity music = musicPage();
        Taps.press(music.findViewById(R.id.tv_author_info));
        com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity mine = MediaSteps.follow(music,
                com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity.class);
        Taps.press(mine.findViewById(R.id.tv_todo));
        MusicUploadActivity upload = MediaSteps.follow(mine, MusicUploadActivity.class);
        // The +xhdpi qualifier gives density 2, so 14sp at font scale 1 is 14 × 2 = 28 px. Scaling
        // twice would give 56.
        assertEquals(2f, upload.getResources().getDisplayMetrics().density, 0f);
        // The hint and size are read from the inner edt_input EditText of the custom
        // EditClearView.
        EditText name = upload.findViewById(R.id.edtcv_music_name).findViewById(R.id.edt_input);
        assertEquals("音乐名称", name.getHint().toString());
        assertEquals(28f, name.getTextSize(), 0.01f);
    }

    @Test
    public void uploadOfASongFileThatIsGoneFails() throws Exception {
        File song = mp3("gone.mp3");
        MusicUploadActivity upload = pickedSong(song);
        // The file is deleted after it was picked but before upload. The form still holds its Uri,
        // so the upload must fail and show a dialog containing 上传失败 within 10000 ms.
        assertTrue(song.delete());
        Taps.press(upload.findViewById(R.id.tv_music_upload));
        assertTrue("no failure shown", AppHost.waitFor(() -> MediaSteps.shownDialog() != null
                && MediaSteps.findText(MediaSteps.shownDialog().getWindow().getDecorView(), "上传失败") != null, 10000));
    }
}
