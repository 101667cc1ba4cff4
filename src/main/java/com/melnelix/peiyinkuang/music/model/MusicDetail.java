/*
 * Holds the header data of a music page. The fields are private and have only getters, so update
 * is the single way to change them.
 */
package com.melnelix.peiyinkuang.music.model;

/**
 * The music page header: listen count, cover, background, description, title and id.
 */
public class MusicDetail {

    private int readCount;
    private String coverPath;
    private String musicPath;
    private String musicDesc;
    private String musicName;
    private String cacheKey;

    public MusicDetail(int readCount, String coverPath, String musicPath, String musicDesc, String musicName, String cacheKey) {
        // Assigns through update, so both ways of setting the values fill all six fields the same
        // way.
        update(readCount, coverPath, musicPath, musicDesc, musicName, cacheKey);
    }

    /**
     * Replaces all six values at once, so a header object already held can be refreshed in place;
     * no single field can be changed alone.
     */
    public void update(int readCount, String coverPath, String musicPath, String musicDesc, String musicName, String cacheKey) {
        this.readCount = readCount;
        this.coverPath = coverPath;
        this.musicPath = musicPath;
        this.musicDesc = musicDesc;
        this.musicName = musicName;
        this.cacheKey = cacheKey;
    }

    public int getReadCount() {
        return readCount;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public String getMusicDesc() {
        return musicDesc;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
