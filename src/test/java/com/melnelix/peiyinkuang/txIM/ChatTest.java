/*
 * Tests chat screens under Robolectric and drives the Tencent IM SDK through V2TIMManager. logIn
 * returns a user id. peerSends switches the IM login to another account, sends, and switches back,
 * so messages arrive as if from another device. Screens are reached as a user would reach them:
 * the index's chat tab, a row tap, then an activity built from the intent that tap started.
 * Results are checked on screen with shows and waitShows, and also in the IM history or in the
 * records BackendServer kept. The IM login is shared state that helpers and tests switch and
 * restore.
 */
package com.melnelix.peiyinkuang.txIM;

import static com.melnelix.peiyinkuang.txIM.ImTestSupport.clickRowWithText;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.find;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.findText;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.idle;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.logIn;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.shows;
import static com.melnelix.peiyinkuang.txIM.ImTestSupport.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicReportActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupMemberSelectActivity;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.ui.view.ChatView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The conversation list and a one-to-one chat: send, receive, delete, draft. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.start();
    }

    /** The peer (another account) sends a text to userId through the IM, as another device would. */
    private static void peerSends(String peerId, String userId, String text) {
        // The current IM user is saved so the login can be restored once the peer has sent.
        String me = V2TIMManager.getInstance().getLoginUser();
        V2TIMManager.getInstance().login(peerId, "", null);
        // The arguments after the receiver are the group id, priority, online-only flag, offline
        // push info and callback; with no group id, the text is a one-to-one message to userId.
        V2TIMManager.getMessageManager().sendMessage(V2TIMManager.getMessageManager().createTextMessage(text),
                userId, null, 0, false, null, null);
        V2TIMManager.getInstance().login(me, "", null);
        // A short idle lets the SDK's queued work run before the caller looks at screens.
        idle(50);
    }

    /** IndexActivity, its 群聊 page, the 聊天 tab: the conversation list. */
    private static IndexActivity openConversationList() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Half a second lets the index's pages attach before the tab layout is looked up.
        idle(500);
        XTabLayout tabs = index.findViewById(R.id.tab);
        assertNotNull(tabs);
        tabs.getTabAt(2).select();
        // the list is built 1.5 s after the page opens
        idle(2000);
        return index;
    }

    private static ActivityController<UserConversationActivity> openChatFrom(IndexActivity index, String title) {
        // The click must start exactly the chat activity, and the started intent is then used to
        // build it, because Robolectric records started activities instead of launching them.
        clickRowWithText(index.getWindow().getDecorView(), title);
        Intent started = shadowOf(index).getNextStartedActivity();
        assertNotNull("a chat opens", started);
        assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UserConversationActivity> chat = Robolectric.buildActivity(UserConversationActivity.class, started).setup();
        // Gives the new chat 300 ms to settle before callers read its screen.
        idle(300);
        return chat;
    }

    private static void type(UserConversationActivity chat, String text) {
        ChatView chatView = chat.findViewById(R.id.chat_layout);
        // Only fills the input; nothing is sent, which is what the draft test relies on.
        EditText input = chatView.getInputLayout().getInputText();
        input.setText(text);
    }

    private static void send(UserConversationActivity chat, String text) {
        type(chat, text);
        ChatView chatView = chat.findViewById(R.id.chat_layout);
        // Send is the Button that find returns from the input layout.
        Taps.press(find(chatView.getInputLayout(), Button.class));
        idle(200);
    }

    /**
     * Gathers history in the callback. The list is filled only if onSuccess runs during the 50 ms
     * idle, and it stays empty on onError, so callers that read its last element need at least one
     * message.
     */
    private static List<V2TIMMessage> history(String conversationId) {
        List<V2TIMMessage> out = new ArrayList<>();
        V2TIMManager.getMessageManager().getHistoryMessageList(conversationId, new V2TIMValueCallback<List<V2TIMMessage>>() {
            @Override
            public void onSuccess(List<V2TIMMessage> list) {
                out.addAll(list);
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        idle(50);
        return out;
    }

    @Test
    public void typedMessageShowsInTheChatAndInTheConversationListAndReachesThePeer() {
        // Each logIn makes that account current, so the second one, me, is the user the screens
        // open for.
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000101", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000102", "secret2");
        peerSends(peer, me, "hello from the peer");

        IndexActivity index = openConversationList();
        // The peer's text already shows in the list on opening, before any chat is entered.
        assertTrue(AppHost.screen(index), shows(index, "hello from the peer"));

        ActivityController<UserConversationActivity> chat = openChatFrom(index, "hello from the peer");
        assertTrue(waitShows(chat.get(), "hello from the peer"));
        send(chat.get(), "typed by me");
        assertTrue(AppHost.screen(chat.get()), waitShows(chat.get(), "typed by me"));
        chat.pause().stop().destroy();

        // the list row now shows the last message; the peer's conversation keeps it
        idle(1500);
        assertTrue(AppHost.screen(index), waitShows(index, "typed by me"));
        // Reading the peer's side needs the IM login switched to the peer, then back to me.
        V2TIMManager.getInstance().login(peer, "", null);
        List<V2TIMMessage> peerSide = history("c2c_" + me);
        V2TIMManager.getInstance().login(me, "", null);
        // The newest message is expected last in the returned history.
        assertEquals("typed by me", peerSide.get(peerSide.size() - 1).getTextElem().getText());
    }

    @Test
    public void aMessageArrivingWhileTheChatIsOpenShowsAndCanBeDeleted() {
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000111", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000112", "secret2");
        peerSends(peer, me, "first line");
        IndexActivity index = openConversationList();
        ActivityController<UserConversationActivity> chat = openChatFrom(index, "first line");

        // This message is sent after the chat opened, so it must reach the open view live.
        peerSends(peer, me, "arrives while open");
        assertTrue(waitShows(chat.get(), "arrives while open"));

        // long-press the message, pick 删除消息 in the menu
        ChatView chatView = chat.get().findViewById(R.id.chat_layout);
        android.widget.TextView bubble = findText(chatView, "arrives while open", true);
        android.view.View row = bubble;
        // Climbs to the first long-clickable ancestor, the view whose long-press opens the message
        // menu; the null check stops the walk at the root.
        while (row != null && !row.isLongClickable()) {
            row = (android.view.View) row.getParent();
        }
        assertNotNull(row);
        Taps.longPress(row);
        idle(100);
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("the message menu opens", menu);
        ImTestSupport.clickRowWithTextInList(menu, "删除消息");
        idle(200);
        assertFalse(AppHost.screen(chat.get()), shows(chat.get(), "arrives while open"));
        // Only the deleted message goes, and the earlier one remains.
        assertTrue(shows(chat.get(), "first line"));
        // The IM's own history of the peer conversation is checked too, not only the view.
        for (V2TIMMessage m : history("c2c_" + peer)) {
            assertFalse("the IM no longer keeps it", "arrives while open".equals(m.getTextElem().getText()));
        }
    }

    @Test
    public void theOpenChatAskedForAgainForTheSameUserStillShowsNewMessages() {
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000151", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000152", "secret2");
        peerSends(peer, me, "before asking again");
        IndexActivity index = openConversationList();
        ActivityController<UserConversationActivity> chat = openChatFrom(index, "before asking again");

        // the app's start method for the same user reaches the open chat as a new intent
        UserConversationActivity.start(chat.get(), peer, "13900000151");
        // The intent that start recorded is handed to the same controller as a new intent, so the
        // existing activity handles it instead of a new one.
        chat.newIntent(shadowOf(chat.get()).getNextStartedActivity());
        idle(300);
        // A message sent after the new intent must still reach the chat.
        peerSends(peer, me, "after asking again");
        assertTrue(AppHost.screen(chat.get()), waitShows(chat.get(), "after asking again"));
    }

    @Test
    public void anUnsentTextIsKeptAsDraftShownInTheListAndBackInTheChat() {
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000121", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000122", "secret2");
        peerSends(peer, me, "say something");
        IndexActivity index = openConversationList();
        ActivityController<UserConversationActivity> chat = openChatFrom(index, "say something");
        // The text is only typed, then the chat is destroyed without sending.
        type(chat.get(), "half written");
        chat.pause().stop().destroy();

        idle(1500);
        // Once the list has refreshed, its row shows the draft with the [草稿] prefix.
        assertTrue(AppHost.screen(index), waitShows(index, "[草稿]half written"));
        // The row is found by the draft text, and the reopened chat must put that text back in the
        // input.
        ActivityController<UserConversationActivity> again = openChatFrom(index, "half written");
        ChatView chatView = again.get().findViewById(R.id.chat_layout);
        assertEquals("half written", chatView.getInputLayout().getInputText().getText().toString());
    }

    @Test
    public void typingAtInAGroupChatPicksAMemberByNameAndMentionsThem() {
        // createGroup runs as the first account; the second account then joins through
        // REQUEST_ADD_GROUP while it is the current user.
        logIn(RuntimeEnvironment.getApplication(), "13900000131", "secret1");
        String groupId = GroupTest.createGroup("Mention Club");
        String member = logIn(RuntimeEnvironment.getApplication(), "13900000132", "secret2");
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());

        // the owner, in the group chat from 我的群, types "@" and picks the member
        logIn(RuntimeEnvironment.getApplication(), "13900000131", "secret1");
        IndexActivity index = GroupTest.openGroupTab("我的群");
        assertTrue(AppHost.screen(index), waitShows(index, "Mention Club"));
        clickRowWithText(index.getWindow().getDecorView(), "Mention Club");
        ActivityController<GroupConversationActivity> open = Robolectric.buildActivity(GroupConversationActivity.class,
                shadowOf(index).getNextStartedActivity()).setup();
        GroupConversationActivity chat = open.get();
        EditText input = ((ChatView) chat.findViewById(R.id.chat_layout)).getInputLayout().getInputText();
        // Appending "@" is what opens the member picker that is followed below.
        input.getText().append("@");
        GroupMemberSelectActivity select = GroupTest.follow(chat, GroupMemberSelectActivity.class);
        assertTrue(AppHost.screen(select), waitShows(select, "13900000132"));
        // The picker lists the other member but not the user who is typing.
        assertFalse(shows(select, "13900000131"));
        clickRowWithText(select.getWindow().getDecorView(), "13900000132");
        // Picking a member finishes the picker at once.
        assertTrue(select.isFinishing());
        // Robolectric does not pass results between built activities, so the picker's result code
        // and intent are handed to the chat here.
        shadowOf(chat).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The mention replaces the typed "@" with "@", the member's name and a trailing space.
        assertEquals("@13900000132 ", input.getText().toString());
        input.append("see you at eight");
        Taps.press(find(((ChatView) chat.findViewById(R.id.chat_layout)).getInputLayout(), Button.class));
        idle(200);
        open.pause().stop().destroy();

        // the member's chat list tells them they were mentioned
        logIn(RuntimeEnvironment.getApplication(), "13900000132", "secret2");
        IndexActivity memberIndex = openConversationList();
        assertTrue(AppHost.screen(memberIndex), waitShows(memberIndex, "[有人@我]"));
        assertTrue(shows(memberIndex, "see you at eight"));
        assertFalse(member.isEmpty());
    }

    @Test
    public void aMemberReportsAGroupMessageAndTheReportIsKeptWithWhatWasSent() {
        String writer = logIn(RuntimeEnvironment.getApplication(), "13900000141", "secret1");
        String groupId = GroupTest.createGroup("Report Club");
        String reporter = logIn(RuntimeEnvironment.getApplication(), "13900000142", "secret2");
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());
        // The writer sends straight through the IM with no receiver and the group id, so the text
        // goes to the group.
        V2TIMManager.getInstance().login(writer, "", null);
        V2TIMManager.getMessageManager().sendMessage(V2TIMManager.getMessageManager().createTextMessage("cheap followers here"),
                null, groupId, 0, false, null, null);
        // The IM login is set back to the reporter, who is already the app's current user from
        // logIn.
        V2TIMManager.getInstance().login(reporter, "", null);

        // the member long-presses the text in the group chat, 举报, ticks a reason, describes it, submits
        IndexActivity index = GroupTest.openGroupTab("我的群");
        assertTrue(AppHost.screen(index), waitShows(index, "Report Club"));
        clickRowWithText(index.getWindow().getDecorView(), "Report Club");
        GroupConversationActivity chat = GroupTest.follow(index, GroupConversationActivity.class);
        assertTrue(AppHost.screen(chat), waitShows(chat, "cheap followers here"));
        android.view.View row = findText(chat.getWindow().getDecorView(), "cheap followers here", true);
        // Climbs to the long-clickable ancestor, as in the delete test; the text must already
        // show, as asserted above, for the walk to start.
        while (!row.isLongClickable()) {
            row = (android.view.View) row.getParent();
        }
        Taps.longPress(row);
        idle(100);
        ImTestSupport.clickRowWithTextInList(org.robolectric.shadows.ShadowDialog.getLatestDialog(), "举报");
        DynamicReportActivity report = GroupTest.follow(chat, DynamicReportActivity.class);
        // ll_report1 ticks the first reason, and edt_input takes the description.
        Taps.press(report.findViewById(R.id.ll_report1));
        ((EditText) report.findViewById(R.id.edt_input)).setText("a spam link");
        Taps.press(report.findViewById(R.id.tv_submit));
        // Submitting asks for confirmation, then waits up to 8 s for a dialog with 知道了 after the
        // answer.
        GroupTest.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> ImTestSupport.findText(org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), "知道了", true) != null, 8000));
        GroupTest.tapInDialog("知道了");
        assertTrue(report.isFinishing());

        // The last record BackendServer kept under contentReport is this test's report.
        List<Map<String, Object>> reports = BackendServer.kept("contentReport");
        Map<String, Object> kept = reports.get(reports.size() - 1);
        assertEquals(reporter, kept.get("userId"));
        assertEquals(writer, kept.get("reportUserId"));
        // The record holds the reported text in content, and reportCause ends with the typed
        // description after 内容描述:.
        assertTrue(String.valueOf(kept.get("content")), String.valueOf(kept.get("content")).contains("cheap followers here"));
        assertTrue(String.valueOf(kept.get("reportCause")).endsWith("内容描述:a spam link"));
    }
}
