/*
 * End-to-end Robolectric tests of group dubbing tasks, run against the host started once by
 * AppHost.start. Each test logs a user in and creates a group with GroupTest.createGroup. It
 * publishes a task in one of two ways: by filling the static TaskSelectVideoUtil.videoList and
 * opening the confirm screen directly, or by going through the search picker and an album. It then
 * drives the group chat's task tab, the progress screen, the all-finished list, history and
 * deletion. Screens are chained with GroupTest.follow, which opens whatever the previous activity
 * last started. The most recent logIn decides who acts, including the direct ImTestSupport.post
 * calls, so the order of log-ins matters.
 */
package com.melnelix.peiyinkuang.txIM;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupInfoActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupNewTaskActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupNewTaskComfirmActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskAllFinishActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskFinishActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskSearchShowSetActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskSelectWorkActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskHistoryActivity;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Group dubbing tasks: publish (also from an album found by search), the task page, finishing with a work, a task's progress and all its finished, the history entry, deleting. */
@RunWith(RobolectricTestRunner.class)
public class GroupTaskTest {

    /**
     * Runs once before any test in the class, so every test shares one host and its server-side
     * data; that is why each test uses its own phone numbers and group names.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.start();
    }

    /** The logged-in user applies to join the group from its page (the stand-in lets them in at once). */
    private static void join(String groupId) {
        // Opening the page as a non-member makes tv_negative the apply button; its dialog holds
        // the greeting field et and the send button tv_send.
        GroupInfoActivity info = GroupTest.openInfo(groupId);
        Taps.press(info.findViewById(R.id.tv_negative));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et)).setText("hi");
        Taps.press(ShadowDialog.getLatestDialog().findViewById(R.id.tv_send));
        // String.valueOf turns a missing toast into "null", so the comparison simply fails and
        // waitFor keeps polling for up to 8000 ms instead of throwing.
        assertTrue(AppHost.waitFor(() -> "申请成功,等待群主审核".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
    }

    /** The group's page, 发消息 (the group chat), its 配音任务 tab. */
    private static GroupConversationActivity openTaskPage(String groupId) {
        GroupInfoActivity info = GroupTest.openInfo(groupId);
        // Each call builds a new conversation activity, so its task list is loaded again; callers
        // rely on this to see progress changed since the last visit.
        Taps.press(info.findViewById(R.id.tv_send));
        GroupConversationActivity group = GroupTest.follow(info, GroupConversationActivity.class);
        XTabLayout tabs = group.findViewById(R.id.tab);
        // Tab index 1 is the 配音任务 tab; idle(300) gives its list time to load before callers look
        // for text.
        tabs.getTabAt(1).select();
        idle(300);
        return group;
    }

    /** The picker leaves the chosen video in TaskSelectVideoUtil.videoList; the confirm page publishes it. */
    private static void publish(String groupId, String groupName) {
        // The list is static and outlives each test, so it is emptied first; otherwise videos left
        // by an earlier publish or picker would join this task.
        TaskSelectVideoUtil.videoList.clear();
        SelectedVideo video = new SelectedVideo();
        // Id "101" is the same videoId that memberWithAWork submits dubs for, which is what makes
        // those dubs count as works for this task.
        video.setVideoId("101");
        video.setVideoName("Sample clip: the lighthouse");
        TaskSelectVideoUtil.videoList.add(video);
        // The confirm screen is built straight from the picker's intent factory, which carries the
        // group id and name, so the picker UI is skipped.
        GroupNewTaskComfirmActivity confirm = Robolectric.buildActivity(GroupNewTaskComfirmActivity.class,
                GroupNewTaskActivity.createIntent(RuntimeEnvironment.getApplication(), groupId, groupName)).setup().get();
        publishFrom(confirm);
    }

    private static void publishFrom(GroupNewTaskComfirmActivity confirm) {
        // tv_todo only opens a dialog; nothing is sent until its 发布 button is tapped.
        Taps.press(confirm.findViewById(R.id.tv_todo));
        idle(100);
        GroupTest.tapInDialog("发布");
        // Publishing counts as done once the confirm screen finishes itself within 8000 ms.
        assertTrue("published", AppHost.waitFor(confirm::isFinishing, 8000));
    }

    /** A member who joined the group and has a dub of the lighthouse clip (as the dub screens submit it); its dubId. */
    private static String memberWithAWork(String phone, String groupId) {
        // This switches the acting user, so the join and the dub below are made as this member,
        // and so is anything the caller does afterwards.
        logIn(RuntimeEnvironment.getApplication(), phone, "secret1");
        // Joins through the API without the UI; the status must equal ApiParams.SUCCESS_STATUS.
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());
        // The file path embeds the phone number, so each member's dub has its own path, for
        // example "/Video/dub_13900000332.mp4".
        Map<?, ?> dub = ImTestSupport.post(GlobalUtil.DUB_SUBMIT, "videoId", "101", "remark", "", "filePath", "/Video/dub_" + phone + ".mp4").getData();
        // String.valueOf turns the dubId into text whatever type the response map holds, ready to
        // pass as a post parameter.
        return String.valueOf(dub.get("dubId"));
    }

    @Test
    public void aMemberFinishesTheTaskWithTheirWorkAndEveryoneFinishedIsListed() {
        // The owner counts as a member, so the task's total starts at 1 before anyone joins.
        logIn(RuntimeEnvironment.getApplication(), "13900000321", "secret1");
        String groupId = GroupTest.createGroup("Finish Club");
        publish(groupId, "Finish Club");

        // a member with a dub of the task's video is offered to finish with it
        memberWithAWork("13900000331", groupId);
        GroupConversationActivity group = openTaskPage(groupId);
        assertTrue(AppHost.screen(group), waitShows(group, "去完成"));
        Taps.press(ImTestSupport.findText(group.getWindow().getDecorView(), "去完成", true));
        GroupTaskSelectWorkActivity select = GroupTest.follow(group, GroupTaskSelectWorkActivity.class);
        // matchId is the task's id as the finish screen receives it; the loop below reuses it to
        // record completions through the API.
        String matchId = select.getIntent().getStringExtra("matchId");
        Taps.press(select.findViewById(R.id.tv_todo));
        // Pressing confirm with nothing ticked only shows this toast and stays on the screen.
        assertEquals("请先选择一个作品喔~", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The member has exactly one work, so the first CheckBox in the grid is that work, and the
        // label becomes (1/1): one ticked of one.
        Taps.press(ImTestSupport.find(select.findViewById(R.id.gv_select_work), CheckBox.class));
        assertEquals("(1/1) 确定", ((TextView) select.findViewById(R.id.tv_todo)).getText().toString());
        Taps.press(select.findViewById(R.id.tv_todo));
        idle(100);
        GroupTest.tapInDialog("确定");
        assertTrue(AppHost.waitFor(() -> "恭喜您成功完成该配音任务~".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        assertTrue(select.isFinishing());
        GroupConversationActivity again = openTaskPage(groupId);
        // A fresh task page counts 1 finished of 2 members: the owner and this member.
        assertTrue(AppHost.screen(again), waitShows(again, "1/2人完成任务"));
        assertTrue(shows(again, "已完成"));

        // five more finish; the progress shows the first five finished and offers them all
        for (int i = 2; i <= 6; i++) {
            String phone = "1390000033" + i;
            String dubId = memberWithAWork(phone, groupId);
            assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.INSERT_USER_COMPLETE_TASK,
                    "groupId", groupId, "matchId", matchId, "dubId", dubId).getStatus());
        }
        GroupConversationActivity last = openTaskPage(groupId);
        assertTrue(waitShows(last, "6/7人完成任务"));
        ImTestSupport.clickRowWithText(last.getWindow().getDecorView(), "6/7人完成任务");
        GroupTaskFinishActivity progress = GroupTest.follow(last, GroupTaskFinishActivity.class);
        assertTrue(AppHost.screen(progress), waitShows(progress, "已完成（6）"));
        // The one member still to finish is the owner, who never dubbed.
        assertTrue(shows(progress, "未完成（1）"));
        Taps.press(progress.findViewById(R.id.tv_finish_all));
        GroupTaskAllFinishActivity all = GroupTest.follow(progress, GroupTaskAllFinishActivity.class);
        // The title's count matches the six finishers counted on the progress screen.
        assertEquals("全部已完成（6）", ((TextView) all.findViewById(R.id.titleTt)).getText().toString());
        assertTrue(AppHost.screen(all), shows(all, "13900000331"));
        // the list scrolled to its end
        ListView rows = all.findViewById(R.id.lv_task);
        // Selecting the last index scrolls the list so its final row is laid out; without it the
        // later finishers may not be bound to any view.
        rows.setSelection(rows.getCount() - 1);
        idle(100);
        assertTrue(AppHost.screen(all), shows(all, "13900000336"));
    }

    @Test
    public void theOwnerFindsAnAlbumBySearchPicksOneOfItsVideosAndPublishesIt() {
        logIn(RuntimeEnvironment.getApplication(), "13900000341", "secret1");
        String groupId = GroupTest.createGroup("Album Club");
        // The picker path must not inherit the lighthouse clip that other tests seed, which the
        // final assertFalse checks.
        TaskSelectVideoUtil.videoList.clear();
        GroupConversationActivity group = openTaskPage(groupId);
        // With no task yet, the owner sees the prompt to publish one.
        assertTrue(waitShows(group, "群主，发个配音任务呗～"));
        Taps.press(group.findViewById(R.id.tv_new_task));
        GroupNewTaskActivity picker = GroupTest.follow(group, GroupNewTaskActivity.class);

        // 搜索视频: the results hold the rainy station and its album (the row without a check box)
        Taps.press(picker.findViewById(R.id.ll_tosearch_video));
        // The search box lives in a popup window, reached through the application shadow's latest
        // popup rather than through the picker's views.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        EditText input = popup.findViewById(R.id.edt_search_input);
        input.setText("rainy");
        // A single ENTER key-down submits the query.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the results, not the suggestions that typing brings
        ViewGroup results = popup.findViewById(R.id.rcv_search_video);
        // A one-element array lets the lambda store the row it finds, since a local captured by a
        // lambda must be effectively final.
        View[] albumRow = new View[1];
        assertTrue(AppHost.screen(picker), AppHost.waitFor(() -> {
            for (int i = 0; i < results.getChildCount() && albumRow[0] == null; i++) {
                // A row with a CheckBox is a video and stores null, so the scan moves on; the
                // first row without one is kept as the album, and the loop condition stops there.
                albumRow[0] = ImTestSupport.find(results.getChildAt(i), CheckBox.class) == null ? results.getChildAt(i) : null;
            }
            // Requiring the video's title as well ensures the search results have arrived, not
            // just the suggestions that typing brings.
            return albumRow[0] != null && ImTestSupport.findText(results, "Sample clip: the rainy station", true) != null;
        }, 8000));
        Taps.press(albumRow[0]);
        GroupTaskSearchShowSetActivity album = GroupTest.follow(picker, GroupTaskSearchShowSetActivity.class);
        // the album's videos come; the grid scrolled to its end
        GridView grid = album.findViewById(R.id.gv_set_video);
        // The grid is scrolled to its end on every poll because the album's videos load
        // asynchronously and its count can still grow between polls.
        assertTrue(AppHost.screen(album), AppHost.waitFor(() -> {
            grid.setSelection(grid.getCount() - 1);
            idle(100);
            return shows(album, "Sample clip: the rainy station");
        }, 8000));

        Taps.press(album.findViewById(R.id.tv_todo));
        // Confirming with nothing ticked gives this toast and opens nothing.
        assertEquals("请先选择视频~", String.valueOf(ShadowToast.getTextOfLatestToast()));
        View row = ImTestSupport.findText(album.findViewById(R.id.gv_set_video), "Sample clip: the rainy station", true);
        // Starts from the title's TextView and climbs ancestors until one contains a CheckBox,
        // which is that video's cell.
        while (ImTestSupport.find(row, CheckBox.class) == null) {
            row = (View) row.getParent();
        }
        Taps.press(ImTestSupport.find(row, CheckBox.class));
        // The counter reads (1/6) after this single tick.
        assertEquals("(1/6)", ((TextView) album.findViewById(R.id.tv_video_select_count)).getText().toString());
        Taps.press(album.findViewById(R.id.tv_todo));
        // tv_todo opened the confirm screen, which publishFrom then publishes.
        publishFrom(GroupTest.follow(album, GroupNewTaskComfirmActivity.class));

        GroupConversationActivity again = openTaskPage(groupId);
        assertTrue(AppHost.screen(again), waitShows(again, "Sample clip: the rainy station"));
        // The published task holds only the picked video; the lighthouse clip is absent because
        // videoList was cleared at the start.
        assertFalse(shows(again, "Sample clip: the lighthouse"));
    }

    @Test
    public void theOwnerPublishesATaskSeesItsProgressAndHistoryEntryAndDeletesIt() {
        logIn(RuntimeEnvironment.getApplication(), "13900000301", "secret1");
        String groupId = GroupTest.createGroup("Task Club");

        // the picker leaves the chosen videos in TaskSelectVideoUtil.videoList and opens the confirm page
        publish(groupId, "Task Club");

        GroupConversationActivity group = openTaskPage(groupId);
        assertTrue(AppHost.screen(group), waitShows(group, "Sample clip: the lighthouse"));
        // "0/1": the group has only its owner, and nobody has finished.
        assertTrue(shows(group, "0/1人完成任务"));
        assertTrue(shows(group, "去配音"));
        // The empty placeholder must be gone once the task has loaded.
        assertFalse(AppHost.screen(group), shows(group, "无数据"));

        // the row opens the task's progress
        ImTestSupport.clickRowWithText(group.getWindow().getDecorView(), "0/1人完成任务");
        GroupTaskFinishActivity progress = GroupTest.follow(group, GroupTaskFinishActivity.class);
        // The title shows the same 0/1 counts as the task row.
        assertEquals("任务进度 0/1", ((TextView) progress.findViewById(R.id.tv_task_finish_count)).getText().toString());
        // nobody has finished yet: the owner is the one member left to finish
        assertTrue(AppHost.screen(progress), waitShows(progress, "未完成（1）"));
        assertTrue(shows(progress, "已完成（0）"));
        assertTrue(shows(progress, "13900000301"));

        // the last row opens the history
        ImTestSupport.clickRowWithText(group.getWindow().getDecorView(), "查看历史任务");
        GroupTest.follow(group, GroupTaskHistoryActivity.class);

        // a long press on the task offers to delete it
        TextView name = ImTestSupport.findText(group.getWindow().getDecorView(), "Sample clip: the lighthouse", true);
        View row = name;
        // Climbs from the title to the first long-clickable ancestor, the row that carries the
        // long-press handler.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        Taps.longPress(row);
        idle(100);
        GroupTest.tapInDialog("删除");
        assertTrue(AppHost.waitFor(() -> "删除任务成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        // This result is not asserted; it only waits up to 5000 ms for the list to refresh before
        // the assertFalse below checks it.
        AppHost.waitFor(() -> !shows(group, "Sample clip: the lighthouse"), 5000);
        assertFalse(AppHost.screen(group), shows(group, "Sample clip: the lighthouse"));
    }

    @Test
    public void aMemberOpensTheHomePageOfTheOwnerStillToFinish() {
        // logIn returns the user id, kept here to check the extras of the started home-page
        // intent.
        String ownerId = logIn(RuntimeEnvironment.getApplication(), "13900000351", "secret1");
        String groupId = GroupTest.createGroup("Home Club");
        publish(groupId, "Home Club");
        // The member becomes the acting user, so the progress screen is seen from the member's
        // side.
        String memberId = logIn(RuntimeEnvironment.getApplication(), "13900000352", "secret1");
        assertEquals(ApiParams.SUCCESS_STATUS, ImTestSupport.post(GlobalUtil.REQUEST_ADD_GROUP, "groupId", groupId).getStatus());

        GroupConversationActivity group = openTaskPage(groupId);
        // "0/2": the owner and the member, neither finished.
        assertTrue(AppHost.screen(group), waitShows(group, "0/2人完成任务"));
        ImTestSupport.clickRowWithText(group.getWindow().getDecorView(), "0/2人完成任务");
        GroupTaskFinishActivity progress = GroupTest.follow(group, GroupTaskFinishActivity.class);
        assertTrue(AppHost.screen(progress), waitShows(progress, "未完成（2）"));
        // the owner's cell opens the owner's page, not the member's own
        RecyclerView rows = progress.findViewById(R.id.rcv);
        assertTrue(AppHost.screen(progress), AppHost.waitFor(() -> {
            // The RecyclerView only binds the rows in view, so it scrolls to the last item when
            // the owner's row is not showing yet, then checks again on the next poll.
            if (!shows(progress, "13900000351")) {
                rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
                idle(100);
            }
            return shows(progress, "13900000351");
        }, 8000));
        ImTestSupport.clickRowWithText(progress.getWindow().getDecorView(), "13900000351");
        // The home page is only checked as a started intent, not built. USER_ID must be the tapped
        // owner and FORM_USER_ID the viewing member.
        Intent next = shadowOf(progress).getNextStartedActivity();
        assertEquals(OtherPeopleHomePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ownerId, next.getStringExtra("USER_ID"));
        assertEquals(memberId, next.getStringExtra("FORM_USER_ID"));
    }

    @Test
    public void aPlainMemberMayNotPublish() {
        String ownerPhone = "13900000311";
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        String groupId = GroupTest.createGroup("Quiet Club");
        // A second account with its own password becomes the acting user, who then joins through
        // the UI.
        logIn(RuntimeEnvironment.getApplication(), "13900000312", "secret2");
        join(groupId);
        GroupConversationActivity group = openTaskPage(groupId);
        // The pause gives the task tab time to learn the user's role before the publish button is
        // pressed.
        idle(500);
        Taps.press(group.findViewById(R.id.tv_new_task));
        idle(100);
        // A plain member gets this toast instead of the picker.
        assertEquals("目前没有权限发任务喔~", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(shadowOf(group).getNextStartedActivity() != null
                && GroupNewTaskActivity.class.getName().equals(shadowOf(group).getNextStartedActivity().getComponent().getClassName()));
    }
}
