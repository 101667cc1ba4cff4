package com.melnelix.peiyinkuang.base.event;

/**
 * Filter picked in the share popup's dub list; type tells which list (3 = share popup), eventType which
 * filter: 0 type and 2 order by position, 1 the type id.
 */
public class DubSelectShareEvent {

    private String userId;
    private String typeId;
    private int position;
    private int eventType;
    private int type;

    public DubSelectShareEvent(String userId, String typeId, int position, int eventType, int type) {
        this.userId = userId;
        this.typeId = typeId;
        this.position = position;
        this.eventType = eventType;
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public String getTypeId() {
        return typeId;
    }

    public int getPosition() {
        return position;
    }

    public int getEventType() {
        return eventType;
    }

    public int getType() {
        return type;
    }
}
