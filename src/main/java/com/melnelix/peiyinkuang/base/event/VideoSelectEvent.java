package com.melnelix.peiyinkuang.base.event;

/**
 * Posted while videos are picked for a competition or task; the action tells what changed.
 */
public class VideoSelectEvent {

    private int action;

    public VideoSelectEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
