package com.melnelix.peiyinkuang.base.model;

//分词选择Model
public class SelectionInfo {
    public int mStart;//开始的索引
    public int mEnd;//结束的索引
    /**
     * Stored apart from mStart and mEnd; nothing keeps the three in step.
     */
    public String mSelectionContent;//内容
}
