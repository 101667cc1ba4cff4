/*
 * Drives the materials screens under Robolectric, using Taps to press views and follow started
 * activities and MediaSteps or the local find for text lookups. Each test logs in before running,
 * then opens a screen either as the app does (home → 我的 → 素材制作) or directly where no app screen
 * starts it (MaterialMainActivity, ReviewResultActivity). AppHost.waitFor polls for text that
 * comes from the backend. Media is faked through Robolectric shadows: ShadowMediaPlayer and
 * ShadowMediaExtractor are told a clip's length and tracks before the app reads the file. The
 * review tests check what the app sent by reading the recorded requests for the submit route from
 * BackendServer.sent.
 */
package com.melnelix.peiyinkuang.material;

import static com.melnelix.peiyinkuang.Taps.follow;
import static com.melnelix.peiyinkuang.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.material.activity.MaterialAuditInstructionsActivity;
import com.melnelix.peiyinkuang.material.activity.MaterialMainActivity;
import com.melnelix.peiyinkuang.material.fragment.MyTaskFragment;
import com.melnelix.peiyinkuang.material.fragment.MaterialTutorialFragment;
import com.melnelix.peiyinkuang.material.activity.VideoPreviewActivity;
import com.melnelix.peiyinkuang.material.fragment.TaskSquareFragment;
import com.melnelix.peiyinkuang.material.activity.MaterialProductionListActivity;
import com.melnelix.peiyinkuang.material.activity.MaterialUploadForPCActivity;
import com.melnelix.peiyinkuang.material.activity.ReviewResultActivity;
import com.melnelix.peiyinkuang.material.activity.MaterialVideoCropActivity;
import com.melnelix.peiyinkuang.material.fragment.MadeMaterialsMethodFragment;
import com.melnelix.peiyinkuang.competition.CompetitionTest;
import com.melnelix.peiyinkuang.material.activity.MaterialSubtitleRoleEditActivity;
import com.melnelix.peiyinkuang.material.model.MaterialEntity;
import com.melnelix.peiyinkuang.show.ShowScreens;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.utils.DateUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The materials centre: making a material (by phone or PC), the audit instructions. */
@RunWith(RobolectricTestRunner.class)
public class MaterialTest {

    /**
     * Runs once for the class, before any activity is built.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Runs before every test, so a test that logs in with its own account replaces this session
     * afterwards.
     */
    @Before
    public void loggedIn() {
        CompetitionTest.logIn();
    }

    /** The production list as "我的" → 素材制作 opens it. */
    private static MaterialProductionListActivity openProductionList() {
        // Builds the home screen, then presses 我的 and 素材制作, following the start request into the
        // production list.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        // Cleared between the two taps, which follow each other with no time passing between them.
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        tap(index, R.id.item_material_make);
        return follow(MaterialProductionListActivity.class);
    }

