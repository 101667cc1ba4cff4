/*
 * Serializable record for one listening item: remote cover and audio addresses, local file paths,
 * byte progress and a numeric download state. Any remote address without "http" in it gets a fixed
 * base prefix. The prefix is added when the setters or the eleven-argument constructor store the
 * value, and again when getCover and getVoice read it, so a relative path such as "/a.mp3" always
 * comes back with the base in front. Being Serializable lets it travel as an Intent extra to the
 * download service.
 */
package com.melnelix.peiyinkuang.FM.modle;

import java.io.Serializable;

public class FMEntity implements Serializable  {
    private int listenId;        			//listenId
    private String title;          //听课名
    private String content;              //听课描述
    private String cover;                //听课封面地址
    private String voice;				//音频地址
    /**
     * The download callback writes progress and total as decimal strings built with
     * String.valueOf(long), for example "512000" of "1024000".
     */
    private String progress;         //当前进度
    private String total;           //总共大小
    private int state;          	//是否下载  0 为下载  1 正在下载中 2 为暂停下载  3 下载完成 4 下载失败
    /**
     * Stays 0 unless the eleven-argument constructor or setPlayState changes it.
     */
    private int playState = 0;        //播放状态
    private String localVoicePath;    //本地录音文件路径
    private String localCoverPath;	    //本地封面路径

    public FMEntity() {
    }

    /**
     * playState is not a parameter here, so it keeps its default of 0. cover and voice must not be
     * null, because contains() on null throws NullPointerException.
     */
    public FMEntity(int listenId, String title, String content, String cover, String voice, String progress, String total, int state, String localVoicePath, String localCoverPath) {
        this.listenId = listenId;
        this.title = title;
        this.content = content;
        // The test is contains, not startsWith, so "http" anywhere in the string marks it as
        // already absolute.
        if(!cover.contains("http"))
            this.cover = "https://cdn.example"+cover;
        else
            this.cover = cover;
        if (!voice.contains("http")){
            this.voice = "https://cdn.example"+voice;
        }else {
            this.voice = voice;
        }
        this.voice = voice;
        this.progress = progress;
        this.total = total;
        this.state = state;
        this.localVoicePath = localVoicePath;
        this.localCoverPath = localCoverPath;
    }

    /**
     * Same as the constructor above, but playState is also set. Both cover and voice get the
     * prefix here.
     */
    public FMEntity(int listenId, String title, String content, String cover, String voice, String progress, String total, int state, String localVoicePath, String localCoverPath,int playState) {
        this.listenId = listenId;
        this.title = title;
        this.content = content;
        if(!cover.contains("http"))
            this.cover = "https://cdn.example"+cover;
        else
            this.cover = cover;
        if (!voice.contains("http")){
            this.voice = "https://cdn.example"+voice;
        }else {
            this.voice = voice;
        }
        this.progress = progress;
        this.total = total;
        this.state = state;
        this.localVoicePath = localVoicePath;
        this.localCoverPath = localCoverPath;
        this.playState = playState;
    }

    public int getListenId() {
        return listenId;
    }

    public void setListenId(int listenId) {
        this.listenId = listenId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * A stored value that already carries the prefix contains "http" and is returned unchanged, so
     * the prefix is never doubled. A value stored raw still comes out absolute.
     */
    public String getCover() {
        if(!cover.contains("http"))
            return "https://cdn.example"+cover;
        else
            return cover;
    }

    public void setCover(String cover) {
        if(!cover.contains("http"))
            this.cover = "https://cdn.example"+cover;
        else
            this.cover = cover;
    }

    /**
     * Same rule as getCover. The download service passes this result straight to
     * HttpUtil.downLoadFile as the audio URL.
     */
    public String getVoice() {
        if(!voice.contains("http"))
            return "https://cdn.example"+voice;
        else
            return voice;
    }

    public void setVoice(String voice) {
        if(!voice.contains("http"))
            this.voice = "https://cdn.example"+voice;
        else
            this.voice = voice;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLocalVoicePath() {
        return localVoicePath;
    }

    public void setLocalVoicePath(String localVoicePath) {
        this.localVoicePath = localVoicePath;
    }

    public String getLocalCoverPath() {
        return localCoverPath;
    }

    public void setLocalCoverPath(String localCoverPath) {
        this.localCoverPath = localCoverPath;
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    /**
     * Prints only id, title, state and playState. The download service uses it in its log lines.
     */
    @Override
    public String toString() {
        return "FMEntity{" +
                "listenId=" + listenId +
                ", title='" + title + '\'' +
                ", state=" + state +
                ", playState=" + playState +
                '}';
    }
}
