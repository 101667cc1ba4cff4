package com.melnelix.peiyinkuang.base.event;

import java.util.List;
import java.util.Map;

/**
 * Carries an edited timbre list, and the position of the edited role when one was edited.
 */
public class TimbreUpdateEvent {

    private int position;
    private List<Map<String, Object>> dataList;

    public TimbreUpdateEvent(int position, List<Map<String, Object>> dataList) {
        this.position = position;
        this.dataList = dataList;
    }

    public TimbreUpdateEvent(List<Map<String, Object>> dataList) {
        this.position = -1;
        this.dataList = dataList;
    }

    public int getPosition() {
        return position;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }
}
