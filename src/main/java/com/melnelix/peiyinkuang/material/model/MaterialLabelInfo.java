/*
 * Carries one label as a Parcelable with two read-only strings.
 */
package com.melnelix.peiyinkuang.material.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A material label: id and name.
 */
public class MaterialLabelInfo implements Parcelable {

    private String labelId;
    private String labelName;

    public MaterialLabelInfo(String labelId, String labelName) {
        this.labelId = labelId;
        this.labelName = labelName;
    }

    public String getLabelId() {
        return labelId;
    }

    public String getLabelName() {
        return labelName;
    }

    /**
     * Reads the id, then the name, in the order writeToParcel writes them; the two methods must
     * change together.
     */
    protected MaterialLabelInfo(Parcel in) {
        labelId = in.readString();
        labelName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(labelId);
        dest.writeString(labelName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static factory that Parcelable needs to rebuild labels and label arrays from a Parcel.
     */
    public static final Creator<MaterialLabelInfo> CREATOR = new Creator<MaterialLabelInfo>() {
        @Override
        public MaterialLabelInfo createFromParcel(Parcel in) {
            return new MaterialLabelInfo(in);
        }

        @Override
        public MaterialLabelInfo[] newArray(int size) {
            return new MaterialLabelInfo[size];
        }
    };

}
