/*
 * Holds no data. An instance signals only by its type.
 */
package com.melnelix.peiyinkuang.base.event;

/**
 * describe 新自制字幕事件
 */

public class NewDiySubTitleEvent {

    public NewDiySubTitleEvent() {

    }
}
