/*
 * Serializable holder pairing a video file path with the duration to cut; toString puts quotes
 * around the long time value as if it were a string.
 */
package com.melnelix.peiyinkuang.base.model;

import java.io.Serializable;

/**
 * 功能：视频裁剪信息。
 */
public class VideoEditInfo  implements Serializable{

    public String path;//视频的路径
    public long time;//共需要剪切的视频的时长

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
