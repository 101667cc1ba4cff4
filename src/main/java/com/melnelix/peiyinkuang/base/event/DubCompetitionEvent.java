package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when a competition entry or its state changes; the action tells how.
 */
public class DubCompetitionEvent {

    private int action;

    public DubCompetitionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
