package com.melnelix.peiyinkuang.material.model;

/**
 * A reason a material was rejected: its id and the rejected element.
 */
public class RejectEntity {

    private int rejectReasonId;
    private String elementName;

    public RejectEntity(int rejectReasonId, String elementName) {
        this.rejectReasonId = rejectReasonId;
        this.elementName = elementName;
    }

    public int getRejectReasonId() {
        return rejectReasonId;
    }

    public String getElementName() {
        return elementName;
    }
}
