/*
 * Gathers app-wide static state for the Android client: storage paths rooted at APP_PATH, server
 * endpoint URLs built from IP, image-loading shortcuts over Universal Image Loader, input
 * validators, a click throttle, and helpers that start activities, fetch a bitmap or post an error
 * report. The path fields are computed once, at class load, from the first value of APP_PATH.
 * After APP_PATH is reassigned, setValues() must be called to rebuild them. Most image helpers
 * build fresh DisplayImageOptions on each call and pass them to the shared ImageLoader singleton.
 * isFastClick() and setValues() are the methods that write shared static state.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blankj.utilcode.util.PathUtils;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;

import com.melnelix.peiyinkuang.base.model.UserInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * 静态数据
 */
public class GlobalUtil {

    /**
     * Final, and computed once when the class is first loaded, by appending "/peiyinkuang/" to the
     * directory that GeneralUtils.getDefaultStorageDirectory() returns. It seeds APP_PATH, and
     * setValues() never reads it again.
     */
    public static final String APP_PATH_SD = GeneralUtils.getDefaultStorageDirectory() + "/peiyinkuang/";
    /**
     * The mutable root that every derived path below starts from. The initializers read it only
     * once, at class load, so assigning a new root here changes nothing by itself; setValues()
     * must run afterwards. For a root of "/data/x/", the rebuilt MY_DOWNLOAD_PATH becomes
     * "/data/x/download/" and MY_BGM_DOWNLOAD_PATH becomes "/data/x/download/bgm/".
     */
    public static String APP_PATH = APP_PATH_SD;

    /**
     * Each folder path here and below ends with "/", so callers can append a file name directly,
     * as in DUB_FILE_PATH + "a.mp3". These initial values are repeated in setValues(). A path
     * added in one place needs the same entry in the other, or it will not follow a changed
     * APP_PATH.
     */
    public static String MY_DOWNLOAD_PATH = APP_PATH + "download/";
    /**
     * Built from MY_DOWNLOAD_PATH rather than from APP_PATH. It must therefore be declared, and
     * assigned in setValues(), after MY_DOWNLOAD_PATH, or it would pick up the old download
     * folder.
     */
    public static String MY_BGM_DOWNLOAD_PATH = MY_DOWNLOAD_PATH + "bgm/";
    public static String MY_PICTURE_PATH = APP_PATH + "picture/";
    public static String LAUNCH_PICTURE_PATH = APP_PATH + "launch_picture/";
    public static String HEAD_PORTRAIT_PATH = APP_PATH + "head_portrait/";
    public static String DUB_FILE_PATH = APP_PATH + "dub_file/";
    public static String DRAFTS_BOX_PATH = APP_PATH + "drafts_box/";
    public static String USER_RECORD_PATH = APP_PATH + "record/";
    public static String DYNAMIC_RECORD_PATH = APP_PATH + "dynamic_record/";
    /**
     * The four cache folders share one "cache/" subfolder of APP_PATH, so the voice, video, drafts
     * and database caches sit side by side, as in APP_PATH + "cache/voice/".
     */
    public static String VOICE_CACHE_PATH = APP_PATH + "cache/voice/";
    public static String VIDEO_CACHE_PATH = APP_PATH + "cache/video/";
    public static String CACHE_DRAFTS_BOX = APP_PATH + "cache/drafts_box/";
    public static String DB_CACHE_PATH = APP_PATH + "cache/drafts_db/";
    public static String FM_DOWNLOAD_PATH = APP_PATH + "FMDownload/";
    /**
     * Final, and not rebuilt by setValues(). Its base comes from PathUtils.getExternalDcimPath(), not from APP_PATH.
     */
    public static final String DUB_DOWNLOAD_PATH = PathUtils.getExternalDcimPath() + "/";

    public static String SCREEN_SHOT_PATH = APP_PATH + "screen_shot/";
    public static String TEMP_PATH = APP_PATH + "temp/";
    public static String APK_FILE_PATH = APP_PATH + "peiyinkuang.apk";
    /**
     * Unlike the other paths, this one and APATCH_APK_PATH are fixed fragments that start with "/"
     * and do not depend on APP_PATH. setValues() just assigns the same literals again.
     */
    public static String ADVERT_IMG_PATH = "/advert/advert_img/";   //开屏广告 image地址
    public static String APATCH_APK_PATH = "/advert/advert_apk/";   //app补丁包 byte地址
    /**
     * Last of the mutable paths. SCREEN_SHOT_PATH, TEMP_PATH, APK_FILE_PATH and LOG_PATH are all
     * rebuilt in setValues() as well.
     */
    public static String LOG_PATH = APP_PATH + "log/";


    public static final int REQUEST_CODE_ERROR = -1; //请求错误码

    public static final String TAKE_PHOTO_CROP_NAME = "temp_crop.jpg";
    public static final String LOCAL_VIDEO = "LOCAL_VIDEO";
    public static final String NETWORK_VIDEO = "NETWORK_VIDEO";
    public static final String ADVERT_PATH = "/advert/";
    public static final String APATCH_PATH = "/down_apatch/";

    /**
     * Base for almost every endpoint below. It ends with "/", so API, APP and VERSION_1 are
     * appended without extra separators. Because it is a compile-time constant, the other static
     * constants can use it regardless of declaration order.
     */
    public static final String IP = "https://api.voiceapp.example/";
    /**
     * Unlike IP, this base has no trailing slash. The constants built from it (MUSIC_BG_IMG,
     * PIC_TITLE and VIDEO_TITLE) therefore supply their own leading "/".
     */
    public static final String IP2 = "https://media.langapp.example";
    /**
     * The three private fragments combine into the usual prefix: IP + API + APP + VERSION_1 yields
     * IP followed by "api/app/v1/". Endpoints without VERSION_1 resolve to IP followed by
     * "api/app/".
     */
    private static final String API = "api/";
    private static final String APP = "app/";
    private static final String VERSION_1 = "v1/";

    /**
     * Time in milliseconds of the last click that isFastClick() accepted. It starts at 0, so the
     * first call always passes. One value is shared by every caller in the process, so a click on
     * one button also blocks a click on another button within the window.
     */
    private static long lastClickTime;          //防止按钮连续点击

    /**
     * One of the few endpoints placed directly under IP, without the "api/app/" prefix that the
     * later constants use.
     */
    public static final String GET_APP_RAND_CODE = IP + "getAppRandCode";

