package com.melnelix.peiyinkuang.base.event;

/**
 * Asks the listening screens to close; the type tells which flow sent it.
 */
public class ActivityFinishEvent {

    private int type;

    public ActivityFinishEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
