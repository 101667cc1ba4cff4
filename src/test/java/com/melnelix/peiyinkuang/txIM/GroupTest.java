/*
 * Robolectric tests of groups: creating, searching, joining, the info page, members,
 * administrators, muting, inviting fans, editing, chat, leaving and upgrading. The same class
 * holds static helpers that GroupTaskTest also uses. follow opens whichever activity a screen last
 * started. createGroup and openInfo open the create and info screens with their intents.
 * openGroupTab opens the home screen at its group page. search and tapInDialog drive the search
 * box and dialogs. Tests switch the acting user with logIn while server state persists, and wait
 * for asynchronous loads by polling AppHost.waitFor with an AppHost.screen description as the
 * failure message.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.txIM.activity.ChoiceBannedTimeActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupCreateActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupCreateSuccessActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupInfoActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupInviteMemberListActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupListActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupMemberListActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupSearchActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupSetAdministerActivity;
import com.melnelix.peiyinkuang.view.customView.MyTabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Groups: create (and the empty-name error), search and join, info, members, administrators, muting, inviting fans. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Runs once before any test in the class, so all tests share one host and its data; each test
     * uses its own phones and group names to keep results apart.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.start();
    }

    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so successive follow calls on the
        // same screen return its started activities in the order they were started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " opens", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the captured intent, as
        // if the tap had opened it; idle(300) lets its first loads run.
        T a = Robolectric.buildActivity(expected, next).setup().get();
        idle(300);
        return a;
    }

    /** The create-group screen as LevelPrivilegesActivity opens it, filled in and sent; returns the new group id. */
    static String createGroup(String name) {
        // The screen is built with its own createIntent, the same intent the app's entry point
        // uses.
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class,
                GroupCreateActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        GridView types = create.findViewById(R.id.gv_type);
        // The type grid is filled from the server, so it is waited for before any item is pressed.
        assertTrue("types load", AppHost.waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() > 0, 8000));
        ((EditText) create.findViewById(R.id.et_group_name)).setText(name);
        // The tag grid is waited for only after a type is picked. This wait is not asserted, and
        // the extra idle(300) gives the grid time to lay out.
        Taps.pressItem(types, 0);
        GridView tags = create.findViewById(R.id.gv_tag);
        AppHost.waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getCount() > 0, 8000);
        idle(300);
        Taps.pressItem(tags, 0);
        Taps.press(create.findViewById(R.id.tv_create));
        // peek leaves the intent queued; the next line's get removes it to read the extras.
        assertTrue(AppHost.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null, 8000));
        Intent success = shadowOf(create).getNextStartedActivity();
        assertEquals(GroupCreateSuccessActivity.class.getName(), success.getComponent().getClassName());
        // The success screen receives the group's name and id; the id is returned for openInfo,
        // publishing and the API posts.
        assertEquals(name, success.getStringExtra("groupName"));
        return success.getStringExtra("groupId");
    }

    static GroupInfoActivity openInfo(String groupId) {
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                GroupInfoActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).setup().get();
        // tv_negative gets its text once the page knows the viewer's role, for example 解散该群 for
        // the owner or 申请加入 for a non-member. The wait is not asserted; callers check what they
        // need.
        AppHost.waitFor(() -> ((TextView) info.findViewById(R.id.tv_negative)).getText().length() > 0, 8000);
        return info;
    }

    /** IndexActivity, its 群聊 page, and a tab of that page's strip (广场, 我的群, 搜索群). */
    static IndexActivity openGroupTab(String tab) {
        // Each call builds a new home screen, so lists are fetched again for the current user.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        idle(500);
        ((XTabLayout) index.findViewById(R.id.tab)).getTabAt(2).select();
        idle(500);
        // Clicks the named tab inside the page's MyTabLayout, which limits the text search to that
        // strip.
        clickRowWithText(find(index.getWindow().getDecorView(), MyTabLayout.class), tab);
        idle(500);
        return index;
    }

    /** Types the text into the search screen's box and presses the keyboard's search key. */
    static GroupSearchActivity search(GroupSearchActivity search, String text) {
        EditText input = search.findViewById(R.id.et_search);
        input.setText(text);
        // Only an ENTER key-down is dispatched; the screen treats it as the search action.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return search;
    }

    static void tapInDialog(String text) {
        // The latest dialog is the one the preceding press opened; the assertion fails if the
        // press opened none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog asks", dialog);
        TextView button = ImTestSupport.findText(dialog.getWindow().getDecorView(), text, true);
        // The button's label is the failure message, so a missing button shows which label was
        // expected.
        assertNotNull(text, button);
        Taps.press(button);
        idle(100);
    }

    @Test
    public void aGroupNeedsANameAndIsCreatedWithOne() {
        logIn(RuntimeEnvironment.getApplication(), "13900000201", "secret1");
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class,
                GroupCreateActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        GridView types = create.findViewById(R.id.gv_type);
        assertTrue(AppHost.waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() > 0, 8000));
        Taps.pressItem(types, 0);
        ((EditText) create.findViewById(R.id.et_group_name)).setText("   ");
        Taps.press(create.findViewById(R.id.tv_create));
        idle(500);
        TextView nameError = create.findViewById(R.id.tv_name_illegality);
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals("请正确填写群名字,最多16个字", nameError.getText().toString());
        // getNextStartedActivity returns null here because the create screen started nothing.
        assertNull("nothing is sent", shadowOf(create).getNextStartedActivity());

        // The same user then creates a valid group through the helper, which makes that user its
        // owner.
        String groupId = createGroup("Sample Choir");
        GroupInfoActivity info = openInfo(groupId);
        // the creator is the owner: the page offers to dissolve, and shows the name and one member
        assertEquals("解散该群", ((TextView) info.findViewById(R.id.tv_negative)).getText().toString());
        assertEquals("Sample Choir", ((TextView) info.findViewById(R.id.tv_group_name)).getText().toString());
        // "(1)": the creator is the only member.
        assertEquals("(1)", ((TextView) info.findViewById(R.id.tv_group_number)).getText().toString());
    }

    @Test
    public void anotherUserFindsTheGroupJoinsAndTheOwnerSeesMembersSetsAnAdministratorAndMutes() {
        String ownerPhone = "13900000211";
        // Both log-ins return user ids; the final assertion checks they are two distinct accounts.
        String owner = logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        String groupId = createGroup("Harbour Voices");

        // a second user finds it on the home screen's group square, under its type, and by a search for its name
        String member = logIn(RuntimeEnvironment.getApplication(), "13900000212", "secret2");
        IndexActivity index = openGroupTab("广场");
        assertTrue(AppHost.screen(index), waitShows(index, "Harbour Voices"));
        clickRowWithText(index.getWindow().getDecorView(), "Harbour Voices");
        // Each follow(index, ...) takes the next intent the home screen started: first this info
        // page, then the type list, then the search screen.
        GroupInfoActivity seen = follow(index, GroupInfoActivity.class);
        // Seen by the second user, the action button offers to apply.
        assertTrue(AppHost.waitFor(() -> "申请加入".contentEquals(((TextView) seen.findViewById(R.id.tv_negative)).getText()), 8000));
        clickRowWithText(index.getWindow().getDecorView(), "学校专区");
        GroupListActivity school = follow(index, GroupListActivity.class);
        assertTrue(AppHost.screen(school), waitShows(school, "Harbour Voices"));
        clickRowWithText(find(index.getWindow().getDecorView(), MyTabLayout.class), "搜索群");
        GroupSearchActivity search = search(follow(index, GroupSearchActivity.class), "Harbour");
        assertTrue(AppHost.screen(search), waitShows(search, "Harbour Voices"));
        // ... opens it and applies to join
        clickRowWithText(search.getWindow().getDecorView(), "Harbour Voices");
        GroupInfoActivity info = follow(search, GroupInfoActivity.class);
        assertTrue(AppHost.waitFor(() -> "申请加入".contentEquals(((TextView) info.findViewById(R.id.tv_negative)).getText()), 8000));
        Taps.press(info.findViewById(R.id.tv_negative));
        // The apply dialog must be read right after the press, while it is the latest dialog.
        Dialog hello = ShadowDialog.getLatestDialog();
        ((EditText) hello.findViewById(R.id.et)).setText("hi");
        Taps.press(hello.findViewById(R.id.tv_send));
        assertTrue(AppHost.waitFor(() -> "申请成功,等待群主审核".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        // the owner sees both members
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        GroupInfoActivity ownerInfo = openInfo(groupId);
        // "(2)": the owner and the member who applied.
        assertEquals("(2)", ((TextView) ownerInfo.findViewById(R.id.tv_group_number)).getText().toString());
        Taps.press(ownerInfo.findViewById(R.id.ll_member));
        GroupMemberListActivity members = follow(ownerInfo, GroupMemberListActivity.class);
        assertTrue(AppHost.screen(members), waitShows(members, "13900000212"));
        assertTrue(shows(members, "群主"));
        // its menu invites members
        Taps.press(members.findViewById(R.id.rl_btn));
        // The member list's rl_btn opens a popup menu; 邀请成员 in it opens the invite list.
        MediaSteps.tap(MediaSteps.findText(Taps.popup().getContentView(), "邀请成员"));
        follow(members, GroupInviteMemberListActivity.class);

        // ... mutes them for the first offered time (owners and administrators are not in this list)
        Taps.press(ownerInfo.findViewById(R.id.tv_banned));
        GroupMemberListActivity mute = follow(ownerInfo, GroupMemberListActivity.class);
        assertTrue(waitShows(mute, "13900000212"));
        clickRowWithText(mute.getWindow().getDecorView(), "13900000212");
        ChoiceBannedTimeActivity time = follow(mute, ChoiceBannedTimeActivity.class);
        // tv_ok accepts the time that is chosen when the screen opens; the confirm dialog follows.
        Taps.press(time.findViewById(R.id.tv_ok));
        idle(100);
        tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "禁言成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // ... and makes them an administrator
        Taps.press(ownerInfo.findViewById(R.id.ll_manager));
        GroupSetAdministerActivity admins = follow(ownerInfo, GroupSetAdministerActivity.class);
        assertTrue(AppHost.screen(admins), waitShows(admins, "13900000212"));
        clickRowWithText(admins.getWindow().getDecorView(), "13900000212");
        Taps.press(admins.findViewById(R.id.rl_btn));
        idle(100);
        tapInDialog("保存");
        // saved: the screen closes
        assertTrue(AppHost.waitFor(admins::isFinishing, 8000));
        // A fresh member list is built directly, so it shows the roles as saved on the server.
        GroupMemberListActivity again = Robolectric.buildActivity(GroupMemberListActivity.class,
                GroupMemberListActivity.createIntent(RuntimeEnvironment.getApplication(), groupId, "0")).setup().get();
        assertTrue(AppHost.screen(again), waitShows(again, "管理员"));

        assertFalse(member.equals(owner));
    }

    @Test
    public void aMemberRemovedWhileSearchingStaysGoneWhenTheSearchIsCleared() {
        logIn(RuntimeEnvironment.getApplication(), "13900000271", "secret1");
        String groupId = createGroup("Pruning Club");
        // Two members join through the API, giving a list of three including the owner.
        for (String phone : new String[]{"13900000272", "13900000273"}) {
            logIn(RuntimeEnvironment.getApplication(), phone, "secret2");
            assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());
        }

        // the owner: the group's members, 删除成员, a search for one of them, its remove icon, 是
        logIn(RuntimeEnvironment.getApplication(), "13900000271", "secret1");
        GroupInfoActivity info = openInfo(groupId);
        Taps.press(info.findViewById(R.id.ll_member));
        GroupMemberListActivity members = follow(info, GroupMemberListActivity.class);
        assertTrue(AppHost.screen(members), waitShows(members, "13900000271"));
        Taps.press(members.findViewById(R.id.rl_btn));
        // 删除成员 puts the list into removal mode, where each row carries an iv_remove_member icon.
        MediaSteps.tap(MediaSteps.findText(Taps.popup().getContentView(), "删除成员"));
        ((EditText) members.findViewById(R.id.edt_search_input)).setText("13900000273");
        RecyclerView list = members.findViewById(R.id.rcv);
        assertTrue(AppHost.screen(members), AppHost.waitFor(() -> findText(list, "13900000273", true) != null, 8000));
        View row = findText(list, "13900000273", true);
        // Climbs from the phone's TextView to the ancestor row that holds the remove icon.
        while (row.findViewById(R.id.iv_remove_member) == null) {
            row = (View) row.getParent();
        }
        Taps.press(row.findViewById(R.id.iv_remove_member));
        idle(100);
        tapInDialog("是");
        // The removed member must leave the filtered list, within 8000 ms.
        assertTrue(AppHost.screen(members), AppHost.waitFor(() -> findText(list, "13900000273", true) == null, 8000));

        // the full list again, scrolled to its end: the other member is there, the removed one is not
        ((EditText) members.findViewById(R.id.edt_search_input)).setText("");
        idle(300);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(300);
        assertTrue(AppHost.screen(members), findText(list, "13900000272", true) != null);
        // The removed member must not come back when the unfiltered list is shown again.
        assertNull(AppHost.screen(members), findText(list, "13900000273", true));
    }

    @Test
    public void savingTheAdministratorsKeepsAllThreeOfThem() {
        String ownerPhone = "13900000291";
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        String groupId = createGroup("Three Admins");
        List<String> admins = new ArrayList<>();
        // i runs from 2 to 4, so the phones are 13900000292 to 13900000294. Each id returned by
        // logIn is collected, then that user joins.
        for (int i = 2; i <= 4; i++) {
            admins.add(logIn(RuntimeEnvironment.getApplication(), "1390000029" + i, "secret2"));
            assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());
        }
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        // The owner sets all three as administrators through MANAGER_SETTING before the screen is
        // opened, so the screen starts with three.
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.MANAGER_SETTING, "groupId", groupId, "list", admins).getStatus());

        // the owner opens 设置管理员 and saves it as it is
        GroupInfoActivity info = openInfo(groupId);
        Taps.press(info.findViewById(R.id.ll_manager));
        GroupSetAdministerActivity screen = follow(info, GroupSetAdministerActivity.class);
        // The header's exact text, including two spaces, shows the three loaded administrators.
        assertTrue(AppHost.screen(screen), waitShows(screen, "管理员  (3人)"));
        // Saving without changes must not drop any of the three.
        Taps.press(screen.findViewById(R.id.rl_btn));
        idle(100);
        tapInDialog("保存");
        assertTrue(AppHost.waitFor(screen::isFinishing, 8000));
        int count = 0;
        for (Object row : ImTestSupport.post(GlobalUtil.GROUP_USER_LIST, "groupId", groupId).getList()) {
            // String.valueOf makes the comparison work whether groupUserState comes back as a
            // number or a string; each row whose state is "2" adds one.
            count += "2".equals(String.valueOf(((Map<?, ?>) row).get("groupUserState"))) ? 1 : 0;
        }
        assertEquals(3, count);
    }

    @Test
    public void anEmptySearchAsksForANameAndSendsNothingAndASearchThatFindsNothingClearsTheEarlierResults() {
        logIn(RuntimeEnvironment.getApplication(), "13900000241", "secret1");
        GroupSearchActivity search = search(Robolectric.buildActivity(GroupSearchActivity.class,
                GroupSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get(), "   ");
        assertEquals("请输入群名", String.valueOf(ShadowToast.getTextOfLatestToast()));
        RecyclerView results = search.findViewById(R.id.swipe_target);
        // The results list never gets an adapter within 1000 ms, which shows no search ran; the
        // assertion fails if one appears.
        assertFalse("nothing is sent", AppHost.waitFor(() -> results.getAdapter() != null, 1000));

        search(search, "practice corner");
        // A real query fills the results; this sample group already exists on the server.
        assertTrue(AppHost.screen(search), waitShows(search, "Sample group: practice corner"));
        search(search, "no such choir");
        assertTrue(AppHost.waitFor(() -> "没搜索到有相应群组~".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // A query that finds nothing must also remove the earlier results, not only show the
        // toast.
        assertFalse(AppHost.screen(search), shows(search, "practice corner"));
    }

    @Test
    public void theOwnerInvitesAFanFromTheNewGroupsPageAndTheInvitationIsKept() {
        String owner = logIn(RuntimeEnvironment.getApplication(), "13900000231", "secret1");
        // a fan: the follow button of the owner's home page
        logIn(RuntimeEnvironment.getApplication(), "13900000232", "secret2");
        // The second user follows the owner through the helper, which makes them a fan offered on
        // the invite list.
        ImTestSupport.follow(owner);

        logIn(RuntimeEnvironment.getApplication(), "13900000231", "secret1");
        String groupId = createGroup("Invite Club");
        // The success screen is built directly with the new group's id and name; its tv_add_member
        // button opens the invite list.
        GroupCreateSuccessActivity created = Robolectric.buildActivity(GroupCreateSuccessActivity.class,
                GroupCreateSuccessActivity.createIntent(RuntimeEnvironment.getApplication(), groupId, "Invite Club")).setup().get();
        Taps.press(created.findViewById(R.id.tv_add_member));
        GroupInviteMemberListActivity invite = follow(created, GroupInviteMemberListActivity.class);
        assertTrue(AppHost.screen(invite), waitShows(invite, "13900000232"));
        Taps.press(findText(invite.getWindow().getDecorView(), "邀请TA", true));
        assertTrue(AppHost.waitFor(() -> "群组邀请发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // After a successful invite the row's button changes from 邀请TA to 已邀请.
        assertTrue(shows(invite, "已邀请"));

        // the list opened again shows the invitation kept
        GroupInviteMemberListActivity again = Robolectric.buildActivity(GroupInviteMemberListActivity.class,
                GroupInviteMemberListActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).setup().get();
        assertTrue(AppHost.screen(again), waitShows(again, "已邀请"));
        assertFalse(shows(again, "邀请TA"));
        // 全选 and 邀请 wait for 批量邀请
        assertFalse(AppHost.screen(again), shows(again, "\"邀请\""));
        // rl_btn switches on batch inviting, and only then do 全选 and 邀请 show.
        Taps.press(again.findViewById(R.id.rl_btn));
        assertTrue(AppHost.screen(again), shows(again, "\"全选\"") && shows(again, "\"邀请\""));
    }

    @Test
    public void aFanInvitedFromASearchIsTheOneMarkedInvited() {
        String owner = logIn(RuntimeEnvironment.getApplication(), "13900000281", "secret1");
        // Two fans follow the owner, so the invite list has exactly two rows.
        for (String phone : new String[]{"13900000282", "13900000283"}) {
            logIn(RuntimeEnvironment.getApplication(), phone, "secret2");
            ImTestSupport.follow(owner);
        }

        // the owner searches for the fan listed second and invites them
        logIn(RuntimeEnvironment.getApplication(), "13900000281", "secret1");
        String groupId = createGroup("Seek Club");
        GroupInviteMemberListActivity invite = Robolectric.buildActivity(GroupInviteMemberListActivity.class,
                GroupInviteMemberListActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).setup().get();
        RecyclerView list = invite.findViewById(R.id.rcv);
        // Waits for both rows before reading the second row's name, which is then used as the
        // query.
        assertTrue(AppHost.screen(invite), AppHost.waitFor(() -> list.getChildCount() == 2, 8000));
        String second = ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString();
        EditText input = invite.findViewById(R.id.edt_search_input);
        input.setText(second);
        // Typing the name alone filters the list down to one row.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1, 8000));
        Taps.press(findText(list, "邀请TA", true));
        assertTrue(AppHost.waitFor(() -> "群组邀请发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        // the whole list again: only the searched fan is marked invited
        input.setText("");
        // Clearing the box brings both rows back; idle(300) lets them rebind before their labels
        // are read.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 8000));
        idle(300);
        for (int i = 0; i < 2; i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
            String state = ((TextView) list.getChildAt(i).findViewById(R.id.tv_add)).getText().toString();
            // Each row is checked by name, so the test does not depend on row order after the
            // filter is cleared.
            assertEquals(AppHost.screen(invite), name.equals(second) ? "已邀请" : "邀请TA", state);
        }
    }

    @Test
    public void theOwnerEditsTheGroupFromItsPage() {
        logIn(RuntimeEnvironment.getApplication(), "13900000221", "secret1");
        String groupId = createGroup("Old Name");
        GroupInfoActivity info = openInfo(groupId);
        // the owner's menu: 修改群组资料
        Taps.press(info.findViewById(R.id.rl_btn));
        idle(100);
        // The owner's menu is a popup window, read through the application shadow; its ll2 item
        // opens the edit screen.
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        Taps.press(menu.getContentView().findViewById(R.id.ll2));
        com.melnelix.peiyinkuang.txIM.activity.GroupInfoEditActivity edit =
                follow(info, com.melnelix.peiyinkuang.txIM.activity.GroupInfoEditActivity.class);
        // The edit screen needs a type and a tag picked, loaded and waited for in the same way as
        // on the create screen.
        GridView types = edit.findViewById(R.id.gv_type);
        assertTrue(AppHost.waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() > 0, 8000));
        Taps.pressItem(types, 0);
        GridView tags = edit.findViewById(R.id.gv_tag);
        idle(300);
        AppHost.waitFor(() -> tags.getAdapter() != null && tags.getAdapter().getCount() > 0, 8000);
        Taps.pressItem(tags, 0);
        ((EditText) edit.findViewById(R.id.et_group_name)).setText("New Name");
        ((EditText) edit.findViewById(R.id.et_group_detail)).setText("We sing on Fridays");
        // rl_btn saves; success is shown by the 修改成功 toast.
        Taps.press(edit.findViewById(R.id.rl_btn));
        assertTrue(AppHost.waitFor(() -> "修改成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        // A new info page shows the server's data: the new name, and the detail text in tv_notice.
        GroupInfoActivity again = openInfo(groupId);
        assertEquals("New Name", ((TextView) again.findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals("We sing on Fridays", ((TextView) again.findViewById(R.id.tv_notice)).getText().toString());
    }

    @Test
    public void aNewMembersTextReachesTheOwnerInTheGroupChat() {
        String ownerPhone = "13900000251";
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        String groupId = createGroup("Evening Readers");

        // the new member searches, joins, and writes from 我的群
        logIn(RuntimeEnvironment.getApplication(), "13900000252", "secret2");
        IndexActivity index = openGroupTab("搜索群");
        GroupSearchActivity search = search(follow(index, GroupSearchActivity.class), "Evening");
        assertTrue(AppHost.screen(search), waitShows(search, "Evening Readers"));
        clickRowWithText(search.getWindow().getDecorView(), "Evening Readers");
        GroupInfoActivity info = follow(search, GroupInfoActivity.class);
        assertTrue(AppHost.waitFor(() -> "申请加入".contentEquals(((TextView) info.findViewById(R.id.tv_negative)).getText()), 8000));
        Taps.press(info.findViewById(R.id.tv_negative));
        // The apply dialog is sent without typing a greeting.
        Taps.press(ShadowDialog.getLatestDialog().findViewById(R.id.tv_send));
        assertTrue(AppHost.waitFor(() -> "申请成功,等待群主审核".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // openGroupTab builds a new home screen, so 我的群 is loaded after the join.
        IndexActivity mine = openGroupTab("我的群");
        assertTrue(AppHost.screen(mine), waitShows(mine, "Evening Readers"));
        clickRowWithText(mine.getWindow().getDecorView(), "Evening Readers");
        // ImTestSupport.send writes the message in the group chat opened from 我的群.
        ImTestSupport.send(follow(mine, GroupConversationActivity.class), "glad to be here");

        // the owner's chat list shows it, and so does the group chat
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        // The owner's 聊天 tab lists recent conversations; idle(2000) gives the member's message
        // time to arrive before polling for it.
        IndexActivity owner = openGroupTab("聊天");
        idle(2000);
        assertTrue(AppHost.screen(owner), waitShows(owner, "glad to be here"));
        clickRowWithText(owner.getWindow().getDecorView(), "glad to be here");
        GroupConversationActivity chat = follow(owner, GroupConversationActivity.class);
        assertTrue(AppHost.screen(chat), waitShows(chat, "glad to be here"));
        // The chat opened from the list must be for this group, checked by its groupId extra.
        assertEquals(groupId, chat.getIntent().getStringExtra("groupId"));
    }

    @Test
    public void aGroupChatOpenedWithoutTheHomeScreenStaysOpenWhenTurnedAndOpensHomeOnlyWhenClosed() {
        logIn(RuntimeEnvironment.getApplication(), "13900000391", "secret1");
        String groupId = createGroup("Turning Club");
        // the chat alone, as a notification opens it (no home screen alive)
        Intent notified = new Intent(RuntimeEnvironment.getApplication(), GroupConversationActivity.class)
                .putExtra("groupId", groupId).putExtra("title", "Turning Club").putExtra("isFromNotification", true);
        ActivityController<GroupConversationActivity> open = Robolectric.buildActivity(GroupConversationActivity.class, notified).setup();
        idle(300);

        // the phone is turned: the chat is rebuilt and no home screen is started over it
        open.recreate();
        idle(300);
        assertNull("no home screen while the chat is only rebuilt", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(AppHost.screen(open.get()), shows(open.get(), "Turning Club"));

        // closed (back): now the home screen opens
        open.get().getOnBackPressedDispatcher().onBackPressed();
        open.pause().stop().destroy();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the home screen opens when the chat closes", home);
        assertEquals(IndexActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void aMemberWhoLeftTheirOnlyGroupNoLongerSeesItInMyGroupsAfterRefreshing() {
        logIn(RuntimeEnvironment.getApplication(), "13900000381", "secret1");
        String groupId = createGroup("Leaving Club");
        logIn(RuntimeEnvironment.getApplication(), "13900000382", "secret2");
        // The member joins through the API; 我的群 must then show the group.
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());
        IndexActivity index = openGroupTab("我的群");
        assertTrue(AppHost.screen(index), waitShows(index, "Leaving Club"));

        // they leave it, then pull the list down
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.QUIT_GROUP, "groupId", groupId).getStatus());
        View refresh = findText(index.getWindow().getDecorView(), "Leaving Club", true);
        // Climbs from the group's row to its TwinklingRefreshLayout ancestor, and startRefresh
        // plays the pull-down.
        while (!(refresh instanceof TwinklingRefreshLayout)) {
            refresh = (View) refresh.getParent();
        }
        ((TwinklingRefreshLayout) refresh).startRefresh();
        // With no group left, the list shows its empty message and the group's row is gone.
        assertTrue(AppHost.screen(index), waitShows(index, "暂未创建或加入群组!"));
        assertFalse(AppHost.screen(index), shows(index, "Leaving Club"));
    }

    @Test
    public void theOwnerUpgradesTheGroupAndItsMemberLimitRises() {
        logIn(RuntimeEnvironment.getApplication(), "13900000261", "secret1");
        String groupId = createGroup("Growing Club");
        logIn(RuntimeEnvironment.getApplication(), "13900000262", "secret2");
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());

        // the owner: 我的群, the group chat, its page, 升级
        logIn(RuntimeEnvironment.getApplication(), "13900000261", "secret1");
        IndexActivity index = openGroupTab("我的群");
        // "2/50": two members, shown with a limit of 50 before the upgrade.
        assertTrue(AppHost.screen(index), waitShows(index, "2/50"));
        clickRowWithText(index.getWindow().getDecorView(), "Growing Club");
        GroupConversationActivity chat = follow(index, GroupConversationActivity.class);
        // The chat's rl_btn opens the group's info page; its member count must match the list's.
        Taps.press(chat.findViewById(R.id.rl_btn));
        GroupInfoActivity info = follow(chat, GroupInfoActivity.class);
        AppHost.waitFor(() -> ((TextView) info.findViewById(R.id.tv_negative)).getText().length() > 0, 8000);
        assertEquals("2/50", ((TextView) info.findViewById(R.id.tv_member_count)).getText().toString());
        // tv_upgrade asks for confirmation in a dialog before upgrading.
        Taps.press(info.findViewById(R.id.tv_upgrade));
        tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "升级成功!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // A new info page shows the limit raised from 50 to 100, with the same two members.
        assertEquals("2/100", ((TextView) openInfo(groupId).findViewById(R.id.tv_member_count)).getText().toString());

        // the member's list shows the new limit too
        logIn(RuntimeEnvironment.getApplication(), "13900000262", "secret2");
        IndexActivity member = openGroupTab("我的群");
        // The member's own 我的群 list, loaded after the upgrade, shows the new limit too.
        assertTrue(AppHost.screen(member), waitShows(member, "2/100"));
    }
}
