package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when the timbre picking was finished.
 */
public class TimbreSelectFinishEvent {

    private int type;

    public TimbreSelectFinishEvent(int type) {
        this.type = type;
    }
}
