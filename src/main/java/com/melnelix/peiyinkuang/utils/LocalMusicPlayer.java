/*
 * Keeps one process-wide audio player for a file path or URL. initMusicPlayer prepares the new
 * source asynchronously and starts playback once it is prepared, and stopMusicPlayer stops and
 * releases it. A single OnPlayListener, held on the shared instance, hears start when preparation
 * finishes and hears finish both on natural completion and on an explicit stop.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class LocalMusicPlayer {
    private MediaPlayer mediaPlayer;
    private static LocalMusicPlayer localMusicPlayer;

    public static LocalMusicPlayer getInstance() {
        if (localMusicPlayer == null) {
            localMusicPlayer = new LocalMusicPlayer();
        }
        return localMusicPlayer;
    }

    /**
     * Returns false when there is no player, and also while a new source is still preparing.
     */
    public boolean isPlay() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    private OnPlayListener listener;

    /**
     * Each call releases the current player first, so starting a new track cuts off the old one
     * without an onPlayFinish call.
     */
    public void initMusicPlayer(String path) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins here because prepareAsync returns before the source is
                    // ready.
                    if(listener != null) listener.onPlayStart();
                    mp.start();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(listener != null) listener.onPlayFinish();
                }
            });

            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stopMusicPlayer() {
        if (mediaPlayer == null || mediaPlayer == null) {
            return;
        }
        if(listener != null) listener.onPlayFinish();
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }


    // 播放监听
    public interface OnPlayListener {
        void onPlayStart(); // 开始
        void onPlayFinish(); // 结束
    }
    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }
}
