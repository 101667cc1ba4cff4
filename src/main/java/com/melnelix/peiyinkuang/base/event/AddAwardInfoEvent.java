/*
 * Wraps a list of AwardInfo as a mutable event payload. The constructor and the setter store the
 * given list reference without copying it, and they keep null as is.
 */
package com.melnelix.peiyinkuang.base.event;

import com.melnelix.peiyinkuang.competition.modle.AwardInfo;

import java.util.List;

/**
 * describe 添加奖励信息事件
 */
public class AddAwardInfoEvent {

    private List<AwardInfo> data;

    public AddAwardInfoEvent(List<AwardInfo> data) {
        this.data = data;
    }

    public List<AwardInfo> getData() {
        return data;
    }

    public void setData(List<AwardInfo> data) {
        this.data = data;
    }
}
