/*
 * Holds one label together with its type. gson can fill it through the empty constructor, and code
 * can build one with all five values. Afterwards, only the label name, the label id and the select
 * flag can change.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * A search label (gson reads it by these field names): its type and the label itself; select marks the
 * picked one.
 */
public class LabelEntity {

    private String typeName;
    private int typeId;
    private String labelName;
    private int labelId;
    private boolean select;

    /**
     * Leaves both ids at 0, both names null and select false until the fields are filled.
     */
    public LabelEntity() {
    }

    public LabelEntity(String typeName, int typeId, String labelName, int labelId, boolean select) {
        this.typeName = typeName;
        this.typeId = typeId;
        this.labelName = labelName;
        this.labelId = labelId;
        this.select = select;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public int getLabelId() {
        return labelId;
    }

    public void setLabelId(int labelId) {
        this.labelId = labelId;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * Toggles this label alone; nothing in this class keeps other labels from being selected at
     * the same time.
     */
    public void setSelect(boolean select) {
        this.select = select;
    }
}
