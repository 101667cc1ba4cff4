/*
 * Plays audio with an Android MediaPlayer, one player per instance. Two entry points exist. The
 * positional initMediaPlayer prepares, starts automatically, reports start and finish with the
 * list position, and releases the player on completion. The URL-only overload prepares and only
 * calls onPlayPrepared, so the caller must call start(). isPlay tracks the intended play state
 * rather than the player's own state. playIndex and lastIndex remember the position, and stop()
 * reports a finish for playIndex unless it is already -1.
 */
package com.melnelix.peiyinkuang.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.melnelix.peiyinkuang.base.MyApplication;

import java.io.IOException;

public class MusicPlayerUtil {
    private boolean isPlay = false;
    private MediaPlayer mediaPlayer;
    private String url;
    private OnPlayFinish onPlayFinish;//播放结束回调
    private OnPlayStart onPlayStart;//播放开始回调
    private OnPlayError onPlayError;//播放失败回调
    private onPlayPrepared onPlayPrepared;//播放器被准备好
    private int playIndex;
    private int lastIndex;

    private MusicPlayerUtil() {

    }

    /**
     * Each call returns a new object, so callers must keep their own reference to control the same
     * player.
     */
    public static MusicPlayerUtil getInstance() {
        return new MusicPlayerUtil();
    }


    /**
     * Ignored entirely while isPlay is true. If paused with a player still held, only url and the
     * indices change and the existing player is kept. playIndex is cleared to -1 on finish, while
     * lastIndex keeps the last position.
     */
    public void initMediaPlayer(final String url, final int position, final boolean needCache) {
        if (!isPlay) {
            playIndex = position;
            lastIndex = position;
            this.url = url;
            if (mediaPlayer == null) {
                LogUtil.e("初始化播放器");
                // isPlay becomes true before preparation, so another call made during preparation
                // is ignored by the guard above.
                isPlay = true;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.reset();
                // A one-element array lets the prepared listener set a flag that the error
                // listener reads later.
                final boolean[] prepared = {false};
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        prepared[0] = true;
                        // The completion listener is attached only once the player is prepared.
                        // The qualified field is used because the callback parameter shadows it.
                        MusicPlayerUtil.this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                if (MusicPlayerUtil.this.mediaPlayer != null) {
                                    MusicPlayerUtil.this.mediaPlayer.stop();
                                    MusicPlayerUtil.this.mediaPlayer.release();
                                    // Clearing the field lets the next initMediaPlayer create a
                                    // fresh player.
                                    MusicPlayerUtil.this.mediaPlayer = null;
                                }

                                if (onPlayFinish != null) {
                                    // playIndex is reset only when a finish listener exists.
                                    // Example: with a listener, finishing position 3 calls
                                    // playFinish(3), sets playIndex to -1 and leaves lastIndex at
                                    // 3.
                                    playIndex = -1;
                                    // Reports the captured position, so a setPlayIndex call during
                                    // playback does not change the value passed here.
                                    onPlayFinish.playFinish(position);
                                }
                                isPlay = false;
                            }
                        });
                        MusicPlayerUtil.this.mediaPlayer.start();
                        if (onPlayStart != null) {
                            onPlayStart.playStart(position);
                        }
                    }
                });
                try {
                    if (needCache) {
                        // With needCache the player reads from a proxy URL supplied by the
                        // application's video cache instead of the original URL.
                        String proxyUrl = MyApplication.getVideoCache(MyApplication.getAppContext()).getProxyUrl(url, true);
                        mediaPlayer.setDataSource(proxyUrl);
                    } else {
                        mediaPlayer.setDataSource(url);
                    }
                    // The error listener is attached after prepareAsync has been called.
                    mediaPlayer.prepareAsync();

                    //错误监听
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Before prepare no completion listener exists, so the player is
                            // released here and the next initMediaPlayer can build a fresh one.
                            if (!prepared[0] && MusicPlayerUtil.this.mediaPlayer == mediaPlayer) {
                                mediaPlayer.release();
                                MusicPlayerUtil.this.mediaPlayer = null;
                                isPlay = false;
                            }
                            if (onPlayError != null) {
                                // Errors whose what equals -38 are not passed to onPlayError; all
                                // other codes are.
                                if (what != -38) {
                                    onPlayError.playError();
                                }
                            }
                            return false;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // A data-source failure here only calls onPlayError; the player field and
                    // isPlay keep their new values.
                    if (onPlayError != null) {
                        onPlayError.playError();
                    }
                }
            }
        }
    }

    public interface OnPlayError {
        void playError();
    }

    /**
     * Unlike the positional overload, this one checks only for an existing player and does not
     * check isPlay. It sets no completion listener and never starts playback itself.
     */
    public void initMediaPlayer(final String url) {
        if (mediaPlayer == null) {
            isPlay = true;
            this.url = url;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Logs the prepared duration before notifying onPlayPrepared; the caller
                    // decides when to start.
                    LogUtil.e("播放准备完毕:"+ MusicPlayerUtil.this.mediaPlayer.getDuration());
                    if (onPlayPrepared != null) {
                        onPlayPrepared.playPrepared();
                    }
                }
            });
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                //错误监听
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (onPlayError != null) {
                            if (what != -38) {
                                onPlayError.playError();
                            }
                        }
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                if (onPlayError != null) {
                    onPlayError.playError();
                }
            }
        }
    }

    //设置循环播放
    public void setPlayLoop() {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
        }
    }

    public boolean isOk() {
        return mediaPlayer != null ? true : false;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getMax() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void seekTo(int progress) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    public void start() {
        // Starts only a player that is not already playing, and marks isPlay so the positional
        // initMediaPlayer ignores new requests.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            isPlay = true;
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            isPlay = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // A finish already reported on completion left playIndex at -1, so stop() does not
            // report it a second time.
            if (onPlayFinish != null && playIndex != -1) {
                onPlayFinish.playFinish(playIndex);
                playIndex = -1;
            }
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            // The player is kept, so start() resumes from the same position.
            mediaPlayer.pause();
            isPlay = false;
        }
    }

    public String getUrl() {
        // Never returns null; an unset URL becomes an empty string.
        return url == null ? "" : url;
    }

    //播放器准备好了
    public interface onPlayPrepared{
        void playPrepared();
    }

    //播放完毕回掉
    public interface OnPlayFinish {
        void playFinish(int position);
    }

    //播放开始回掉
    public interface OnPlayStart {
        void playStart(int position);
    }

    public void setOnPlayFinishListener(OnPlayFinish onPlayFinish) {
        this.onPlayFinish = onPlayFinish;
    }

    public boolean isPlaying() {
        // Reflects the flag, not the player; it is true during preparation and after the URL-only
        // initMediaPlayer even before playback begins.
        return isPlay;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    public void setOnPlayStartListener(OnPlayStart onPlayStart) {
        this.onPlayStart = onPlayStart;
    }

    public void setOnPlayError(OnPlayError onPlayError) {
        this.onPlayError = onPlayError;
    }

    public void setOnPlayPrepared(onPlayPrepared onPlayPrepared) {
        this.onPlayPrepared = onPlayPrepared;
    }
}
