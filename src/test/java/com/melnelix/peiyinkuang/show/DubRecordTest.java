package com.melnelix.peiyinkuang.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.activity.CombineListFormVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.CustomSubTitleActivity;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.DubResultActivity;
import com.melnelix.peiyinkuang.show.activity.DubShareActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubListActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.txIM.ImTestSupport;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Dubbing a video line by line, mixing and publishing it; making a custom subtitle and dubbing with it. */
@RunWith(RobolectricTestRunner.class)
public class DubRecordTest {

    private static final String VIDEO = "Sample clip: the lighthouse";
    /** What the microphone hears while a line is recorded: one steady sample value. */
    private static final short VOICE = 1000;

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // the players know the clips as 8 s long; the microphone delivers its samples in real time
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) VOICE;
                    data[i + 1] = (byte) (VOICE >> 8);
                }
                try {
                    Thread.sleep(Math.max(1, size * 1000L / (44100 * 4)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Taps.begin();
    }

    /** The dubbing screen a test opened; destroyed after it, which stops its timers and threads. */
    private ActivityController<DubActivity> dubbing;

    @After
    public void quiet() {
        if (dubbing != null) {
            dubbing.pause().stop().destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    /** Runs the main looper and its clock until the condition holds. */
    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Taps.idle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The video's detail, its 配音 button, and the dubbing screen once the clip and its lines are loaded. */
    private DubActivity dubbing() {
        return dubbing(R.id.tv_rule_all);
    }

    /** As above, the roles chosen by tapping these views of the role popup and the popups it opens in turn. */
    private DubActivity dubbing(int... choices) {
        return listed(roles(choices));
    }

    /** The dubbing screen with these views of its role popups tapped. */
    private DubActivity roles(int... choices) {
        VideoDetailActivity detail = ShowScreens.videoDetail("lighthouse", VIDEO);
        assertTrue(ShowScreens.shows(detail, "难度：入门级"));
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(ShowScreens.view(detail, R.id.tv_jump));
        DubActivity dub = dubbingScreen();
        // two roles: the user dubs them both, or one of them
        assertTrue("role choice", until(() -> roleChoice() != null, 15000));
        for (int choice : choices) {
            Taps.press(Taps.popup().getContentView().findViewById(choice));
        }
        return dub;
    }

    /** The dubbing screen the app started, brought up as the window gains focus. */
    public DubActivity dubbingScreen() {
        dubbing = Robolectric.buildActivity(DubActivity.class, Taps.nextStarted(DubActivity.class))
                .setup().windowFocusChanged(true);
        return dubbing.get();
    }

    public static DubActivity listed(DubActivity dub) {
        ListView lines = dub.findViewById(R.id.ctrLsv);
        assertTrue("lines listed", until(() -> lines.getAdapter() != null && lines.getChildCount() > 0, 15000));
        return dub;
    }

    private static PopupWindow roleChoice() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && p.getContentView().findViewById(R.id.tv_rule_all) != null ? p : null;
    }

    /** The list's row at this position, scrolled to. */
    public static View row(DubActivity dub, int position) {
        ListView lines = dub.findViewById(R.id.ctrLsv);
        lines.setSelection(position);
        Taps.idle();
        return lines.getChildAt(position - lines.getFirstVisiblePosition());
    }

    /** Records the line at this position: its talk button starts the microphone, a second tap stops it. */
    public static void record(DubActivity dub, int position) {
        Taps.press(row(dub, position).findViewById(R.id.iv_talk));
        assertTrue("recording", until(() -> AudioManager.getInstance().isRecord(), 5000));
        until(() -> false, 400);
        Taps.press(row(dub, position).findViewById(R.id.iv_talk));
        DubEntity line = (DubEntity) ((ListView) dub.findViewById(R.id.ctrLsv)).getAdapter().getItem(position);
        assertTrue("recorded", until(line::isRecord, 8000));
    }

    /** Taps 更换大小, first touching the video where the player's controls have hidden, and lays the screen out. */
    private static void resize(DubResultActivity result) {
        if (!result.findViewById(R.id.ll_widget).isShown()) {
            result.findViewById(R.id.sv_video_detail).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        Taps.press(result.findViewById(R.id.iv_change_sureface_size));
        Taps.idle();
    }

    private static short[] samples(File pcm) throws IOException {
        return samples(Files.readAllBytes(pcm.toPath()));
    }

    private static short[] samples(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xff));
        }
        return s;
    }

    @Test
    public void aDubIsRecordedLineByLineMixedAndPublished() throws Exception {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000021", "secret21");
        DubActivity dub = dubbing();
        assertTrue(ShowScreens.shows(dub, "\"Keep the light burning tonight.\""));
        assertTrue(ShowScreens.shows(dub, "\"今晚让灯一直亮着。\""));

        record(dub, 0);
        // the take played back: the speaker gets what the microphone heard
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> heard.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(ear);
        View play = row(dub, 0).findViewById(R.id.iv_play);
        assertTrue(until(() -> play.getVisibility() == View.VISIBLE, 3000));
        Taps.press(play);
        assertTrue("played", until(() -> heard.size() > 0, 5000));
        ShadowAudioTrack.removeAudioDataListener(ear);
        assertEquals(VOICE, samples(heard.toByteArray())[0]);
        // the preview waits for every line
        Taps.press(row(dub, 2).findViewById(R.id.tv_commit));
        assertEquals("请完成所有录音", Taps.toast());
        assertFalse(Taps.hasStarted(DubResultActivity.class));

        record(dub, 1);
        Taps.press(row(dub, 2).findViewById(R.id.tv_commit));
        assertTrue("result", until(() -> Taps.hasStarted(DubResultActivity.class), 15000));
        File dir = new File(GlobalUtil.DUB_FILE_PATH + "101");
        // the dub track: both takes mixed onto silence where their lines begin
        short[] voice = samples(new File(dir, "bgm_copy.pcm"));
        long bgmBytes = new File(dir, "bgm.pcm").length();
        int firstLine = (int) (1500L * bgmBytes / 8000 / 4 * 2);
        assertEquals(VOICE, voice[firstLine + 10]);
        assertEquals(0, voice[firstLine - 10]);
        DubResultActivity result = Taps.follow(DubResultActivity.class);
        assertTrue(ShowScreens.shows(result, "\"保存配音\""));
        // 更换大小: the video fills the window; a second tap gives it back its 180dp, 保存配音 (tapped below) under it
        View video = result.findViewById(R.id.sv_video_detail);
        resize(result);
        assertEquals(result.findViewById(android.R.id.content).getHeight(), video.getHeight());
        resize(result);
        assertEquals(DensityUtil.dip2px(result, 180), video.getHeight());

        Set<File> earlier = uploadedVideos();
        Taps.press(ShowScreens.view(result, R.id.tv_upload_and_share));
        ((TextView) Taps.dialog().findViewById(R.id.edt_input)).setText("My lighthouse take");
        Taps.tapInDialog("确定");
        assertTrue("published", until(() -> Taps.hasStarted(DubShareActivity.class), 20000));
        // the saved mix: the background with the dub track summed onto it
        short[] bgm = samples(new File(dir, "bgm.pcm"));
        short[] mix = samples(new File(dir, "dub_mix.pcm"));
        for (int i = firstLine; i < firstLine + 2000; i++) {
            assertEquals(Math.max(-32768, Math.min(32767, bgm[i] + voice[i])), mix[i]);
        }
        // the uploaded video's audio track is that mix
        Set<File> uploaded = uploadedVideos();
        uploaded.removeAll(earlier);
        assertEquals(1, uploaded.size());
        assertArrayEquals(Files.readAllBytes(new File(dir, "dub_mix.pcm").toPath()), track(uploaded.iterator().next(), true));
        // as long as its picture: the clip's own background track spans the video
        try (SeekableByteChannel in = NIOUtils.readableChannel(uploaded.iterator().next())) {
            double seconds = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0).getMeta().getTotalDuration();
            assertEquals(seconds, new File(dir, "dub_mix.pcm").length() / (44100.0 * 4), 0.1);
        }
        // and its picture the material's: the frames of the video served, copied
        byte[] picture = track(new File(dir, "video.mp4"), false);
        assertTrue(picture.length > 0);
        assertArrayEquals(picture, track(uploaded.iterator().next(), false));

        DubShareActivity share = Taps.follow(DubShareActivity.class);
        assertTrue(ShowScreens.shows(share, "查看配音"));
        Taps.press(ShowScreens.view(share, R.id.tv_check));
        UserDubVideoDetailActivity published = Taps.follow(UserDubVideoDetailActivity.class);
        assertTrue(ShowScreens.shows(published, "My lighthouse take"));
        assertTrue(ShowScreens.shows(published, "13800000021"));
        // and the author's home page lists it among the works
        Taps.press(ShowScreens.view(published, R.id.ppv_head));
        OtherPeopleHomePageActivity home = Taps.follow(OtherPeopleHomePageActivity.class);
        assertTrue(ShowScreens.shows(home, VIDEO));
    }

    /** The subtitle picker's new subtitle, entered past the points check: the editor once its lines show. */
    private static CustomSubTitleActivity newSubtitle(DubActivity dub) {
        Taps.press(ShowScreens.view(dub, R.id.fl_select_sub));
        Taps.tapInPopup(R.id.fl_new_sub);
        assertTrue("points checked", until(() -> Taps.dialogText().contains("进入"), 5000));
        Taps.tapInDialog("进入");
        CustomSubTitleActivity edit = Taps.follow(CustomSubTitleActivity.class);
        assertTrue(until(() -> ((RecyclerView) edit.findViewById(R.id.rcv)).getChildCount() > 0, 5000));
        return edit;
    }

    @Test
    public void aCustomSubtitleIsMadeSavedAndDubbedWith() {
        // a user above level 1 gets the subtitle picker
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        DubActivity dub = dubbing();
        CustomSubTitleActivity edit = newSubtitle(dub);

        // the first line: its text added to, its start a second earlier
        RecyclerView lines = edit.findViewById(R.id.rcv);
        EditText text = lines.getChildAt(0).findViewById(R.id.edt_content);
        int end = text.getText().toString().indexOf("\n");
        text.setSelection(end);
        text.getText().insert(end, " Slowly");
        Taps.press(lines.getChildAt(0).findViewById(R.id.iv_count_subtract_b));
        // a second earlier again would start before the clip
        Taps.press(lines.getChildAt(0).findViewById(R.id.iv_count_subtract_b));
        assertEquals("不能小于上一结束时间!", Taps.toast());
        Taps.tap(edit, R.id.tv_sub_save);
        Taps.tapInDialog("保存");
        assertEquals("字幕名字不能为空!", Taps.toast());
        ((TextView) Taps.dialog().findViewById(R.id.edt_input)).setText("Slow keeper");
        Taps.tapInDialog("保存");
        assertTrue(until(() -> "恭喜您，自定义字幕上传成功!".equals(Taps.toast()), 8000));
        assertTrue(edit.isFinishing());

        // back on the dubbing screen the picker lists it; chosen, the lines are reloaded from it
        PopupWindow picker = Taps.popup();
        RecyclerView subtitles = picker.getContentView().findViewById(R.id.rcv);
        assertTrue("listed", until(() -> subtitles.getAdapter() != null && subtitles.getAdapter().getItemCount() == 2, 8000));
        assertEquals("Slow keeper", ((TextView) subtitles.getChildAt(1).findViewById(R.id.tv_sub_name)).getText().toString());
        Taps.press(subtitles.getChildAt(1));
        Taps.tapInDialog("确定");
        assertTrue(until(() -> AppHost.screen(dub).contains("\"Keep the light burning tonight. Slowly\""), 15000));
        assertTrue(ShowScreens.shows(dub, "\"3.00 s\""));
    }

    @Test
    public void aSubtitleLineRetypedAsOneCharacterKeepsItsTextWhenItsTimeIsMoved() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        DubActivity dub = dubbing();
        CustomSubTitleActivity edit = newSubtitle(dub);

        // the first line's text deleted and one character typed in its place, then its start a
        // second earlier, which redraws the line
        RecyclerView lines = edit.findViewById(R.id.rcv);
        EditText text = lines.getChildAt(0).findViewById(R.id.edt_content);
        text.getText().clear();
        text.getText().insert(0, "嗯");
        String start = ((TextView) lines.getChildAt(0).findViewById(R.id.tv_time_b)).getText().toString();
        Taps.press(lines.getChildAt(0).findViewById(R.id.iv_count_subtract_b));
        assertTrue(until(() -> !start.equals(((TextView) lines.getChildAt(0).findViewById(R.id.tv_time_b)).getText().toString()), 5000));
        assertEquals("嗯", ((EditText) lines.getChildAt(0).findViewById(R.id.edt_content)).getText().toString());
    }

    @Test
    public void recordTappedAgainDuringTheCoherentCountdownStillRecords() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        // coherent dubbing, which the app offers to some users of level 8 and above
        GlobalName.canCoherentDud = true;
        try {
            DubActivity dub = roles(R.id.tv_dub_coherent);
            assertTrue("coherent dubbing", until(() -> dub.findViewById(R.id.iv_start_record) != null, 15000));
            // record tapped, and tapped again before its countdown has run out
            Taps.press(dub.findViewById(R.id.iv_start_record));
            ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
            Taps.press(dub.findViewById(R.id.iv_start_record));
            TextView left = dub.findViewById(R.id.tv_talk_time);
            assertTrue("recording", until(() -> left.getText().toString().matches("\\d+:\\d+"), 5000));
            assertTrue(AudioManager.getInstance().isRecord());
        } finally {
            GlobalName.canCoherentDud = false;
        }
    }

    @Test
    public void aCoDubIsSponsoredForOneRoleAndJoinedForTheOther() throws Exception {
        // A dubs the Sailor and leaves the Keeper open, published to the co-dub square
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000031", "secret31");
        DubActivity dub = dubbing(R.id.tv_rule_2, R.id.ll_rule_1);
        assertTrue(ShowScreens.shows(dub, "(Keeper)"));
        assertEquals(View.INVISIBLE, row(dub, 0).findViewById(R.id.iv_talk).getVisibility());
        record(dub, 1);
        Taps.press(row(dub, 2).findViewById(R.id.tv_commit));
        assertTrue("result", until(() -> Taps.hasStarted(DubResultActivity.class), 15000));
        DubResultActivity result = Taps.follow(DubResultActivity.class);
        Taps.press(ShowScreens.view(result, R.id.tv_upload_and_share));
        ((TextView) Taps.dialog().findViewById(R.id.edt_input)).setText("Who keeps the light?");
        Taps.tapInDialog("确定");
        assertTrue("sponsored", until(() -> Taps.hasStarted(DubShareActivity.class), 30000));
        DubShareActivity sponsored = Taps.follow(DubShareActivity.class);
        assertTrue(ShowScreens.shows(sponsored, "去合配广场"));
        Taps.press(ShowScreens.view(sponsored, R.id.tv_check));
        assertTrue(ShowScreens.shows(Taps.follow(UserDubListActivity.class), "缺男（Keeper）"));
        dubbing.pause().stop().destroy();

        // B finds it on the video's detail, among the co-dubs waiting for a Keeper, and dubs the Keeper over A's mix
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000032", "secret32");
        VideoDetailActivity detail = ShowScreens.videoDetail("lighthouse", VIDEO);
        assertTrue(ShowScreens.shows(detail, "该素材有1个待合配"));
        Taps.press(ShowScreens.view(detail, R.id.tv_to_check_combine));
        CombineListFormVideoDetailActivity open = Taps.follow(CombineListFormVideoDetailActivity.class);
        assertTrue(ShowScreens.shows(open, "Keeper(1)"));
        assertTrue(ShowScreens.shows(open, "Who keeps the light?"));
        Taps.press(ShowScreens.view(open, R.id.iv_to_dub));
        dub = listed(dubbingScreen());
        assertEquals(View.INVISIBLE, row(dub, 1).findViewById(R.id.iv_talk).getVisibility());
        record(dub, 0);
        Taps.press(row(dub, 2).findViewById(R.id.tv_commit));
        assertTrue("result", until(() -> Taps.hasStarted(DubResultActivity.class), 15000));
        // the background B dubbed over is A's mix: on average A's voice where A's take of the Sailor's line (from 4 s)
        // lies, none where the Keeper speaks
        short[] background = samples(new File(GlobalUtil.DUB_FILE_PATH + "101", "bgm.pcm"));
        assertEquals(VOICE, mean(background, 4100, 4300), VOICE / 10.0);
        assertEquals(0, mean(background, 2000, 3000), VOICE / 10.0);
        result = Taps.follow(DubResultActivity.class);
        Taps.press(ShowScreens.view(result, R.id.tv_upload_and_share));
        assertTrue("joined", until(() -> Taps.hasStarted(DubShareActivity.class), 30000));
        DubShareActivity joined = Taps.follow(DubShareActivity.class);
        assertTrue(ShowScreens.shows(joined, "去生成作品"));

        // B makes a work of the joined dub: the co-dub's detail, B's own row, 生成
        Taps.press(ShowScreens.view(joined, R.id.tv_check));
        UserDubCombinDetailActivity coDub = Taps.follow(UserDubCombinDetailActivity.class);
        assertTrue(ShowScreens.shows(coDub, "13800000031"));
        RecyclerView rows = coDub.findViewById(R.id.rcv);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Taps.press(ShowScreens.view(coDub, R.id.tv_dub_combine));
        ((TextView) Taps.dialog().findViewById(R.id.edt_input)).setText("Lighthouse duet");
        Taps.tapInDialog("确定");
        assertTrue(until(() -> Taps.dialogText().contains("恭喜您,合成成功!"), 8000));
        Taps.tapInDialog("查看作品");
        UserDubVideoDetailActivity work = Taps.follow(UserDubVideoDetailActivity.class);
        assertTrue(ShowScreens.shows(work, "Lighthouse duet"));
        assertTrue(ShowScreens.shows(work, "13800000032"));

        // both find it in 我的合配: B as joined to A's, A as started with one partner
        Activity theirs = myCoDubs();
        assertTrue(ShowScreens.shows(theirs, "参与"));
        assertTrue(ShowScreens.shows(theirs, "13800000031"));
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000031", "secret31");
        Activity mine = myCoDubs();
        assertTrue(ShowScreens.shows(mine, "发起"));
        assertTrue(ShowScreens.shows(mine, "1人参与配音"));
    }

    @Test
    public void aJoinerMakesAWorkOfTheirOwnRowBelowALaterJoinersRow() {
        // A sponsors the Sailor, leaving the Keeper open; B, then C, join the Keeper (as DubResultActivity sends them)
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019061", "secret1");
        java.util.Map<?, ?> sponsored = ImTestSupport.post(GlobalUtil.DUB_SPONSOR, "videoId", "101", "ruleId", "1012", "joinType", "1",
                "remark", "Two keepers?", "videoFilePath", "/Video/s9061.mp4", "bgmFilePath", "/Video/s9061.mp3").getData();
        Object sponsorId = sponsored.get("sponsorId");
        try {
            for (String joiner : new String[]{"13900019062", "13900019063"}) {
                AppHost.logIn(RuntimeEnvironment.getApplication(), joiner, "secret1");
                ImTestSupport.post(GlobalUtil.DUB_JOIN_SUBMIT, "sponsorId", sponsorId, "ruleId", "1011", "videoFilePath", "/Video/j" + joiner + ".mp4");
            }
            // B opens it from 我的合配: C's row (the newest) above B's own, whose 生成 B taps
            AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019062", "secret1");
            ShowScreens.tapText(myCoDubs(), VIDEO);
            UserDubCombinDetailActivity coDub = Taps.follow(UserDubCombinDetailActivity.class);
            assertTrue(ShowScreens.shows(coDub, "2人参与配音"));
            RecyclerView rows = coDub.findViewById(R.id.rcv);
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            Taps.press(ShowScreens.view(coDub, R.id.tv_dub_combine));
            ((TextView) Taps.dialog().findViewById(R.id.edt_input)).setText("Keeper B");
            Taps.tapInDialog("确定");
            assertTrue(Taps.toast(), until(() -> Taps.dialogText().contains("恭喜您,合成成功!"), 8000));
        } finally {
            // closed, so the lighthouse has no co-dub waiting for a Keeper again
            AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019061", "secret1");
            ImTestSupport.post(GlobalUtil.CLOSE_DUB_SPONSOR, "sponsorId", sponsorId);
        }
    }

    @Test
    public void theShareScreenOpenedWithoutItsDubCloses() {
        assertTrue(Robolectric.buildActivity(DubShareActivity.class).setup().get().isFinishing());
    }

    /** The MP4 files in the backend stand-in's upload folder. */
    private static Set<File> uploadedVideos() {
        File[] files = new File(System.getProperty("app.upload.dir"), "apiUpload/android").listFiles((d, n) -> n.endsWith(".mp4"));
        return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
    }

    /** The samples of the MP4's first audio or video track. */
    private static byte[] track(File mp4, boolean audio) throws IOException {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        try (SeekableByteChannel in = NIOUtils.readableChannel(mp4)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrack track = (audio ? demuxer.getAudioTracks() : demuxer.getVideoTracks()).get(0);
            for (Packet p = track.nextFrame(); p != null; p = track.nextFrame()) {
                samples.write(NIOUtils.toArray(p.getData()));
            }
        }
        return samples.toByteArray();
    }

    @Test
    public void aRoleIsGivenToSomeoneTheDubberFollows() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019051", "secret1");
        ShowSideJobsTest.follow("501");
        // the Sailor dubbed, the Keeper given to a friend: the picker's 我关注的 page lists who the dubber follows
        roles(R.id.tv_rule_2, R.id.ll_rule_2);
        com.melnelix.peiyinkuang.show.activity.FansSelectActivity pick = Taps.follow(com.melnelix.peiyinkuang.show.activity.FansSelectActivity.class);
        ShowScreens.tapText(pick, "我关注的");
        ShowScreens.tapText(pick, "Sample Voice A");
        assertTrue(pick.isFinishing());
        assertTrue(shadowOf(pick).getResultIntent().getStringExtra("userInfo").contains("\"userId\":\"501\""));
    }

    @Test
    public void aBackgroundTrackIsDownloadedChosenAndTheDubIsMixedOverIt() throws Exception {
        // a user above level 1 may change the background
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        DubActivity dub = dubbing();
        record(dub, 0);
        record(dub, 1);
        Taps.press(row(dub, 2).findViewById(R.id.tv_commit));
        assertTrue("result", until(() -> Taps.hasStarted(DubResultActivity.class), 15000));
        DubResultActivity result = Taps.follow(DubResultActivity.class);

        // 更换背景音乐: the tracks users put up; one downloaded, then chosen
        Taps.press(ShowScreens.view(result, R.id.tv_change_bgm));
        View popup = Taps.popup().getContentView();
        View[] track = new View[1];
        assertTrue(AppHost.screen(result), until(() -> {
            Taps.idle();
            track[0] = ShowScreens.findText(popup, "Sample rain on the roof");
            return track[0] != null;
        }, 8000));
        View row = track[0];
        while (row.findViewById(R.id.iv_iv_download) == null) {
            row = (View) row.getParent();
        }
        Taps.press(row.findViewById(R.id.iv_iv_download));
        View downloaded = row;
        assertTrue("downloaded", until(() -> {
            popup.layout(0, 0, 1080, 1920);
            return "替换".contentEquals(((TextView) downloaded.findViewById(R.id.tv_download_finish)).getText());
        }, 10000));
        Taps.press(downloaded);
        Taps.tapInDialog("确定");
        File dir = new File(GlobalUtil.DUB_FILE_PATH + "101");
        assertTrue("mixed over", until(() -> new File(dir, "change_bgm.pcm").length() > 0, 15000));

        // published: 保存配音 scrolled onto the screen below the music volume; the dub track summed onto the chosen track
        assertTrue("music volume", ShowScreens.view(result, R.id.vol_bgm) != null);
        Taps.press(ShowScreens.view(result, R.id.tv_upload_and_share));
        ((TextView) Taps.dialog().findViewById(R.id.edt_input)).setText("Rainy lighthouse");
        Taps.tapInDialog("确定");
        assertTrue("published", until(() -> Taps.hasStarted(DubShareActivity.class), 20000));
        short[] bgm = samples(new File(dir, "change_bgm.pcm"));
        short[] voice = samples(new File(dir, "bgm_copy.pcm"));
        short[] mix = samples(new File(dir, "dub_mix.pcm"));
        for (int i = 0; i < Math.min(mix.length, 20000); i += 7) {
            assertEquals(Math.max(-32768, Math.min(32767, bgm[i] + voice[i])), mix[i]);
        }
        Taps.press(ShowScreens.view(Taps.follow(DubShareActivity.class), R.id.tv_check));
        assertTrue(ShowScreens.shows(Taps.follow(UserDubVideoDetailActivity.class), "Rainy lighthouse"));
    }

    /** The mean sample between these times of the 8 s clip. */
    private static double mean(short[] pcm, int fromMs, int toMs) {
        int from = (int) ((long) pcm.length * fromMs / 8000);
        int to = (int) ((long) pcm.length * toMs / 8000);
        long sum = 0;
        for (int i = from; i < to; i++) {
            sum += pcm[i];
        }
        return (double) sum / (to - from);
    }

    /** 我的 on the home screen, then its 我的合配. */
    private static Activity myCoDubs() {
        IndexActivity index = ShowScreens.home();
        Taps.press(ShowScreens.view(index, R.id.ll_personal_center));
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(ShowScreens.view(index, R.id.item_dub_together));
        return Taps.follow(MyDubListActivity.class);
    }
}
