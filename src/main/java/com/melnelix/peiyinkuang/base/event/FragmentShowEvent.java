package com.melnelix.peiyinkuang.base.event;

/**
 * Tells a page fragment whether it is now shown; index is its page.
 */
public class FragmentShowEvent {

    private int index;
    private boolean visible;

    public FragmentShowEvent(int index, boolean visible) {
        this.index = index;
        this.visible = visible;
    }

    public int getIndex() {
        return index;
    }

    public boolean isVisible() {
        return visible;
    }
}
