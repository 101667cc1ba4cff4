package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.personalCenter.activity.CouponActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.IntegralDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPendantExchangeRecordActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPortraitPendantActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.PortraitPendantShopActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserTaskAndPropActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserTaskDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 我的: points and their detail, portrait pendants, coupons, tasks and props. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Test
    public void pointsCentreShowsTheBalanceAndOpensTheDetail() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_integral);
        MyIntegralActivity points = Walk.follow(index, MyIntegralActivity.class);
        assertTrue(Walk.shows(points, "我的积分"));
        Walk.click(points, R.id.tv_todo);
        IntegralDetailActivity detail = Walk.follow(points, IntegralDetailActivity.class);
        assertTrue(Walk.shows(detail, "清零规则"));
    }

    @Test
    public void pendantShopLeadsToMyPendantsAndTheirExchangeRecords() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.tv_portrait_pendant);
        PortraitPendantShopActivity shop = Walk.follow(index, PortraitPendantShopActivity.class);
        Walk.click(shop, R.id.tv_todo);
        MyPortraitPendantActivity mine = Walk.follow(shop, MyPortraitPendantActivity.class);
        Walk.click(mine, R.id.tv_todo);
        Walk.follow(mine, MyPendantExchangeRecordActivity.class);
    }

    @Test
    public void couponsShowThatThereAreNone() {
        // nothing in the app starts the coupon screen; it is opened as its own intent says
        Walk.logInNewUser();
        Intent intent = CouponActivity.newIntent(RuntimeEnvironment.getApplication());
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
        assertTrue(Walk.shows(coupons, "我的优惠券"));
        assertTrue(Walk.shows(coupons, "你没有优惠券"));
    }

    @Test
    public void tasksAndPropsOpenTheirDetail() {
        // nothing in the app starts the task centre either
        Walk.logInNewUser();
        UserTaskAndPropActivity tasks = Robolectric.buildActivity(UserTaskAndPropActivity.class).setup().get();
        assertTrue(Walk.shows(tasks, "任务中心"));
        Walk.click(tasks, R.id.ll_follow);
        UserTaskDetailActivity detail = Walk.follow(tasks, UserTaskDetailActivity.class);
        assertTrue(Walk.shows(detail, "明细"));
    }
}
