/*
 * Has no fields. Creating one conveys nothing beyond its class.
 */
package com.melnelix.peiyinkuang.base.event;

public class VideoSelectFinishEvent {

    public VideoSelectFinishEvent() {
    }
}
