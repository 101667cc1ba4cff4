/*
 * Sets up process-wide state when the app starts: static handles to the instance and its context,
 * a lazily built video cache proxy, and Universal-Image-Loader. Lifecycle callbacks registered in
 * onCreate keep `activities` ordered by most recent resume, and the lookup and finish helpers read
 * that list under a lock on the list itself. The start-up requests each post their reply to a
 * main-looper Handler, checked for message what 1; that handler parses it and stores the result,
 * either in SharedPreferences or as files.
 */
package com.melnelix.peiyinkuang.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.blankj.utilcode.util.Utils;
import com.media.cache.VideoProxyServer;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.model.UpdateInfo;
import com.melnelix.peiyinkuang.utils.GlobalName;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.MyImageDownloader;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.mob.MobSDK;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: the app context, the stack of open activities, the shared image loader and
 * video cache, and the start-up work (update check, advert images).
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null in code that runs before the application object
     * is created.
     */
    private static MyApplication instance;
    private static Context appContext;
    /**
     * Built on first use by getVideoCache and kept for the life of the process.
     */
    private static VideoProxyServer videoCache;

    /** Open activities; the one resumed last is at the end. */
    private final List<Activity> activities = new ArrayList<>();

    /**
     * Matched against getClass().getName(), so renaming or moving the home screen class silently
     * breaks getIndexActivity and finishMainActivities.
     */
    private static final String INDEX_ACTIVITY = "com.melnelix.peiyinkuang.IndexActivity";

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The shared video cache proxy. */
    public static synchronized VideoProxyServer getVideoCache(Context context) {
        // The class-level lock stops two threads from each building a proxy. The static proxy
        // always gets the application context, whichever context the caller passes.
        if (videoCache == null) {
            videoCache = new VideoProxyServer(context.getApplicationContext());
        }
        return videoCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the callbacks and the image loader are set up, so code they run can already
        // use getInstance and getAppContext.
        instance = this;
        appContext = getApplicationContext();
        // utilcode's own provider does this where the platform creates the manifest's providers
        Utils.init(this);
        // Created adds, resumed moves to the end, destroyed removes. Example: A created, then B
        // created gives [A, B]; going back to A gives [B, A], so getTopActivity returns A.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                addActivity(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // The resumed screen becomes the top of the stack.
                synchronized (activities) {
                    // Removing first keeps each activity in the list once. If the activity was
                    // absent, remove does nothing and it is still added at the end.
                    activities.remove(activity);
                    activities.add(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                removeActivity(activity);
            }
        });
        initImageLoader();
    }

    /**
     * Universal-Image-Loader, with the project's downloader; image addresses follow the app.server
     * setting like every other request.
     */
    private void initImageLoader() {
        // Decode threads run below normal priority, the disk cache is 100 × 1024 × 1024 =
        // 104,857,600 bytes, and the newest request is processed first. Memory keeps one size per
        // image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(100 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new MyImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) {
                        return super.getStreamFromNetwork(OkHttpUtils.resolveUrl(imageUri), extra);
                    }
                })
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Starts the SDKs that may only run once the user has accepted the agreement.
     */
    public void initAfterAgreement() {
        MobSDK.init(this);
    }

    // ---- activity stack ----

    public void addActivity(Activity activity) {
        // Null is ignored, and the contains check keeps an activity from being listed twice when
        // it is added both by hand and by the created callback.
        if (activity == null) return;
        synchronized (activities) {
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }
    }

    /**
     * Removing an activity that is not listed leaves the list unchanged.
     */
    public void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    /** The screen in front, or null. */
    public Activity getTopActivity() {
        synchronized (activities) {
            // Walks from the end, the most recently resumed, and skips activities already
            // finishing. It returns null when the list is empty or every entry is finishing.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity a = activities.get(i);
                if (!a.isFinishing()) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The open home screen, or null. */
    public Activity getIndexActivity() {
        // Walks from the front and returns the first instance of the home class that is not
        // finishing.
        synchronized (activities) {
            for (Activity a : activities) {
                if (INDEX_ACTIVITY.equals(a.getClass().getName()) && !a.isFinishing()) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Predicate that picks which listed activities finishActivities closes.
     */
    private interface Filter {
        boolean matches(Activity activity);
    }

    private void finishActivities(Filter filter) {
        List<Activity> list;
        synchronized (activities) {
            // Copies the list under the lock and finishes outside it, so lifecycle callbacks that
            // change `activities` cannot disturb the loop.
            list = new ArrayList<>(activities);
        }
        for (Activity a : list) {
            // Skipping activities already finishing avoids calling finish on them a second time.
            if (filter.matches(a) && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    /** Closes every screen but the home screen. */
    public void finishMainActivities() {
        // Every instance of the home class survives, including duplicates.
        finishActivities(a -> !INDEX_ACTIVITY.equals(a.getClass().getName()));
    }

    /** Closes the group screens (txIM Group… activities). */
    public void finishGroupActivities() {
        // A prefix on the full name, so it matches any class in that package whose simple name
        // begins with "Group".
        finishActivities(a -> a.getClass().getName().startsWith("com.melnelix.peiyinkuang.txIM.activity.Group"));
    }

    /** Closes the chat screens (user and group conversations). */
    public void finishConversationActivities() {
        // Matches on the simple name only, so a matching class in any package is closed.
        finishActivities(a -> a.getClass().getSimpleName().endsWith("ConversationActivity"));
    }

    /** Closes the element review screens. */
    public void finishElementReviewActivities() {
        // Exact simple names, so subclasses with other names are not closed.
        finishActivities(a -> {
            String name = a.getClass().getSimpleName();
            return name.equals("ElementReviewActivity") || name.equals("ReviewResultActivity");
        });
    }

    /** Closes the music player screens. */
    public void finishMusicMainActivities() {
        finishActivities(a -> a.getClass().getSimpleName().equals("MusicMainActivity"));
    }

    /** Closes the login, register and password screens. */
    public void finishLoginActivities() {
        // The prefix ends in a dot, so it covers the whole package and its subpackages.
        finishActivities(a -> a.getClass().getName().startsWith("com.melnelix.peiyinkuang.registerOrLogin."));
    }

    /** Closes every screen. */
    public void exitApp() {
        // Only finishes the activities; the process and any services keep running.
        finishActivities(a -> true);
    }

    // ---- background playback ----

    /** Stops the FM and the music player services' playback (before a video or a recording). */
    public void sendStopPlayBroadcasts(Context context) {
        sendFmStopBroadcast(context);
        sendStopBroadcast(context, "MusicPlayService.notifycation.action");
    }

    /** Stops the FM service's playback. */
    public void sendFmStopBroadcast(Context context) {
        sendStopBroadcast(context, "FMPlayService.notifycation.action");
    }

    private void sendStopBroadcast(Context context, String action) {
        // A null context falls back to the application itself.
        Context ctx = context == null ? this : context;
        // The action string is also the extra's key, which carries the value 1.
        Intent intent = new Intent(action);
        // 1 is the services' "close playback" command.
        intent.putExtra(action, 1);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    // ---- start-up requests ----

    /**
     * Asks the server for a newer version. When there is one, GlobalName.isUpdate is set and the
     * UpdateInfo is kept under "updateContent", where the home screen picks it up.
     */
    public void checkAppUpdate() {
        try {
            // The installed version code is what the server's "version" must exceed.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Final so the anonymous Handler below can compare against it.
            final int versionCode = info.versionCode;
            String appName = info.applicationInfo.loadLabel(getPackageManager()).toString();
            ApiParams params = new ApiParams();
            params.put("appName", appName);
            params.put("appVersion", versionCode);
            params.put("appChannel", "00");
            params.put("systemVersion", "");
            params.put("homePageData", 1);
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("appIden", "00");
            // Bound to the main looper, so parsing the reply and writing the preference run on the
            // UI thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only message what 1 with a body is handled; anything else is dropped.
                    if (msg.what != 1 || msg.obj == null) return;
                    ApiParams result = new ApiParams(msg.obj.toString());
                    if (!ApiParams.SUCCESS_STATUS.equals(result.getStatus())) return;
                    String downloadUrl = result.getString("downloadurl", "");
                    Object version = result.get("version");
                    // A version that is not a Number counts as 0, so it never triggers an update.
                    // Example: installed 56, server 57 stores the update; server 56 returns here.
                    int newVersion = version instanceof Number ? ((Number) version).intValue() : 0;
                    // With no download URL or no newer version, nothing is stored and
                    // GlobalName.isUpdate is left as it was.
                    if (TextUtils.isEmpty(downloadUrl) || newVersion <= versionCode) return;
                    Object updateType = result.get("updateType");
                    UpdateInfo updateInfo = new UpdateInfo(downloadUrl,
                            result.getString("appContent", ""),
                            updateType instanceof Number ? ((Number) updateType).intValue() : 0,
                            newVersion,
                            result.getString("fileMd5", ""));
                    GlobalName.isUpdate = true;
                    // Stored as Gson JSON, so renaming UpdateInfo's fields breaks whoever reads it
                    // back.
                    SPUtils.setParam(MyApplication.this, "updateContent", new Gson().toJson(updateInfo));
                }
            };
            // The 1 passed here is the message what that the handler checks for.
            HttpUtil.sendPostEncodeAndResultDecode(params.buildParams(),
                    "https://api.sample-service.example/api/app/setting/v1/checkUpdate", handler, 1, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the current start-up advert images into files/advert/advert_img/&lt;md5 of url&gt;.png,
     * where the welcome screen looks for them on the next start.
     */
    public void downloadAdvertImage() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1 || msg.obj == null) return;
                ApiParams result = new ApiParams(msg.obj.toString());
                // Needs both a success status and a data part before the image list is read.
                if (!ApiParams.SUCCESS_STATUS.equals(result.getStatus()) || result.getData() == null) return;
                List<Object> images = result.getList("images");
                if (images == null) return;
                for (Object image : images) {
                    // Null and empty entries are skipped.
                    if (image == null || TextUtils.isEmpty(image.toString())) continue;
                    String url = image.toString();
                    // The name is the MD5 of the URL, so the same URL always maps to the same file
                    // and the welcome screen can find it from the URL alone.
                    File file = new File(getFilesDir() + GlobalUtil.ADVERT_IMG_PATH + MD5Util.MD5(url) + ".png");
                    // An image already on disk is not fetched again; only new URLs are downloaded.
                    if (file.exists()) continue;
                    // The callback overrides nothing, so the download result is ignored.
                    HttpUtil.downLoadFile(url, file.getAbsolutePath(), new MyFileCallBack() {
                    });
                }
            }
        };
        // The 1 matches the message what checked in handleMessage above.
        ApiRequests.startShowAdvert(handler, 1, -1L);
    }
}
