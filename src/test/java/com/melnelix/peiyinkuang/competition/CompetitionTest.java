/*
 * Drives the competition screens end to end under Robolectric, through the Taps helpers and
 * AppHost. Each test logs in a new or seeded account, reaches the competitions main screen from
 * the personal-center tab, and picks up every screen the app starts by its class. The helpers
 * build on one another: openMain feeds openDetail, which feeds manage, which feeds menu, while
 * createCompetition fills and publishes the create form. Two pieces of static state are reset
 * before each test: the queue of started intents and TaskSelectVideoUtil.videoList, which the
 * video picker fills and the forms read. Tests that move the BackendServer clock ahead set it back
 * to 0 in a finally block.
 */
package com.melnelix.peiyinkuang.competition;

import static com.melnelix.peiyinkuang.Taps.follow;
import static com.melnelix.peiyinkuang.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.competition.activity.CompetitionAwardDubWorkActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionJudgesCommentDubActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionUserSearchActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionUserWorkDetailActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionUserWorkListActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionWorkAwardDetailActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionAllWorkActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionJudgesSearchActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionJuryInviteNoticeActivity;
import com.melnelix.peiyinkuang.competition.activity.CompetitionVideoSelectMainActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionAwardActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionCertificateActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionCreateActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionDetailActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionMainActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionModifyActivity;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionNumberManagerActivity;
import com.melnelix.peiyinkuang.competition.activity.SelectVideoToDubActivity;
import com.melnelix.peiyinkuang.competition.activity.VideoSelectComfirmActivity;
import com.melnelix.peiyinkuang.competition.fragment.DubHotCompetitionFragment;
import com.melnelix.peiyinkuang.competition.fragment.MyCreateDubCompetitionFragment;
import com.melnelix.peiyinkuang.competition.fragment.MyJoinsDubCompetitionFragment;
import com.melnelix.peiyinkuang.show.DubRecordTest;
import com.melnelix.peiyinkuang.show.activity.DubActivity;
import com.melnelix.peiyinkuang.show.activity.DubResultActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Competitions: the main screen's lists, creating one, its detail, managing it and its judges. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest {

    /**
     * Runs once for the whole class, before any test; every later step relies on AppHost for
     * logging in, waiting on conditions and rendering screens to text.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Runs before every test, so an intent started by an earlier test is never followed by mistake
     * and the shared video selection starts empty; createCompetition asserts exactly one chosen
     * video, which a leftover entry would break.
     */
    @Before
    public void noScreensYet() {
        Taps.clearStarted();
        TaskSelectVideoUtil.videoList.clear();
    }

    // ------------------------------------------------------------------ the steps a user takes

    /** Made-up competitions of seed.json: one waiting to start, judged by a jury, with works; one ended, with a winner; one running. */
    private static final String WAITING = "Sample contest: voices of the coast";
    /**
     * Every lookup by these names compares a view's whole text, so each constant must match the
     * seeded competition's name character for character.
     */
    private static final String ENDED = "Sample contest: the winter harbour";
    /** A made-up competition of seed.json that is running, ranked by praises. */
    private static final String RUNNING = "Sample contest: the night ferry";
    /** The made-up seed account (its made-up password in seed.json) that created WAITING and won ENDED. */
    private static final String SEED_USER = "Sample Voice A";
    /**
     * Used with SEED_USER by logInAs; the steps that manage WAITING and open ENDED's award depend
     * on logging in as this account.
     */
    private static final String SEED_PASSWORD = "sample-a-501";

    /** A new account, logged in; returns its phone (its user name on the backend stand-in). Also the materials tests' log-in. */
    public static String logIn() {
        // Builds an 11-character name from 137 and the last eight decimal digits of nanoTime,
        // zero-padded: a remainder of 4521 gives 13700004521. Each call very likely names a new
        // account, which keeps each test's data apart.
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        logInAs(phone);
        // Returned so a test can log back in as this account later, or find its works and
        // invitations by this name.
        return phone;
    }

    /** Logs in as this account (made on the backend stand-in when new), as the app's LoginUtil does. */
    private static void logInAs(String phone) {
        // Every account made this way shares this password, so logInAs(phone) can switch back to
        // an account created earlier in the same test.
        logInAs(phone, "secret12");
    }

    private static void logInAs(String name, String password) {
        // Clears the stored user info first, so nothing of the previous account stays stored when
        // the next one logs in.
        SettingUtil.clearUserInfo(RuntimeEnvironment.getApplication());
        AppHost.logIn(RuntimeEnvironment.getApplication(), name, password);
        // Drops any screen the login started, so the next follow only sees screens the test's own
        // taps started.
        Taps.clearStarted();
    }

    /** The competitions main screen as "我的" opens it. */
    private static DubCompetitionMainActivity openMain() {
        // A new IndexActivity, taken through its whole lifecycle, so every path begins at the
        // app's entry screen whatever earlier steps left open.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        Fragment mine = null;
        // Picks the personal-center page among the fragments the tab tap attached; if several
        // match, the last one in the list is kept.
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.melnelix.peiyinkuang.fragment.PersonalCenterFragment) {
                mine = f;
            }
        }
        // Fails here, with a clear assertion, when the tab tap attached no personal-center page,
        // rather than on a null fragment below.
        assertNotNull(mine);
        // the row of items under the counters: its "配音大赛" item, as the list shows it
        tapText(mine.getView().findViewById(R.id.rcv), "配音大赛");
        // follow passes over other started screens and builds the competitions main screen from
        // the intent this tap started.
        return follow(DubCompetitionMainActivity.class);
    }

    /** Taps the clickable view that shows this text (or holds a view that shows it). */
    static void tapText(View root, String text) {
        // waits (which lays the screen out again) only when the text is not there yet
        View v = find(root, text) != null || AppHost.waitFor(() -> find(root, text) != null, 5000) ? find(root, text) : null;
        // On failure the message lists every shown text under root plus the latest toast, so the
        // report shows what the screen held instead.
        assertNotNull("no \"" + text + "\" on the screen: " + texts(root) + " toast: " + Taps.toast(), v);
        // Climbs from the matching text to its nearest clickable ancestor; with none clickable it
        // stops at the topmost view and presses that.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        // the app's double-tap guard counts 2 s of wall-clock time between taps
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        // press fails the test when the view is hidden, has no size or lies off the screen,
        // scrolling it into view first; idle then runs 100 ms of the main looper so the tap's
        // effects land.
        Taps.press(v);
        Taps.idle();
    }

    /**
     * Depth first, appends the text of each TextView that is shown, each followed by a '|'; used
     * only in failure messages.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals text and whose own
     * visibility is VISIBLE. Parents are not checked, so a match can lie inside a hidden group;
     * Taps.press is then what rejects it.
     */
    private static View find(View view, String text) {
        // contentEquals compares characters of the CharSequence as it is, so styled text still
        // matches while a partial text never does.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.getVisibility() == View.VISIBLE) {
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

    /** Taps "确定" of the date picker that is showing. */
    private static void confirmPicker() {
        // Takes the popup the application showed last, which must be the date picker:
        // confirmPicker is always called straight after the tap that opens it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no picker", popup);
        tapText(popup.getContentView(), "确定");
    }

    /**
     * Runs 100 ms of the looper first so pending layouts and posted updates land before AppHost
     * renders the screen to text; tests search that text for quoted entries such as "赛事管理".
     */
    private static String screen(Activity a) {
        Taps.idle();
        return AppHost.screen(a);
    }

    /** Fills the create form as a user does and publishes it; returns the name given. */
    private static String createCompetition(DubCompetitionMainActivity main) throws Exception {
        // Ranks by praises; the test of the judges' scoring passes ll_judge_scores instead.
        return createCompetition(main, R.id.ll_praise_scores);
    }

    /** As above, ranked as this choice of the form says (by praises or by judges). */
    private static String createCompetition(DubCompetitionMainActivity main, int ranking) throws Exception {
        // The tap records the create screen's intent; waitFor polls up to 5 s for it, since
        // following before it is recorded throws "not started".
        tap(main, R.id.rl_btn);
        assertTrue(AppHost.waitFor(() -> Taps.hasStarted(DubCompetitionCreateActivity.class), 5000));
        DubCompetitionCreateActivity create = follow(DubCompetitionCreateActivity.class);

        // the cover: the picker answers with the picked image
        tap(create, R.id.tv_upload_cover);
        // The cover tap starts the image picker for a result; its intent is kept so the answer can
        // be delivered against that same request.
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());
        // A real 8x4 PNG written and closed before the answer is sent, so the form finds a
        // readable image at the picked path.
        File cover = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            android.graphics.Bitmap.createBitmap(8, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem();
        item.path = cover.getPath();
        ArrayList<ImageItem> items = new ArrayList<>();
        items.add(item);
        // Delivers the picker's answer as the form reads it: request code 1004 and a list under
        // extra_result_items holding the one ImageItem that points at the file.
        shadowOf(create).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", items));

        // A name that very likely differs between tests: a remainder of 4821 gives "Contest 4821".
        // The later lists and details look for it by this exact text.
        String name = "Contest " + (System.nanoTime() % 100000);
        Taps.type(create, R.id.edt_competition_name, name);
        Taps.type(create, R.id.edt_sponsor, "Sample club");
        Taps.type(create, R.id.edt_competition_desc, "Dub the lighthouse scene in one go");
        Taps.type(create, R.id.edt_competition_rule, "One take each, no edits afterwards");
        // ranking is the view id of one of the form's ranking choices, tapped as a user picks it.
        tap(create, ranking);
        tap(create, R.id.ll_one_works);
        // Each date picker is confirmed with the value it opens on; the test sets no particular
        // begin or end time.
        tap(create, R.id.ll_select_time_begin);
        confirmPicker();
        tap(create, R.id.ll_select_time_end);
        confirmPicker();

        // the videos: ticked on the video picker, which tells the form
        tap(create, R.id.ll_check_video);
        // Ticking a video on this screen fills TaskSelectVideoUtil.videoList, which noScreensYet
        // emptied, and the form reads its count from there.
        CompetitionVideoSelectMainActivity select = follow(CompetitionVideoSelectMainActivity.class);
        RecyclerView videos = select.findViewById(R.id.rv_select_video_all);
        // Waits first for the adapter and then for laid-out rows; the second message gives rows,
        // children and height, so an unlaid list can be told from an empty one.
        assertTrue("no video list", AppHost.waitFor(() -> videos.getAdapter() != null, 5000));
        assertTrue("rows " + videos.getAdapter().getItemCount() + " shown " + videos.getChildCount() + " h " + videos.getHeight(),
                AppHost.waitFor(() -> videos.getChildCount() > 0, 3000));
        // Switches the picker to its single-video view before any check box is looked for.
        tapText(select.getWindow().getDecorView(), "单个视频");
        assertTrue("no video to tick: " + texts(select.getWindow().getDecorView()), AppHost.waitFor(() ->
                firstCheckBox(select.getWindow().getDecorView()) != null, 5000));
        // Ticks the first shown check box, ticked or not, since any is true in this overload.
        Taps.press(firstCheckBox(select.getWindow().getDecorView()));
        Taps.idle();
        // Exactly one chosen video: a second tick, or an entry left from another test, fails here.
        assertEquals(1, TaskSelectVideoUtil.videoList.size());
        // The form's counter reads "1/50" once one video is chosen; screen(create) idles the
        // looper so the form has caught up.
        assertTrue(screen(create), screen(create).contains("\"1/50\""));

        // Publishing asks for a confirmation, then succeeds with the toast waited for up to 10 s,
        // after which the form has finished itself.
        tap(create, R.id.tv_create);
        Taps.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "创建成功!".equals(Taps.toast()), 10_000));
        assertTrue(create.isFinishing());
        return name;
    }

    /**
     * Any shown check box, whether ticked or not.
     */
    private static CheckBox firstCheckBox(View view) {
        return firstCheckBox(view, true);
    }

    /** The first check box shown, ticked or not as asked (either, when "any"). */
    private static CheckBox firstCheckBox(View view, boolean any) {
        // A match must be a CheckBox that is VISIBLE and shown, meaning every ancestor is visible
        // too. With any false a ticked box is passed over, because pressing a CheckBox toggles it
        // and would untick an already chosen video.
        if (view instanceof CheckBox && view.getVisibility() == View.VISIBLE && view.isShown() && (any || !((CheckBox) view).isChecked())) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox c = firstCheckBox(((ViewGroup) view).getChildAt(i), any);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Shows the main screen's tab with this title and waits for its list to show the text. */
    private static boolean listShows(DubCompetitionMainActivity main, String tab, String text) {
        // Taps the tab first so its page is attached and showing before its list is searched.
        tapText(main.getWindow().getDecorView(), tab);
        // Each poll searches the page's list; when the text is absent the RecyclerView scrolls 200
        // px further and the next poll looks again, for up to 5 s. Returns false instead of
        // failing, so callers assert the result.
        return AppHost.waitFor(() -> {
            View list = page(main, tab).getView();
            if (find(list, text) != null) {
                return true;
            }
            // a row further down shows as a user scrolls the list to it
            ((RecyclerView) list.findViewById(R.id.rcv)).scrollBy(0, 200);
            return false;
        }, 5000);
    }

    /** The main screen's page under this tab title. */
    private static Fragment page(DubCompetitionMainActivity main, String tab) {
        // Maps a tab title to its page class; any title other than 热门大赛 or 我创建的 selects the joined
        // page, so a misspelt title searches that page.
        Class<?> cls = "热门大赛".equals(tab) ? DubHotCompetitionFragment.class
                : "我创建的".equals(tab) ? MyCreateDubCompetitionFragment.class : MyJoinsDubCompetitionFragment.class;
        // Returns the first attached fragment of that class; throws when the tab's page has not
        // been attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** The detail of the competition with this name, opened from the hot list. */
    private static DubCompetitionDetailActivity openDetail(String name) {
        // Starts again at the entry screen each call, so the detail is a new instance loading the
        // current server state.
        DubCompetitionMainActivity main = openMain();
        assertTrue(listShows(main, "热门大赛", name));
        // tapText climbs from the matching text to the row's clickable view on the hot page.
        tapText(page(main, "热门大赛").getView(), name);
        DubCompetitionDetailActivity detail = follow(DubCompetitionDetailActivity.class);
        // The name shown as one whole text means the detail's data has loaded.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(detail).contains("\"" + name + "\""), 5000));
        return detail;
    }

    /** The creator's manager of this competition: its detail's 赛事管理. */
    private static DubCompetitionNumberManagerActivity manage(String name) {
        DubCompetitionDetailActivity detail = openDetail(name);
        // the bottom button reads what it does for the creator, and only that
        assertTrue(screen(detail), screen(detail).contains("\"赛事管理\"") && !screen(detail).contains("\"加入大赛\""));
        // For the creator ll_join_competition is the 赛事管理 button, so this tap opens the manager
        // rather than joining.
        tap(detail, R.id.ll_join_competition);
        return follow(DubCompetitionNumberManagerActivity.class);
    }

    /** Taps the manager's settings button and the entry of its menu that shows this text. */
    private static void menu(DubCompetitionNumberManagerActivity manager, String entry) {
        // rl_btn opens a popup menu; the entry is looked for inside the popup's content view, not
        // on the activity.
        tap(manager, R.id.rl_btn);
        View menu = Taps.popup().getContentView();
        tapText(menu, entry);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void theRulesTabShowsTheRules() {
        // A new account, logged in before the main screen is reached through the personal-center
        // tab.
        logIn();
        DubCompetitionMainActivity main = openMain();
        tapText(main.getWindow().getDecorView(), "规则说明");
        // The whole rules text must appear as one quoted entry of the rendered screen, polled for
        // up to 5 s.
        assertTrue(AppHost.waitFor(() -> screen(main).contains("\"Made-up sample rules: submit one dub per clip.\""), 5000));
    }

    @Test
    public void creatorAddsAVideoToAGroup() throws Exception {
        // Creates its own competition, so the group starts with the single video createCompetition
        // ticked.
        logIn();
        String name = createCompetition(openMain());
        DubCompetitionNumberManagerActivity manager = manage(name);
        menu(manager, "参赛视频设置");
        // The settings entry opens a dialog listing the groups; row 0 is the first group.
        ListView groups = Taps.dialog().findViewById(R.id.lsv);
        Taps.pressItem(groups, 0);
        VideoSelectComfirmActivity videos = follow(VideoSelectComfirmActivity.class);
        // The confirm screen loads the group's videos into the shared list; one entry means the
        // video picked at creation.
        assertTrue(AppHost.waitFor(() -> TaskSelectVideoUtil.videoList.size() == 1, 5000));
        // the cell after the videos opens the picker, where a second video is ticked
        GridView grid = videos.findViewById(R.id.gv_selected_video);
        // Two grid cells are expected: the one video and the add cell after it; the looper runs on
        // each poll so the grid lays out.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return grid.getChildCount() == 2; }, 5000));
        // Position 1 is that add cell, which opens the video picker.
        Taps.pressItem(grid, 1);
        CompetitionVideoSelectMainActivity select = follow(CompetitionVideoSelectMainActivity.class);
        RecyclerView albums = select.findViewById(R.id.rv_select_video_all);
        assertTrue(AppHost.waitFor(() -> albums.getChildCount() > 0, 5000));
        tapText(select.getWindow().getDecorView(), "单个视频");
        assertTrue(AppHost.waitFor(() -> find(select.getWindow().getDecorView(), "Sample cartoons") != null, 5000));
        // a kind whose video is not the one the group holds already
        boolean found = false;
        // With any false, firstCheckBox skips ticked boxes, so the loop stops at the first kind
        // that offers a video not yet chosen.
        for (String kind : new String[]{"Sample cartoons", "Sample films"}) {
            tapText(select.getWindow().getDecorView(), kind);
            found = AppHost.waitFor(() -> { Taps.idle(); return firstCheckBox(select.getWindow().getDecorView(), false) != null; }, 5000);
            if (found) {
                break;
            }
        }
        // On failure the message lists the picker's shown texts.
        assertTrue(texts(select.getWindow().getDecorView()), found);
        Taps.press(firstCheckBox(select.getWindow().getDecorView(), false));
        // The shared list now holds the existing video and the newly ticked one.
        assertEquals(2, TaskSelectVideoUtil.videoList.size());
        tap(videos, R.id.tv_todo);
        // This confirmation's button reads 确定保存 rather than 确定.
        Taps.tapInDialog("确定保存");
        assertTrue(Taps.toast(), AppHost.waitFor(() -> "设置成功!".equals(Taps.toast()), 5000));

        // set again, the group has both
        menu(manager, "参赛视频设置");
        // Opens the same group's confirm screen again and waits for the shared list to hold two
        // videos.
        Taps.pressItem(((ListView) Taps.dialog().findViewById(R.id.lsv)), 0);
        follow(VideoSelectComfirmActivity.class);
        assertTrue(AppHost.waitFor(() -> TaskSelectVideoUtil.videoList.size() == 2, 5000));
    }

    @Test
    public void creatorExtendsTheEndTimeByADay() throws Exception {
        logIn();
        String name = createCompetition(openMain());
        DubCompetitionNumberManagerActivity manager = manage(name);
        // The detail's rendered text before the extension, parsed below for its end time.
        String before = screen(openDetail(name));
        menu(manager, "延长比赛时间");
        // tv_ok accepts the extension the popup offers; the dialog that follows confirms it.
        Taps.tapInPopup(R.id.tv_ok);
        Taps.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "已成功延长大赛时间!".equals(Taps.toast()), 5000));
        // Captures year, month, day, hour and minute of the 结束时间 text; find() fails with the whole
        // screen as its message when that text is absent.
        java.util.regex.Matcher end = java.util.regex.Pattern.compile("结束时间：(\\d+)年(\\d+)月(\\d+)日(\\d+):(\\d+)").matcher(before);
        assertTrue(before, end.find());
        // Calendar months count from 0, hence the minus 1. The day plus 1 is normalised by the
        // lenient GregorianCalendar, so day 31 of a 31-day month turns into day 1 of the next
        // month.
        java.util.Calendar later = new java.util.GregorianCalendar(Integer.parseInt(end.group(1)), Integer.parseInt(end.group(2)) - 1,
                Integer.parseInt(end.group(3)) + 1, Integer.parseInt(end.group(4)), Integer.parseInt(end.group(5)));
        // %tm, %td, %tH and %tM pad to two digits and %< reuses the same calendar, with
        // Locale.ROOT keeping plain digits; the detail must print its end time in that same padded
        // form for the match to hold.
        String expected = String.format(java.util.Locale.ROOT, "结束时间：%tY年%<tm月%<td日%<tH:%<tM", later);
        DubCompetitionDetailActivity after = openDetail(name);
        // A new detail instance, polled until its text holds the expected end time.
        assertTrue(screen(after), AppHost.waitFor(() -> screen(after).contains(expected), 5000));
    }

    @Test
    public void afterItsEndTheCreatorClosesTheJudgesScoring() throws Exception {
        logIn();
        // Ranked by judges, so the ended competition waits for the judges' scores.
        String name = createCompetition(openMain(), R.id.ll_judge_scores);
        // two months on (the stand-in's clock): ended, the judges' scoring still open
        BackendServer.setClockAhead(60L * 24 * 60 * 60 * 1000);
        // The offset is 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms, sixty days; the finally sets
        // it back to 0 even when an assertion fails, so later tests run on the real clock.
        try {
            DubCompetitionDetailActivity detail = openDetail(name);
            // Before closing, the status reads that the competition has ended and waits for the
            // judges.
            assertTrue(screen(detail), screen(detail).contains("\"大赛已结束，等待评委评分\""));
            DubCompetitionNumberManagerActivity manager = manage(name);
            menu(manager, "关闭评委打分");
            // its confirm button counts down five seconds
            Taps.idle(6000);
            // The six seconds of looper time let the five-second countdown run out, so the 确定删除
            // button takes the tap.
            Taps.tapInDialog("确定删除");
            assertTrue(AppHost.waitFor(() -> "已成功关闭评委打分!".equals(Taps.toast()), 5000));
            DubCompetitionDetailActivity closed = openDetail(name);
            // Once scoring is closed, the status offers the winning works instead.
            assertTrue(screen(closed), AppHost.waitFor(() -> screen(closed).contains("\"大赛已结束，查看获奖作品\""), 5000));
        } finally {
            BackendServer.setClockAhead(0);
        }
    }

    @Test
    public void createdCompetitionShowsInTheHotAndCreatedListsAndJoinedOnceJoined() throws Exception {
        logIn();
        DubCompetitionMainActivity main = openMain();
        // The same main instance opens the create form; afterwards a new main screen is opened so
        // its lists load again.
        String name = createCompetition(main);

        main = openMain();
        assertTrue(listShows(main, "热门大赛", name));
        assertTrue(listShows(main, "我创建的", name));
        // Only the created list offers 修改大赛 on the row; the hot list must not.
        assertNotNull(find(page(main, "我创建的").getView(), "修改大赛"));
        assertTrue(find(page(main, "热门大赛").getView(), "修改大赛") == null);

        // another user finds it, joins it from its detail and then has it among the joined
        logIn();
        // The second logIn above made a new account, so this detail offers it the join button
        // rather than the creator's 赛事管理.
        DubCompetitionDetailActivity detail = openDetail(name);
        tap(detail, R.id.ll_join_competition);
        Taps.tapInDialog("确定");
        // Joining shows 您已报名, and the join button must then be hidden.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(detail).contains("您已报名"), 5000));
        assertFalse("加入大赛 still shows once joined", detail.findViewById(R.id.ll_join_competition).isShown());
        main = openMain();
        assertTrue(listShows(main, "我参加的", name));
    }

    @Test
    public void aParticipantDubsOneOfTheVideosAndTheWorkShowsAmongAllWorks() throws Exception {
        // Kept because the phone is also the account's user name, under which the submitted work
        // is listed.
        String phone = logIn();
        DubCompetitionDetailActivity detail = openDetail(RUNNING);
        tap(detail, R.id.ll_join_competition);
        Taps.tapInDialog("确定");
        assertTrue(screen(detail), AppHost.waitFor(() -> AppHost.screen(detail).contains("您已报名，请提交配音作品"), 5000));

        // 配音: the competition's videos, one of them dubbed line by line as the dubbing tests do
        DubRecordTest dubs = new DubRecordTest();
        // DubRecordTest's device() is paired with quiet() in the finally block, so whatever it
        // sets up is undone even when a step fails.
        dubs.device();
        try {
            tap(detail, R.id.ll_to_dub);
            SelectVideoToDubActivity select = follow(SelectVideoToDubActivity.class);
            RecyclerView videos = select.findViewById(R.id.rcv);
            // The running competition offers exactly one video to dub.
            assertTrue(AppHost.waitFor(() -> videos.getChildCount() == 1, 5000));
            Taps.press(videos.getChildAt(0).findViewById(R.id.tv_to_dub));
            // The dubbing screen that opens is handed to DubRecordTest's helpers: rows 0 and 1 are
            // recorded and row 2's commit button submits.
            DubActivity dub = DubRecordTest.listed(dubs.dubbingScreen());
            DubRecordTest.record(dub, 0);
            DubRecordTest.record(dub, 1);
            Taps.press(DubRecordTest.row(dub, 2).findViewById(R.id.tv_commit));
            // The result screen gets up to 15 s to start, and the upload's success toast up to 30
            // s.
            assertTrue("result", DubRecordTest.until(() -> Taps.hasStarted(DubResultActivity.class), 15000));
            DubResultActivity result = follow(DubResultActivity.class);
            Taps.press(result.findViewById(R.id.tv_upload_and_share));
            assertTrue("submitted", DubRecordTest.until(() -> "配音大赛作品提交成功!".equals(Taps.toast()), 30000));
            assertTrue(result.isFinishing());
        } finally {
            dubs.quiet();
        }

        // the detail, told by the app, waits for the result; all works list the work under the participant's name
        assertTrue(screen(detail), screen(detail).contains("您已提交参赛作品，请等待比赛结果!"));
        // The old detail already shows the submitted state; a new detail is opened to reach the
        // works list.
        DubCompetitionDetailActivity again = openDetail(RUNNING);
        Taps.idle();
        tapText(again.getWindow().getDecorView(), "全部作品");
        DubCompetitionAllWorkActivity all = follow(DubCompetitionAllWorkActivity.class);
        // The all-works screen's first fragment is the group page listing the works.
        Fragment group = all.getSupportFragmentManager().getFragments().get(0);
        // The new work shows under the phone, its author's user name, next to the dubbed clip's
        // title.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(group.getView(), phone) != null; }, 5000));
        assertNotNull(find(group.getView(), "Sample clip: the lighthouse"));
    }

    @Test
    public void theVideosToDubOfferAReloadWhenTheNetworkFailsAndThenShow() throws Exception {
        logIn();
        DubCompetitionDetailActivity detail = openDetail(RUNNING);
        tap(detail, R.id.ll_join_competition);
        Taps.tapInDialog("确定");
        assertTrue(screen(detail), AppHost.waitFor(() -> AppHost.screen(detail).contains("您已报名，请提交配音作品"), 5000));

        SelectVideoToDubActivity select;
        // offline() returns an AutoCloseable; leaving the try block brings the network back, so
        // the reload below reaches the server.
        try (AutoCloseable down = AppHost.offline()) {
            tap(detail, R.id.ll_to_dub);
            select = follow(SelectVideoToDubActivity.class);
            // With the network down, the list screen offers 重新加载 within 8 s.
            assertTrue(screen(select), AppHost.waitFor(() -> AppHost.screen(select).contains("\"重新加载\""), 8000));
        }

        // Pressed once the network is back, the reload fills the list with the one video.
        Taps.press(find(select.getWindow().getDecorView(), "重新加载"));
        RecyclerView videos = select.findViewById(R.id.rcv);
        assertTrue(screen(select), AppHost.waitFor(() -> videos.getChildCount() == 1, 8000));
    }

    @Test
    public void createWithAnEmptyFieldSaysWhatIsMissing() {
        logIn();
        DubCompetitionMainActivity main = openMain();
        tap(main, R.id.rl_btn);
        assertTrue(AppHost.waitFor(() -> Taps.hasStarted(DubCompetitionCreateActivity.class), 5000));
        DubCompetitionCreateActivity create = follow(DubCompetitionCreateActivity.class);
        // An empty form is refused at its first check, the cover, with a toast, and the form stays
        // open.
        tap(create, R.id.tv_create);
        assertEquals("请上传大赛封面!", Taps.toast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void creatorModifiesTheCompetitionFromTheCreatedList() throws Exception {
        logIn();
        String name = createCompetition(openMain());
        DubCompetitionMainActivity main = openMain();
        assertTrue(listShows(main, "我创建的", name));
        tapText(page(main, "我创建的").getView(), "修改大赛");
        DubCompetitionModifyActivity modify = follow(DubCompetitionModifyActivity.class);
        // Waits until the modify form has loaded the competition's current name into its field.
        assertTrue(screen(modify) + Taps.toast(), AppHost.waitFor(() -> name.equals(((TextView) modify.findViewById(R.id.edt_competition_name)).getText().toString()), 5000));
        // the modify form asks for a longer rule text than the create form did
        Taps.type(modify, R.id.edt_competition_rule, "Short");
        // A five-character rule is refused with a toast asking for at least 20 characters.
        tap(modify, R.id.tv_create);
        assertEquals("请填写须知内容，至少20字", Taps.toast());
        // The rule from the create form has 34 characters, long enough to pass.
        Taps.type(modify, R.id.edt_competition_rule, "One take each, no edits afterwards");
        Taps.type(modify, R.id.edt_competition_name, name + " II");
        tap(modify, R.id.tv_create);
        Taps.tapInDialog("确定");
        // On success the form finishes itself; the renamed competition then shows in the created
        // list.
        assertTrue(AppHost.waitFor(() -> modify.isFinishing(), 5000));
        assertTrue(listShows(openMain(), "我创建的", name + " II"));
    }

    @Test
    public void creatorInvitesAJudgeWhoAcceptsStartsTheCompetitionAndTheJudgeScoresAWork() {
        // The new account is made only to act as the judge; logging in as the seed creator follows
        // at once.
        String judgePhone = logIn();
        logInAs(SEED_USER, SEED_PASSWORD);
        DubCompetitionDetailActivity detail = openDetail(WAITING);
        // The seed user created WAITING, so its detail offers 赛事管理.
        assertTrue(screen(detail), screen(detail).contains("\"赛事管理\""));
        tap(detail, R.id.ll_join_competition);
        DubCompetitionNumberManagerActivity manager = follow(DubCompetitionNumberManagerActivity.class);
        // the invitation row closes the list, below the judges and the participants
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(manager.getWindow().getDecorView(), "邀请评委") != null; }, 5000));
        // The participants heading must count one person, so the judges are kept out of that
        // count.
        assertNotNull("the two judges are not counted among the participants", find(manager.getWindow().getDecorView(), "参赛者（1人）"));
        // The invitation text's parent is the clickable view that is pressed.
        Taps.press(((View) find(manager.getWindow().getDecorView(), "邀请评委").getParent()));
        Taps.idle();
        CompetitionJudgesSearchActivity search = follow(CompetitionJudgesSearchActivity.class);
        Taps.type(search, R.id.edt_input, judgePhone);
        ((TextView) search.findViewById(R.id.edt_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching the judge's phone through the IME search action lists that account with its 邀请
        // button.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(search).contains("\"邀请\""), 5000));
        tapText(search.getWindow().getDecorView(), "邀请");
        Taps.tapInDialog("提交");
        assertTrue(AppHost.waitFor(() -> "邀请发送成功!".equals(Taps.toast()), 5000));
        // Once the invitation is sent, the 邀请 button is gone from the results.
        assertFalse(AppHost.screen(search).contains("\"邀请\""));

        // the manager lists the judge as invited, not yet accepted
        DubCompetitionNumberManagerActivity again = Robolectric.buildActivity(DubCompetitionNumberManagerActivity.class,
                new Intent(manager.getIntent())).setup().get();
        // A new manager built from a copy of the first one's intent reloads the judges; the
        // invited judge shows 待接受.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(again).contains("\"待接受\""), 5000));
        RecyclerView rows = again.findViewById(R.id.rcv);
        String juryId = null;
        // Scans every adapter row for the judge's userName and keeps its juryId; the last match
        // wins, and juryId stays null when none matches.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            java.util.Map<?, ?> row = (java.util.Map<?, ?>) ((com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter<?>) rows.getAdapter()).getDataForPosition(i);
            juryId = row != null && judgePhone.equals(row.get("userName")) ? String.valueOf(row.get("juryId")) : juryId;
        }
        // The invitation's juryId, passed below as the notice screen's extra.
        String invitation = juryId;

        // the judge opens the invitation notice (the IM card's screen) and accepts
        logInAs(judgePhone);
        // Built directly with the juryId extra, as an invitation card opens it; it shows the
        // competition's name once loaded.
        CompetitionJuryInviteNoticeActivity notice = Robolectric.buildActivity(CompetitionJuryInviteNoticeActivity.class,
                new Intent().putExtra("juryId", invitation)).setup().get();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(notice).contains(WAITING), 5000));
        tap(notice, R.id.tv_ok);
        assertTrue(AppHost.waitFor(() -> "恭喜你成为大赛评委！".equals(Taps.toast()), 5000));

        // with three judges in, the creator starts the competition
        logInAs(SEED_USER, SEED_PASSWORD);
        // tv_start_competition starts the competition after a confirmation, reported by its toast.
        DubCompetitionDetailActivity creator = openDetail(WAITING);
        tap(creator, R.id.tv_start_competition);
        Taps.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "成功开始大赛!".equals(Taps.toast()), 5000));

        // the judge scores the first work (60, the picker's start) and is taken to the next one
        logInAs(judgePhone);
        DubCompetitionDetailActivity judgeView = openDetail(WAITING);
        // The judge's detail reports two works still unscored.
        assertTrue(screen(judgeView), screen(judgeView).contains("\"（2未评分）\""));
        tap(judgeView, R.id.ll_join_competition);
        CompetitionJudgesCommentDubActivity comment = follow(CompetitionJudgesCommentDubActivity.class);
        RecyclerView works = comment.findViewById(R.id.rcv);
        // The scoring list shows one work at a time.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return works.getChildCount() == 1; }, 5000));
        assertNotNull(find(works.getChildAt(0), "Sample clip: the rainy station"));
        // tv_to_score opens the score popup; accepting it unchanged gives the 60 the row then
        // shows.
        Taps.press(works.getChildAt(0).findViewById(R.id.tv_to_score));
        Taps.tapInPopup(R.id.tv_ok);
        assertNotNull(find(works.getChildAt(0), "60分"));
        // 下一个, once confirmed, moves on; the adapter then holds two works.
        tapText(comment.getWindow().getDecorView(), "下一个");
        Taps.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> works.getAdapter().getItemCount() == 2, 5000));

        // the score is kept: the judge's detail shows it, with one work left to score
        DubCompetitionDetailActivity after = openDetail(WAITING);
        // The list the detail scrolls on each poll until the given score shows.
        RecyclerView listed = after.findViewById(R.id.rcv);
        // the works lie below the detail's header: scrolled to as a user does
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); listed.scrollBy(0, 200); return AppHost.screen(after).contains("\"评分：60\""); }, 5000));
        // One work is left to score after this one.
        assertTrue(screen(after), screen(after).contains("\"（1未评分）\""));

        // past its end the creator closes the judges' scoring: the winner's row shows the score it was given
        logInAs(SEED_USER, SEED_PASSWORD);
        // Moves the server clock ahead by this offset so WAITING lies past its end; the finally
        // sets it back to 0.
        BackendServer.setClockAhead(4102358400000L);
        try {
            // Reaches the creator's manager through a new detail and closes scoring after the
            // countdown wait.
            menu(manage(WAITING), "关闭评委打分");
            Taps.idle(6000);
            Taps.tapInDialog("确定删除");
            assertTrue(AppHost.waitFor(() -> "已成功关闭评委打分!".equals(Taps.toast()), 5000));
        } finally {
            BackendServer.setClockAhead(0);
        }
        DubCompetitionDetailActivity ended = openDetail(WAITING);
        tapText(ended.getWindow().getDecorView(), "大赛已结束，查看获奖作品");
        CompetitionAwardDubWorkActivity winners = follow(CompetitionAwardDubWorkActivity.class);
        // The winners' list shows the score the judge gave.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return AppHost.screen(winners).contains("\"评分：60\""); }, 5000));
    }

    @Test
    public void allWorksOpenAWorkAndTheWorksOfAParticipantFoundByName() {
        logIn();
        DubCompetitionDetailActivity detail = openDetail(WAITING);
        Taps.idle();
        tapText(detail.getWindow().getDecorView(), "全部作品");
        DubCompetitionAllWorkActivity all = follow(DubCompetitionAllWorkActivity.class);
        Fragment group = all.getSupportFragmentManager().getFragments().get(0);
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(group.getView(), "Sample clip: the lighthouse") != null; }, 5000));

        // a work opens with the works beside it
        tapText(group.getView(), "Sample clip: the rainy station");
        // The work screen pages through the works; two pages match the two works listed.
        CompetitionUserWorkDetailActivity work = follow(CompetitionUserWorkDetailActivity.class);
        RecyclerView pages = work.findViewById(R.id.rcv);
        assertTrue(AppHost.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2, 5000));
        Taps.idle();
        assertTrue(screen(work), screen(work).contains("\"Sample clip: the rainy station\"") && screen(work).contains("\"Sample Voice B\""));

        // a participant found by name, and their works
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        // The double-tap guard was reset just above because Taps.press, unlike tapText, does not
        // reset it.
        Taps.press(group.getView().findViewById(R.id.ll_to_search));
        Taps.idle();
        CompetitionUserSearchActivity search = follow(CompetitionUserSearchActivity.class);
        // Searches with part of the participant's name.
        Taps.type(search, R.id.edt_input, "Voice B");
        ((TextView) search.findViewById(R.id.edt_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 参赛作品 on the found participant's row opens their works.
        tapText(search.getWindow().getDecorView(), "参赛作品");
        CompetitionUserWorkListActivity works = follow(CompetitionUserWorkListActivity.class);
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return AppHost.screen(works).contains("\"Sample clip: the lighthouse\""); }, 5000));
        // The works screen's title names the participant and lists both of their works.
        assertTrue(screen(works), screen(works).contains("\"Sample Voice B的参赛作品\"") && screen(works).contains("\"Sample clip: the rainy station\""));
    }

    @Test
    public void anEndedCompetitionShowsItsWinnersAndTheWinnersCertificate() {
        // The seed user won ENDED, so their own works carry the award.
        logInAs(SEED_USER, SEED_PASSWORD);
        DubCompetitionDetailActivity detail = openDetail(ENDED);
        Taps.idle();
        tapText(detail.getWindow().getDecorView(), "大赛已结束，查看获奖作品");
        CompetitionAwardDubWorkActivity winners = follow(CompetitionAwardDubWorkActivity.class);
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return AppHost.screen(winners).contains("\"Sample gold\""); }, 5000));
        assertTrue(screen(winners), screen(winners).contains("\"Sample Voice A\""));

        // the winner's own works carry the award, which opens the certificate
        tap(detail, R.id.ll_join_competition);
        // For the winner ll_join_competition opens their own works.
        CompetitionUserWorkListActivity mine = follow(CompetitionUserWorkListActivity.class);
        // The award row's text has two spaces between the award name and 查看奖状, matched exactly.
        assertTrue(AppHost.waitFor(() -> { Taps.idle(); return find(mine.getWindow().getDecorView(), "Sample gold  查看奖状") != null; }, 5000));
        tapText(mine.getWindow().getDecorView(), "Sample gold  查看奖状");
        CompetitionWorkAwardDetailActivity award = follow(CompetitionWorkAwardDetailActivity.class);
        View certificate = award.findViewById(R.id.v_medal);
        // The certificate view keeps its texts in fields read by reflection; awardName is polled
        // since the award loads after the screen opens.
        assertTrue(AppHost.waitFor(() -> "Sample gold".equals(ReflectionHelpers.getField(certificate, "awardName")), 5000));
        assertEquals(ENDED, ReflectionHelpers.getField(certificate, "competitionName"));
        assertEquals("Sample Voice A", ReflectionHelpers.getField(certificate, "userName"));
    }

    @Test
    public void createFormTakesTheCertificatesAndChecksEachAward() {
        logIn();
        DubCompetitionMainActivity main = openMain();
        tap(main, R.id.rl_btn);
        assertTrue(AppHost.waitFor(() -> Taps.hasStarted(DubCompetitionCreateActivity.class), 5000));
        DubCompetitionCreateActivity create = follow(DubCompetitionCreateActivity.class);

        // the electronic certificates: two of them
        tap(create, R.id.ll_check_medal);
        DubCompetitionCertificateActivity certificate = follow(DubCompetitionCertificateActivity.class);
        // Two taps on the add button set the count to two, which the form shows as 已设置(2张) once
        // rl_btn closes the certificate screen.
        tap(certificate, R.id.iv_count_add);
        tap(certificate, R.id.iv_count_add);
        tap(certificate, R.id.rl_btn);
        assertTrue(certificate.isFinishing());
        assertTrue(screen(create), screen(create).contains("\"已设置(2张)\""));

        // an award row left without its name is not taken
        tap(create, R.id.ll_check_award);
        DubCompetitionAwardActivity awards = follow(DubCompetitionAwardActivity.class);
        // tv_add adds an award row left without a name; saving with rl_btn is refused with a toast
        // and the screen stays open.
        tap(awards, R.id.tv_add);
        tap(awards, R.id.rl_btn);
        assertEquals("请填写奖项名称!", Taps.toast());
        assertFalse(awards.isFinishing());
    }
}
