/*
 * Serializable holder for an online listening item: id, title, cover address and a string play
 * state. The "states_init" initializer is always replaced by the only constructor's argument, even
 * when that argument is null. Unlike FMEntity, the cover is stored and returned exactly as given,
 * with no prefixing.
 */
package com.melnelix.peiyinkuang.FM.modle;

import java.io.Serializable;

public class OnLineEntity implements Serializable {
    private int listenId;
    private String listenTitle;
    private String cover;
    private String playState = "states_init";

    public OnLineEntity(int listenId, String listenTitle, String cover, String playState) {
        this.listenId = listenId;
        this.listenTitle = listenTitle;
        this.cover = cover;
        this.playState = playState;
    }

    public int getListenId() {
        return listenId;
    }

    public void setListenId(int listenId) {
        this.listenId = listenId;
    }

    public String getListenTitle() {
        return listenTitle;
    }

    public void setListenTitle(String listenTitle) {
        this.listenTitle = listenTitle;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getPlayState() {
        return playState;
    }

    public void setPlayState(String playState) {
        this.playState = playState;
    }
}
