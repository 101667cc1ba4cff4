package com.melnelix.peiyinkuang.utils;

/**
 * The dubbing screen's player: DubbingPlayerUtil that can also be reset to the start.
 */
public class DubbingPlayerUtil2 extends DubbingPlayerUtil {

    /**
     * Stops playing and goes back to the start of the video.
     */
    public void reset() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(0);
        }
    }
}
