/*
 * Carries a listed group's id and name between screens as a Parcelable. It has no setters, so the
 * values set at construction are the ones written to the parcel.
 */
package com.melnelix.peiyinkuang.competition.modle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of a competition as listed: id and name.
 */
public class CompetitionGroupEntry implements Parcelable {

    private String groupId;
    private String groupName;

    public CompetitionGroupEntry(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Reads groupId then groupName, the order writeToParcel uses; the two must stay matched.
     */
    protected CompetitionGroupEntry(Parcel in) {
        groupId = in.readString();
        groupName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The CREATOR that Parcelable needs, rebuilding entries through the Parcel constructor.
     */
    public static final Creator<CompetitionGroupEntry> CREATOR = new Creator<CompetitionGroupEntry>() {
        @Override
        public CompetitionGroupEntry createFromParcel(Parcel in) {
            return new CompetitionGroupEntry(in);
        }

        @Override
        public CompetitionGroupEntry[] newArray(int size) {
            return new CompetitionGroupEntry[size];
        }
    };

}
