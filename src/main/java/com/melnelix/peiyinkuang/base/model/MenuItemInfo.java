package com.melnelix.peiyinkuang.base.model;

/**
 * One row of an operation menu: id, icon, text and an optional text colour ("#RRGGBB", null for the default).
 */
public class MenuItemInfo {

    private String id;
    private int resId;
    private String text;
    private String color;

    public MenuItemInfo(String id, int resId, String text) {
        this.id = id;
        this.resId = resId;
        this.text = text;
    }

    public MenuItemInfo(String id, int resId, String text, String color) {
        this.id = id;
        this.resId = resId;
        this.text = text;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
