/*
 * Carries a music-related update as a string action plus a subset of fields chosen by constructor.
 * The subset is an id with a cover path, a MusicInfo, both of these, or an id with a play position
 * and a state. Every field is mutable, and fields the constructor skips keep null or 0.
 */
package com.melnelix.peiyinkuang.base.event;

import com.melnelix.peiyinkuang.music.model.MusicInfo;

public class MusicEvent {

    private String action;

    private String coverPath;

    private String musicId;

    /**
     * No constructor sets this. It stays null until setVoicePath is called.
     */
    private String voicePath;

    private int playPosition;

    private String state;

    private MusicInfo musicInfo;

    /**
     * Leaves musicInfo, playPosition and state unset. The four-argument variant with MusicInfo
     * adds the info object.
     */
    public MusicEvent(String action, String musicId, String coverPath) {
        this.action = action;
        this.musicId = musicId;
        this.coverPath = coverPath;
    }

    /**
     * Leaves musicId and coverPath null, so getMusicId and getCoverPath return null for this form.
     */
    public MusicEvent(String action, MusicInfo musicInfo) {
        this.action = action;
        this.musicInfo = musicInfo;
    }

    public MusicEvent(String action, String musicId, String coverPath, MusicInfo musicInfo) {
        this.action = action;
        this.musicId = musicId;
        this.coverPath = coverPath;
        this.musicInfo = musicInfo;
    }

    /**
     * The only form that sets playPosition and state. Every other constructor leaves them at 0 and
     * null.
     */
    public MusicEvent(String action, String musicId, int playPosition, String state) {
        this.action = action;
        this.musicId = musicId;
        this.playPosition = playPosition;
        this.state = state;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }
}
