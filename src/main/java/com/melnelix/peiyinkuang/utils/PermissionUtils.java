package com.melnelix.peiyinkuang.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. permission(...).callback(...).request() asks through the served utilcode
 * PermissionUtils (its own transparent activity), so no Activity has to be passed in.
 */
public class PermissionUtils {

    private final String[] permissions;
    private SimpleCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        final SimpleCallback cb = callback;
        com.blankj.utilcode.util.PermissionUtils.permission(permissions)
                .callback(new com.blankj.utilcode.util.PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        if (cb != null) {
                            cb.onGranted();
                        }
                    }

                    @Override
                    public void onDenied() {
                        if (cb != null) {
                            cb.onDenied();
                        }
                    }
                })
                .request();
    }

    /**
     * Whether all the permissions are granted.
     */
    public static boolean isGranted(String... permissions) {
        return com.blankj.utilcode.util.PermissionUtils.isGranted(permissions);
    }

    /**
     * Opens the app's page in the system settings.
     */
    public static void jumpToSetting(Context context) {
        GlobalUtil.jumpToSetting(context);
    }

    /**
     * Whether location (GPS or network) is switched on.
     */
    public static boolean gpsIsOPen(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Whether recording (and storage) may be used; when not, asks for it from the activity with the request
     * code and gives false.
     */
    public static boolean getRecordAudioPermission(Context context, int requestCode) {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[]{Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean granted = true;
        for (String p : needed) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, needed, requestCode);
        }
        return granted;
    }

    /**
     * Opens the system page where the app's notifications are switched on, when they are off.
     */
    public static void getNotifyPermission(Activity activity) {
        if (activity == null || NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }

    /**
     * Result of a permission request.
     */
    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }
}
