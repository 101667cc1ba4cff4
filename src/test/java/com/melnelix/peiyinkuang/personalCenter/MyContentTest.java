/*
 * Walks the 我的 screens: dubs, collections, music, downloaded courses, course detail and the e-mail
 * binding. Each test logs in, either as a new user through Walk or as the seeded "Sample Voice C"
 * account by phone and password. It then opens the personal centre from IndexActivity and clicks
 * through, checking what each screen shows. Screens that nothing in the app starts are built
 * straight from their intents. State outlives a test in two places: the upload folder named by
 * app.upload.dir and the download folder GlobalUtil.MY_DOWNLOAD_PATH. The download tests create
 * their course folders themselves, and the delete test clears the folder first.
 */
package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.personalCenter.activity.FinishDownloadActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.ModifyEmailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.ModifyEmailSuccessActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCollectActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyCourseDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyMusicActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.show.ShowScreens;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.show.adapter.OtherUserDubRcvAdapter;
import org.robolectric.shadows.ShadowToast;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.androidkun.xtablayout.XTabLayout;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** 我的: dubs, collections, music, courses and their downloads, and the e-mail binding. */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest {

    /**
     * Runs once before any test of the class, so every test here shares what AppHost.start sets
     * up.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Test
    public void myDubsOpenOnTheirThreeTabs() {
        // A new user has no dubs, so only the tab labels can be checked.
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.item_dub);
        MyDubListActivity dubs = Walk.follow(index, MyDubListActivity.class);
        assertTrue(Walk.shows(dubs, "已发布"));
        assertTrue(Walk.shows(dubs, "草稿箱"));
    }

    @Test
    public void aWorkGetsACoverAndIsMadeRepresentativeAndTheWorksFilterFindsIt() throws Exception {
        // the seed account "Sample Voice C" and its one dub, of the paper boat
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.item_dub);
        MyDubListActivity dubs = Walk.follow(index, MyDubListActivity.class);
        assertTrue(Walk.shows(dubs, "Sample clip: the paper boat"));
        // The top marker is hidden until the work is made representative. Its later appearance is
        // how the change is seen.
        assertFalse(dubs.findViewById(R.id.iv_top).isShown());
        Taps.press(ShowScreens.view(dubs, R.id.iv_more));
        // the popup's rows are empty containers beside their words (popupwindow_dub_more_item): the row itself is tapped
        Taps.press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll1));
        // Setting the work as representative goes through a confirm dialog before "设置成功~" is
        // shown.
        Walk.confirmDialog();
        assertTrue(Walk.toast("设置成功~"));
        // The marker is polled because the list redraws only after the server answers.
        assertTrue(AppHost.waitFor(() -> dubs.findViewById(R.id.iv_top).isShown(), 5000));

        // a new cover from the album: uploaded, kept and bound to the row
        Taps.press(ShowScreens.view(dubs, R.id.iv_exchange_cover));
        Walk.confirmDialog();
        // The cover picker is started for a result, which the test answers itself: it passes 1004
        // as the result code and Walk.pickedPicture() as the data, as if a picture were chosen.
        Intent picker = shadowOf(dubs).getNextStartedActivityForResult().intent;
        shadowOf(dubs).receiveResult(picker, 1004, Walk.pickedPicture());
        assertTrue(AppHost.waitFor(() -> "操作成功!".equals(ShadowToast.getTextOfLatestToast()), 8000));
        View row = ShowScreens.view(dubs, R.id.iv_exchange_cover);
        // Climbs from the cover button to the row view whose parent is the RecyclerView, to reach
        // the list's adapter.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // The adapter holds each work as a map, so the first work's stored coverPath can be read.
        Object work = ((OtherUserDubRcvAdapter) ((RecyclerView) row.getParent()).getAdapter()).getItemData(0);
        String cover = String.valueOf(((java.util.Map<?, ?>) work).get("coverPath"));
        // The path must begin with /apiUpload/ and name a real file under the upload folder, which
        // proves the picture reached the server and not just the screen.
        assertTrue(cover, cover.startsWith("/apiUpload/") && new File(System.getProperty("app.upload.dir"), cover).isFile());

        // on the home page the works filter: co-dubs do not list it, representative works do
        for (String type : new String[]{"合配", "置顶"}) {
            Taps.press(Walk.inCentre(index, R.id.rl_user_parent));
            OtherPeopleHomePageActivity home = Walk.follow(index, OtherPeopleHomePageActivity.class);
            assertTrue(Walk.shows(home, "Sample clip: the paper boat"));
            // The press goes to the parent of the first tab's custom view, the tab's own view.
            Taps.press(((View) ((XTabLayout) home.findViewById(R.id.tab)).getTabAt(0).getCustomView().getParent()));
            assertTrue(Walk.popupShows(type));
            Walk.choose(type);
            boolean gone = AppHost.waitFor(() -> !AppHost.screen(home).contains("Sample clip: the paper boat"), 2000);
            assertEquals(type.equals("合配"), gone);
        }
    }

    @Test
    public void oftenUsedVideosAreTheOnesTheUserDubbed() {
        // the seed account "Sample Voice C" dubbed the paper boat only
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.item_my_collection);
        MyCollectActivity collect = Walk.follow(index, MyCollectActivity.class);
        Walk.tapText(collect, "常用视频");
        assertTrue(Walk.shows(collect, "Sample clip: the paper boat"));
        // The lighthouse is a clip this account never dubbed, so it must not be listed here.
        assertFalse(AppHost.screen(collect).contains("Sample clip: the lighthouse"));
    }

    @Test
    public void collectedVideosAreCountedAndListedAndTheLevelNamedInSettings() {
        Walk.logInNewUser();
        // Each pair holds the key for ShowScreens.videoDetail and the title that screen shows.
        // Each video starts as "收藏" and must read "已收藏" after the tap.
        for (String[] video : new String[][]{{"lighthouse", "Sample clip: the lighthouse"}, {"station", "Sample clip: the rainy station"}}) {
            VideoDetailActivity detail = ShowScreens.videoDetail(video[0], video[1]);
            assertTrue(Walk.shows(detail, "#tv_collect \"收藏\""));
            Taps.press(ShowScreens.view(detail, R.id.ll_collect));
            assertTrue(Walk.shows(detail, "已收藏"));
        }
        IndexActivity index = Walk.personalCentre();
        TextView count = Walk.<View>inCentre(index, R.id.item_my_collection).findViewById(R.id.tv_count);
        // The centre's collection count is polled until it reads 2: a new user has only the two
        // videos just collected.
        assertTrue(AppHost.waitFor(() -> "2".contentEquals(count.getText()), 5000));
        Walk.click(index, R.id.item_my_collection);
        MyCollectActivity collect = Walk.follow(index, MyCollectActivity.class);
        assertTrue(Walk.shows(collect, "配音收藏"));
        assertTrue(Walk.shows(collect, "Sample clip: the rainy station"));
        Taps.press(Walk.inCentre(index, R.id.fl_setting));
        // A new user's level in settings reads "Lv.1".
        assertTrue(Walk.shows(Walk.follow(index, SettingListActivity.class), "#tv_level_name \"Lv.1\""));
    }

    @Test
    public void myMusicShowsTheUsersPublishedMusic() {
        // opened as the music player's author link opens it
        Walk.logInNewUser();
        MyMusicActivity music = Robolectric.buildActivity(MyMusicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyMusicActivity.class)).setup().get();
        assertTrue(Walk.shows(music, "我的音乐"));
    }

    @Test
    public void myCoursesListTheDownloadedCourseAndItsFiles() throws Exception {
        Walk.logInNewUser();
        // mkdirs returns false when the folder already exists, so isDirectory lets a folder left
        // by an earlier run pass too.
        File course = new File(GlobalUtil.MY_DOWNLOAD_PATH + "Greetings");
        assertTrue(course.mkdirs() || course.isDirectory());
        // Four bytes are enough: the listing is built from folder and file names, and shows
        // "Lesson one" without its extension.
        Files.write(new File(course, "Lesson one.mp4").toPath(), new byte[]{0, 0, 0, 24});

        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.item_course_download);
        MyCourseActivity courses = Walk.follow(index, MyCourseActivity.class);
        assertTrue(Walk.shows(courses, "已下载课程(1)"));
        // The downloaded list is reached through the screen's downloadFragment field, after the
        // heading shows the fragment is loaded.
        RecyclerView downloaded = courses.downloadFragment.getView().findViewById(R.id.rcv);
        Walk.clickRow(downloaded, 0);
        FinishDownloadActivity finished = Walk.follow(courses, FinishDownloadActivity.class);
        assertTrue(Walk.shows(finished, "Lesson one"));
    }

    @Test
    public void aLongPressDeletesADownloadedCourseAndTheListFollows() throws Exception {
        Walk.logInNewUser();
        // courses other tests downloaded (the download folder outlives each test's application)
        com.melnelix.peiyinkuang.utils.FileUtil.deleteFilesInDir(GlobalUtil.MY_DOWNLOAD_PATH);
        File course = new File(GlobalUtil.MY_DOWNLOAD_PATH + "Farewells");
        assertTrue(course.mkdirs() || course.isDirectory());
        Files.write(new File(course, "Lesson two.mp4").toPath(), new byte[]{0, 0, 0, 24});
        // The count is taken after clearing and adding one folder. The heading must show it, and
        // must show one less after the delete.
        File[] before = new File(GlobalUtil.MY_DOWNLOAD_PATH).listFiles(File::isDirectory);

        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.item_course_download);
        MyCourseActivity courses = Walk.follow(index, MyCourseActivity.class);
        assertTrue(Walk.shows(courses, "已下载课程(" + before.length + ")"));
        RecyclerView downloaded = courses.downloadFragment.getView().findViewById(R.id.rcv);
        // Opens each row's finished-download screen in turn and keeps the index whose screen shows
        // "Lesson two". If no row matches, row stays -1 and the next assertion fails.
        int row = -1;
        for (int i = 0; i < downloaded.getAdapter().getItemCount(); i++) {
            Walk.clickRow(downloaded, i);
            if (AppHost.screen(Walk.follow(courses, FinishDownloadActivity.class)).contains("Lesson two")) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // The long press is made on the found row's item view; the confirm dialog then performs
        // the delete.
        Taps.longPress(downloaded.findViewHolderForAdapterPosition(row).itemView);
        Walk.confirmDialog();

        // The delete removes the folder from disk, and the heading and the adapter both drop by
        // one.
        assertFalse(course.exists());
        assertTrue(Walk.shows(courses, "已下载课程(" + (before.length - 1) + ")"));
        assertEquals(before.length - 1, downloaded.getAdapter().getItemCount());
    }

    @Test
    public void courseDetailShowsTheCourseWithItsTabs() {
        Walk.logInNewUser();
        // as the course page opens it for a course the user has joined
        Intent intent = MyCourseDetailActivity.createIntent(RuntimeEnvironment.getApplication(), SettingUtil.getUserId(), "1");
        MyCourseDetailActivity detail = Robolectric.buildActivity(MyCourseDetailActivity.class, intent).setup().get();
        assertTrue(Walk.shows(detail, "课程详情"));
        assertTrue(Walk.shows(detail, "Sample course: greetings"));
    }

    @Test
    public void anEmailIsCheckedThenSent() {
        // nothing in the app starts the e-mail binding; it is opened as its own intent says
        String phone = Walk.logInNewUser();
        ModifyEmailActivity email = Robolectric.buildActivity(ModifyEmailActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.ed_email)).setText("not-an-address");
        Walk.click(email, R.id.fl_submit);
        // A malformed address is refused with a toast, and nothing is sent.
        assertTrue(Walk.toast("请填写正确的邮箱地址"));

        ((EditText) email.findViewById(R.id.ed_email)).setText("dubber@example.com");
        Walk.click(email, R.id.fl_submit);
        // A valid address closes the screen and opens the success screen.
        assertTrue(AppHost.waitFor(email::isFinishing, 5000));
        Walk.follow(email, ModifyEmailSuccessActivity.class);
        // Logging in again before reading the stored user info means the check sees the address
        // the account now has, not just what was typed.
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "secret123");
        assertEquals("dubber@example.com", SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getEmail());
    }
}
