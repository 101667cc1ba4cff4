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
import android.view.View;
import android.widget.TextView;

import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.txIM.activity.GroupConversationActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupInfoActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupNewTaskActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupNewTaskComfirmActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskFinishActivity;
import com.melnelix.peiyinkuang.txIM.activity.GroupTaskHistoryActivity;
import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;
import com.melnelix.peiyinkuang.utils.TaskSelectVideoUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Group dubbing tasks: publish, the task page, a task's progress, the history entry, deleting. */
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner.class)
public class GroupTaskTest {

    @BeforeClass
    public static void startHost() throws Exception {
        AppHost.start();
    }

    /** The group's page, 发消息 (the group chat), its 配音任务 tab. */
    private static GroupConversationActivity openTaskPage(String groupId) {
        GroupInfoActivity info = GroupTest.openInfo(groupId);
        info.findViewById(R.id.tv_send).performClick();
        GroupConversationActivity group = GroupTest.follow(info, GroupConversationActivity.class);
        XTabLayout tabs = group.findViewById(R.id.tab);
        tabs.getTabAt(1).select();
        idle(300);
        return group;
    }

    @Test
    public void theOwnerPublishesATaskSeesItsProgressAndHistoryEntryAndDeletesIt() {
        logIn(RuntimeEnvironment.getApplication(), "13900000301", "secret1");
        String groupId = GroupTest.createGroup("Task Club");

        // the picker leaves the chosen videos in TaskSelectVideoUtil.videoList and opens the confirm page
        TaskSelectVideoUtil.videoList.clear();
        SelectedVideo video = new SelectedVideo();
        video.setVideoId("101");
        video.setVideoName("Sample clip: the lighthouse");
        TaskSelectVideoUtil.videoList.add(video);
        GroupNewTaskComfirmActivity confirm = Robolectric.buildActivity(GroupNewTaskComfirmActivity.class,
                GroupNewTaskActivity.createIntent(RuntimeEnvironment.getApplication(), groupId, "Task Club")).setup().get();
        confirm.findViewById(R.id.tv_todo).performClick();
        idle(100);
        GroupTest.tapInDialog("发布");
        assertTrue("published", AppHost.waitFor(confirm::isFinishing, 8000));

        GroupConversationActivity group = openTaskPage(groupId);
        assertTrue(AppHost.screen(group), waitShows(group, "Sample clip: the lighthouse"));
        assertTrue(shows(group, "0/1人完成任务"));
        assertTrue(shows(group, "去配音"));

        // the row opens the task's progress
        ImTestSupport.clickRowWithText(group.getWindow().getDecorView(), "0/1人完成任务");
        GroupTaskFinishActivity progress = GroupTest.follow(group, GroupTaskFinishActivity.class);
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
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle(100);
        GroupTest.tapInDialog("删除");
        assertTrue(AppHost.waitFor(() -> "删除任务成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        AppHost.waitFor(() -> !shows(group, "Sample clip: the lighthouse"), 5000);
        assertFalse(AppHost.screen(group), shows(group, "Sample clip: the lighthouse"));
    }

    @Test
    public void aPlainMemberMayNotPublish() {
        String ownerPhone = "13900000311";
        logIn(RuntimeEnvironment.getApplication(), ownerPhone, "secret1");
        String groupId = GroupTest.createGroup("Quiet Club");
        logIn(RuntimeEnvironment.getApplication(), "13900000312", "secret2");
        GroupConversationActivity group = openTaskPage(groupId);
        idle(500);
        group.findViewById(R.id.tv_new_task).performClick();
        idle(100);
        assertEquals("目前没有权限发任务喔~", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(shadowOf(group).getNextStartedActivity() != null
                && GroupNewTaskActivity.class.getName().equals(shadowOf(group).getNextStartedActivity().getComponent().getClassName()));
    }
}
