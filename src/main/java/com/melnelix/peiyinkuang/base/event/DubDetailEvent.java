/*
 * Describes one dub item for an update: an integer type, the dub id, its list position, a praise
 * flag held as a string, and the praise count. Both constructors set every field except that the
 * shorter one skips dubId. For that form, getDubId returns null.
 */
package com.melnelix.peiyinkuang.base.event;

public class DubDetailEvent {

    /**
     * Plain integer with no range check. The meaning of each value is not defined in this class.
     */
    private int type;

    /** 配音 id */
    private String dubId;

    /** 配音 position */
    private int position;

    /** isPraise */
    private String isPraise;

    /** praiseCount */
    private int praiseCount;

    public DubDetailEvent(int type, String dubId, int position, String isPraise, int praiseCount) {
        this.type = type;
        this.dubId = dubId;
        this.position = position;
        this.isPraise = isPraise;
        this.praiseCount = praiseCount;
    }

    /**
     * Same as the five-argument form without dubId, which stays null.
     */
    public DubDetailEvent(int type, int position, String isPraise, int praiseCount) {
        this.type = type;
        this.position = position;
        this.isPraise = isPraise;
        this.praiseCount = praiseCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDubId() {
        return dubId;
    }

    public void setDubId(String dubId) {
        this.dubId = dubId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(String isPraise) {
        this.isPraise = isPraise;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }
}
