package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when a competition the user created changes; the action tells how.
 */
public class CompetitionEvent {

    private int action;

    public CompetitionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
