package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when the user logs in or out; the type tells which.
 */
public class LoginEvent {

    private int type;

    public LoginEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
