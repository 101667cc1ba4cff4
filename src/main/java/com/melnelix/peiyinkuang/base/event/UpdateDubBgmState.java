/*
 * Holds one boolean, isDiyBgm. The no-argument constructor leaves it false until setDiyBgm is
 * called.
 */
package com.melnelix.peiyinkuang.base.event;

public class UpdateDubBgmState {

    private boolean isDiyBgm;

    public UpdateDubBgmState() {
    }

    public UpdateDubBgmState(boolean isDiyBgm) {
        this.isDiyBgm = isDiyBgm;
    }

    public boolean isDiyBgm() {
        return isDiyBgm;
    }

    public void setDiyBgm(boolean diyBgm) {
        isDiyBgm = diyBgm;
    }
}
