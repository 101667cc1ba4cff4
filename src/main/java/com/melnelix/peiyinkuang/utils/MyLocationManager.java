/*
 * Decides whether the device is outside mainland China and reports it once through
 * OnLocalResult.onResult, where true means a non-CN country code was found. checkUploadType reads
 * the "ip_local" preference into isSpeedUp, then checks location permission and GPS. From there it
 * either locates through the system LocationManager (toLocal), asks for permission (startLocal),
 * or shows a retry dialog (showGPSDialog). toLocal starts a timeout, takes a fix, and
 * reverse-geocodes it in showLocation. Every path ends in toResult, which tears down the timeout
 * and listener through onDestroy and delivers at most one result per instance.
 */
package com.melnelix.peiyinkuang.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.melnelix.peiyinkuang.utils.okhttp.OkHttpUtils;
import com.melnelix.peiyinkuang.view.dialog.DoubleChoiceDialog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyLocationManager {

    /**
     * Fetched lazily in toLocal and set back to null by onDestroy, so a later toLocal fetches it
     * again.
     */
    private LocationManager locationManager;
    private final Activity activity;

    /**
     * Selects the updateLocal branch: 0 does nothing; 1 rechecks permission and GPS and may show
     * the dialog; 2 reports false when GPS is off. Each branch resets it to 0 before acting, so a
     * repeated call does nothing.
     */
    private int type;

    private OnLocalResult onLocalResult;
    private Runnable runnable;

    /**
     * Timeouts in milliseconds for countDown: 5000 when isSpeedUp, otherwise 3000.
     */
    private static final int WAIT_LONG_TIME = 5000;
    private static final int WAIT_TIME = 3000;
    private boolean isSpeedUp;
    /**
     * Set on the first delivered result and never reset, so each instance reports once.
     */
    private boolean isReturn;
    /**
     * Keeps the listener from geocoding a second fix if another update arrives before removal
     * takes effect.
     */
    private boolean isLocal;
    private boolean isAMap;

    public void setOnLocalResult(OnLocalResult onLocalResult) {
        this.onLocalResult = onLocalResult;
    }

    public interface OnLocalResult {
        void onResult(boolean isHitWall);
    }

    public MyLocationManager(Activity activity) {
        this.activity = activity;
    }

    public MyLocationManager(Activity activity, OnLocalResult onLocalResult) {
        this.activity = activity;
        this.onLocalResult = onLocalResult;
    }

    public MyLocationManager(Activity activity,boolean isAMap, OnLocalResult onLocalResult) {
        this.activity = activity;
        this.isAMap = isAMap;
        this.onLocalResult = onLocalResult;
    }

    /**
     * Granted with GPS on means locate. Granted with GPS off shows the dialog only when speed-up
     * is enabled, otherwise it reports false. Not granted requests permission only when speed-up
     * is enabled, otherwise it reports false.
     */
    public void checkUploadType() {
        isSpeedUp = SPUtils.getInstance().getBoolean("ip_local", false);

        if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (PermissionUtils.gpsIsOPen(activity)) {
                if (isAMap){
                    initAMapLocation();
                }else {
                    toLocal();
                }
            } else if (isSpeedUp) {
                showGPSDialog("如果您当前处于海外环境的话可以打开开启手机GPS后点击重新定位体验加速");
            } else {
                toResult(false);
            }
        } else {
            if (isSpeedUp) {
                startLocal();
            } else {
                toResult(false);
            }
        }
    }

    private void startLocal() {
        PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // GPS is checked again after the grant because the permission prompt says
                        // nothing about GPS state.
                        if (!PermissionUtils.gpsIsOPen(activity)) {
                            showGPSDialog("如果您当前处于海外环境的话可以打开手机GPS后点击重新定位体验加速");
                        } else {
                            if (isAMap){
                                initAMapLocation();
                            }else {
                                toLocal();
                            }
                        }
                    }

                    @Override
                    public void onDenied() {
                        ToastUtil.showLongToast("定位权限被拒，开启普通上传！如您需要加速上传服务请到应用设置中心赋予应用定位权限!");
                        toResult(false);
                    }
                }).request();
    }

    /**
     * Prefers the network provider over GPS. If the service or both providers are unavailable, it
     * falls back to initAMapLocation, which reports false.
     */
    private void toLocal() {
        LogUtil.i("获取定位服务");
        if (locationManager == null){
            locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) {
            initAMapLocation();
            return;
        }
        List<String> providers = locationManager.getProviders(true);
        String locationProvider;
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            initAMapLocation();
            return;
        }
        // The timeout starts before the lookup. A slow fix or slow geocode is then cut off, and
        // false is reported after 3 or 5 seconds.
        countDown();
        // A cached fix answers at once; otherwise minTime 0 and minDistance 0 ask for the first
        // update as soon as one exists.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            showLocation(location);
        } else {
            locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
        }
    }

    /**
     * Fallback path: it reports false rather than locating another way.
     */
    private void initAMapLocation() {
        toResult(false);
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The listener unregisters itself on the first fix and nulls the field, so onDestroy
            // does not remove it again.
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
            if (!isLocal) {
                isLocal = true;
                showLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Reverse-geocodes to a single address. An empty country code, "CN" or "cn" gives false, and
     * any other code, for example "US", gives true. It is synchronized on the same monitor as
     * toResult.
     */
    private synchronized void showLocation(Location location) {
        Geocoder gc = new Geocoder(activity, Locale.getDefault());
        List<Address> locationList = null;
        try {
            // getFromLocation may do network I/O. An IOException ends the check with false.
            locationList = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            initAMapLocation();
            return;
        }
        if (locationList == null || locationList.isEmpty()) {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            initAMapLocation();
            return;
        }
        Address address = locationList.get(0);
        String CountryCode = address.getCountryCode();
        LogUtil.i("countryCode = " + CountryCode);
        if (TextUtils.isEmpty(CountryCode) || "CN".equals(CountryCode) || "cn".equals(CountryCode)) {
            toResult(false);
        } else {
            toResult(true);
        }
    }

    /**
     * Works the same from raw coordinates, but it matches only uppercase "CN", so a lowercase "cn"
     * code would report true here.
     */
    private void showLocation(double lat, double lon) {
        Geocoder gc = new Geocoder(activity, Locale.getDefault());
        List<Address> locationList;
        try {
            locationList = gc.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            e.printStackTrace();
            toResult(false);
            return;
        }
        if (locationList == null || locationList.isEmpty()) {
            toResult(false);
            return;
        }
        Address address = locationList.get(0);
        String CountryCode = address.getCountryCode();
        LogUtil.i("countryCode = " + CountryCode);
        if (TextUtils.isEmpty(CountryCode) || "CN".equals(CountryCode)) {
            toResult(false);
        } else {
            toResult(true);
        }
    }

    private void showGPSDialog(String message) {
        if (activity.isFinishing()) return;
        // The dialog is posted 800 ms later on the main-thread handler. The finishing check is
        // repeated inside because the activity may close during that delay.
        OkHttpUtils.getInstance().getPostMainThread().postDelayed(() -> { if (activity.isFinishing()) return; new DoubleChoiceDialog.Builder(activity)
                .setIsCancelable(false)
                .setMessage(message)
                .setPositiveButton("重新定位", (dialog, which) -> {
                    // Retry works only once GPS is really on; it dismisses the dialog and reruns
                    // startLocal, otherwise it keeps the dialog and shows a toast.
                    if (PermissionUtils.gpsIsOPen(activity)) {
                        dialog.dismiss();
                        startLocal();
                    } else {
                        ToastUtil.showLongToast("手机位置信息（GPS）服务没有开启!");
                    }
                })
                .setNegativeButton("不加速", (dialog, which) -> {
                    dialog.dismiss();
                    toResult(false);
                }).create().show(); }, 800);
    }

    private synchronized void toResult(boolean isHitWall) {
        // Teardown runs before the isReturn check, so a late timeout or fix still stops the
        // listener. If no callback is set yet, isReturn stays false and a later call can still
        // deliver.
        onDestroy();
        if (isReturn) return;
        if (onLocalResult != null) {
            isReturn = true;
            onLocalResult.onResult(isHitWall);
        }
    }

    public void updateLocal() {
        if (type == 0) {
            return;
        } else if (type == 1) {
            type = 0;
            if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (!PermissionUtils.gpsIsOPen(activity)) {
                    showGPSDialog("您需要打开手机位置信息(GPS)以获得相应地区的服务器进行加速上传!");
                } else {
                        if (isAMap){
                            initAMapLocation();
                        }else {
                            toLocal();
                        }
                }
            } else {
                toResult(false);
            }
        } else if (type == 2) {
            type = 0;
            if (!PermissionUtils.gpsIsOPen(activity)) {
                toResult(false);
            } else {
                if (isAMap){
                    initAMapLocation();
                }else {
                    toLocal();
                }
            }
        }
    }

    /**
     * Only one timeout is pending at a time. The runnable is kept so cancelCountDown can remove
     * that exact instance.
     */
    private void countDown() {
        if (runnable == null) {
            OkHttpUtils.getInstance().getPostMainThread().postDelayed(runnable = () -> toResult(false), isSpeedUp ? WAIT_LONG_TIME : WAIT_TIME);
        }
    }

    private void cancelCountDown() {
        if (runnable != null) {
            OkHttpUtils.getInstance().getPostMainThread().removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Each step checks for null first, so repeated calls, including the one toResult makes, do
     * nothing extra.
     */
    public void onDestroy() {
        cancelCountDown();
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        if (locationListener != null) locationListener = null;
    }

}
