/*
 * Downloads one APK file in the background while showing a progress notification, then hands the
 * file to the installer. onStartCommand reads the app name, URL, icon URL and package name from
 * the intent, resolves the target file, builds the notification and submits the download to a
 * thread pool. The worker thread reports start, progress, success, cancel and failure only by
 * sending message codes to the handler, which updates or removes the notification and stops the
 * service. Tapping or clearing the notification, or destroying the service, clears the volatile
 * downloading flag, which the read loop checks on every chunk to stop and delete the partial file.
 */
package com.melnelix.peiyinkuang.mydownload.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApkDownloadService extends Service {

    private static final int DOWN_SUCCESS = 1;
    private static final int DOWN_LOADING = 2;
    private static final int DOWN_ERROR = 3;
    private static final int DOWN_START = 4;
    private static final int DOWN_CANCEL = 5;

    /**
     * Built with the no-argument constructor, so it is tied to the looper of the thread that
     * creates the service, and every notification update below runs there rather than on the
     * download thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case DOWN_SUCCESS://下载成功
                    // Installation is launched before stopSelf, while apkFile still points at the
                    // finished download.
                    installApk();
                    notificationBuilder.setContentText("下载完成");
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    notificationManager.cancel(notificationId);
                    LogUtil.e("DownloadService =DOWN_SUCCESS= ");
                    ApkDownloadService.this.stopSelf();
                    break;
                case DOWN_LOADING://下载中
                    // totalSize is the byte count from the Content-Length header, so from here the
                    // bar is scaled in bytes, not percent.
                    notificationBuilder.setProgress(totalSize, downloadedSize, false);
                    notificationBuilder.setContentText("已下载" + formatProgress(downloadedSize,totalSize));

                    notification = notificationBuilder.build();
                    notificationManager.notify(notificationId, notification);
                    LogUtil.e("DownloadService =DOWN_LOADING= " + formatProgress(downloadedSize,totalSize));
                    break;
                case DOWN_ERROR://下载失败
                    // Error and cancel both drop the notification and stop the service; for a
                    // cancel, the partial file has already been removed in downloadFile.
                    if (notificationBuilder != null){
                        notificationBuilder.setAutoCancel(true);
                    }
                    if (notificationManager != null){
                        notificationManager.cancel(notificationId);
                    }
                    LogUtil.e("DownloadService =DOWN_ERROR= ");
                    ApkDownloadService.this.stopSelf();
                    break;
                case DOWN_START://下载开始
                    notification = notificationBuilder.build();
                    notificationManager.notify(notificationId, notification);
                    break;
                case DOWN_CANCEL://下载取消
                    if (notificationBuilder != null){
                        notificationBuilder.setAutoCancel(true);
                    }
                    if (notificationManager != null){
                        notificationManager.cancel(notificationId);
                    }
                    LogUtil.e("DownloadService =DOWN_CANCEL= ");
                    ApkDownloadService.this.stopSelf();
                    break;

            }
        }

    };



    private String appName;
    private String iconUrl;
    /**
     * The same id is used for startForeground and every later notify, so each update replaces the
     * foreground notification instead of adding a new one.
     */
    private final int notificationId=1;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private static String downloadUrl;
    private File apkFile;
    private NotificationClickReceiver clickReceiver;
    /**
     * Written by the broadcast receiver and onDestroy on the main thread and read by the download
     * loop on a pool thread, hence volatile.
     */
    private volatile boolean downloading;
    private int totalSize;
    /**
     * Accumulates over all chunks; both the progress calculation and formatProgress read it
     * against totalSize.
     */
    private int downloadedSize=0;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerClickReceiver();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as on a system restart of the service, skips all setup and only returns
        // the default result.
        if(intent!=null){

            appName=intent.getStringExtra("Key_App_Name");
            downloadUrl=intent.getStringExtra("Key_Down_Url");
            iconUrl=intent.getStringExtra("Key_App_ICON");
            LogUtil.i("启动下载服务");
            String packageName = intent.getStringExtra("key_app_package_name");
            // The target path is derived from the app name and package name; downloadApk creates
            // it and downloadFile writes into it.
            apkFile= FileUtil.getApkDownloadPath(appName, packageName);

            notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Channels exist only from Android O; the id created here must match the one
                // passed to the builder in createProgressNotification, or the notification is not
                // shown on those versions.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    createChannel(notificationManager);
                }
            }
            notificationBuilder = createProgressNotification();


            // Icon loading and the download both run on the shared pool; the icon is merged into
            // the same builder whenever it arrives.
            loadLargeIconAsync();
            if (!TextUtils.isEmpty(apkFile.toString())){
                startDownload();
            }else {
                stopSelf();
            }
            try {
                // Promotes the service to the foreground with the progress notification; any
                // exception here is only printed, and the download carries on.
                startForeground(notificationId, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(NotificationManager notificationManager) {
        // High importance lets the notification show as heads-up; vibration is disabled for this
        // channel below.
        NotificationChannel notificationChannel = new NotificationChannel("android_downloadapk_notification",
                "ander drowload apk default channel.", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.canBypassDnd();
        //是否会闪光
        notificationChannel.enableLights(true);
        //桌面launcher消息角标
        notificationChannel.setShowBadge(true);
        notificationChannel.getAudioAttributes();
        notificationChannel.shouldShowLights();
        notificationChannel.enableVibration(false);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        //是否允许绕过免打扰模式
        notificationChannel.setBypassDnd(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public NotificationCompat.Builder createProgressNotification() {
        // Used as both the content and the delete intent, so tapping or swiping away the
        // notification broadcasts this action with extra value 1, which NotificationClickReceiver
        // treats as a cancel request.
        Intent intent = new Intent("notification_clicked");
        //通知被点击或清除时的Intent
        intent.putExtra("notification_cancel_action", 1);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
        // action.
        PendingIntent pendingIntent =PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
        // The initial bar uses a 0 to 100 scale; the first DOWN_LOADING update switches it to
        // downloadedSize out of totalSize bytes.
        return new NotificationCompat.Builder(MyApplication.getAppContext(), "android_downloadapk_notification")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(appName)
                .setSmallIcon(R.mipmap.logo)
                .setColor(getResources().getColor(R.color.mainBlue))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)//设置通知点击意图
                .setDeleteIntent(pendingIntent) //通知被清除的意图监听器
                .setContentText("已下载" + 0 + "%")
                .setProgress(100, 0,false);
    }

    private void loadLargeIconAsync() {
        ThreadManager.downloadPool.execute(this::fetchLargeIcon);
    }

    /**
     * Runs on a pool thread, so the network fetch happens here and the builder is touched only
     * after posting back to the handler's thread. If no bitmap is returned, the notification keeps
     * only its small icon.
     */
    private void fetchLargeIcon() {
        Bitmap networkBitmap = GlobalUtil.getHttpBitmap(iconUrl);
        if (networkBitmap == null || notificationBuilder == null) {
            return;
        }
        handler.post(() -> applyLargeIcon(networkBitmap));
    }

    private void applyLargeIcon(@NonNull Bitmap bitmap) {
        notificationBuilder.setLargeIcon(bitmap);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    public void startDownload(){

        ThreadManager.downloadPool.execute(this::downloadApk);

    }

    private void downloadApk(){
        try {
            // Posts the initial notification before any network work starts.
            handler.sendEmptyMessage(DOWN_START);
            // Creates missing parent directories and an empty file so the FileOutputStream in
            // downloadFile can open the path.
            if(!TextUtils.isEmpty(apkFile.getParent())){
                File apkFileParent=new File(apkFile.getParent());
                if(!apkFileParent.exists()){
                    apkFileParent.mkdirs();
                }
                if(!apkFile.exists()){
                    apkFile.createNewFile();
                }
            }

            downloadFile(downloadUrl, apkFile.toString());
            // downloadFile returns normally both when the stream ends and when the flag was
            // cleared mid-read, so the flag decides between success and cancel; any exception ends
            // in DOWN_ERROR instead.
            if(downloading){
                handler.sendEmptyMessage(DOWN_SUCCESS);
            }else{
                handler.sendEmptyMessage(DOWN_CANCEL);
            }

        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(DOWN_ERROR);
        }

    }


    public  void downloadFile(String downloadUrl, String apkFile) throws IOException {
        URL url = new URL(downloadUrl);
        // Must run before openConnection, since it replaces the default socket factory that new
        // HttpsURLConnection instances pick up.
        setupSslTrust();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();//获取连接地址
        connection.setConnectTimeout(30000);//设置连接的超时时间
        // getContentLength connects and returns -1 when the server sends no Content-Length header.
        totalSize = connection.getContentLength();
        connection.getResponseCode();
        InputStream is = null;
        OutputStream out = null;
        try {
        is = connection.getInputStream();//得到连接的到的数据(流式读取)
        // false truncates any bytes left in the file from an earlier attempt.
        out = new FileOutputStream(apkFile, false);//根据存储路径进行创建文件
        byte[] buf = new byte[1024];
        // Set only once the stream is open; from here a false value set by the receiver or
        // onDestroy ends the loop at the next chunk.
        downloading=true;
        int nextPercent=0,stepsSinceUpdate=0;
        double progress=0;
        while(true){

            int len = is.read(buf);//读取数据
            if(len != -1 && downloading){


                out.write(buf,0,len);
                downloadedSize += len;
                progress=(double)(downloadedSize)*100/(double)totalSize;
                // Throttles updates: nextPercent is the next whole percent to wait for, and at
                // most one step counts per chunk. Trace: the first chunk always passes
                // (nextPercent 0) and moves it to 1; crossing 1%, 2% up to 10% brings the step
                // count to 11, which sends DOWN_LOADING and resets it, so the notification
                // refreshes at about 10%, 21%, 32% and so on.
                if(nextPercent==0||progress>=nextPercent){
                    nextPercent++;
                    stepsSinceUpdate++;
                    // 每累计十多次进度变化才刷新一次通知
                    if(stepsSinceUpdate>10){
                        handler.sendEmptyMessage(DOWN_LOADING);
                        stepsSinceUpdate=0;
                    }
                }

            }else{
                break;
            }

        }
        } finally {
            connection.disconnect();//断开连接
            // Nested finally so the output stream is still closed if closing the input stream
            // throws.
            try {
                if (is != null) is.close();
            } finally {
                if (out != null) out.close();
            }
        }
        // A cancelled download leaves a partial file, which is deleted here; this runs only when
        // no exception escaped the loop.
        if(!downloading){
            File file=new File(apkFile);
            file.delete();
        }
    }

    // 安装下载好的apk
    private void installApk() {
        FileUtil.install(MyApplication.getAppContext(),apkFile);
    }

    // 使用系统默认的证书校验
    public static void setupSslTrust(){
        try {
            // Initialising with a null KeyStore loads the platform's default trusted CA
            // certificates, and the first returned manager is cast to the X509 one.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            // Each check logs and then delegates to the system manager, so certificates are
            // accepted or rejected exactly as the default manager decides.
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            LogUtil.i("trustAllHosts","checkClientTrusted");
                            systemTrustManager.checkClientTrusted(certs, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            LogUtil.i("trustAllHosts","checkServerTrusted");
                            systemTrustManager.checkServerTrusted(certs, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return systemTrustManager.getAcceptedIssuers();
                        }
                    }
            };

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // Sets a process-wide default that affects every HttpsURLConnection created
            // afterwards, not only this download; a failure is only printed and the previous
            // factory stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String formatProgress(int cur, int total){
        // The percent pattern multiplies by 100: 512 of 2048 bytes gives 0.25, formatted as
        // "25.0%".
        DecimalFormat df = new DecimalFormat("0.0%");
        return df.format((double) cur / total);
    }



    /**
     * Registered in onCreate and unregistered in onDestroy, so clicks are heard for the whole
     * lifetime of the service.
     */
    private void registerClickReceiver(){
        IntentFilter filter = new IntentFilter();
        clickReceiver=new NotificationClickReceiver();
        filter.addAction("notification_clicked");
        registerReceiver(clickReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes a running download loop stop and delete its partial file.
        downloading=false;
        if(clickReceiver!=null){
            unregisterReceiver(clickReceiver);
        }


    }

    private class NotificationClickReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i("点击了通知");
            if("notification_clicked".equals(intent.getAction())){
                // Only broadcasts carrying extra value 1, as set in createProgressNotification,
                // cancel the download; the action alone is not enough.
                if (intent.getIntExtra("notification_cancel_action", -1) == 1) {
                    downloading=false;
                    if (notificationManager!=null){
                        notificationManager.cancel(notificationId);
                    }
                }
            }
        }
    }


}
