/*
 * Runs the FM audio player as a started service that turns intents sent to onStartCommand, and
 * taps on its notification buttons caught by ActionReceiver, into play, pause, next, previous,
 * seek, speed and mode changes. Online items are fetched by id over HTTP, and the replies come
 * back to messageHandler under a message code that decides whether the list, the current item or
 * both are updated. Local items come from the completed downloads in DownloadDao. preparePlayer
 * loads the current voice path into the shared FMMusicPlayerUtil, and its start callback publishes
 * events, loads the cover and then rebuilds the notification. The current item, play state and
 * player are static so screens can read them through the static getters, while a 500 ms handler
 * loop publishes progress.
 */
package com.melnelix.peiyinkuang.FM.service;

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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnelix.peiyinkuang.FM.download.DownloadDao;
import com.melnelix.peiyinkuang.FM.modle.FMEntity;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.FMDownLoadEvent;
import com.melnelix.peiyinkuang.base.event.FMPlayEvent;
import com.melnelix.peiyinkuang.utils.FMMusicPlayerUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class FMPlayService extends Service {
    /**
     * -1 means nothing is loaded; GET_NEW_FM compares the requested id with this value to choose
     * between toggling the current item and fetching a new one.
     */
    private static int listenId = -1;//新的正在拨放的id
    private static String title;//标题
    private static String content;//字幕内容
    private static String coverPath;//封面
    private static String voicePath;//音频
    /**
     * Holds one of "states_init", "states_play" or "states_pause"; pause, resume and both toggle
     * paths check this string first, so any other value makes them do nothing.
     */
    private static String playState = "states_init";//默认初始化状态
    private static FMMusicPlayerUtil musicPlayer;
    /**
     * 0 plays in list order, 1 repeats one item through enableLoop, and 2 shuffles; playNext and
     * playPrevious ignore any other value.
     */
    private static int playMode = 2;//默认为随机播放模式
    /**
     * 0 means the online list and 1 means local downloads; next, previous and finish use it to
     * pick which list and which position to move through.
     */
    private static int playSource;//播放来源
    /**
     * A shuffled copy of onlineIds, rebuilt on every list reply; shufflePosition indexes into it
     * in shuffle mode.
     */
    private static ArrayList<Integer> shuffledIds; //打乱的id列表
    /**
     * Null means no progress loop exists; startProgressUpdates only builds a new loop when this is
     * null, so every stop path sets it back to null.
     */
    private Handler progressHandler;
    /**
     * Read on every progress tick; setting it to true ends the loop at its next run even while the
     * handler is still kept.
     */
    private boolean progressStopped = false; // 进度
    private ArrayList<Integer> onlineIds; //在线播放的all list
    private ArrayList<FMEntity> localEntities; //本地播放的all list
    /**
     * Cursor into onlineIds for in-order and single-loop mode.
     */
    private int onlinePosition = 0;//在线播放的定位，用来重新再来一遍问题
    private int shufflePosition = 0,//随机播放，定位初始为0
            localPosition;//本地播放列表的定位
    /**
     * Compared with the id in LOCAL_PLAY_INIT to choose between toggling and starting a new local
     * item; handleNewFmResponse resets it to -1.
     */
    private int localListenId = -1;//本地列表的，正在播放的id。用来切换播放也暂停问题（点击本地列表而不publish定位问题）
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private ActionReceiver actionReceiver;
    private Bitmap coverBitmap;
    /**
     * Receives HttpUtil replies by message code: 1 loads the list plus the current item, 2 is a
     * single item to play, 3 refreshes only the list, and 0 is a network failure.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reply to requestNewFm; a non-null body is parsed and played.
                case 2:
                    if (msg.obj != null) {
                        handleNewFmResponse(msg.obj.toString());
                    } else {
                        ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                    }
                    break;
                case 0:
                    ToastUtil.show(FMPlayService.this, R.string.network_error);
                    LogUtil.e(msg.obj == null ? "obj=null" : msg.obj.toString());
                    break;
                // Reply to sendLanguage(true); the current item is left untouched.
                case 3:
                    //刷新在线列表并重新打乱
                    if (msg.obj != null) {
                        handleShuffleResponse(msg.obj.toString());
                    } else {
                        ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                    }
                    break;
                // Reply to sendLanguage(false).
                case 1:
                    //获取在线列表及当前内容
                    if (msg.obj != null) {
                        handleListenResponse(msg.obj.toString());
                    } else {
                        ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so notification buttons work for the whole life of the service;
        // onDestroy unregisters it.
        registerActionReceiver();
    }

    /**
     * Stores the online list and its shuffled copy, fills the current item fields and publishes
     * them, but does not prepare the player; playback waits for INIT_PLAY or a list tap.
     */
    private void handleListenResponse(String data) {
        ApiParams apiParams = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            ArrayList<Integer> onlineIds = apiParams.getData() == null ? new ArrayList<>() :
                    (ArrayList<Integer>) apiParams.getData();
            this.onlineIds = onlineIds;
            // An empty list tells the screen to close, but the fields are still replaced, so later
            // next or previous calls find an empty list and request it again.
            if (onlineIds.size() == 0) {
                new FMPlayEvent("FMPlayService.ACTIVITY_FINISH").sendEvent();
            }
            shuffledIds = new ArrayList<>();
            shuffledIds.addAll(this.onlineIds);
            // Only the order is rebuilt; shufflePosition keeps its old value and now points into
            // the new order.
            Collections.shuffle(shuffledIds);
            content = apiParams.get("listenContent") == null ? "" : apiParams.get("listenContent").toString();
            // The id is cast straight to int, so the parsed value is expected to be an Integer.
            listenId = apiParams.get("listenId") == null ? -1 : (int) apiParams.get("listenId");
            title = apiParams.get("listenTitle") == null ? "" : apiParams.get("listenTitle").toString();
            // Cover and voice come back as server-relative paths and are prefixed with the media
            // host before being used as URLs.
            coverPath = "https://media.fm-app.example" + apiParams.getString("cover", "");
            voicePath = "https://media.fm-app.example" + apiParams.getString("voice", "");
            broadcastContent();
        } else {
            ToastUtil.show(FMPlayService.this, R.string.data_load_error);
        }
    }

    //更新在线播放列表
    private void handleShuffleResponse(String data) {
        ApiParams apiParams = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            ArrayList<Integer> datas = apiParams.getData() == null ? new ArrayList<>() :
                    (ArrayList<Integer>) apiParams.getData();
            this.onlineIds = datas;
            if (onlineIds.size() == 0) {
                new FMPlayEvent("FMPlayService.ACTIVITY_FINISH").sendEvent();
            }
            shuffledIds = new ArrayList<>();
            shuffledIds.addAll(onlineIds);
            Collections.shuffle(shuffledIds);
        } else {
            ToastUtil.show(FMPlayService.this, R.string.data_load_error);
        }
    }

    //播放新获取的在线内容
    private void handleNewFmResponse(String data) {
        ApiParams apiParams = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            playSource = 0;
            // Clearing the local id means a later tap on any local item starts it fresh instead of
            // toggling.
            localListenId = -1;
            listenId = apiParams.get("listenId") == null ? -1 : (int) apiParams.get("listenId");
            content = apiParams.get("listenContent") == null ? "" : apiParams.get("listenContent").toString();
            title = apiParams.get("listenTitle") == null ? "" : apiParams.get("listenTitle").toString();
            coverPath = "https://media.fm-app.example" + apiParams.getString("cover", "");
            voicePath = "https://media.fm-app.example" + apiParams.getString("voice", "");
            preparePlayer();
            broadcastContent();
        } else {
            ToastUtil.show(FMPlayService.this, R.string.data_load_error);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so clients drive it only through
        // startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Looked up on every command so the static player exists before any action below uses it.
        musicPlayer = FMMusicPlayerUtil.getInstance();
        musicPlayer.setType(0);//设置播放类型
        if (intent != null) {
            String intentAction = intent.getAction();
            LogUtil.i("onStartCommand,action:" + intentAction);
            if ("FMPlayService.GET_LANGUAGE".equals(intentAction)) {
                // Only acts while the online source is active: stops the current audio and
                // requests the list together with the current item (reply code 1); local playback
                // is left alone.
                if (playSource == 0) {
                    //停止音频播放
                    stopPlayback();
                    sendLanguage(false);
                }
            } else if ("FMPlayService.INIT_PLAY".equals(intentAction)) {//初始化播放
                // Posted, so the notification is built only after this command returns and after
                // preparePlayer below has run; it is skipped if no cover path is known yet.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNotification();
                    }
                });
                preparePlayer();
            } else if ("FMPlayService.PLAY".equals(intentAction)) {
                //开始播放
                resume();
            } else if ("FMPlayService.PAUSE".equals(intentAction)) {
                //暂停
                pause();
            } else if ("FMPlayService.NEXT".equals(intentAction)) {
                //下一个
                playNext();
            } else if ("FMPlayService.PREVIOUS".equals(intentAction)) {
                //前一个
                playPrevious();
            } else if ("FMPlayService.SEEK_TO".equals(intentAction)) {
                //更新进度
                int seekProgress = intent.getIntExtra("FMPlayService.SEEK_TO_PROGRESS", -1);
                // A missing extra passes -1 to seekTo.
                musicPlayer.seekTo(seekProgress);
            } else if ("FMPlayService.CHANGE_SPEED".equals(intentAction)) {
                //更换倍数,倍数的值，下标
                float speedValues = intent.getFloatExtra("FMPlayService.CHANGE_SPEED_VALUES", 1.0f);
                // The default index of 1 matches the default returned by getSpeedPosition.
                int speedPosition = intent.getIntExtra("speed_position", 1);
                musicPlayer.setSpeed(speedValues, speedPosition);
            } else if ("FMPlayService.MODE".equals(intentAction)) {
                //更改播放模式
                int mode = intent.getIntExtra("FMPlayService.MODE", -1);
                // -1 means the extra was missing and the mode is kept. Choosing 1 turns looping on
                // at once, while leaving mode 1 does not turn it off; that only happens when next
                // or previous is called.
                if (mode != -1) {
                    playMode = mode;
                    if (1 == mode) {
                        enableLoop();
                    }
                }
            } else if ("FMPlayService.LOCAL_PLAY_INIT".equals(intentAction)) { //本地列表播放操作
                //id,position
                int localId = intent.getIntExtra("FMPlayService.LOCAL_PLAY_ID", -1);
                // An index into the completed-downloads list, as queried again inside
                // playLocalEntity.
                localPosition = intent.getIntExtra("FMPlayService.LOCAL_PLAY_LIST_POSITION", -1);
                // Tapping the item that is already loaded toggles it between pause and play; in
                // the init state nothing happens.
                if (localListenId == localId) { //如果之前播放了且相同
                    if ("states_pause".equals(playState)) {
                        resume();
                    } else if ("states_play".equals(playState)) {
                        pause();
                    }
                } else {
                    localListenId = localId;
                    playLocalEntity();
                }
            } else if ("FMPlayService.GET_NEW_FM".equals(intentAction)) {
                //在线列表播放操作
                int fmId = intent.getIntExtra("FMPlayService.FM_ID", -1);
                int position = intent.getIntExtra("FMPlayService.ON_LINE_PLAY_LIST_POSITION", -1);
                // The tapped position moves only the cursor of the current mode, so next continues
                // from it; for example, in mode 0 a tap at position 3 makes next play position 4.
                // In mode 1 the position is ignored.
                if (position != -1) {
                    if (playMode == 0) {
                        onlinePosition = position;
                    } else if (2 == playMode) {
                        shufflePosition = position;
                    }
                }
                // listenId is also set by local playback, so a local item with the same id also
                // counts as already playing.
                if (listenId == fmId) { //如果之前播放了
                    if ("states_play".equals(playState)) {
                        pause();
                    } else if ("states_pause".equals(playState)) {
                        resume();
                    }
                } else {//没有播放过该句子
                    requestNewFm(fmId);
                }
            } else if ("FMPlayService.UPDATE_LOCAL_LIST".equals(intentAction)) {
                //更新本地列表
                localEntities = DownloadDao.getInstance(getApplicationContext()).queryCompleted();
            } else if ("finish".equals(intentAction)) {
                // Stops progress events at once and drops the handler 600 ms later; the audio
                // itself keeps playing.
                progressStopped = true;
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressHandler != null) {
                            progressHandler.removeCallbacksAndMessages(null); // 移除所有Runnable和Message
                            progressHandler = null;
                        }
                    }
                }, 600);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Posts the current time to the list endpoint. isRandom picks reply code 3, which only
     * refreshes the list, or code 1, which also loads the current item. Errors while building or
     * sending the request are printed and dropped.
     */
    private void sendLanguage(boolean isRandom) {
        LogUtil.i("sendLanguage");
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            if (isRandom) {
                HttpUtil.sendPostEncodeAndResultDecode(apiParams.encode(),
                        "https://api.fm-app.example/api/app/v1/fm", messageHandler, 3, -1);
                return;
            }
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.encode(),
                    "https://api.fm-app.example/api/app/v1/fm", messageHandler, 1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放本地列表
     */
    private void playLocalEntity() {
        // Switching from online to local stops the online audio first, so the two sources never
        // play together.
        if (playSource == 0) {
            musicPlayer.stop();
            playSource = 1;
        }
        // Re-queried so the position sent by the screen is resolved against the current download
        // list.
        localEntities = DownloadDao.getInstance(getApplicationContext()).queryCompleted();
        if (localPosition != -1) {
            FMEntity fmEntity = localEntities.get(localPosition);
            // Plays only if the entry at that position still has the requested id; if the list has
            // changed since the tap, nothing happens.
            if (fmEntity.getListenId() == localListenId) { //相同
                listenId = fmEntity.getListenId();
                title = fmEntity.getTitle();
                content = fmEntity.getContent();
                coverPath = fmEntity.getLocalCoverPath();
                voicePath = fmEntity.getLocalVoicePath();
                preparePlayer();
            }
        }
    }

    /**
     * Mode 1 moves forward like mode 0, and the loop flag is cleared inside the step.
     */
    private void playNext() {
        if (0 == playMode || 1 == playMode) {
            playNextInOrder();
        } else if (2 == playMode) {
            playNextRandom();
        }
    }

    private void playNextInOrder() {
        // Looping is turned off so the newly chosen item plays once.
        musicPlayer.setLoop(false);
        if (playSource == 0) {
            //在线下一首在线列表
            if (onlineIds == null || onlineIds.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                //从新来一遍接口
                sendLanguage(false);
                return;
            }
            // Wraps around the list; with 5 ids at position 4, pre-increment gives 5 and 5 % 5 =
            // 0, so playback returns to the first id.
            onlinePosition = ++onlinePosition % onlineIds.size();
            listenId = onlineIds.get(onlinePosition);
            // listenId changes before the detail reply arrives, and handleNewFmResponse sets it
            // again from the reply.
            requestNewFm(listenId);
        } else if (playSource == 1) {
            // An empty local list also requests the online list, and that reply does not change
            // playSource.
            if (localEntities == null || localEntities.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                //从新来一遍接口
                sendLanguage(false);
                return;
            }
            // Same wrap-around as the online case, applied to the local list.
            localPosition = ++localPosition % localEntities.size();
            localListenId = localEntities.get(localPosition).getListenId();
            playLocalAt(localPosition);
        }
    }

    /**
     * Online shuffle walks through the shuffled copy in order, while local shuffle picks an index
     * at random.
     */
    private void playNextRandom() {
        musicPlayer.setLoop(false);
        if (playSource == 0) {
            //在线下一首
            if (shuffledIds == null || shuffledIds.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                //从新来一遍接口
                sendLanguage(false);
                return;
            }
            // Steps through the shuffled order and wraps the same way as in-order playback.
            shufflePosition = ++shufflePosition % shuffledIds.size();
            listenId = shuffledIds.get(shufflePosition);
            requestNewFm(listenId);
        } else if (playSource == 1) {
            if (localEntities == null || localEntities.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                //从新来一遍接口
                sendLanguage(false);
                return;
            }
            // A uniform random pick, so the same local item can come up twice in a row.
            localPosition = new Random().nextInt(localEntities.size());
            localListenId = localEntities.get(localPosition).getListenId();
            playLocalAt(localPosition);
        }
    }

    private void playPrevious() {
        if (0 == playMode || 1 == playMode) {
            playPreviousInOrder();
        } else if (2 == playMode) {
            playPreviousRandom();
        }
    }

    /**
     * Online shuffle steps back through the shuffled order, and local shuffle picks a random item,
     * the same as its next.
     */
    private void playPreviousRandom() {
        musicPlayer.setLoop(false);
        if (playSource == 0) {//当前在线列表播放
            if (shuffledIds == null || shuffledIds.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                return;
            }
            // At the start of the shuffled order there is no earlier item, so a random index is
            // chosen; otherwise the cursor steps back by one, for example from 3 to 2.
            if (shufflePosition == 0) {
                shufflePosition = new Random().nextInt(shuffledIds.size());
            } else {
                shufflePosition--;
                shufflePosition = shufflePosition % shuffledIds.size();
            }
            listenId = shuffledIds.get(shufflePosition);
            requestNewFm(listenId);
        } else if (playSource == 1) {
            if (localEntities == null || localEntities.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                return;
            }
            localPosition = new Random().nextInt(localEntities.size());
            localListenId = localEntities.get(localPosition).getListenId();
            playLocalAt(localPosition);
        }
    }

    /**
     * In-order previous stops at the first item instead of wrapping to the end.
     */
    private void playPreviousInOrder() {
        musicPlayer.setLoop(false);
        if (playSource == 0) {
            //在线播放操作
            if (onlineIds == null || onlineIds.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                return;
            }
            // At position 0 the first item is simply requested again.
            if (onlinePosition > 0) {
                onlinePosition--;
                onlinePosition = onlinePosition % onlineIds.size();
            } else {
                onlinePosition = 0;
            }
            listenId = onlineIds.get(onlinePosition);
            requestNewFm(listenId);
        } else if (playSource == 1) {
            //本地播放操作
            if (localEntities == null || localEntities.size() == 0) {
                ToastUtil.show(FMPlayService.this, R.string.data_load_error);
                return;
            }
            // The local cursor also stays at 0 rather than wrapping.
            localPosition = localPosition != 0 ? --localPosition : 0;
            localListenId = localEntities.get(localPosition).getListenId();
            playLocalAt(localPosition);
        }
    }

    /**
     * 设置单曲循环
     */
    private void enableLoop() {
        // Only the player's loop flag is set; next and previous clear it again.
        musicPlayer.setLoop(true);
    }

    //新的下一首，根据id
    private void requestNewFm(int fmId) {
        LogUtil.i("sendNewFM");
        try {
            ApiParams apiParams = new ApiParams();
            apiParams.put("listenId", fmId);
            apiParams.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(apiParams.encode(),
                    "https://api.fm-app.example/api/app/v1/fm/listenDetail",
                    messageHandler, 2, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the source as local and copies the entry's local file paths into the current fields
     * before preparing the player; a null entry changes nothing except the source.
     */
    private void playLocalAt(int position) {
        playSource = 1;
        FMEntity fmEntity = localEntities.get(position);
        if (fmEntity != null) {
            listenId = fmEntity.getListenId();
            title = fmEntity.getTitle();
            content = fmEntity.getContent();
            coverPath = fmEntity.getLocalCoverPath();
            voicePath = fmEntity.getLocalVoicePath();
            preparePlayer();
        }
    }

    public static int getListenId() {
        return listenId;
    }

    public static int getPlaySource() {
        return playSource;
    }

    /**
     * Builds an entity for the current item, for example for downloading, and returns null until
     * content, cover and voice paths have been set. The target files are named after the title, so
     * a title of "abc" maps to FM_DOWNLOAD_PATH + "abc.mp3" and MY_PICTURE_PATH + "abc.jpg".
     */
    public static FMEntity getCurrentEntity() {
        if (content != null && coverPath != null && voicePath != null) {
            return new FMEntity(listenId, title, content, coverPath, voicePath, "0", "0", 0,
                    GlobalUtil.FM_DOWNLOAD_PATH + title + ".mp3", GlobalUtil.MY_PICTURE_PATH + title + ".jpg");
        }
        return null;
    }

    /**
     * Every notification button sends the same action; an int extra with the same name tells
     * ActionReceiver which button was pressed.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        actionReceiver = new ActionReceiver();
        intentFilter.addAction("FMPlayService.notifycation.action");
        registerReceiver(actionReceiver, intentFilter);
    }

    public static String getPlayState() {
        return playState;
    }

    public static String getCoverPath() {
        return coverPath;
    }

    public static String getTitle() {
        return title;
    }

    public static String getContent() {
        return content;
    }

    /**
     * Returns 0 before any player exists, so callers can read it at any time.
     */
    public static int getDuration() {
        return musicPlayer == null ? 0 : musicPlayer.getMax();
    }

    public static int getCurrentPosition() {
        return musicPlayer == null ? 0 : musicPlayer.getCurrentPosition();
    }

    public static int getPlayMode() {
        return playMode;
    }

    /**
     * Defaults to index 1, matching the default used by CHANGE_SPEED.
     */
    public static int getSpeedPosition() {
        return musicPlayer == null ? 1 : musicPlayer.getSpeedPosition();
    }

    /**
     * Starts progress ticks, stops the previous audio unless nothing has played yet, loads
     * voicePath and installs the start and finish callbacks. playState changes only when the start
     * callback fires, so until then it keeps its old value.
     */
    private void preparePlayer() {
        startProgressUpdates();
        musicPlayer = FMMusicPlayerUtil.getInstance();
        musicPlayer.setType(0);//设置播放类型
        if (!"states_init".equals(playState)) {
            musicPlayer.stop();
        }
        musicPlayer.initMediaPlayer(voicePath); //初始化播放路径
        // The start callback moves the state to playing and triggers the cover load and the
        // notification.
        musicPlayer.setOnPlayStartListener(() -> FMPlayService.this.onPlayStarted());

        musicPlayer.setOnPlayFinishListener(new FMMusicPlayerUtil.OnPlayFinish() {
            @Override
            public void playFinish() {
                // On finish in shuffle mode, online playback picks a random index from onlineIds
                // rather than advancing shufflePosition, so the same item can repeat.
                if (2 == playMode) {
                    if (playSource == 0) {
                        if (onlineIds == null || onlineIds.size() == 0) {
                            return;
                        }
                        int position = new Random().nextInt(onlineIds.size());
                        requestNewFm(onlineIds.get(position));
                    } else if (playSource == 1) {
                        localPosition = new Random().nextInt(localEntities.size());
                        localListenId = localEntities.get(localPosition).getListenId();
                        playLocalAt(localPosition);
                    }
                } else if (0 == playMode) {
                    // In-order mode continues exactly as a press of next would.
                    playNextInOrder();
                } else if (1 == playMode) {
                    // Single-loop mode only sets the loop flag again after the finish callback.
                    musicPlayer.setLoop(true);
                }
            }

            @Override
            public void playError() {
                // The state is forced to playing so the init-state check in stopPlayback passes
                // and the stop, events and notification removal all run.
                playState = "states_play";
                stopPlayback();
            }
        });

    }

    /**
     * Runs when the player reports a start: marks the state as playing, publishes it to the
     * player, download and online screens, then loads the cover, which rebuilds the notification.
     */
    private void onPlayStarted() {
        playState = "states_play";
        new FMPlayEvent("FMPlayService.PLAY").sendEvent();
        loadCover();
        new FMDownLoadEvent("FMPlayService.UPDATE_LOCAL_PLAY_STATES",
                listenId).sendEvent();
        new FMPlayEvent("FMOnLineActivity.UPDATE_ONLINE_STATE",
                listenId, playState).sendEvent();
    }

    private void resume() {
        // Runs before the state check, so resuming in the playing or init state still restarts the
        // progress ticks.
        startProgressUpdates();
        // Resumes only from pause; in the init state nothing plays, because the item has to go
        // through preparePlayer first.
        if ("states_pause".equals(playState)) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.play();
                    playState = "states_play";
                    new FMPlayEvent("FMPlayService.PLAY").sendEvent();
                    showNotification();
                    new FMDownLoadEvent("FMPlayService.UPDATE_LOCAL_PLAY_STATES",
                            listenId).sendEvent();
                    new FMPlayEvent("FMOnLineActivity.UPDATE_ONLINE_STATE",
                            listenId, playState).sendEvent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void pause() {
        // Acts only while playing; it stops the ticks, swaps the notification icon to play and
        // publishes the pause to both screens.
        if ("states_play".equals(playState)) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.pause();
                    playState = "states_pause";
                    if (progressHandler != null) {
                        progressStopped = true;
                        progressHandler.removeCallbacksAndMessages(null); // 移除所有Runnable和Message
                        progressHandler = null;
                    }
                    new FMPlayEvent("FMPlayService.PAUSE").sendEvent();
                    showNotification();
                    new FMDownLoadEvent("FMPlayService.UPDATE_LOCAL_PAUSE_STATES",
                            listenId).sendEvent();
                    new FMPlayEvent("FMOnLineActivity.UPDATE_ONLINE_STATE",
                            listenId, playState).sendEvent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopPlayback() {
        // Does nothing before the first play or after a stop, so calling it twice is harmless.
        if (musicPlayer != null && !playState.equals("states_init")) {
            musicPlayer.stop();
            // Returning to the init state lets preparePlayer skip its stop call and makes the
            // toggles ignore taps until something plays again.
            playState = "states_init";
            progressStopped = true;
            if (progressHandler != null) {
                progressHandler.removeCallbacksAndMessages(null); // 移除所有Runnable和Message
                progressHandler = null;
            }
            new FMPlayEvent("FMPlayService.STOP").sendEvent();
            // Removes the channel, its group and notification 500; below Android Q the service
            // also leaves the foreground, matching the startForeground call in showNotification.
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel("com.melnelix.peiyinkuang");
                    notificationManager.deleteNotificationChannelGroup("01");
                }
                notificationManager.cancel(500);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    stopForeground(true);
                }
            }
            new FMPlayEvent("FMOnLineActivity.UPDATE_ONLINE_STATE",
                    listenId, playState).sendEvent();
        }
    }

    //开始定时发送播放进度
    private void startProgressUpdates() {
        progressStopped = false;
        if (progressHandler == null) {
            progressHandler = new Handler();
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!progressStopped) {
                        new FMPlayEvent("FMPlayService.UPDATA_PROGRESS",
                                musicPlayer.getCurrentPosition(),
                                musicPlayer.getMax(),
                                musicPlayer.getSecondaryProgressPosition(),
                                playMode).sendEvent();
                        // The stop paths null the handler, so this check ends the loop instead of
                        // reposting on a handler that has been dropped.
                        if (progressHandler != null) {
                            progressHandler.postDelayed(this, 500L);
                        }
                    }
                }
            });
        }
    }

    /**
     * Publishes the current content, title, cover and the play state as it is at the time of the
     * call.
     */
    private void broadcastContent() {
        new FMPlayEvent("FMPlayService.UPDATA_CONTENT", content, title, coverPath, getPlayState()).sendEvent();
    }

    /**
     * Online covers load asynchronously and fall back to the default cover on failure or cancel;
     * local covers load synchronously from the file. Each path ends by rebuilding the
     * notification, and a null cover path skips both.
     */
    private void loadCover() {
        if (coverPath == null) return;
        if (playSource == 0) {
            ImageLoader.getInstance().loadImage(coverPath, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    //获取一张本地默认图片
                    BitmapDrawable bitmapDrawable =
                            (BitmapDrawable) getResources().getDrawable(R.mipmap.fm_default_cover);
                    coverBitmap = bitmapDrawable.getBitmap();
                    showNotification();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    coverBitmap = loadedImage;
                    showNotification();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    BitmapDrawable bitmapDrawable =
                            (BitmapDrawable) getResources().getDrawable(R.mipmap.fm_default_cover);
                    coverBitmap = bitmapDrawable.getBitmap();
                    showNotification();
                }
            });
        } else if (playSource == 1) {
            coverBitmap = ImageLoader.getInstance().loadImageSync("file://" + coverPath);
            showNotification();
        }
    }

    /**
     * Rebuilds the whole notification on every call: the channel and group on API 26 and later, a
     * big and a small custom layout, and one broadcast PendingIntent per button. The extra values
     * are 4 for play/pause, 1 for close, 3 for next and 2 for previous.
     */
    private void showNotification() {
        if (coverPath == null) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (26 <= Build.VERSION.SDK_INT) {
            String channelId = "com.melnelix.peiyinkuang";
            CharSequence name = "fm_player_00";
            NotificationChannel channel = new NotificationChannel(channelId,
                    name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(MyApplication.getAppContext(),
                    R.color.colorPrimary));
            channel.setShowBadge(true); //是否显示角标
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setBypassDnd(true);

            //Creates a notification channel group
            String groupId = "01";
            String groupName = "FM播放";
            ArrayList<NotificationChannelGroup> channelGroups = new ArrayList<>();
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, groupName);
            channelGroups.add(notificationChannelGroup);
            notificationManager.createNotificationChannelGroups(channelGroups);
            channel.setGroup(groupId);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        //大布局
        RemoteViews bigRemoteViews = new RemoteViews(getPackageName(),
                R.layout.notifycation_fm_layout);
        Intent intent = new Intent("FMPlayService.notifycation.action");
        // The pause icon is shown while playing or in the init state, and the play icon while
        // paused; both send action 4, and ActionReceiver decides between pause and resume.
        if ("states_play".equals(playState) ||
                "states_init".equals(playState)) {
            // Each button uses its own request code (1 toggle, 3 close, 5 next, 6 previous, 4 open
            // screen). Intents that differ only in extras count as equal for PendingIntent, so a
            // shared request code would make FLAG_UPDATE_CURRENT overwrite one button's extra with
            // another's.
            intent.putExtra("FMPlayService.notifycation.action", 4);
            PendingIntent pausePlayIntent = PendingIntent.getBroadcast(this, 1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteViews.setImageViewResource(R.id.iv_pause,
                    R.mipmap.fm_notify_pause);
            bigRemoteViews.setOnClickPendingIntent(R.id.iv_pause, pausePlayIntent);
        } else {
            intent.putExtra("FMPlayService.notifycation.action", 4);
            PendingIntent pausePlayIntent = PendingIntent.getBroadcast(this, 1,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            bigRemoteViews.setImageViewResource(R.id.iv_pause,
                    R.mipmap.fm_notifiy_play);
            bigRemoteViews.setOnClickPendingIntent(R.id.iv_pause, pausePlayIntent);
        }
        // The same Intent object is reused; each extra is overwritten before the matching
        // getBroadcast call, so every PendingIntent captures the value set just before it.
        intent.putExtra("FMPlayService.notifycation.action", 1);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, 3,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        bigRemoteViews.setOnClickPendingIntent(R.id.iv_close, closePendingIntent);

        Intent openIntent = new Intent(this, IndexActivity.class);
        openIntent.putExtra("toTargetFragmentFlag", "toFm");
        openIntent.putExtra("fragmentName", "StudyFragment");
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 4, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        bigRemoteViews.setImageViewUri(R.id.iv_cover, Uri.parse(coverPath));
        bigRemoteViews.setOnClickPendingIntent(R.id.notice, openPendingIntent);

        intent.putExtra("FMPlayService.notifycation.action", 3);
        PendingIntent next = PendingIntent.getBroadcast(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        bigRemoteViews.setOnClickPendingIntent(R.id.iv_next, next);
        intent.putExtra("FMPlayService.notifycation.action", 2);
        PendingIntent prev = PendingIntent.getBroadcast(this, 6, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        bigRemoteViews.setOnClickPendingIntent(R.id.iv_prev, prev);


        bigRemoteViews.setTextViewText(R.id.tv_title, title);
        bigRemoteViews.setImageViewBitmap(R.id.iv_cover, coverBitmap);

        //小布局
        RemoteViews smallRemoteViews = new RemoteViews(getPackageName(),
                R.layout.notifycation_fm_normal_view_layout);
        Intent smallActionIntent = new Intent("FMPlayService.notifycation.action");
        if ("states_play".equals(playState) ||
                "states_init".equals(playState)) {
            // The small layout uses the same action and request codes as the big one, so it gets
            // the same PendingIntents; since each step writes the same extra value, both layouts
            // trigger the same actions.
            smallActionIntent.putExtra("FMPlayService.notifycation.action", 4);
            PendingIntent pausePlayIntent = PendingIntent.getBroadcast(this, 1,
                    smallActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            smallRemoteViews.setImageViewResource(R.id.iv_pause, R.mipmap.fm_notify_pause);
            smallRemoteViews.setOnClickPendingIntent(R.id.iv_pause, pausePlayIntent);
        } else {
            smallActionIntent.putExtra("FMPlayService.notifycation.action", 4);
            PendingIntent pausePlayIntent = PendingIntent.getBroadcast(this, 1,
                    smallActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            smallRemoteViews.setImageViewResource(R.id.iv_pause,
                    R.mipmap.fm_notifiy_play);
            smallRemoteViews.setOnClickPendingIntent(R.id.iv_pause, pausePlayIntent);
        }

        smallActionIntent.putExtra("FMPlayService.notifycation.action", 1);
        PendingIntent smallClosePendingIntent = PendingIntent.getBroadcast(this, 3,
                smallActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        smallRemoteViews.setOnClickPendingIntent(R.id.iv_close, smallClosePendingIntent);
        // Needed because creating smallClosePendingIntent cancelled closePendingIntent, which would
        // leave the big layout's close button dead.
        bigRemoteViews.setOnClickPendingIntent(R.id.iv_close, smallClosePendingIntent);


        Intent smallOpenIntent = new Intent(this, IndexActivity.class);
        smallOpenIntent.putExtra("toTargetFragmentFlag", "toFm");
        smallOpenIntent.putExtra("fragmentName", "StudyFragment");
        PendingIntent smallOpenPendingIntent = PendingIntent.getActivity(this, 4, smallOpenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallRemoteViews.setImageViewBitmap(R.id.iv_cover, coverBitmap);
        smallRemoteViews.setOnClickPendingIntent(R.id.notice, smallOpenPendingIntent);


        smallActionIntent.putExtra("FMPlayService.notifycation.action", 3);
        PendingIntent smallNext = PendingIntent.getBroadcast(this, 5, smallActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallRemoteViews.setOnClickPendingIntent(R.id.iv_next, smallNext);
        smallActionIntent.putExtra("FMPlayService.notifycation.action", 2);
        PendingIntent smallPrev = PendingIntent.getBroadcast(this, 6, smallActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallRemoteViews.setOnClickPendingIntent(R.id.iv_prev, smallPrev);

        smallRemoteViews.setTextViewText(R.id.tv_title, title);


        Notification notification = null;
        notificationBuilder.setSmallIcon(R.mipmap.logo);
        notification = notificationBuilder.build();

        // The custom layouts are set directly on the built notification and take the place of the
        // builder's default views.
        notification.contentView = smallRemoteViews;
        notification.bigContentView = bigRemoteViews;
        // The ongoing flag keeps the user from swiping the player notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.mipmap.logo;
        // Id 500 is the same id cancelled in stopPlayback and onDestroy; below Android Q the
        // service is also moved to the foreground with it.
        notificationManager.notify(500, notification);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //将服务置于前台,参数一：通知id
            startForeground(500, notification);
        }

    }

    /**
     * Unregisters the button receiver, removes notification 500, leaves the foreground below Q and
     * stops the progress ticks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        if (notificationManager != null) {
            notificationManager.cancel(500);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            stopForeground(true);
        }
        progressStopped = true;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null); // 移除所有Runnable和Message
            progressHandler = null;
        }
    }

    /**
     * Maps the notification button extra to player actions; -1 or any other unknown value is
     * ignored.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("FMPlayService.notifycation.action".equals(intent.getAction())) {
                int action = intent.getIntExtra("FMPlayService.notifycation.action",
                        -1);
                //notification click
                if (action == 4) {//暂停播放
                    // In the init state the toggle does nothing.
                    if ("states_play".equals(playState)) {
                        pause();
                    } else if ("states_pause".equals(playState)) {
                        resume();
                    }
                } else if (action == 1) {//关闭播放
                    // Stops the audio and removes the notification, then stops the service, which
                    // leads to onDestroy.
                    stopPlayback();
                    stopSelf();
                } else if (action == 2) {//上一首
                    playPrevious();
                } else if (action == 3) {//下一首
                    playNext();
                }
            }
        }
    }
}
