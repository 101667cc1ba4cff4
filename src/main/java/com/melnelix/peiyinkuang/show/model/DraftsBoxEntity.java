/*
 * Serializable record for one draft-box item. It holds the video it belongs to, the total and the
 * latest dub counts, the paths of a cover screenshot and the draft audio, an extension string, a
 * dub type, a creation time and a sub-info id. It only stores values: they come in through the
 * constructor or setters and go out through getters. Nothing here checks that current_dub stays
 * within max_dub or that the paths exist.
 */
package com.melnelix.peiyinkuang.show.model;

import java.io.Serializable;

/**
 * @Description 草稿箱实体
 */
public class DraftsBoxEntity implements Serializable {
    private int video_id;//视频id
    private String video_name;//视频名称
    private int max_dub;//视频配音总条数
    /**
     * current_dub and max_dub are set independently, so a reader must not assume current_dub is at
     * most max_dub.
     */
    private int current_dub;//最新配音条数
    private String cover_path;//截图路径
    private String audio_path;//草稿音频文件路径
    /**
     * combine_info is kept as one opaque string. Nothing in this class parses or validates it.
     */
    private String combine_info;//扩展数据
    private int dub_type;//配音类型
    /**
     * The full constructor has no parameter for create_time, so it stays 0 until setCreate_time is
     * called.
     */
    private long create_time;//创建时间
    /**
     * sub_infoId is a String while video_id is an int. It is set by the full constructor but left
     * out of toString.
     */
    private String sub_infoId;

    /**
     * The no-argument constructor leaves every numeric field at 0 and every string at null, ready
     * for setters.
     */
    public DraftsBoxEntity() {
    }

    /**
     * Fills every field except create_time. The arguments are positional and several share a type,
     * so swapping cover_path and audio_path, or max_dub and current_dub, compiles silently.
     */
    public DraftsBoxEntity(int video_id, String video_name, int max_dub, int current_dub, String cover_path, String audio_path, String combine_info, int dub_type,String sub_infoId) {
        this.video_id = video_id;
        this.video_name = video_name;
        this.max_dub = max_dub;
        this.current_dub = current_dub;
        this.cover_path = cover_path;
        this.audio_path = audio_path;
        this.combine_info = combine_info;
        this.dub_type = dub_type;
        this.sub_infoId = sub_infoId;
    }

    public int getVideo_id() {
        return video_id;
    }

    public void setVideo_id(int video_id) {
        this.video_id = video_id;
    }

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public int getMax_dub() {
        return max_dub;
    }

    public void setMax_dub(int max_dub) {
        this.max_dub = max_dub;
    }

    public int getCurrent_dub() {
        return current_dub;
    }

    public void setCurrent_dub(int current_dub) {
        this.current_dub = current_dub;
    }

    public String getCover_path() {
        return cover_path;
    }

    public void setCover_path(String cover_path) {
        this.cover_path = cover_path;
    }

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getCombine_info() {
        return combine_info;
    }

    public void setCombine_info(String combine_info) {
        this.combine_info = combine_info;
    }

    public int getDub_type() {
        return dub_type;
    }

    public void setDub_type(int dub_type) {
        this.dub_type = dub_type;
    }

    public String getSub_infoId() {
        return sub_infoId;
    }

    public void setSub_infoId(String sub_infoId) {
        this.sub_infoId = sub_infoId;
    }

    @Override
    public String toString() {
        // Prints every field except sub_infoId, so two drafts that differ only in that id log the
        // same text.
        return "DraftsBoxEntity{" +
                "video_id=" + video_id +
                ", video_name='" + video_name + '\'' +
                ", max_dub=" + max_dub +
                ", current_dub=" + current_dub +
                ", cover_path='" + cover_path + '\'' +
                ", audio_path='" + audio_path + '\'' +
                ", combine_info='" + combine_info + '\'' +
                ", dub_type=" + dub_type +
                ", create_time=" + create_time +
                '}';
    }
}
