/*
 * Custom message for a group-join notice, carrying group details, sender details, join state and
 * creation time parsed from the payload map. It is also Parcelable, so it can be passed through
 * Bundles and Intents. writeToParcel and the Parcel constructor move twelve values in the same
 * fixed order: the ten own fields, then sysMsgTypeIden and content. businessID and inherited
 * TUIMessageBean state do not travel through the Parcel.
 */
package com.melnelix.peiyinkuang.txIM.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

public class TIMAddGroupMessageBean extends BaseTIMMessageBean implements Parcelable {
    private String groupName;
    private String fromHeadPicture;
    private String fromUserName;
    private String fromUserId;
    private String groupPicture;
    private String groupId;
    private String remark;
    private String groupDesc;
    private String joinState;
    private long createTime;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getFromHeadPicture() {
        return fromHeadPicture;
    }

    public void setFromHeadPicture(String fromHeadPicture) {
        this.fromHeadPicture = fromHeadPicture;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getGroupPicture() {
        return groupPicture;
    }

    public void setGroupPicture(String groupPicture) {
        this.groupPicture = groupPicture;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        this.groupName = GeneralUtils.getV(dataMap, "groupName", "");
        this.fromHeadPicture = GeneralUtils.getV(dataMap, "fromHeadPicture", "");
        this.fromUserName = GeneralUtils.getV(dataMap, "fromUserName", "");
        this.fromUserId = GeneralUtils.getV(dataMap, "fromUserId", "");
        this.groupPicture = GeneralUtils.getV(dataMap, "groupPicture", "");
        this.groupId = GeneralUtils.getV(dataMap, "groupId", "");
        this.remark = GeneralUtils.getV(dataMap, "remark", "");
        this.groupDesc = GeneralUtils.getV(dataMap, "groupDesc", "");
        this.joinState = GeneralUtils.getV(dataMap, "joinState", "");
        this.createTime = GeneralUtils.getV(dataMap, "createTime", 0L);
    }

    /**
     * Overrides the inherited group id with the one from the payload, which is "" when absent.
     */
    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public String getJoinState() {
        return joinState;
    }

    public void setJoinState(String joinState) {
        this.joinState = joinState;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public TIMAddGroupMessageBean() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.groupName);
        dest.writeString(this.fromHeadPicture);
        dest.writeString(this.fromUserName);
        dest.writeString(this.fromUserId);
        dest.writeString(this.groupPicture);
        dest.writeString(this.groupId);
        dest.writeString(this.remark);
        dest.writeString(this.groupDesc);
        dest.writeString(this.joinState);
        dest.writeLong(this.createTime);
        dest.writeString(this.sysMsgTypeIden);
        dest.writeString(this.content);
    }

    /**
     * Reads the values in the same order writeToParcel wrote them. A mismatch would silently shift
     * the values into the wrong fields.
     */
    protected TIMAddGroupMessageBean(Parcel in) {
        this.groupName = in.readString();
        this.fromHeadPicture = in.readString();
        this.fromUserName = in.readString();
        this.fromUserId = in.readString();
        this.groupPicture = in.readString();
        this.groupId = in.readString();
        this.remark = in.readString();
        this.groupDesc = in.readString();
        this.joinState = in.readString();
        this.createTime = in.readLong();
        this.sysMsgTypeIden = in.readString();
        this.content = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TIMAddGroupMessageBean> CREATOR = new Parcelable.Creator<TIMAddGroupMessageBean>() {
        @Override
        public TIMAddGroupMessageBean createFromParcel(Parcel source) {
            return new TIMAddGroupMessageBean(source);
        }

        @Override
        public TIMAddGroupMessageBean[] newArray(int size) {
            return new TIMAddGroupMessageBean[size];
        }
    };

    @Override
    public String toString() {
        // Includes businessID even though it is not parceled, so a bean rebuilt from a Parcel
        // prints it as null.
        return "TIMAddGroupMessageBean{" +
                "content='" + content + '\'' +
                ", sysMsgTypeIden='" + sysMsgTypeIden + '\'' +
                ", businessId='" + businessID + '\'' +
                ", groupName='" + groupName + '\'' +
                ", fromHeadPicture='" + fromHeadPicture + '\'' +
                ", fromUserName='" + fromUserName + '\'' +
                ", fromUserId='" + fromUserId + '\'' +
                ", groupPicture='" + groupPicture + '\'' +
                ", groupId='" + groupId + '\'' +
                ", remark='" + remark + '\'' +
                ", groupDesc='" + groupDesc + '\'' +
                ", joinState='" + joinState + '\'' +
                ", createTime=" + createTime +
                '}';
    }
}
