package com.melnelix.peiyinkuang.base.event;

/**
 * Posted after a dub in the hot list was audited; carries its list position.
 */
public class DubHotAuditEvent {

    private int position;

    public DubHotAuditEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
