package com.melnelix.peiyinkuang.pay;

import static com.melnelix.peiyinkuang.Taps.follow;
import static com.melnelix.peiyinkuang.Taps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The VIP / course bundle purchase screens: the offer, the checkout, and WeChat and Alipay answering unpaid. */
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

    private static void logIn() {
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        BackendServer.addAccount(phone, "secret12");
        Taps.logIn(phone, "secret12");
    }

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
        assertTrue(screen, screen.contains("\"/1年套餐\"") && screen.contains("\"/2年套餐\""));
        // 68 of 98 is 6.9折, cut down and not rounded
        assertTrue(screen, screen.contains("\"6.9折\""));
        assertEquals("确认支付：¥68.0元", ((TextView) offer.findViewById(R.id.tv_to_buy)).getText().toString());
        tap(offer, R.id.ll_ll_vip_2);
        assertEquals("确认支付：¥118.0元", ((TextView) offer.findViewById(R.id.tv_to_buy)).getText().toString());
        tap(offer, R.id.tv_to_buy);

        // the checkout of the chosen plan (WXPayEntryActivity cannot be brought up here: the WeChat SDK's
        // classes fail bytecode verification under Robolectric's instrumentation)
        android.content.Intent checkout = Taps.nextStarted(WXPayEntryActivity.class);
        assertEquals("1", checkout.getStringExtra("courseId"));
        assertEquals("1-24", checkout.getStringExtra("logId"));
        assertTrue(checkout.getBooleanExtra("combinationCourse", false));
    }

    @Test
    public void buyingLoggedOutAsksForTheLoginFirst() {
        CourseVipDetailActivity offer = offerFromTheStart();
        tap(offer, R.id.tv_to_buy);
        assertEquals("请先登录!", Taps.toast());
        assertFalse(Taps.hasStarted(WXPayEntryActivity.class));
    }
}
