/*
 * Immutable value holder: all four fields are set once through the constructor and only read
 * through getters afterwards. Any of them may be null.
 */
package com.melnelix.peiyinkuang.base.model;

/**
 * What is shared to an outside platform: title, link, text and image.
 */
public class ShareInfo {

    private String title;
    private String link;
    private String text;
    private String imageUrl;

    public ShareInfo(String title, String link, String text, String imageUrl) {
        this.title = title;
        this.link = link;
        this.text = text;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
