package com.melnelix.peiyinkuang.base.event;

/**
 * Filter picked in the dub-list screen popup. eventType 0 picks the type filter and 2 the order, both by the
 * picked index; getTypeId gives that index as the string the requests send.
 */
public class DubSelectEvent {

    private String userId;
    private String typeName;
    private int position;
    private int eventType;

    public DubSelectEvent(String userId, String typeName, int position, int eventType) {
        this.userId = userId;
        this.typeName = typeName;
        this.position = position;
        this.eventType = eventType;
    }

    public String getUserId() {
        return userId;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getPosition() {
        return position;
    }

    public int getEventType() {
        return eventType;
    }

    public String getTypeId() {
        return String.valueOf(position);
    }

}
