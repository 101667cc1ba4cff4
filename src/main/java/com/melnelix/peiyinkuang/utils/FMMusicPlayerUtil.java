package com.melnelix.peiyinkuang.utils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.IOException;

/**
 * The one audio player shared by the FM (type 0) and music (type 1) services. It plays a URL or file
 * once prepared, tells when playing starts and when it ends or fails, and can loop and (for FM) change
 * speed.
 */
public class FMMusicPlayerUtil {

    public static final int TYPE_FM = 0;
    public static final int TYPE_MUSIC = 1;

    private static FMMusicPlayerUtil instance;

    private MediaPlayer mediaPlayer;
    private int type = TYPE_FM;
    private boolean loop;
    private boolean prepared;
    private boolean completed;
    private int bufferPercent;
    private float speed = 1.0f;
    private int speedPosition = 1;
    private OnPlayStart onPlayStart;
    private OnPlayFinish onPlayFinish;

    private FMMusicPlayerUtil() {
    }

    public static synchronized FMMusicPlayerUtil getInstance() {
        if (instance == null) {
            instance = new FMMusicPlayerUtil();
        }
        return instance;
    }

    /**
     * 0 for FM, 1 for music. Music always plays at normal speed.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Loads the audio and plays it as soon as it is prepared.
     */
    public void initMediaPlayer(String path) {
        release();
        prepared = false;
        completed = false;
        bufferPercent = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setLooping(loop);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            applySpeed();
            mp.start();
            if (onPlayStart != null) {
                onPlayStart.playStart();
            }
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
        mediaPlayer.setOnCompletionListener(mp -> {
            completed = true;
            if (onPlayFinish != null) {
                onPlayFinish.playFinish();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            LogUtil.e("FMMusicPlayerUtil error what=" + what + " extra=" + extra);
            if (onPlayFinish != null) {
                onPlayFinish.playError();
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            if (onPlayFinish != null) {
                onPlayFinish.playError();
            }
        }
    }

    public void play() {
        if (mediaPlayer != null && prepared) {
            completed = false;
            mediaPlayer.start();
            applySpeed();
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Stops and releases the audio.
     */
    public void stop() {
        release();
    }

    private void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(Math.max(0, position));
        }
    }

    /**
     * Repeats the audio; switched on after it ended, it plays again from the start.
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
            if (loop && completed && prepared) {
                completed = false;
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        }
    }

    /**
     * Playing speed (e.g. 1.5f) and its index in the speed list.
     */
    public void setSpeed(float speed, int speedPosition) {
        this.speed = speed;
        this.speedPosition = speedPosition;
        applySpeed();
    }

    private void applySpeed() {
        if (mediaPlayer == null || !prepared || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        float s = type == TYPE_FM ? speed : 1.0f;
        try {
            boolean playing = mediaPlayer.isPlaying();
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            // a player without native parameters (a host without the media service) gets fresh ones
            mediaPlayer.setPlaybackParams((params == null ? new PlaybackParams() : params).setSpeed(s));
            if (!playing) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public int getSpeedPosition() {
        return speedPosition;
    }

    /**
     * Length in ms (0 until prepared).
     */
    public int getMax() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * How far the audio is loaded, in ms.
     */
    public int getSecondaryProgressPosition() {
        return (int) ((long) getMax() * bufferPercent / 100);
    }

    public void setOnPlayStartListener(OnPlayStart onPlayStart) {
        this.onPlayStart = onPlayStart;
    }

    public void setOnPlayFinishListener(OnPlayFinish onPlayFinish) {
        this.onPlayFinish = onPlayFinish;
    }

    public interface OnPlayStart {
        void playStart();
    }

    public interface OnPlayFinish {
        void playFinish();

        void playError();
    }
}
