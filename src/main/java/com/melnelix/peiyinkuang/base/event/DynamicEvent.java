/*
 * Carries a string action and, optionally, follow and praise values as plain mutable fields. The
 * one-argument constructor leaves follow and praiseIden null and praiseCount at its initializer.
 */
package com.melnelix.peiyinkuang.base.event;

/**
 * describe 动态事件
 */

public class DynamicEvent {

    private String action;

    private String follow;

    private String praiseIden;

    /**
     * The explicit 0 equals the int default. It only makes the value for action-only events
     * visible.
     */
    private int praiseCount = 0;

    public DynamicEvent(String action) {
        this.action = action;
    }

    public DynamicEvent(String action, String follow, String praiseIden, int praiseCount) {
        this.action = action;
        this.follow = follow;
        this.praiseIden = praiseIden;
        this.praiseCount = praiseCount;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFollow() {
        return follow;
    }

    public void setFollow(String follow) {
        this.follow = follow;
    }

    public String getPraiseIden() {
        return praiseIden;
    }

    public void setPraiseIden(String praiseIden) {
        this.praiseIden = praiseIden;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }
}
