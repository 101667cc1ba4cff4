/*
 * Carries an integer update type and a refresh-all flag, which default to 0 and false.
 */
package com.melnelix.peiyinkuang.base.event;

public class UpdateUserInfoEvent {

    /** 数据更新类型 */
    private int eventType = 0;

    /** 是否全部刷新 */
    private boolean isRefreshAll;

    /**
     * Private and never called inside the class. Outside code must therefore use a constructor
     * that takes an eventType.
     */
    private UpdateUserInfoEvent() {

    }

    /**
     * Leaves isRefreshAll false, so this form never requests a full refresh.
     */
    public UpdateUserInfoEvent(int eventType) {
        this.eventType = eventType;
    }

    public UpdateUserInfoEvent(int eventType, boolean isRefreshAll) {
        this.eventType = eventType;
        this.isRefreshAll = isRefreshAll;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public boolean isRefreshAll() {
        return isRefreshAll;
    }

    public void setRefreshAll(boolean refreshAll) {
        isRefreshAll = refreshAll;
    }
}
