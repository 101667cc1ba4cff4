package com.melnelix.peiyinkuang.base.event;

/**
 * Carries the medal count chosen on the certificate screen back to the competition form.
 */
public class AddCertificateInfoEvent {

    private String count;

    public AddCertificateInfoEvent(String count) {
        this.count = count;
    }

    public String getCount() {
        return count;
    }
}
