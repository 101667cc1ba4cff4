/*
 * Tests the user information centre opened from settings, and related personal-centre views:
 * renaming, choosing timbres, uploading and resetting the avatar and background, and saving the
 * big head picture. Screens are opened through openInformationCentre or the personal centre. Input
 * goes in through views, or through results the test hands back, namely a picked picture and
 * granted permissions. Tests wait for the toast that ends each asynchronous step. What was kept is
 * checked by logging in again or reading SettingUtil's user info, and uploaded files by looking
 * under the directory in the app.upload.dir system property.
 */
package com.melnelix.peiyinkuang.personalCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.EditText;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.Taps;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.personalCenter.activity.ModifyUserNameActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.SettingListActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.UserInformationCenterActivity;
import com.melnelix.peiyinkuang.show.activity.OtherPeopleHomePageActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.SettingUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** 我的 → 设置 → 编辑资料: the user information centre and its name editor. */
@RunWith(RobolectricTestRunner.class)
public class UserInformationTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    /**
     * Goes from the personal centre to settings and then to the edit-profile row, returning the
     * information centre it started.
     */
    private static UserInformationCenterActivity openInformationCentre() {
        IndexActivity index = Walk.personalCentre();
        Walk.click(index, R.id.fl_setting);
        SettingListActivity settings = Walk.follow(index, SettingListActivity.class);
        Walk.click(settings, R.id.ll_modify_user);
        return Walk.follow(settings, UserInformationCenterActivity.class);
    }

    @Test
    public void informationCentreShowsTheUserAndANewNameIsKeptByTheBackend() {
        String phone = Walk.logInNewUser();
        UserInformationCenterActivity centre = openInformationCentre();
        // The screen dump is the failure message, so a failed check shows what the screen held.
        assertTrue(AppHost.screen(centre), Walk.shows(centre, phone));

        Walk.click(centre, R.id.ll_username);
        ModifyUserNameActivity editor = Walk.follow(centre, ModifyUserNameActivity.class);
        ((EditText) editor.findViewById(R.id.ed_username)).setText("配音新名字");
        Walk.click(editor, R.id.tv_submit);

        assertTrue(AppHost.waitFor(editor::isFinishing, 5000));
        // The success toast shows that the rename screen closed after the backend accepted the
        // name.
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
        // logging in again brings the name the backend kept
        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "secret123");
        assertEquals("配音新名字", SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getUserName());
    }

    @Test
    public void timbresChosenOnTheHomePageAreKept() {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        Walk.chooseTimbres(index, "Sample bright", "Sample calm");

        // Tapping the user block opens the user's own home page, where the decoration name is
        // shown prefixed to the timbre.
        Taps.press(Walk.inCentre(index, R.id.rl_user_parent));
        assertTrue(Walk.shows(Walk.follow(index, OtherPeopleHomePageActivity.class), "Sample calmSample bright"));
    }

    @Test
    public void addingATimbreShowsItsDecorationsOnlyOnceATimbreIsPicked() {
        Walk.logInNewUser();
        Walk.addTimbre(Walk.personalCentre(), "Sample warm");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Before a timbre is picked, the popup lists no decorations.
        assertNull("decorations before a timbre", MediaSteps.findText(popup, "Sample calm"));

        Walk.choose("Sample warm");
        // Once a timbre is picked, the timbre list gives way to the decorations.
        assertNull("timbres beside the decorations", MediaSteps.findText(popup, "Sample bright"));
        // The picked timbre is removed so another can be picked and decorated.
        Taps.press(popup.findViewById(R.id.iv_remove_timbre));
        Walk.choose("Sample bright");
        Walk.choose("Sample calm");
        // The chosen decoration shows in brackets before its timbre.
        assertNotNull(MediaSteps.findText(popup, "[Sample calm] Sample bright"));
        // Picking a decoration closes the decoration list.
        assertNull("decorations after the pick", MediaSteps.findText(popup, "Sample young"));
    }

    @Test
    public void anEmptyOrTooShortNameIsRefusedWithoutARequest() {
        String phone = Walk.logInNewUser();
        UserInformationCenterActivity centre = openInformationCentre();
        Walk.click(centre, R.id.ll_username);
        ModifyUserNameActivity editor = Walk.follow(centre, ModifyUserNameActivity.class);
        EditText name = editor.findViewById(R.id.ed_username);

        name.setText("");
        // An empty field leaves the submit button disabled.
        assertFalse(editor.findViewById(R.id.tv_submit).isEnabled());
        Walk.click(editor, R.id.tv_submit);
        assertEquals("请输入长度为3~16个字符之间的用户名", ShadowToast.getTextOfLatestToast());

        // three characters with a trailing blank pass the length check of the field but not the trimmed one
        name.setText("ab ");
        assertTrue(editor.findViewById(R.id.tv_submit).isEnabled());
        // Clearing the toasts makes the next check see only a toast from this tap.
        ShadowToast.reset();
        Walk.click(editor, R.id.tv_submit);
        assertEquals("请输入长度为3~16个字符之间的用户名", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        AppHost.logIn(RuntimeEnvironment.getApplication(), phone, "secret123");
        // The name is still the phone, the name a fresh user starts with, so neither attempt
        // reached the backend.
        assertEquals(phone, SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getUserName());
    }

    /** The picker opened from the row, a picture handed back and uploaded, until the screen says so. */
    private static void pickAndUpload(UserInformationCenterActivity centre, String toast) throws Exception {
        // The tap starts the image picker for a result.
        Intent picker = shadowOf(centre).getNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), picker.getComponent().getClassName());
        // Walk.pickedPicture() is handed back as the picker's result, which the screen then
        // uploads.
        shadowOf(centre).receiveResult(picker, 1004, Walk.pickedPicture());
        // The upload ends with the given toast, polled for up to eight seconds.
        assertTrue(AppHost.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    @Test
    public void aNewAvatarIsUploadedAndKept() throws Exception {
        Walk.logInNewUser();
        UserInformationCenterActivity centre = openInformationCentre();
        Walk.click(centre, R.id.ll_change_head_pic);
        pickAndUpload(centre, "头像图片上传成功！");

        String head = SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getHeadPicture();
        // The stored head path starts with /apiUpload/ and names a file under the upload
        // directory.
        assertTrue(head, head.startsWith("/apiUpload/"));
        assertTrue(new File(System.getProperty("app.upload.dir"), head).isFile());
    }

    @Test
    public void aBackgroundFromTheAlbumIsUploadedAndCanBeResetToTheDefault() throws Exception {
        Walk.logInNewUser();
        UserInformationCenterActivity centre = openInformationCentre();
        Walk.click(centre, R.id.ll_change_bg);
        // The background row offers a choice between the phone album and resetting the background.
        Walk.choose("手机相册");
        pickAndUpload(centre, "背景图片上传成功！");

        String bg = SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getBgImage();
        assertNotNull(bg);
        assertTrue(bg, new File(System.getProperty("app.upload.dir"), bg).isFile());

        Walk.click(centre, R.id.ll_change_bg);
        Walk.choose("恢复默认背景");
        Walk.confirmDialog();
        // The latest toast is the failure message, so a wrong toast is visible in the report.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), AppHost.waitFor(() -> "已恢复为默认背景图!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the reset the stored background path is empty.
        assertEquals("", SettingUtil.getUserInfo(RuntimeEnvironment.getApplication()).getBgImage());
    }

    @Test
    public void theBigHeadPictureIsSavedToThePictureFolder() throws Exception {
        Walk.logInNewUser();
        IndexActivity index = Walk.personalCentre();
        // Tapping the head picture opens a popup with the picture at full size.
        Taps.press(Walk.inCentre(index, R.id.ppv_head));
        PopupWindow big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ImageView picture = big.getContentView().findViewById(R.id.iv_head_pic);
        // The picture loads asynchronously, so saving waits until it has a drawable.
        assertTrue(AppHost.waitFor(() -> picture.getDrawable() != null, 5000));
        Taps.press(big.getContentView().findViewById(R.id.iv_save_pic));
        // the app asks for the storage permission first, then the system's request screen
        Taps.tapInDialog("我同意");
        Activity request = Taps.follow(UtilsTransActivity.class);
        // The requested permissions are granted on the application, then the result is delivered
        // to the request screen with two results of 0, PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(request).getLastRequestedPermission().requestedPermissions);
        request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode,
                shadowOf(request).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});

        assertTrue(AppHost.waitFor(() -> "头像已成功保存到本地!".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // Exactly one file with the saved head prefix is in the picture folder.
        File[] saved = new File(GlobalUtil.MY_PICTURE_PATH).listFiles((dir, name) -> name.startsWith("英语配音狂头像_"));
        assertEquals(1, saved.length);
        // the user's head picture as the backend serves it
        byte[] served = new java.net.URL(System.getProperty("app.server") + SettingUtil.getHeadPicture()).openStream().readAllBytes();
        assertTrue(Arrays.equals(served, Files.readAllBytes(saved[0].toPath())));
    }
}