    /**
     * 加载图片
     */
    //默认
    public static void imageLoad(final ImageView img, String url) {
        // Shows default_load_image while loading and on failure, caches in memory and on disk,
        // decodes as RGB_565 and fades the result in over 200 ms. RGB_565 uses two bytes per pixel
        // and has no alpha, so a 1000 x 1000 image takes about 2 MB instead of 4 MB, but
        // transparent areas lose their transparency. ImageLoader must already be initialised with
        // a configuration, or displayImage throws.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_image)
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200))
                .build();

        // displayImage returns at once. The bitmap is set on img later, when loading finishes, so
        // the caller must not expect the image to be present after this call.
        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //默认 圆形
    public static void imageLoadRoundPic(final ImageView img, String url) {
        // Same options as imageLoad(ImageView, String), except that the loading and failure images
        // are default_load_round_image. Only the placeholder is round: no rounding displayer is
        // set, so the loaded bitmap keeps its own shape.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_round_image)
                .showImageOnFail(R.drawable.default_load_round_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200))
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //无默认图
    public static void imageLoadNoDefault(final ImageView img, String url) {
        // No loading image, failure image or displayer is configured. Caching and RGB_565 decoding
        // match imageLoad(ImageView, String).
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //无
    public static void imageLoadWithNull(final ImageView img, String url) {
        // A fully transparent ColorDrawable serves as the loading image, so img looks empty while
        // the bitmap loads. No failure image and no fade-in are set.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //带显示效果
    public static void imageLoadWithDisplayer(final ImageView img, String url) {
        // Builds exactly the same options as imageLoad(ImageView, String): the default image for
        // loading and failure, both caches, RGB_565 and the 200 ms fade.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_image)
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200))
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //无显示效果
    public static void imageLoadNoDisplay(final ImageView img, String url) {
        // Same as imageLoad(ImageView, String), minus the FadeInBitmapDisplayer(200) step.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_image)
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //加载中  自定义图
    public static void imageLoad(final ImageView img, String url, Drawable default_img) {
        // The caller's Drawable is shown while loading, but failure still shows
        // default_load_image. Unlike imageLoad(ImageView, String), this overload has no fade-in
        // step.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(default_img)
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //加载本地图片
    public static void displayFromSDCard(final ImageView img, String url) {
        ImageLoader.getInstance().displayImage("file://" + url, img);
    }

    //加载失败  自定义图
    public static void imageLoad(final ImageView img, String url, int default_img) {
        // Mirror of the Drawable overload. The loading image stays default_load_image, and the int
        // is a drawable resource id shown on failure. No fade-in step is set.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_image)
                .showImageOnFail(default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //加载中  圆形默认图  加载失败  自定义图
    public static void imageLoadRoundPic(final ImageView img, String url, int default_img) {
        // Like imageLoadRoundPic(ImageView, String), but the caller's id replaces the second step
        // and the FadeInBitmapDisplayer(200) step is dropped.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_round_image)
                .showImageOnFail(default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //加载中  默认图  可设置内存缓存
    public static void imageLoad(final ImageView img, String url, boolean memoryCache) {
        // Same as imageLoad(ImageView, String), except that memory caching follows memoryCache.
        // Disk caching stays on, so passing false still stores the image on disk and only skips
        // the in-memory copy.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_load_image)
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(memoryCache)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200))
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //无加载中图
    public static void imageLoadNoLoadingPic(final ImageView img, String url, boolean memoryCache) {
        // Sets no loading image. Failure shows default_load_image, memory caching follows
        // memoryCache, and disk caching stays on. There is no fade-in step.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(memoryCache)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }


    //无加载中图  不缓存到磁盘
    public static void imageLoadNoLoadingPic(final ImageView img, String url) {
        // Unlike the other two overloads of this name, this one fixes disk caching off and memory
        // caching on. Failure shows default_load_image.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //无加载中图  不缩放
    public static void imageLoadNoLoadingPic(final ImageView img, String url, boolean memoryCache, Bitmap.Config config) {
        // The only overload where the caller picks the Bitmap.Config. It also adds the ImageScaleType.NONE
        // step, which no other variant uses.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(memoryCache)
                .cacheOnDisk(true)
                .bitmapConfig(config)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //加载
    public static void imageLoad(final ImageView img, String url, boolean memoryCache, boolean diskCache) {
        // Both cache flags follow the caller; for example, (false, false) requests no caching at
        // all. There is no loading image, and failure shows default_load_image.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_load_image)
                .cacheInMemory(memoryCache)
                .cacheOnDisk(diskCache)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader.getInstance().displayImage(url, img, options);
    }

    //自定义加载中图和失败图
    public static void imageLoadUserBg(final ImageView img, String url, int loading_img, int fail_img, boolean memoryCache, boolean diskCache) {
        // loading_img goes to the step that imageLoad(..., Drawable) fills with its custom image.
        // fail_img goes to the step that imageLoad(..., int) fills with the caller's id.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(fail_img)
                .showImageOnLoading(loading_img)
                .cacheInMemory(memoryCache)
                .cacheOnDisk(diskCache)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Differs from imageLoad(ImageView, String, boolean, boolean) only in the caller-chosen
        // loading and failure images.
        ImageLoader.getInstance().displayImage(url, img, options);
    }

    /**
     * 加载图片至布局背景
     */
    public static void imageLoadWithViewGroup(final ViewGroup viewGroup, String url) {
        // The ViewGroup is never passed to ImageLoader. Its background changes only inside the listener
        // below.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_load_image)
                .showImageOnLoading(R.drawable.default_load_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The loading and failure images set in options are therefore never applied to viewGroup.
        // From these options, only the cache flags and RGB_565 decoding shape the bitmap that
        // arrives in the listener.
        ImageLoader.getInstance().loadImage(url, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            // Empty. A failed load leaves the previous background of viewGroup in place and
            // reports nothing to the caller.
            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Wraps the decoded bitmap so it can serve as a background. setBackground
                // stretches the drawable to fill the bounds of viewGroup.
                Drawable drawable = new BitmapDrawable(loadedImage);
                viewGroup.setBackground(drawable);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // On cancellation, the image is fetched again with loadImageSync, which blocks the
                // calling thread until the bitmap is decoded. It uses the configuration's default
                // options, not the options built above.
                BitmapDrawable drawable = new BitmapDrawable(ImageLoader.getInstance().loadImageSync(imageUri));
                viewGroup.setBackground(drawable);
            }
        });
    }

    //Log发送至官网
    public static void sendErrorFailure(final Context context, String remark, String errorDetail, boolean sendEmail) {
        // userId falls back to "" when no UserInfo is stored. That empty string later keeps the
        // userId parameter out of the request.
        UserInfo info = SettingUtil.getUserInfo(context);
        String userId;
        if (info != null) {
            userId = info.getUserId();
        } else {
            userId = "";
        }
        // versionName and qd_tag start out as, or fall back to, "". This lets the request still be
        // built when the package lookup below fails.
        String versionName = "";
        String qd_tag;

        //获取手机型号
        String phone = Build.MODEL;
        //获取Android版本 如4.4.2
        String androidVersion = android.os.Build.VERSION.RELEASE;
        //版本名称
        PackageManager packageManager = context.getPackageManager();
        try {
            // Looks up the app's own package with flags 0. versionName receives the package's
            // version name, and qd_tag receives the application label converted to a string.
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
            qd_tag = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On NameNotFoundException both values stay empty, and the remark still gets a bracket
            // prefix. For example, remark "crash" becomes "[] crash" here, or "[Label] crash" when
            // a label was read.
            qd_tag = "";
        }
        ApiParams apiParams = new ApiParams();
        try {
            // Only a non-empty userId is sent. Reports with no stored user omit the key entirely
            // rather than sending an empty value.
            if (!"".equals(userId)) {
                apiParams.add("userId", userId);
            }
            apiParams.add("phoneModel", phone);
            apiParams.add("version", versionName);
            apiParams.add("platform", "android " + androidVersion);
            apiParams.add("remark", "[" + qd_tag + "] " + remark);
            apiParams.add("error", errorDetail);
            // When sendEmail is false, the email field is set to a single space. When it is true,
            // no email field is added at all.
            if (!sendEmail) {
                apiParams.add("email", " ");
            }
            // The parameters are built with ApiParams.buildParams() and sent to USER_FEED_BACK. No
            // response is handled here. Any exception from building or sending is printed and
            // swallowed, so the caller never sees a failure.
            HttpUtil.sendPostNotResponse(apiParams.buildParams(), USER_FEED_BACK, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 传输数据并跳转的公共部分
     */
    public static void passAndJump(Context context, Class<?> cls, String key, String value, String key2, String value2) {
        //跳转
        Intent intent = new Intent();
        // cls names the Activity to start. The intent is explicit, so no intent filter is
        // consulted.
        intent.setClass(context, cls);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        // The second pair is optional. It is put only when value2 is non-empty, and key2 is
        // otherwise ignored. The first pair is always put, even when value is null.
        if (!TextUtils.isEmpty(value2)) {
            bundle.putString(key2, value2);
        }
        // The started activity reads the values from its extras with getString(key) and
        // getString(key2). key2 is absent when value2 was empty, so getString(key2) then returns
        // null.
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 校验邮箱
     */
    public static boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\." +
                "[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(]?)$";
        // The pattern is compiled again on every call. A null strEmail makes matcher() throw
        // NullPointerException, because there is no empty check here like the one in isPhone.
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    /**
     * 校验电话
     */
    public static boolean isPhone(String phone) {
        // TextUtils.isEmpty covers both null and "", so those inputs return false instead of
        // reaching the matcher.
        if (TextUtils.isEmpty(phone)) {
            return false;
        } else {
            // Exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more.
            // "13912345678" passes, "12912345678" fails on the second digit, and "1391234567"
            // fails on length.
            Pattern p = Pattern.compile("^[1][3456789][0-9]{9}$");  //11位
            Matcher m = p.matcher(phone);
            return m.matches();
        }
    }

    /**
     * 校验密码 6-16位
     */
    public static boolean isPass(String pass) {
        // Without UNICODE_CHARACTER_CLASS, \w means ASCII letters, digits and "_", and 6 to 16 of
        // them are required. "abc_123" passes, "abc-123" fails on "-", and "abc12" fails on
        // length. A null pass throws NullPointerException from matcher().
        Pattern p = Pattern.compile("^\\w{6,16}$");
        Matcher m = p.matcher(pass);
        return m.matches();
    }

    /**
     * 校验验证码 4位
     */
    public static boolean isCode(String code) {
        // Exactly four ASCII digits: "0427" passes, while "427" and "04a7" fail. A null code
        // throws NullPointerException.
        Pattern p = Pattern.compile("^\\d{4}$");
        Matcher m = p.matcher(code);
        return m.matches();
    }

    /**
     * pcm_index回传数据验证
     */
    public static boolean isNumberPcm(String file) {
        // [.pcm] is a character class, so after the digits it accepts one or more characters drawn
        // from ".", "p", "c" and "m", in any order. "12.pcm" passes, and so do "12pcm" and "12..",
        // while "12.wav" and ".pcm" fail.
        String regex = "^\\d+[.pcm]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(file);
        return m.matches();
    }

    /**
     * 屏蔽按钮多次点击
     */
    public static synchronized boolean isFastClick() {
        // 判断是否满足点击事件的最小间隔时间
        long time = System.currentTimeMillis();
        // The method is synchronized, so two threads cannot both pass within one window. If the
        // clock moves backwards, the interval is negative and also counts as a fast click.
        long interval = time - lastClickTime;     //间隔时间
        // A click less than 2000 ms after the last accepted one returns true and leaves
        // lastClickTime unchanged, so the window is measured from the accepted click. Example:
        // after a click accepted at 10000, a call at 11500 returns true, and a call at 12100
        // returns false and moves lastClickTime to 12100.
        if (interval < 2000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 跳转至设置页面
     */
    public static void jumpToSetting(Context context) {
        // "package:" plus the app's own package name forms the URI that this settings action
        // needs. With it, the action opens this app's details page rather than a list of apps.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        context.startActivity(intent);
    }

    /**
     * get current time
     */
    public static long getCurrentTime() {
        // Wall-clock time in milliseconds since the epoch, the same clock that isFastClick()
        // reads.
        return System.currentTimeMillis();
    }

    /**
     * 下载图片
     */
    public static Bitmap getHttpBitmap(String url) {
        URL myFileUrl;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
            // The cast accepts only https URLs. An http URL yields a different connection class,
            // so the cast throws ClassCastException and the method returns null through the catch
            // below.
            HttpsURLConnection conn = (HttpsURLConnection) myFileUrl.openConnection();
            // Only the connect timeout is set, to 6000 ms; no read timeout is set here.
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, so a null result can mean
            // either a failed request or an unreadable image.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            // Every failure ends here and the method returns null. That includes a malformed URL,
            // a network error, the cast failure, or a call from the main thread, which Android
            // rejects with NetworkOnMainThreadException.
            e.printStackTrace();
        }

        return bitmap;
    }

    public static boolean getPermission(Context context) {
        return false;
    }

    /**
     * Recomputes every mutable path field except APP_PATH itself from the current APP_PATH. Call
     * it after each assignment to APP_PATH and before any code reads the paths. DUB_DOWNLOAD_PATH
     * and APP_PATH_SD are final and are not touched.
     */
    public static void setValues() {
        MY_DOWNLOAD_PATH = APP_PATH + "download/";
        // Must stay after the line above. Swapping the two lines would nest the bgm folder under
        // the previous download path.
        MY_BGM_DOWNLOAD_PATH = MY_DOWNLOAD_PATH + "bgm/";
        MY_PICTURE_PATH = APP_PATH + "picture/";
        LAUNCH_PICTURE_PATH = APP_PATH + "launch_picture/";
        HEAD_PORTRAIT_PATH = APP_PATH + "head_portrait/";
        DUB_FILE_PATH = APP_PATH + "dub_file/";
        DRAFTS_BOX_PATH = APP_PATH + "drafts_box/";
        USER_RECORD_PATH = APP_PATH + "record/";
        DYNAMIC_RECORD_PATH = APP_PATH + "dynamic_record/";
        VOICE_CACHE_PATH = APP_PATH + "cache/voice/";
        VIDEO_CACHE_PATH = APP_PATH + "cache/video/";
        CACHE_DRAFTS_BOX = APP_PATH + "cache/drafts_box/";
        DB_CACHE_PATH = APP_PATH + "cache/drafts_db/";
        FM_DOWNLOAD_PATH = APP_PATH + "FMDownload/";
        SCREEN_SHOT_PATH = APP_PATH + "screen_shot/";
        TEMP_PATH = APP_PATH + "temp/";
        APK_FILE_PATH = APP_PATH + "langapp.apk";
        ADVERT_IMG_PATH = "/advert/advert_img/";   //开屏广告 image地址
        APATCH_APK_PATH = "/advert/advert_apk/";   //app补丁包 byte地址
        LOG_PATH = APP_PATH + "log/";
    }

    /**
     * 接口（静态成员）
     */
    static final String LOGIN = IP + API + APP + "v1/quickLogin";
    /**
     * The endpoints from here on share the prefix IP + "api/app/", and most add VERSION_1 for
     * "v1/". Every userLogin/ endpoint leaves VERSION_1 out, so REGISTER resolves to IP followed
     * by "api/app/userLogin/register". All of them are compile-time constants, so static
     * initialisation order does not matter for them.
     */
    public static final String REGISTER = IP + API + APP + "userLogin/register";    //账号注册
    public static final String REGISTER_SMS_SEND = IP + API + APP + "userLogin/registerSmsSend";    //获取验证码
    public static final String FORGET_PWD_VALID_CODE = IP + API + APP + "userLogin/forgetPwdValidCode";    //验证手机验证码
    public static final String CHECK_USER_ON_FORGET_PWD = IP + API + APP + "userLogin/checkUserOnForgetPwd";    //账号验证 是否注册
    public static final String EMAIL_SEND_ON_FORGET_PWD = IP + API + APP + VERSION_1 + "user/emailSendOnForgetPwd";
    public static final String SMS_SEND_ON_FORGET_PWD = IP + API + APP + VERSION_1 + "user/smsSendOnForgetPwd";
    public static final String SET_NEW_PASSWORD = IP + API + APP + "userLogin/setNewPassword";    //设置新密码
    public static final String CHANGE_USER_PWD = IP + API + APP + "userLogin/changeUserPwd";    //修改密码
    /**
     * Here the version segment comes from VERSION_1, giving IP followed by
     * "api/app/v1/quickLogin/checkToken". LOGIN above spells "v1/" inline and resolves to IP
     * followed by "api/app/v1/quickLogin".
     */
    public static final String CHECK_TOKEN = IP + API + APP + VERSION_1 + "quickLogin/checkToken";    //检测token
    public static final String USER_SMS_SEND = IP + API + APP + "userLogin/userSmsSend";    //获取验证码
    public static final String VALID_USER_PHONE = IP + API + APP + "userLogin/validUserPhone";    //验证手机(绑定手机)
    public static final String SAVE_USER_PHONE = IP + API + APP + "userLogin/saveUserPhone";    //绑定手机号
    public static final String BIND_PHONE = IP + API + APP + "userLogin/bindPhone";
    public static final String USER_HOME = IP + API + APP + VERSION_1 + "user/userHome"; //个人中心详情
    public static final String SELECT_USER_LEVEL = IP + API + APP + VERSION_1 + "user/selectUserLevel";
    public static final String SELECT_USER_RIM_DATA = IP + API + APP + VERSION_1 + "user/selectUserRimData";
    public static final String STAT_PRAISE = IP + API + APP + VERSION_1 + "user/statPraise";
    /**
     * Like the userLogin/ endpoints, every sign/ endpoint leaves VERSION_1 out, as in IP followed
     * by "api/app/sign/userTaskList".
     */
    public static final String USER_TASK_LIST = IP + API + APP + "sign/userTaskList";//用户任务列表
    public static final String GET_TASK_GIVE = IP + API + APP + "sign/getTaskGive";//任务列表领取奖励
    public static final String USER_USE_DETAIL = IP + API + APP + "sign/userUseProp";
    public static final String USER_PROP = IP + API + APP + "sign/userProp";
    public static final String USER_PROP_DETAIL = IP + API + APP + "sign/userPropDetail";
    public static final String UPLOAD_HEAD_PORTRAIT = IP + API + APP + VERSION_1 + "user/setHeadPortrait";  //上传头像
    public static final String SAVE_USER_SIMPLE_INFO = IP + API + APP + VERSION_1 + "user/saveUserSimpleInfo";    //更新信息
    public static final String SAVE_USER_BG_IMAGE = IP + API + APP + VERSION_1 + "user/saveUserBgImage";    //更新背景
    public static final String SAVE_HIDE_VISITOR_SWITCH = IP + API + APP + VERSION_1 + "setting/saveHideVisitorSwitch";    //更新是否显示访客条数
    public static final String SAVE_INVITE_COMMENT_SWITCH = IP + API + APP + VERSION_1 + "setting/saveInviteCommentSwitch";    //更新显示邀请评论的开关
    public static final String SAVE_REMARK_NAME = IP + API + APP + VERSION_1 + "user/saveRemarkName";    //修改备注名称
    public static final String SAVE_USER_TIMBER = IP + API + APP + VERSION_1 + "user/saveUserTimber";    //保存用户声音状态编号
    public static final String VISITOR_LIST = IP + API + APP + VERSION_1 + "user/visitorList"; //访问过个人中心的人员
    public static final String DUB_INTIVE_COMMENT_DEIGN = IP + API + APP + VERSION_1 + "vshowRim/dubIntiveCommentDeign"; //邀人评论配音返回高赞评论
    public static final String GET_LANGUAGE_COURSES = IP + API + APP + "course/getLanguageCourses"; //课程分类
    public static final String GET_COURSE = IP + API + APP + VERSION_1 + "element/getCourse"; //要素库分类
    /**
     * Ends at the "course" segment with no action name, like SPEAK_INDEX and GET_ID_MAP, so it
     * resolves to IP followed by "api/app/v1/course".
     */
    public static final String COURSE = IP + API + APP + VERSION_1 + "course"; //免费课程列表
    public static final String ADD_FAVOUR = IP + API + APP + VERSION_1 + "course/addFavour";
    public static final String DELETE_COURSE = IP + API + APP + VERSION_1 + "course/delUserCourse";
    public static final String BATCH_DEL_USER_COURSE = IP + API + APP + VERSION_1 + "course/batchDelUserCourse";
    public static final String VIP_ADD_COURSE = IP + API + APP + VERSION_1 + "course/vipAddCourse";
    public static final String SELECT_COURSE_COMMENTS = IP + API + APP + VERSION_1 + "course/selectCourseComments";
    public static final String START_SHOW = IP + API + APP + VERSION_1 + "appAdvert/startShow"; //开屏广告
    public static final String ELEMENT_CREATE = IP + API + APP + VERSION_1 + "element/elementCreate"; //要素提交
    public static final String SELECT_ELEMENTS = IP + API + APP + VERSION_1 + "element/selectElements"; //要素列表
    public static final String SELECT_USER_ELEMENTS = IP + API + APP + VERSION_1 + "element/selectUserElements"; //个人要素列表
    public static final String MY_ELEMENTS = IP + API + APP + VERSION_1 + "element/userElements";
    public static final String SELECT_ELEMENT_INFO = IP + API + APP + VERSION_1 + "element/selectElementInfo"; //要素详情
    public static final String SELECT_LANGUAGES = IP + API + APP + VERSION_1 + "element/selectLanguages"; //所有语言科目分类集合
    public static final String VIDEO_ACTIVATE = IP + API + APP + VERSION_1 + "vshow/videoActivate";//激活人数上报
    public static final String BILL_BOARD = IP + API + APP + VERSION_1 + "vshow/billboard";//看板娘数据
    public static final String ADD_SHOW_COLLECT = IP + API + APP + VERSION_1 + "vshow/videoCollect";//添加/取消视频收藏/出品
    public static final String SHOW_INDEX = IP + API + APP + VERSION_1 + "vshow/index"; //秀场首页
    public static final String SELECT_SUB_TITLES = IP + API + APP + VERSION_1 + "vshowRim/selectSubTitlesByInfoId"; //选择等级信息下的字幕
    public static final String SELECT_DIY_SUB_TITLE_INFOS = IP + API + APP + VERSION_1 + "vshowRim/selectDiySubTitleInfos"; //获取用户创建的字幕种类信息
    public static final String SELECT_TIMBERS = IP + API + APP + VERSION_1 + "vshowRim/selectTimbers"; //声纹列表
    public static final String RULE_NAME_MODIFY = IP + API + APP + VERSION_1 + "vshowRim/ruleNameModify"; //匹配规则信息名称修改
    public static final String RULE_SEX_MODIFY = IP + API + APP + VERSION_1 + "vshowRim/ruleSexModify"; //匹配规则信息性别修改
    public static final String WORD_TRANSLATE = IP + API + APP + VERSION_1 + "vshowRim/wordTranslate"; //单词翻译
    /**
     * Contains the version segment twice: VERSION_1 adds "v1/" and the suffix adds "vshow/v1/",
     * giving IP followed by "api/app/v1/vshow/v1/insertShareDub".
     */
    public static final String INSERT_SHARE_DUB = IP + API + APP + VERSION_1 + "vshow/v1/insertShareDub";//上传配音并通知服务器配音合成成功
    public static final String INTEGRAL_INDEX = IP + API + APP + VERSION_1 + "integral/index"; //个人任务中心信息收集
    public static final String GET_SHARE_DUB_TEMPLATE = IP + API + APP + "setting/getShareDubTemplate"; //分享配音的模板
    public static final String DUB_SHARE_TEMPLATE_INDEX = IP + API + APP + "setting/dubShareTemplateIndex";
    public static final String DUB_SUBMIT = IP + API + APP + VERSION_1 + "vshow/dubSubmit";//配音提交
    public static final String SUB_TITLE_SUBMIT = IP + API + APP + VERSION_1 + "vshowRim/subTitleSubmit";//字幕提交
    public static final String SUB_TITLE_REPORT = IP + API + APP + VERSION_1 + "vshowRim/subTitleReport";//字幕举报
    public static final String DEL_DIY_SUB_TITLE = IP + API + APP + VERSION_1 + "vshowRim/delDiySubTitle";//删除创建的字幕
    public static final String TIMBER_AUTHENTICATE = IP + API + APP + VERSION_1 + "vshowRim/timberAuthenticate";//声韵认证
    public static final String SELECT_DUB_SPRONSOR = IP + API + APP + VERSION_1 + "vshowJoin/selectDubSponsorByVideoId";//可邀配音
    public static final String SELECT_UNTOP_HOT_DUB_LIST = IP + API + APP + VERSION_1 + "vshowRim/selectUntopHotDubList";//热门精选
    public static final String SELECT_UN_AUDIT_HOT_DUB = IP + API + APP + VERSION_1 + "vshowRim/selectUnauditHotDub";//Z_热门精选审核数据
    public static final String SELECT_AUDIT_HOT_DUB = IP + API + APP + VERSION_1 + "vshowRim/selectUnauditHotDubByAuditId";//热门精选审核数据
    public static final String USER_AUDIT_HOT_DUB = IP + API + APP + VERSION_1 + "vshowRim/userAuditHotDub";//热门精选审核提交
    public static final String SELECT_DUB_INVITE_COMMENTS = IP + API + APP + VERSION_1 + "vshowRim/selectDubInviteComments";//被邀请人的评论
    public static final String SELECT_DUB_INVITE_COMMENT_INFO = IP + API + APP + VERSION_1 + "vshowRim/selectDubInviteCommentInfo";//评论的字幕翻译结果
    public static final String UPDATE_INVITE_COMMENT_STATUS = IP + API + APP + VERSION_1 + "vshowRim/updateInviteCommentStatus";//改变状态值
    public static final String SELECT_USER_DUB_BGM = IP + API + APP + VERSION_1 + "vshowRim/selectUserDubBgms";//已配背景音乐
    public static final String DUB_DOWN = IP + API + APP + VERSION_1 + "vshowRim/dubDown";//增加下载次数
    public static final String USER_TOP_HOT_DUB = IP + API + APP + VERSION_1 + "vshowRim/userTopHotDub";//PC热门精选个人置顶
    public static final String COMMENT_DUB = IP + API + APP + VERSION_1 + "dubCompetition/commentDub"; //评论配音视频
    public static final String SUBMIT_DUB = IP + API + APP + VERSION_1 + "dubCompetition/submitDub"; //提交配音参赛视频
    public static final String JOIN_COMPETITION = IP + API + APP + VERSION_1 + "dubCompetition/joinCompetition"; //报名参赛
    public static final String COMPETITION_SUBMIT = IP + API + APP + VERSION_1 + "dubCompetition/competitionSubmit";
    public static final String GROUP_DUB_LIST = IP + API + APP + VERSION_1 + "dubCompetition/groupDubList"; //小组赛小组成员配音列表
    public static final String COMPETITION_LIST = IP + API + APP + VERSION_1 + "dubCompetition/competitionList"; //PC端大赛列表
    public static final String DEL_COMPETITION = IP + API + APP + VERSION_1 + "dubCompetition/delCompetition";
    public static final String SELECT_DUB = IP + API + APP + VERSION_1 + "dubCompetition/selectDub";
    public static final String REMOVE_COMPETITION_GROUP_USER = IP + API + APP + VERSION_1 + "dubCompetition/removeGroupUser";
    public static final String COMMENT_DEMO = IP + API + APP + VERSION_1 + "vshow/commentDemo";//评论配音视频
    public static final String SELECT_MY_COURSE_BY_ID = IP + API + APP + VERSION_1 + "course/selectMyCourseById";//课程添加完成主页
    public static final String SELECT_COURSE_BY_ID = IP + API + APP + VERSION_1 + "course/selectCourseById";//课程详情页
    public static final String ADD_COMMENT = IP + API + APP + VERSION_1 + "dynamic/addComment";
    public static final String COMMENT_LIST = IP + API + APP + VERSION_1 + "dynamic/commentList";
    public static final String DYNAMIC_LIST = IP + API + APP + VERSION_1 + "dynamic/dynamicList";//动态列表
    public static final String DYNAMIC_COLLECT_LIST = IP + API + APP + VERSION_1 + "dynamic/dynamicCollectList";//收藏的动态列表
    public static final String DYNAMIC_PUBLISH = IP + API + APP + VERSION_1 + "dynamic/dynamicPublish"; //动态发布
    public static final String DYNAMIC_PRAISE = IP + API + APP + VERSION_1 + "dynamic/dynamicPraise"; //动态点赞
    public static final String SELECT_USER_BLACK_LIST = IP + API + APP + VERSION_1 + "dynamic/selectUserBlacklist";//获取用户黑名单
    public static final String ADD_DYNAMIC_BLACK_LIST = IP + API + APP + VERSION_1 + "dynamic/addBlacklist";//加入黑名单
    public static final String RM_DYNAMIC_BLACK_LIST = IP + API + APP + VERSION_1 + "dynamic/rmBlacklist";//移出黑名单
    public static final String ADD_DYNAMIC_INFORM = IP + API + APP + VERSION_1 + "dynamic/addDynamicInform";//举报动态
    public static final String SAVE_DYNAMIC_COLLECT = IP + API + APP + VERSION_1 + "dynamic/saveDynamicCollect";//收藏动态
    public static final String DELETE_DYNAMIC = IP + API + APP + VERSION_1 + "dynamic/deleteDynamic";//删除个人动态
    public static final String DYNAMIC_INFO = IP + API + APP + VERSION_1 + "dynamic/dynamicInfo"; //动态详情
    public static final String DYNAMIC_COMMENT_REPORT = IP + API + APP + VERSION_1 + "dynamic/commentReport"; //动态评论举报
    public static final String DELETE_COMMENT = IP + API + APP + VERSION_1 + "dynamic/deleteComment"; //删除评论
    public static final String REQUEST_ADD_GROUP = IP + API + APP + VERSION_1 + "group/requestAddGroup";
    public static final String USER_REQUEST_LIST = IP + API + APP + VERSION_1 + "group/userRequestList";
    public static final String USER_REQUEST_INFO = IP + API + APP + VERSION_1 + "group/userRequestInfo";
    public static final String GROUP_INFO = IP + API + APP + VERSION_1 + "group/groupInfo";
    public static final String GROUP_INFO_LIST = IP + API + APP + VERSION_1 + "group/groupInfoList";
    public static final String GROUP_USER_INFO = IP + API + APP + VERSION_1 + "group/groupUserInfo";
    public static final String GROUP_USER_LIST = IP + API + APP + VERSION_1 + "group/groupUserList";
    public static final String GROUP_USER_COUNT_LIMIT_UPGRADE = IP + API + APP + VERSION_1 + "group/groupUserCountLimitUpgrade";
    public static final String UPDATE_GROUP_USER = IP + API + APP + VERSION_1 + "group/updateGroupUser";
    public static final String QUIT_GROUP = IP + API + APP + VERSION_1 + "group/quitGroup";
    public static final String SET_MUTE = IP + API + APP + VERSION_1 + "group/setMute";
    public static final String CANCEL_USER = IP + API + APP + VERSION_1 + "user/cancelUser";
    public static final String BEFORE_CANCEL_USER = IP + API + APP + VERSION_1 + "user/beforeCancelUser";
    public static final String RECALL_CANCEL_USER = IP + API + APP + VERSION_1 + "user/recallCancelUser";
    public static final String INSERT_USER_COMPLETE_TASK = IP + API + APP + VERSION_1 + "groupTask/insertUserCompleteTask";
    public static final String GROUP_TASK_INFO = IP + API + APP + VERSION_1 + "groupTask/groupTaskInfo";
    public static final String INSERT_GROUP_TASK = IP + API + APP + VERSION_1 + "groupTask/insertGroupTask";
    public static final String GROUP_DUBTASK_INFO = IP + API + APP + VERSION_1 + "groupTask/groupDubTaskInfo";
    public static final String EXPIRED_GROUP_TASK_LIST = IP + API + APP + VERSION_1 + "groupTask/expiredGroupTaskList";
    public static final String DELETE_GROUP_TASK = IP + API + APP + VERSION_1 + "groupTask/deleteGroupTask";
    public static final String INSERT_QUALIFIED = IP + API + APP + VERSION_1 + "group/insertQualified";
    public static final String CREATE_PERMIT = IP + API + APP + VERSION_1 + "dubCompetition/createPermit";//获取创建主题的权限
    /**
     * Spells "v1/" inline instead of using VERSION_1. The result equals the VERSION_1 form, and
     * SET_USER_COMMENT_PERMIT is built the same way.
     */
    public static final String SELECT_USER_COMMENT_PERMIT = IP + API + APP + "v1/setting/selectUserCommentPermit";//获取用户评论功能权限
    public static final String SELECT_COMPETITION_BY_ID = IP + API + APP + VERSION_1 + "dubCompetition/selectCompetitionById";//比赛主题详情
    public static final String EXTENSION_EXPIRE_TIME = IP + API + APP + VERSION_1 + "dubCompetition/extensionExpireTime";//延期功能
    public static final String UPDATE_COMPETITION = IP + API + APP + VERSION_1 + "dubCompetition/updateCompetition";//修改大赛
    public static final String CLOSE_COMPETITION = IP + API + APP + VERSION_1 + "dubCompetition/closeCompetition";//结束参赛
    public static final String START_COMPETITION = IP + API + APP + VERSION_1 + "dubCompetition/startCompetition";//开始大赛
    public static final String SELECT_COMPETITION_USER = IP + API + APP + VERSION_1 + "dubCompetition/selectCompetitionUser";//大赛参赛视频列表
    public static final String SELECT_DUB_BY_ID = IP + API + APP + VERSION_1 + "vshow/selectDubById";//配音视频详情
    public static final String SELECT_VIDEO_BY_ID = IP + API + APP + VERSION_1 + "vshow/selectVideoById";
    public static final String SELECT_USER_OTHER_DUB = IP + API + APP + VERSION_1 + "vshow/selectUserOtherDub";
    public static final String SELECT_HOT_DUB_LIST = IP + API + APP + VERSION_1 + "vshow/selectHotDubList";
    public static final String EXPERT_AUDIT_LIST = IP + API + APP + VERSION_1 + "vshow/expertAuditList";
    public static final String LIKE_VIDEO = IP + API + APP + VERSION_1 + "vshow/likeVideo";
    public static final String SEARCH_BY_NAME = IP + API + APP + VERSION_1 + "vshow/searchByName";
    public static final String SELECT_COMMENT_LIST = IP + API + APP + "music/selectCommentList";
    public static final String UPDATE_FORWARD_COUNT = IP + API + APP + "music/updateForwardCount";
    public static final String ADD_COURSE_COMMENT = IP + API + APP + VERSION_1 + "course/addCourseComment"; //vip课程评论/添加默认星
    public static final String UPDATE_COURSE_PLAY_LOG = IP + API + APP + VERSION_1 + "course/updateCoursePlayLog";//更新播放次数
    public static final String SELECT_SINGER_BY_NAME = IP + API + APP + "music/selectSingerByName"; //搜索歌手
    public static final String SELECT_MUSIC_BY_ID = IP + API + APP + "music/selectMusicById"; //byID搜索音乐
    public static final String SELECT_JURY_INVITE = IP + API + APP + VERSION_1 + "dubCompetition/selectJuryInvite";//邀请陪审老师
    public static final String USER_INFO = IP + API + APP + VERSION_1 + "group/userInfo";
    public static final String DISMISS_GROUP = IP + API + APP + VERSION_1 + "group/dismissGroup";
    public static final String UPDATE_GROUP = IP + API + APP + VERSION_1 + "group/updateGroup";
    public static final String GAG_GROUP_USER = IP + API + APP + VERSION_1 + "group/gagGroupUser";
    public static final String INVITE_COMMENT_SWITCH = IP + API + APP + VERSION_1 + "setting/inviteCommentSwitch";
    public static final String SEARCH_LABEL_BY_NAME = IP + API + APP + VERSION_1 + "vshow/searchLabelByName";
    public static final String SELECT_GROUP_VIDEOS = IP + API + APP + VERSION_1 + "dubCompetition/selectGroupVideos"; //获取用户所有的小分队参赛视频
    public static final String UPDATE_GROUP_VIDEO = IP + API + APP + VERSION_1 + "dubCompetition/updateGroupVideo";//转移视频
    public static final String ADD_GROUP_USER = IP + API + APP + VERSION_1 + "group/addGroupUser";
    public static final String REQUEST_GROUP_USER = IP + API + APP + VERSION_1 + "group/batchInviteUser";
    public static final String SEARCH_JURY_USER = IP + API + APP + VERSION_1 + "dubCompetition/searchJuryUser";
    public static final String CLOSE_DUB_SPONSOR = IP + API + APP + VERSION_1 + "vshowJoin/closeDubSponsor"; //发起人关闭配音
    public static final String DEBLOCK_JOIN = IP + API + APP + VERSION_1 + "vshowJoin/deblockJoin";//信用分解锁
    public static final String LOCK_JOIN = IP + API + APP + VERSION_1 + "vshowJoin/lockJoin";//竞赛填写信用分
    public static final String REMOVE_JURY = IP + API + APP + VERSION_1 + "dubCompetition/removeJury";
    public static final String REJECT_JOIN = IP + API + APP + VERSION_1 + "vshowJoin/rejectJoin";//取消配音
    public static final String SELECT_DUB_JOIN_INFO = IP + API + APP + VERSION_1 + "vshowJoin/selectDubJoinInfo";//邀人详情
    public static final String DUB_JOIN_SUBMIT = IP + API + APP + VERSION_1 + "vshowJoin/dubJoinSubmit";//报名配音
    public static final String DUB_JOIN_PLAZA = IP + API + APP + VERSION_1 + "vshowJoin/dubJoinPlaza";//配音大厅
    public static final String DUB_READY = IP + API + APP + VERSION_1 + "vshowJoin/dubReady";//配音准备
    public static final String GENERATE_DUB_PRODUCT = IP + API + APP + VERSION_1 + "vshowJoin/generateDubProduct";//合成配音
    public static final String INVITE_DUB_JOIN = IP + API + APP + VERSION_1 + "vshowJoin/inviteDubJoin";//邀人配音
    public static final String INVITE_ATTENTION_LIST = IP + API + APP + VERSION_1 + "vshowJoin/inviteAttentionList";
    public static final String JOIN_TO_SIMPLE = IP + API + APP + VERSION_1 + "vshowJoin/joinToSimple";
    public static final String SELECT_PAGE_USER_JOIN = IP + API + APP + VERSION_1 + "vshowJoin/selectpageUserJoin";//获取配音邀请列表
    public static final String TOP_DUB_SPONSOR = IP + API + APP + VERSION_1 + "vshowJoin/topDubSponsor";//置顶
    public static final String DUB_SPONSOR = IP + API + APP + VERSION_1 + "vshowJoin/dubSponsor";//发起配音
    public static final String EXHIBITION_DUB_COMMENT = IP + API + APP + VERSION_1 + "vshowRim/exhibitionDubComment";//评论是否展示在直接
    public static final String INVITED_COMMENT_DUB = IP + API + APP + VERSION_1 + "vshowRim/invitedCommentDub";//接受邀人评论
    public static final String INVITE_COMMENT_DUB = IP + API + APP + VERSION_1 + "vshowRim/inviteCommentDub";//邀请评论
    public static final String HOT_DUB_AUDIT_LIST = IP + API + APP + VERSION_1 + "vshow/hotDubAuditList";//已审列表
    public static final String FRIEND_DUB = IP + API + APP + VERSION_1 + "vshow/friendDub";  //好友视频
    /**
     * No music/ endpoint adds VERSION_1, so this one resolves to IP followed by
     * "api/app/music/index". Most of the fm/ endpoints beside them do add it, though LISTEN_SHARE
     * does not.
     */
    public static final String MUSIC_INDEX = IP + API + APP + "music/index";   //fm主页
    public static final String MUSIC_PLAY = IP + API + APP + "music/musicPlay";    //fm播放
    public static final String DEL_MUSIC = IP + API + APP + "music/delMusic";  //删除音乐
    public static final String ADD_MUSIC = IP + API + APP + "music/addMusic";  //添加音乐
    public static final String SELECT_LISTENS = IP + API + APP + VERSION_1 + "fm/selectListens";    //听力列表
    public static final String SELECT_LISTEN_VIDEO = IP + API + APP + VERSION_1 + "vshow/selectListenVideo";    //听操作
    public static final String SELECT_USER_LISTEN = IP + API + APP + VERSION_1 + "vshow/selectUserListen";    //听力Top
    public static final String LISTEN_SHARE = IP + API + APP + "fm/listenShare";
    public static final String MUSIC_PRAISE = IP + API + APP + "music/musicPraise";    //点赞
    public static final String MUSIC_ADD_COMMENT = IP + API + APP + "music/addComment";    //加入评论
    public static final String DEL_COMMENT = IP + API + APP + "music/delComment";  //删除评论
    public static final String MUSIC_COMMENT_PRAISE = IP + API + APP + "music/commentPraise";    //评论点赞
    public static final String LISTEN_DETAIL = IP + API + APP + VERSION_1 + "fm/listenDetail";   //听力首页
    public static final String RECOMMEND_MUSIC = IP + API + APP + "music/recommendMusic"; //推荐音乐
    public static final String SELECT_PAGE_MUSIC_LIST = IP + API + APP + "music/selectpageMusicList";  //音乐翻页
    public static final String SELECT_PAGE_REWARD_PRAISE_LIST = IP + API + APP + VERSION_1 + "vshow/selectpageRewardPraiseList";  //点赞打赏列表
    public static final String SELECT_PAGE_RECOMMEND_LIST = IP + API + APP + "music/selectpageRecommendList";
    /**
     * Every account/ endpoint also leaves VERSION_1 out, as in IP followed by
     * "api/app/account/rewardToCash".
     */
    public static final String REWARD_TO_CASH = IP + API + APP + "account/rewardToCash";  //打赏记录转换信息数
    public static final String SELECT_REWARD_RECORD = IP + API + APP + "account/selectRewardRecord";  //查询打赏记录数
    public static final String SELECT_REWARD_ACCOUNT = IP + API + APP + "account/selectRewardAccount";  //账户打赏记录数
    public static final String SELECT_CASH_ACCOUNT = IP + API + APP + "account/selectCashAccount";  //账户提现记录数
    public static final String SAVE_CASH_ACCOUNT_INFO = IP + API + APP + "account/saveCashAccountInfo";  //账户提现信息转换
    public static final String SELECT_CASH_PAY_LOG = IP + API + APP + "account/selectCashPayLog";  //查询提现支付记录
    public static final String ABSTRACT_SEARCH = IP + API + APP + VERSION_1 + "vshow/abstractSearch";  //全局搜索
    public static final String TONGUE_SCENE = IP + API + APP + "speak/tongueScene"; //绕口令
    public static final String SPEAK_INDEX = IP + API + APP + VERSION_1 + "speak";
    public static final String UPDATE_PLAY_LOG = IP + API + APP + VERSION_1 + "speak/updatePlayLog";
    public static final String SELECT_USER_COLLECTS = IP + API + APP + VERSION_1 + "speak/selectUserCollects";
    public static final String CONTENT_REPORT = IP + API + APP + VERSION_1 + "group/contentReport";
    public static final String MANAGER_SETTING = IP + API + APP + VERSION_1 + "group/managerSetting"; //管理员设置
    public static final String REMOVE_GROUP_USER = IP + API + APP + VERSION_1 + "group/removeGroupUser";
    public static final String EXPERT_RECOMMEND = IP + API + APP + VERSION_1 + "vshow/expertRecommend"; //达人评论
    public static final String USER_DUB_REPRESENT = IP + API + APP + VERSION_1 + "vshow/userDubRepresent"; //获取已提交+已参赛视频
    public static final String SELECT_DUB_TYPE_LIST = IP + API + APP + VERSION_1 + "vshow/selectDubTypeList"; //获取配音类型列表
    public static final String USER_COLLECT_LIST = IP + API + APP + VERSION_1 + "vshow/getUserCollects"; //获取收藏视频列表
    public static final String SEARCH_USER_DUB_LIST = IP + API + APP + VERSION_1 + "vshow/userDubList"; //获取已提交配音
    public static final String INVITE_JURY = IP + API + APP + VERSION_1 + "dubCompetition/inviteJury";//邀请评审
    public static final String GET_WINNERS = IP + API + APP + VERSION_1 + "dubCompetition/getWinners";//大师赛中获取评奖结果数据
    public static final String GET_COMPETITION_RULE = IP + API + APP + VERSION_1 + "dubCompetition/getCompetitionRule";//大师赛中获取评奖规则
    public static final String GET_WINNER_INFO = IP + API + APP + VERSION_1 + "dubCompetition/getWinnerInfo";//大师赛中获取评奖结果数据(合并)
    public static final String INFORM_JURY = IP + API + APP + VERSION_1 + "dubCompetition/informJury";//通知
    public static final String GET_ID_MAP = IP + API + APP + VERSION_1 + "fm";
    public static final String UPDATE_JURY_STATUS = IP + API + APP + VERSION_1 + "dubCompetition/updateJuryStatus";
    public static final String GROUP_LABEL_TYPE = IP + API + APP + VERSION_1 + "group/groupLabelType";//群组类型
    /**
     * Ends with "?json=", so callers append the query value directly to this string. Any value
     * appended must be encoded for a URL query.
     */
    public static final String LISTEN_RESULT = IP + API + APP + VERSION_1 + "vshow/ListenResult?json=";
    public static final String PAST_HOT_DUB_LIST = IP + API + APP + VERSION_1 + "vshow/pastHotDubList"; //已审列表
    public static final String SQUARE_GROUP_LIST = IP + API + APP + VERSION_1 + "group/squareGroupList"; //广场所有小组集合
    public static final String INSERT_GROUP = IP + API + APP + VERSION_1 + "group/insertGroup"; //创建小组
    public static final String STATEMENT_COLLECT = IP + API + APP + VERSION_1 + "speak/statementCollect"; //个人作品夹用户收藏
    public static final String MY_GROUPS = IP + API + APP + VERSION_1 + "group/myGroups";//个人小组集合
    public static final String MY_COURSE_LIST = IP + API + APP + VERSION_1 + "course/myCourses";//个人课程列表
    public static final String SELECT_STATEMENTS = IP + API + APP + VERSION_1 + "speak/selectStatements"; //个人作品夹语料收藏
    public static final String SELECT_TOPICS = IP + API + APP + VERSION_1 + "speak/selectTopics";//所有主题集合
    /**
     * Has no VERSION_1 and no segment before the name, giving IP followed by
     * "api/app/selectUserCardLog".
     */
    public static final String SELECT_USER_CARD_LOG = IP + API + APP + "selectUserCardLog";//查看礼物状态
    /**
     * Target of sendErrorFailure(). It resolves to IP followed by "api/app/setting/userFeedback".
     */
    public static final String USER_FEED_BACK = IP + API + APP + "setting/userFeedback";//提交反馈
    public static final String USER_RECOMMEND_DUB_LIST = IP + API + APP + VERSION_1 + "vshow/userRecommendDubList";//PC个人中心-配音视频列表
    public static final String USER_RECOMMEND_SUPEROIR = IP + API + APP + VERSION_1 + "vshow/userRecommendSuperoir";//PC个人中心-大神列表
    public static final String HOT_DUB_RECOMMEND = IP + API + APP + VERSION_1 + "vshow/hotDubRecommend";//热门精选视频评论列表
    public static final String INDEX_LIKE_DUB = IP + API + APP + VERSION_1 + "vshow/indexLikeDub";//用户喜欢配音
    public static final String SET_USER_COMMENT_PERMIT = IP + API + APP + "v1/setting/setUserCommentPermit";//用户自定义开关
    public static final String SELECT_COMMENT_INVITE_USER = IP + API + APP + VERSION_1 + "vshowRim/selectCommentInviteUser";//查询邀人评论列表
    public static final String SUPERIOR_LIST = IP + API + APP + VERSION_1 + "vshow/superiorList";//达人推荐列表
    public static final String SUPERIORS = IP + API + APP + VERSION_1 + "vshow/superiors"; //获取达人用户信息
    public static final String SET_DUB_COVER = IP + API + APP + VERSION_1 + "dub/setDubCover";    //设置配音封面
    public static final String SHOW_SEARCH = IP + API + APP + VERSION_1 + "vshow/search";        //新数据获取接口
    /**
     * SHOW_SET and SELECT_SET_BY_ID below hold the same URL, so either constant reaches the same
     * endpoint.
     */
    public static final String SHOW_SET = IP + API + APP + VERSION_1 + "vshow/selectSetById";        //获取陪音集合
    public static final String SELECT_SET_BY_ID = IP + API + APP + VERSION_1 + "vshow/selectSetById";
    public static final String DEL_USER_DUB = IP + API + APP + VERSION_1 + "vshow/delUserDub";        //取消作品
    public static final String OFTEN_VIDEO = IP + API + APP + VERSION_1 + "vshow/oftenVideo";        //常用 公开 草稿箱
    public static final String SEARCH_USER_DUB = IP + API + APP + VERSION_1 + "vshow/searchUserDub";        //获取用户已配音
    /**
     * Uses a literal "v3/" segment in place of VERSION_1, giving IP followed by
     * "api/app/v3/vshow/search". SHOW_SEARCH above is the "v1/" form of the same path.
     */
    public static final String SHOW_V2_SEARCH = IP + API + APP + "v3/vshow/search";

    public static final String GET_ADVERTISEMENT = IP + API + APP + "advertisement/getAdvertisement";

    //支付接口
    public static final String COURSE_ORDER_DETAIL = IP + API + APP + VERSION_1 + "pay/courseOrderDetail"; //课程详情
    /**
     * The payment endpoints mix two forms. Some use VERSION_1, while PAY_CANCEL,
     * VIP_ORDER_READY_PAY and SEARCH_VIP_ORDER_DETAIL use an "android/" segment instead, as in IP
     * followed by "api/app/pay/android/payCancel".
     */
    public static final String PAY_CANCEL = IP + API + APP + "pay/android/payCancel"; //取消支付
    public static final String COURSE_ORDER_READY_PAY = IP + API + APP + VERSION_1 + "pay/courseOrderReadyPay"; //支付宝生成订单
    public static final String COMBINATION_ORDER_DETAIL = IP + API + APP + VERSION_1 + "pay/combinationOrderDetail"; //组合课程详情
    public static final String VIP_ORDER_READY_PAY = IP + API + APP + "vipPay/android/vipOrderReadyPay"; //VIP支付生成订单
    public static final String COMBINATION_COURSE_ORDER_READY_PAY = IP + API + APP + VERSION_1 + "pay/combinationCourseOrderReadyPay"; //支付宝组合支付生成订单
    public static final String SELECT_VIP_PRICE = IP + API + APP + VERSION_1 + "pay/selectVipPrice"; //获取Vip价格
    public static final String SEARCH_VIP_ORDER_DETAIL = IP + API + APP + "vipPay/android/searchVipOrderDetail"; //VIP支付宝验证支付状态
    public static final String SEARCH_COMBINATION_COURSE_PRICE = IP + API + APP + VERSION_1 + "pay/searchCombinationCoursePrice"; //大神精品课     处理特殊逻辑接口

    //华为支付
    public static final String HW_QUICK_LOGIN = IP + API + APP + VERSION_1 + "quickLogin/huaweiLogin";          //华为第三方快速登录
    public static final String HUAWEI_PAY_VERIFY = IP + API + APP + VERSION_1 + "pay/huaweiPayVerify";          //华为支付验证


    //微信
    public static final String WX_QUICK_LOGIN = IP + API + APP + VERSION_1 + "quickLogin/wxLogin";          //微信第三方快速登录

    //新浪
    public static final String SINA_QUICK_LOGIN = IP + API + APP + VERSION_1 + "quickLogin/sinaLogin";          //新浪第三方快速登录


    //积分商城
    public static final String HIDE_VISITOR_SWITCH = IP + API + APP + VERSION_1 + "setting/hideVisitorSwitch"; //是否显示访客记录
    public static final String INTEGRAL_AMOUNT = IP + API + APP + VERSION_1 + "integral/integralAmount"; //积分任务列表
    public static final String INTEGRAL_SELL_LIST = IP + API + APP + VERSION_1 + "integral/integralSellList"; //积分商品列表
    public static final String INTEGRAL_USE = IP + API + APP + VERSION_1 + "integral/integralUse"; //使用积分
    public static final String INTEGRAL_READY_PAY = IP + API + APP + VERSION_1 + "pay/integralReadyPay"; //积分支付宝请求订单
    public static final String SELECT_INTEGRAL_USE = IP + API + APP + VERSION_1 + "integral/selectIntegralUse"; //积分使用记录
    public static final String SELECT_INTEGRAL_INFO = IP + API + APP + VERSION_1 + "integral/selectIntegralInfo"; //积分获取记录

    //装扮
    public static final String SELECT_SELL_FACE_SURROUND = IP + API + APP + VERSION_1 + "prop/decorate/selectSellFaceSurround";//出售中的装扮
    /**
     * The decoration endpoints nest two segments, "prop/decorate/", under the v1 prefix, giving IP
     * followed by "api/app/v1/prop/decorate/selectUserFaceSurround".
     */
    public static final String SELECT_USER_FACE_SURROUND = IP + API + APP + VERSION_1 + "prop/decorate/selectUserFaceSurround";//仓库中的装扮
    public static final String INTEGRAL_BUY_FACE_SURROUND = IP + API + APP + VERSION_1 + "prop/decorate/integralBuyFaceSurround";//积分购买装扮
    public static final String USE_FACE_SURROUND = IP + API + APP + VERSION_1 + "prop/decorate/useFaceSurround";//使用装扮
    public static final String SELECT_USER_FACE_SURROUND_BUY_LOGS = IP + API + APP + VERSION_1 + "prop/decorate/selectUserFaceSurroundBuyLogs";//装扮购买记录

    //版本更新
    public static final String CHECK_UPDATE = IP + API + APP + "setting/v1/checkUpdate";//设置版本

    //要素审核
    public static final String AUDIT_TASKS = IP + API + APP + VERSION_1 + "element/auditTasks";//提交给要素审核
    public static final String GET_AUDIT_TASK = IP + API + APP + VERSION_1 + "element/getAuditTask";//拉取审核
    public static final String AUDIT_RESULT_SUBMIT = IP + API + APP + VERSION_1 + "element/auditResultSubmit";//保存审核通过
    public static final String MY_AUDIT_TASKS = IP + API + APP + VERSION_1 + "element/myAuditTasks";//审核要素列表
    public static final String AUDIT_RULE = IP + API + APP + VERSION_1 + "element/auditRule";//审核规则

    /**
     * A full literal URL on the same host as IP2, not built from it, so changing IP2 does not move
     * it. LEVEL_RULE_IMG below is written the same way.
     */
    public static final String ELEMENT_COURSE_FOR_PC = "https://media.langapp.example/images/linshi/elementCourseForPC.png";//要素库+课程PC端展示图

    public static final String LEVEL_RULE_IMG = "https://media.langapp.example/images/levelIcon/level_rule.png";//积分商城等级规则说明封面图片

    /**
     * Built on IP directly, without the "api/app/" prefix. SHARE_DATA below writes that prefix as
     * a literal and resolves to IP followed by "api/app/news/detail".
     */
    public static final String INFORMATION_CONTENT = IP + "news/detail_wap/";//资讯内容地址
    public static final String SHARE_DATA = IP + "api/app/news/detail";//相应数据

    /**
     * The IP2 constants supply their own leading "/" because IP2 has no trailing slash. PIC_TITLE
     * ends with "/", so a file name can be appended to it, while VIDEO_TITLE does not.
     */
    public static final String MUSIC_BG_IMG = IP2 + "/Image/jane-doe-170388-unsplash-m45in(2).png";
    public static final String PIC_TITLE = IP2 + "/Image/course/middle/";
    public static final String VIDEO_TITLE = IP2 + "/Video";

    /**
     * These dub-show endpoints mostly use VERSION_1, but the two apiFileUpload/ ones do not, as in
     * IP followed by "api/app/apiFileUpload/signUploadResultPath".
     */
    public static final String DUB_SHOW_LIST = IP + API + APP + VERSION_1 + "vshow/dubShowList";        //加载数据
    public static final String SIGN_UPLOAD_RESULT_PATH = IP + API + APP + "apiFileUpload/signUploadResultPath";    //上传的原声
    public static final String BATCH_UPLOAD_REPATH = IP + API + APP + "apiFileUpload/batchUploadRePath";   //上传的视频
    public static final String ADD_DUB_SHOW_COMMENT = IP + API + APP + VERSION_1 + "vshow/dubCommentSubmit";    //添加评论
    public static final String DUB_COMMENT_LIST = IP + API + APP + VERSION_1 + "vshow/dubCommentList";      //评论列表
    public static final String DUB_COMMENT_PRAISE = IP + API + APP + VERSION_1 + "vshow/DubCommentPraise";      //评论点赞
    public static final String DUB_COMMENT_REPORT = IP + API + APP + VERSION_1 + "vshow/dubCommentReport";      //评论举报
    public static final String DUB_PRAISE = IP + API + APP + VERSION_1 + "vshow/dubPraise";     //点赞
    public static final String DELETE_DUB_COMMENT = IP + API + APP + VERSION_1 + "vshow/deleteDubComment";     //删除评论

    /**
     * These blacklist endpoints sit under "user/", separate from ADD_DYNAMIC_BLACK_LIST and
     * RM_DYNAMIC_BLACK_LIST under "dynamic/".
     */
    public static final String ADD_BLACK_LIST = IP + API + APP + VERSION_1 + "user/addBlacklist";//加入黑名单
    public static final String RM_BLACK_LIST = IP + API + APP + VERSION_1 + "user/rmBlacklist";//移出黑名单
    public static final String BLACK_LIST = IP + API + APP + VERSION_1 + "user/blacklist";//个人黑名单列表
    public static final String FANS_LIST = IP + API + APP + VERSION_1 + "user/fansList";//个人粉丝列表
    public static final String FOCUS = IP + API + APP + VERSION_1 + "user/focus";//关注个人

    //云控
    public static final String USER_STAR = IP + API + APP + VERSION_1 + "userStar";//云控平台首页
    /**
     * USER_STAR above has no action name and resolves to IP followed by "api/app/v1/userStar".
     * This constant adds "/searchUser" to that path.
     */
    public static final String USER_STAR_SEARCH_USER = IP + API + APP + VERSION_1 + "userStar/searchUser";//明星列表搜索
    /**
     * Placed with the userStar constants, but its path is under dubCompetition/, giving IP
     * followed by "api/app/v1/dubCompetition/joinCompetitionByNo".
     */
    public static final String JOIN_COMPETITION_BY_NO = IP + API + APP + VERSION_1 + "dubCompetition/joinCompetitionByNo";//云控平台 赛事号加入比赛
}
