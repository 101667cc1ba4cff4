/*
 * Two static connectivity checks. Each returns false when the context, activity or
 * ConnectivityManager is missing rather than throwing.
 */
package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) return false;
        // Looks only at the Wi-Fi network type, so a connected mobile network still gives false.
        NetworkInfo wifiNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    /**
     * 检查网络控制
     */
    public static boolean isNetworkAvailable(Activity activity) {
        // A finishing activity is treated as offline.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivity) {
            return false;
        } else {
            // Any network in the CONNECTED state counts, so Wi-Fi or mobile data both give true;
            // an empty array falls through to false.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
