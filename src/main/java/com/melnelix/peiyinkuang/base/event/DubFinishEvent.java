/*
 * Carries no data. Only the type of an instance conveys anything.
 */
package com.melnelix.peiyinkuang.base.event;

/**
 * describe 配音完成事件
 */

public class DubFinishEvent {
    public DubFinishEvent() {

    }
}
