// Stand-in for the NiceVideoPlayer fork's TxVideoPlayerController: the player's visible controls (cover, top bar with back/title/share/recommend, bottom bar with play-pause, time, seek bar and full screen), built in code.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

public class TxVideoPlayerController extends NiceVideoPlayerController implements View.OnClickListener {

    private static final long HIDE_BARS_DELAY_MS = 3000;
    private static final int BAR_COLOR = 0x99000000;

    /** What the controller's buttons report to the screen that shows the video. */
    public interface OnPlayerListener {
        void backActivity();

        void recommend();

        void share();

        void downLoad();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideBarsTask = () -> setBarsVisible(false);

    private final ImageView mImage;
    private final LinearLayout mTop;
    private final TextView mBack;
    private final TextView mTitle;
    private final TextView mRecommend;
    private final TextView mShare;
    private final LinearLayout mBottom;
    private final TextView mRestartPause;
    private final TextView mPosition;
    private final SeekBar mSeek;
    private final TextView mDuration;
    private final TextView mFullScreen;
    private final TextView mLength;
    private final TextView mCenterStart;
    private final TextView mMessage;
    private final TextView mChangeHint;
    private final ProgressBar mLoading;

    private OnPlayerListener mListener;
    private boolean mShowTop = true;
    private boolean mShowBack = true;
    private boolean mShowShareButton = true;
    private boolean mShowBottom = true;
    private boolean mPureMode;
    private boolean mCanDownLoad;
    private boolean mBarsVisible;

    public TxVideoPlayerController(Context context) {
        this(context, 0);
    }

