package com.melnelix.peiyinkuang.txIM;

import static com.melnelix.peiyinkuang.txIM.ImTestSupport.idle;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.logIn;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.shows;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupInfoActivity;
import com.melnelix.peiyinkuang.txIM.activity.ShareChooseListActivity;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.txIM.utils.TIMSendMessageUtils;
import com.melnelix.peiyinkuang.R;
import com.tencent.imsdk.v2.V2TIMManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Sharing a dub or a dynamic into a chat, and the share cards as the chat shows them. */
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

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
        ShareChooseListActivity choose = Robolectric.buildActivity(ShareChooseListActivity.class,
                ShareChooseListActivity.createIntent(RuntimeEnvironment.getApplication(), true, card)).setup().get();
        // the groups show once the conversation list has come (it polls each second)
        AppHost.waitFor(() -> {
            idle(1000);
            return shows(choose, "Share Club");
        }, 8000);
        assertTrue(AppHost.screen(choose), shows(choose, "Share Club"));
        ImTestSupport.clickRowWithText(choose.getWindow().getDecorView(), "Share Club");
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        assertTrue(choose.isFinishing());

        GroupInfoActivity info = GroupTest.openInfo(groupId);
        info.findViewById(R.id.tv_send).performClick();
        GroupConversationActivity group = GroupTest.follow(info, GroupConversationActivity.class);
        assertTrue(AppHost.screen(group), waitShows(group, "A walk by the sea"));
        assertTrue(shows(group, "Poster的碎片动态"));
    }

    @Test
    public void shareCardsSentToMeShowInTheChat() {
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000411", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000412", "secret2");
        V2TIMManager.getInstance().login(peer, "", null);
        for (String card : new String[]{
                TIMSendMessageUtils.getShareDubMessage("55", "Lighthouse dub", "Dubber", "/h.png", "/c.png"),
                TIMSendMessageUtils.getShareGroupMessage("9", "Some group", "/g.png", "3")}) {
            V2TIMManager.getMessageManager().sendMessage(
                    V2TIMManager.getMessageManager().createCustomMessage(card.getBytes(StandardCharsets.UTF_8)),
                    me, null, 0, false, null, null);
        }
        V2TIMManager.getInstance().login(me, "", null);
        idle(100);

        UserConversationActivity.start(RuntimeEnvironment.getApplication(), peer, "Peer");
        android.content.Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
        UserConversationActivity chat = Robolectric.buildActivity(UserConversationActivity.class, started).setup().get();
        // the dub card has a row of its own; the group card shows its text
        assertTrue(AppHost.screen(chat), waitShows(chat, "Lighthouse dub"));
        assertTrue(shows(chat, "Dubber的配音作品"));
        assertTrue(shows(chat, "[群组名片]"));
    }
}
