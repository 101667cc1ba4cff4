package com.melnelix.peiyinkuang.show.model;

/**
 * A word of the listening list (gson reads it by these field names); select marks the picked ones.
 */
public class ListenWordEntity {

    private int wordId;
    private String word;
    private boolean select;

    public int getWordId() {
        return wordId;
    }

    public String getWord() {
        return word;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
