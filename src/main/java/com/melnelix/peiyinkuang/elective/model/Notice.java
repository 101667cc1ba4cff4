/*
 * Serializable item for the scrolling notice strip: text content, an icon string and an
 * iden/idenValue pair, all set together by the single constructor and changeable through setters.
 */
package com.melnelix.peiyinkuang.elective.model;

/**
 * 滚动信息
 */
public class Notice implements java.io.Serializable {
    private String content;
    private String icon;
    private String iden;
    private int idenValue;

    /**
     * This is the only constructor, so every Notice is built with all four values; there is no
     * no-argument form.
     */
    public Notice(String content, String icon, String iden, int idenValue) {
        this.content = content;
        this.icon = icon;
        this.iden = iden;
        this.idenValue = idenValue;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIden() {
        return iden;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public int getIdenValue() {
        return idenValue;
    }

    public void setIdenValue(int idenValue) {
        this.idenValue = idenValue;
    }

    /**
     * Wraps the three strings in single quotes, so a null one prints as 'null'.
     */
    @Override
    public String toString() {
        return "Notice{" +
                "content='" + content + '\'' +
                ", icon='" + icon + '\'' +
                ", iden='" + iden + '\'' +
                ", idenValue=" + idenValue +
                '}';
    }
}
