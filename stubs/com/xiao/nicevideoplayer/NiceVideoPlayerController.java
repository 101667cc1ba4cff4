// Stand-in for the NiceVideoPlayer fork's NiceVideoPlayerController: the overlay a NiceVideoPlayer reports its state and mode to; refreshes progress while a video is loaded and, in full screen, turns drags into seek, volume and brightness changes.
package com.xiao.nicevideoplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import java.util.Locale;

/**
 * Sets itself as its own touch listener and turns the player's state changes into cover-image and
 * control callbacks. It refreshes progress every 300 ms on the main thread and, in full screen,
 * maps drags to seeking, brightness and volume.
 */
public abstract class NiceVideoPlayerController extends FrameLayout implements View.OnTouchListener {

    private static final long PROGRESS_INTERVAL_MS = 300;
    private static final float DRAG_THRESHOLD_PX = 40;

    protected NiceVideoPlayer mNiceVideoPlayer;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private float mDownX;
    private float mDownY;
    private boolean mChangingPosition;
    private boolean mChangingVolume;
    private boolean mChangingBrightness;
    private long mDownPosition;
    private int mDownVolume;
    private float mDownBrightness;
    private long mNewPosition;

    public NiceVideoPlayerController(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public void setNiceVideoPlayer(NiceVideoPlayer niceVideoPlayer) {
        mNiceVideoPlayer = niceVideoPlayer;
    }

    public abstract void setTitle(String title);

    public abstract void setImage(@DrawableRes int resId);

    /** The cover image shown until the video plays. */
    public abstract ImageView imageView();

    /** The video's length in milliseconds, shown before it plays. */
    public abstract void setLenght(long length);

    /** One of NiceVideoPlayer.STATE_*. */
    protected abstract void onPlayStateChanged(int playState);

    /** One of NiceVideoPlayer.MODE_*. */
    protected abstract void onPlayModeChanged(int playMode);

    /** Back to the look before anything played. */
    protected abstract void reset();

    /** Called regularly while a video is loaded, to show its position. */
    protected abstract void updateProgress();

    protected abstract void showChangePosition(long newPosition, int newPositionProgress);

    protected abstract void hideChangePosition();

    protected abstract void showChangeVolume(int newVolumeProgress);

    protected abstract void hideChangeVolume();

    protected abstract void showChangeBrightness(int newBrightnessProgress);

    protected abstract void hideChangeBrightness();

    /** The player went back to idle: the cover image should show. */
    protected abstract void onShowBgImageView();

    /** Playback stopped (paused, finished or failed): the controls should show. */
    protected abstract void onShowControllerView();

    void notifyPlayStateChanged(int playState) {
        onPlayStateChanged(playState);
        if (playState == NiceVideoPlayer.STATE_IDLE) {
            onShowBgImageView();
        } else if (playState == NiceVideoPlayer.STATE_PAUSED || playState == NiceVideoPlayer.STATE_COMPLETED
                || playState == NiceVideoPlayer.STATE_ERROR) {
            onShowControllerView();
        }
    }

    protected void startUpdateProgressTimer() {
        mHandler.removeCallbacks(mProgressTask);
        mHandler.post(mProgressTask);
    }

    protected void cancelUpdateProgressTimer() {
        mHandler.removeCallbacks(mProgressTask);
    }

    protected static String formatTime(long milliseconds) {
        if (milliseconds <= 0) {
            return "00:00";
        }
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelUpdateProgressTimer();
    }

    /**
     * In full screen while a video plays or is paused: a horizontal drag seeks, a vertical drag on
     * the left half sets the window brightness and on the right half the music volume.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        NiceVideoPlayer player = mNiceVideoPlayer;
        if (player == null || !player.isFullScreen()) {
            return false;
        }
        if (player.isIdle() || player.isPreparing() || player.isPrepared() || player.isError()
                || player.isCompleted()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mChangingPosition = false;
                mChangingVolume = false;
                mChangingBrightness = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = x - mDownX;
                float deltaY = mDownY - y;
                if (!mChangingPosition && !mChangingVolume && !mChangingBrightness) {
                    if (Math.abs(deltaX) >= DRAG_THRESHOLD_PX) {
                        cancelUpdateProgressTimer();
                        mChangingPosition = true;
                        mDownPosition = player.getCurrentPosition();
                    } else if (Math.abs(deltaY) >= DRAG_THRESHOLD_PX) {
                        if (mDownX < getWidth() * 0.5f) {
                            mChangingBrightness = true;
                            mDownBrightness = currentBrightness();
                        } else {
                            mChangingVolume = true;
                            mDownVolume = player.getVolume();
                        }
                    }
                }
                if (mChangingPosition && getWidth() > 0) {
                    long duration = player.getDuration();
                    mNewPosition = Math.max(0, Math.min(duration, mDownPosition + (long) (duration * deltaX / getWidth())));
                    showChangePosition(mNewPosition, duration > 0 ? (int) (100 * mNewPosition / duration) : 0);
                }
                if (mChangingBrightness && getHeight() > 0) {
                    float brightness = Math.max(0.01f, Math.min(1f, mDownBrightness + deltaY / getHeight()));
                    Activity activity = NiceVideoPlayer.scanForActivity(getContext());
                    if (activity != null) {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        params.screenBrightness = brightness;
                        activity.getWindow().setAttributes(params);
                    }
                    showChangeBrightness((int) (brightness * 100));
                }
                if (mChangingVolume && getHeight() > 0) {
                    int maxVolume = player.getMaxVolume();
                    int volume = Math.max(0, Math.min(maxVolume, mDownVolume + Math.round(maxVolume * deltaY / getHeight())));
                    player.setVolume(volume);
                    showChangeVolume(maxVolume > 0 ? 100 * volume / maxVolume : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mChangingPosition) {
                    mChangingPosition = false;
                    player.seekTo(mNewPosition);
                    hideChangePosition();
                    startUpdateProgressTimer();
                    return true;
                }
                if (mChangingBrightness) {
                    mChangingBrightness = false;
                    hideChangeBrightness();
                    return true;
                }
                if (mChangingVolume) {
                    mChangingVolume = false;
                    hideChangeVolume();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private float currentBrightness() {
        Activity activity = NiceVideoPlayer.scanForActivity(getContext());
        float brightness = activity != null ? activity.getWindow().getAttributes().screenBrightness : -1f;
        // A negative value means "follow the system setting"; start from the middle then.
        return brightness < 0 ? 0.5f : brightness;
    }
}
