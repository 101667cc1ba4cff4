package com.melnelix.peiyinkuang.show.model;

/**
 * A group type (gson reads it by these field names); select marks the picked one.
 */
public class GroupTypeEntity {

    private int typeId;
    private String typeName;
    private boolean select;

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
