/*
 * Pairs a string action with an optional Video. sendEvent posts the instance on the default
 * EventBus, so callers can build and publish in one expression.
 */
package com.melnelix.peiyinkuang.base.event;

import com.melnelix.peiyinkuang.personalCenter.model.Video;

import org.greenrobot.eventbus.EventBus;

public class CourseDownLoadEvent {

    private String action;

    private Video video;

    /**
     * Leaves video null, so getVideo returns null for events built this way.
     */
    public CourseDownLoadEvent(String action) {
        this.action = action;
    }

    public CourseDownLoadEvent(String action, Video video) {
        this.action = action;
        this.video = video;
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

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }
}
