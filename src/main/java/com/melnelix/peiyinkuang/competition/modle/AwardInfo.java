/*
 * Holds one award as entered while building a competition, and carries it between screens as a
 * Parcelable. Plain getters and setters cover each field. The getAward* and getImagePath accessors
 * are aliases over the same fields. getAwardImage and getImagePath both return the local
 * coverPath, not awardPath.
 */
package com.melnelix.peiyinkuang.competition.modle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One award of a competition group: name, description, local picture, count (1 to 99) and the uploaded
 * picture URL. The getAward* names are the ones the request code reads.
 */
public class AwardInfo implements Parcelable {

    private String name;
    private String description;
    private String coverPath;
    private int count;
    private String awardPath;

    public AwardInfo() {
        // A new award starts with a count of 1.
        this.count = 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getAwardPath() {
        return awardPath;
    }

    public void setAwardPath(String awardPath) {
        this.awardPath = awardPath;
    }

    public String getAwardName() {
        return name;
    }

    public String getAwardDesc() {
        return description;
    }

    public String getAwardImage() {
        return coverPath;
    }

    public String getImagePath() {
        return coverPath;
    }

    public int getAwardCount() {
        return count;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: name, description,
     * coverPath, count, awardPath. Changing one order without the other shifts every later field.
     */
    protected AwardInfo(Parcel in) {
        name = in.readString();
        description = in.readString();
        coverPath = in.readString();
        count = in.readInt();
        awardPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(coverPath);
        dest.writeInt(count);
        dest.writeString(awardPath);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is reported.
        return 0;
    }

    /**
     * The CREATOR that Parcelable requires; it rebuilds awards through the Parcel constructor and
     * sizes arrays for batches.
     */
    public static final Creator<AwardInfo> CREATOR = new Creator<AwardInfo>() {
        @Override
        public AwardInfo createFromParcel(Parcel in) {
            return new AwardInfo(in);
        }

        @Override
        public AwardInfo[] newArray(int size) {
            return new AwardInfo[size];
        }
    };

}
