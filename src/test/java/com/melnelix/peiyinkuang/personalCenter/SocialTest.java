package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.personalCenter.activity.FansOrFollowActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.LevelPrivilegesActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyTimbreIdentifyActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyVisitorActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserDubRecommendActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.PersonalCenterItemRcvAdapter;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 我的: fans and follows, visitors, praise, level privileges and recommendations, timbre identification. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /** The logged-in user follows this one, as the follow button of a home page does. */
    private static void follow(String userId) {
        final String[] answer = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = String.valueOf(msg.obj);
            }
        };
        ApiRequests.sendFollowUser(handler, userId, 7, 0, 0L);
        assertTrue(AppHost.waitFor(() -> answer[0] != null, 5000));
        assertEquals(ApiParams.SUCCESS_STATUS, new ApiParams(answer[0]).getStatus());
    }

    @Test
    public void aFanIsListedAndFollowingBackIsKept() {
        String star = Walk.logInNewUser();
        String starId = SettingUtil.getUserId();
        String fan = Walk.logInNewUser();
        follow(starId);

        AppHost.logIn(RuntimeEnvironment.getApplication(), star, "secret123");
        IndexActivity index = Walk.personalCentre();
        TextView fans = Walk.inCentre(index, R.id.tv_fans_count);
        assertTrue(AppHost.waitFor(() -> "1".contentEquals(fans.getText()), 5000));

        Walk.click(index, R.id.ll_fans);
        FansOrFollowActivity fansList = Walk.follow(index, FansOrFollowActivity.class);
        assertTrue(Walk.shows(fansList, "我的粉丝"));
        assertTrue(Walk.shows(fansList, fan));
        RecyclerView rows = fansList.findViewById(R.id.rcv);
        Walk.clickRow(rows, 0);
        shadowOf(fansList).getNextStartedActivity(); // the row opens the fan's home page
        TextView followBack = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_follow);
        Taps.press(followBack);
        // the list binds the row anew (maybe into another view) with the answer
        assertTrue(AppHost.waitFor(() -> {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
            return row != null && "已关注".contentEquals(((TextView) row.itemView.findViewById(R.id.tv_follow)).getText());
        }, 5000));

        Walk.click(index, R.id.ll_follow);
        FansOrFollowActivity follows = Walk.follow(index, FansOrFollowActivity.class);
        assertTrue(Walk.shows(follows, "我的关注"));
        assertTrue(Walk.shows(follows, fan));
    }

    @Test
    public void visitorsAndPraiseCountersOpen() {
        String host = Walk.logInNewUser();
        String hostId = SettingUtil.getUserId();
        // a visitor opens the host's home page from the people they follow
        String visitor = Walk.logInNewUser();
        follow(hostId);
        IndexActivity visiting = Walk.personalCentre();
        Walk.click(visiting, R.id.ll_follow);
        FansOrFollowActivity follows = Walk.follow(visiting, FansOrFollowActivity.class);
        assertTrue(Walk.shows(follows, host));
        Walk.clickRow(follows.findViewById(R.id.rcv), 0);
        Walk.follow(follows, com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity.class);
        AppHost.waitFor(() -> false, 500);

        AppHost.logIn(RuntimeEnvironment.getApplication(), host, "secret123");
        IndexActivity index = Walk.personalCentre();
        assertTrue(AppHost.waitFor(() -> "1/1".contentEquals(((TextView) Walk.inCentre(index, R.id.tv_visitor_count)).getText()), 5000));
        Walk.click(index, R.id.ll_visitor);
        MyVisitorActivity visitors = Walk.follow(index, MyVisitorActivity.class);
        assertTrue(Walk.shows(visitors, "新访客"));
        assertTrue(Walk.shows(visitors, visitor));

        // below level 11 the praise counter opens a popup with the four counts instead of the detail page
        Walk.click(index, R.id.ll_praise);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void praiseStatisticsCountTheDaysOfTheRangeAsked() {
        // above level 10 the praise counter opens the statistics: one count a day of the last week, to yesterday
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005102", "sample-f-5102");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_praise);
        com.melnelix.peiyinkuang.personalCenter.activity.MyPraisedDataDetailActivity stats =
                Walk.follow(index, com.melnelix.peiyinkuang.personalCenter.activity.MyPraisedDataDetailActivity.class);
        assertTrue(AppHost.waitFor(() -> {
            java.util.List<?> days = org.robolectric.util.ReflectionHelpers.getField(stats, "chartData");
            return days != null && days.size() == 8;
        }, 5000));
    }

    @Test
    public void levelPrivilegesLeadToTheRecommendations() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        RecyclerView items = Walk.inCentre(index, R.id.rcv);
        Walk.clickRow(items, 0); // 等级特权
        LevelPrivilegesActivity levels = Walk.follow(index, LevelPrivilegesActivity.class);
        RecyclerView privileges = levels.findViewById(R.id.rcv);
        assertTrue(AppHost.waitFor(() -> privileges.getAdapter() != null && privileges.getAdapter().getItemCount() == 2, 5000));
        Walk.clickRow(privileges, 0);
        UserDubRecommendActivity recommend = Walk.follow(levels, UserDubRecommendActivity.class);
        assertTrue(Walk.shows(recommend, "高手作品推荐"));
    }

    @Test
    public void timbreIdentificationIsOfferedAndOpens() {
        Walk.logInNewUser();
        // the account's server flag, as the login keeps it: 0 offers the identification
        com.melnelix.peiyinkuang.utils.SPUtils.getInstance("userInfo").put("timberAuthenticate", 0);
        IndexActivity index = Walk.personalCentre();
        RecyclerView items = Walk.inCentre(index, R.id.rcv);
        PersonalCenterItemRcvAdapter adapter = (PersonalCenterItemRcvAdapter) items.getAdapter();
        assertTrue(adapter.containsItem("4"));
        Walk.clickRow(items, adapter.indexOfItem("4"));
        Walk.follow(index, MyTimbreIdentifyActivity.class);
    }
}
