/*
 * Wraps one boolean, isOrzAccount. It is set at construction and can be changed later through
 * setOrzAccount.
 */
package com.melnelix.peiyinkuang.base.event;

public class OrzAccountEvent {

    private boolean isOrzAccount;

    public OrzAccountEvent(boolean isOrzAccount) {
        this.isOrzAccount = isOrzAccount;
    }

    public boolean isOrzAccount() {
        return isOrzAccount;
    }

    public void setOrzAccount(boolean orzAccount) {
        isOrzAccount = orzAccount;
    }
}
