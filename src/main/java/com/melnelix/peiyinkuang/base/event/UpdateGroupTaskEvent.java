/*
 * Has no state. An instance is distinguished only by its type.
 */
package com.melnelix.peiyinkuang.base.event;

/**
 * describe 更新群任务
 */
public class UpdateGroupTaskEvent {

    public UpdateGroupTaskEvent() {

    }
}
