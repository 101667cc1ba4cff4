/*
 * Describes an FM download update as a string action plus either a local play id or an FMEntity.
 * The constructors never set both. sendEvent posts the instance on the default EventBus.
 */
package com.melnelix.peiyinkuang.base.event;

import com.melnelix.peiyinkuang.FM.modle.FMEntity;

import org.greenrobot.eventbus.EventBus;

public class FMDownLoadEvent {

    private String action;

    private FMEntity entity;

    /**
     * -1 marks that no local play id was given. The FMEntity constructor leaves it at -1, and the
     * other leaves entity null.
     */
    private int localPlayId = -1;

    public FMDownLoadEvent(String action, int localPlayId) {
        this.action = action;
        this.localPlayId = localPlayId;
    }

    public FMDownLoadEvent(String action, FMEntity entity) {
        this.action = action;
        this.entity = entity;
    }

    /** 发送实际 Event */
    public void sendEvent() {
        EventBus.getDefault().post(this);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public FMEntity getEntity() {
        return entity;
    }

    public void setEntity(FMEntity entity) {
        this.entity = entity;
    }

    public int getLocalPlayId() {
        return localPlayId;
    }

    public void setLocalPlayId(int localPlayId) {
        this.localPlayId = localPlayId;
    }
}
