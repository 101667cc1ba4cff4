// Stand-in for the NiceVideoPlayer fork's NiceVideoPlayer: a FrameLayout that plays one video with android.media.MediaPlayer onto a TextureView, under a NiceVideoPlayerController, inline or full screen.
package com.xiao.nicevideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

/**
 * Plays one video with android.media.MediaPlayer. start() creates the player and a TextureView,
 * and the texture's arrival then opens the source and prepares it asynchronously. Every state or
 * mode change is passed on to the attached controller. releasePlayer() takes the player back to
 * idle so that start() can run again.
 */
public class NiceVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

    private static final String TAG = "NiceVideoPlayer";

    /** Player types. Both play through android.media.MediaPlayer here. */
    public static final int TYPE_IJK = 111;
    public static final int TYPE_NATIVE = 222;

    /** Play states, reported to the controller's onPlayStateChanged. */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BUFFERING_PLAYING = 5;
    public static final int STATE_BUFFERING_PAUSED = 6;
    public static final int STATE_COMPLETED = 7;

    /** Play modes, reported to the controller's onPlayModeChanged. */
    public static final int MODE_NORMAL = 10;
    public static final int MODE_FULL_SCREEN = 11;

    private final Context mContext;
    private final FrameLayout mContainer;
    private int mPlayerType = TYPE_IJK;
    private volatile int mCurrentState = STATE_IDLE;
    private int mCurrentMode = MODE_NORMAL;

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private VideoTextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private NiceVideoPlayerController mController;

    private String mUrl;
    private Map<String, String> mHeaders;
    private int mBufferPercentage;
    private boolean mLoop;
    private boolean mSavePosition;
    private long mSavedPosition;
    private boolean mWindowWasFullScreen;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mContainer = new FrameLayout(context);
        mContainer.setBackgroundColor(Color.BLACK);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Stored but never read in this stub; the library uses it to choose between ijkplayer's
     * IjkMediaPlayer for TYPE_IJK and Android's MediaPlayer for TYPE_NATIVE.
     */
    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    public void setUp(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public void setController(NiceVideoPlayerController controller) {
        if (mController != null) {
            mContainer.removeView(mController);
        }
        mController = controller;
        mController.reset();
        mController.setNiceVideoPlayer(this);
        mContainer.addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Plays the given video over again at its end. */
    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(loop);
        }
    }

    /** When set, a player released and started again goes on from where it stopped. */
    public void setSavePosition(boolean savePosition) {
        mSavePosition = savePosition;
    }

    /** Starts loading and playing the video set up; only from the idle state. */
    public void start() {
        if (mCurrentState != STATE_IDLE) {
            Log.d(TAG, "start() ignored in state " + mCurrentState);
            return;
        }
        if (TextUtils.isEmpty(mUrl)) {
            Log.d(TAG, "start() without a video url");
            return;
        }
        NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(this);
        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        initMediaPlayer();
        mTextureView = new VideoTextureView(mContext);
        mTextureView.setSurfaceTextureListener(this);
        mContainer.addView(mTextureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Resumes a paused player, or plays a finished or failed video again. */
    public void restart() {
        if (mMediaPlayer == null) {
            return;
        }
        if (mCurrentState == STATE_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_PLAYING);
        } else if (mCurrentState == STATE_BUFFERING_PAUSED) {
            mMediaPlayer.start();
            setState(STATE_BUFFERING_PLAYING);
        } else if (mCurrentState == STATE_COMPLETED || mCurrentState == STATE_ERROR) {
            mMediaPlayer.reset();
            openMediaPlayer();
        }
    }

    public void pause() {
        if (mCurrentState == STATE_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (mCurrentState == STATE_BUFFERING_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_BUFFERING_PAUSED);
        }
    }

    public void seekTo(long pos) {
        if (mMediaPlayer != null && hasMedia()) {
            mMediaPlayer.seekTo((int) pos);
        }
    }

    public boolean isIdle() {
        return mCurrentState == STATE_IDLE;
    }

    public boolean isPreparing() {
        return mCurrentState == STATE_PREPARING;
    }

    public boolean isPrepared() {
        return mCurrentState == STATE_PREPARED;
    }

    public boolean isPlaying() {
        return mCurrentState == STATE_PLAYING;
    }

    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }

    /** Whether playback is running, including while it waits for data. */
    public boolean isPlay() {
        return mCurrentState == STATE_PLAYING || mCurrentState == STATE_BUFFERING_PLAYING;
    }

    public boolean isBufferingPaused() {
        return mCurrentState == STATE_BUFFERING_PAUSED;
    }

    public boolean isCompleted() {
        return mCurrentState == STATE_COMPLETED;
    }

    public boolean isError() {
        return mCurrentState == STATE_ERROR;
    }

    public boolean isFullScreen() {
        return mCurrentMode == MODE_FULL_SCREEN;
    }

    /** Nothing opens a small floating window, so the player is never in one. */
    public boolean isTinyWindow() {
        return false;
    }

    /**
     * Always false in this stub; in the library it moves a video out of the tiny window, puts it
     * back in place and returns true.
     */
    public boolean exitTinyWindow() {
        return false;
    }

    /** Duration in milliseconds, 0 while nothing is loaded. */
    public long getDuration() {
        MediaPlayer player = mMediaPlayer;
        return player != null && hasMedia() ? player.getDuration() : 0;
    }

    /** Position in milliseconds, 0 while nothing is loaded. */
    public long getCurrentPosition() {
        MediaPlayer player = mMediaPlayer;
        return player != null && hasMedia() ? player.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    public int getMaxVolume() {
        return mAudioManager != null ? mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    public int getVolume() {
        return mAudioManager != null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    public void setVolume(int volume) {
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    /** Moves the video over the whole window, above the activity's views. */
    public void enterFullScreen() {
        // Unlike the library, which also turns the activity to landscape and hides its action bar,
        // this stub only sets the full-screen window flag and moves the container onto the decor
        // view.
        if (mCurrentMode == MODE_FULL_SCREEN) {
            return;
        }
        Activity activity = scanForActivity(mContext);
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        mWindowWasFullScreen = (attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        removeView(mContainer);
        decor.addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_FULL_SCREEN);
    }

    /** Puts the video back in this view; false when it was not full screen. */
    public boolean exitFullScreen() {
        if (mCurrentMode != MODE_FULL_SCREEN) {
            return false;
        }
        Activity activity = scanForActivity(mContext);
        if (activity != null) {
            if (!mWindowWasFullScreen) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            ((ViewGroup) activity.getWindow().getDecorView()).removeView(mContainer);
        }
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_NORMAL);
        return true;
    }

    /** Frees the MediaPlayer and the video surface; the player is idle again and start() reloads. */
    public void releasePlayer() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
            mAudioManager = null;
        }
        if (mMediaPlayer != null) {
            if (mSavePosition && hasMedia() && mCurrentState != STATE_COMPLETED) {
                mSavedPosition = mMediaPlayer.getCurrentPosition();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTextureView != null) {
            mContainer.removeView(mTextureView);
            mTextureView = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mContainer.setKeepScreenOn(false);
        mBufferPercentage = 0;
        setState(STATE_IDLE);
    }

    /** Leaves full screen, frees the player and resets the controller. */
    public void release() {
        exitFullScreen();
        releasePlayer();
        if (mController != null) {
            mController.reset();
        }
        NiceVideoPlayerManager manager = NiceVideoPlayerManager.instance();
        if (manager.getCurrentNiceVideoPlayer() == this) {
            manager.setCurrentNiceVideoPlayer(null);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surfaceTexture;
            openMediaPlayer();
        } else if (mTextureView != null) {
            // The view was moved (full screen): keep drawing into the texture the player already has.
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Kept while the player holds it; releasePlayer() frees it.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private boolean hasMedia() {
        int state = mCurrentState;
        return state != STATE_IDLE && state != STATE_PREPARING && state != STATE_ERROR;
    }

    private void setState(int state) {
        mCurrentState = state;
        if (mController != null) {
            mController.notifyPlayStateChanged(state);
        }
    }

    private void setMode(int mode) {
        mCurrentMode = mode;
        if (mController != null) {
            mController.onPlayModeChanged(mode);
        }
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(mp -> {
            setState(STATE_PREPARED);
            mp.start();
            if (mSavePosition && mSavedPosition > 0) {
                mp.seekTo((int) mSavedPosition);
            }
            mSavedPosition = 0;
            setState(STATE_PLAYING);
        });
        mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mTextureView != null) {
                mTextureView.setVideoSize(width, height);
            }
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            if (!mp.isLooping()) {
                mContainer.setKeepScreenOn(false);
                setState(STATE_COMPLETED);
            }
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "playback error " + what + "/" + extra + " for " + mUrl);
            mContainer.setKeepScreenOn(false);
            setState(STATE_ERROR);
            return true;
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (mCurrentState == STATE_PLAYING) {
                    setState(STATE_BUFFERING_PLAYING);
                } else if (mCurrentState == STATE_PAUSED) {
                    setState(STATE_BUFFERING_PAUSED);
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (mCurrentState == STATE_BUFFERING_PLAYING) {
                    setState(STATE_PLAYING);
                } else if (mCurrentState == STATE_BUFFERING_PAUSED) {
                    setState(STATE_PAUSED);
                }
            }
            return true;
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferPercentage = percent);
    }

    private void openMediaPlayer() {
        mContainer.setKeepScreenOn(true);
        try {
            if (mUrl.startsWith("/")) {
                mMediaPlayer.setDataSource(mUrl);
            } else {
                mMediaPlayer.setDataSource(mContext.getApplicationContext(), Uri.parse(mUrl), mHeaders);
            }
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setLooping(mLoop);
            mMediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot open " + mUrl, e);
            mContainer.setKeepScreenOn(false);
            setState(STATE_ERROR);
        }
    }

    static Activity scanForActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** A TextureView that keeps the video's aspect ratio inside the space it is given. */
    private static class VideoTextureView extends TextureView {

        private int mVideoWidth;
        private int mVideoHeight;

        VideoTextureView(Context context) {
            super(context);
        }

        void setVideoSize(int width, int height) {
            if (width != mVideoWidth || height != mVideoHeight) {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                    height = (int) ((long) width * mVideoHeight / mVideoWidth);
                } else {
                    width = (int) ((long) height * mVideoWidth / mVideoHeight);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
