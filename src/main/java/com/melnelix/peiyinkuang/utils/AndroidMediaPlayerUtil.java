/*
 * Plays one looping media URL into a SurfaceView. create stores the URL and a weak reference to
 * the view's holder, registers a surface callback that rebinds the player on redraw, then builds
 * the MediaPlayer and starts asynchronous preparation. Once prepared, the player is bound to the
 * holder and the optional listener is notified. Each control method checks for a null player, so
 * it does nothing before create, after a data-source failure, or after stop; a new create is then
 * needed to play again.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AndroidMediaPlayerUtil {
    private SurfaceHolder.Callback2 callback;
    private MediaPlayer mediaPlayer;
    public String url;
    private AndroidMediaPlayerUtil.OnMediaPrepareFinish onMediaPrepareFinish;
    /**
     * Held weakly so this helper does not keep the holder alive; every use first checks for a
     * cleared reference.
     */
    private WeakReference<SurfaceHolder> weakReference;


    /**
     * Must run before the control methods. A listener set after preparation has already finished
     * is not called.
     */
    public void create(String url, SurfaceView playView) {
        this.url = url;
        weakReference = new WeakReference<>(playView.getHolder());
        initSurfaceView();
    }

    private void initSurfaceView() {
        callback = new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
                LogUtil.i("surfaceRedrawNeeded");
                try {
                    // Rebinds the display each time the surface needs redrawing. The catch covers
                    // a player that is null because stop ran or the data source failed.
                    mediaPlayer.setDisplay(surfaceHolder);
                } catch (IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                LogUtil.i("surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                LogUtil.i("surfaceChanged:width=" + width + " height=" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                LogUtil.e("surfaceDestroyed");
            }
        };
        // Registered before preparation starts, so redraws that arrive while preparing already try
        // to bind the player.
        if (weakReference != null && weakReference.get() != null)
            weakReference.get().addCallback(callback);

        initMediaPlayer();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(mp -> {
            try {
                // The display is bound only once preparation is done. If binding fails, the return
                // skips the listener, so callers waiting on it get no signal.
                if (weakReference != null && weakReference.get() != null) {
                    mediaPlayer.setDisplay(weakReference.get());
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
                LogUtil.e("mediaPlayer绑定Holder出错:" + e.toString());
                return;
            }
            if (onMediaPrepareFinish != null)
                onMediaPrepareFinish.mediaPrepareFinish();
        });
        try {
            // prepareAsync returns at once and readiness arrives through the prepared listener
            // above, which is why start should wait for that signal.
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("mediaPlayer设置数据源出错:" + e.toString());
            mediaPlayer.release();
            mediaPlayer = null;
            if (weakReference != null && weakReference.get() != null)
                weakReference.get().removeCallback(callback);
        }
    }


    public void pause() {
        if (mediaPlayer != null)
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }


    public void stop() {
        if (mediaPlayer != null) {
            // Listeners and the prepare callback are cleared before release so none fire on a
            // released player. Removing the surface callback stops surfaceRedrawNeeded from
            // touching the nulled field.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnPreparedListener(null);
            onMediaPrepareFinish = null;
            mediaPlayer.setSurface(null);
            mediaPlayer.release();
            mediaPlayer = null;
            if (weakReference != null && weakReference.get() != null)
                weakReference.get().removeCallback(callback);
            callback = null;
        }
    }

    /**
     * Returns the player to its idle state without releasing it. It cannot play again until a new
     * data source is set and prepared, which this class only does through create.
     */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    /**
     * The int is passed as both channel gains, which MediaPlayer takes as 0.0 to 1.0, so 0 mutes
     * and 1 is full volume.
     */
    public void setVolume(int volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }



    public void seekTo(long time) {
        if (mediaPlayer != null) {
            // On API 26 and later, SEEK_CLOSEST lands on the exact time even between key frames.
            // Older versions take int milliseconds, so a time above Integer.MAX_VALUE wraps in the
            // cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo((int) time);
            }
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlay() {
        if (mediaPlayer != null)
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        return false;
    }

    public void setOnMediaPrepareFinishListener(OnMediaPrepareFinish onMediaPrepareFinish) {
        this.onMediaPrepareFinish = onMediaPrepareFinish;
    }
    public interface OnMediaPrepareFinish {
        void mediaPrepareFinish();
    }
}
