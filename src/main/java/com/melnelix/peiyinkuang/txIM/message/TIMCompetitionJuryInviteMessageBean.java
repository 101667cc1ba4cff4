/*
 * Custom message for a competition jury invitation, carrying the avatar, jury id, poster path,
 * creation time, title and a "context" text read from the payload map. Missing keys become "", or
 * 0 for createTime.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

public class TIMCompetitionJuryInviteMessageBean extends BaseTIMMessageBean {

    private String fromHeadPicture;
    private String juryId;
    private String posterPath;
    /**
     * Stays 0 until parsing runs, and parsing also falls back to 0 when the key is absent.
     */
    private long createTime = 0L;
    private String title;
    /**
     * Filled from the payload key "context", which is separate from the base class's "content".
     */
    private String context;


    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public void setFromHeadPicture(String fromHeadPicture) {
        this.fromHeadPicture = fromHeadPicture;
    }

    public String getJuryId() {
        return juryId;
    }

    public void setJuryId(String juryId) {
        this.juryId = juryId;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public void setPosterPath(String posterPath) {
        this.posterPath = posterPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        this.setFromHeadPicture(GeneralUtils.getV(dataMap, "fromHeadPicture", ""));
        this.setJuryId(GeneralUtils.getV(dataMap, "juryId", ""));
        this.setPosterPath(GeneralUtils.getV(dataMap, "posterPath", ""));
        this.setCreateTime(GeneralUtils.getV(dataMap, "createTime", 0L));
        // The base class also uses "title" as the display content when "content" is absent. In
        // that case, {"title":"Invite"} puts "Invite" in both content and title.
        this.setTitle(GeneralUtils.getV(dataMap, "title", ""));
        this.setContext(GeneralUtils.getV(dataMap, "context", ""));
    }


}
