/*
 * Robolectric tests that drive the dubbing section's side screens through the app: star comment
 * invitations, the meet planet and its timbre filter, the withdrawal screen, private-chat sharing,
 * remark names, hot-dub audits and pinning, a video's dub ranks and co-dub role changes. Each test
 * logs in through AppHost, sometimes switching accounts partway to play each side of an exchange.
 * It then either taps through screens with ShowScreens and Taps, or posts straight to GlobalUtil
 * API paths through ImTestSupport when setup would take too many taps. Screen checks search
 * AppHost.screen text, matching shown values in quotes and, where an id matters, the "#id
 * \"text\"" form.
 */
package com.melnelix.peiyinkuang.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.show.activity.DubRankActivity;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.personalCenter.activity.UserDubRecommendActivity;
import com.melnelix.peiyinkuang.show.activity.AuditDubWorksActivity;
import com.melnelix.peiyinkuang.show.activity.AuditDubWorksListActivity;
import com.melnelix.peiyinkuang.show.activity.BountyDrawApplyActivity;
import com.melnelix.peiyinkuang.show.activity.DubStarCommentListActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubCombinDetailActivity;
import com.melnelix.peiyinkuang.txIM.ImTestSupport;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.show.activity.InvitationToCommentActivity;
import com.melnelix.peiyinkuang.show.activity.InvitationToCommentNotifyActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.activity.UserDubVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.UserShowTimeActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.show.fragment.NetFriendRecommendFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dubbing part's side screens: comment invitations and the stars' comments, the meet planet. */
@RunWith(RobolectricTestRunner.class)
public class ShowSideJobsTest {

    /** The seeded dub of "Sample Voice C" (13800000503), and the seeded star "Sample Star D" (13800000504). */
    private static final String DUB = "Sample clip: the paper boat";
    private static final String STAR = "Sample Star D";

