/*
 * Serializable row for an invite-member list: a creator id, a user name, a head-picture path, and
 * two independent flags, selected and invited. Callers flip the flags through setters.
 */
package com.melnelix.peiyinkuang.show.model;

import java.io.Serializable;

public class InviteMemberEntity implements Serializable {
    private int createId;
    private String createUserName;
    private String headPicture;
    /**
     * isSelect and isInvite are separate. Nothing here stops a member from being both selected and
     * already invited.
     */
    private boolean isSelect;
    private boolean isInvite;

    /**
     * Leaves createId at 0, the strings null and both flags false.
     */
    public InviteMemberEntity() {

    }

    /**
     * Arguments are positional. The two trailing booleans are isSelect then isInvite, and swapping
     * them compiles silently.
     */
    public InviteMemberEntity(int createId, String createUserName, String headPicture, boolean isSelect, boolean isInvite) {
        this.createId = createId;
        this.createUserName = createUserName;
        this.headPicture = headPicture;
        this.isSelect = isSelect;
        this.isInvite = isInvite;
    }

    public int getCreateId() {
        return createId;
    }

    public void setCreateId(int createId) {
        this.createId = createId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Follows the bean convention, so the field isSelect has the setter setSelect and the getter
     * isSelect().
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isInvite() {
        return isInvite;
    }

    public void setInvite(boolean invite) {
        isInvite = invite;
    }
}
