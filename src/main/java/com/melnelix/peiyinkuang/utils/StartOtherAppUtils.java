/*
 * Opens other installed apps by explicit component, by the system launch intent, by a URI, or by
 * scanning launcher activities. startWithPageName2 checks that the package is installed, then
 * calls openPackage. openPackage needs both a context for the target package from
 * getPackageContext and an explicit launcher intent from getAppOpenIntentByPackageName, and starts
 * the app only when both exist. Failures come back as false or null, or as nothing happening, and
 * lookup exceptions are printed rather than thrown.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * 启动其他应用辅助类
 */
public class StartOtherAppUtils {

    /**
     * 启动APP界面
     */
    public static void startWithActivity(Context context, String packageName, String classNameAll) {
        if (context == null) {
            return;
        }
        // An explicit component is set, so no launcher category is needed, but the named activity
        // must be exported or startActivity fails.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName(packageName, classNameAll);
        intent.setComponent(cn);
        intent.putExtra("", "");
        context.startActivity(intent);
    }

    /**
     * 启动APP界面
     */
    public static void startWithPageName(Context context, String packageName) {
        if (context == null) {
            return;
        }
        // Returns null when the package is not installed or has no launcher activity, and in that
        // case nothing is started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.putExtra("", "");
            // NEW_TASK lets the launch work from a non-Activity context such as an application
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 启动APP界面
     */
    public static boolean startWithPageName2(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        if (checkPackInfo(context, packageName)) {
            // The result is true only when the app was actually started, not just found installed.
            return openPackage(context, packageName);
        }
        return false;
    }

    /**
     * 通过URL启动APP界面
     */
    public static void startWithUrl(Context context, String url) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.putExtra("", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 检查包是否存在
     */
    private static boolean checkPackInfo(Context context, String packname) {
        if (context == null) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            // A missing package throws NameNotFoundException, which leaves packageInfo null so the
            // method returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * 打开指定包名下的APP
     */
    public static boolean openPackage(Context context, String packageName) {
        Context pkgContext = getPackageContext(context, packageName);
        Intent intent = getAppOpenIntentByPackageName(context, packageName);
        // Either a failed package context or no launcher activity makes the method return false
        // without starting anything.
        if (pkgContext != null && intent != null) {
            pkgContext.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * 获取指定包名下主Activity的启动Intent，找不到时返回null
     */
    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String mainAct = null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Lists the launcher activities of every installed app, and the loop keeps the first one
        // that belongs to the requested package.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 1);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            ResolveInfo resolveInfo = resolveInfoList.get(i);
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                mainAct = resolveInfo.activityInfo.name;
                break;
            }
        }

        // Covers both an empty result list and a package with no launcher entry.
        if (TextUtils.isEmpty(mainAct)) {
            return null;
        }

        // Making the intent explicit means only the found activity can receive it, while it keeps
        // the MAIN/LAUNCHER action and the task flags set above.
        intent.setComponent(new ComponentName(packageName, mainAct));
        return intent;
    }

    /**
     * 获取包名下的context，包名为本应用时返回传入的context
     */
    public static Context getPackageContext(Context context, String packageName) {
        Context pkgContext = context;
        // A request for this app's own package returns the caller's context unchanged.
        if (!context.getPackageName().equals(packageName)) {
            //利用系统API,通过createPackageContext方法获得包所在APK的Context：
            try {
                pkgContext = context.createPackageContext(packageName,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A null context here makes openPackage report failure.
                pkgContext = null;
            }
        }
        return pkgContext;
    }

}
