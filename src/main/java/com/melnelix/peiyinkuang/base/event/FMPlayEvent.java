/*
 * Carries FM playback updates in one mutable type. The constructor chosen decides which group of
 * fields is filled: progress numbers with a mode, the id and state of the voice being played, or
 * display text. Fields outside that group keep their defaults: -1 for the progress ints and the
 * voice id, 0 for mode, and null for strings. sendEvent posts the instance on the default
 * EventBus.
 */
package com.melnelix.peiyinkuang.base.event;

import org.greenrobot.eventbus.EventBus;

public class FMPlayEvent {

    private String action;

    /**
     * -1 means unset. Only the progress constructor overwrites this, MAX and secondaryProgress
     * together, so all three read -1 after any other constructor.
     */
    private int currentPosition = -1;

    private int MAX = -1;

    private int secondaryProgress = -1;

    /**
     * Has no sentinel, so mode reads 0 both when unset and when 0 was passed.
     */
    private int mode;

    private String content;

    private String title; // 标题

    private String cover; // 封面

    private String playStates;

    /*当前播放的id*/
    private int playVoiceId = -1;

    private String playVoiceState;

    public FMPlayEvent() {
    }

    public FMPlayEvent(String action) {
        this.action = action;
    }

    public FMPlayEvent(String action, int currentPosition, int MAX, int secondaryProgress, int mode) {
        this.action = action;
        this.currentPosition = currentPosition;
        this.MAX = MAX;
        this.secondaryProgress = secondaryProgress;
        this.mode = mode;
    }

    /**
     * The only constructor that sets playVoiceId and playVoiceState. Elsewhere they stay -1 and
     * null.
     */
    public FMPlayEvent(String action, int playVoiceId, String playVoiceState) {
        this.action = action;
        this.playVoiceId = playVoiceId;
        this.playVoiceState = playVoiceState;
    }

    /**
     * A display-only form. The three progress ints stay -1, mode stays 0, and the voice id stays
     * -1.
     */
    public FMPlayEvent(String action, String content, String title, String cover, String playStates) {
        this.action = action;
        this.content = content;
        this.title = title;
        this.cover = cover;
        this.playStates = playStates;
    }

    /** 发送实际 Event */
    public void sendEvent() {
        EventBus.getDefault().post(this);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getMAX() {
        return MAX;
    }

    public void setMAX(int MAX) {
        this.MAX = MAX;
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getPlayStates() {
        return playStates;
    }

    public void setPlayStates(String playStates) {
        this.playStates = playStates;
    }

    public int getPlayVoiceId() {
        return playVoiceId;
    }

    public void setPlayVoiceId(int playVoiceId) {
        this.playVoiceId = playVoiceId;
    }

    public String getPlayVoiceState() {
        return playVoiceState;
    }

    public void setPlayVoiceState(String playVoiceState) {
        this.playVoiceState = playVoiceState;
    }
}
