package com.melnelix.peiyinkuang.show.model;

/**
 * A word of the listening list (gson reads it by these field names); select marks the picked ones.
 */
public class ListenWordEntity {

    private String wordId;
    private boolean select;

    public String getWordId() {
        return wordId;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
