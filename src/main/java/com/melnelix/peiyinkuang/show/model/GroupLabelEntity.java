package com.melnelix.peiyinkuang.show.model;

/**
 * A group label (gson reads it by these field names); select marks the picked ones.
 */
public class GroupLabelEntity {

    private int labelId;
    private String labelName;
    private boolean select;

    public int getLabelId() {
        return labelId;
    }

    public String getLabelName() {
        return labelName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
