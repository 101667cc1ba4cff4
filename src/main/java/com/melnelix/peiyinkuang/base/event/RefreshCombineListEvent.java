package com.melnelix.peiyinkuang.base.event;

/**
 * Asks the combined-dub lists to reload.
 */
public class RefreshCombineListEvent {

    private int type;

    public RefreshCombineListEvent(int type) {
        this.type = type;
    }
}
