// Stand-in for the NiceVideoPlayer fork's NiceVideoPlayerManager: remembers the player that plays now, so starting another one releases it.
package com.xiao.nicevideoplayer;

public class NiceVideoPlayerManager {

    private static NiceVideoPlayerManager sInstance;

    private NiceVideoPlayer mVideoPlayer;

    private NiceVideoPlayerManager() {
    }

    public static synchronized NiceVideoPlayerManager instance() {
        if (sInstance == null) {
            sInstance = new NiceVideoPlayerManager();
        }
        return sInstance;
    }

    public NiceVideoPlayer getCurrentNiceVideoPlayer() {
        return mVideoPlayer;
    }

    /**
     * Records videoPlayer as the current player and releases the one before it. Null only forgets
     * the current player.
     */
    public void setCurrentNiceVideoPlayer(NiceVideoPlayer videoPlayer) {
        NiceVideoPlayer previous = mVideoPlayer;
        mVideoPlayer = videoPlayer;
        if (previous != null && previous != videoPlayer && videoPlayer != null) {
            previous.release();
        }
    }

    public void releaseNiceVideoPlayer() {
        NiceVideoPlayer current = mVideoPlayer;
        mVideoPlayer = null;
        if (current != null) {
            current.release();
        }
    }
}
