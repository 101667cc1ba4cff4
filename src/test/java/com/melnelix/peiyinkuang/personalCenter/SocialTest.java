/*
 * Checks the social parts of the personal centre: fans and follows, visitors, praise counters and
 * statistics, level privileges and recommendations, blacklisting and timbre identification. Most
 * tests act as one account and then log in as another on the same stub backend, to read the counts
 * and lists it now reports. The first account is typically fresh from Walk.logInNewUser or a seed
 * account, and its actions are following through ImTestSupport, praising a dynamic or visiting a
 * home page. publishDynamic and dynamicFromFeed provide a dynamic to praise, and
 * BackendServer.setClockAhead shifts the server clock to date an action. New users log in with the
 * password secret123, so tests can switch back to an earlier user by phone.
 */
package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicDetailActivity;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicPublicActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.BlackListManagerActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.FansOrFollowActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.InteractiveBlackListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.LevelPrivilegesActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPraisedDataDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyTimbreIdentifyActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyVisitorActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserDubRecommendActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.txIM.ImTestSupport;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.view.chartview.draw.data.InputData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 我的: fans and follows, visitors, praise, level privileges and recommendations, timbre identification. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * One day in milliseconds, 86,400,000, used to move the backend clock a day back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Test
    public void aFanIsListedAndFollowingBackIsKept() {
        // A new user's phone is also the name the lists show, so the returned phone is what tests
        // look for on screen.
        String star = Walk.logInNewUser();
        String starId = SettingUtil.getUserId();
        String fan = Walk.logInNewUser();
        // The fan, who is logged in at this point, follows the star by id.
        ImTestSupport.follow(starId);

        AppHost.logIn(RuntimeEnvironment.getApplication(), star, "secret123");
        IndexActivity index = Walk.personalCentre();
        TextView fans = Walk.inCentre(index, R.id.tv_fans_count);
        // The star's fan count shows 1 once the centre has loaded it.
        assertTrue(AppHost.waitFor(() -> "1".contentEquals(fans.getText()), 5000));

        Walk.click(index, R.id.ll_fans);
        FansOrFollowActivity fansList = Walk.follow(index, FansOrFollowActivity.class);
        assertTrue(Walk.shows(fansList, "我的粉丝"));
        assertTrue(Walk.shows(fansList, fan));
        RecyclerView rows = fansList.findViewById(R.id.rcv);
        Walk.clickRow(rows, 0);
        // getNextStartedActivity removes the home page intent from the queue, so later Walk.follow
        // calls do not find it.
        shadowOf(fansList).getNextStartedActivity(); // the row opens the fan's home page
        // The follow button in the first row is pressed to follow the fan back.
        TextView followBack = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow);
        Taps.press(followBack);
        // the list binds the row anew (maybe into another view) with the answer
        assertTrue(AppHost.waitFor(() -> {
            // The holder may be null while the row is being rebound, hence the null check before
            // reading it.
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
            return row != null && "已关注".contentEquals(((TextView) row.itemView.findViewById(R.id.tv_follow)).getText());
        }, 5000));

        Walk.click(index, R.id.ll_follow);
        FansOrFollowActivity follows = Walk.follow(index, FansOrFollowActivity.class);
        assertTrue(Walk.shows(follows, "我的关注"));
        // Following back puts the fan in the star's follows list too.
        assertTrue(Walk.shows(follows, fan));
    }

    /** The logged-in user publishes a dynamic of this text, from the screen IndexActivity starts for it. */
    private static void publishDynamic(String text) {
        // A freshly set up IndexActivity serves only as the context the publish screen is started
        // from, with an empty list.
        IndexActivity start = Robolectric.buildActivity(IndexActivity.class).setup().get();
        DynamicPublicActivity.start(start, new java.util.ArrayList<>());
        DynamicPublicActivity publish = Walk.follow(start, DynamicPublicActivity.class);
        ((EditText) publish.findViewById(R.id.edt_content)).setText(text);
        Taps.press(publish.findViewById(R.id.tv_publish));
        // Publishing goes through the backend, so the screen finishing is waited for with a longer
        // limit.
        assertTrue(AppHost.waitFor(publish::isFinishing, 10000));
    }

    /** The dynamic of this text opened from the 动态 feed. */
    private static DynamicDetailActivity dynamicFromFeed(String text) {
        IndexActivity feed = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Switches the new IndexActivity to the 动态 tab, where the text must be shown before it is
        // tapped.
        Walk.tapText(feed, "动态");
        assertTrue(Walk.shows(feed, text));
        com.melnelix.peiyinkuang.dynamic.MediaSteps.tapText(feed, text);
        DynamicDetailActivity detail = Walk.follow(feed, DynamicDetailActivity.class);
        assertTrue(Walk.shows(detail, text));
        return detail;
    }

    @Test
    public void visitorsAndPraiseCountersShowWhatOthersDid() {
        String host = Walk.logInNewUser();
        String hostId = SettingUtil.getUserId();
        // The host's phone in the text ties the dynamic to this run's host, so the feed lookup
        // finds it.
        publishDynamic("Host's sample thought " + host);
        // a visitor praises the host's dynamic and opens the host's home page from the people they follow
        String visitor = Walk.logInNewUser();
        DynamicDetailActivity praised = dynamicFromFeed("Host's sample thought " + host);
        Walk.click(praised, R.id.ll_praise_count);
        // The praise shows as 等1人点赞 once the backend has counted it.
        assertTrue(Walk.shows(praised, "等1人点赞"));
        // Following the host puts them in the visitor's follows list, from which their home page
        // is opened to make the visit.
        ImTestSupport.follow(hostId);
        IndexActivity visiting = Walk.personalCentre();
        Walk.click(visiting, R.id.ll_follow);
        FansOrFollowActivity follows = Walk.follow(visiting, FansOrFollowActivity.class);
        assertTrue(Walk.shows(follows, host));
        Walk.clickRow(follows.findViewById(R.id.rcv), 0);
        Walk.follow(follows, com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity.class);
        // Gives the home page's requests half a second before the user changes.
        AppHost.waitFor(() -> false, 500);

        AppHost.logIn(RuntimeEnvironment.getApplication(), host, "secret123");
        IndexActivity index = Walk.personalCentre();
        // After this single visit the host's visitor counter reads 1/1.
        assertTrue(AppHost.waitFor(() -> "1/1".contentEquals(((TextView) Walk.inCentre(index, R.id.tv_visitor_count)).getText()), 5000));
        Walk.click(index, R.id.ll_visitor);
        MyVisitorActivity visitors = Walk.follow(index, MyVisitorActivity.class);
        assertTrue(Walk.shows(visitors, "新访客"));
        assertTrue(Walk.shows(visitors, visitor));

        // the praise counter: the dynamic's praise, all there is; below level 11 it opens a popup with the four counts
        assertEquals("1", ((TextView) Walk.inCentre(index, R.id.tv_praise_count)).getText().toString());
        Walk.click(index, R.id.ll_praise);
        // The popup is taken from the application's latest popup window, since the click opens no
        // activity.
        android.view.View counts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("1", ((TextView) counts.findViewById(R.id.tv_dynamic_praise)).getText().toString());
        assertEquals("0", ((TextView) counts.findViewById(R.id.tv_dub_praise)).getText().toString());
        // Dynamic praise 1 plus dubbing praise 0 gives the total of 1.
        assertEquals("获赞总数：1", ((TextView) counts.findViewById(R.id.tv_all_praise)).getText().toString());
    }

    @Test
    public void praiseStatisticsCountYesterdaysPraiseOnItsDay() {
        // an account above level 10 publishes a dynamic; a new user praises it from the feed yesterday
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005102", "sample-f-5102");
        publishDynamic("Praise me, sample friends");

        Walk.logInNewUser();
        DynamicDetailActivity detail = dynamicFromFeed("Praise me, sample friends");
        // The server clock is set a day back so this praise is dated yesterday; the finally block
        // restores it even when the assertion fails, so later tests see the real clock.
        BackendServer.setClockAhead(-DAY);
        try {
            Walk.click(detail, R.id.ll_praise_count);
            assertTrue(Walk.shows(detail, "等1人点赞"));
        } finally {
            BackendServer.setClockAhead(0);
        }

        // above level 10 the praise counter opens the statistics: one count a day of the last week, to yesterday
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005102", "sample-f-5102");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_praise);
        MyPraisedDataDetailActivity stats = Walk.follow(index, MyPraisedDataDetailActivity.class);
        assertTrue(AppHost.waitFor(() -> {
            // chartData is a private field of the activity, read by reflection; the check expects
            // eight entries with the last one at 1.
            List<InputData> days = ReflectionHelpers.getField(stats, "chartData");
            return days != null && days.size() == 8 && days.get(7).getValue() == 1;
        }, 5000));
    }

    @Test
    public void levelPrivilegesLeadToTheRecommendations() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        RecyclerView items = Walk.inCentre(index, R.id.rcv);
        // Row 0 of the centre's list is the level privileges entry.
        Walk.clickRow(items, 0); // 等级特权
        LevelPrivilegesActivity levels = Walk.follow(index, LevelPrivilegesActivity.class);
        RecyclerView privileges = levels.findViewById(R.id.rcv);
        // The privileges list is complete when it holds three entries.
        assertTrue(AppHost.waitFor(() -> privileges.getAdapter() != null && privileges.getAdapter().getItemCount() == 3, 5000));
        // The first privilege opens the recommendations screen.
        Walk.clickRow(privileges, 0);
        UserDubRecommendActivity recommend = Walk.follow(levels, UserDubRecommendActivity.class);
        assertTrue(Walk.shows(recommend, "高手作品推荐"));
    }

    @Test
    public void aUserRecommendedToTheMastersIsListedUnderTheMastersPrivilege() {
        // The fresh user who will be recommended.
        String voice = Walk.logInNewUser();
        String voiceId = SettingUtil.getUserId();
        // a level 15 account: 我的 → 等级特权 shows 大神推荐 unlocked, and the recommendation on a home page's menu
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005102", "sample-f-5102");
        // The seed account follows the fresh user so they appear in its follows list.
        ImTestSupport.follow(voiceId);
        IndexActivity index = Walk.personalCentre();
        Walk.clickRow(Walk.inCentre(index, R.id.rcv), 0);
        LevelPrivilegesActivity levels = Walk.follow(index, LevelPrivilegesActivity.class);
        RecyclerView privileges = levels.findViewById(R.id.rcv);
        assertTrue(AppHost.waitFor(() -> privileges.getAdapter() != null && privileges.getAdapter().getItemCount() == 3, 5000));
        // The centre and the privileges screen stay live, so the test goes on from the centre and
        // comes back to levels at the end.
        Walk.click(index, R.id.ll_follow);
        FansOrFollowActivity follows = Walk.follow(index, FansOrFollowActivity.class);
        assertTrue(Walk.shows(follows, voice));
        Walk.tapText(follows, voice);
        OtherPeopleHomePageActivity home = Walk.follow(follows, OtherPeopleHomePageActivity.class);
        assertTrue(Walk.shows(home, voice));
        Walk.click(home, R.id.iv_more);
        // ll5 in the home page menu opens a dialog that takes the recommendation text.
        Taps.press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll5));
        ((EditText) Taps.dialog().findViewById(R.id.edt_input)).setText("A made-up voice worth hearing");
        Walk.confirmDialog();
        assertTrue(Walk.toast("☺ 推荐成功"));

        // 大神推荐 lists the recommendation, waiting for audit
        Walk.tapText(levels, "大神推荐");
        UserDubRecommendActivity sent = Walk.follow(levels, UserDubRecommendActivity.class);
        assertTrue(Walk.shows(sent, voice));
        assertTrue(Walk.shows(sent, "审核中"));
    }

    @Test
    public void aFanBlacklistedFromTheirHomePageIsListedWithTheDayItWasDone() {
        String star = Walk.logInNewUser();
        String starId = SettingUtil.getUserId();
        String fan = Walk.logInNewUser();
        // The fan follows the star so the star can reach the fan from the fans list.
        ImTestSupport.follow(starId);

        AppHost.logIn(RuntimeEnvironment.getApplication(), star, "secret123");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_fans);
        FansOrFollowActivity fansList = Walk.follow(index, FansOrFollowActivity.class);
        assertTrue(Walk.shows(fansList, fan));
        Walk.clickRow(fansList.findViewById(R.id.rcv), 0);
        OtherPeopleHomePageActivity home = Walk.follow(fansList, OtherPeopleHomePageActivity.class);
        assertTrue(Walk.shows(home, fan));
        Walk.click(home, R.id.iv_more);
        // The blacklist entry in the home page menu asks for confirmation, which is accepted.
        Taps.press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_add_blacklist));
        Walk.confirmDialog();

        Walk.click(index, R.id.fl_setting);
        SettingListActivity settings = Walk.follow(index, SettingListActivity.class);
        Walk.click(settings, R.id.ll_black_list);
        BlackListManagerActivity blackLists = Walk.follow(settings, BlackListManagerActivity.class);
        Walk.click(blackLists, R.id.ll_interactive_blacklist);
        InteractiveBlackListActivity listed = Walk.follow(blackLists, InteractiveBlackListActivity.class);
        assertTrue(Walk.shows(listed, fan));
        // The listed date uses yyyy-MM-dd with Locale.ROOT and the test's own clock, e.g.
        // 添加时间：2000-01-31 for the last day of January.
        assertTrue(Walk.shows(listed, "添加时间：" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())));
    }

    @Test
    public void timbreIdentificationIsWorkedOutFromTheAccountOnce() {
        // the seed account "Sample Voice C": a woman whose timbre is "Sample bright"
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        IndexActivity index = Walk.personalCentre();
        // The seed account is offered identification in its centre until it has been identified
        // once.
        assertTrue(Walk.shows(index, "音色鉴定"));
        Walk.tapText(index, "音色鉴定");
        MyTimbreIdentifyActivity identify = Walk.follow(index, MyTimbreIdentifyActivity.class);
        // With a single timbre the result shows it at 100%.
        assertTrue(Walk.shows(identify, "Sample bright 100%"));
        assertTrue(Walk.shows(identify, "Sailor"));
        assertFalse(AppHost.screen(identify).contains("Keeper"));

        // identified: signing in again no longer offers it
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000503", "sample-c-503");
        IndexActivity again = Walk.personalCentre();
        // Waiting for FM下载 makes sure the centre has loaded before checking that the entry is
        // gone.
        assertTrue(Walk.shows(again, "FM下载"));
        assertFalse(AppHost.screen(again).contains("音色鉴定"));
    }

    @Test
    public void timbresChosenWithTheirDecorationsAreIdentified() {
        Walk.logInNewUser();
        // Four timbres are chosen in order on a fresh user's centre.
        Walk.chooseTimbres(Walk.personalCentre(), "Sample bright", "Sample calm", "Sample warm", "Sample young");

        // the first timbre chosen is the main one, the second one around it, each with its decoration
        IndexActivity again = Walk.personalCentre();
        Walk.tapText(again, "音色鉴定");
        MyTimbreIdentifyActivity identify = Walk.follow(again, MyTimbreIdentifyActivity.class);
        // Each decoration name is prefixed to its timbre; the first pair shows at 67% and the
        // second at 33%, which add up to 100.
        assertTrue(Walk.shows(identify, "Sample calmSample bright 67%"));
        assertTrue(Walk.shows(identify, "Sample youngSample warm 33%"));
    }
}
