/*
 * Immutable tab description holding a text and a drawable resource id.
 */
package com.melnelix.peiyinkuang.base.model;

/**
 * One tab: its text and icon.
 */
public class TabLayoutItemInfo {

    private String text;
    private int resId;

    public TabLayoutItemInfo(String text, int resId) {
        this.text = text;
        this.resId = resId;
    }

    public String getText() {
        return text;
    }

    public int getResId() {
        return resId;
    }
}
