/*
 * Plays one track in the background and mirrors it in an ongoing notification that has a collapsed
 * and an expanded custom layout. Commands arrive two ways: as Intent actions handled in
 * onStartCommand, and as broadcasts from notification buttons handled by the inner receiver. Both
 * routes lead to the same resume, pause and stop methods. The player, current track and play state
 * are static, so other screens read them through the static getters without binding. Each playback
 * state change is posted on the default EventBus as a MusicEvent, and the notification is rebuilt
 * after resume, pause and cover loading.
 */
package com.melnelix.peiyinkuang.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.MusicEvent;
import com.melnelix.peiyinkuang.music.activity.MusicMainActivity;
import com.melnelix.peiyinkuang.music.model.MusicInfo;
import com.melnelix.peiyinkuang.utils.FMMusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MusicPlayService extends Service {




    /**
     * 当前播放的状态
     */
    private static String playState = "states_init";

    /**
     * Static, so the static getters and any service instance share one player; onStartCommand and
     * initPlayer both fetch the singleton and set type 1 before using it.
     */
    private static FMMusicPlayerUtil player;
    /**
     * Assigned only from an INIT_PLAY intent's MusicInfo extra. While it is null the getters
     * return "" or -1, but postStateUpdate and sendPlayEvent read it unchecked, so they are only
     * reached once a track has been set.
     */
    private static com.melnelix.peiyinkuang.music.model.MusicInfo currentMusic;


    public static String getCurrentMusicId(){
        if (currentMusic==null){
            return "";
        }

        return currentMusic.getMusicId();
    }

    /**
     * 通知
     */
    private NotificationManager notificationManager;
    /**
     * Replaced on every updateNotification call; on Android 8 and later it is built against
     * channel 01.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Registered in onCreate and unregistered in onDestroy, so notification buttons work for the
     * whole service lifetime.
     */
    private NotificationReceiver notificationReceiver;
    /**
     * Written only by the loadCover callbacks and never cleared, so until the current track's
     * cover arrives it holds null or the previous track's bitmap.
     */
    private Bitmap coverBitmap;

    private Handler handler;

    /**
     * Created on the service's main thread, so posted runnables run there after the current
     * callback returns; handleMessage is empty, so only posted Runnables do work.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * These strings name both the start-command actions and the MusicEvent actions sent through
     * sendPlayEvent; INIT_PLAY also expects a Parcelable extra named MusicInfo.
     */
    public static final String ACTION_INIT_PLAY = "MusicPlayService.INIT_PLAY";
    public static final String ACTION_PLAY = "MusicPlayService.PLAY";
    public static final String ACTION_PAUSE = "MusicPlayService.PAUSE";
    public static final String ACTION_NEXT = "MusicPlayService.NEXT";
    public static final String ACTION_PREVIOUS = "MusicPlayService.PREVIOUS";
    public static final String ACTION_STOP = "MusicPlayService.STOP";


    @Override
    public void onCreate() {
        super.onCreate();
        registerNotificationReceiver();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent does nothing here, and START_NOT_STICKY below keeps the system from
        // restarting the service after its process is killed.
        if (intent != null) {
            player = FMMusicPlayerUtil.getInstance();
            player.setType(1);
            final String action = intent.getAction();
            if (ACTION_INIT_PLAY.equals(action)) {
                //初始化和播放
                currentMusic = intent.getParcelableExtra("MusicInfo");
                // Posting defers the notification until initPlayer below has run and this method
                // has returned, so it is built after the player has been set up.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification();

                    }
                });

                initPlayer();
            } else if (ACTION_PLAY.equals(action)) {
                //播放
                resumePlayback();


            } else if (ACTION_PAUSE.equals(action)) {
                //暂停
                pausePlayback();

            } else if (ACTION_NEXT.equals(action)) {
                //下一首

            } else if (ACTION_PREVIOUS.equals(action)) {
                //上一首
                playPrevious();

            } else if (ACTION_STOP.equals(action)) {
                //停止
                stopPlayback();
            }else if("finish".equals(action)){
                mainHandler.postDelayed(() -> clearHandler(),600);
            }
        }

        return Service.START_NOT_STICKY;
    }
    private void clearHandler(){
        if (handler!=null){
            handler = null;
        }
    }

    /**
     * 注册广播接收器，接收Notification的交互
     */
    private void registerNotificationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        notificationReceiver = new NotificationReceiver();
        // The same string is both the action and the int-extra key. Code 4 means toggle, 1 means
        // close and 2 means previous, and updateNotification builds the PendingIntents that carry
        // these codes.
        intentFilter.addAction("MusicPlayService.notifycation.action");
        registerReceiver(notificationReceiver, intentFilter);
    }

    /**
     * The state moves through three strings: states_init before playback and after stop,
     * states_play once the player reports start or a resume succeeds, and states_pause after a
     * pause. Being static, it lasts as long as the process rather than the service.
     */
    public static String getPlayState() {
        return playState;
    }

    public static String getCurrentCoverPath() {
        if (currentMusic==null){
            return "";
        }
        return currentMusic.getCoverPath();
    }

    public static String getCurrentMusicName() {
        if (currentMusic==null){
            return "";
        }
        return currentMusic.getMusicName();
    }

    /**
     * Returns -1 when no track is loaded; otherwise it returns the position stored on the track
     * object through setCurrentPosition, not one read from the player.
     */
    public static int getCurrentPosition() {
        if (currentMusic == null) {
            return -1;
        }
        return currentMusic.getCurrentPosition();
    }

    /**
     * Silently ignored when no track is loaded.
     */
    public static void setCurrentPosition(int currentPosition) {
        if (currentMusic == null) {
            return;
        }
        currentMusic.setCurrentPosition(currentPosition);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    /**
     * 播放音乐
     */
    private void initPlayer() {
        player = FMMusicPlayerUtil.getInstance();
        player.setType(1);
        // The previous track is stopped first, but playState is not reset here: it stays play or
        // pause until the new track's start callback sets play.
        if (!"states_init".equals(playState)) {
            //不是初始化的话就关闭
            player.stop();
        }
        // Requires the MusicInfo extra from the INIT_PLAY intent, since currentMusic is
        // dereferenced here without a check.
        player.initMediaPlayer(currentMusic.getMusicPath());
        player.setOnPlayStartListener(new FMMusicPlayerUtil.OnPlayStart() {
            @Override
            public void playStart() {
                // The state becomes play only here, when the player reports it has started, not
                // when the INIT_PLAY command arrives.
                player.setLoop(true);
                playState = "states_play";
                // PLAY goes out first, then INIT_PLAY, which alone carries the whole MusicInfo
                // object; loadCover then rebuilds the notification asynchronously once the cover
                // resolves.
                sendPlayEvent(ACTION_PLAY);
                sendPlayEvent(ACTION_INIT_PLAY);
                loadCover();
                postStateUpdate();//回去的时候修改Activity界面信息
            }

        });
        player.setOnPlayFinishListener(new FMMusicPlayerUtil.OnPlayFinish() {
            @Override
            public void playFinish() {
                // Both finishing and an error end in stopPlayback, which returns the state to
                // states_init and removes the notification.
                stopPlayback();
            }

            @Override
            public void playError() {
                stopPlayback();
            }
        });

    }


    private void resumePlayback() {
        // Resumes only from pause. The state is set after play() returns, so if play() throws, it
        // stays states_pause and no event or notification update goes out.
        if ("states_pause".equals(playState)) {
            try {
                if (player != null) {
                    player.play();
                    playState = "states_play";
                    sendPlayEvent(ACTION_PLAY);
                    updateNotification();
                    postStateUpdate();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void pausePlayback() {
        // Pauses only while playing. As with resume, a throwing pause() leaves the state and
        // notification unchanged.
        if ("states_play".equals(playState)) {

            try {
                if (player != null) {
                    player.pause();
                    playState = "states_pause";
                    sendPlayEvent(ACTION_PAUSE);

                    updateNotification();

                    postStateUpdate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void postStateUpdate() {

        // Carries the track id, the stored position (or -1) and the state string; it needs
        // currentMusic to be non-null.
        EventBus.getDefault().post(new MusicEvent("FMOnLineActivity.UPDATE_ONLINE_STATE", currentMusic.getMusicId(),getCurrentPosition(),playState));
    }


    private void playPrevious() {

    }

    private void stopPlayback() {
        if (player != null) {
            // This guard makes a stop a one-time action. For example, a playFinish followed by the
            // close button sends a single STOP event, because the second call finds states_init
            // and does nothing.
            if (!playState.equals("states_init")) {
                //如果不是空闲就执行
                player.stop();
                playState = "states_init";
                sendPlayEvent(ACTION_STOP);
                // A null manager means updateNotification never ran, so there is no notification
                // or channel to remove.
                if (notificationManager != null) {
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                        // Deleting channel and group 01 removes them until the next
                        // updateNotification recreates both.
                        notificationManager.deleteNotificationChannel("01");
                        notificationManager.deleteNotificationChannelGroup("01");
                    }

                    // 500 is the same id used by notify and startForeground.
                    notificationManager.cancel(500);
                    // This mirrors updateNotification, which only calls startForeground below
                    // Android 10.
                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
                        stopForeground(true);
                    }
                }
                postStateUpdate();

            }

        }
    }

    private class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so this runs on the main thread. A missing extra
            // defaults to -1, which matches no branch.
            if ("MusicPlayService.notifycation.action".equals(intent.getAction())) {
                int action = intent.getIntExtra("MusicPlayService.notifycation.action", -1);

                // The toggle picks pause or resume from the current state; in states_init neither
                // matches and nothing happens.
                if (action == 4) {
                    //通知栏控制播放暂停、开始
                    if ("states_play".equals(playState)) {
                        pausePlayback();
                    } else if ("states_pause".equals(playState)) {
                        resumePlayback();
                    }
                } else if (action == 1) {
                    stopPlayback();
                    // stopSelf leads to onDestroy, which unregisters this receiver and cancels
                    // notification 500.
                    stopSelf();
                } else if (action == 2) {
                    playPrevious();
                }
            }
        }
    }

    private void sendPlayEvent(String action) {
        if (ACTION_INIT_PLAY.equals(action)) {
            // Only INIT_PLAY events carry the full MusicInfo; all others carry just the id and
            // cover path, and both kinds need currentMusic to be non-null.
            EventBus.getDefault().post(new MusicEvent(action, currentMusic.getMusicId(), currentMusic.getCoverPath(),currentMusic));
        } else {
            EventBus.getDefault().post(new MusicEvent(action, currentMusic.getMusicId(), currentMusic.getCoverPath()));
        }
    }

    private void loadCover() {
        String url = currentMusic.getCoverPath();
        // With no cover URL nothing is loaded and no notification update happens here, so
        // coverBitmap keeps its earlier value.
        if (url == null) {
            return;
        }
        // Every outcome ends in updateNotification unless playback has stopped meanwhile. A failed
        // or cancelled load uses the bundled default cover.
        ImageLoader.getInstance().loadImage(url, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if ("states_init".equals(playState)) {
                    return;
                }
                // The cast assumes fm_default_cover loads as a BitmapDrawable.
                BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.fm_default_cover);
                coverBitmap = drawable.getBitmap();
                updateNotification();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if ("states_init".equals(playState)) {
                    return;
                }
                coverBitmap = bitmap;
                updateNotification();
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                if ("states_init".equals(playState)) {
                    return;
                }
                coverBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.fm_default_cover)).getBitmap();
                updateNotification();
            }
        });

    }

    private void updateNotification() {
        // With no track this returns silently; otherwise the whole notification, channel and
        // builder are rebuilt on every call.
        if (currentMusic == null) {
            return;
        }


        String name = currentMusic.getMusicName();
        LogUtil.e("音乐标题:" + name);

        RemoteViews contentView;
        // The manager is fetched only here, so stopPlayback and onDestroy see null until the first
        // notification has been built.
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);

        if(26 <= Build.VERSION.SDK_INT){
            String CHANNEL_ONE_ID = "01";
            String CHANNEL_ONE_NAME = "音频播放";
            String GROUP = "01";
            // Creating a channel or group whose id already exists does not add a second one, so
            // calling this on every update keeps a single channel 01 in group 01.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME,NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorPrimary)); //指定闪光颜色
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setBypassDnd(true);

            List<NotificationChannelGroup> groupList = new ArrayList<>();
            groupList.add(new NotificationChannelGroup(GROUP, "后台播放"));
            notificationManager.createNotificationChannelGroups(groupList);
            notificationChannel.setGroup(GROUP);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID);
        } else {
            // Below Android 8 the builder takes no channel.
            notificationBuilder = new NotificationCompat.Builder(this);
        }


        contentView = new RemoteViews(getPackageName(), R.layout.notifycation_fm_layout);
        Intent playOrPauseIntent = new Intent("MusicPlayService.notifycation.action");
        PendingIntent playOrPausePintent;
        // states_init is grouped with play because the notification posted for INIT_PLAY is meant
        // for a track about to play, so it shows the pause icon. Both branches put code 4, so the
        // button always sends a toggle and only the icon differs.
        if ("states_play".equals(playState) || "states_init".equals(playState)) {
            // Extras do not count toward PendingIntent identity, so the distinct request codes 1,
            // 3, 4, 5 and 6 keep the buttons apart. With FLAG_UPDATE_CURRENT, reusing a code
            // updates that one PendingIntent's extras.
            playOrPauseIntent.putExtra("MusicPlayService.notifycation.action", 4);
            //播放
            playOrPausePintent = PendingIntent.getBroadcast(this, 1, playOrPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            //通知栏的显示样式
            contentView.setImageViewResource(R.id.iv_pause, R.mipmap.fm_notify_pause);
            contentView.setOnClickPendingIntent(R.id.iv_pause, playOrPausePintent);

        } else {
            playOrPauseIntent.putExtra("MusicPlayService.notifycation.action", 4);
            //暂停
            playOrPausePintent = PendingIntent.getBroadcast(this, 1, playOrPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setImageViewResource(R.id.iv_pause, R.mipmap.fm_notifiy_play);
            contentView.setOnClickPendingIntent(R.id.iv_pause, playOrPausePintent);

        }

        // The same Intent object is reused, and its extra is overwritten with close code 1 before
        // the request-code-3 PendingIntent is made.
        playOrPauseIntent.putExtra("MusicPlayService.notifycation.action", 1);
        PendingIntent closePintent = PendingIntent.getBroadcast(this, 3, playOrPauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_close, closePintent);//停止
        Intent toMainInent = MusicMainActivity.createIntent(this, currentMusic.getMusicId());
        // Request code 4 opens MusicMainActivity for this track's id when the notification body,
        // view notice, is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, toMainInent, PendingIntent.FLAG_UPDATE_CURRENT);
        //点击跳转cover跳转
        if (currentMusic.getCoverPath() != null) {
            contentView.setImageViewUri(R.id.iv_cover, Uri.parse(currentMusic.getCoverPath()));
        }
        contentView.setOnClickPendingIntent(R.id.notice, pendingIntent);

        playOrPauseIntent.putExtra("MusicPlayService.notifycation.action", 3);
        // Request code 5 carries extra 3 for the next button.
        PendingIntent nextPintent = PendingIntent.getBroadcast(this, 5, playOrPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_next, nextPintent);//下一集

        playOrPauseIntent.putExtra("MusicPlayService.notifycation.action", 2);
        // Request code 6 carries extra 2, which the receiver routes to playPrevious.
        PendingIntent prePintent = PendingIntent.getBroadcast(this, 6, playOrPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_prev, prePintent);//上一集

        contentView.setTextViewText(R.id.tv_title, name);
        contentView.setImageViewBitmap(R.id.iv_cover, coverBitmap);

        int notifyId = 500;
        RemoteViews normalView = new RemoteViews(getPackageName(), R.layout.notifycation_fm_normal_view_layout);

        // The collapsed layout gets the same buttons with the same request codes and codes, so its
        // PendingIntents match the expanded layout's ones above.
        Intent pauseIntent = new Intent("MusicPlayService.notifycation.action");
        PendingIntent pausePintent;
        if ("states_play".equals(playState) || "states_init".equals(playState)) {
            pauseIntent.putExtra("MusicPlayService.notifycation.action", 4);
            //播放
            pausePintent = PendingIntent.getBroadcast(this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            //通知栏的显示样式
            normalView.setImageViewResource(R.id.iv_pause, R.mipmap.fm_notify_pause);
            normalView.setOnClickPendingIntent(R.id.iv_pause, pausePintent);

        } else {
            pauseIntent.putExtra("MusicPlayService.notifycation.action", 4);
            //暂停
            pausePintent = PendingIntent.getBroadcast(this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            normalView.setImageViewResource(R.id.iv_pause, R.mipmap.fm_notifiy_play);
            normalView.setOnClickPendingIntent(R.id.iv_pause, pausePintent);

        }

        pauseIntent.putExtra("MusicPlayService.notifycation.action", 1);
        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 3, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        normalView.setOnClickPendingIntent(R.id.iv_close, closeIntent);//关闭播放
        // Creating closeIntent with FLAG_CANCEL_CURRENT cancelled closePintent, which had the same
        // code, so the expanded view's close button is pointed at closeIntent.
        contentView.setOnClickPendingIntent(R.id.iv_close, closeIntent);//关闭播放
        Intent openMainIntent = MusicMainActivity.createIntent(this, currentMusic.getMusicId());
        PendingIntent openMainPendingIntent = PendingIntent.getActivity(this, 4, openMainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        normalView.setImageViewBitmap(R.id.iv_cover, coverBitmap);
        normalView.setOnClickPendingIntent(R.id.notice, openMainPendingIntent);

        pauseIntent.putExtra("MusicPlayService.notifycation.action", 3);
        PendingIntent nextIntent = PendingIntent.getBroadcast(this, 5, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        normalView.setOnClickPendingIntent(R.id.iv_next, nextIntent);//下一集

        pauseIntent.putExtra("MusicPlayService.notifycation.action", 2);
        PendingIntent prevIntent = PendingIntent.getBroadcast(this, 6, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        normalView.setOnClickPendingIntent(R.id.iv_prev, prevIntent);//上一集

        normalView.setTextViewText(R.id.tv_title, name);

        notificationBuilder.setSmallIcon(R.mipmap.logo);

        Notification notification = notificationBuilder.build();
        // normalView is the collapsed layout and contentView the expanded one.
        notification.contentView = normalView;
        notification.bigContentView = contentView;
        // Ongoing means the user cannot swipe it away; only cancel(500) in stopPlayback or
        // onDestroy removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.mipmap.logo;

        notificationManager.notify(notifyId, notification);

        // Below Android 10 the service is also promoted to the foreground with the same id; on 10
        // and later only notify runs.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            startForeground(500,notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. The cancel and stopForeground that follow also
        // cover a service stopped without going through stopPlayback.
        unregisterReceiver(notificationReceiver);
        if (notificationManager!=null){
            notificationManager.cancel(500);
        }
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            stopForeground(true);
        }
        handler = null;
    }

}