    /**
     * Returns the first MadeMaterialsMethodFragment among the activity's fragments, and fails the
     * test if that page was never added.
     */
    private static MadeMaterialsMethodFragment methods(MaterialProductionListActivity list) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof MadeMaterialsMethodFragment) {
                return (MadeMaterialsMethodFragment) f;
            }
        }
        throw new AssertionError("no 自制素材 page");
    }

    /**
     * Depth-first search for exact text, using contentEquals. Unlike MediaSteps.findText, which
     * matches contained text on visible views only, this also finds hidden views, and "删除" would
     * not match "删除字幕".
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void productionListOffersBothWaysAndOpensTheUploadForPc() {
        MaterialProductionListActivity list = openProductionList();
        View decor = list.getWindow().getDecorView();
        // Both page titles must be present before the method page's buttons are pressed.
        assertTrue(AppHost.waitFor(() -> find(decor, "自制素材") != null && find(decor, "我的素材") != null, 5000));
        Taps.press(methods(list).getView().findViewById(R.id.iv_upload_from_pc));
        // Idling lets the posted click work run before the start request is checked.
        Taps.idle();
        Taps.assertStarted(MaterialUploadForPCActivity.class);
        MaterialUploadForPCActivity pc = follow(MaterialUploadForPCActivity.class);
        assertNotNull(pc.findViewById(R.id.iv_img));
    }

    @Test
    public void auditInstructionsShowTheRuleAndItsIllegalContentNote() {
        MaterialProductionListActivity list = openProductionList();
        Taps.press(methods(list).getView().findViewById(R.id.tv_audit_instructions));
        Taps.idle();
        MaterialAuditInstructionsActivity rules = follow(MaterialAuditInstructionsActivity.class);
        TextView rule = rules.findViewById(R.id.tv_desc);
        // The rule text is set after the screen loads, so it is polled.
        assertTrue(AppHost.waitFor(() -> rule.getText().toString().contains("时长15秒至4分钟"), 5000));
        // the key words of the rule open the note on illegal content
        android.text.Spanned text = (android.text.Spanned) rule.getText();
        // Exactly one clickable span is expected, and the text it covers must be 违规说明.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("违规说明", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // onClick is called directly, as a tap on the link would call it; the popup it opens is
        // read from the application's shadow.
        links[0].onClick(rule);
        PopupWindow note = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(note);
        assertTrue(note.isShowing());
        assertTrue(((TextView) note.getContentView().findViewById(R.id.tv_desc)).getText().toString().contains("侵权"));
    }

    @Test
    public void aPhoneVideoThatCannotBeReadIsNotCropped() throws Exception {
        MaterialProductionListActivity list = openProductionList();
        Taps.press(methods(list).getView().findViewById(R.id.iv_upload_from_phone));
        Taps.idle();
        // The phone button starts a picker for a result, which must be an ACTION_PICK intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull("no video picker", pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the picked file is no video the player can open
        File notAVideo = File.createTempFile("clip", ".mp4");
        // Three bytes that no shadow has been told about, so opening the file as a video fails.
        Files.write(notAVideo.toPath(), new byte[]{1, 2, 3});
        // The file is delivered back as if the user chose it in the picker.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAVideo)));
        Taps.idle();
        assertEquals("视频获取失败~", Taps.toast());
        // After the failure toast, no crop screen was started.
        assertFalse(Taps.hasStarted(MaterialVideoCropActivity.class));
    }

    /**
     * From the production list: a 30 s phone video picked (its length for the players, one video track to cut, as
     * the device's media framework reads them), titled, described and cropped; returns what the crop screen starts.
     */
    private static Intent cropPhoneVideo(MaterialProductionListActivity list) throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // The bytes themselves do not matter: the shadows answer from what is registered below.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 1});
        ShadowMediaPlayer.MediaInfo length = new ShadowMediaPlayer.MediaInfo(30_000, 0);
        // The 30 000 ms length is registered for both the Uri form and the plain path form of the
        // file, so whichever one the app opens, the player finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(clip)), length);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), length);
        // One video/avc track at 320×180 with 2048 bytes of sample data. The test later checks
        // that the cropped file is at least that long.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()),
                android.media.MediaFormat.createVideoFormat("video/avc", 320, 180), new byte[2048]);

        Taps.press(methods(list).getView().findViewById(R.id.iv_upload_from_phone));
        Taps.idle();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        Taps.idle();
        // After the pick, the crop screen starts; its end time is polled until it shows 30 000 ms
        // formatted by DateUtil.secondsformatTime.
        MaterialVideoCropActivity crop = follow(MaterialVideoCropActivity.class);
        TextView end = crop.findViewById(R.id.tv_end_time);
        assertTrue(AppHost.waitFor(() -> DateUtil.secondsformatTime(30_000).equals(end.getText().toString()), 5000));

        // the title and the description, each written in its dialog
        tap(crop, R.id.edt_input_title);
        ((TextView) Taps.dialog().findViewById(R.id.et)).setText("Lighthouse keeper");
        Taps.tapInDialog("完成");
        tap(crop, R.id.edt_input_desc);
        ((TextView) Taps.dialog().findViewById(R.id.et)).setText("From a made-up sample film");
        Taps.tapInDialog("完成");

        // Cropping must end with the 裁剪完成! toast. The editor's start request is then returned, not
        // followed, so the caller can register the cropped file first.
        tap(crop, R.id.tv_todo);
        assertTrue(Taps.toast(), AppHost.waitFor(() -> "裁剪完成!".equals(Taps.toast()), 5000));
        return Taps.nextStarted(MaterialSubtitleRoleEditActivity.class);
    }

    @Test
    public void theLineEditorOpenedWithoutAVideoClosesWithItsNote() {
        // opened with no material to edit: it says so and closes (the system destroys it at once)
        org.robolectric.android.controller.ActivityController<MaterialSubtitleRoleEditActivity> edit =
                Robolectric.buildActivity(MaterialSubtitleRoleEditActivity.class,
                        new Intent(RuntimeEnvironment.getApplication(), MaterialSubtitleRoleEditActivity.class)).create();
        assertEquals("视频数据加载失败!", Taps.toast());
        assertTrue(edit.get().isFinishing());
        // The controller destroys it, as the system would destroy a finishing activity.
        edit.destroy();
    }

    @Test
    public void aCroppedPhoneVideoGetsARoleAndALineAndIsUploadedForReview() throws Exception {
        Intent next = cropPhoneVideo(openProductionList());
        // The crop screen passes its material as the parcelable extra "materialEntity", which
        // carries the title, the description and the cropped path.
        MaterialEntity material = next.getParcelableExtra("materialEntity");
        assertEquals("Lighthouse keeper", material.getElementName());
        assertEquals("From a made-up sample film", material.getElementDesc());
        // At least 2048 bytes means the track's sample data was written to the cropped file.
        assertTrue(new File(material.getVideoPath()).length() >= 2048);

        // The cropped file is a new path, so its length must be registered before the editor's
        // player opens it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(material.getVideoPath()), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        // the screen in front, with the window focus (its first focus hides the empty line list)
        MaterialSubtitleRoleEditActivity edit = Robolectric.buildActivity(MaterialSubtitleRoleEditActivity.class, next)
                .setup().windowFocusChanged(true).get();
        TextView length = edit.findViewById(R.id.tv_duration);
        assertTrue(AppHost.waitFor(() -> DateUtil.secondsformatTime2(30_000).equals(length.getText().toString()), 5000));
        // Idling 5 s lets the editor's delayed start-up work finish before the first tap.
        Taps.idle(5000);

        // uploading needs a line first
        tap(edit, R.id.tv_todo);
        assertEquals("请先添加台词!", Taps.toast());
        // the line editor (with 删除字幕) waits for a line to be added or opened
        assertFalse(AppHost.screen(edit), AppHost.screen(edit).contains("\"删除字幕\""));

        // a role: named, with a timbre and its decoration picked in the timbre popup
        tap(edit, R.id.tv_add_role);
        // The role dialog's list is filled after it shows, so it is idled before rows are read.
        android.app.Dialog roles = Taps.dialog();
        Taps.idle();
        RecyclerView rows = roles.findViewById(R.id.rcv_role_list);
        ((TextView) rows.getChildAt(0).findViewById(R.id.edt_role_name)).setText("Keeper");
        // Pressing the first timbre button of row 0 opens the timbre popup.
        Taps.press(((RecyclerView) rows.getChildAt(0).findViewById(R.id.rcv_timber)).getChildAt(0));
        Taps.idle();
        View timbres = Taps.popup().getContentView();
        RecyclerView timbreList = timbres.findViewById(R.id.rcv_timbre);
        // Polled until exactly two timbres are listed; the first one and then its first decoration
        // are picked, and tv_ok closes the popup.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return timbreList.getChildCount() == 2; }, 5000));
        Taps.press(timbreList.getChildAt(0));
        Taps.idle();
        Taps.press(((RecyclerView) timbres.findViewById(R.id.rcv_decorate)).getChildAt(0));
        Taps.press(timbres.findViewById(R.id.tv_ok));
        Taps.idle();
        // tv_finish saves the role and must close the dialog.
        Taps.press(roles.findViewById(R.id.tv_finish));
        Taps.idle();
        assertFalse(roles.isShowing());

        // a line for it over the clip's start
        tap(edit, R.id.tv_add_subtitle_role);
        // v_edt opens the line's text dialog; 完成 stores the text, and tv_todo then commits the
        // line.
        tap(edit, R.id.v_edt);
        ((TextView) Taps.dialog().findViewById(R.id.et)).setText("Who keeps the light tonight?");
        Taps.tapInDialog("完成");
        tap(edit, R.id.tv_todo);
        RecyclerView lines = edit.findViewById(R.id.rcv_subtitle_list);
        // The row shows the role name, a full-width colon, then the line.
        assertTrue(Taps.toast(), AppHost.waitFor(() -> { Taps.idle(); return lines.getChildCount() > 0
                && find(lines, "Keeper：Who keeps the light tonight?") != null; }, 3000));
        // the first line brings a one-time tip half a second later
        Taps.idle(600);
        // The tip dialog must be dismissed, or it would take the next taps.
        Taps.tapInDialog("我知道了");

        // the cover, from the phone's pictures; then the upload, confirmed
        tap(edit, R.id.tv_todo);
        // The cover popup's local option starts the image picker for a result.
        Taps.press(Taps.popup().getContentView().findViewById(R.id.tv_upload_from_local));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // An 8×4 PNG, so the cover is a real image file.
        File cover = File.createTempFile("cover", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cover)) {
            android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        com.lzy.imagepicker.bean.ImageItem item = new com.lzy.imagepicker.bean.ImageItem();
        item.path = cover.getPath();
        java.util.ArrayList<com.lzy.imagepicker.bean.ImageItem> items = new java.util.ArrayList<>();
        items.add(item);
        // The result carries a one-item ImageItem list under "extra_result_items", with the code
        // the editor expects from the picker.
        shadowOf(edit).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", items));
        // 提交 confirms the upload; on failure the message shows both the latest toast and the
        // dialog text.
        Taps.tapInDialog("提交");
        assertTrue(Taps.toast() + Taps.dialogText(), AppHost.waitFor(() -> Taps.dialogText().contains("素材上传成功"), 10_000));
        Taps.tapInDialog("我知道了");
        // Dismissing the success dialog closes the editor.
        assertTrue(edit.isFinishing());

        // my materials list it, waiting for review
        MaterialProductionListActivity again = openProductionList();
        tapTab(again, "我的素材");
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return AppHost.screen(again).contains("\"Lighthouse keeper\""); }, 5000));
        // The material's row shows 审核中 and the role it was given.
        assertTrue(AppHost.screen(again), AppHost.screen(again).contains("\"审核中\"") && AppHost.screen(again).contains("\"角色：Keeper（女）\""));

        // and the 素材 page of their home page (我的 → their name) lists it
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        // Pressing the user's own row opens their home page.
        tap(index, R.id.rl_user_parent);
        Activity home = follow(com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity.class);
        // its pages are built once the profile answers (or half a second on); then swiped to 素材
        androidx.viewpager.widget.ViewPager pages = home.findViewById(R.id.vp);
        // Item 2 exists only when the adapter has more than two pages, hence the count check
        // before swiping to it.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return pages.getAdapter() != null && pages.getAdapter().getCount() > 2; }, 5000));
        pages.setCurrentItem(2);
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return AppHost.screen(home).contains("\"Lighthouse keeper\""); }, 5000));
    }

    @Test
    public void materialCentreListsTheAlbumOfTheTypeChosenInItsTypeGrid() {
        // X秀 → 素材中心: the films' album first; then Sample songs, chosen in the list header's type grid
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Clears earlier start requests, so follow sees the centre's.
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_material_center));
        BaseVideoSearchActivity centre = follow(BaseVideoSearchActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(centre, "Sample clip: the lighthouse") != null, 5000));
        // Choosing the type replaces the list: the check below also proves the first album's clip
        // is gone.
        MediaSteps.tapText(centre, "Sample songs");
        assertTrue(AppHost.screen(centre), AppHost.waitFor(() -> MediaSteps.findText(centre, "Sample clip: the paper boat") != null, 5000));
        assertNull(MediaSteps.findText(centre, "Sample clip: the lighthouse"));
    }

    /** A page of the review hub (MaterialMainActivity, which no screen of the app starts: opened here directly). */
    private static <T extends Fragment> T hubPage(Activity hub, Class<T> cls) {
        // Returns null while the page is not yet added, which is why callers poll it.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) hub).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /**
     * Climbs from the title view to its first clickable ancestor, stopping at the root, then
     * presses it and idles.
     */
    private static void tapTab(Activity activity, String title) {
        View v = find(activity.getWindow().getDecorView(), title);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        Taps.press(v);
        Taps.idle();
    }

    @Test
    public void aTaskSubmittedFromItsDetailShowsAsDoneInMyTasks() {
        // a reviewer of their own: the one album they claim in the task square
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700344", "pass0344");
        MaterialMainActivity hub = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> hubPage(hub, TaskSquareFragment.class) != null, 5000));
        tapTab(hub, "任务广场");
        View square = hubPage(hub, TaskSquareFragment.class).getView();
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(square, "领取审校任务") != null; }, 5000));
        Taps.press(find(square, "领取审校任务"));
        assertTrue(AppHost.waitFor(() -> "成功领取任务!".equals(Taps.toast()), 5000));

        // my tasks: the task opened, submitted from its detail, and the row shows it done
        MaterialMainActivity again = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> hubPage(again, MyTaskFragment.class) != null, 5000));
        tapTab(again, "我的任务");
        View mine = hubPage(again, MyTaskFragment.class).getView();
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(mine, "开始审校任务") != null; }, 5000));
        Taps.clearStarted();
        // Pressing the first task row starts the album's detail screen.
        Taps.press(((RecyclerView) mine.findViewById(R.id.rcv)).getChildAt(0));
        Activity detail = follow(com.melnelix.peiyinkuang.material.activity.TaskAlbumDetailActivity.class);
        assertTrue(AppHost.screen(detail), AppHost.waitFor(() -> find(detail.getWindow().getDecorView(), "提交审校任务") != null, 5000));
        Taps.press(find(detail.getWindow().getDecorView(), "提交审校任务"));
        assertTrue(AppHost.waitFor(() -> "提交成功!".equals(Taps.toast()), 5000));
        Taps.idle();
        // The row in the same 我的任务 view is updated in place once the submission succeeds.
        assertNotNull(AppHost.screen(again), find(mine, "任务已完成"));
    }

    @Test
    public void aRejectionConfirmedInItsPopupIsSubmittedWithTheChosenReason() {
        Activity detail = claimedAlbum("13977700345", "pass0345");
        // one element of it rejected for reason 2 in the result screen's popup
        ReviewResultActivity result = resultScreen(detail);
        tap(result, R.id.tv_reject);
        View reasons = Taps.popup().getContentView();
        // The second reason is chosen; submitting records it and closes the result screen.
        Taps.press(reasons.findViewById(R.id.ll_report2));
        Taps.press(reasons.findViewById(R.id.tv_submit));
        Taps.idle();
        assertEquals("已记录", Taps.toast());
        assertTrue(result.isFinishing());

        // the album's submission carries that reason for that element
        Map<String, Object> submitted = submit(detail);
        // setId is the detail's SPECIAL_ID extra. auditIden is "1", and rejectDesc holds the one
        // reason given for the one element.
        assertEquals(detail.getIntent().getStringExtra("SPECIAL_ID"), submitted.get("setId"));
        assertEquals("1", String.valueOf(submitted.get("auditIden")));
        assertEquals("[{\"rejectReasonId\":2,\"elementName\":\"Sample clip: the lighthouse\"}]", submitted.get("rejectDesc"));
    }

    @Test
    public void anElementPassedAfterItsRejectionLetsTheAlbumGoInAsPassed() {
        Activity detail = claimedAlbum("13977700346", "pass0346");
        ReviewResultActivity result = resultScreen(detail);
        tap(result, R.id.tv_reject);
        View reasons = Taps.popup().getContentView();
        // A rejection for the first reason, then a fresh result screen for the same element that
        // passes it.
        Taps.press(reasons.findViewById(R.id.ll_report1));
        Taps.press(reasons.findViewById(R.id.tv_submit));
        tap(resultScreen(detail), R.id.tv_pass);
        // The later pass replaces the rejection, so the album goes in with auditIden "0".
        assertEquals("0", String.valueOf(submit(detail).get("auditIden")));
    }

    /**
     * The task detail of an album claimed in 任务广场 and opened from 我的任务. ElementReviewActivity (the one screen
     * that starts ReviewResultActivity) cannot be reached here: the backend stand-in has no route for the album's
     * elements (selectElements answers an empty list, so the task detail shows no element to open) nor for an
     * element's dub data, and it starts the result only once every line is recorded and mixed. So the result screen
     * is opened directly with the intent ElementReviewActivity builds; what was stored is read back as the app reads
     * it: the album's 提交审校任务 sends it to the backend.
     */
    private static Activity claimedAlbum(String phone, String password) {
        // Logs in, claims the album in 任务广场 from one hub, and opens it from 我的任务 in a second,
        // freshly loaded hub. The detail is built from the start request that the row press made.
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, password);
        MaterialMainActivity hub = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> hubPage(hub, TaskSquareFragment.class) != null, 5000));
        tapTab(hub, "任务广场");
        View square = hubPage(hub, TaskSquareFragment.class).getView();
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(square, "领取审校任务") != null; }, 5000));
        Taps.press(find(square, "领取审校任务"));
        assertTrue(AppHost.waitFor(() -> "成功领取任务!".equals(Taps.toast()), 5000));
        MaterialMainActivity again = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> hubPage(again, MyTaskFragment.class) != null, 5000));
        tapTab(again, "我的任务");
        View mine = hubPage(again, MyTaskFragment.class).getView();
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(mine, "开始审校任务") != null; }, 5000));
        Taps.clearStarted();
        Taps.press(((RecyclerView) mine.findViewById(R.id.rcv)).getChildAt(0));
        Intent task = Taps.nextStarted(com.melnelix.peiyinkuang.material.activity.TaskAlbumDetailActivity.class);
        return Robolectric.buildActivity(com.melnelix.peiyinkuang.material.activity.TaskAlbumDetailActivity.class, task).setup().get();
    }

    /**
     * Built with ReviewResultActivity.createIntent for one element, its result video under
     * DUB_FILE_PATH, and the album's SPECIAL_ID, so what it records belongs to that album.
     */
    private static ReviewResultActivity resultScreen(Activity detail) {
        return Robolectric.buildActivity(ReviewResultActivity.class, ReviewResultActivity.createIntent(detail,
                "Sample clip: the lighthouse", "e-345", GlobalUtil.DUB_FILE_PATH + "e-345/result_video.mp4",
                detail.getIntent().getStringExtra("SPECIAL_ID"))).setup().get();
    }

    /** Taps the album's 提交审校任务 and returns what the backend received. */
    private static Map<String, Object> submit(Activity detail) {
        assertTrue(AppHost.screen(detail), AppHost.waitFor(() -> find(detail.getWindow().getDecorView(), "提交审校任务") != null, 5000));
        Taps.press(find(detail.getWindow().getDecorView(), "提交审校任务"));
        assertTrue(AppHost.waitFor(() -> "提交成功!".equals(Taps.toast()), 5000));
        List<Map<String, Object>> sent = BackendServer.sent("v1/element/auditResultSubmit");
        // Takes the last request recorded for the route, so earlier submissions in the same
        // process do not matter.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void reviewHubShowsTutorialsAndAClaimedTaskMovesToMyTasks() {
        MaterialMainActivity hub = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> hubPage(hub, TaskSquareFragment.class) != null, 5000));
        // the tutorials: one, played in the preview
        androidx.recyclerview.widget.RecyclerView tutorials = hubPage(hub, MaterialTutorialFragment.class).getView().findViewById(R.id.rcv);
        // Exactly one tutorial row is expected; pressing it starts the preview, whose extras must
        // name the tutorial.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return tutorials.getChildCount() == 1; }, 5000));
        Taps.press(tutorials.getChildAt(0));
        Intent preview = Taps.nextStarted(VideoPreviewActivity.class);
        assertTrue(String.valueOf(preview.getExtras()), String.valueOf(preview.getExtras()).contains("素材制作入门"));

        // the task square lists the albums to review; one is claimed
        tapTab(hub, "任务广场");
        View square = hubPage(hub, TaskSquareFragment.class).getView();
        assertTrue(AppHost.screen(hub) + Taps.toast(), AppHost.waitFor(() -> { Taps.idle(); return find(square, "领取审校任务") != null; }, 5000));
        // Claiming turns the row's button text into 已领取该任务 once the success toast shows.
        Taps.press(find(square, "领取审校任务"));
        assertTrue(AppHost.waitFor(() -> "成功领取任务!".equals(Taps.toast()), 5000));
        Taps.idle();
        assertNotNull(find(square, "已领取该任务"));

        // my tasks, loaded again, holds it
        MaterialMainActivity again = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> hubPage(again, MyTaskFragment.class) != null, 5000));
        tapTab(again, "我的任务");
        View mine = hubPage(again, MyTaskFragment.class).getView();
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(mine, "Sample clip: the lighthouse") != null; }, 5000));
    }
}
