/*
 * Robolectric tests that drive the app's share flows end to end. A user logs in through
 * ImTestSupport, groups are made with GroupTest, and a share card is built or picked. The card
 * goes to a target chosen in ShareChooseListActivity or FansSelectActivity, and the test waits for
 * the 分享成功 toast. The target conversation is then opened to check what the chat screen shows, and
 * lastKept reads the raw card text the IM message manager stored. Tests switch between several
 * accounts in order, so whichever account is logged in at each step decides who sends, who
 * receives and whose history lastKept reads.
 */
package com.melnelix.peiyinkuang.txIM;

import static com.melnelix.peiyinkuang.txIM.ImTestSupport.idle;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.logIn;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.shows;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.show.ShowScreens;
import com.melnelix.peiyinkuang.show.activity.CombineListFormVideoDetailActivity;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupInfoActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupSearchActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.R;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Sharing a dub or a dynamic into a chat, and the share cards as the chat shows them. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * AppHost is started once for the whole class rather than per test, and every test relies on
     * it already running when it logs in.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.start();
    }

    @Test
    public void aDynamicSharedIntoMyGroupShowsAsACardInTheGroupChat() {
        logIn(RuntimeEnvironment.getApplication(), "13900000401", "secret1");
        String groupId = GroupTest.createGroup("Share Club");

        // as the feed's share menu opens it
        String card = TIMSendMessageUtils.getShareDynamicMessage("77", "A walk by the sea", "Poster", "/h.png", "/p.png");
        // The chooser is built straight from the intent the feed's share menu would fire, with the
        // card string riding in its extras.
        ShareChooseListActivity choose = Robolectric.buildActivity(ShareChooseListActivity.class,
                ShareChooseListActivity.createIntent(RuntimeEnvironment.getApplication(), true, card)).setup().get();
        // the groups show once the conversation list has come (it polls each second)
        AppHost.waitFor(() -> {
            // Each polling round moves the main looper's clock on by 1000 ms so the list's
            // once-a-second refresh gets to run, and waitFor repeats the lambda until it is true
            // or the 8000 ms limit runs out.
            idle(1000);
            return shows(choose, "Share Club");
        }, 8000);
        // The waitFor result above is not checked; this assertion is what fails, and it carries
        // the screen's text as its message so a failure shows what the list held instead.
        assertTrue(AppHost.screen(choose), shows(choose, "Share Club"));
        ImTestSupport.clickRowWithText(choose.getWindow().getDecorView(), "Share Club");
        // String.valueOf turns a missing latest toast into "null", which compares unequal rather
        // than throwing.
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // The chooser must have finished itself once the share was sent.
        assertTrue(choose.isFinishing());

        // The group chat is reached the way a user reaches it: from the group's info page, by
        // pressing tv_send.
        GroupInfoActivity info = GroupTest.openInfo(groupId);
        Taps.press(info.findViewById(R.id.tv_send));
        GroupConversationActivity group = GroupTest.follow(info, GroupConversationActivity.class);
        // The dynamic's title and its poster line are what the chat renders from the fields given
        // to getShareDynamicMessage above.
        assertTrue(AppHost.screen(group), waitShows(group, "A walk by the sea"));
        assertTrue(shows(group, "Poster的碎片动态"));
    }

    @Test
    public void shareCardsSentToMeShowInTheChat() {
        // Both accounts log in through the app so each has a user id, and the second login leaves
        // me as the app's user.
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000411", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000412", "secret2");
        // The IM SDK alone is switched to the peer, so the two custom messages below are sent from
        // peer to me without the app's UI.
        V2TIMManager.getInstance().login(peer, "", null);
        for (String card : new String[]{
                TIMSendMessageUtils.getShareDubMessage("55", "Lighthouse dub", "Dubber", "/h.png", "/c.png"),
                TIMSendMessageUtils.getShareGroupMessage("9", "Some group", "/g.png", "3")}) {
            // Each card string is sent as the UTF-8 bytes of a custom message, the same form
            // lastKept decodes in the other tests.
            V2TIMManager.getMessageManager().sendMessage(
                    V2TIMManager.getMessageManager().createCustomMessage(card.getBytes(StandardCharsets.UTF_8)),
                    me, null, 0, false, null, null);
        }
        // Switching the SDK back to me turns the sent cards into incoming messages in me's
        // conversation with the peer.
        V2TIMManager.getInstance().login(me, "", null);
        idle(100);

        // start only fires an intent. The test takes it from the shadow application's queue of
        // started activities and builds the chat from it, so the chat reads exactly the extras
        // start put in.
        UserConversationActivity.start(RuntimeEnvironment.getApplication(), peer, "Peer");
        android.content.Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
        UserConversationActivity chat = Robolectric.buildActivity(UserConversationActivity.class, started).setup().get();
        // the dub card has a row of its own; the group card shows its text
        assertTrue(AppHost.screen(chat), waitShows(chat, "Lighthouse dub"));
        // The dub card shows the dubber's line, while the group card shows only the text [群组名片].
        assertTrue(shows(chat, "Dubber的配音作品"));
        assertTrue(shows(chat, "[群组名片]"));
    }

    @Test
    public void anOpenCoDubSharedFromTheVideosCoDubListShowsTheRoleItWaitsFor() {
        // A dubs the Sailor of the lighthouse clip and leaves the Keeper open (as DubResultActivity sponsors it)
        logIn(RuntimeEnvironment.getApplication(), "13900000421", "secret1");
        // The co-dub is created by a direct request carrying the fields the sponsoring screen
        // sends; its answer holds the sponsorId needed at the end to close it.
        ApiParams sponsored = ImTestSupport.post(GlobalUtil.DUB_SPONSOR, "videoId", "101", "ruleId", "1012",
                "joinType", "1", "remark", "Keeper wanted", "videoFilePath", "/Video/s421.mp4", "bgmFilePath", "/Video/s421.mp3");
        assertEquals(ApiParams.SUCCESS_STATUS, sponsored.getStatus());

        // B: the video's detail, 查看合配, the row's share, 群组, B's group
        logIn(RuntimeEnvironment.getApplication(), "13900000422", "secret1");
        String groupId = GroupTest.createGroup("Duet Club");
        VideoDetailActivity detail = ShowScreens.videoDetail("lighthouse", "Sample clip: the lighthouse");
        // lastClickTime is set back to 0 so that a click recorded earlier in the run does not
        // count against the press below.
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        Taps.press(ShowScreens.view(detail, R.id.tv_to_check_combine));
        CombineListFormVideoDetailActivity open = Taps.follow(CombineListFormVideoDetailActivity.class);
        assertTrue(AppHost.screen(open), waitShows(open, "Keeper wanted"));
        // With whole set to true, the row is matched on its remark exactly; the loop then climbs
        // parents until it reaches the ancestor that holds the row's tv_share button.
        View row = ImTestSupport.findText(open.getWindow().getDecorView(), "Keeper wanted", true);
        while (row.findViewById(R.id.tv_share) == null) {
            row = (View) row.getParent();
        }
        Taps.press(row.findViewById(R.id.tv_share));
        // Lets the share popup appear before Taps.popup reads it.
        idle(300);
        ImTestSupport.clickRowWithText(Taps.popup().getContentView(), "群组");
        ShareChooseListActivity choose = Taps.follow(ShareChooseListActivity.class);
        AppHost.waitFor(() -> {
            idle(1000);
            return shows(choose, "Duet Club");
        }, 8000);
        ImTestSupport.clickRowWithText(choose.getWindow().getDecorView(), "Duet Club");
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        // the group chat shows the card with the open role's sex; the message kept carries the role's name
        GroupInfoActivity info = GroupTest.openInfo(groupId);
        Taps.press(info.findViewById(R.id.tv_send));
        GroupConversationActivity group = GroupTest.follow(info, GroupConversationActivity.class);
        // The card shows the open role as a sex marker after the clip title, and the sponsor
        // appears by phone number.
        assertTrue(AppHost.screen(group), waitShows(group, "Sample clip: the lighthouse（缺男）"));
        assertTrue(shows(group, "13900000421的待合配作品"));
        // group_ followed by the group id is the conversation id passed to lastKept. The stored
        // card must name the Keeper role even though the screen shows only its sex.
        String card = new String(lastKept("group_" + groupId).getCustomElem().getData(), StandardCharsets.UTF_8);
        assertTrue(card, card.contains("\"ruleName\":\"Keeper\""));

        // A deletes the co-dub the app's way, so it waits for nobody after this test
        logIn(RuntimeEnvironment.getApplication(), "13900000421", "secret1");
        // The one-slot array lets the anonymous handler hand back the status that the waitFor
        // lambda below reads.
        String[] closed = new String[1];
        // The (Object) cast below makes String.valueOf turn whatever sponsorId holds into its text
        // form before it is sent.
        ApiRequests.closeDubSponsor(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                closed[0] = new ApiParams(String.valueOf(msg.obj)).getStatus();
            }
        }, String.valueOf((Object) sponsored.get("sponsorId")), 6);
        // Closing the co-dub at the end keeps it out of the co-dub list that later runs read.
        assertTrue(AppHost.waitFor(() -> ApiParams.SUCCESS_STATUS.equals(closed[0]), 8000));
    }

    @Test
    public void aGroupsCardIsSharedFromItsPageIntoMyGroup() {
        logIn(RuntimeEnvironment.getApplication(), "13900000431", "secret1");
        String cardGroup = GroupTest.createGroup("Card Club");
        logIn(RuntimeEnvironment.getApplication(), "13900000432", "secret2");
        // The first account owns Card Club; the second creates Reading Room and shares the first
        // account's group card into it.
        String myGroup = GroupTest.createGroup("Reading Room");

        // found by a search from the home screen; 群名片 offers the platforms and the app's own entries
        IndexActivity index = GroupTest.openGroupTab("搜索群");
        GroupSearchActivity search = GroupTest.search(GroupTest.follow(index, GroupSearchActivity.class), "Card");
        assertTrue(AppHost.screen(search), waitShows(search, "Card Club"));
        ImTestSupport.clickRowWithText(search.getWindow().getDecorView(), "Card Club");
        GroupInfoActivity info = GroupTest.follow(search, GroupInfoActivity.class);
        assertTrue(AppHost.waitFor(() -> shows(info, "群名片"), 8000));
        Taps.press(info.findViewById(R.id.rl_btn));
        // Pressing rl_btn opens a dialog whose list mixes the platforms with the app's own
        // entries, and 92群组 picks the app's group target.
        ImTestSupport.clickRowWithTextInList(ShadowDialog.getLatestDialog(), "92群组");
        ShareChooseListActivity choose = GroupTest.follow(info, ShareChooseListActivity.class);
        AppHost.waitFor(() -> {
            idle(1000);
            return shows(choose, "Reading Room");
        }, 8000);
        ImTestSupport.clickRowWithText(choose.getWindow().getDecorView(), "Reading Room");
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        GroupInfoActivity mine = GroupTest.openInfo(myGroup);
        Taps.press(mine.findViewById(R.id.tv_send));
        GroupConversationActivity group = GroupTest.follow(mine, GroupConversationActivity.class);
        assertTrue(AppHost.screen(group), waitShows(group, "[群组名片]"));
        String card = new String(lastKept("group_" + myGroup).getCustomElem().getData(), StandardCharsets.UTF_8);
        // The stored card must carry the shared group's id and name, not those of the group it was
        // sent into.
        assertTrue(card, card.contains("\"groupId\":\"" + cardGroup + "\"") && card.contains("\"groupName\":\"Card Club\""));
    }

    @Test
    public void aGroupsCardIsSharedFromItsPageToAFanInAPrivateChat() {
        logIn(RuntimeEnvironment.getApplication(), "13900000441", "secret1");
        String cardGroup = GroupTest.createGroup("Fan Card Club");
        String sharer = logIn(RuntimeEnvironment.getApplication(), "13900000442", "secret2");
        logIn(RuntimeEnvironment.getApplication(), "13900000443", "secret3");
        // The third account follows the sharer through FOCUS, which makes it one of the sharer's
        // fans when FansSelectActivity lists them.
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.FOCUS, "userId", sharer).getStatus());

        // the sharer finds the group from the home screen; 群名片 → 92好友 lists the sharer's fans
        logIn(RuntimeEnvironment.getApplication(), "13900000442", "secret2");
        IndexActivity index = GroupTest.openGroupTab("搜索群");
        GroupSearchActivity search = GroupTest.search(GroupTest.follow(index, GroupSearchActivity.class), "Fan Card");
        assertTrue(AppHost.screen(search), waitShows(search, "Fan Card Club"));
        ImTestSupport.clickRowWithText(search.getWindow().getDecorView(), "Fan Card Club");
        GroupInfoActivity info = GroupTest.follow(search, GroupInfoActivity.class);
        assertTrue(AppHost.waitFor(() -> shows(info, "群名片"), 8000));
        Taps.press(info.findViewById(R.id.rl_btn));
        ImTestSupport.clickRowWithTextInList(ShadowDialog.getLatestDialog(), "92好友");
        FansSelectActivity fans = GroupTest.follow(info, FansSelectActivity.class);
        assertTrue(AppHost.screen(fans), waitShows(fans, "13900000443"));
        ImTestSupport.clickRowWithText(fans.getWindow().getDecorView(), "13900000443");
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        // the fan's chat with the sharer, opened from the home screen's conversation list, shows the card
        logIn(RuntimeEnvironment.getApplication(), "13900000443", "secret3");
        // Once logged in as the fan, the c2c_ conversation with the sharer must end with the card,
        // and the sharer must be its sender.
        V2TIMMessage kept = lastKept("c2c_" + sharer);
        assertEquals(sharer, kept.getSender());
        String card = new String(kept.getCustomElem().getData(), StandardCharsets.UTF_8);
        assertTrue(card, card.contains("\"groupId\":\"" + cardGroup + "\"") && card.contains("\"groupName\":\"Fan Card Club\""));
        // A fresh home screen is built. After the tab at index 2 is selected, the 2000 ms idle
        // gives its conversation list time to load before the row is clicked.
        IndexActivity mine = Robolectric.buildActivity(IndexActivity.class).setup().get();
        idle(500);
        ((XTabLayout) mine.findViewById(R.id.tab)).getTabAt(2).select();
        idle(2000);
        ImTestSupport.clickRowWithText(mine.getWindow().getDecorView(), "[群组名片]");
        UserConversationActivity chat = GroupTest.follow(mine, UserConversationActivity.class);
        assertTrue(AppHost.screen(chat), waitShows(chat, "[群组名片]"));
    }

    /** The last message the login user's conversation keeps. */
    private static V2TIMMessage lastKept(String conversationId) {
        // A raw List array stands in for a generic one, giving the callback a slot to fill that
        // the waitFor lambda can read.
        List<V2TIMMessage>[] kept = new List[1];
        V2TIMManager.getMessageManager().getHistoryMessageList(conversationId, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> messages) {
                kept[0] = messages;
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        // onError leaves the slot null, so an error ends in this timeout. An empty history also
        // fails here, which means the line below never indexes an empty list.
        assertTrue(AppHost.waitFor(() -> kept[0] != null && !kept[0].isEmpty(), 5000));
        return kept[0].get(kept[0].size() - 1);
    }
}
