/*
 * Carries no fields. Only the type of an instance conveys meaning.
 */
package com.melnelix.peiyinkuang.base.event;

/**
 * describe 刷新奖励
 */
public class RefreshRewardEvent {
    public RefreshRewardEvent() {

    }
}
