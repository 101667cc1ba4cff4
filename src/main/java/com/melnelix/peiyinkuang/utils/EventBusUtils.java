/*
 * Static shortcuts that post or clear events on the default EventBus.
 */
package com.melnelix.peiyinkuang.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts events on the default EventBus.
 */
public class EventBusUtils {

    public static void sendEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * The bus keeps the last sticky event of each type for subscribers that register later.
     */
    public static void sendStickyEvent(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void removeStickyEvent(Object event) {
        EventBus.getDefault().removeStickyEvent(event);
    }
}
