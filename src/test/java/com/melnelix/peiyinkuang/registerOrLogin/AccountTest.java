package com.melnelix.peiyinkuang.registerOrLogin;

import static com.melnelix.peiyinkuang.Taps.agree;
import static com.melnelix.peiyinkuang.Taps.follow;
import static com.melnelix.peiyinkuang.Taps.hasStarted;
import static com.melnelix.peiyinkuang.Taps.tap;
import static com.melnelix.peiyinkuang.Taps.tapAgain;
import static com.melnelix.peiyinkuang.Taps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.ForgetPasswordActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.ForgetPasswordEmailCheckActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.ForgetPasswordModifyActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.ForgetPasswordPhoneCheckActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.LoginActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.RegisterActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.utils.LoginUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The account jobs, each from the start: register, log in, forgotten password by phone and by e-mail, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Seeded from the clock and kept below 100000, so each run starts its numbers somewhere new;
     * incrementAndGet then hands every call in the run a distinct value, shared by phone numbers,
     * e-mail addresses and platform user names.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000));

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Before
    public void begin() {
        Taps.begin();
    }

    private static String newPhone() {
        // "139" plus the counter zero-padded to eight digits gives an 11-digit number, e.g.
        // counter 4217 gives 13900004217.
        return String.format("139%08d", PHONES.incrementAndGet());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean loggedIn() {
        // Being logged in is judged only by a non-empty stored user token, so after LoginUtil.out
        // or a refused login this must be false.
        return !TextUtils.isEmpty(SettingUtil.getUserToken());
    }

    /** The start of a logged-out user: the "我的" tab's login popup. */
    private static void loginPopupFromTheStart() {
        // A new IndexActivity each time, since the login popup is opened from it.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Taps.loginPopup(index);
    }

    private static RegisterActivity registerFromTheStart() {
        loginPopupFromTheStart();
        // Registration is reached from the popup's register link, not built directly, so the
        // screen gets the extras the app gives it.
        Taps.tapInPopup(R.id.tv_register);
        RegisterActivity register = follow(RegisterActivity.class);
        ImageView captcha = register.findViewById(R.id.iv_get_graph_code);
        assertTrue(AppHost.waitFor(() -> captcha.getDrawable() instanceof BitmapDrawable, 15000));
        return register;
    }

    /** The login screen: from the registration screen's "登录". */
    private static LoginActivity loginFromTheStart() {
        // The login screen is reached through registration's "登录" link, so each login test first
        // waits for a captcha too.
        RegisterActivity register = registerFromTheStart();
        tap(register, R.id.tv_login);
        return follow(LoginActivity.class);
    }

    private static ForgetPasswordActivity forgetFromTheStart() {
        loginPopupFromTheStart();
        Taps.tapInPopup(R.id.tv_forget_password);
        return follow(ForgetPasswordActivity.class);
    }

    /**
     * Empty strings are typed as given, which the empty-field test relies on; the agreement box is
     * ticked on every call before submitting.
     */
    private static void logIn(LoginActivity login, String name, String password) {
        type(login, R.id.edName, name);
        type(login, R.id.edPass, password);
        agree(login, R.id.cb_user_agreement);
        tapAgain(login, R.id.btn_submit);
    }

    @Test
    public void registersANewAccountAndLogsInWithIt() {
        String phone = newPhone();
        RegisterActivity register = registerFromTheStart();
        type(register, R.id.edName, phone);
        type(register, R.id.ed_graph_code, BackendServer.lastCaptcha());
        // The SMS button is found by its label rather than by id.
        MediaSteps.tapText(register, "获取验证码");
        assertTrue(AppHost.waitFor(() -> BackendServer.smsCode(phone) != null, 15000));
        type(register, R.id.ed_code, BackendServer.smsCode(phone));
        type(register, R.id.edPass, "secret12");
        agree(register, R.id.cb_user_agreement);
        tapAgain(register, R.id.btn_submit);

        // registered and logged in at once, then home
        assertTrue(AppHost.waitFor(AccountTest::loggedIn, 15000));
        assertEquals(phone, SettingUtil.getUserInfo(app()).getPhone());
        Taps.assertStarted(IndexActivity.class);

        // the session ends; the new account logs in on the login screen
        LoginUtil.out();
        assertFalse(loggedIn());
        // Clears the started-activity record so the next assertStarted checks the second login,
        // not the registration's.
        Taps.clearStarted();
        LoginActivity login = loginFromTheStart();
        logIn(login, phone, "secret12");
        assertTrue(AppHost.waitFor(AccountTest::loggedIn, 15000));
        assertEquals(phone, SettingUtil.getUserInfo(app()).getPhone());
        Taps.assertStarted(IndexActivity.class);
        // A successful login finishes the login screen; the wrong-password test asserts the
        // opposite.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginNamesAnEmptyFieldAndAWrongPassword() {
        String phone = newPhone();
        BackendServer.addAccount(phone, "secret12");
        LoginActivity login = loginFromTheStart();

        // An empty field is refused with a dialog, checked at once without waiting for the
        // backend; it must be dismissed with 我知道了 before the next attempt.
        logIn(login, "", "secret12");
        assertTrue(Taps.dialogText(), Taps.dialogText().contains("用户名不能为空"));
        Taps.tapInDialog("我知道了");
        logIn(login, phone, "");
        assertTrue(Taps.dialogText(), Taps.dialogText().contains("密码不能为空"));
        Taps.tapInDialog("我知道了");

        logIn(login, phone, "wrong123");
        assertTrue(AppHost.waitFor(() -> "用户名或密码错误".equals(Taps.toast()), 15000));
        assertFalse(loggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registrationWithAWrongSmsCodeKeepsTheUserOut() {
        String phone = newPhone();
        RegisterActivity register = registerFromTheStart();
        type(register, R.id.edName, phone);
        type(register, R.id.ed_graph_code, BackendServer.lastCaptcha());
        MediaSteps.tapText(register, "获取验证码");
        assertTrue(AppHost.waitFor(() -> BackendServer.smsCode(phone) != null, 15000));
        // Any code other than the real one will do: "1111" if the real code is "0000", otherwise
        // "0000".
        String wrong = BackendServer.smsCode(phone).equals("0000") ? "1111" : "0000";
        type(register, R.id.ed_code, wrong);
        type(register, R.id.edPass, "secret12");
        agree(register, R.id.cb_user_agreement);
        tapAgain(register, R.id.btn_submit);

        // showedToast looks at every toast shown, not just the latest, so a later toast can't hide
        // this one.
        assertTrue(AppHost.waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast("验证码错误"), 15000));
        assertFalse(loggedIn());
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetByPhone() {
        String phone = newPhone();
        BackendServer.addAccount(phone, "secret12");
        ForgetPasswordActivity forget = forgetFromTheStart();
        type(forget, R.id.et_iden, phone);
        tapAgain(forget, R.id.btn_submit);
        // A phone-number identifier leads to the phone check; the e-mail test shows an address
        // leads to the mail check instead.
        assertTrue(AppHost.waitFor(() -> hasStarted(ForgetPasswordPhoneCheckActivity.class), 15000));
        ForgetPasswordPhoneCheckActivity check = follow(ForgetPasswordPhoneCheckActivity.class);
        MediaSteps.tapText(check, "获取验证码");
        assertTrue(AppHost.waitFor(() -> BackendServer.smsCode(phone) != null, 15000));
        type(check, R.id.ed_code, BackendServer.smsCode(phone));
        tapAgain(check, R.id.btn_submit);
        assertTrue(AppHost.waitFor(() -> hasStarted(ForgetPasswordModifyActivity.class), 15000));
        ForgetPasswordModifyActivity modify = follow(ForgetPasswordModifyActivity.class);
        type(modify, R.id.edPass, "newpass34");
        tapAgain(modify, R.id.btn_submit);
        assertTrue(AppHost.waitFor(() -> hasStarted(LoginActivity.class), 15000));
        // Read right after the login screen starts, so this is the toast of the reset itself.
        assertEquals("修改成功，请重新登录", Taps.toast());

        // the new password opens the account, the old one no longer does
        LoginActivity again = follow(LoginActivity.class);
        // The old password is refused with the same toast as any wrong password.
        logIn(again, phone, "secret12");
        assertTrue(AppHost.waitFor(() -> "用户名或密码错误".equals(Taps.toast()), 15000));
        logIn(again, phone, "newpass34");
        assertTrue(AppHost.waitFor(AccountTest::loggedIn, 15000));
    }

    @Test
    public void forgottenPasswordByEmailSendsTheMail() {
        // Built from the shared counter, so the address is unique within the run like the phones.
        String email = "reader" + PHONES.incrementAndGet() + "@mail.example";
        BackendServer.addAccount(email, "secret12");
        ForgetPasswordActivity forget = forgetFromTheStart();
        type(forget, R.id.et_iden, email);
        tapAgain(forget, R.id.btn_submit);
        assertTrue(AppHost.waitFor(() -> hasStarted(ForgetPasswordEmailCheckActivity.class), 15000));
        ForgetPasswordEmailCheckActivity mail = follow(ForgetPasswordEmailCheckActivity.class);
        // The screen's text is the failure message, to show what was there instead.
        assertTrue(AppHost.screen(mail), AppHost.screen(mail).contains("您正在通过邮箱" + email + "找回密码"));
        tapAgain(mail, R.id.btn_submit);
        assertTrue(AppHost.waitFor(() -> "邮件已发送到您的邮箱".equals(Taps.toast()), 15000));
        // Once the mail is sent the app returns to the home screen.
        Taps.assertStarted(IndexActivity.class);
    }

    @Test
    public void forgottenPasswordRefusesAnUnknownAccountAndAShortCode() {
        ForgetPasswordActivity forget = forgetFromTheStart();
        type(forget, R.id.et_iden, newPhone());
        tapAgain(forget, R.id.btn_submit);
        assertTrue(AppHost.waitFor(() -> "该账号不存在".equals(Taps.toast()), 15000));
        assertFalse(hasStarted(ForgetPasswordPhoneCheckActivity.class));

        String phone = newPhone();
        BackendServer.addAccount(phone, "secret12");
        type(forget, R.id.et_iden, phone);
        tapAgain(forget, R.id.btn_submit);
        assertTrue(AppHost.waitFor(() -> hasStarted(ForgetPasswordPhoneCheckActivity.class), 15000));
        ForgetPasswordPhoneCheckActivity check = follow(ForgetPasswordPhoneCheckActivity.class);
        // Three digits is too short; the check refuses it without a request, which is why the
        // toast is asserted at once rather than waited for.
        type(check, R.id.ed_code, "123");
        tapAgain(check, R.id.btn_submit);
        assertEquals("请输入正确的验证码", Taps.toast());
        assertFalse(hasStarted(ForgetPasswordModifyActivity.class));
    }

    @Test
    public void logsOutFromTheSettings() {
        String phone = newPhone();
        BackendServer.addAccount(phone, "secret12");
        // Logs in without going through the screens, since only logging out is under test.
        Taps.logIn(phone, "secret12");

        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        tap(index, R.id.fl_setting);
        SettingListActivity settings = follow(SettingListActivity.class);
        tap(settings, R.id.tv_exit_login);
        // "是" confirms the logout dialog; token, toast and finishing are then checked without
        // waiting.
        Taps.tapInDialog("是");
        assertFalse(loggedIn());
        assertEquals("已退出登录", Taps.toast());
        assertTrue(settings.isFinishing());
    }

    /** This device's user of a platform (its app signed in), as the ShareSDK stand-in keeps it. */
    private static void platformUser(String platform, String id, String name) {
        // Stored under "<platform>.id" and "<platform>.name" in the "ShareSDK" preferences; commit
        // writes synchronously, so the following tap already sees the user.
        app().getSharedPreferences("ShareSDK", Context.MODE_PRIVATE).edit()
                .putString(platform + ".id", id).putString(platform + ".name", name).commit();
    }

    @Test
    public void weChatSignInLogsTheDeviceUserInToTheSameAccountEachTime() {
        // A new name per run, so the first sign-in always meets a platform user the backend hasn't
        // seen.
        String name = "微信读者" + PHONES.incrementAndGet();
        platformUser("Wechat", "wx-" + name, name);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        tap(index, R.id.ll_personal_center);
        tap(index, R.id.iv_login_weixin);
        assertTrue(Taps.toast(), AppHost.waitFor(AccountTest::loggedIn, 15000));
        // Waits until the signed-in name appears on the personal-centre tab, with the screen text
        // as the failure message.
        assertTrue(AppHost.screen(index), AppHost.waitFor(() -> AppHost.screen(index).contains("\"" + name + "\""), 5000));
        // The login type is kept in its own preferences under "LOGIN_TYPE"; -1 would mean it was
        // never stored.
        assertEquals(LoginUtil.LOGIN_TYPE_WX, SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1));
        String userId = SettingUtil.getUserId();

        LoginUtil.out();
        tap(index, R.id.iv_login_weixin);
        assertTrue(AppHost.waitFor(AccountTest::loggedIn, 15000));
        // The same platform id signs in to the same account, so the user id matches the first
        // sign-in.
        assertEquals(userId, SettingUtil.getUserId());
    }

    @Test
    public void weiboSignInFromTheLoginPopupWaitsForTheAgreement() {
        String name = "微博读者" + PHONES.incrementAndGet();
        platformUser("SinaWeibo", "wb-" + name, name);
        loginPopupFromTheStart();
        // Tapped before the agreement is ticked: refused with a hint toast and no login.
        Taps.tapInPopup(R.id.iv_weibo);
        // the hint is a utilcode toast: its text is in its own view
        TextView hint = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("勾选同意《用户使用协议》和《隐私政策》才能进行登录!", hint.getText().toString());
        assertFalse(loggedIn());

        ((CheckBox) Taps.popup().getContentView().findViewById(R.id.cb_user_agreement)).setChecked(true);
        Taps.tapInPopup(R.id.iv_weibo);
        assertTrue(AppHost.waitFor(AccountTest::loggedIn, 15000));
        assertEquals(name, SettingUtil.getUserInfo(app()).getUserName());
        // A successful platform login closes the popup.
        assertFalse(Taps.popup().isShowing());
    }
}
