/*
 * Static helpers shared by the app's screens: resource lookup through the application context,
 * soft keyboard and TextView drawable handling, dialog, popup and snackbar builders, routing of
 * promotional jump types to screens, permission prompts, reflective bean copying and loose
 * map-value coercion. Many methods return quietly when a Context, manager or argument is null, and
 * do nothing else. The dialog helpers wrap DoubleChoiceDialog, MultipleChoiceDialog,
 * MultipleChoiceDialog2 and SingleShowToastDialog. The permission helpers go through
 * showSingleDialog2 before any request is made. The only shared mutable state is the cached
 * reflective field and its flag used by fixLeak, and getStringV builds on getV.
 */
package com.melnelix.peiyinkuang.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.PathUtils;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.base.Html5Activity;
import com.melnelix.peiyinkuang.base.Html5Activity2;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.competition.activity.DubCompetitionDetailActivity;
import com.melnelix.peiyinkuang.dynamic.activity.DynamicReportActivity;
import com.melnelix.peiyinkuang.elective.activity.CourseIntroduceActivity;
import com.melnelix.peiyinkuang.elective.activity.CourseListActivity;
import com.melnelix.peiyinkuang.pay.activity.CourseVipDetailActivity;
import com.melnelix.peiyinkuang.show.activity.BaseVideoSearchActivity;
import com.melnelix.peiyinkuang.show.activity.SpecialVideoActivity;
import com.melnelix.peiyinkuang.show.activity.VideoDetailActivity;
import com.melnelix.peiyinkuang.view.customView.CircleImageView;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog;
import com.melnelix.peiyinkuang.view.dialog.MultipleChoiceDialog2;
import com.melnelix.peiyinkuang.view.dialog.SingleShowToastDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一般工具类.
 *
 */
public class GeneralUtils {

    /**
     * Reflective handle to the input method manager's private field, looked up once and reused by
     * every later fixLeak call.
     */
    private static Field field;
    /**
     * Gate for fixLeak: once false, fixLeak returns early on every call. It starts true, so the
     * first call always tries the lookup.
     */
    private static boolean hasField = true;

    /**
     * 判断华为手机内存泄漏.
     *
     * @param context context
     */
    public static void fixLeak(Context context) {
        // The cleanup only runs when StatusBarUtil reports a non-empty version string; on other
        // devices the method returns at once.
        String emuiVersion = StatusBarUtil.getEmuiVersion();
        if (TextUtils.isEmpty(emuiVersion)) {
            return;
        }
        if (!hasField) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Only one field name is tried. The loop shape lets more names be added, but the single
        // cached field means only the first name that resolves is ever used.
        String[] params = {"mLastSrvView"};
        for (String param : params) {
            try {
                // When getDeclaredField throws, for example NoSuchFieldException, field stays null
                // and the catch below logs it, so the next call tries the lookup again.
                if (field == null) {
                    field = imm.getClass().getDeclaredField(param);
                }
                if (field == null) {
                    hasField = false;
                }
                if (field != null) {
                    // Setting the private field to null drops the manager's reference to the last
                    // served view, so that view can be collected after its activity goes away.
                    field.setAccessible(true);
                    field.set(imm, null);
                }
            } catch (Throwable t) {
                LogUtil.d("华为系统内存泄漏检测中断");
            }
        }
    }

    /**
     * 启动服务
     * @param context
     * @param service
     */
    public static void startService(Context context, Intent service) {
        try {
            // Any exception from startService, such as the platform refusing a start from the
            // background, is logged instead of reaching the caller.
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("后台服务启动失败!");
        }
    }

    public static int getColors(int id) {
        // These three lookups resolve through the application context, so they ignore any activity
        // theme or configuration override that a caller's Context would carry.
        return MyApplication.getAppContext().getResources().getColor(id);
    }

    public static Drawable getDrawables(int id) {
        return MyApplication.getAppContext().getResources().getDrawable(id);
    }

    public static String getString(int id) {
        return MyApplication.getAppContext().getResources().getString(id);
    }

    /**
     * 显示键盘.
     *
     * @param context context
     * @param editText editText
     */
    public static void showSoftInputFromWindow(Context context, EditText editText) {
        // Returns without touching focus when the system service is missing.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // The toggle runs before showSoftInput and requestFocus, so the keyboard state is switched
        // first and then bound to editText.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        imm.showSoftInput(editText, 4);
        editText.requestFocus();
    }

