/*
 * Drives the dynamics screens end to end under Robolectric: each test logs a user in through
 * AppHost, publishes through the publish screen, then finds the post in the 动态 tab of a freshly
 * built IndexActivity and follows it into the detail, label or report screens. The helpers chain:
 * publish submits and checks the publish screen, feed builds an index and polls inFeed until the
 * text appears, detail taps a row and waits for the detail screen to load it, send fills the
 * comment dialog, and popup returns the latest popup window. Some tests log in a second account
 * mid-test, so a post made by one user is acted on by another.
 */
package com.melnelix.peiyinkuang.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lzy.imagepicker.bean.ImageItem;
import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicLabelActivity;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicPublicActivity;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicReportActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.view.customView.NineGridImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dynamics: publish one with a picture, see it in the feed (X秀 → 动态), open its detail, comment and reply,
 * report it.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicJobsTest {

    /**
     * AppHost.start runs once for the whole class, so whatever it starts is shared by every test
     * below and by the posts they leave behind.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /** Publishes through the publish screen, as the timbre page's "我的动态" share opens it. */
    private static void publish(IndexActivity index, String text, File picture) {
        // An empty label is written into the label field, so a two-argument publish always submits
        // with that field cleared.
        publish(index, text, picture, "");
    }

    /**
     * Fills the publish screen with text and label and submits it, failing the test unless the
     * screen closes and the success toast appears.
     */
    private static void publish(IndexActivity index, String text, File picture, String label) {
        ArrayList<ImageItem> images = new ArrayList<>();
        // A null picture yields an empty image list, which makes a text-only post.
        if (picture != null) {
            ImageItem item = new ImageItem();
            item.path = picture.getPath();
            item.name = picture.getName();
            images.add(item);
        }
        // The screen is started from the index and then fetched with MediaSteps.follow, which
        // hands back the activity that this start launched.
        DynamicPublicActivity.start(index, images);
        DynamicPublicActivity publish = MediaSteps.follow(index, DynamicPublicActivity.class);
        ((EditText) publish.findViewById(R.id.edt_content)).setText(text);
        ((EditText) publish.findViewById(R.id.edt_label)).setText(label);
        // Tapping publish only starts the request, so completion is observed below rather than
        // assumed.
        Taps.press(publish.findViewById(R.id.tv_publish));
        // The publish screen finishing is the sign that the request came back; if waitFor gives
        // up, the assertion fails with this message.
        assertTrue("publishing did not finish", AppHost.waitFor(publish::isFinishing, 10000));
        // The toast is read only after finishing, so the latest toast is the one raised by this
        // publish.
        assertEquals("发布成功~", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call builds a new IndexActivity, so the feed is loaded from the server state at that
     * moment, not from an earlier screen.
     */
    private static IndexActivity feed(String shows) {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        MediaSteps.tapText(index, "动态");
        // On failure the message carries a dump of the screen from AppHost.screen, to show what
        // the feed held instead.
        assertTrue("the feed does not show \"" + shows + "\":\n" + AppHost.screen(index),
                AppHost.waitFor(() -> inFeed(index, shows), 10000));
        return index;
    }

    /** Whether a row of the feed shows the text: the feed is scrolled row by row from its top, as a user scrolls. */
    private static boolean inFeed(IndexActivity index, String text) {
        // Any bound row's content view serves as a starting point for finding the list that holds
        // the rows.
        android.view.View v = index.findViewById(R.id.tv_dynamic_content);
        // The climb stops at the first RecyclerView ancestor, or leaves v null once a parent is no
        // longer a View.
        while (v != null && !(v instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        }
        // scrolledTo gets the list and the window's decor view, so it can scroll row by row and
        // look for the text anywhere on screen.
        return MediaSteps.scrolledTo((androidx.recyclerview.widget.RecyclerView) v, index.getWindow().getDecorView(), text);
    }

    @Test
    public void publishWithPictureShowsInTheFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.logIn(app, "13977700101", "pass0101");
        IndexActivity start = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // MediaSteps.picture makes the image file inside the app's cache directory; its path and
        // name become the ImageItem.
        publish(start, "A sunny day at the sample beach", MediaSteps.picture(app.getCacheDir(), "beach.png"));

        IndexActivity index = feed("A sunny day at the sample beach");
        // the row of the new dynamic shows its picture grid
        android.view.View row = MediaSteps.findText(index, "A sunny day at the sample beach");
        // The climb ends at the direct child of the RecyclerView, which is the row item; searching
        // from there keeps the grid lookup inside this post's row.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (android.view.View) row.getParent();
        }
        NineGridImageView grid = row.findViewById(R.id.ngv_img);
        assertNotNull(grid);
        assertTrue(grid.isShown());
    }

    @Test
    public void publishWithNothingIsRefused() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700102", "pass0102");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // An empty image list plus an untouched content field means neither text nor picture is
        // given.
        DynamicPublicActivity.start(index, new ArrayList<>());
        DynamicPublicActivity publish = MediaSteps.follow(index, DynamicPublicActivity.class);
        Taps.press(publish.findViewById(R.id.tv_publish));
        assertEquals("说点什么或者添加图片吧~", ShadowToast.getTextOfLatestToast());
        // A refused publish leaves the screen open, unlike the finishing checked in publish.
        assertTrue(!publish.isFinishing());
    }

    @Test
    public void detailTakesACommentAndAReply() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700103", "pass0103");
        // The post is published from a throwaway index; the feed helper then builds its own.
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Who likes sample tea?", null);
        IndexActivity index = feed("Who likes sample tea?");

        MediaSteps.tapText(index, "Who likes sample tea?");
        DynamicDetailActivity detail = MediaSteps.follow(index, DynamicDetailActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, "Who likes sample tea?") != null, 10000));

        // tv_to_comment opens the comment box that send fills and submits.
        Taps.press(detail.findViewById(R.id.tv_to_comment));
        send("Me, with milk");
        assertTrue("the comment is not shown:\n" + AppHost.screen(detail),
                AppHost.waitFor(() -> MediaSteps.findText(detail, "Me, with milk") != null, 10000));
        // The header count is checked after the comment shows, so it reflects the one new comment.
        assertEquals("评论 (1)", ((android.widget.TextView) detail.findViewById(R.id.tv_review_count)).getText().toString());

        // tapping the comment answers its author
        MediaSteps.tapText(detail, "Me, with milk");
        send("Without, please");
        assertTrue("the reply is not shown:\n" + AppHost.screen(detail),
                AppHost.waitFor(() -> MediaSteps.findText(detail, "Without, please") != null, 10000));
        // A reply row is told apart from a plain comment by its text starting with "回复".
        assertTrue(MediaSteps.findText(detail, "Without, please").getText().toString().startsWith("回复"));
    }

    @Test
    public void afterAPostedCommentTheNextPageBringsEveryOlderComment() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700121", "pass0121");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post with many comments", null);
        DynamicDetailActivity detail = detail(feed("Sample post with many comments"), "Sample post with many comments");
        // sixteen comments: the answer to the last one lists their first page
        for (int i = 1; i <= 16; i++) {
            // Each comment has a distinct number so every wait below looks for exactly the comment
            // just sent.
            String comment = "Sample comment number " + i;
            Taps.press(detail.findViewById(R.id.tv_to_comment));
            send(comment);
            assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, comment) != null, 10000));
        }
        // the next page brings the rest: all sixteen are listed, none skipped
        com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter<?> comments =
                (com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter<?>) ((androidx.recyclerview.widget.RecyclerView) detail.findViewById(R.id.rcv)).getAdapter();
        // The count is taken after all sixteen are shown, when the list holds only the first page.
        int firstPage = comments.getDataCount();
        ((com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout) detail.findViewById(R.id.refreshLayout)).startLoadMore();
        assertTrue(AppHost.waitFor(() -> comments.getDataCount() > firstPage, 10000));
        // Exactly sixteen means the next page neither repeats first-page comments (the total would
        // exceed 16) nor skips any (it would fall short); for example, a first page of 10 must be
        // followed by exactly 6.
        assertEquals(16, comments.getDataCount());
    }

    @Test
    public void aPraiseTakenBackInTheDetailShowsTheIconUnpraised() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700122", "pass0122");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post to praise", null);
        DynamicDetailActivity detail = detail(feed("Sample post to praise"), "Sample post to praise");
        android.widget.TextView likes = detail.findViewById(R.id.tv_praise_count2);
        // The praise area toggles; on a fresh post the first tap turns the count to "1".
        Taps.press(detail.findViewById(R.id.ll_praise_count));
        assertTrue(AppHost.waitFor(() -> "1".equals(likes.getText().toString()), 10000));

        // reopened, the dynamic shows it praised; a second tap takes the praise back
        DynamicDetailActivity again = detail(feed("Sample post to praise"), "Sample post to praise");
        android.widget.ImageView icon = again.findViewById(R.id.iv_like);
        // The icon is identified by the resource id its drawable was created from, via the
        // Robolectric shadow.
        assertEquals(R.mipmap.icon_praise_true, org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        android.widget.TextView count = again.findViewById(R.id.tv_praise_count2);
        Taps.press(again.findViewById(R.id.ll_praise_count));
        // The second tap takes the praise back, so the count returns to "0" on this reopened
        // screen.
        assertTrue(AppHost.waitFor(() -> "0".equals(count.getText().toString()), 10000));
        // The same ImageView is checked again; its drawable must now come from the unpraised icon.
        assertEquals(R.mipmap.icon_praise_false, org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Must be called right after something opens the comment box, since it works on whatever
     * dialog is shown at that moment.
     */
    private static void send(String text) {
        Dialog dialog = MediaSteps.shownDialog();
        assertNotNull("no comment box", dialog);
        ((EditText) dialog.findViewById(R.id.et)).setText(text);
        // The text is set before 发送 is tapped, so the box submits it.
        Taps.tapInDialog("发送");
    }

    /** The row of the feed (or of a list) that shows the text. */
    private static android.view.View row(android.app.Activity screen, String text) {
        // Requires the text to be on screen; the climb assumes one of its ancestors sits directly
        // in a RecyclerView.
        android.view.View row = MediaSteps.findText(screen, text);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (android.view.View) row.getParent();
        }
        return row;
    }

    /**
     * Opens a dynamic's detail from the feed and waits until its text is loaded there.
     */
    private static DynamicDetailActivity detail(IndexActivity index, String text) {
        MediaSteps.tapText(index, text);
        DynamicDetailActivity detail = MediaSteps.follow(index, DynamicDetailActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, text) != null, 10000));
        return detail;
    }

    private static PopupWindow popup() {
        // Takes the most recent popup the shadow application recorded, so it must follow the tap
        // that opened the menu.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        // Taps.idle is run before the popup is handed back, so its content view is used only after
        // pending work has run.
        Taps.idle();
        return popup;
    }

    @Test
    public void aBlockedAuthorStaysOutOfTheReopenedFeed() {
        Application app = RuntimeEnvironment.getApplication();
        // The first account posts the entry that the second account blocks; two accounts are
        // needed because a user acts here on someone else's author.
        AppHost.logIn(app, "13977700107", "pass0107");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post of a blocked author", null);
        AppHost.logIn(app, "13977700108", "pass0108");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post that stays", null);
        // The feed must first show the post that is about to be blocked.
        IndexActivity index = feed("Sample post of a blocked author");

        // 不看: the row's menu, then the confirmation
        Taps.press(row(index, "Sample post of a blocked author").findViewById(R.id.iv_operation));
        Taps.press(popup().getContentView().findViewById(R.id.ll_no_look));
        // The confirmation dialog must be accepted before the block is sent.
        Taps.press(MediaSteps.shownDialog().findViewById(R.id.positiveButton));
        assertTrue(AppHost.waitFor(() -> "操作成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // reopened, the feed shows its kept page, then refreshes it without the blocked author
        IndexActivity again = feed("Sample post that stays");
        // The blocked post is polled until gone, because the reopened feed can show its kept page
        // before the refresh removes it.
        assertTrue(AppHost.screen(again), AppHost.waitFor(() ->
                !inFeed(again, "Sample post of a blocked author"), 10000));
    }

    @Test
    public void aReopenedDetailShowsItsCommentsAndItsAuthorDeletesIt() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700109", "pass0109");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post to reopen", null);
        DynamicDetailActivity detail = detail(feed("Sample post to reopen"), "Sample post to reopen");
        // Two comments are posted so that one can be deleted and the other checked as still there.
        for (String comment : new String[]{"First sample comment", "Second sample comment"}) {
            Taps.press(detail.findViewById(R.id.tv_to_comment));
            send(comment);
            assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, comment) != null, 10000));
        }
        // the author deletes the first comment from its long-press menu
        Taps.longPress(row(detail, "First sample comment"));
        Taps.press(popup().getContentView().findViewById(R.id.btn_delete));
        assertTrue(AppHost.waitFor(() -> "删除评论成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Reopening reads the comments back from the server, so the deletion is checked as stored,
        // not only as shown.
        DynamicDetailActivity again = detail(feed("Sample post to reopen"), "Sample post to reopen");
        assertTrue(AppHost.screen(again), AppHost.waitFor(() -> MediaSteps.findText(again, "Second sample comment") != null, 10000));
        // The deleted comment must be absent while the other remains, and the header must count
        // just one.
        assertEquals(null, MediaSteps.findText(again, "First sample comment"));
        assertEquals("评论 (1)", ((android.widget.TextView) again.findViewById(R.id.tv_review_count)).getText().toString());

        // deleted from the menu, the dynamic's page closes
        Taps.press(again.findViewById(R.id.rl_btn));
        MediaSteps.tap(MediaSteps.findText(popup().getContentView(), "删除"));
        Taps.press(MediaSteps.shownDialog().findViewById(R.id.positiveButton));
        // Deleting the dynamic closes its detail screen.
        assertTrue(AppHost.waitFor(again::isFinishing, 10000));
    }

    @Test
    public void labelOfADynamicListsItsDynamics() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700106", "pass0106");
        IndexActivity start = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Two posts with different labels are made so the label page can be checked to list only
        // one.
        publish(start, "Green tea at noon", null, "sampletea");
        publish(start, "Coffee, not tea", null, "samplecoffee");
        // The feed is waited on for the label text, which appears in the post's content wrapped in
        // # marks.
        IndexActivity index = feed("#sampletea#");

        // tapping the label in the text opens the dynamics of that label
        android.widget.TextView text = MediaSteps.findText(index, "#sampletea#");
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        android.text.style.ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class);
        // The content text holds exactly one clickable span, the label.
        assertEquals(1, spans.length);
        // The span's onClick is called directly with the text view, standing for a tap on the
        // label.
        spans[0].onClick(text);
        DynamicLabelActivity labelPage = MediaSteps.follow(index, DynamicLabelActivity.class);
        assertTrue("the label page does not list the dynamic:\n" + AppHost.screen(labelPage),
                AppHost.waitFor(() -> MediaSteps.findText(labelPage, "Green tea at noon") != null, 10000));
        assertTrue(MediaSteps.findText(labelPage, "Coffee, not tea") == null);
        // The empty-list text 无数据 must not show alongside the listed post.
        assertTrue(MediaSteps.findText(labelPage, "无数据") == null);
    }

    @Test
    public void reportFromTheDetailMenu() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700104", "pass0104");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post to report", null);
        // A second account opens the post, so the report comes from someone other than its author.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977700105", "pass0105");
        IndexActivity index = feed("Sample post to report");
        MediaSteps.tapText(index, "Sample post to report");
        DynamicDetailActivity detail = MediaSteps.follow(index, DynamicDetailActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, "Sample post to report") != null, 10000));

        Taps.press(detail.findViewById(R.id.rl_btn));
        MediaSteps.tap(MediaSteps.findText(popup().getContentView(), "举报"));
        DynamicReportActivity report = MediaSteps.follow(detail, DynamicReportActivity.class);

        // The reason is chosen by its text; the assertion below checks that this exact text is
        // what went to the server.
        MediaSteps.tapText(report, "广告骚扰");
        Taps.press(report.findViewById(R.id.tv_submit));
        // Submitting asks for confirmation; 确定 sends the report.
        MediaSteps.tap(MediaSteps.findText(MediaSteps.shownDialog().getWindow().getDecorView(), "确定"));
        assertTrue("no answer to the report", AppHost.waitFor(() -> MediaSteps.shownDialog() != null
                && MediaSteps.findText(MediaSteps.shownDialog().getWindow().getDecorView(), "已提交审核") != null, 10000));
        // the reason tapped is the one sent
        List<Map<String, Object>> sent = BackendServer.sent("v1/dynamic/addDynamicInform");
        assertEquals("广告骚扰", sent.get(sent.size() - 1).get("informDesc"));
    }

    @Test
    public void anotherUsersCommentIsReportedOnce() {
        // The post and comment are made by one account and reported by another.
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977719107", "pass0107");
        publish(Robolectric.buildActivity(IndexActivity.class).setup().get(), "Sample post with comments", null);
        IndexActivity index = feed("Sample post with comments");
        MediaSteps.tapText(index, "Sample post with comments");
        DynamicDetailActivity detail = MediaSteps.follow(index, DynamicDetailActivity.class);
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, "Sample post with comments") != null, 10000));
        Taps.press(detail.findViewById(R.id.tv_to_comment));
        send("A sample comment to report");
        assertTrue(AppHost.waitFor(() -> MediaSteps.findText(detail, "A sample comment to report") != null, 10000));

        // another user (signed in on this screen) holds the comment down: 举报, a reason, 确定; a second report is refused
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13977719108", "pass0108");
        // The first round expects the 已提交审核 answer dialog; a null answer marks the second round,
        // which expects the failure toast.
        for (String answer : new String[]{"已提交审核", null}) {
            android.view.View row = MediaSteps.findText(detail, "A sample comment to report");
            // The climb stops at the first long-clickable ancestor, the view that takes the long
            // press for this comment.
            while (!row.isLongClickable()) {
                row = (android.view.View) row.getParent();
            }
            Taps.longPress(row);
            // The menu is read from the latest popup, the one this long press opened.
            PopupWindow menu = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            MediaSteps.tap(MediaSteps.findText(menu.getContentView(), "举报"));
            DynamicReportActivity report = MediaSteps.follow(detail, DynamicReportActivity.class);
            // ll_report1 picks the first reason on the report screen before submitting.
            Taps.press(report.findViewById(R.id.ll_report1));
            Taps.press(report.findViewById(R.id.tv_submit));
            MediaSteps.tap(MediaSteps.findText(MediaSteps.shownDialog().getWindow().getDecorView(), "确定"));
            // The check branches on answer: the second report of the same comment must end in the
            // failure toast rather than a dialog.
            assertTrue(AppHost.waitFor(() -> answer == null ? "举报内容提交失败，请稍候重试~".equals(ShadowToast.getTextOfLatestToast())
                    : MediaSteps.findText(MediaSteps.shownDialog().getWindow().getDecorView(), answer) != null, 10000));
        }
    }
}
