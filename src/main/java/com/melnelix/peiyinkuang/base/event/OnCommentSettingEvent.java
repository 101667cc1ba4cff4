/*
 * Carries a name and an integer permitIden. Unset fields default to null and 0, though getName
 * hides the null.
 */
package com.melnelix.peiyinkuang.base.event;

/**
 * describe 更改评论权限事件
 */

public class OnCommentSettingEvent {

    private String name;

    private int permitIden;

    public OnCommentSettingEvent() {
    }

    public OnCommentSettingEvent(String name) {
        this.name = name;
    }

    public OnCommentSettingEvent(String name, int permitIden) {
        this.name = name;
        this.permitIden = permitIden;
    }

    public String getName() {
        // A null name is mapped to an empty string. Callers therefore never get null, even after
        // the no-argument constructor or setName(null).
        if (name == null)
            return "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPermitIden() {
        return permitIden;
    }

    public void setPermitIden(int permitIden) {
        this.permitIden = permitIden;
    }
}
