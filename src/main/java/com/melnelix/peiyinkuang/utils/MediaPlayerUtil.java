/*
 * Plays a video URL with an IjkMediaPlayer drawn onto a given SurfaceView. The constructor
 * registers a surface callback and builds the player; when the URL is non-empty, asynchronous
 * preparation begins at once. When preparation finishes, the player is bound to the holder, the
 * prepare listener is told, and playback starts without a call to start(). Both listener fields
 * are read when the player's callbacks fire, not when they are registered. stop() releases the
 * player and detaches the callback; no method builds a new player afterwards.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.AudioManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MediaPlayerUtil {

    private SurfaceHolder surfaceHolder;
    private String url;
    private IMediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private OnMediaErrorListener onMediaErrorListener;//错误回调
    private OnMediaPrepareFinish onMediaPrepareFinish;
    /**
     * Kept so that stop() can remove this exact callback instance from the holder.
     */
    private SurfaceHolder.Callback2 surfaceCallback;

    public MediaPlayerUtil(String url, SurfaceView surfaceView) {
        this.url = url;
        this.surfaceView = surfaceView;
        initSurfaceView();
    }

    private void initSurfaceView(){
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(surfaceCallback = new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
                LogUtil.e("surfaceRedrawNeeded");
                // A redraw request rebinds the player to the holder so frames keep reaching the
                // surface.
                try {
                    // mediaPlayer may be null here, hence the caught NullPointerException.
                    mediaPlayer.setDisplay(surfaceHolder);
                }  catch (IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                LogUtil.e("surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                LogUtil.e("surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                LogUtil.e("surfaceDestroyed");
            }
        });
        // Runs after surfaceHolder is assigned, because the prepared listener binds that field.
        initMediaPlayer();
    }

    /**
     * 初始化MediaPlayer
     */
    private void initMediaPlayer() {
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                try {
                    // The display is bound only once the player is prepared. If binding fails, the
                    // method returns early, so the prepare listener is not called and playback
                    // does not start.
                    mediaPlayer.setDisplay(surfaceHolder);
                } catch (IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                    LogUtil.e("mediaPlayer绑定Holder出错:" + e.toString());
                    return;
                }
                if (onMediaPrepareFinish != null){
                    onMediaPrepareFinish.mediaPrepareFinish();
                }
                LogUtil.e("视频播放器准备完毕:" + mediaPlayer.getDuration());
                // Playback starts here automatically, so callers only need start() to resume after
                // pause().
                start();
            }
        });
        //错误
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                if (onMediaErrorListener != null){
                    onMediaErrorListener.mediaError(iMediaPlayer,what,extra);
                }
                return false;
            }
        });

        // With a null or empty URL, no data source is set and nothing is prepared, so no prepared
        // or play callbacks follow.
        if (!TextUtils.isEmpty(url)) {
            LogUtil.e("视频链接:" + url);
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A failing data source is only printed; onMediaErrorListener is not called on
                // this path.
                e.printStackTrace();
            }
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        // Only a player that is currently playing is paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * 开始
     */
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * 销毁
     */
    public void stop() {
        if (mediaPlayer != null) {
            // The player is stopped, then released and set to null; afterwards every null-checked
            // method here does nothing.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = null;
        if (surfaceHolder != null) {
            // Detaches the surface callback so later surface events no longer reach this object.
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder =null;
        surfaceView = null;
    }

    /**
     * 设置音量
     *
     * @param vol 0.0为静音
     */
    public void setVol(float vol) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(vol, vol);
        }
    }

    public void reloadSurfaceView() {
        mediaPlayer.setDisplay(surfaceHolder);
    }

    public boolean MediaPlayerIsPlay() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    /**
     * The int volumes widen to float, so 1 becomes 1.0f per channel.
     */
    public void setMediaPlayerVolume(int leftVolume, int rightVolume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setLooper(boolean loop) {
        mediaPlayer.setLooping(loop);
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer != null ? mediaPlayer :null;
    }

    /**
     * Returns false after stop(), because stop() clears the player field.
     */
    public boolean getMediaPlayerAlreadInit() {
        return mediaPlayer != null ? true : false;
    }

    //播放器出错回调
    public interface OnMediaErrorListener {
        void mediaError(IMediaPlayer iMediaPlayer, int what, int extra);
    }

    //播放器准备完毕回调
    public interface OnMediaPrepareFinish{
        void mediaPrepareFinish();
    }

    public void setOnMediaErrorListener(OnMediaErrorListener onMediaErrorListener) {
        this.onMediaErrorListener = onMediaErrorListener;
    }

    public void setOnMediaPrepareFinishListener(OnMediaPrepareFinish onMediaPrepareFinish) {
        this.onMediaPrepareFinish = onMediaPrepareFinish;
    }
}
