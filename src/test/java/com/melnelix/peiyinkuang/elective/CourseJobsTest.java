/*
 * Drives the course screens end to end under Robolectric: each test builds a fresh IndexActivity,
 * presses views found by id or by shown text through Taps and MediaSteps, and follows each started
 * intent into the next activity. AppHost.waitFor polls until content that arrives from the backend
 * shows. Accounts log in through AppHost, and BackendServer.grantCourse gives them a course,
 * before the home screen is built, so the personal-centre pages load with that course. The
 * download tests share static singletons and a download folder, which forgetDownloads clears
 * before and after every test. Within a test the order matters, because each started intent is
 * consumed once by follow or getNextStartedActivity.
 */
package com.melnelix.peiyinkuang.elective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.elective.activity.CourseIntroduceActivity;
import com.melnelix.peiyinkuang.elective.activity.CourseListActivity;
import com.melnelix.peiyinkuang.elective.db.DownloadDbHelper;
import com.melnelix.peiyinkuang.base.MediaPlayerActivity;
import com.melnelix.peiyinkuang.mydownload.dao.DownloadDao;
import com.melnelix.peiyinkuang.mydownload.service.DownloaderService;
import com.melnelix.peiyinkuang.personalCenter.activity.DownLoadingActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.FinishDownloadActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseDetailActivity;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Courses: the course tab's list, a course's introduction, the course list of a language, a lesson downloaded
 * for offline.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    /**
     * Runs once for the class, before the first test builds any activity.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Builds the home screen, switches to the course tab and waits up to 10 s for a known course
     * title; on failure the message carries the screen dump. Callers tap that same title next, so
     * the wait is what makes their tap find it.
     */
    private static IndexActivity courseTab() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.press(index.findViewById(R.id.fl_course));
        assertTrue("the course list does not show:\n" + AppHost.screen(index),
                AppHost.waitFor(() -> MediaSteps.findText(index, "Sample course: greetings") != null, 10000));
        return index;
    }

    @Test
    public void courseTabListsCoursesAndOpensTheIntroduction() {
        IndexActivity index = courseTab();

        // Tapping only records the start request; follow checks that it names
        // CourseIntroduceActivity and then builds that activity with the intent.
        MediaSteps.tapText(index, "Sample course: greetings");
        CourseIntroduceActivity intro = MediaSteps.follow(index, CourseIntroduceActivity.class);
        // The name is polled rather than read once, because the introduction fills it in only
        // after its request answers.
        assertTrue("the introduction does not show:\n" + AppHost.screen(intro), AppHost.waitFor(() ->
                "Sample course: greetings".equals(((TextView) intro.findViewById(R.id.tv_course_name)).getText().toString()), 10000));
        assertTrue(((TextView) intro.findViewById(R.id.tv_teacher)).getText().toString().contains("Sample Teacher"));

        // 课程详情 (shown first), 课程大纲 and 教师介绍: each page shows the course's own markup
        String[] tabs = {"课程详情", "课程大纲", "教师介绍"};
        int[] pages = {R.id.courseDetailWv, R.id.syllabusWv, R.id.tiWv};
        String[] markup = {"<h3>Greetings</h3>", "Lesson three: see you soon", "teacher of greetings"};
        // The first tab is shown without a tap, so only i > 0 presses a label inside R.id.tab.
        // Each page then waits until its WebView's last loadDataWithBaseURL data contains the
        // expected markup. For example, i = 1 presses 课程大纲 and waits for "Lesson three: see you
        // soon" in syllabusWv.
        for (int i = 0; i < tabs.length; i++) {
            if (i > 0) {
                MediaSteps.tap(MediaSteps.findText(intro.findViewById(R.id.tab), tabs[i]));
            }
            // Copied into locals because the lambda cannot capture the changing loop index i.
            int page = pages[i];
            String text = markup[i];
            assertTrue(tabs[i], AppHost.waitFor(() -> intro.findViewById(page) != null
                    && shadowOf((android.webkit.WebView) intro.findViewById(page)).getLastLoadDataWithBaseURL() != null
                    && shadowOf((android.webkit.WebView) intro.findViewById(page)).getLastLoadDataWithBaseURL().data.contains(text), 5000));
        }
        // A failed request shows this toast, so checking it after the loop covers the loads of all
        // three pages.
        assertFalse(ShadowToast.showedToast("数据加载失败"));
    }

    @Test
    public void theIntroductionPlaysItsTrialAndListsACommentSent() {
        // Logging in before courseTab builds the home screen with the session already in place.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700402", "pass0402");
        IndexActivity index = courseTab();
        MediaSteps.tapText(index, "Sample course: greetings");
        CourseIntroduceActivity intro = MediaSteps.follow(index, CourseIntroduceActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(intro, "Sample Teacher") != null, 10000));

        // the picture offers the trial: the course's first lesson plays
        Taps.press(intro.findViewById(R.id.introduceImage));
        // Pressing the picture opens a dialog, and its trial button starts the player.
        Taps.tapInDialog("我先试听");
        // The player intent is read rather than followed, because only its "url" extra (the first
        // lesson's path) is checked.
        Intent play = shadowOf(intro).getNextStartedActivity();
        assertEquals("/course/sample_lesson_1101.mp4", play.getStringExtra("url"));

        // 评论: the comment sent shows in the course's comments
        MediaSteps.tap(MediaSteps.findText(intro.findViewById(R.id.tab), "评论"));
        // The comments open in a dialog, not an activity, so the test waits on shownDialog instead
        // of following an intent.
        assertTrue(AppHost.waitFor(() -> MediaSteps.shownDialog() != null, 10000));
        android.app.Dialog comments = MediaSteps.shownDialog();
        ((TextView) comments.findViewById(R.id.et)).setText("A sample comment on greetings");
        // The send needs a round trip to the backend, so the next step polls the dialog's list for
        // the text instead of checking it at once.
        Taps.tapInDialog("发送");
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(comments.findViewById(R.id.rcv),
                "A sample comment on greetings") != null, 10000));
    }

    /** Logs in as this account, which holds course 2 until the given time; returns the home screen. */
    private static IndexActivity heldCourse(String phone, String password, long until) {
        // The order is login, then grant, then build, so the home screen's first load already sees
        // the course held.
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, password);
        BackendServer.grantCourse(phone, "2", until);
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    /** 我的 → 我的课程, once it lists the one course held. */
    private static MyCourseActivity myCourses(IndexActivity home) {
        // The 我的课程 entry exists only once the personal-centre page is built, hence the wait before
        // pressing it.
        Taps.press(home.findViewById(R.id.ll_personal_center));
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.item_my_course) != null, 5000));
        Taps.press(home.findViewById(R.id.item_my_course));
        MyCourseActivity courses = MediaSteps.follow(home, MyCourseActivity.class);
        // The count in 已选课程(1) proves the list loaded with exactly the one granted course.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(courses).contains("已选课程(1)"), 10000));
        return courses;
    }

    @Test
    public void myCoursesListACourseHeldWithItsExpiry() throws Exception {
        // The expiry is parsed with Locale.ROOT, so the pattern does not depend on the machine's
        // locale; the row is then checked for that day after 有效期至.
        long until = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).parse("2030-06-30 12:00").getTime();
        MyCourseActivity courses = myCourses(heldCourse("13977700403", "pass0403", until));
        // courseFragment is the first pager page; the searches below stay inside its view, so
        // texts elsewhere on the screen cannot match.
        View page = courses.courseFragment.getView();
        View list = page.findViewById(R.id.rcv);
        assertNotNull(MediaSteps.findText(list, "Sample course: at the shop"));
        assertNotNull(MediaSteps.findText(list, "有效期至: 2030-06-30"));
        // with a course, neither the empty-list texts nor the edit buttons (全部选择, 删除) show
        assertNull(MediaSteps.findText(page, "您还"));
        assertNull(MediaSteps.findText(page, "活动详情"));
        assertNull(MediaSteps.findText(page, "删除"));
        // the title bar's 删除 shows on this first tab, and tapping it enters edit mode (完成)
        View delete = courses.findViewById(R.id.rl_btn);
        // The title bar's button must be visible while the course tab is current.
        assertEquals(View.VISIBLE, delete.getVisibility());
        Taps.press(delete);
        // After the press, the same view shows 完成.
        assertNotNull(MediaSteps.findText(delete, "完成"));
    }

    @Test
    public void theDownloadTabOpenedFromItsEntryShowsNoDeleteWithoutDownloads() {
        // 30 * 24 * 3600 is computed in int (2,592,000); multiplying by 1000L switches to long, so
        // the 2,592,000,000 ms does not overflow.
        long until = System.currentTimeMillis() + 30 * 24 * 3600 * 1000L;
        IndexActivity home = heldCourse("13977700405", "pass0405", until);
        Taps.press(home.findViewById(R.id.ll_personal_center));
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.item_course_download) != null, 5000));
        Taps.press(home.findViewById(R.id.item_course_download));
        MyCourseActivity courses = MediaSteps.follow(home, MyCourseActivity.class);
        // the held course loads on the first tab while the download tab, with nothing downloaded, is on screen
        assertTrue(AppHost.waitFor(() -> AppHost.screen(courses).contains("已选课程(1)"), 10000));
        // Opened from 课程下载, the pager starts on item 1, the download tab.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) courses.findViewById(R.id.vp)).getCurrentItem());
        // The delete button is hidden with INVISIBLE here, not GONE, and the check is for that
        // exact value.
        assertEquals(View.INVISIBLE, courses.findViewById(R.id.rl_btn).getVisibility());
    }

    @Test
    public void anExpiredCourseIsDeletedFromMyCoursesOnAsking() {
        // An expiry one day back (86,400,000 ms) makes the granted course already expired when the
        // list loads.
        MyCourseActivity courses = myCourses(heldCourse("13977700404", "pass0404", System.currentTimeMillis() - 24 * 3600 * 1000L));
        View list = courses.courseFragment.getView().findViewById(R.id.rcv);
        // a user who is no VIP is asked before an expired course goes
        View row = MediaSteps.findText(list, "Sample course: at the shop");
        // Climbs from the title TextView to the first ancestor that takes a long press, which is
        // the row; this relies on such an ancestor existing.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        Taps.longPress(row);
        assertTrue(Taps.dialogText().contains("该课程已过有效期，是否删除？"));
        Taps.tapInDialog("删除");
        // After the delete, the heading's count falls to 0.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(courses).contains("已选课程(0)"), 10000));
    }

    @Test
    public void courseListOfALanguageFromAnAdvert() {
        IndexActivity index = courseTab();
        // an advert of jump type 8 opens the course list of a language
        GeneralUtils.advJumpEvent(index, "8", "1");
        // The advert's jump only records a start request, which follow turns into the
        // CourseListActivity.
        CourseListActivity list = MediaSteps.follow(index, CourseListActivity.class);
        assertTrue("the language's courses do not show:\n" + AppHost.screen(list),
                AppHost.waitFor(() -> MediaSteps.findText(list, "Sample course: at the shop") != null, 10000));
        assertEquals("课程列表", ((TextView) list.findViewById(R.id.titleTt)).getText().toString());
    }

    /**
     * The download table, the running download and the download folder outlive each test's application (one
     * process): start and end without them.
     */
    @Before
    @After
    public void forgetDownloads() {
        // Setting these statics to null makes the next getInstance or download start build fresh
        // state against this test's application. lastClickTime goes back to 0, so timing left by
        // earlier taps does not carry over.
        ReflectionHelpers.setStaticField(DownloadDao.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloaderService.class, "currentTask", null);
        ReflectionHelpers.setStaticField(DownloadDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalUtil.class, "lastClickTime", 0L);
        // The course's download folder is removed, so the file checks see only what this test
        // downloaded.
        FileUtil.deleteDirs(new File(GlobalUtil.MY_DOWNLOAD_PATH + "Sample course: greetings"));
    }

    /** The lessons of course 1, opened from its introduction by a user who holds it (set here, as a purchase would). */
    private static MyCourseDetailActivity joinedCourseLessons() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700401", "pass0401");
        // One year ahead is 365L * 24 * 3600 * 1000 = 31,536,000,000 ms, a long from the first
        // factor on.
        BackendServer.grantCourse("13977700401", "1", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        IndexActivity index = courseTab();
        MediaSteps.tapText(index, "Sample course: greetings");
        CourseIntroduceActivity intro = MediaSteps.follow(index, CourseIntroduceActivity.class);
        // 进入学习 shows only for a course that is held, so it confirms the grant took effect before
        // bt_join_course is pressed.
        assertTrue(AppHost.screen(intro), AppHost.waitFor(() -> MediaSteps.findText(intro, "进入学习") != null, 10000));
        Taps.press(intro.findViewById(R.id.bt_join_course));
        MyCourseDetailActivity detail = MediaSteps.follow(intro, MyCourseDetailActivity.class);
        assertTrue("the lessons do not show:\n" + AppHost.screen(detail),
                AppHost.waitFor(() -> MediaSteps.findText(detail, "Lesson one hello") != null, 10000));
        return detail;
    }

    /** Taps the lesson's download button, agrees to download off Wi-Fi, and runs the service it starts. */
    private static void download(MyCourseDetailActivity detail, String lesson) {
        // Walks up from a known lesson title to its RecyclerView. The wanted lesson's row is then
        // the list's direct child that encloses that lesson's title.
        View list = MediaSteps.findText(detail, "Lesson one hello");
        while (!(list instanceof RecyclerView)) {
            list = (View) list.getParent();
        }
        View row = MediaSteps.findText(list, lesson);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The download button first asks about downloading off Wi-Fi; the dialog's positive button
        // agrees.
        Taps.press(row.findViewById(R.id.iv_progress));
        Taps.press(MediaSteps.shownDialog().findViewById(R.id.positiveButton));
        // Robolectric only records the started service, so the test builds DownloaderService
        // itself from that intent and delivers one start command (flags 0, startId 1).
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloaderService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void joinedCourseLessonDownloadsAndPlaysOffline() {
        MyCourseDetailActivity detail = joinedCourseLessons();
        download(detail, "Lesson one hello");
        // The file path is MY_DOWNLOAD_PATH + course name + "/" + lesson title + ".mp4".
        File lesson = new File(GlobalUtil.MY_DOWNLOAD_PATH + "Sample course: greetings/Lesson one hello.mp4");
        // Both conditions must hold: the file has bytes, and the download table is empty again,
        // meaning the finished task left the queue.
        assertTrue("the lesson was not downloaded", AppHost.waitFor(() -> lesson.length() > 0
                && DownloadDao.getInstance(detail).countAll() == 0, 10000));

        // offline: 我的 → 课程下载 lists the course and its lesson, which plays from the file
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.press(home.findViewById(R.id.ll_personal_center));
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.item_course_download) != null, 5000));
        Taps.press(home.findViewById(R.id.item_course_download));
        MyCourseActivity courses = MediaSteps.follow(home, MyCourseActivity.class);
        // Only the prefix of 已下载课程( is matched; the count inside the brackets is not fixed by this
        // test.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(courses).contains("已下载课程("), 5000));
        RecyclerView downloaded = courses.downloadFragment.getView().findViewById(R.id.rcv);
        MediaSteps.tap(MediaSteps.findText(downloaded, "Sample course: greetings"));
        // The controller is kept rather than just the activity, so the list can be paused and
        // resumed around the player.
        ActivityController<FinishDownloadActivity> list = Robolectric.buildActivity(FinishDownloadActivity.class,
                shadowOf(courses).getNextStartedActivity()).setup();
        FinishDownloadActivity finished = list.get();
        RecyclerView lessons = finished.findViewById(R.id.rcv);
        // Before playing, the lesson row shows 未观看.
        assertNotNull(MediaSteps.findText(lessons, "未观看"));
        MediaSteps.tap(MediaSteps.findText(lessons, "Lesson one hello.mp4"));
        Intent play = shadowOf(finished).getNextStartedActivity();
        // The player is told to play a local file, not a stream.
        assertEquals(GlobalUtil.LOCAL_VIDEO, play.getStringExtra("type"));

        // the player plays the file to its end; back on the list the lesson shows as watched
        list.pause();
        // The list was paused first, so resuming it later mirrors returning from the player.
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup();
        // the player's screen: its own frame holding the video view
        ViewGroup frame = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        // The VideoView is the first child of the player's own frame.
        ShadowVideoView video = shadowOf((VideoView) frame.getChildAt(0));
        // The video URI is the downloaded file's URI, which proves the lesson plays from disk.
        assertEquals(Uri.fromFile(lesson).toString(), video.getVideoURIString());
        // The shadow does not play anything, so a duration is set and completion is fired by hand.
        video.setDuration(60000);
        video.getOnCompletionListener().onCompletion(null);
        // Completion finishes the player.
        assertTrue(player.get().isFinishing());
        // The player is torn down before the list resumes; idling the main looper for 500 ms lets
        // the list's resume work run.
        player.pause().stop().destroy();
        list.resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The row switches from 未观看 to 已看完.
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(lessons, "已看完") != null, 5000));
    }

    @Test
    public void theDownloadListHeaderTurnsToPauseAllOnceAllAreStarted() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700401", "pass0401");
        // a lesson left paused in the download table, as pausing it in the lesson list leaves it
        DownloadDao.getInstance(RuntimeEnvironment.getApplication()).insert("Sample course: greetings", "1",
                "Lesson one hello", "/media/lesson1.mp4", "PAUSE");
        // The paused row was inserted before the home screen is built, so the download page lists
        // it on its first load.
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.press(home.findViewById(R.id.ll_personal_center));
        assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.item_course_download) != null, 5000));
        Taps.press(home.findViewById(R.id.item_course_download));
        MyCourseActivity courses = MediaSteps.follow(home, MyCourseActivity.class);
        // ll_head shows only once the download page lists at least one task.
        assertTrue(AppHost.waitFor(() -> courses.findViewById(R.id.ll_head).isShown(), 5000));
        Taps.press(courses.findViewById(R.id.ll_head));
        DownLoadingActivity downloading = MediaSteps.follow(courses, DownLoadingActivity.class);
        TextView header = downloading.findViewById(R.id.tv_header);
        // With its one task paused, the header offers 全部开始.
        assertEquals("全部开始", header.getText().toString());

        // the header row starts all (off Wi-Fi after a confirmation), and then offers to pause all
        Taps.pressItem(downloading.findViewById(R.id.lsv), 0);
        Taps.press(MediaSteps.shownDialog().findViewById(R.id.positiveButton));
        // The same header view now reads 全部暂停.
        assertEquals("全部暂停", header.getText().toString());
    }

    @Test
    public void aLessonWhoseVideoFailsToDownloadLeavesTheQueue() {
        MyCourseDetailActivity detail = joinedCourseLessons();
        // the stand-in has no video for this lesson yet (404)
        download(detail, "Lesson three soon");
        // The failure toast is the lesson title followed directly by 下载失败.
        assertTrue(AppHost.waitFor(() -> "Lesson three soon下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The failed task is removed from the download table, not left paused.
        assertEquals(0, DownloadDao.getInstance(detail).countAll());
        // No partial file is left behind for the failed lesson.
        assertFalse(new File(GlobalUtil.MY_DOWNLOAD_PATH + "Sample course: greetings/Lesson three soon.mp4").exists());
    }
}
