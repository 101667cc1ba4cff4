/*
 * Extends DubEntity with editable subtitle begin and end times and text, kept apart from the
 * inherited values. The class has no toString of its own, so it prints only the parent's fields.
 */
package com.melnelix.peiyinkuang.show.model;

import java.io.Serializable;

/**
 * @desc 配音编辑实体类
 */
public class DubEdtEntity extends DubEntity implements Serializable {
    /** 编辑页字幕开始/结束 时间*/
    private int edtTimeB;
    /**
     * edtTimeE pairs with edtTimeB. Nothing here keeps the end at or after the begin, and both
     * default to 0.
     */
    private int edtTimeE;
    /** 编辑页 字幕内容*/
    private String edtSubTitleContent;


    public int getEdtTimeB() {
        return edtTimeB;
    }

    public void setEdtTimeB(int edtTimeB) {
        this.edtTimeB = edtTimeB;
    }

    public int getEdtTimeE() {
        return edtTimeE;
    }

    public void setEdtTimeE(int edtTimeE) {
        this.edtTimeE = edtTimeE;
    }

    public String getEdtSubTitleContent() {
        return edtSubTitleContent;
    }

    public void setEdtSubTitleContent(String edtSubTitleContent) {
        this.edtSubTitleContent = edtSubTitleContent;
    }
}
