/*
 * Parcels one task item: a background-music path, a video path, ids, names, a cover path, four
 * completion values and a list of dub maps. Several values exist in two spellings, camelCase and
 * snake_case: matchId/match_id, videoId/video_id, videoName/video_name,
 * completeStatus/complete_state and completeCount/complete_count. Each member of a pair is a
 * separate field with its own accessors, and nothing copies one into the other. writeToParcel and
 * the Parcel constructor must agree on an order that differs from the declaration order.
 */
package com.melnelix.peiyinkuang.txIM.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public class TaskItemInfo implements Parcelable {

    /**
     * bgMusicPath : bgMusicPath
     * videoPath : videoPath
     * matchId : matchId
     * videoId : videoId
     * videoName : videoName
     * coverPath : coverPath
     * dubList : [{"dubId":"dubId","dubName":"dubName","dubTitle":"dubTitle","dubPicturePath":"dubPicturePath","userId":"userId","nickName":"nickName","headPicture":"headPicture"}]
     */

    private String bgMusicPath;
    private String videoPath;
    private String matchId;
    /**
     * video_id and match_id are declared here but parceled after their camelCase partners, so any
     * edit to the parcel code must follow the writeToParcel order, not this list.
     */
    private String video_id;
    private String match_id;
    private String videoId;
    private String videoName;
    private String video_name;
    private String coverPath;

    /**
     * Boxed Integer, so an unset value can be null in memory; parceling turns that null into 0.
     */
    private Integer completeStatus;// int	提交状态 1：已提交 0：未提交
    private Integer complete_state;
    private Integer completeCount;// int	完成情况：1，2，3，4，5
    private Integer complete_count;

    /**
     * Each element is a raw Map written through Parcel's generic value writing, so the keys and
     * values it holds must be types a Parcel can write.
     */
    private ArrayList<Map> dubList;//<string,string>


    public String getBgMusicPath() {
        return bgMusicPath;
    }

    public void setBgMusicPath(String bgMusicPath) {
        this.bgMusicPath = bgMusicPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getMatchId() {
        return matchId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public ArrayList<Map> getDubList() {
        return dubList;
    }

    public void setDubList(ArrayList<Map> dubList) {
        this.dubList = dubList;
    }

    public String getMatch_id() {
        return match_id;
    }

    public void setMatch_id(String match_id) {
        this.match_id = match_id;
    }

    public String getVideo_name() {
        return video_name;
    }

    public void setVideo_name(String video_name) {
        this.video_name = video_name;
    }

    public Integer getCompleteStatus() {
        return completeStatus;
    }

    public void setCompleteStatus(Integer completeStatus) {
        this.completeStatus = completeStatus;
    }

    public Integer getComplete_state() {
        return complete_state;
    }

    public void setComplete_state(Integer complete_state) {
        this.complete_state = complete_state;
    }

    public Integer getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(Integer completeCount) {
        this.completeCount = completeCount;
    }

    public Integer getComplete_count() {
        return complete_count;
    }

    public void setComplete_count(Integer complete_count) {
        this.complete_count = complete_count;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }


    public TaskItemInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bgMusicPath);
        dest.writeString(this.videoPath);
        dest.writeString(this.matchId);
        dest.writeString(this.match_id);
        dest.writeString(this.videoId);
        dest.writeString(this.video_id);
        dest.writeString(this.videoName);
        dest.writeString(this.video_name);
        dest.writeString(this.coverPath);
        // 未赋值的状态/数量按0写入
        dest.writeInt(this.completeStatus == null ? 0 : this.completeStatus);
        dest.writeInt(this.complete_state == null ? 0 : this.complete_state);
        dest.writeInt(this.completeCount == null ? 0 : this.completeCount);
        dest.writeInt(this.complete_count == null ? 0 : this.complete_count);
        dest.writeList(this.dubList);
    }

    protected TaskItemInfo(Parcel in) {
        this.bgMusicPath = in.readString();
        this.videoPath = in.readString();
        this.matchId = in.readString();
        this.match_id = in.readString();
        this.videoId = in.readString();
        this.video_id = in.readString();
        this.videoName = in.readString();
        this.video_name = in.readString();
        this.coverPath = in.readString();
        // The four values are read back as ints boxed into Integer, so a field that was null
        // before parceling comes back as 0, never null. For example, completeStatus null is
        // written as 0 and read back as Integer 0.
        this.completeStatus = in.readInt();
        this.complete_state = in.readInt();
        this.completeCount = in.readInt();
        this.complete_count = in.readInt();
        // A fresh list is allocated first because readList adds into an existing list rather than
        // returning one; as a result, dubList is non-null after unparceling even when it had no
        // entries.
        this.dubList = new ArrayList<Map>();
        in.readList(this.dubList, Map.class.getClassLoader());
    }

    /**
     * Android rebuilds TaskItemInfo from a parcel through this static field named CREATOR;
     * newArray returns an array of nulls.
     */
    public static final Creator<TaskItemInfo> CREATOR = new Creator<TaskItemInfo>() {
        @Override
        public TaskItemInfo createFromParcel(Parcel source) {
            return new TaskItemInfo(source);
        }

        @Override
        public TaskItemInfo[] newArray(int size) {
            return new TaskItemInfo[size];
        }
    };
}