    /**
     * 隐藏键盘.
     *
     * @param context context
     * @param view view
     */
    public static void hideSoftInputWindow(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Hides only when the input method reports itself active; the view's window token picks
        // the window whose keyboard is closed.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 设置 左边的drawable.
     *
     * @param textView text
     * @param id       id
     */
    public static void drawableLeft(TextView textView, int id) {
        Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(id);
        // setCompoundDrawables draws nothing for a drawable with empty bounds, so bounds are set
        // to the drawable's minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Unlike the resource-id overload, this one does not set bounds; the caller must have called
     * setBounds on the drawable already.
     */
    public static void drawableLeft(TextView textView, Drawable drawable) {
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 设置 右边的drawable.
     *
     * @param textView text
     * @param id       id
     */
    public static void drawableRight(TextView textView, int id) {
        // Same sizing step as drawableLeft, then the drawable goes in the right slot with the
        // other three cleared.
        Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * The caller's drawable must already have bounds, as with the left-side Drawable overload.
     */
    public static void drawableRight(TextView textView, Drawable drawable) {
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * 设置 TextView drawable.
     *
     * @param textView    txt
     * @param drawableLeft    left
     * @param drawableRight   right
     * @param drawableTop     top
     * @param drawableBottom  bottom
     */
    public static void drawableAll(TextView textView, int drawableLeft, int drawableTop, int drawableRight, int drawableBottom) {
        // Each side is resolved on its own through getDrawable, so passing -1 clears that side;
        // for example (tv, icon, -1, -1, -1) leaves only a left icon.
        textView.setCompoundDrawables(getDrawable(drawableLeft), getDrawable(drawableTop), getDrawable(drawableRight), getDrawable(drawableBottom));
    }

    private static Drawable getDrawable(int res) {
        // -1 表示不设置
        if (res == -1) {
            return null;
        }
        // A drawable that loads gets bounds equal to its minimum width and height, which
        // setCompoundDrawables needs to draw it.
        Drawable drawable = MyApplication.getAppContext().getResources().getDrawable(res);
        if (drawable == null) {
            return null;
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    /**
     * 两个button 的dialog.
     * @param title    标题
     * @param message  消息
     * @param text1    按钮1 的文字
     * @param text2    按钮2 的文字
     */
    public static void showToastDialog(Context context, String title, String message, String text1, String text2, DialogInterface.OnClickListener onClick) {
        // Delegates with leftOk false, so text1 labels the dismiss-only negative button and text2
        // the positive one that runs onClick.
        showToastDialog(context, title, message, text1, text2, false, onClick);
    }

    /**
     * 两个button 的dialog.
     * @param title    标题
     * @param message  消息
     * @param text1    按钮1 的文字
     * @param text2    按钮2 的文字
     * @param leftOk   左边是否是 确定
     */
    public static void showToastDialog(Context context, String title, String message, String text1, String text2, boolean leftOk, DialogInterface.OnClickListener onClick) {
        if (context == null) {
            return;
        }
        // Returns before building anything when context is null, so no dialog and no callback
        // happen.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // leftOk swaps which label goes to which role: with leftOk true, text1 labels the positive
        // button that runs onClick and text2 the negative one that only dismisses; with false,
        // text1 is negative and text2 positive.
        builder.setLeftOk(leftOk);
        builder.setNegativeButton(leftOk ? text2 : text1,
                (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(leftOk ? text1 : text2, onClick);
        builder.create().show();
    }

    /**
     * 两个button 的dialog.
     * @param title    标题
     * @param message  消息
     * @param text1    按钮1 的文字
     * @param text2    按钮2 的文字
     * @param extendView   自定义内容布局
     */
    public static void showToastDialog(Context context, String title, String message, String text1, String text2, View extendView, DialogInterface.OnClickListener onClick) {
        if (context == null) {
            return;
        }
        // Same layout as the two-button version, plus extendView placed into the dialog body;
        // text1 only dismisses and text2 runs onClick.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setExtendView(extendView);
        builder.setNegativeButton(text1,
                (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(text2, onClick);
        builder.create().show();
    }

    /**
     * 两个button 的dialog.
     * @param title  标题.
     * @param message 消息.
     * @param text1  按钮1 的文字.
     * @param text2  按钮2 的文字.
     * @param onPositiveClick 监听
     * @param onNegativeClick 监听
     */
    public static void showToastDialog(Context context, String title, String message, String text1, String text2, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onNegativeClick) {
        if (context == null) {
            return;
        }
        // Both buttons call the caller's listeners; neither is wired to dismiss here, so dismissal
        // depends on the listeners or on DoubleChoiceDialog.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // text1 labels the negative button and text2 the positive one.
        builder.setNegativeButton(text1, onNegativeClick);
        builder.setPositiveButton(text2, onPositiveClick);
        builder.create().show();
    }

    /**
     * 两个button 的dialog.
     * @param title    标题
     * @param message  消息
     * @param text1    按钮1 的文字
     * @param text2    按钮2 的文字
     * @param onClick  监听
     * @param cancelable 是否可以通过点击 Back 键取消
     */
    public static void showToastDialog(Context context, String title, String message, String text1, String text2, DialogInterface.OnClickListener onClick, boolean cancelable) {
        if (context == null) {
            return;
        }
        // cancelable is passed to the builder so the caller controls whether Back closes the
        // dialog; text1 only dismisses and text2 runs onClick.
        DoubleChoiceDialog.Builder builder = new DoubleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIsCancelable(cancelable);
        builder.setNegativeButton(text1,
                (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(text2, onClick);
        builder.create().show();
    }

    /**
     * 一个button 的dialog.
     * @param tag    单例 DialogFragment 唯一标识
     * @param title    标题
     * @param message  消息
     * @param text     按钮的文字
     */
    public static void showNewSingleDialog(FragmentManager fm, String tag, String title, String message, String text) {
        // With no FragmentManager the dialog is skipped entirely.
        if (fm == null) {
            return;
        }
        //校验上一个tag 对应的Fragment
        Fragment oldFragment = fm.findFragmentByTag(tag);
        // An earlier SingleShowToastDialog under the same tag is removed before the new one is
        // shown. Any other fragment type under that tag is left alone.
        if ((oldFragment instanceof SingleShowToastDialog)) {
            fm.beginTransaction().remove(oldFragment).commit();
        }
        // The first argument true is passed through to SingleShowToastDialog.getInstance together
        // with title, message and button text.
        SingleShowToastDialog.getInstance(true, title, message, text).show(fm, tag);
    }

    /**
     * 一个button 的dialog.
     * @param tag    单例 DialogFragment 唯一标识
     * @param title    标题
     * @param message  消息
     * @param text     按钮的文字
     */
    public static void showNewSingleDialog(Context context, String tag, String title, String message, String text) {
        // Only a FragmentActivity has a support FragmentManager; any other Context, including
        // null, shows nothing.
        if (context instanceof FragmentActivity) {
            showNewSingleDialog(((FragmentActivity) context).getSupportFragmentManager(), tag, title, message, text);
        }
    }

    /**
     * 一个按钮的dialog.
     * @param title    标题
     * @param message  消息
     * @param text     按钮的文字
     */
    public static void showSingleDialog(Context context, String title, String message, String text) {
        // The one button is set as the negative button and only dismisses; the title is applied
        // only when it is non-empty, so a null title gives a title-less dialog.
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(text,
                (dialog, which) -> {
                    dialog.dismiss();
                });
        builder.setColorId(R.color.mainPink);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.create().show();
    }

    /**
     * 一个button 的dialog.
     */
    public static void showSingleDialog(Context context, String title, String message) {
        // Supplies a default button label and delegates to the four-argument version.
        showSingleDialog(context, title, message, "我知道了");
    }

    /**
     * 一个button 的dialog.
     */
    public static void showSingleDialog(Context context, String message) {
        // A null title makes the delegate skip setTitle.
        showSingleDialog(context, null, message);
    }

    /**
     * 一个按钮的dialog.
     * @param listener 按钮一 的监听
     */
    public static void showSingleDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        // Supplies a default button label and delegates; the listener is responsible for
        // dismissing if needed.
        showSingleDialog(context, message, "知道了", listener);
    }

    /**
     * 一个按钮的dialog.
     * @param text    按钮的文字
     * @param listener 按钮一 的监听
     */
    public static void showSingleDialog(Context context, String message, String text, DialogInterface.OnClickListener listener) {
        // No title is set in this variant; the single button calls the caller's listener.
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(text, listener);
        builder.setColorId(R.color.mainPink);
        builder.create().show();
    }

    /**
     * 一个按钮的dialog.
     * @param text    按钮的文字
     * @param cancelable 是否可以通过点击 Back 键取消
     * @param listener 按钮一 的监听
     */
    public static void showSingleDialog(Context context, String message, String text,boolean cancelable, DialogInterface.OnClickListener listener) {
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(context);
        builder.setMessage(message);
        builder.setNegativeButton(text, listener);
        // This variant adds an icon, uses the blue accent colour instead of pink, and lets the
        // caller decide whether Back can close it.
        builder.setIconSource(R.mipmap.img_double_choice);
        builder.setColorId(R.color.mainBlue);
        builder.setIsCancelable(cancelable);
        builder.create().show();
    }



    /**
     * 显示2个选的popup.
     * @param context context
     * @param parent parent
     * @param text1 text
     * @param text2 text
     * @param itemClick1 item
     * @param itemClick2 item
     */
    public static void showTwoSelectPopup(Context context, View parent, String text1, String text2,
                                          OnStringClickListener itemClick1, OnStringClickListener itemClick2) {
        // 一个自定义的布局，作为显示的内容
        View contentView = View.inflate(context, R.layout.popwind_group_member_operate, null);

        // The layout's three TextViews are relabelled: btn_invite shows text1 and btn_delete shows
        // text2, both in the pink accent colour.
        TextView btnInvite = contentView.findViewById(R.id.btn_invite);
        TextView btnDelete = contentView.findViewById(R.id.btn_delete);
        TextView btnCancel = contentView.findViewById(R.id.btn_cannel);
        btnInvite.setText(text1);
        btnInvite.setTextColor(getColors(R.color.mainPink));
        btnDelete.setTextColor(getColors(R.color.mainPink));
        btnDelete.setText(text2);

        // 创建PopupWindow
        PopupWindow mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        mPopupWindow.setAnimationStyle(R.style.popupstyle_bottom);
        // The popup is focusable and allows the input method, and ADJUST_RESIZE resizes rather
        // than covers the content when a keyboard opens.
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupWindow.setFocusable(true);

        // A non-null background drawable is set so the popup has a background for touches outside
        // to act against; it is transparent so only the layout shows.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //popupWindow消失屏幕变为不透明
        mPopupWindow.setOnDismissListener(() -> {
            // Every dismissal path, whether Cancel, either item, or a touch outside, runs this and
            // restores full opacity after the 0.7 dimming applied below.
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
        });
        btnCancel.setOnClickListener(v -> mPopupWindow.dismiss());
        // Each item dismisses the popup before calling its listener with an empty string, so the
        // listener runs after the background opacity is restored.
        btnInvite.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            itemClick1.onClick("");
        });
        btnDelete.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            itemClick2.onClick("");
        });

        //设置pop透明效果
        PopUpWindowUtil.setBackgroundAlpha(context, 0.7f);
        //设置pop出现的位置
        mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

    }

    /**
     * 是否是 字母.
     * @param text   文字
     * @return  true 则是
     */
    public static boolean isChar(String text) {
        // Null or empty text is not a letter.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            // Only the first character is checked, and only ASCII A–Z or a–z count: "abc" and
            // "Zoo" give true, "1a" and a CJK character give false.
            char ch = text.charAt(0);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                //是英文字母
                return true;
            } else {
                //否则不是
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void setSelectionToEnd(EditText editText) {
        // Delegates with the EditText's Editable so both overloads move the same cursor.
        setSelectionToEnd(editText.getText());
    }

    /**
     * 让光标在 文字的尾部.
     * @param ed Editable
     */
    public static void setSelectionToEnd(Editable ed) {
        //设置文字是的光标默认在尾部
        Selection.setSelection(ed, ed.toString().length());
    }

    /**
     * 获取随机名.
     * @param startName 汉字前缀.
     * @return 随机名
     */
    public static String getRandomName(String startName) {
        String result;
        if (TextUtils.isEmpty(startName)) {
            // Without a prefix the name is a 14-digit yyyyMMddHHmmss timestamp, an underscore and
            // a number from 0 to 99, so two calls in the same second can collide about once in
            // 100.
            result = DateUtil.longToString(new Date().getTime(), "yyyyMMddHHmmss") + "_" + new Random().nextInt(100);
        } else {
            // With a prefix such as "rec", the name is "rec" followed directly by the timestamp,
            // "_" and a number from 0 to 99; Math.random() * 100.0 cast to int never reaches 100.
            result = startName + DateUtil.longToString(new Date().getTime(), "yyyyMMddHHmmss") + "_" + (int) (Math.random() * 100.0);
        }
        return result;
    }

    /**
     * 显示关注topView.
     * @param window 布局
     * @param context 上下文
     * @param headUrl 头像
     * @param nickName 昵称
     */
    public static void showFollowSnackToast(View window, Context context, String headUrl, String nickName) {
        // All four arguments must be non-null, otherwise nothing is shown.
        if (context == null || window == null || headUrl == null || nickName == null) {
            return;
        }

        //挂载的控件、文字颜色、背景颜色、显示时长   先去掉短暂的自动隐藏
        SnackbarUtils.with(window).setBgColor(Color.parseColor("#B3000000"))
                .setMessageColor(Color.parseColor("#B3000000"))
                .setDuration(0)
                .show();

        //加载布局
        @SuppressLint("InflateParams")
        View snackBarView = LayoutInflater.from(context).inflate(R.layout.layout_snake_bar_follow, null);
        // 根据自己的需求设置自己的布局
        CircleImageView iv_pic = snackBarView.findViewById(R.id.iv_head_pic);
        // The custom view is inflated with no parent because it is handed to SnackbarUtils.addView
        // rather than attached to a layout here.
        TextView tv_content = snackBarView.findViewById(R.id.tv_content);

        // headUrl is treated as a path and appended to a fixed media host, so callers pass a
        // relative path, not a full URL.
        GlobalUtil.imageLoadNoDefault(iv_pic, "https://media.dubbing.example" + headUrl);
        tv_content.setText(String.format("%s：多谢关注！", nickName));

        //设置show。LayoutParams控制 snackBar的宽高位置等属性，这里必须是包含 android.view.ViewGroup.MarginLayoutParams  的
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(MyApplication.getAppContext(),44));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;//强制居中
        // The custom view is added after the snackbar has been created and shown through
        // SnackbarUtils.with, with full width and a height of 44dp converted to pixels.
        SnackbarUtils.addView(snackBarView,params);
    }

    /**
     * 显示点赞topView.
     * @param window 布局
     * @param context 上下文
     * @param headUrl 头像
     * @param nickName 昵称
     */
    public static void showPraiseSnackToast(View window, Context context, String headUrl, String nickName) {
        // Same flow as showFollowSnackToast, with the same layout; only the message text differs.
        if (context == null || window == null || headUrl == null || nickName == null) {
            return;
        }

        //挂载的控件、文字颜色、背景颜色、显示时长   先去掉短暂的自动隐藏
        SnackbarUtils.with(window).setBgColor(Color.parseColor("#B3000000"))
                .setMessageColor(Color.parseColor("#B3000000"))
                .setDuration(0)
                .show();

        //加载布局
        @SuppressLint("InflateParams")
        View snackBarView = LayoutInflater.from(context).inflate(R.layout.layout_snake_bar_follow, null);
        // 根据自己的需求设置自己的布局
        CircleImageView iv_pic = snackBarView.findViewById(R.id.iv_head_pic);
        TextView tv_content = snackBarView.findViewById(R.id.tv_content);

        GlobalUtil.imageLoadNoDefault(iv_pic, "https://media.dubbing.example" + headUrl);
        // nickName fills the %s placeholder at the start of the thanks message.
        tv_content.setText(String.format("%s：非常感谢你的点赞！", nickName));

        //设置show。LayoutParams控制 snackBar的宽高位置等属性，这里必须是包含 android.view.ViewGroup.MarginLayoutParams  的
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(MyApplication.getAppContext(),44));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;//强制居中
        SnackbarUtils.addView(snackBarView,params);
    }

    /**
     * 更新媒体显示.
     * @param file file
     */
    public static void updateMedia(File file) {
        try {
            // On API 19 and above the file is scanned through MediaScannerConnection, and after
            // the scan a scan-file broadcast carries the resulting Uri; older versions send a
            // media-mounted broadcast for the file's Uri instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(MyApplication.getAppContext(), new String[] { file.getAbsolutePath() },
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(uri);
                                MyApplication.getAppContext().sendBroadcast(mediaScanIntent);
                                LogUtil.i("发送广播刷新媒体库");
                            }
                        });
            } else {
                MyApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.fromFile(file)));
            }
        } catch (Exception e) {
            // Any failure, including a null file, is logged and not rethrown.
            LogUtil.e(e.toString());
        }
    }



    /**
     * 对象拷贝，根据对象中的get与set方法进行数据统一匹配。用听单方法比字段拷贝，性能低，原对象必须要有get方法，对目标对象无要求。
     * @param sources 原始对象
     * @param sourcesClass 原始对象class
     * @param targetClass 目标class
     * @param <T>  具体类型
     * @param <K> 具体类型
     * @return dto 目标对象
     * @throws IllegalAccessException 参数异常
     * @throws InstantiationException 参数异常
     * @throws InvocationTargetException 参数异常
     */
    public static <T, K> T copyByMethod(K sources, Class<K> sourcesClass, Class<T> targetClass) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // A null source returns null before the target class is instantiated.
        if (sources == null) {
            return null;
        }
        //利用反射生成无参实例
        T dto;
        // newInstance needs an accessible no-argument constructor on targetClass; otherwise it
        // throws InstantiationException or IllegalAccessException to the caller.
        dto = targetClass.newInstance();
        //进行属性拷贝，利用拷贝对象get属性，拷贝置target对象set方法
        return mergeByPublicMethod(sources, dto, sourcesClass, targetClass);
    }

