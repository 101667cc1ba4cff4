/*
 * Tests the app's dubbing features in Robolectric, each starting from the home screen's dubbing
 * page and tapping through screens as a user would. Each test opens its entry point from a fresh
 * home screen and follows the activity each tap starts. Results are checked on screen text, view
 * state, toasts, dialogs, started intents and the backend the app talks to. Several tests log in
 * first, and one user's actions (a follow, a comment, a published dub) are read back while logged
 * in as another user. Waits poll a condition with a time limit, because replies from the backend
 * arrive asynchronously.
 */
package com.melnelix.peiyinkuang.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.activity.DubRankActivity;
import com.melnelix.peiyinkuang.show.activity.MasterShowTimeActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.SearchVideoActivity;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubListActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.view.popupWind.DubAllCommentPopupWind;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The dubbing jobs, each from the home screen's dubbing page as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class DubbingJobsTest {

    /**
     * The clip title the material centre, search, banners and author's works all show; the
     * searches type "lighthouse", a part of it, and expect this full title back.
     */
    private static final String VIDEO = "Sample clip: the lighthouse";

    /**
     * Runs once for the whole class, so every test shares one started host.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    private static BaseVideoSearchActivity materialCenter() {
        IndexActivity index = ShowScreens.home();
        // Cleared before the press, so the activity followed next should be the one this press
        // starts and not one recorded earlier.
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_material_center));
        return Taps.follow(BaseVideoSearchActivity.class);
    }

    /**
     * Same path as the material centre, through the rank entry on the home screen.
     */
    private static DubRankActivity ranks() {
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_dub_rank));
        return Taps.follow(DubRankActivity.class);
    }

    /** The rank's first row's dub detail. */
    private static UserDubVideoDetailActivity firstRankedDub() {
        DubRankActivity rank = ranks();
        View row = ShowScreens.view(rank, R.id.ll_parent);
        assertNotNull("no ranked dub", row);
        // The press goes to the view one level above ll_parent, not to ll_parent itself.
        Taps.press(((View) row.getParent()));
        UserDubVideoDetailActivity dub = Taps.follow(UserDubVideoDetailActivity.class);
        // Every caller relies on the first ranked dub being by "Sample Voice A".
        assertTrue(ShowScreens.shows(dub, "Sample Voice A"));
        return dub;
    }

    @Test
    public void materialCentreListsTheAlbumsOfATypeAndOpensOne() {
        BaseVideoSearchActivity material = materialCenter();
        assertNotNull("type grid", ShowScreens.text(material, "Sample films"));
        // The album row is found by its title text, and the press below goes to that text's
        // parent.
        TextView album = ShowScreens.text(material, VIDEO);
        assertNotNull("album row", album);

        Taps.press(((View) album.getParent()));
        SpecialVideoActivity special = Taps.follow(SpecialVideoActivity.class);
        // "专辑详情" is the album detail screen's title.
        assertTrue(ShowScreens.shows(special, "专辑详情"));
    }

    @Test
    public void searchingByNameFindsTheVideoAndOpensItsDetail() {
        BaseVideoSearchActivity material = materialCenter();
        Taps.press(ShowScreens.view(material, R.id.ll_search));
        SearchVideoActivity search = Taps.follow(SearchVideoActivity.class);

        ((EditText) search.findViewById(R.id.et_search)).setText("lighthouse");
        TextView found = ShowScreens.text(search, VIDEO);
        assertNotNull("no search result", found);
        Taps.press(((View) found.getParent()));

        VideoDetailActivity detail = Taps.follow(VideoDetailActivity.class);
        // The query wraps the title in quotes, the form the other checks use for a whole text.
        assertTrue(ShowScreens.shows(detail, "\"" + VIDEO + "\""));
        // The detail shows the video's difficulty level, here the beginner level.
        assertTrue(ShowScreens.shows(detail, "难度：入门级"));
    }

    @Test
    public void searchingForANameNoVideoHasShowsNoResult() {
        BaseVideoSearchActivity material = materialCenter();
        Taps.press(ShowScreens.view(material, R.id.ll_search));
        SearchVideoActivity search = Taps.follow(SearchVideoActivity.class);

        EditText box = search.findViewById(R.id.et_search);
        box.setText("no such clip");
        // The condition never holds, so this waits the whole 1500 ms before the screen is read.
        AppHost.waitFor(() -> false, 1500);
        // Nothing matching the typed word is listed yet.
        assertTrue(!AppHost.screen(search).contains(VIDEO));
        // 搜索 on the keyboard: the type menu closes, the empty result and the user search for the word show
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppHost.screen(search), AppHost.waitFor(() -> ShowScreens.shows(search, "未搜索到相关专辑"), 3000));
        assertTrue(ShowScreens.shows(search, "搜索包含“no such clip”的用户"));
        // The type list lv_type is hidden once the keyboard search has run.
        assertTrue(!search.findViewById(R.id.lv_type).isShown());
    }

    @Test
    public void aClearedSearchHistoryStaysGoneAfterTypingAndErasing() {
        BaseVideoSearchActivity material = materialCenter();
        Taps.press(ShowScreens.view(material, R.id.ll_search));
        SearchVideoActivity search = Taps.follow(SearchVideoActivity.class);

        // a search on the keyboard keeps the word in the history, shown once the box is empty
        EditText box = search.findViewById(R.id.et_search);
        box.setText("lighthouse");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the results grid, not the list of short matches under the box, which may come first
        assertTrue("no search result", AppHost.waitFor(() -> ShowScreens.findText(search.findViewById(R.id.refreshLayout), VIDEO) != null, 8000));
        box.setText("");
        // Emptying the box brings back the history list with the word searched above.
        assertNotNull("history listed", ShowScreens.text(search, "lighthouse"));

        // 清空搜索历史, then a word typed and erased brings the history page back, empty
        Taps.press((View) ShowScreens.text(search, "清空搜索历史").getParent());
        box.setText("l");
        // Never true, so the typed letter has the full 1500 ms to take effect before the box is
        // emptied.
        AppHost.waitFor(() -> false, 1500);
        box.setText("");
        AppHost.waitFor(() -> false, 500);
        // The history page is visible again after the erase.
        assertTrue(search.findViewById(R.id.ll_history).isShown());
        // Searches the whole window, so "lighthouse" must not appear anywhere, not only in the
        // history list.
        assertTrue(AppHost.screen(search), ShowScreens.findText(search.getWindow().getDecorView(), "lighthouse") == null);
    }

    @Test
    public void dubRankListsTheMostPraisedFirst() {
        DubRankActivity rank = ranks();
        assertNotNull(ShowScreens.text(rank, "总榜"));
        // At least one praise count must be on screen before the climb below starts from it.
        assertNotNull(ShowScreens.view(rank, R.id.tv_praise_count));
        View v = ShowScreens.view(rank, R.id.tv_praise_count);
        // Climbs from a praise count up to the list that holds the rows.
        while (!(v instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        RecyclerView list = (RecyclerView) v;
        List<Integer> praise = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are read, not every item in its adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView count = list.getChildAt(i).findViewById(R.id.tv_praise_count);
            TextView no = list.getChildAt(i).findViewById(R.id.tv_rank);
            // The rank label of each row is its 1-based position, so row 0 shows "1".
            assertEquals(String.valueOf(i + 1), no.getText().toString());
            praise.add(Integer.parseInt(count.getText().toString()));
        }
        assertTrue("no rows", praise.size() > 0);
        for (int i = 1; i < praise.size(); i++) {
            // Counts must not rise down the list, and equal counts pass: [5, 5, 3] passes, [3, 5]
            // fails.
            assertTrue("rank order " + praise, praise.get(i - 1) >= praise.get(i));
        }
    }

    @Test
    public void aDubDetailTakesPraiseAndComments() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000011", "secret11");
        UserDubVideoDetailActivity dub = firstRankedDub();
        // The praise count is read from tv_follow_count, not from a view named for praise.
        TextView praiseCount = (TextView) ShowScreens.view(dub, R.id.tv_follow_count);
        // Counts are parsed as numbers, so with 7 before the press the check below waits for "8".
        int before = Integer.parseInt(praiseCount.getText().toString());

        Taps.press(ShowScreens.view(dub, R.id.ll_add_like));
        assertTrue("praise shown", AppHost.waitFor(
                () -> String.valueOf(before + 1).equals(praiseCount.getText().toString()), 5000));

        Taps.press(ShowScreens.view(dub, R.id.ll_comment));
        // The comment box opens in a dialog, not in a new activity.
        android.app.Dialog dialog = Taps.dialog();
        assertNotNull("comment dialog", dialog);
        ((EditText) dialog.findViewById(R.id.et)).setText("A made-up comment");
        Taps.tapInDialog("发送");
        // Sending succeeds once the success toast "☺成功发表评论~" has been shown.
        assertTrue(AppHost.waitFor(() -> "☺成功发表评论~".equals(Taps.toast()), 5000));
        RecyclerView comments = dub.findViewById(R.id.rcv);
        // Waits until the adapter holds more than one item.
        assertTrue("comment listed", AppHost.waitFor(() -> comments.getAdapter().getItemCount() > 1, 5000));
        // A RecyclerView lays out only visible rows, so the last item is scrolled into view before
        // its text is looked for on screen.
        comments.scrollToPosition(comments.getAdapter().getItemCount() - 1);
        assertTrue("comment shown", ShowScreens.shows(dub, "A made-up comment"));
    }

    @Test
    public void aPraisedCommentShowsItsPraiseCountAmongAllComments() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000014", "secret14");
        UserDubVideoDetailActivity dub = firstRankedDub();
        Taps.press(ShowScreens.view(dub, R.id.ll_comment));
        ((EditText) Taps.dialog().findViewById(R.id.et)).setText("A comment worth praising");
        Taps.tapInDialog("发送");
        assertTrue(AppHost.waitFor(() -> "☺成功发表评论~".equals(Taps.toast()), 5000));
        RecyclerView list = dub.findViewById(R.id.rcv);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(ShowScreens.shows(dub, "A comment worth praising"));
        // a long press on the comment praises it
        View row = ShowScreens.text(dub, "A comment worth praising");
        // Climbs to the direct child of the list, the whole comment row, which is what takes the
        // long press.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        Taps.longPress(row);
        // Never true, so this only waits a full second for the praise to reach the backend.
        AppHost.waitFor(() -> false, 1000);

        // all the dub's comments as the comment drawer loads them (nothing in the app opens it): the praised one shows 1
        View root = dub.findViewById(android.R.id.content);
        // The drawer is built here by hand, loaded for the dub whose id the detail screen got in
        // its DUB_ID extra.
        DubAllCommentPopupWind all = new DubAllCommentPopupWind(dub, new ArrayList<>(), 0, 1,
                dub.getIntent().getStringExtra("DUB_ID"), "评论", root);
        all.show(root);
        ((TwinklingRefreshLayout) all.getContentView().findViewById(R.id.refresh)).startRefresh();
        RecyclerView comments = all.getContentView().findViewById(R.id.rcv);
        assertTrue(AppHost.waitFor(() -> {
            // Called on every poll, before the drawer's rows are read.
            Taps.idle();
            for (int i = 0; i < comments.getChildCount(); i++) {
                TextView praise = comments.getChildAt(i).findViewById(R.id.tv_text_praise);
                // getText returns a CharSequence, so contentEquals compares it by its characters,
                // which equals would not do.
                if (praise != null && praise.isShown() && "1".contentEquals(praise.getText())) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    @Test
    public void anotherUsersHomePageCanBeFollowed() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000012", "secret12");
        DubRankActivity rank = ranks();
        // The avatar in the first rank row opens its author's home page.
        Taps.press(ShowScreens.view(rank, R.id.fl_head));
        OtherPeopleHomePageActivity home = Taps.follow(OtherPeopleHomePageActivity.class);
        assertTrue(ShowScreens.shows(home, "Sample Voice A"));

        TextView follow = (TextView) ShowScreens.view(home, R.id.tv_add_follow);
        assertNotNull("follow button", follow);
        // "+关注" is the unfollowed state of the button and "已关注" the followed one.
        assertEquals("+关注", follow.getText().toString());
        // the app takes a second tap within 2 s for a double tap and drops it
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(follow);
        assertTrue("followed", AppHost.waitFor(() -> "已关注".equals(follow.getText().toString()), 8000));

        // the backend keeps it: the page opened again shows the follow and one fan
        Taps.press(ShowScreens.view(rank, R.id.fl_head));
        OtherPeopleHomePageActivity again = Taps.follow(OtherPeopleHomePageActivity.class);
        assertTrue(ShowScreens.shows(again, "#tv_add_follow \"已关注\""));
        // One fan: the follow made just above.
        assertTrue(ShowScreens.shows(again, "#tv_fans_count \"1\""));
    }

    @Test
    public void masterRankListsTheMastersAndFollowsOne() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000013", "secret13");
        DubRankActivity rank = ranks();
        // Pressing the title switches the rank screen to the master list, "高手用户榜".
        Taps.press(ShowScreens.view(rank, R.id.titleTt));
        assertTrue(ShowScreens.shows(rank, "高手用户榜"));
        // A master row's text starts with its rank, "1. " for the first.
        TextView master = ShowScreens.text(rank, "1. Sample Voice A");
        assertNotNull("master row", master);

        View row = master;
        // Climbs from the name to the row item, so the follow button found is the one in this
        // master's row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        TextView follow = row.findViewById(R.id.tv_follow);
        assertEquals("+关注", follow.getText().toString());
        // The same reset of the double-tap guard as on the home page follow above.
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(follow);
        assertTrue("followed", AppHost.waitFor(() -> "已关注".equals(follow.getText().toString()), 8000));
    }

    @Test
    public void dubbingAVideoAsksAGuestToLogInFirst() {
        BaseVideoSearchActivity material = materialCenter();
        Taps.press(ShowScreens.view(material, R.id.ll_search));
        SearchVideoActivity search = Taps.follow(SearchVideoActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("lighthouse");
        Taps.press(((View) ShowScreens.text(search, VIDEO).getParent()));
        VideoDetailActivity detail = Taps.follow(VideoDetailActivity.class);
        assertTrue(ShowScreens.shows(detail, "难度：入门级"));

        // tv_jump is the button that starts dubbing from the video detail.
        Taps.press(ShowScreens.view(detail, R.id.tv_jump));
        // The guest gets a toast asking them to register or log in, and the login popup below.
        assertEquals("请先注册或登录，以便记录学习结果~", Taps.toast());
        assertTrue(Taps.popup() instanceof com.melnelix.peiyinkuang.view.popupWind.LoginPopupWindow);
    }

    @Test
    public void aLoggedInUserGoesFromTheVideoToTheDubbingScreen() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000014", "secret14");
        // Recording and storage permissions are granted on the application's shadow before the
        // tap.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE");
        BaseVideoSearchActivity material = materialCenter();
        Taps.press(ShowScreens.view(material, R.id.ll_search));
        SearchVideoActivity search = Taps.follow(SearchVideoActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("lighthouse");
        Taps.press(((View) ShowScreens.text(search, VIDEO).getParent()));
        VideoDetailActivity detail = Taps.follow(VideoDetailActivity.class);
        assertTrue(ShowScreens.shows(detail, "难度：入门级"));

        // Reset so that this tap is not dropped as the second half of a double tap.
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(ShowScreens.view(detail, R.id.tv_jump));
        // The dubbing screen is read as the intent that started it, not followed as an activity.
        android.content.Intent dub = Taps.nextStarted(com.melnelix.peiyinkuang.show.activity.DubActivity.class);
        // The video id travels as "videoId" inside a bundle stored under "data".
        assertEquals("101", dub.getBundleExtra("data").getString("videoId"));
    }

    @Test
    public void aDubsVideoIsSavedByTheDownloadService() throws Exception {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000015", "secret15");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        UserDubVideoDetailActivity dub = firstRankedDub();
        // the player's 下载, then the dialog's
        ShowScreens.tapText(dub, "下载");
        Taps.tapInDialog("下载");
        // A lambda may only use effectively final locals, so a one-element array carries the
        // started intent out of the wait.
        android.content.Intent[] start = new android.content.Intent[1];
        assertTrue("service started", AppHost.waitFor(() -> (start[0] = org.robolectric.Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 8000));
        // The download is asked for through the action "DubDownloadService.download".
        assertEquals("DubDownloadService.download", start[0].getAction());

        // Robolectric does not run a started service by itself, so it is built from the same
        // intent and given one start command, with flags 0 and start id 1.
        org.robolectric.Robolectric.buildService(com.melnelix.peiyinkuang.show.service.DubDownloadService.class,
                start[0]).create().startCommand(0, 1);
        // The saved file's name is the intent's fileName plus ".mp4" in DUB_DOWNLOAD_PATH, so
        // "abc" gives DUB_DOWNLOAD_PATH + "abc.mp4".
        java.io.File saved = new java.io.File(GlobalUtil.DUB_DOWNLOAD_PATH + start[0].getStringExtra("fileName") + ".mp4");
        // String.valueOf turns a missing toast into "null", so startsWith does not throw while the
        // wait polls.
        assertTrue("saved", AppHost.waitFor(() -> String.valueOf(Taps.toast()).startsWith("作品视频下载成功"), 10000));
        // the file is the dub's video as the backend serves it
        String path = java.net.URI.create(start[0].getStringExtra("filePath")).getPath();
        try (java.io.InputStream served = new java.net.URL(System.getProperty("app.server") + path).openStream()) {
            // The served bytes come first as the expected value, and the saved file's bytes
            // second.
            org.junit.Assert.assertArrayEquals(served.readAllBytes(), java.nio.file.Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void theBannersOpenAVideoAndAnAlbumWithItsNameAndDescription() {
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        View adv = ShowScreens.view(index, R.id.fl_adv);
        // The banner view keeps its pages in a private field, read by reflection until both pages
        // are loaded.
        assertTrue(AppHost.waitFor(() -> ((List<?>) ReflectionHelpers.getField(adv, "focusImageList")).size() == 2, 5000));
        List<android.view.ViewGroup> banners = ReflectionHelpers.getField(adv, "focusImageList");

        // The first banner opens a video's detail screen.
        Taps.press(banners.get(0).getChildAt(0));
        assertTrue(ShowScreens.shows(Taps.follow(VideoDetailActivity.class), "\"" + VIDEO + "\""));
        // the user swipes the banner to its second page
        ((androidx.viewpager.widget.ViewPager) ShowScreens.view(index, R.id.vp_adv)).setCurrentItem(1, false);
        Taps.press(banners.get(1).getChildAt(0));
        SpecialVideoActivity album = Taps.follow(SpecialVideoActivity.class);
        assertTrue(ShowScreens.shows(album, "#tv_video_name \"Sample clip: the paper boat\""));
        // The album opened by the second banner shows its name and its description after "专辑简介：".
        assertTrue(ShowScreens.shows(album, "专辑简介：Made-up sample material"));
    }

    @Test
    public void friendsDubsListTheDubsOfThePeopleFollowed() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019011", "secret1");
        // The logged-in user follows user "501" before the dub square is opened.
        ShowSideJobsTest.follow("501");
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_dub_square));
        UserDubListActivity square = Taps.follow(UserDubListActivity.class);
        // The "好友" tab lists only the dubs of the people this user follows.
        ShowScreens.tapText(square, "好友");
        assertTrue(ShowScreens.shows(square, "\"Sample Voice A\""));
        // Each dub row shows the date it was made.
        assertTrue(AppHost.screen(square), ShowScreens.shows(square, "\"01-03 10:00\""));
        // Dubs by "Sample Voice B" are not listed on this tab.
        assertTrue(!AppHost.screen(square).contains("\"Sample Voice B\""));
    }

    @Test
    public void aDubsDetailOffersTheAuthorsOtherDubs() {
        // The detail of a ranked dub on another clip, opened by its clip title.
        UserDubVideoDetailActivity dub = ShowSideJobsTest.rankedDub("Sample clip: the rainy station");
        assertTrue(ShowScreens.shows(dub, "TA的作品"));
        ShowScreens.tapText(dub, VIDEO);
        UserDubVideoDetailActivity other = Taps.follow(UserDubVideoDetailActivity.class);
        // The author's dub on VIDEO opens with the id "203".
        assertEquals("203", other.getIntent().getStringExtra("DUB_ID"));
        // its detail shown here, so that its reply is not left for the next test's start
        assertTrue(ShowScreens.shows(other, "TA的作品"));
    }

    @Test
    public void pastHotDubsAreListedByTheMonthTheyWereMade() {
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_master_work));
        MasterShowTimeActivity past = Taps.follow(MasterShowTimeActivity.class);
        ShowScreens.tapText(past, "往期佳作");
        // The past works tab groups dubs by age, and "1个月前" is the first group.
        assertTrue(ShowScreens.shows(past, "1个月前"));
        assertTrue(!AppHost.screen(past).contains("Sample clip: the paper boat"));
        // The paper boat clip is listed only under "更早".
        ShowScreens.tapText(past, "更早");
        assertTrue(ShowScreens.shows(past, "Sample clip: the paper boat"));
    }

    @Test
    public void masterWorksShowEachDubsMasterAsTheViewerSeesThem() {
        // a master publishes a dub (as DubResultActivity sends it); a fan follows them
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019013", "secret1");
        // The first user's id is kept before the second user logs in, so the fan can follow them.
        String master = com.melnelix.peiyinkuang.utils.SettingUtil.getUserId();
        com.melnelix.peiyinkuang.txIM.ImTestSupport.post(GlobalUtil.DUB_SUBMIT, "videoId", "102", "filePath", "/Video/m9013.mp4");
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019014", "secret1");
        ShowSideJobsTest.follow(master);

        // 高手作品 shows the newest dub's master: their works and fans, and that the viewer follows them
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_master_work));
        // The master's row is found by their phone number shown as their name, and the counts
        // below are read from its parent.
        View row = (View) ShowScreens.text(Taps.follow(MasterShowTimeActivity.class), "13900019013").getParent();
        assertEquals("1 作品", ((TextView) row.findViewById(R.id.tv_work_count)).getText().toString());
        assertEquals("1 粉丝", ((TextView) row.findViewById(R.id.tv_fans_count)).getText().toString());
        // "已关注" here is as the fan, the user now logged in, sees the master.
        assertEquals("已关注", ((TextView) row.findViewById(R.id.tv_follow)).getText().toString());
    }

    @Test
    public void theCommentWrittenMostIsOfferedAsAQuickPhrase() {
        // Two different users post the same text, so it becomes the comment written most.
        for (String phone : new String[]{"13900019041", "13900019042"}) {
            AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "secret1");
            ShowScreens.tap(firstRankedDub(), R.id.ll_comment);
            ((EditText) Taps.dialog().findViewById(R.id.et)).setText("Lovely timing!");
            Taps.tapInDialog("发送");
            assertTrue(AppHost.waitFor(() -> "☺成功发表评论~".equals(Taps.toast()), 5000));
        }
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019043", "secret1");
        // A third user opens the comment dialog, which offers its quick phrases in the rcv list.
        ShowScreens.tap(firstRankedDub(), R.id.ll_comment);
        android.app.Dialog dialog = Taps.dialog();
        RecyclerView phrases = dialog.findViewById(R.id.rcv);
        assertTrue(AppHost.waitFor(() -> phrases.getAdapter() != null && phrases.getAdapter().getItemCount() > 0, 5000));
        Taps.idle();
        // Position 0 is the first phrase offered, taken after the wait and idle so that its row is
        // laid out.
        View first = phrases.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(Taps.dialogText(), ShowScreens.findText(first, "Lovely timing!") != null);
        Taps.press(first);
        // Tapping a phrase copies it into the comment box.
        assertEquals("Lovely timing!", ((EditText) dialog.findViewById(R.id.et)).getText().toString());
    }
}
