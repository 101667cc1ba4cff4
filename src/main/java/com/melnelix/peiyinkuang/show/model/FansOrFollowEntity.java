package com.melnelix.peiyinkuang.show.model;

/**
 * A fan or followed user as the user lists send it (gson reads it by these field names).
 */
public class FansOrFollowEntity {

    private String userId;
    private String userName;
    private String headPicture;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadPicture() {
        return headPicture;
    }
}
