package com.melnelix.peiyinkuang.base.event;

/**
 * Asks the group info screen to reload; type 1 = info changed, 2 = members changed.
 */
public class RefreshGroupInfoEvent {

    private int type;

    public RefreshGroupInfoEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
