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
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.txIM.activity.UserConversationActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuikit.tuichat.ui.view.ChatView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The conversation list and a one-to-one chat: send, receive, delete, draft. */
// a tall screen, so the placeholder rows of a list all show
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.start();
    }

    /** The peer (another account) sends a text to userId through the IM, as another device would. */
    private static void peerSends(String peerId, String userId, String text) {
        String me = V2TIMManager.getInstance().getLoginUser();
        V2TIMManager.getInstance().login(peerId, "", null);
        V2TIMManager.getMessageManager().sendMessage(V2TIMManager.getMessageManager().createTextMessage(text),
                userId, null, 0, false, null, null);
        V2TIMManager.getInstance().login(me, "", null);
        idle(50);
    }

    /** IndexActivity, its 群聊 page, the 聊天 tab: the conversation list. */
    private static IndexActivity openConversationList() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        idle(500);
        XTabLayout tabs = index.findViewById(R.id.tab);
        assertNotNull(tabs);
        tabs.getTabAt(2).select();
        // the list is built 1.5 s after the page opens
        idle(2000);
        return index;
    }

    private static ActivityController<UserConversationActivity> openChatFrom(IndexActivity index, String title) {
        clickRowWithText(index.getWindow().getDecorView(), title);
        Intent started = shadowOf(index).getNextStartedActivity();
        assertNotNull("a chat opens", started);
        assertEquals(UserConversationActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UserConversationActivity> chat = Robolectric.buildActivity(UserConversationActivity.class, started).setup();
        idle(300);
        return chat;
    }

    private static void type(UserConversationActivity chat, String text) {
        ChatView chatView = chat.findViewById(R.id.chat_layout);
        EditText input = chatView.getInputLayout().getInputText();
        input.setText(text);
    }

    private static void send(UserConversationActivity chat, String text) {
        type(chat, text);
        ChatView chatView = chat.findViewById(R.id.chat_layout);
        Taps.press(find(chatView.getInputLayout(), Button.class));
        idle(200);
    }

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
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000101", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000102", "secret2");
        peerSends(peer, me, "hello from the peer");

        IndexActivity index = openConversationList();
        assertTrue(AppHost.screen(index), shows(index, "hello from the peer"));

        ActivityController<UserConversationActivity> chat = openChatFrom(index, "hello from the peer");
        assertTrue(waitShows(chat.get(), "hello from the peer"));
        send(chat.get(), "typed by me");
        assertTrue(AppHost.screen(chat.get()), waitShows(chat.get(), "typed by me"));
        chat.pause().stop().destroy();

        // the list row now shows the last message; the peer's conversation keeps it
        idle(1500);
        assertTrue(AppHost.screen(index), waitShows(index, "typed by me"));
        V2TIMManager.getInstance().login(peer, "", null);
        List<V2TIMMessage> peerSide = history("c2c_" + me);
        V2TIMManager.getInstance().login(me, "", null);
        assertEquals("typed by me", peerSide.get(peerSide.size() - 1).getTextElem().getText());
    }

    @Test
    public void aMessageArrivingWhileTheChatIsOpenShowsAndCanBeDeleted() {
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000111", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000112", "secret2");
        peerSends(peer, me, "first line");
        IndexActivity index = openConversationList();
        ActivityController<UserConversationActivity> chat = openChatFrom(index, "first line");

        peerSends(peer, me, "arrives while open");
        assertTrue(waitShows(chat.get(), "arrives while open"));

        // long-press the message, pick 删除消息 in the menu
        ChatView chatView = chat.get().findViewById(R.id.chat_layout);
        android.widget.TextView bubble = findText(chatView, "arrives while open", true);
        android.view.View row = bubble;
        while (row != null && !row.isLongClickable()) {
            row = (android.view.View) row.getParent();
        }
        assertNotNull(row);
        Taps.longPress(row);
        idle(100);
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("the message menu opens", menu);
        clickRowWithTextInList(menu, "删除消息");
        idle(200);
        assertFalse(AppHost.screen(chat.get()), shows(chat.get(), "arrives while open"));
        assertTrue(shows(chat.get(), "first line"));
        for (V2TIMMessage m : history("c2c_" + peer)) {
            assertFalse("the IM no longer keeps it", "arrives while open".equals(m.getTextElem().getText()));
        }
    }

    private static void clickRowWithTextInList(android.app.Dialog dialog, String text) {
        android.widget.ListView list = find(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        assertNotNull(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text, false) != null) {
                Taps.pressItem(list, list.getFirstVisiblePosition() + i);
                return;
            }
        }
        throw new AssertionError("menu has no " + text);
    }

    @Test
    public void anUnsentTextIsKeptAsDraftShownInTheListAndBackInTheChat() {
        String peer = logIn(RuntimeEnvironment.getApplication(), "13900000121", "secret1");
        String me = logIn(RuntimeEnvironment.getApplication(), "13900000122", "secret2");
        peerSends(peer, me, "say something");
        IndexActivity index = openConversationList();
        ActivityController<UserConversationActivity> chat = openChatFrom(index, "say something");
        type(chat.get(), "half written");
        chat.pause().stop().destroy();

        idle(1500);
        assertTrue(AppHost.screen(index), waitShows(index, "[草稿]half written"));
        ActivityController<UserConversationActivity> again = openChatFrom(index, "half written");
        ChatView chatView = again.get().findViewById(R.id.chat_layout);
        assertEquals("half written", chatView.getInputLayout().getInputText().getText().toString());
    }
}
