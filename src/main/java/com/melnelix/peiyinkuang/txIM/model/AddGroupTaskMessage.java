/*
 * Parcels a team-task message of five String fields, any of which may be null, so it can be
 * written to an Android Parcel and rebuilt from one. The nested ConverPathListBean is a separate
 * Parcelable holding a cover path and a video name. The outer class keeps converPathList as a
 * plain String and never parcels the nested type. writeToParcel and the Parcel constructor must
 * visit fields in the same order, since Parcel data carries no field names.
 */
package com.melnelix.peiyinkuang.txIM.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AddGroupTaskMessage implements Parcelable {


    /**
     * fromHeadPicture : 发送方头像
     * fromUserName : 发送方名称
     * fromUserId : 发送方id
     */

    private String groupId;
    private String fromHeadPicture;
    private String fromUserName;
    private String fromUserId;
    /**
     * converPathList is one String, not a list; it is parceled with writeString and readString
     * like the other fields.
     */
    private String converPathList;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    public String getConverPathList() {
        return converPathList;
    }

    public void setConverPathList(String converPathList) {
        this.converPathList = converPathList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (groupId, fromHeadPicture, fromUserName, fromUserId, converPathList)
        // must match the reads in the Parcel constructor. Because every field is a String,
        // swapping two writes would silently swap those values on the receiving side.
        dest.writeString(this.groupId);
        dest.writeString(this.fromHeadPicture);
        dest.writeString(this.fromUserName);
        dest.writeString(this.fromUserId);
        dest.writeString(this.converPathList);
    }

    public AddGroupTaskMessage() {
    }

    /**
     * Reads back in exactly the write order; a null written by writeString comes back as null.
     */
    protected AddGroupTaskMessage(Parcel in) {
        this.groupId = in.readString();
        this.fromHeadPicture = in.readString();
        this.fromUserName = in.readString();
        this.fromUserId = in.readString();
        this.converPathList = in.readString();
    }

    /**
     * Android looks up this static field named CREATOR to rebuild instances and arrays; newArray
     * only allocates, leaving every slot null.
     */
    public static final Creator<AddGroupTaskMessage> CREATOR = new Creator<AddGroupTaskMessage>() {
        @Override
        public AddGroupTaskMessage createFromParcel(Parcel source) {
            return new AddGroupTaskMessage(source);
        }

        @Override
        public AddGroupTaskMessage[] newArray(int size) {
            return new AddGroupTaskMessage[size];
        }
    };

    public static class ConverPathListBean implements Parcelable {
        /**
         * videoName : 视频名称
         * coverPath : 封面地址
         */

        private String coverPath;
        private String videoName;

        public String getCoverPath() {
            return coverPath;
        }

        public void setCoverPath(String coverPath) {
            this.coverPath = coverPath;
        }

        public String getVideoName() {
            return videoName;
        }

        public void setVideoName(String videoName) {
            this.videoName = videoName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.coverPath);
            dest.writeString(this.videoName);
        }

        public ConverPathListBean() {
        }

        /**
         * Reads coverPath then videoName, the same order writeToParcel uses above.
         */
        protected ConverPathListBean(Parcel in) {
            this.coverPath = in.readString();
            this.videoName = in.readString();
        }

        public static final Creator<ConverPathListBean> CREATOR = new Creator<ConverPathListBean>() {
            @Override
            public ConverPathListBean createFromParcel(Parcel source) {
                return new ConverPathListBean(source);
            }

            @Override
            public ConverPathListBean[] newArray(int size) {
                return new ConverPathListBean[size];
            }
        };
    }
}
