package com.melnelix.peiyinkuang.utils;

import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The video player of the dubbing screens, on a SurfaceView. Besides playing it jumps to a subtitle line:
 * startToPlay plays from the line's begin time, startToDub puts the video there while a line is recorded,
 * stopToDub ends that.
 */
public class DubbingPlayerUtil {

    protected IMediaPlayer mediaPlayer;
    private String url;
    private WeakReference<SurfaceHolder> holderRef;
    private SurfaceHolder.Callback callback;
    private OnMediaPrepareFinish onMediaPrepareFinish;
    private boolean dubbing;

    /**
     * Makes the player for the url and starts preparing it; the listener hears when it is ready.
     */
    public void create(String url, SurfaceView playView) {
        this.url = url;
        holderRef = new WeakReference<>(playView.getHolder());
        callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
        playView.getHolder().addCallback(callback);
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(mp -> {
            try {
                if (holderRef != null && holderRef.get() != null) {
                    mp.setDisplay(holderRef.get());
                }
            } catch (IllegalArgumentException e) {
                LogUtil.e("mediaPlayer绑定Holder出错:" + e);
                return;
            }
            if (onMediaPrepareFinish != null) {
                onMediaPrepareFinish.mediaPrepareFinish();
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Releases the player; the object cannot play again.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        onMediaPrepareFinish = null;
        if (holderRef != null && holderRef.get() != null && callback != null) {
            holderRef.get().removeCallback(callback);
        }
        callback = null;
    }

    public void seekTo(long time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    /**
     * 1 plays the video's sound, 0 mutes it.
     */
    public void setVolume(int volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isPlay() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Plays from the line's begin time (ms).
     */
    public void startToPlay(long beginTime) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(beginTime);
            mediaPlayer.start();
        }
    }

    /**
     * A line is being recorded: the video waits, muted, at the line's begin time (ms).
     */
    public void startToDub(long beginTime) {
        dubbing = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.seekTo(beginTime);
        }
    }

    /**
     * The recording of the line ended: the video stops and gets its sound back.
     */
    public void stopToDub() {
        if (dubbing && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.setVolume(1, 1);
        }
        dubbing = false;
    }

    public void setOnMediaPrepareFinishListener(OnMediaPrepareFinish onMediaPrepareFinish) {
        this.onMediaPrepareFinish = onMediaPrepareFinish;
    }

    public interface OnMediaPrepareFinish {
        void mediaPrepareFinish();
    }
}
