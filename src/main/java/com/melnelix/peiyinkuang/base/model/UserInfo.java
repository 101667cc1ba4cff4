/*
 * Carries a signed-in user's profile and session data as a Serializable bean with plain getters
 * and setters: identity, contact fields, tokens with their expiry values, VIP and login markers,
 * and display fields. The full constructor fills the account and token fields, while level, sex,
 * voice authentication, userSig and faceSurround are set only through setters. With no declared
 * serialVersionUID, Java derives one from the class shape, so changing the fields affects reading
 * copies serialized earlier.
 */
package com.melnelix.peiyinkuang.base.model;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private String userName;
    private String identity;
    private String userId;
    private String headPicture;
    private String email;
    private String buyVip;
    private String loginWay;
    private String userToken;

    /**
     * Set from the constructor's tokenExpire argument; it is separate from expiryTime even though
     * both are long values tied to the token.
     */
    private long tokenExpire;

    /**
     * Filled from the constructor parameter named tokenExpireTime, not from tokenExpire; both are
     * longs, so passing them in swapped order still compiles.
     */
    private long expiryTime;

    private String phone;

    private String bgImage;

    private String rongCloudToken;

    //密码标识符
    private String pwdIden;

    /**
     * Map keys for the username, user id, portrait and faceSurround values; the first and third
     * match the labels toString prints for userName and headPicture, while this class itself reads
     * no map.
     */
    public static final String KEY_USER_NAME = "username";
    public static final String KEY_USER_ID = "userid";
    public static final String KEY_HEAD_PICTURE = "portrait";
    public static final String KEY_FACE_SURROUND = "faceSurround";

    private String signature;// 	签名
    private int userLevel;// 		用户等级
    private String sex;// 		性别
    /**
     * Starts at 1 for every instance, including those made by the full constructor, which never
     * assigns it.
     */
    private int timberAuthenticate = 1;// 音色认证
    private String userSig;
    private String faceSurround;

    /**
     * Leaves every String field null, both longs and userLevel at 0, and timberAuthenticate at 1;
     * callers fill it through setters.
     */
    public UserInfo(){

    }

    /**
     * The argument order is name, identity, id, picture, email, phone, then tokenExpireTime
     * (stored in expiryTime) before buyVip and loginWay, with tokenExpire coming after userToken;
     * keep callers aligned when adding parameters.
     */
    public UserInfo(String userName, String identity, String userId, String headPicture, String email, String phone, long tokenExpireTime, String buyVip, String loginWay,
                    String userToken, long tokenExpire, String bgImage, String rongCloudToken, String pwdIden, String signature){
        this.userName = userName;
        this.identity = identity;
        this.userId = userId;
        this.headPicture = headPicture;
        this.email = email;
        this.phone = phone;
        this.expiryTime = tokenExpireTime;
        this.buyVip = buyVip;
        this.loginWay = loginWay;
        this.userToken = userToken;
        this.tokenExpire = tokenExpire;
        this.bgImage = bgImage;
        this.rongCloudToken = rongCloudToken;
        this.pwdIden = pwdIden;
        this.signature = signature;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getBuyVip() {
        return buyVip;
    }

    public void setBuyVip(String buyVip) {
        this.buyVip = buyVip;
    }

    public String getLoginWay() {
        return loginWay;
    }

    public void setLoginWay(String loginWay) {
        this.loginWay = loginWay;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public long getTokenExpire() {
        return tokenExpire;
    }

    public void setTokenExpire(long tokenExpire) {
        this.tokenExpire = tokenExpire;
    }

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public String getRongCloudToken() {
        return rongCloudToken;
    }

    public void setRongCloudToken(String rongCloudToken) {
        this.rongCloudToken = rongCloudToken;
    }

    public String getPwdIden() {
        return pwdIden;
    }

    public void setPwdIden(String pwdIden) {
        this.pwdIden = pwdIden;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getTimberAuthenticate() {
        return timberAuthenticate;
    }

    public void setTimberAuthenticate(int timberAuthenticate) {
        this.timberAuthenticate = timberAuthenticate;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }

    public String getFaceSurround() {
        return faceSurround;
    }

    public void setFaceSurround(String faceSurround) {
        this.faceSurround = faceSurround;
    }

    /**
     * Leaves out timberAuthenticate, userSig and faceSurround; for userName and headPicture it
     * uses the KEY_ strings (username, portrait) as labels rather than the field names.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "username='" + userName + '\'' +
                ", identity='" + identity + '\'' +
                ", userId='" + userId + '\'' +
                ", portrait='" + headPicture + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", expiryTime=" + expiryTime +
                ", buyVip='" + buyVip + '\'' +
                ", loginWay='" + loginWay + '\'' +
                ", userToken='" + userToken + '\'' +
                ", tokenExpire=" + tokenExpire +
                ", bgImage='" + bgImage + '\'' +
                ", rongCloudToken='" + rongCloudToken + '\'' +
                ", pwdIden='" + pwdIden + '\'' +
                ", signature='" + signature + '\'' +
                ", level=" + userLevel +
                ", sex='" + sex + '\'' +
                '}';
    }
}
