/*
 * Carries a material's name, description, video path, language id and label list, and lets it pass
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order. CREATOR is what the platform uses to rebuild instances from a
 * parcel.
 */
package com.melnelix.peiyinkuang.material.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 资料信息实体
 */
public class MaterialEntity implements Parcelable {
    private String elementName;
    private String elementDesc;
    private String videoPath;
    private String languageId;
    private List<MaterialLabelInfo> infoList;

    /**
     * The label list is not set here and stays null until setInfoList is called.
     */
    public MaterialEntity(String elementName,String elementDesc,String videoPath,String languageId){
        this.elementName = elementName;
        this.elementDesc = elementDesc;
        this.videoPath = videoPath;
        this.languageId = languageId;
    }

    public List<MaterialLabelInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<MaterialLabelInfo> infoList) {
        this.infoList = infoList;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementDesc() {
        return elementDesc;
    }

    public void setElementDesc(String elementDesc) {
        this.elementDesc = elementDesc;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them. Changing one
        // side without the other shifts every value that follows.
        dest.writeString(this.elementName);
        dest.writeString(this.elementDesc);
        dest.writeString(this.videoPath);
        dest.writeString(this.languageId);
        dest.writeList(infoList);
    }

    protected MaterialEntity(Parcel in) {
        this.elementName = in.readString();
        this.elementDesc = in.readString();
        this.videoPath = in.readString();
        this.languageId = in.readString();
        // infoList gets a new list before reading, so an entity rebuilt from a parcel always has a
        // non-null label list. The class loader lets the MaterialLabelInfo elements be recreated.
        in.readList(this.infoList = new ArrayList(), MaterialLabelInfo.class.getClassLoader());
    }

    public static final Creator<MaterialEntity> CREATOR = new Creator<MaterialEntity>() {
        @Override
        public MaterialEntity createFromParcel(Parcel source) {
            return new MaterialEntity(source);
        }

        @Override
        public MaterialEntity[] newArray(int size) {
            return new MaterialEntity[size];
        }
    };
}
