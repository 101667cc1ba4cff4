package com.melnelix.peiyinkuang.show.model;

/**
 * A label of the material centre; the same shape as LabelEntity.
 */
public class LabelNewEntity extends LabelEntity {


    public LabelNewEntity() {
    }

    public LabelNewEntity(String typeName, int typeId, String labelName, int labelId, boolean select) {
        super(typeName, typeId, labelName, labelId, select);
    }
}
