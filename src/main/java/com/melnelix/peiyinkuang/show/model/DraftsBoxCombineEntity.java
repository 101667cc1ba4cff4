/*
 * Plain holder that pairs an integer dub type with a list of string-to-string maps, with toString
 * printing both for logs.
 */
package com.melnelix.peiyinkuang.show.model;

import java.util.List;
import java.util.Map;

/**
 * @Description 草稿箱多条配音的数据结构
 */
public class DraftsBoxCombineEntity {
    private int dubType;
    /**
     * The list is stored and returned as the same reference, so a caller that changes it changes
     * this object. It stays null until setRuleInfo is called.
     */
    private List<Map<String,String>> ruleInfo;

    public int getDubType() {
        return dubType;
    }

    public void setDubType(int dubType) {
        this.dubType = dubType;
    }

    public List<Map<String, String>> getRuleInfo() {
        return ruleInfo;
    }

    public void setRuleInfo(List<Map<String, String>> ruleInfo) {
        this.ruleInfo = ruleInfo;
    }

    @Override
    public String toString() {
        return "DraftsBoxCombineEntity{" +
                "dubType=" + dubType +
                ", ruleInfo=" + ruleInfo +
                '}';
    }
}
