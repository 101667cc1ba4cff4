/*
 * Describes one role in an episode: an id, a name, a sex code, a timber colour and a list of
 * TimberInfo entries, plus tempId and isDetach values that only setters change. The overloaded
 * constructors fill progressively more fields. copyInfo builds a new role whose timber list comes
 * from GeneralUtils.deepCopy instead of sharing the source's list.
 */
package com.melnelix.peiyinkuang.material.model;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 剧集角色Bean
 */
public class MaterialRoleInfo {
    private int id;
    private String roleName;
    private int roleSex;
    private String timberColor;
    /**
     * No constructor sets this, so it stays 0 until setTempId is called, and copyInfo doesn't
     * carry it over.
     */
    private int tempId;
    /**
     * No constructor sets this, so it stays false until setDetach is called, and copyInfo doesn't
     * carry it over.
     */
    private boolean isDetach;
    private List<TimberInfo> timberList;

    /**
     * Leaves roleName, timberColor and timberList null.
     */
    public MaterialRoleInfo(int id, int roleSex) {
        this.id = id;
        this.roleSex = roleSex;
    }

    public MaterialRoleInfo(int id, String roleName, int roleSex) {
        this.id = id;
        this.roleName = roleName;
        this.roleSex = roleSex;
    }

    public MaterialRoleInfo(int id, String roleName, int roleSex, String timberColor) {
        this.id = id;
        this.roleName = roleName;
        this.roleSex = roleSex;
        this.timberColor = timberColor;
    }

    /**
     * The given list is stored as is, so the caller and this role hold the same list.
     */
    public MaterialRoleInfo(int id, String roleName, int roleSex, String timberColor, ArrayList<TimberInfo> timberList) {
        this.id = id;
        this.roleName = roleName;
        this.roleSex = roleSex;
        this.timberColor = timberColor;
        this.timberList = timberList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleSex() {
        return roleSex;
    }

    public void setRoleSex(int roleSex) {
        this.roleSex = roleSex;
    }

    public String getTimberColor() {
        return timberColor;
    }

    public void setTimberColor(String timberColor) {
        this.timberColor = timberColor;
    }

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public boolean isDetach() {
        return isDetach;
    }

    public void setDetach(boolean detach) {
        isDetach = detach;
    }

    public List<TimberInfo> getTimberList() {
        return timberList;
    }

    public void setTimberList(List<TimberInfo> timberList) {
        this.timberList = timberList;
    }

    /**
     * Copies id, name, sex and colour through the four-argument constructor, so tempId and
     * isDetach start at their defaults in the copy. If deepCopy throws IOException or
     * ClassNotFoundException, the error is printed and the copy is returned with a null timber
     * list.
     */
    public MaterialRoleInfo copyInfo(){
        MaterialRoleInfo info = new MaterialRoleInfo(id,roleName,roleSex,timberColor);
        try {
            info.setTimberList(GeneralUtils.deepCopy(timberList));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * One timber option for a role, given by bedeck and timber ids with a display name and colour.
     * It implements Serializable, and lists of it are what copyInfo passes to
     * GeneralUtils.deepCopy.
     */
    public static class TimberInfo implements Serializable{
        private String bedeckId;
        private String timberId;
        private String timberName;
        private String timberColor;
        public TimberInfo(String bedeckId,String timberId,String timberName,String timberColor){
            this.bedeckId = bedeckId;
            this.timberId = timberId;
            this.timberName = timberName;
            this.timberColor = timberColor;
        }

        public String getBedeckId() {
            return bedeckId;
        }

        public void setBedeckId(String bedeckId) {
            this.bedeckId = bedeckId;
        }

        public String getTimberId() {
            return timberId;
        }

        public void setTimberId(String timberId) {
            this.timberId = timberId;
        }

        public String getTimberName() {
            return timberName;
        }

        public void setTimberName(String timberName) {
            this.timberName = timberName;
        }

        public String getTimberColor() {
            return timberColor;
        }

        public void setTimberColor(String timberColor) {
            this.timberColor = timberColor;
        }
    }
}
