package com.melnelix.peiyinkuang.base.event;

/**
 * Result of an invitation to comment on a dub.
 */
public class InviteCommentEvent {

    private int status;
    private String dubId;

    public InviteCommentEvent(int status, String dubId) {
        this.status = status;
        this.dubId = dubId;
    }

    public int getStatus() {
        return status;
    }

    public String getDubId() {
        return dubId;
    }
}