    /**
     * Runs once before any test, so the host every later login and request uses is up before the
     * first test starts.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /** The dub rank's row of this video, scrolled to, and the dub detail it opens. */
    static UserDubVideoDetailActivity rankedDub(String videoName) {
        // A fresh home screen each time, so each call opens a new rank screen that loads the
        // current server data.
        IndexActivity index = ShowScreens.home();
        // Forgets earlier started activities, so Taps.follow below finds the rank screen this tap
        // opens.
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_dub_rank));
        DubRankActivity rank = Taps.follow(DubRankActivity.class);
        // A praise count shows only inside a loaded rank row, so waiting for one also waits for
        // the list to fill.
        View v = ShowScreens.view(rank, R.id.tv_praise_count);
        // Climbs from that row's view to the list holding it; the view must sit inside a
        // RecyclerView, or the climb reaches the window root, which is not a View, and the cast
        // throws.
        while (!(v instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        RecyclerView list = (RecyclerView) v;
        // scrolled row by row until the row of this video shows
        com.melnelix.peiyinkuang.dynamic.MediaSteps.scrolledTo(list, list, videoName);
        // Taps the nearest ancestor of the title that listens for taps, which is the whole row.
        ShowScreens.tapText(rank, videoName);
        return Taps.follow(UserDubVideoDetailActivity.class);
    }

    /** The "我的" tab of a fresh home screen, its rows loaded. */
    private static IndexActivity personalCentre() {
        // A new home screen, not the caller's, so the personal tab loads rows for whoever is
        // logged in now.
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        // Switches to the personal tab; callers then tap its entries by their text.
        Taps.press(ShowScreens.view(index, R.id.ll_personal_center));
        return index;
    }

    @Test
    public void anAuthorInvitesAStarWhoAcceptsAndScoresTheDub() {
        // the author invites the star from the dub's detail
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        // The author opens their own dub from the rank list, where the invitation button is shown.
        UserDubVideoDetailActivity dub = rankedDub(DUB);
        Taps.press(ShowScreens.view(dub, R.id.tv_invitation_comment));
        // A notice dialog comes first; its acknowledge button leads on to the list of stars to
        // invite.
        Taps.tapInDialog("我知道了");
        InvitationToCommentActivity invite = Taps.follow(InvitationToCommentActivity.class);
        assertNotNull("star listed", ShowScreens.text(invite, STAR));
        ShowScreens.tapText(invite, "邀请TA");
        Taps.tapInDialog("确定");
        // The toast confirms the server accepted the invitation; the screen then finishes itself.
        assertTrue(AppHost.waitFor(() -> "邀请已发出".equals(Taps.toast()), 5000));
        assertTrue(invite.isFinishing());

        // the star finds it among the invitations not commented yet and accepts it
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000504", "sample-d-504");
        // The star's entry for invitations received sits on the personal tab.
        ShowScreens.tapText(personalCentre(), "高手点评");
        DubStarCommentListActivity received = Taps.follow(DubStarCommentListActivity.class);
        // The row names the inviting author, so the invitation reached the star's list.
        assertNotNull("invitation listed", ShowScreens.text(received, "Sample Voice C"));
        ShowScreens.tapText(received, DUB);
        InvitationToCommentNotifyActivity notice = Taps.follow(InvitationToCommentNotifyActivity.class);
        // The notice screen names the author in its invitation text.
        assertTrue(ShowScreens.shows(notice, "Sample Voice C 邀请你点评TA的配音作品"));
        Taps.press(ShowScreens.view(notice, R.id.tv_agree));
        Taps.tapInDialog("确定");
        // Accepting must succeed before the comment buttons below act on the invitation.
        assertTrue(AppHost.waitFor(() -> "成功接受点评邀请!".equals(Taps.toast()), 5000));

        // ... scores it with a written comment, which the dub's detail then shows as the star comment
        Taps.press(ShowScreens.view(notice, R.id.tv_comment_dub));
        // Opens the score popup; confirming it with tv_ok sets the score later shown as 5.0.
        ShowScreens.tapText(notice, "评分");
        Taps.tapInPopup(R.id.tv_ok);
        // Switches from the default comment form to the written one, which shows the
        // edt_review_desc box.
        ShowScreens.tapText(notice, "切换为文字点评");
        ((EditText) ShowScreens.view(notice, R.id.edt_review_desc)).setText("A made-up star comment");
        // Saving asks for confirmation; only after it does the toast report the comment as
        // published.
        Taps.press(ShowScreens.view(notice, R.id.tv_save));
        Taps.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "点评发表成功!".equals(Taps.toast()), 5000));

        // Reopens the dub through the rank list, so the detail loads again and includes the new
        // star comment.
        UserDubVideoDetailActivity scored = rankedDub(DUB);
        assertTrue(ShowScreens.shows(scored, "高手点评"));
        ((RecyclerView) scored.findViewById(R.id.rcv)).scrollToPosition(1);
        // Row 1 of the detail's list holds the star comment once scrolled into view; its user name
        // and score are checked by id.
        assertTrue(ShowScreens.shows(scored, "#tv_comment_user_name \"" + STAR + "\""));
        assertTrue(ShowScreens.shows(scored, "#tv_dub_score \"5.0\""));
        assertTrue(ShowScreens.shows(scored, "A made-up star comment"));
    }

    @Test
    public void theMeetPlanetShowsOtherUsersAndOpensTheirHomePage() {
        // A viewer who is neither the star nor any sample voice, so the planet lists others.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000031", "secret31");
        IndexActivity index = personalCentre();
        // The planet is reached from the personal tab and draws its users inside the same home
        // screen.
        ShowScreens.tapText(index, "遇见星球");
        TextView star = ShowScreens.text(index, STAR);
        assertNotNull("planet shows the users: " + AppHost.screen(index), star);
        // The viewer's own login never shows as a user's name, so the planet leaves the logged-in
        // user out.
        assertTrue(!AppHost.screen(index).contains("\"13800000031\""));

        Taps.press(star);
        OtherPeopleHomePageActivity home = Taps.follow(OtherPeopleHomePageActivity.class);
        assertTrue(ShowScreens.shows(home, STAR));
        // The opened home page is addressed by the tapped user's id, passed in the USER_ID extra.
        assertEquals("504", home.getIntent().getStringExtra("USER_ID"));
    }

    @Test
    public void theMeetPlanetKeepsOnlyTheUsersOfTheChosenTimbre() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000032", "secret32");
        IndexActivity index = personalCentre();
        ShowScreens.tapText(index, "遇见星球");
        assertNotNull(ShowScreens.text(index, STAR));

        // Opens the timbre filter popup over the planet.
        Taps.press(ShowScreens.view(index, R.id.rl_timbre_screen));
        // The popup's chips load after it opens, so the wait below polls until the man timbre list
        // has a child.
        View popup = Taps.popup().getContentView();
        assertTrue(AppHost.waitFor(() -> popup.findViewById(R.id.rcv_timbre_man) instanceof RecyclerView
                && ((RecyclerView) popup.findViewById(R.id.rcv_timbre_man)).getChildCount() > 0, 5000));
        // the one man timbre chip ("32"), then OK: the planet shrinks, takes the users found and grows again
        Taps.press(((RecyclerView) popup.findViewById(R.id.rcv_timbre_man)).getChildAt(0));
        // Confirms the filter; the planet then reloads with only the matching users.
        Taps.press(popup.findViewById(R.id.tv_ok));
        // Each poll idles 200 ms first, so the shrink, reload and grow steps can run between
        // checks; the message is the screen dump if the wait runs out.
        assertTrue(AppHost.screen(index), AppHost.waitFor(() -> {
            Taps.idle(200);
            String screen = AppHost.screen(index);
            return screen.contains("\"Sample Voice B\"") && screen.contains("\"Sample Voice C\"")
                    && !screen.contains("\"" + STAR + "\"") && !screen.contains("\"Sample Voice A\"");
        }, 8000));
        // the user tapped among those found is the one whose home page opens
        Taps.press(ShowScreens.text(index, "Sample Voice B"));
        assertEquals("502", Taps.follow(OtherPeopleHomePageActivity.class).getIntent().getStringExtra("USER_ID"));
    }

    @Test
    public void theWithdrawalScreenOpensOnAnAccountReplyWithoutABalance() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        // Started directly rather than by tapping, since only its first load is checked.
        BountyDrawApplyActivity draw = Robolectric.buildActivity(BountyDrawApplyActivity.class).setup().get();
        // A reply without a balance field still opens the screen, showing the amount as 0.0.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(draw).contains("可提现金额：¥0.0"), 5000));
    }

    /** The logged-in user follows this one, as a home page's follow button does. */
    static void follow(String userId) {
        // One-slot array, so the handler's callback can hand the reply back to this method.
        String[] answer = new String[1];
        // The handler runs on the main looper, which AppHost.waitFor lets run while it polls.
        ApiRequests.sendFollowUser(new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // String.valueOf turns a null obj into "null", so any reply, even one without an
                // object, ends the wait.
                answer[0] = String.valueOf(msg.obj);
            }
        }, userId, 7, 0, 0L);
        // Fails the calling test if no reply comes within five seconds.
        assertTrue(AppHost.waitFor(() -> answer[0] != null, 5000));
    }

    /** The dub's share sheet, then its 私信 item. */
    private static void privateChatShare(UserDubVideoDetailActivity dub) {
        // Zeroes GlobalUtil's static lastClickTime before the share tap, so the click time left by
        // earlier taps does not carry over to this one.
        org.robolectric.util.ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        ShowScreens.tap(dub, R.id.ll_share);
        // Lets the share sheet's dialog show before its window is read.
        Taps.idle();
        // The sheet is a dialog, so its items are searched in the dialog's own window, not the
        // activity's.
        View sheet = Taps.dialog().getWindow().getDecorView();
        View item = ShowScreens.findText(sheet, "私信");
        // On failure the message shows the dialog's text, so a sheet without 私信 is visible in the
        // report.
        assertNotNull(Taps.dialogText(), item);
        // Taps the item's nearest ancestor that listens for taps, as a finger would.
        Taps.pressAround(item);
    }

    @Test
    public void anAuthorSharesADubWithAFanInAPrivateChat() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019001", "secret1");
        // The sharer follows user 503 through the API directly, without opening a home page.
        follow("503");

        // the fan's own fans: nobody (following the author makes them no fan of the fan)
        privateChatShare(rankedDub(DUB));
        // The share's private chat opens the fans picker.
        FansSelectActivity none = Taps.follow(FansSelectActivity.class);
        // Following someone does not make them your fan, so this user's picker is empty.
        assertTrue(ShowScreens.shows(none, "暂无数据"));

        // Now the author, whose fans include the user who followed them above.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        privateChatShare(rankedDub(DUB));
        FansSelectActivity fans = Taps.follow(FansSelectActivity.class);
        // Picking a fan sends the share at once; there is no separate send button.
        ShowScreens.tapText(fans, "13900019001");
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(Taps.toast()), 5000));
        // The picker finishes itself once the share is sent.
        assertTrue(fans.isFinishing());
    }

    @Test
    public void aRemarkNameIsKeptForTheViewerOfAHomePage() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019002", "secret1");
        // The author's head on the dub detail opens their home page.
        ShowScreens.tap(rankedDub(DUB), R.id.ppv_head);
        OtherPeopleHomePageActivity home = Taps.follow(OtherPeopleHomePageActivity.class);
        assertTrue(ShowScreens.shows(home, "Sample Voice C"));
        // The more menu holds the remark-name entry, ll6.
        Taps.press(ShowScreens.view(home, R.id.iv_more));
        Taps.tapInPopup(R.id.ll6);
        ((EditText) Taps.dialog().findViewById(R.id.et)).setText("Paper Captain");
        // Sends the remark typed into the dialog's edit box.
        Taps.press(Taps.dialog().findViewById(R.id.tv_send));
        assertTrue(AppHost.waitFor(() -> "修改备注名成功!".equals(Taps.toast()), 5000));

        // Reopens the author's home page fresh, so the shown name comes from the server and not
        // from the screen just edited.
        ShowScreens.tap(rankedDub(DUB), R.id.ppv_head);
        OtherPeopleHomePageActivity again = Taps.follow(OtherPeopleHomePageActivity.class);
        // The remark replaces the author's own name for this viewer.
        assertTrue(ShowScreens.shows(again, "\"Paper Captain\""));
    }

    @Test
    public void aRecommendedDubIsAuditedAndPinnedByTheAuditor() {
        // a user recommends the dub from its player; their recommendations list it, waiting for audit
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019003", "secret1");
        // The recommend button on the dub's detail; confirming it opens the user's recommendation
        // list.
        ShowScreens.tapText(rankedDub(DUB), "推荐");
        Taps.tapInDialog("确定推荐");
        // The failure message is the current toast, so a refusal shows why.
        assertTrue(Taps.toast(), AppHost.waitFor(() -> Taps.hasStarted(UserDubRecommendActivity.class), 8000));
        UserDubRecommendActivity sent = Taps.follow(UserDubRecommendActivity.class);
        assertTrue(ShowScreens.shows(sent, "Sample Voice C的作品"));
        // A new recommendation waits for audit until an auditor passes it.
        assertTrue(ShowScreens.shows(sent, "审核中"));

        // the auditor (seeded with both roles) passes it under 审核热门, then pins it under 审核置顶
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005102", "sample-f-5102");
        // The auditor's personal tab has entries for both audits.
        ShowScreens.tapText(personalCentre(), "审核热门");
        AuditDubWorksListActivity audits = Taps.follow(AuditDubWorksListActivity.class);
        ShowScreens.tapText(audits, DUB);
        AuditDubWorksActivity audit = Taps.follow(AuditDubWorksActivity.class);
        assertTrue(ShowScreens.shows(audit, "Sample Voice C"));
        String before = AppHost.screen(audit);
        // Before a verdict the audit screen offers reject and skip, and no link to the dub's
        // detail.
        assertTrue(before, before.contains("\"驳回\"") && before.contains("\"跳过\"") && !before.contains("\"配音详情\""));
        // Approves; the confirmation dialog must be accepted before the result is set.
        Taps.press(ShowScreens.view(audit, R.id.tv_approval));
        Taps.tapInDialog("确认");
        assertTrue(ShowScreens.shows(audit, "#tv_audit_result \"通过\""));
        String after = AppHost.screen(audit);
        // After passing, skip gives way to the dub's detail and a back button.
        assertTrue(after, after.contains("\"配音详情\"") && after.contains("\"返回\"") && !after.contains("\"跳过\""));

        ShowScreens.tapText(personalCentre(), "审核置顶");
        AuditDubWorksListActivity pins = Taps.follow(AuditDubWorksListActivity.class);
        ShowScreens.tapText(pins, DUB);
        // Tapping a pin-list row opens a popup whose tv_dub_join button pins it.
        Taps.tapInPopup(R.id.tv_dub_join);
        Taps.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "置顶成功!".equals(Taps.toast()), 5000));
        // A pinned dub drops out of the list of dubs to pin.
        assertTrue(!AppHost.screen(pins).contains("\"" + DUB + "\""));

        // the recommender's list (我的 → 等级特权 → 高手作品推荐) shows it passed
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019003", "secret1");
        // The level privileges screen lists the entry to the user's recommendations.
        ShowScreens.tapText(personalCentre(), "等级特权");
        RecyclerView privileges = Taps.follow(com.melnelix.peiyinkuang.personalCenter.activity.LevelPrivilegesActivity.class)
                .findViewById(R.id.rcv);
        assertTrue(AppHost.waitFor(() -> privileges.getAdapter() != null && privileges.getAdapter().getItemCount() > 0, 5000));
        // Idles so row 0 is bound; findViewHolderForAdapterPosition returns null for an unbound
        // row and the tap would throw.
        Taps.idle();
        Taps.press(privileges.findViewHolderForAdapterPosition(0).itemView);
        // The recommendation now shows as passed.
        assertTrue(ShowScreens.shows(Taps.follow(UserDubRecommendActivity.class), "已通过"));

        // 网友推荐, the dub rank's last tab, lists the passed dub alone
        IndexActivity index = ShowScreens.home();
        Taps.clearStarted();
        Taps.press(ShowScreens.view(index, R.id.ll_dub_rank));
        DubRankActivity rank = Taps.follow(DubRankActivity.class);
        // 网友推荐 is a tab of the rank screen; its page is a fragment created when shown.
        ShowScreens.tapText(rank, "网友推荐");
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(AppHost.waitFor(() -> {
            // The rank screen's first fragment holds the tab pages in its child manager; the loop
            // keeps the list of the NetFriendRecommendFragment page once its view exists.
            for (androidx.fragment.app.Fragment page : rank.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
                if (page instanceof NetFriendRecommendFragment && page.getView() != null) {
                    list[0] = page.getView().findViewById(R.id.rcv);
                }
            }
            return list[0] != null && list[0].getChildCount() > 0;
        }, 8000));
        // Exactly one row: only recommendations an auditor passed are listed, and this is the only
        // one here.
        assertEquals(1, list[0].getAdapter().getItemCount());
        assertNotNull(ShowScreens.findText(list[0], DUB));
    }

    @Test
    public void aLaterPageOfThePinListThatFailedToLoadIsAskedForAgain() throws Exception {
        // 17 dubs recommended (as the dub detail's 推荐 sends it) and passed by the auditor: a page of 16 to pin, and
        // one more, the oldest, of the paper boat
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019071", "secret1");
        // Ids kept so the finally block can delete every dub made here.
        java.util.List<Object> dubs = new java.util.ArrayList<>();
        java.util.List<Object> audits = new java.util.ArrayList<>();
        for (int i = 0; i < 17; i++) {
            // Only the first dub, the oldest, uses the paper boat's video id; the rest use another
            // video.
            java.util.Map<?, ?> dub = ImTestSupport.post(GlobalUtil.DUB_SUBMIT, "videoId", i == 0 ? "103" : "101", "filePath", "/Video/h9071_" + i + ".mp4").getData();
            dubs.add(dub.get("dubId"));
            // Each dub is sent for hot-dub audit, returning the audit id the auditor needs below.
            java.util.Map<?, ?> audit = ImTestSupport.post(GlobalUtil.HOT_DUB_RECOMMEND, "dubId", dub.get("dubId")).getData();
            audits.add(audit.get("auditId"));
        }
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005102", "sample-f-5102");
        for (Object audit : audits) {
            // The auditor passes all 17 audits through the API, so all of them are waiting to be
            // pinned.
            ImTestSupport.post(GlobalUtil.USER_AUDIT_HOT_DUB, "auditId", audit, "auditStatus", "0");
        }
        // Whatever fails below, the finally block still removes the 17 dubs.
        try {
            ShowScreens.tapText(personalCentre(), "审核置顶");
            AuditDubWorksListActivity pins = Taps.follow(AuditDubWorksListActivity.class);
            // Keeps the view of the last HotDubToTopListFragment found; with none, page stays null
            // and the lookup below throws.
            View page = null;
            for (androidx.fragment.app.Fragment f : pins.getSupportFragmentManager().getFragments()) {
                page = f instanceof com.melnelix.peiyinkuang.show.fragment.HotDubToTopListFragment ? f.getView() : page;
            }
            RecyclerView rows = page.findViewById(R.id.rcv);
            com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout refresh = page.findViewById(R.id.refreshLayout);
            // The first page holds 16 rows, leaving the oldest dub for the next page.
            assertTrue(AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 16, 8000));

            // the next page asked for while the network is down, then once more
            try (AutoCloseable down = AppHost.offline()) {
                // Asks for the next page while offline; the toast shows the request failed.
                refresh.startLoadMore();
                assertTrue(AppHost.waitFor(() -> "网络连接不可用".equals(Taps.toast()), 8000));
            }
            // After going back online the same load-more call must fetch the page again and add
            // rows.
            refresh.startLoadMore();
            assertTrue(AppHost.waitFor(() -> rows.getAdapter().getItemCount() > 16, 8000));
            // The oldest dub, left off the first page, is now reachable in the list.
            assertTrue(com.melnelix.peiyinkuang.dynamic.MediaSteps.scrolledTo(rows, rows, "Sample clip: the paper boat"));
        } finally {
            // taken down again, so no other list shows them
            AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019071", "secret1");
            // Logs back in as the submitting account before deleting each dub it made.
            for (Object dub : dubs) {
                ImTestSupport.post(GlobalUtil.DEL_USER_DUB, "dubId", dub);
            }
        }
    }

    @Test
    public void aVideosDetailRanksItsDubsAndItsRankListsThatVideosDubs() {
        // a user publishes a dub of the paper boat (as DubResultActivity sends it)
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019051", "secret1");
        // A new dub of the same video, so the video's rank has a row for this user.
        java.util.Map<?, ?> dub = ImTestSupport.post(GlobalUtil.DUB_SUBMIT, "videoId", "103", "filePath", "/Video/r9051.mp4").getData();
        // Searches the material centre for the video and opens its detail.
        VideoDetailActivity detail = ShowScreens.videoDetail("paper boat", DUB);
        RecyclerView rank = (RecyclerView) ShowScreens.view(detail, R.id.rcv_rank);
        // Scrolls the detail's rank list until the new user's row shows; the message is the screen
        // dump on failure.
        assertTrue(AppHost.screen(detail), com.melnelix.peiyinkuang.dynamic.MediaSteps.scrolledTo(rank, rank, "13900019051"));
        ShowScreens.tapText(detail, "13900019051");
        // Tapping the row opens the dub just made, by its DUB_ID extra.
        assertEquals(dub.get("dubId"), Taps.nextStarted(UserDubVideoDetailActivity.class).getStringExtra("DUB_ID"));

        // 排行更多: 本篇排行 lists the paper boat's dubs, the new one and the seeded one, and no other video's
        ShowScreens.tap(detail, R.id.tv_rank_more);
        // 排行更多 opens the rank screen for this video.
        UserShowTimeActivity more = Taps.follow(UserShowTimeActivity.class);
        assertTrue(ShowScreens.shows(more, "本篇排行"));
        assertTrue(ShowScreens.shows(more, "\"13900019051\"") && ShowScreens.shows(more, "\"Sample Voice C\""));
        // Another video's dubs must not appear, so the list is limited to this video.
        assertTrue(AppHost.screen(more), !AppHost.screen(more).contains("Sample clip: the lighthouse"));
    }

    /** 我的合配 (on 我的), then the co-dub of the lighthouse clip there. */
    private static UserDubCombinDetailActivity coDub() {
        IndexActivity index = personalCentre();
        // Zeroes the static lastClickTime before tapping the 我的合配 entry, as privateChatShare does
        // before its tap.
        org.robolectric.util.ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(ShowScreens.view(index, R.id.item_dub_together));
        ShowScreens.tapText(Taps.follow(MyDubListActivity.class), "Sample clip: the lighthouse");
        // The co-dub detail of the lighthouse clip, as the logged-in user sees it.
        return Taps.follow(UserDubCombinDetailActivity.class);
    }

    @Test
    public void anInvitedFriendRejectsACoDubRoleAndTheSponsorGivesItToAFan() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019031", "secret1");
        // The sponsor's user id, kept for the fan to follow and for the later checks.
        String sponsor = SettingUtil.getUserId();
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019032", "secret1");
        // This user follows the sponsor, which makes them the sponsor's fan.
        follow(sponsor);
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019033", "secret1");
        java.util.Map<String, Object> keeper = new java.util.HashMap<>();
        // The invite entry for the friend, with the role id the friend is offered.
        keeper.put("userId", SettingUtil.getUserId());
        keeper.put("ruleId", "1011");
        // the sponsor dubs the Sailor and gives the Keeper to a friend (as DubResultActivity sends it)
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019031", "secret1");
        // The sponsor starts a co-dub through the API, taking one role and inviting the friend to
        // the other.
        ImTestSupport.post(GlobalUtil.DUB_SPONSOR, "videoId", "101", "ruleId", "1012", "joinType", "0", "remark", "Keeper, please",
                "videoFilePath", "/Video/s9031.mp4", "bgmFilePath", "/Video/s9031.mp3", "list", java.util.Collections.singletonList(keeper));

        // the friend finds it in 我的合配 and rejects it
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019033", "secret1");
        UserDubCombinDetailActivity invited = coDub();
        // The invited role is not done yet.
        assertTrue(ShowScreens.shows(invited, "未完成"));
        // The friend refuses the role; after confirming, the detail shows the refusal.
        Taps.press(ShowScreens.view(invited, R.id.tv_refuse));
        Taps.tapInDialog("确定");
        assertTrue(ShowScreens.shows(invited, "已拒绝"));

        // the sponsor sees the rejection and gives the Keeper to a fan
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900019031", "secret1");
        UserDubCombinDetailActivity mine = coDub();
        // The sponsor's view of the same co-dub also shows the refusal.
        assertTrue(ShowScreens.shows(mine, "已拒绝"));
        // 更换 starts the fans picker for a result; Robolectric records the intent instead of
        // opening the screen.
        ShowScreens.tapText(mine, "更换");
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(mine).getNextStartedActivityForResult().intent;
        // Builds the picker from that recorded intent, so it opens as the sponsor's app opened it.
        FansSelectActivity fans = org.robolectric.Robolectric.buildActivity(FansSelectActivity.class, pick).setup().get();
        // Picking the fan sets the picker's result.
        ShowScreens.tapText(fans, "13900019032");
        // Hands that result back to the co-dub detail, which then sends the role change.
        org.robolectric.Shadows.shadowOf(mine).receiveResult(pick, android.app.Activity.RESULT_OK,
                org.robolectric.Shadows.shadowOf(fans).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "更换合配用户成功!".equals(Taps.toast()), 5000));
        // Reopened, the co-dub lists the fan in the role.
        assertTrue(ShowScreens.shows(coDub(), "13900019032"));
    }
}