    public static <T, K> T mergeByPublicMethod(K sources,T dto,  Class<K> sourcesClass, Class<T> target) throws IllegalAccessException, InvocationTargetException {
        if (sources == null) {
            return null;
        }

        Method setter;
        //遍历得到dto对象中属性的set方法
        Method[] dtoMethsArr = target.getMethods();
        // Maps the name after "set" to the setter, so setName is stored under "Name". Only public
        // methods, inherited ones included, are seen; with overloaded setters the one later in
        // getMethods order replaces the earlier.
        Map<String, Method> dtoMethsMap = new HashMap<>(12);
        for (Method method : dtoMethsArr) {
            if (method.getName().startsWith("set")) {
                dtoMethsMap.put(method.getName().substring(3), method);
            }
        }
        //遍历源对象属性get方法，去dto中寻找
        Method[] sourMethsArr = sourcesClass.getMethods();
        for (Method method : sourMethsArr) {
            // A getter is paired with the setter sharing its suffix, so getName feeds setName.
            // Getters with no matching setter are skipped.
            if (method.getName().startsWith("get") && dtoMethsMap.containsKey(method.getName().substring(3))) {
                setter = dtoMethsMap.get(method.getName().substring(3));
                // The getter is invoked with no arguments and its result passed to the setter as
                // is; a getter that takes parameters or a value of the wrong type throws through
                // invoke to the caller.
                setter.invoke(dto, method.invoke(sources));
            }
        }

        return dto;
    }

