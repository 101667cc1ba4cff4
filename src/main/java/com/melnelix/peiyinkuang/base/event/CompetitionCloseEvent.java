package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when a competition is closed or deleted; the type tells which.
 */
public class CompetitionCloseEvent {

    private int type;

    public CompetitionCloseEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
