/*
 * Covers points and their uses in 我的: exchanging goods, the points detail, buying points packages,
 * pinning a co-dub, portrait pendants, and the coupon and task screens. Spending tests log in as
 * the seeded account 13900005101, which holds points. They read the balance first and expect it to
 * drop by the cost: 60 for a good, 10 for pinning. Tests that need an empty balance use a new user
 * through Walk, whose balance is 0 and whose spending is refused. Buying points always ends in the
 * order-failure toast, also after a network failure.
 */
package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.personalCenter.activity.CouponActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.IntegralDetailActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyDubListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPendantExchangeRecordActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPortraitPendantActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.PortraitPendantShopActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserTaskAndPropActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserTaskDetailActivity;
import com.melnelix.peiyinkuang.show.ShowScreens;
import com.melnelix.peiyinkuang.utils.SPUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 我的: points and their detail, portrait pendants, coupons, tasks and props. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * Runs once before any test of the class, so every test here shares what AppHost.start sets
     * up.
     */
    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Test
    public void aGoodIsExchangedForPointsAndTheDetailListsTheSpending() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_integral);
        MyIntegralActivity points = Walk.follow(index, MyIntegralActivity.class);
        assertTrue(Walk.shows(points, "Sample stealth card"));
        // The balance is read as a number before spending, so the expected new balance can be
        // worked out from it.
        int before = Integer.parseInt(((TextView) points.findViewById(R.id.tv_integral_count)).getText().toString());
        // The first row of the goods list is the good being exchanged.
        Walk.clickRow(points.findViewById(R.id.rcv_content), 0);
        Walk.confirmDialog();
        assertTrue(Walk.toast("兑换成功"));
        // The new balance must appear as a whole quoted text: a balance of 500 must become "440".
        assertTrue(Walk.shows(points, "\"" + (before - 60) + "\""));
        Walk.click(points, R.id.tv_todo);
        IntegralDetailActivity detail = Walk.follow(points, IntegralDetailActivity.class);
        // The detail opens on income, where "+500" appears. Switching to "积分支出" must list the good
        // with "-60".
        assertTrue(Walk.shows(detail, "\"+500\""));
        Walk.tapText(detail, "积分支出");
        assertTrue(Walk.shows(detail, "Sample stealth card"));
        assertTrue(Walk.shows(detail, "\"-60\""));
    }

    @Test
    public void aNewAccountHasNoPointsToSpend() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_integral);
        MyIntegralActivity points = Walk.follow(index, MyIntegralActivity.class);
        assertTrue(Walk.shows(points, "Sample pin card"));
        // A new user tries the second good; the refusal leaves the balance at "0".
        Walk.clickRow(points.findViewById(R.id.rcv_content), 1);
        Walk.confirmDialog();
        assertTrue(Walk.toast("积分不足"));
        assertTrue(Walk.shows(points, "#tv_integral_count \"0\""));
    }

    /** A new user's points screen with its buy popup (购买积分) open. */
    private static MyIntegralActivity buyPopupOpen() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.ll_integral);
        MyIntegralActivity points = Walk.follow(index, MyIntegralActivity.class);
        // The buy button shows only once the screen has loaded, so the click waits for it.
        assertTrue(AppHost.waitFor(() -> points.findViewById(R.id.tv_buy_integral).isShown(), 5000));
        Walk.click(points, R.id.tv_buy_integral);
        // "600" appearing in the popup shows its packages have loaded.
        assertTrue(Walk.popupShows("600"));
        return points;
    }

    @Test
    public void pointsPackagesAreListedAndBuyingOneStaysUnpaid() {
        MyIntegralActivity points = buyPopupOpen();
        // The most recent popup window is the buy popup just opened.
        View buy = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // the second package's box (its words sit beside it in item_integral_sell_list)
        Taps.press(((GridView) buy.findViewById(R.id.gv_sell)).getChildAt(1).findViewById(R.id.ll_ll_integral));
        // Picking the second package must set the total to 5.0.
        assertTrue(Walk.popupShows("确认支付：¥5.0元"));
        ((CheckBox) buy.findViewById(R.id.cb_agreement)).setChecked(true);
        Taps.press(buy.findViewById(R.id.tv_pay));
        assertTrue(Walk.toast("获取订单失败！请重试！"));
        // A failed order leaves the balance at 0.
        assertTrue(Walk.shows(points, "#tv_integral_count \"0\""));
    }

    @Test
    public void buyingPointsCanBeTriedAgainAfterTheNetworkFails() throws Exception {
        buyPopupOpen();
        View buy = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((CheckBox) buy.findViewById(R.id.cb_agreement)).setChecked(true);
        // try-with-resources: the app is offline only inside the block, and closing the handle
        // brings the network back.
        try (AutoCloseable down = AppHost.offline()) {
            Taps.press(buy.findViewById(R.id.tv_pay));
            // Losing the network gives its own toast, distinct from the order-failure toast.
            assertTrue(Walk.toast("网络异常，请检查网络后重试"));
        }
        // the pay button takes a second tap, which now reaches the server
        assertTrue(buy.findViewById(R.id.tv_pay).isEnabled());
        Taps.press(buy.findViewById(R.id.tv_pay));
        // Back online, the same tap now gets the server's order-failure answer.
        assertTrue(Walk.toast("获取订单失败！请重试！"));
    }

    @Test
    public void pinningACoDubSpendsPoints() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        IndexActivity index = Walk.personalCentre();
        TextView balance = Walk.inCentre(index, R.id.tv_integral_count);
        // The balance is polled until it is a positive whole number. The pattern rules out "0" and
        // an empty text, so the read below never parses an unloaded value.
        assertTrue(AppHost.waitFor(() -> balance.getText().toString().matches("[1-9][0-9]*"), 5000));
        int before = Integer.parseInt(balance.getText().toString());
        Taps.press(Walk.inCentre(index, R.id.item_dub_together));
        MyDubListActivity coDubs = Walk.follow(index, MyDubListActivity.class);
        // A co-dub offering "刷新" is one that can still be pinned.
        assertTrue(Walk.shows(coDubs, "\"刷新\""));
        Taps.press(ShowScreens.view(coDubs, R.id.tv_refresh));
        Walk.confirmDialog();
        assertTrue(Walk.toast("置顶成功，消耗10积分"));
        // Once pinned, the "刷新" offer disappears from the list.
        assertTrue(AppHost.waitFor(() -> !AppHost.screen(coDubs).contains("\"刷新\""), 5000));
        // The centre is opened again so it reloads the balance, which must be 10 lower: 500
        // becomes "490".
        IndexActivity again = Walk.personalCentre();
        assertTrue(AppHost.waitFor(() -> String.valueOf(before - 10).contentEquals(
                Walk.<TextView>inCentre(again, R.id.tv_integral_count).getText()), 5000));
    }

    @Test
    public void aPendantIsExchangedForPointsWornAndRecorded() {
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13900005101", "sample-e-5101");
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.tv_portrait_pendant);
        PortraitPendantShopActivity shop = Walk.follow(index, PortraitPendantShopActivity.class);
        // The shop lists pendants with their prices in points.
        assertTrue(Walk.shows(shop, "80积分"));
        Walk.tapText(shop, "Sample ring");
        Walk.click(shop, R.id.tv_to_buy);
        assertTrue(Walk.popupShows("兑换挂件：Sample ring"));
        Taps.press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_exchange));
        // The success dialog is polled because it appears only after the server answers.
        assertTrue(AppHost.waitFor(() -> Taps.dialogText().contains("恭喜您，头像挂件兑换成功!"), 5000));
        Walk.confirmDialog();
        // Confirming the dialog leads to the user's own pendants.
        MyPortraitPendantActivity mine = Walk.follow(shop, MyPortraitPendantActivity.class);
        // An owned pendant shows the days until it expires.
        assertTrue(Walk.shows(mine, "天后过期"));
        Walk.tapText(mine, "Sample ring");
        Walk.click(mine, R.id.tv_save_pendant);
        Walk.confirmDialog();
        assertTrue(Walk.toast("保存成功!"));
        // Saving stores the pendant's image path in the userInfo preferences under faceSurround.
        assertEquals("/Image/pendant/sample_ring.png", SPUtils.getInstance("userInfo").getString("faceSurround"));

        // The record list must show the pendant as exchanged for the user's own use, "自用".
        Walk.click(mine, R.id.tv_todo);
        MyPendantExchangeRecordActivity records = Walk.follow(mine, MyPendantExchangeRecordActivity.class);
        assertTrue(Walk.shows(records, "Sample ring"));
        assertTrue(Walk.shows(records, "自用"));
    }

    @Test
    public void aPendantIsNotExchangedWithoutThePoints() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.tv_portrait_pendant);
        PortraitPendantShopActivity shop = Walk.follow(index, PortraitPendantShopActivity.class);
        assertTrue(Walk.shows(shop, "Sample crown"));
        Walk.tapText(shop, "Sample crown");
        Walk.click(shop, R.id.tv_to_buy);
        // A new user's popup shows a balance of 0 points.
        assertTrue(Walk.popupShows("0积分"));
        Taps.press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_exchange));
        // The refusal names the current balance of 0.
        assertTrue(AppHost.waitFor(() -> Taps.dialogText().contains("您当前的积分余额：0，无法购买。"), 5000));
    }

    @Test
    public void couponsShowThatThereAreNone() {
        // nothing in the app starts the coupon screen; it is opened as its own intent says
        Walk.logInNewUser();
        // The screen is built from the intent that CouponActivity.newIntent gives.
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
        // Tapping the follow task opens its detail screen.
        Walk.click(tasks, R.id.ll_follow);
        UserTaskDetailActivity detail = Walk.follow(tasks, UserTaskDetailActivity.class);
        assertTrue(Walk.shows(detail, "明细"));
    }
}
