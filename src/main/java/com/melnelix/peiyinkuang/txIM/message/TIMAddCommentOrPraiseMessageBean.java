/*
 * Custom message for a comment or like notice, holding sender details, image, title, identifiers
 * and creation time read from the payload map. Parsing fills every field with a default when its
 * key is absent: "" for strings, "1" for sex and 0 for createTime. getId and setId are overridden
 * to use this class's own id, which comes from the payload.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

public class TIMAddCommentOrPraiseMessageBean extends BaseTIMMessageBean {
    private String fromUserId;
    private String fromUserName;
    private String fromHeadPicture;
    private String fromUserSex;
    private String levelIcon;
    private String imageUrl;
    private String informTitle;
    /**
     * Backs the overridden getId/setId, so the id seen through TUIMessageBean is the payload's
     * "id" rather than the base value.
     */
    private String id;
    private String informIden;
    private String informType;
    private Long createTime;

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public void setFromHeadPicture(String fromHeadPicture) {
        this.fromHeadPicture = fromHeadPicture;
    }

    public String getFromUserSex() {
        return fromUserSex;
    }

    public void setFromUserSex(String fromUserSex) {
        this.fromUserSex = fromUserSex;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public void setLevelIcon(String levelIcon) {
        this.levelIcon = levelIcon;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getInformTitle() {
        return informTitle;
    }

    public void setInformTitle(String informTitle) {
        this.informTitle = informTitle;
    }

    /**
     * Returns the payload id, which is "" when the key was absent.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getInformIden() {
        return informIden;
    }

    public void setInformIden(String informIden) {
        this.informIden = informIden;
    }

    public String getInformType() {
        return informType;
    }

    public void setInformType(String informType) {
        this.informType = informType;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        this.fromUserId = GeneralUtils.getV(dataMap, "fromUserId", "");
        this.fromUserName = GeneralUtils.getV(dataMap, "fromUserName", "");
        this.fromHeadPicture = GeneralUtils.getV(dataMap, "fromHeadPicture", "");
        // The only field whose default is not empty: sex becomes "1" when the key is missing.
        this.fromUserSex = GeneralUtils.getV(dataMap, "fromUserSex", "1");
        this.levelIcon = GeneralUtils.getV(dataMap, "levelIcon", "");
        this.imageUrl = GeneralUtils.getV(dataMap, "imageUrl", "");
        this.informTitle = GeneralUtils.getV(dataMap, "informTitle", "");
        this.id = GeneralUtils.getV(dataMap, "id", "");
        this.informIden = GeneralUtils.getV(dataMap, "informIden", "");
        this.informType = GeneralUtils.getV(dataMap, "informType", "");
        // Boxed Long, but parsing always assigns it, falling back to 0 when the key is absent.
        this.createTime = GeneralUtils.getV(dataMap, "createTime", 0L);
    }
}
