/*
 * Immutable share target, built only through the static newInstance factory because the
 * constructor is private.
 */
package com.melnelix.peiyinkuang.base.model;

/**
 * One share target in the share dialog: id, icon and name.
 */
public class ShareItemInfo {

    private String id;
    private int resId;
    private String name;

    /**
     * Private, so callers go through newInstance.
     */
    private ShareItemInfo(String id, int resId, String name) {
        this.id = id;
        this.resId = resId;
        this.name = name;
    }

    public static ShareItemInfo newInstance(String id, int resId, String name) {
        return new ShareItemInfo(id, resId, name);
    }

    public String getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }

    public String getName() {
        return name;
    }
}
