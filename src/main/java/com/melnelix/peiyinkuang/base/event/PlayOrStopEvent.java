/*
 * Wraps one mutable boolean, isPlay. It is fixed at construction unless setPlay later changes it.
 */
package com.melnelix.peiyinkuang.base.event;

public class PlayOrStopEvent {

    private boolean isPlay;

    public PlayOrStopEvent(boolean isPlay) {
        this.isPlay = isPlay;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }
}
