package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when a combined dub was removed; carries its id.
 */
public class RemoveCombineEvent {

    private String id;

    public RemoveCombineEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
