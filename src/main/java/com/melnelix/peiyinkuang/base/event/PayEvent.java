package com.melnelix.peiyinkuang.base.event;

/**
 * Result of a payment, with the payment SDK's error code (0 = paid).
 */
public class PayEvent {

    private int errCode;

    public PayEvent(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