    /**
     * 深拷贝.
     * @param src 原数据.
     * @param <T> 泛型
     * @return 深拷贝的数据
     * @throws IOException 解析异常
     * @throws ClassNotFoundException 解析异常
     */
    public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
        // The copy is made by serializing the whole list to memory and reading it back, so the
        // list and every element must be Serializable or writeObject throws
        // NotSerializableException.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(src);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream in = new ObjectInputStream(byteIn);
        //noinspection unchecked
        return (List<T>) in.readObject();
    }

    /**
     * 杀进程.
     * @param processName 进程名
     */
    public static void killProcess(String processName) {
        // Looks up running processes through ActivityManager and returns quietly when the manager
        // or its list is null.
        ActivityManager manager = (ActivityManager) MyApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list;
        if (manager != null) {
            list = manager.getRunningAppProcesses();
        } else {
            list = null;
        }
        if (list == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo appInfo : list) {
            // Every process whose name equals processName is killed, so duplicates all go;
            // processName must be non-null, since equals is called on it.
            if (processName.equals(appInfo.processName)) {
                Process.killProcess(appInfo.pid);
            }
        }
    }

    /**
     * 拷贝文字内容.
     *
     * @param context context
     * @param text content
     * @param tipStr tip
     */
    public static void copyContent(Context context, String text, String tipStr) {
        // A null text returns without copying or showing the tip; an empty string is still copied.
        if (text == null) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        // The tip toast is shown only after the clipboard has been set.
        clipboardManager.setText(text);
        ToastUtil.showToast(tipStr);
    }

    /**
     * 拷贝文字内容.
     *
     * @param context context
     * @param text content
     */
    public static void copyContent(Context context, String text) {
        // Supplies a default copied-to-clipboard tip and delegates.
        copyContent(context, text, "☺ 已复制到剪贴板~");
    }

    // 运营广告跳转逻辑
    public static void advJumpEvent(Context context,String type,String extraData){
        if (context == null){
            return;
        }
        // type must not be null, since switching on a null String throws NullPointerException.
        // Unknown type codes fall to default and do nothing.
        switch (type){
            case "5":
                context.startActivity(VideoDetailActivity.createIntent(context, extraData));
                break;
            case "4":
                context.startActivity(SpecialVideoActivity.newIntent(context, extraData));
                break;
            case "2":
                // For type "2" an empty extraData skips the web page, while the other types pass
                // extraData on unchecked.
                if (!TextUtils.isEmpty(extraData)) {
                    Html5Activity2.start(context, extraData, null);
                }
                break;
            case "1":
                CourseVipDetailActivity.start(context, extraData,"组合课程");
                break;
            case "3":
                Intent intent = new Intent(context, CourseIntroduceActivity.class);
                intent.putExtra("courseId", extraData);
                context.startActivity(intent);
                break;
            case "9":
                DubCompetitionDetailActivity.start(context, extraData);
                break;
            case "6":
                try {
                    // Type "6" expects extraData to be a JSON object with type, typeId and
                    // labelId. A missing key makes JSONObject.get throw JSONException, which is
                    // caught and shows the unknown-error toast instead of opening search.
                    JSONObject jsonObject = new JSONObject(extraData);
                    BaseVideoSearchActivity.start(context,
                            jsonObject.get("type") == null ? "" : jsonObject.get("type").toString(),
                            jsonObject.get("typeId") == null ? "" : jsonObject.get("typeId").toString(),
                            jsonObject.get("labelId") == null ? "" : jsonObject.get("labelId").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(context, R.string.unknow);
                }
                break;
            case "8":
                context.startActivity(CourseListActivity.newIntent(context,extraData,"课程列表"));
                break;
            default:
                break;
        }
    }

    /**
     * 启动页运营跳转事件.
     * @param context
     * @param type
     * @param extraData
     */
    public static void startShowAdvJumpEvent(Context context,String type,String extraData){
        if (context == null) {
            return;
        }
        // courseList, course and video cast context to Activity and finish it after starting the
        // next screen, so for those types context must be an Activity or a ClassCastException
        // follows. set and combinationCourse leave the launcher open, and any other type does
        // nothing.
        switch (type) {
            case "courseList"://课程列表
                context.startActivity(IndexActivity.createIntent(context, "StudyFragment", false));
                ((Activity)context).finish();
                break;
            case "course"://课程id
                context.startActivity(CourseIntroduceActivity.newIntent(context, extraData, true));
                ((Activity)context).finish();
                break;
            case "set"://精品id
                context.startActivity(SpecialVideoActivity.newIntent(context, extraData));
                break;
            case "combinationCourse"://组合课程id
                CourseVipDetailActivity.start(context, extraData, "组合课程");
                break;
            case "video"://视频id
                context.startActivity(VideoDetailActivity.createIntent(context, extraData, true));
                ((Activity)context).finish();
                break;
            default:
                break;
        }
    }

    public static long getTagByContext(Context context) {
        // -1 stands for no request tag, returned for null and for any context that is not a
        // BaseActivity.
        if (context == null) {
            return -1;
        }
        if (context instanceof BaseActivity) {
            return ((BaseActivity)context).getRequestTag();
        }
        return -1;
    }

    public static String getLastLoginTypeStr(int loginType) {
        // Builds "last login method" text for the four known LoginUtil types; any other value
        // gives an empty string.
        StringBuilder text = new StringBuilder();

        switch (loginType) {
            case LoginUtil.LOGIN_TYPE_PS:
                text.append("上次登录方式：")
                        .append("账号密码登录");
                break;
            case LoginUtil.LOGIN_TYPE_WX:
                text.append("上次登录方式：")
                        .append("微信登录");
                break;
            case LoginUtil.LOGIN_TYPE_WB:
                text.append("上次登录方式：")
                        .append("微博登录");
                break;
            case LoginUtil.LOGIN_TYPE_HW:
                text.append("上次登录方式：")
                        .append("华为登录");
                break;
            default:
                break;
        }

        return text.toString();
    }

    public static void setRcvDefaultAnim(RecyclerView rv, boolean isOpenChangeAnim) {
        if (rv == null) {
            return;
        }
        // The animator is cast to SimpleItemAnimator, so an animator of another kind throws
        // ClassCastException; a null animator is left alone.
        RecyclerView.ItemAnimator itemAnimator = rv.getItemAnimator();
        if(itemAnimator != null){
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(isOpenChangeAnim);
        }
    }

    public static void toReport(Context mContext,TUIMessageBean messageBean) {
        if(mContext != null && messageBean != null) {
            // A null context or message skips the report screen and shows a failure toast instead.
            String messageId = messageBean.getId();
            Map<String, String> map = new HashMap<>();
            map.put("messageId",messageId);
            String messageData = "";
            V2TIMMessage v2TIMMessage = messageBean.getV2TIMMessage();
            int msgType = messageBean.getMsgType();
            // messageInfo gets the toString of the element matching msgType, or a plain type label
            // when that element is null. Any other message type leaves it as an empty string.
            switch (msgType) {
                case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT://文本消息
                    if(v2TIMMessage.getTextElem() != null) {
                        messageData = v2TIMMessage.getTextElem().toString();
                    } else {
                        messageData = "文本类型";
                    }
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM://自定义消息
                    if(v2TIMMessage.getCustomElem() != null) {
                        messageData = v2TIMMessage.getCustomElem().toString();
                    } else {
                        messageData = "自定义类型";
                    }
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE://图片消息
                    if(v2TIMMessage.getImageElem() != null) {
                        messageData = v2TIMMessage.getImageElem().toString();
                    } else {
                        messageData = "图片类型";
                    }
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND://音频消息
                    if(v2TIMMessage.getSoundElem() != null) {
                        messageData = v2TIMMessage.getSoundElem().toString();
                    } else {
                        messageData = "音频类型";
                    }
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO://视频消息
                    if(v2TIMMessage.getVideoElem() != null) {
                        messageData = v2TIMMessage.getVideoElem().toString();
                    } else {
                        messageData = "视频类型";
                    }
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_FILE://文件消息
                    if(v2TIMMessage.getFileElem() != null) {
                        messageData = v2TIMMessage.getFileElem().toString();
                    } else {
                        messageData = "文件类型";
                    }
                    break;
                default:
                    break;
            }
            // The map ends up with exactly two keys, messageId and messageInfo, which JsonUtil
            // turns into the report content.
            map.put("messageInfo",messageData);
            //检举用户
            String contentJson = JsonUtil.toJson(map);//要检举的内容
            LogUtil.i("举报的内容:" + contentJson);//举报的内容:{"messageId":"","messageInfo":""}
            //启动举报界面
            DynamicReportActivity.start(mContext,messageBean.getSender(),contentJson,3);
        } else {
            ToastUtils.showLong("举报失败，请稍后重试!");
        }
    }

    /**
     * 一个按钮的dialog.
     * @param text    按钮的文字
     * @param cancelable 是否可以通过点击 Back 键取消
     * @param listener 按钮一 的监听
     */
    public static void showSingleDialog2(Context context, String title, String message, String text,String text2,boolean cancelable, DialogInterface.OnClickListener listener,DialogInterface.OnClickListener listener2) {
        MultipleChoiceDialog2.Builder builder = new MultipleChoiceDialog2.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Despite the single-button doc, this dialog has two buttons: the negative button runs
        // listener and the reject button runs listener2, which may be null.
        builder.setNegativeButton(text, listener);
        builder.setRejectButton(text2,listener2);
        builder.setIconSource(R.mipmap.img_double_choice);
        builder.setColorId(R.color.mainBlue);
        builder.setIsCancelable(cancelable);
        builder.create().show();
    }


    /**
     * 一个按钮的dialog.
     * @param text    按钮的文字
     * @param cancelable 是否可以通过点击 Back 键取消
     * @param listener 按钮一 的监听
     */
    public static void showSingleDialog(Context context, String title, String message, String text,boolean cancelable, DialogInterface.OnClickListener listener) {
        MultipleChoiceDialog.Builder builder = new MultipleChoiceDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(text, listener);
        builder.setColorId(R.color.mainPink);
        builder.setIsCancelable(cancelable);
        builder.create().show();
    }

    /**
     * 申请存储权限.
     * @param context 上下文
     * @param listener 监听
     * @return 权限是否已经开启
     */
    public static boolean applyExternalStoragePower(Context context, String permissionTip, PermissionUtils.SimpleCallback listener) {
        // Both storage permissions must be granted for the result to be true.
        boolean hasPermission = PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!hasPermission) {
            // The explanation dialog can't be dismissed with Back, and the real request runs only
            // after the user agrees. Its outcome goes to listener later, so a false return means
            // only that the permissions are not granted yet. Reject passes a null listener.
            GeneralUtils.showSingleDialog2(context, "权限申请", permissionTip, "我同意", "拒绝", false, (dialog, which) -> {
                dialog.dismiss();
                //申请权限
                //1、允许（不记住选择）；2、允许并记住选择；3、拒绝 （不再询问）
                PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .callback(listener).request();
            },null);
        }
        // The return value reflects the state before any dialog, never the outcome of a request
        // started here.
        return hasPermission;
    }

    /**
     * 申请权限提示.
     * @param context 经典
     * @param permissionTip 权限 tips
     * @param listener 董丽
     * @param permissions 权限
     * @return 是否有权限
     */
    public static boolean applyPermissionTips(Context context, String permissionTip, DialogInterface.OnClickListener listener, String ... permissions) {
        // Unlike the storage and audio helpers, this one makes no request itself; the agree
        // listener must do it.
        boolean hasPermission = PermissionUtils.isGranted(permissions);
        if (!hasPermission) {
            GeneralUtils.showSingleDialog2(context, "权限申请", permissionTip, "我同意", "拒绝", false, listener, null);
        }
        return hasPermission;
    }

    /**
     * 申请录音权限.
     * @param context 上下文
     * @param listener 监听
     * @return 权限是否已经开启
     */
    public static boolean applyRecordAudioPower(Context context, String permissionTip, PermissionUtils.SimpleCallback listener) {
        // Same flow as applyExternalStoragePower, for RECORD_AUDIO alone.
        boolean hasPermission = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO);
        if (!hasPermission) {
            GeneralUtils.showSingleDialog2(context, "权限申请", permissionTip, "我同意", "拒绝", false, (dialog, which) -> {
                dialog.dismiss();
                //申请权限
                //1、允许（不记住选择）；2、允许并记住选择；3、拒绝 （不再询问）
                PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
                        .callback(listener).request();
            }, null);
        }
        return hasPermission;
    }

    /**
     * 授权弹框.
     */
    public static void showPermissionDialog(Context context, String permissionName) {
        // Non-cancelable prompt: the positive button dismisses and opens the app's settings page;
        // the negative one only dismisses.
        new DoubleChoiceDialog.Builder(context)
                .setIsCancelable(false)
                .setMessage(permissionName)
                .setPositiveButton("去设置", (dialog, which) -> {
                    dialog.dismiss();
                    PermissionUtils.jumpToSetting(context);
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss()).create().show();
    }

    /**
     * 是否能登录.
     *
     * @param checkbox agree
     * @return true 同意，false 不同意
     */
    public static boolean isCanLogin(CheckBox checkbox) {
        // An unchecked box shows a toast asking the user to accept the agreement and privacy
        // policy, and returns false.
        boolean isChecked = checkbox.isChecked();

        if (!isChecked) {
            //如果未同意 则 去同意
            ToastUtils.showLong("勾选同意《用户使用协议》和《隐私政策》才能进行登录!");
        }

        return isChecked;
    }

    public static void gotoUserProtocolActivity(Context context) {
        if (context == null) {
            return;
        }
        // Opens Html5Activity with the text of the user_agreement string resource and a fixed
        // title; null context does nothing.
        Html5Activity.start(context, GeneralUtils.getString(R.string.user_agreement), "《用户使用协议》");
    }

    public static void gotoPrivacyProtocolActivity(Context context) {
        if (context == null) {
            return;
        }
        // Same as gotoUserProtocolActivity but with the privacyProtocol string resource.
        Html5Activity.start(context, GeneralUtils.getString(R.string.privacyProtocol), "《隐私政策》");
    }

    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public static <T> T getV(Map data, String key, T def) {
        // A missing key or a null value returns def unchanged.
        Object v = data.get(key);

        if (v == null) {
            return def;
        }

        try {
            // Types are compared by simple class name. When they match, v is cast and returned;
            // for example def 0 and v Integer 5 gives 5.
            String type = v.getClass().getSimpleName();
            // def must be non-null. A null def makes getClass throw inside the try, and the catch
            // returns def, which is null.
            String defType = def.getClass().getSimpleName();

            if (type.equals(defType)) {
                return (T) def.getClass().cast(v);
            }

            // The switch converts v to def's type. A Boolean never converts to String, Integer,
            // Float, Long or Double, and only a String converts to Boolean; those cases return
            // def.
            switch (defType) {
                case "String":
                    if ("Boolean".equals(type)) {
                        return def;
                    }
                    // Any non-Boolean value becomes its String.valueOf text, so Integer 7 gives
                    // "7".
                    return (T) def.getClass().cast(String.valueOf(v));
                case "Integer":
                    if ("Boolean".equals(type)) {
                        return def;
                    } else if ("Float".equals(type)) {
                        // Math.round on a Float already yields an int: 2.5f gives 3.
                        return (T) def.getClass().cast(Math.round((Float)v));
                    } else if ("Double".equals(type)) {
                        // Math.round on a Double yields a long, cast back to int: 3.6 gives 4.
                        return (T) def.getClass().cast((int)Math.round((Double)v));
                    }
                    // Other values such as Long or String are parsed as a double and truncated:
                    // "12.7" gives 12, while "abc" throws and the catch returns def.
                    return (T) def.getClass().cast((int)Double.parseDouble(String.valueOf(v)));
                case "Boolean":
                    if ("String".equals(type)) {
                        // Only the text "true", ignoring case, gives true; any other string gives
                        // false rather than def.
                        return (T) def.getClass().cast(Boolean.parseBoolean(String.valueOf(v)));
                    } else {
                        return def;
                    }
                case "Float":
                    if ("Boolean".equals(type)) {
                        return def;
                    }
                    return (T) def.getClass().cast(Float.parseFloat(String.valueOf(v)));
                case "Long":
                    if ("Boolean".equals(type)) {
                        return def;
                    } else if ("Float".equals(type)) {
                        // Rounds the Float to an int, then goes through its text to a long: 2.5f
                        // gives 3.
                        return (T) def.getClass().cast(Long.parseLong(String.valueOf(Math.round((Float)v))));
                    } else if ("Double".equals(type)) {
                        return (T) def.getClass().cast(Math.round((Double)v));
                    }
                    // Strings and other numbers are parsed as a double and truncated toward zero:
                    // "-4.9" gives -4.
                    return (T) def.getClass().cast((long)Double.parseDouble(String.valueOf(v)));
                case "Double":
                    if ("Boolean".equals(type)) {
                        return def;
                    }
                    return (T) def.getClass().cast(Double.parseDouble(String.valueOf(v)));
                default:
                    break;
            }
        } catch (Exception e) {
            // Every conversion failure, parse errors included, ends here and returns def.
            System.out.println("异常了");
            return def;
        }
        // Reached only for a def type the switch does not list. A cast that does not fit throws
        // ClassCastException outside the try, so the caller gets the exception rather than def.
        return (T) def.getClass().cast(v);
    }

    public static String getStringV(Map data, String ... keys) {
        String res = "";
        // The first key present in data wins, even when its value is null or empty, since getV
        // then returns "". No present key gives "".
        for (String key : keys) {
            if (data.containsKey(key)) {
                res = GeneralUtils.getV(data, key, "");
                break;
            }
        }
        return res;
    }

    public static void gotoAppMarket(Context context, String publishUrl) {
        if (context == null) {
            return;
        }
        try{
            // A null or unusable publishUrl, or no app to open it, ends in the catch and shows the
            // no-market toast. NEW_TASK lets a non-activity context start it.
            Uri uri = Uri.parse(publishUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception e){
            ToastUtils.showLong("您的手机没有安装Android应用市场");
        }
    }

    public static void gotoAppMarket2(Context context, String publishUrl) {
        if (context == null) {
            return;
        }
        try{
            // AppStoreUtils builds the intent and its action is then forced to VIEW; unlike
            // gotoAppMarket, no NEW_TASK flag is added here.
            Intent appStoreIntent = AppStoreUtils.getAppStoreIntent(publishUrl);
            appStoreIntent.setAction(Intent.ACTION_VIEW);
            context.startActivity(appStoreIntent);
        }catch(Exception e){
            ToastUtils.showLong("您的手机没有安装Android应用市场");
        }
    }

    //获取默认的存储目录（兼容Android 10、11版本）
    public static String getDefaultStorageDirectory() {
        String dirPath;
        // From Android 11 on, the app-specific external files path is used, falling back to the
        // internal files path when it is empty; older versions use the shared external storage
        // root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//Android 11及11以上版本
            String externalDir = PathUtils.getExternalAppFilesPath();
            if (TextUtils.isEmpty(externalDir)) {
                dirPath = PathUtils.getInternalAppFilesPath();
            } else {
                dirPath = externalDir;
            }
        } else {//Android 11以下版本
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return dirPath;
    }

    public static String getDifficultyLevelStr(int difficultyLevel) {
        String diffLevel = "";
        // Levels 1 to 5 map to labels from easiest to hardest; 0, negatives and anything above 5
        // give an empty string.
        switch (difficultyLevel) {
            case 1:
                diffLevel = "入门级";
                break;
            case 2:
                diffLevel = "简单";
                break;
            case 3:
                diffLevel = "普通";
                break;
            case 4:
                diffLevel = "有点难";
                break;
            case 5:
                diffLevel = "高难";
                break;
            default:
                break;
        }
        return diffLevel;
    }

    public static boolean isEmojiCharacter(char codePoint) {
        return (codePoint != 0x0) &&
                (codePoint != 0x9) &&
                (codePoint != 0xA) &&
                (codePoint != 0xD) &&
                ((codePoint < 0x20) || (codePoint > 0xD7FF)) &&
                !((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) &&
                !((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
}
