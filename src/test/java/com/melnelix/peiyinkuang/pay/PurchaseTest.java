/*
 * Covers buying the VIP bundle and a single course. Most tests first register a fresh account on
 * BackendServer and log in. They then walk from the home screen to an offer, check its prices and
 * discounts, and follow the buy button into the WXPayEntryActivity checkout. Order requests by
 * WeChat and by Alipay end in the "获取订单失败" toast. The checkout stays usable and PaySuccessActivity
 * is never started. The logged-out case stops at a login toast before any checkout opens.
 */
package com.melnelix.peiyinkuang.pay;

import static com.melnelix.peiyinkuang.Taps.follow;
import static com.melnelix.peiyinkuang.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.elective.activity.CourseIntroduceActivity;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.pay.activity.PaySuccessActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The VIP / course bundle and single course purchase screens: the offer, the checkout, and WeChat and Alipay answering unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void begin() {
        Taps.begin();
    }

    /**
     * The number is "137" followed by the last eight digits of nanoTime, zero-padded: nanoTime
     * 1234567890123 gives "13767890123". Each call thus makes a new account, so no test inherits
     * another's purchases.
     */
    private static void logIn() {
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        BackendServer.addAccount(phone, "secret12");
        Taps.logIn(phone, "secret12");
    }

    /**
     * Goes from the home screen to the personal centre, then to the become-VIP entry. It waits up
     * to 15 s for the buy button's text to begin with "确认支付", the sign that the plans have loaded.
     * It needs no login, so the logged-out test uses it too.
     */
    private static CourseVipDetailActivity offerFromTheStart() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        tap(index, R.id.ll_be_vip);
        CourseVipDetailActivity offer = follow(CourseVipDetailActivity.class);
        TextView buy = offer.findViewById(R.id.tv_to_buy);
        assertTrue(AppHost.waitFor(() -> buy.getText().toString().startsWith("确认支付"), 15000));
        return offer;
    }

    @Test
    public void bundleOfferShowsItsPlansAndOpensTheCheckoutOfTheChosenOne() {
        logIn();
        CourseVipDetailActivity offer = offerFromTheStart();
        String screen = AppHost.screen(offer);
        // The screen dump puts each view's text in quotes, so a quoted match means a whole text,
        // not a fragment of one.
        assertTrue(screen, screen.contains("\"/1年套餐\"") && screen.contains("\"/2年套餐\""));
        // 68 of 98 is 6.9折, cut down and not rounded
        assertTrue(screen, screen.contains("\"6.9折\""));
        // The first plan is preselected at 68.0; tapping the second plan must switch the total to
        // 118.0.
        assertEquals("确认支付：¥68.0元", ((TextView) offer.findViewById(R.id.tv_to_buy)).getText().toString());
        tap(offer, R.id.ll_ll_vip_2);
        assertEquals("确认支付：¥118.0元", ((TextView) offer.findViewById(R.id.tv_to_buy)).getText().toString());
        tap(offer, R.id.tv_to_buy);

        // the checkout of the chosen plan
        WXPayEntryActivity checkout = follow(WXPayEntryActivity.class);
        // The checkout gets the chosen plan through the logId extra; "1-24" ties it to the second
        // plan that was tapped.
        assertEquals("1-24", checkout.getIntent().getStringExtra("logId"));
        TextView price = checkout.findViewById(R.id.tv_price);
        // The checkout loads its price after it opens, so it is polled rather than read at once.
        assertTrue(AppHost.waitFor(() -> "¥118.0".contentEquals(price.getText()), 15000));
        assertTrue(AppHost.screen(checkout).contains("\"Sample course: greetings\""));
    }

    @Test
    public void checkoutByWeChatAndByAlipayEndsUnpaid() {
        logIn();
        tap(offerFromTheStart(), R.id.tv_to_buy);
        WXPayEntryActivity checkout = follow(WXPayEntryActivity.class);
        TextView pay = checkout.findViewById(R.id.tv_pay_btn);
        TextView price = checkout.findViewById(R.id.tv_price);
        assertTrue(AppHost.waitFor(() -> "¥68.0".contentEquals(price.getText()), 15000));
        // WeChat is the preselected way; the order is not paid, and the button can be tapped again
        assertTrue(checkout.findViewById(R.id.ll_wechat_pay).isSelected());
        tap(checkout, R.id.tv_pay_btn);
        // The toast is polled because the order reply arrives after the tap returns.
        assertTrue(AppHost.waitFor(() -> "获取订单失败！请重试！".equals(Taps.toast()), 15000));
        assertTrue(pay.isEnabled());

        // The first failure toast is cleared, so the second wait can pass only on a new toast from
        // the Alipay attempt.
        ShadowToast.reset();
        tap(checkout, R.id.ll_ali_pay);
        // Choosing Alipay must also clear WeChat, since only one way of paying is selected at a
        // time.
        assertTrue(checkout.findViewById(R.id.ll_ali_pay).isSelected());
        assertFalse(checkout.findViewById(R.id.ll_wechat_pay).isSelected());
        tap(checkout, R.id.tv_pay_btn);
        assertTrue(AppHost.waitFor(() -> "获取订单失败！请重试！".equals(Taps.toast()), 15000));
        assertTrue(pay.isEnabled());
        // Neither failed attempt may open the success screen.
        assertFalse(Taps.hasStarted(PaySuccessActivity.class));
    }

    @Test
    public void aCourseBoughtAloneShowsItsYearlyPriceAndEndsUnpaid() {
        logIn();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.fl_course);
        RecyclerView courses = index.findViewById(R.id.coursePullToRefresh);
        // the list scrolled row by row until the course shows, as a user scrolls
        assertTrue(AppHost.waitFor(() -> MediaSteps.scrolledTo(courses, courses, "Sample course: at the shop"), 10000));
        MediaSteps.tap(MediaSteps.findText(courses, "Sample course: at the shop"));
        CourseIntroduceActivity intro = follow(CourseIntroduceActivity.class);
        TextView coursePrice = intro.findViewById(R.id.tv_price);
        // The course page shows the price as "¥ 9.9", with a space, while the checkout button
        // reads "确认支付：¥9.9元".
        assertTrue(AppHost.waitFor(() -> "¥ 9.9".contentEquals(coursePrice.getText()), 10000));
        tap(intro, R.id.tv_buy_course);

        WXPayEntryActivity checkout = follow(WXPayEntryActivity.class);
        TextView buy = checkout.findViewById(R.id.tv_to_buy);
        assertTrue(AppHost.waitFor(() -> "确认支付：¥9.9元".contentEquals(buy.getText()), 10000));
        // 9.9 of 19.9 is 4.97, cut down to 4.9折
        assertTrue(AppHost.screen(checkout).contains("\"4.9折\""));
        tap(checkout, R.id.ll_ali_pay);
        tap(checkout, R.id.tv_to_buy);
        assertTrue(AppHost.waitFor(() -> "获取订单失败！请重试！".equals(Taps.toast()), 10000));
        // A failed order leaves the checkout open for another try.
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void buyingLoggedOutAsksForTheLoginFirst() {
        CourseVipDetailActivity offer = offerFromTheStart();
        tap(offer, R.id.tv_to_buy);
        // The toast is read straight after the tap, with no wait: the missing login is found
        // before any request goes out.
        assertEquals("请先登录!", Taps.toast());
        assertFalse(Taps.hasStarted(WXPayEntryActivity.class));
    }
}
