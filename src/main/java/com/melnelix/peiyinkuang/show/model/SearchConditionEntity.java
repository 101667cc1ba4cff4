/*
 * Describes one condition as three name/value pairs plus a select flag, and all but select are
 * fixed by the constructor. SearchConditionAdapter shows the first non-empty of specialName,
 * orderName and levelName. A non-empty specialName therefore hides any order or level name on the
 * button.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * One search condition button: the special (kind) with its name, level and order with their names;
 * select marks the picked one.
 */
public class SearchConditionEntity {

    private String specialName;
    private String special;
    private String levelName;
    private String level;
    private String orderName;
    private String order;
    /**
     * The only mutable field. The adapter reads it to colour the button blue, and a caller flips
     * it to move the highlight.
     */
    private boolean select;

    public SearchConditionEntity(String specialName, String special, String levelName, String level, String orderName, String order, boolean select) {
        this.specialName = specialName;
        this.special = special;
        this.levelName = levelName;
        this.level = level;
        this.orderName = orderName;
        this.order = order;
        this.select = select;
    }

    public String getSpecialName() {
        return specialName;
    }

    public String getSpecial() {
        return special;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getLevel() {
        return level;
    }

    public String getOrderName() {
        return orderName;
    }

    public String getOrder() {
        return order;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
