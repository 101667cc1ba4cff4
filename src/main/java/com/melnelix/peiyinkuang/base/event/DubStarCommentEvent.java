package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when a star-comment invitation was answered; carries its list position.
 */
public class DubStarCommentEvent {

    private int position;

    public DubStarCommentEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
