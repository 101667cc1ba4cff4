/*
 * Drives the settings screen reached from the personal centre through Robolectric, against the
 * backend that AppHost.start() brings up once for the class. Each test logs in, either as a fresh
 * user from Walk.logInNewUser (which returns that user's phone) or as a seed account, and usually
 * opens settings through openSettings. It then taps views by id, takes the activity each tap
 * started with Walk.follow, and asserts on shown text, toasts, switch states or stored user info.
 * Backend answers arrive asynchronously, so results are polled with AppHost.waitFor under a time
 * limit. To check what the backend kept, tests reopen settings or log in again instead of reading
 * the current screen.
 */
package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.personalCenter.activity.AboutOurActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.BlackListManagerActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.CommentSettingActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.ContactServiceActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.InteractiveBlackListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.ModifyPasswordActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.ModifyPhoneActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UnboundPhoneActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserCancelAccountActivity;
import com.melnelix.peiyinkuang.registerOrLogin.activity.LoginActivity;
import com.melnelix.peiyinkuang.stub.server.BackendServer;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 我的 → 设置 and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Each call goes back through the personal centre and yields another SettingListActivity,
     * which tests use to see what the backend reports after a change.
     */
    private static SettingListActivity openSettings() {
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.fl_setting);
        return Walk.follow(index, SettingListActivity.class);
    }

    @Test
    public void theTitleBarShownOnScrollingDownOpensTheSettings() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        // fl_setting_1 is the settings entry in the title bar; at the top of the page it is not
        // shown.
        View settings = Walk.inCentre(index, R.id.fl_setting_1);
        assertFalse(settings.isShown());
        // scrolled down past the head: the title bar with its own 设置 shows at the top
        ScrollView scroll = Walk.inCentre(index, R.id.scroll);
        // The scroll view's screen position and height are recorded before scrolling, to show
        // afterwards that the bar appearing did not push the page down or shrink it.
        int[] before = new int[2];
        scroll.getLocationOnScreen(before);
        int height = scroll.getHeight();
        // Scrolling by the full height of the content reaches past the head; ScrollView clamps the
        // offset to its largest scroll position.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        Walk.click(index, R.id.fl_setting_1);
        // the bar lies over the scroll: showing it neither moved nor shrank the page beneath
        int[] after = new int[2];
        scroll.getLocationOnScreen(after);
        // Only the vertical coordinate, index 1, matters for a bar laid over the top.
        assertEquals(before[1], after[1]);
        assertEquals(height, scroll.getHeight());
        // tapped where it showed, without scrolling back up (which hides the bar)
        assertTrue(settings.isShown());
        // The tap must have started SettingListActivity; the returned screen is not used further.
        Walk.follow(index, SettingListActivity.class);
    }

    @Test
    public void settingsShowTheBoundPhoneAndKeepStealthAccess() {
        // The returned phone is the number this new user is bound to, which the settings list
        // shows.
        String phone = Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        assertTrue(Walk.shows(settings, phone));
        assertTrue(AppHost.screen(settings).contains("换绑"));
        Switch stealth = settings.findViewById(R.id.sh_stealth_access);
        // A fresh user starts with stealth access off.
        assertFalse(stealth.isChecked());
        // the screen reads the switch from the backend first (the answer is kept on the device)
        assertTrue(AppHost.waitFor(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences(SettingUtil.getUserId(), 0).contains("isStealthAccess"), 5000));

        // The row is tapped rather than the switch, and it asks for confirmation first, which
        // confirmDialog accepts.
        Walk.click(settings, R.id.ll_stealth_access);
        Walk.confirmDialog();
        // The switch turns on only after the backend answers, so it is polled instead of read at
        // once.
        assertTrue(AppHost.waitFor(stealth::isChecked, 5000));

        // a new settings screen reads the switch back from the backend
        SettingListActivity again = openSettings();
        Switch stealthAgain = again.findViewById(R.id.sh_stealth_access);
        assertTrue(AppHost.waitFor(stealthAgain::isChecked, 5000));
    }

    @Test
    public void theInviteToCommentSwitchTurnsOverAndKeepsItsOwnState() {
        // a star (commentDubPermit "0") has the switch, on until turned over (only this test turns it)
        AppHost.logIn(RuntimeEnvironment.getApplication(), "13800000504", "sample-d-504");
        IndexActivity index = Walk.personalCentre();
        // The seed account's centre shows this entry, which marks it as one that has the switch.
        assertTrue(Walk.shows(index, "高手点评"));
        // nothing cached on this device: the switch shows on only once the backend's answer is in
        SPUtils.getInstance(SettingUtil.getUserId()).put("switchStatus", "");
        Walk.click(index, R.id.fl_setting);
        SettingListActivity settings = Walk.follow(index, SettingListActivity.class);
        Switch invite = settings.findViewById(R.id.sh_comment);
        assertTrue(AppHost.waitFor(() -> settings.findViewById(R.id.ll_comment).isShown() && invite.isChecked(), 5000));
        // The stealth switch state is recorded here and compared on the new screen, to show that
        // toggling the comment switch leaves it as it was.
        boolean hidden = ((Switch) settings.findViewById(R.id.sh_stealth_access)).isChecked();
        Walk.click(settings, R.id.ll_comment);
        // The row tap turns the switch off once the backend has answered.
        assertTrue(AppHost.waitFor(() -> !invite.isChecked(), 5000));

        // a new settings screen reads it back from the backend, not from what this device cached
        SPUtils.getInstance(SettingUtil.getUserId()).put("switchStatus", "0");
        SettingListActivity again = openSettings();
        Switch inviteAgain = again.findViewById(R.id.sh_comment);
        assertTrue(AppHost.waitFor(() -> again.findViewById(R.id.ll_comment).isShown() && !inviteAgain.isChecked(), 5000));
        // Stealth access is read back unchanged, so the two switches keep separate state.
        assertEquals(hidden, ((Switch) again.findViewById(R.id.sh_stealth_access)).isChecked());
    }

    @Test
    public void whoMayCommentIsChosenAndKept() {
        Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        // A fresh user's default is that everyone may comment.
        assertTrue(Walk.shows(settings, "所有人可评论"));
        Walk.click(settings, R.id.ll_comment_setting);
        CommentSettingActivity comment = Walk.follow(settings, CommentSettingActivity.class);
        // The third row, position 2, is the option that the reopened settings show as fans only.
        Walk.clickRow(comment.findViewById(R.id.rcv), 2);
        assertTrue(Walk.toast("设置成功"));

        // A newly opened settings screen shows the choice, so the backend kept it.
        assertTrue(Walk.shows(openSettings(), "仅我的粉丝可评论"));
    }

    @Test
    public void blackListsAboutAndContactServiceOpen() {
        Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        Walk.click(settings, R.id.ll_black_list);
        BlackListManagerActivity blackLists = Walk.follow(settings, BlackListManagerActivity.class);
        Walk.click(blackLists, R.id.ll_interactive_blacklist);
        InteractiveBlackListActivity interactive = Walk.follow(blackLists, InteractiveBlackListActivity.class);
        RecyclerView list = interactive.findViewById(R.id.rcv);
        // The adapter is set only once the list has loaded, so its item count is read after that;
        // a fresh user's blacklist is empty.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null, 5000));
        assertEquals(0, list.getAdapter().getItemCount());
        // Robolectric leaves earlier activities live after another is started, so the test can
        // keep tapping blackLists and later settings without going back.
        Walk.click(blackLists, R.id.ll_not_look_dynamic);
        // The second entry opens the same activity class as the first.
        Walk.follow(blackLists, InteractiveBlackListActivity.class);

        Walk.click(settings, R.id.ll_about_us);
        Walk.follow(settings, AboutOurActivity.class);
        Walk.click(settings, R.id.ll_contact_service);
        Walk.follow(settings, ContactServiceActivity.class);
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndThenLogsOut() {
        String phone = Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        Walk.click(settings, R.id.ll_password);
        ModifyPasswordActivity modify = Walk.follow(settings, ModifyPasswordActivity.class);
        ((EditText) modify.findViewById(R.id.ed_old_password)).setText("wrong-old");
        ((EditText) modify.findViewById(R.id.ed_new_password)).setText("newpass456");
        ((EditText) modify.findViewById(R.id.ed_confirm_password)).setText("newpass456");
        Walk.click(modify, R.id.tv_submit);
        // The wrong old password is refused with a toast, and the screen stays open.
        assertTrue(Walk.toast("原密码错误"));
        assertFalse(modify.isFinishing());

        AppHost.waitFor(() -> false, 2100); // the screen refuses a second tap within two seconds
        ((EditText) modify.findViewById(R.id.ed_old_password)).setText("secret123");
        Walk.click(modify, R.id.tv_submit);
        assertTrue(AppHost.waitFor(modify::isFinishing, 5000));
        // After the change the screen finishes and starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(modify).getNextStartedActivity().getComponent().getClassName());
        // The stored token is cleared; a null token and an empty one both pass.
        assertEquals("", SettingUtil.getUserToken() == null ? "" : SettingUtil.getUserToken());
        // Logging in with the new password checks that the backend took it.
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "newpass456");
    }

    @Test
    public void theBoundPhoneIsCheckedBeforeANewOneIsBound() {
        String phone = Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        Walk.click(settings, R.id.ll_phone);
        UnboundPhoneActivity unbound = Walk.follow(settings, UnboundPhoneActivity.class);
        ((EditText) unbound.findViewById(R.id.ed_phone)).setText("13000000000");
        Walk.click(unbound, R.id.tv_submit);
        assertTrue(Walk.toast("手机号码与绑定的不一致"));

        ((EditText) unbound.findViewById(R.id.ed_phone)).setText(phone);
        Walk.click(unbound, R.id.tv_submit);
        // Entering the bound number reveals the section for the new number.
        assertTrue(AppHost.waitFor(() -> unbound.findViewById(R.id.ll_bound).isShown(), 5000));
        // The new number keeps the last eight digits and swaps the first three, e.g. 13812345678
        // becomes 13712345678.
        String newPhone = "137" + phone.substring(3);
        ((EditText) unbound.findViewById(R.id.ed_bound_phone)).setText(newPhone);
        Walk.tapText(unbound, "获取短信");
        assertTrue(Walk.toast("验证码已发送到您的手机"));
        ((EditText) unbound.findViewById(R.id.ed_code)).setText(BackendServer.smsCode(newPhone));
        Walk.click(unbound, R.id.tv_bound_submit);
        assertTrue(AppHost.waitFor(unbound::isFinishing, 5000));
        // The stored user info now carries the new number.
        assertEquals(newPhone, SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getPhone());
    }

    @Test
    public void aWrongNewPhoneSendsNoCodeAndLeavesTheCodeButtonFree() {
        String phone = Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        Walk.click(settings, R.id.ll_phone);
        UnboundPhoneActivity unbound = Walk.follow(settings, UnboundPhoneActivity.class);
        ((EditText) unbound.findViewById(R.id.ed_phone)).setText(phone);
        Walk.click(unbound, R.id.tv_submit);
        assertTrue(AppHost.waitFor(() -> unbound.findViewById(R.id.ll_bound).isShown(), 5000));
        ((EditText) unbound.findViewById(R.id.ed_bound_phone)).setText("137");
        Walk.tapText(unbound, "获取短信");
        assertTrue(Walk.toast("请输入正确的手机号码"));
        // The refused number leaves the code button enabled, so the next tap below sends a code.
        assertTrue(unbound.findViewById(R.id.tv_get_code).isEnabled());

        ((EditText) unbound.findViewById(R.id.ed_bound_phone)).setText("137" + phone.substring(3));
        Walk.tapText(unbound, "获取短信");
        assertTrue(Walk.toast("验证码已发送到您的手机"));
    }

    @Test
    public void anAccountWithoutAPhoneBindsOneWithTheCodeSentToIt() {
        // The nanoTime remainder gives each run its own address; an account made by email has no
        // phone, so the phone row opens the binding screen instead of the rebinding one.
        String email = "mail" + System.nanoTime() % 100000000 + "@example.com";
        AppHost.logIn(RuntimeEnvironment.getApplication(), email, "secret123");
        SettingListActivity settings = openSettings();
        Walk.click(settings, R.id.ll_phone);
        ModifyPhoneActivity bind = Walk.follow(settings, ModifyPhoneActivity.class);
        // %08d pads the remainder to eight digits, so the number always has eleven, e.g. a
        // remainder of 4521 gives 13600004521.
        String phone = "136" + String.format("%08d", System.nanoTime() % 100000000);
        ((EditText) bind.findViewById(R.id.ed_phone)).setText(phone);
        Walk.tapText(bind, "获取短信");
        assertTrue(Walk.toast("验证码已发送到您的手机"));
        String code = BackendServer.smsCode(phone);
        ((EditText) bind.findViewById(R.id.ed_code)).setText(code.equals("1111") ? "2222" : "1111");
        ((EditText) bind.findViewById(R.id.ed_password)).setText("newpass789");
        Walk.click(bind, R.id.tv_submit);
        assertTrue(Walk.toast("验证码错误"));

        ((EditText) bind.findViewById(R.id.ed_code)).setText(code);
        Walk.click(bind, R.id.tv_submit);
        assertTrue(AppHost.waitFor(bind::isFinishing, 5000));
        assertEquals(phone, SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getPhone());
        // Logging in by the new phone with the password set during binding checks both were kept.
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "newpass789");
    }

    @Test
    public void closingTheAccountAsksForThePasswordAndCanBeRevoked() {
        Walk.logInNewUser();
        SettingListActivity settings = openSettings();
        Walk.click(settings, R.id.ll_logout_account);
        // The settings row asks for confirmation before the account closing screen starts.
        Walk.confirmDialog();
        UserCancelAccountActivity cancel = Walk.follow(settings, UserCancelAccountActivity.class);
        Walk.click(cancel, R.id.tv_submit);
        assertTrue(Walk.toast("请输入密码"));

        // Waits past the two-second guard against a second tap, as in the password test.
        AppHost.waitFor(() -> false, 2100);
        ((EditText) cancel.findViewById(R.id.edt_password)).setText("secret123");
        Walk.click(cancel, R.id.tv_submit);
        // Submitting with the password asks for a second confirmation before the request is sent.
        Walk.confirmDialog();
        assertTrue(AppHost.waitFor(cancel::isFinishing, 5000));

        // the backend now holds the request: the settings open the revoke screen with its log id
        Walk.click(settings, R.id.ll_logout_account);
        // The revoke screen starts only after the backend has answered, so the test waits for a
        // started activity before following it.
        AppHost.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 5000);
        UserCancelAccountActivity revoke = Walk.follow(settings, UserCancelAccountActivity.class);
        Walk.click(revoke, R.id.tv_submit_revoke);
        Walk.confirmDialog();
        assertTrue(Walk.toast("已成功撤销账号注销申请!"));
    }
}