    /** statusBarHeight: extra space above the top bar, for players drawn under the status bar. */
    public TxVideoPlayerController(Context context, int statusBarHeight) {
        super(context);

        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImage.setBackgroundColor(Color.BLACK);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTop = new LinearLayout(context);
        mTop.setOrientation(LinearLayout.HORIZONTAL);
        mTop.setGravity(Gravity.CENTER_VERTICAL);
        mTop.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{BAR_COLOR, Color.TRANSPARENT}));
        mTop.setPadding(dp(8), statusBarHeight + dp(4), dp(8), dp(4));
        mBack = newButton("\u2190");
        mTitle = newText(16);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mRecommend = newButton("推荐");
        mRecommend.setVisibility(View.GONE);
        mShare = newButton("分享");
        mTop.addView(mBack);
        mTop.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mTop.addView(mRecommend);
        mTop.addView(mShare);
        addView(mTop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mBottom = new LinearLayout(context);
        mBottom.setOrientation(LinearLayout.HORIZONTAL);
        mBottom.setGravity(Gravity.CENTER_VERTICAL);
        mBottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{BAR_COLOR, Color.TRANSPARENT}));
        mBottom.setPadding(dp(8), dp(4), dp(8), dp(4));
        mRestartPause = newButton("播放");
        mPosition = newText(12);
        mPosition.setText(formatTime(0));
        mSeek = new SeekBar(context);
        mSeek.setMax(100);
        mDuration = newText(12);
        mDuration.setText(formatTime(0));
        mFullScreen = newButton("全屏");
        mBottom.addView(mRestartPause);
        mBottom.addView(mPosition);
        mBottom.addView(mSeek, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mBottom.addView(mDuration);
        mBottom.addView(mFullScreen);
        addView(mBottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mLength = newText(12);
        mLength.setBackgroundColor(BAR_COLOR);
        mLength.setPadding(dp(6), dp(2), dp(6), dp(2));
        mLength.setVisibility(View.GONE);
        LayoutParams lengthParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        lengthParams.setMargins(0, 0, dp(12), dp(12));
        addView(mLength, lengthParams);

        mCenterStart = newButton("\u25B6");
        mCenterStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        addView(mCenterStart, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mMessage = newButton("");
        mMessage.setBackgroundColor(BAR_COLOR);
        mMessage.setVisibility(View.GONE);
        addView(mMessage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mChangeHint = newText(16);
        mChangeHint.setBackgroundColor(BAR_COLOR);
        mChangeHint.setPadding(dp(12), dp(8), dp(12), dp(8));
        mChangeHint.setVisibility(View.GONE);
        addView(mChangeHint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mLoading = new ProgressBar(context);
        mLoading.setVisibility(View.GONE);
        addView(mLoading, new LayoutParams(dp(40), dp(40), Gravity.CENTER));

        mBack.setOnClickListener(this);
        mRecommend.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mRestartPause.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);
        mCenterStart.setOnClickListener(this);
        mMessage.setOnClickListener(this);
        setOnClickListener(this);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(mHideBarsTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNiceVideoPlayer != null) {
                    mNiceVideoPlayer.seekTo(mNiceVideoPlayer.getDuration() * seekBar.getProgress() / 100);
                    if (mNiceVideoPlayer.isPaused() || mNiceVideoPlayer.isBufferingPaused()) {
                        mNiceVideoPlayer.restart();
                    }
                }
                scheduleHideBars();
            }
        });
        applyLayout();
    }

    public void setClickListener(OnPlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void setImage(@DrawableRes int resId) {
        mImage.setImageResource(resId);
    }

    @Override
    public ImageView imageView() {
        return mImage;
    }

    @Override
    public void setLenght(long length) {
        mLength.setText(formatTime(length));
        mLength.setVisibility(length > 0 ? View.VISIBLE : View.GONE);
    }

    /** Inline preview of a dubbed video: title only at the top, no back or share. */
    public void setDubbingPreView() {
        mShowTop = true;
        mShowBack = false;
        mShowShareButton = false;
        mShowBottom = true;
        applyLayout();
    }

    /** Preview of a video on its own screen: back and title, no share. */
    public void setNormalVideoPreView() {
        mShowTop = true;
        mShowBack = true;
        mShowShareButton = false;
        mShowBottom = true;
        applyLayout();
    }

    /** Preview of a single video material: back and title, no share. */
    public void setVideoPreView() {
        setNormalVideoPreView();
    }

    /** Only play-pause and progress, no top bar. */
    public void setSimplePlayMode() {
        mShowTop = false;
        mShowBottom = true;
        applyLayout();
    }

    /** Pure mode shows the video alone: no bars and no start button; the screen drives playback. */
    public void setPureMode(boolean pureMode) {
        mPureMode = pureMode;
        applyLayout();
    }

    public void showRecommendView(boolean show) {
        mRecommend.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShareBtnText(String text) {
        mShare.setText(text);
    }

    /** With downloading allowed, the share button reports downLoad() instead of share(). */
    public void setCanDownLoad(boolean canDownLoad) {
        mCanDownLoad = canDownLoad;
    }

    @Override
    public void onClick(View v) {
        NiceVideoPlayer player = mNiceVideoPlayer;
        if (v == mBack) {
            if (player != null && player.isFullScreen()) {
                player.exitFullScreen();
            } else if (mListener != null) {
                mListener.backActivity();
            }
        } else if (v == mRecommend) {
            if (mListener != null) mListener.recommend();
        } else if (v == mShare) {
            if (mListener != null) {
                if (mCanDownLoad) {
                    mListener.downLoad();
                } else {
                    mListener.share();
                }
            }
        } else if (v == mFullScreen) {
            if (player != null) {
                if (player.isFullScreen()) {
                    player.exitFullScreen();
                } else {
                    player.enterFullScreen();
                }
            }
        } else if (v == mRestartPause || v == mCenterStart || v == mMessage) {
            togglePlay();
        } else if (v == this) {
            if (player != null && (player.isPlay() || player.isPaused() || player.isBufferingPaused())) {
                setBarsVisible(!mBarsVisible);
            }
        }
    }

    private void togglePlay() {
        NiceVideoPlayer player = mNiceVideoPlayer;
        if (player == null) {
            return;
        }
        if (player.isIdle()) {
            player.start();
        } else if (player.isPlay()) {
            player.pause();
        } else {
            player.restart();
        }
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        switch (playState) {
            case NiceVideoPlayer.STATE_PREPARING:
                mCenterStart.setVisibility(View.GONE);
                mMessage.setVisibility(View.GONE);
                mLength.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                break;
            case NiceVideoPlayer.STATE_PREPARED:
                startUpdateProgressTimer();
                break;
            case NiceVideoPlayer.STATE_PLAYING:
                mImage.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
                mRestartPause.setText("暂停");
                scheduleHideBars();
                break;
            case NiceVideoPlayer.STATE_BUFFERING_PLAYING:
                mLoading.setVisibility(View.VISIBLE);
                mRestartPause.setText("暂停");
                break;
            case NiceVideoPlayer.STATE_PAUSED:
                mLoading.setVisibility(View.GONE);
                mRestartPause.setText("播放");
                break;
            case NiceVideoPlayer.STATE_BUFFERING_PAUSED:
                mLoading.setVisibility(View.VISIBLE);
                mRestartPause.setText("播放");
                break;
            case NiceVideoPlayer.STATE_COMPLETED:
                cancelUpdateProgressTimer();
                updateProgress();
                mRestartPause.setText("播放");
                mMessage.setText("重新播放");
                mMessage.setVisibility(mPureMode ? View.GONE : View.VISIBLE);
                break;
            case NiceVideoPlayer.STATE_ERROR:
                cancelUpdateProgressTimer();
                mLoading.setVisibility(View.GONE);
                mRestartPause.setText("播放");
                mMessage.setText("播放出错，点击重试");
                mMessage.setVisibility(View.VISIBLE);
                break;
            case NiceVideoPlayer.STATE_IDLE:
            default:
                cancelUpdateProgressTimer();
                mLoading.setVisibility(View.GONE);
                mMessage.setVisibility(View.GONE);
                mRestartPause.setText("播放");
                mCenterStart.setVisibility(mPureMode ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onPlayModeChanged(int playMode) {
        mFullScreen.setText(playMode == NiceVideoPlayer.MODE_FULL_SCREEN ? "退出全屏" : "全屏");
        applyLayout();
    }

    @Override
    protected void reset() {
        cancelUpdateProgressTimer();
        mHandler.removeCallbacks(mHideBarsTask);
        mSeek.setProgress(0);
        mSeek.setSecondaryProgress(0);
        mPosition.setText(formatTime(0));
        mDuration.setText(formatTime(0));
        mRestartPause.setText("播放");
        mImage.setVisibility(View.VISIBLE);
        mCenterStart.setVisibility(mPureMode ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(View.GONE);
        mMessage.setVisibility(View.GONE);
        mChangeHint.setVisibility(View.GONE);
        setBarsVisible(true);
    }

    @Override
    protected void updateProgress() {
        if (mNiceVideoPlayer == null) {
            return;
        }
        long position = mNiceVideoPlayer.getCurrentPosition();
        long duration = mNiceVideoPlayer.getDuration();
        mSeek.setSecondaryProgress(mNiceVideoPlayer.getBufferPercentage());
        mSeek.setProgress(duration > 0 ? (int) (100 * position / duration) : 0);
        mPosition.setText(formatTime(position));
        mDuration.setText(formatTime(duration));
    }

    @Override
    protected void showChangePosition(long newPosition, int newPositionProgress) {
        mHandler.removeCallbacks(mHideBarsTask);
        long duration = mNiceVideoPlayer != null ? mNiceVideoPlayer.getDuration() : 0;
        mChangeHint.setText(formatTime(newPosition) + " / " + formatTime(duration));
        mChangeHint.setVisibility(View.VISIBLE);
        mSeek.setProgress(newPositionProgress);
        mPosition.setText(formatTime(newPosition));
    }

    @Override
    protected void hideChangePosition() {
        mChangeHint.setVisibility(View.GONE);
        scheduleHideBars();
    }

    @Override
    protected void showChangeVolume(int newVolumeProgress) {
        mChangeHint.setText("音量 " + newVolumeProgress + "%");
        mChangeHint.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideChangeVolume() {
        mChangeHint.setVisibility(View.GONE);
    }

    @Override
    protected void showChangeBrightness(int newBrightnessProgress) {
        mChangeHint.setText("亮度 " + newBrightnessProgress + "%");
        mChangeHint.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideChangeBrightness() {
        mChangeHint.setVisibility(View.GONE);
    }

    @Override
    protected void onShowBgImageView() {
        mImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onShowControllerView() {
        mHandler.removeCallbacks(mHideBarsTask);
        setBarsVisible(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mHideBarsTask);
    }

    private void scheduleHideBars() {
        mHandler.removeCallbacks(mHideBarsTask);
        if (mNiceVideoPlayer != null && mNiceVideoPlayer.isPlay()) {
            setBarsVisible(true);
            mHandler.postDelayed(mHideBarsTask, HIDE_BARS_DELAY_MS);
        }
    }

    private void setBarsVisible(boolean visible) {
        mBarsVisible = visible;
        boolean fullScreen = mNiceVideoPlayer != null && mNiceVideoPlayer.isFullScreen();
        // In full screen the top bar always offers a way back.
        mTop.setVisibility(visible && !mPureMode && (mShowTop || fullScreen) ? View.VISIBLE : View.GONE);
        mBottom.setVisibility(visible && !mPureMode && mShowBottom ? View.VISIBLE : View.GONE);
    }

    private void applyLayout() {
        boolean fullScreen = mNiceVideoPlayer != null && mNiceVideoPlayer.isFullScreen();
        mBack.setVisibility(mShowBack || fullScreen ? View.VISIBLE : View.GONE);
        mShare.setVisibility(mShowShareButton ? View.VISIBLE : View.GONE);
        if (mPureMode) {
            mCenterStart.setVisibility(View.GONE);
        }
        setBarsVisible(mBarsVisible || mNiceVideoPlayer == null || !mNiceVideoPlayer.isPlay());
    }

    private TextView newText(int sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setShadowLayer(2, 0, 1, Color.BLACK);
        text.setPadding(dp(4), 0, dp(4), 0);
        return text;
    }

    private TextView newButton(String label) {
        TextView button = newText(14);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setClickable(true);
        return button;
    }

    protected int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
