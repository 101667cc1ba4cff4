/*
 * Plain data holder for one row of a dub ranking list. It holds the rank, creator and dub ids,
 * comment and like counts, two head-picture paths, a cover path, user and video names, a remark, a
 * score, sex, signature, a face-surround value and a level icon. It has only getters and setters,
 * so the values are whatever the setters were given.
 */
package com.melnelix.peiyinkuang.show.model;

/**
 * Not Serializable or Parcelable, and it has only the default constructor. Each entry starts with
 * zero counts and null strings until its setters run.
 */
public class DubRankEntry {
    /**
     * ranking is stored as given. Nothing here derives it from praiseCount or score, so ordering
     * rows is up to the caller.
     */
    private int ranking;//排名
    private int createId;
    private int commentCount;
    private int praiseCount; // 总点赞数
    /**
     * commentHeadPicture and headPicture are separate fields with separate accessors. Setting one
     * does not fill the other.
     */
    private String commentHeadPicture;
    private String headPicture;
    private String coverPath;
    private String userName;
    private String videoName;
    private String remark;//评论人对评语
    /**
     * score is a String, not a number, so sorting needs parsing first. Compared as text, "9" sorts
     * after "10".
     */
    private String score;//分数
    private String sex;
    private String signature;
    private String faceSurround;
    private String levelIcon;
    /**
     * dubId is an int here, while DubShareInfo keeps its dubId as a String, so passing an entry
     * into a share needs a conversion.
     */
    private int dubId;

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public void setLevelIcon(String levelIcon) {
        this.levelIcon = levelIcon;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getDubId() {
        return dubId;
    }

    public void setDubId(int dubId) {
        this.dubId = dubId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getCreateId() {
        return createId;
    }

    public void setCreateId(int createId) {
        this.createId = createId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getCommentHeadPicture() {
        return commentHeadPicture;
    }

    public void setCommentHeadPicture(String commentHeadPicture) {
        this.commentHeadPicture = commentHeadPicture;
    }

    public String getFaceSurround() {
        return faceSurround;
    }

    public void setFaceSurround(String faceSurround) {
        this.faceSurround = faceSurround;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }
}
