// Stand-in for the Tencent chat kit (TUIChat): the presenter of a group chat; the login user, who opens it, counts as a member.
package com.tencent.qcloud.tuikit.tuichat.presenter;

import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuikit.tuichat.bean.GroupInfo;

public class GroupChatPresenter extends ChatPresenter {
    public void setGroupInfo(GroupInfo groupInfo) {
        this.chatInfo = groupInfo;
        if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getId())
                && V2TIMManager.getInstance().getLoginUser() != null) {
            V2TIMManager.getGroupManager().joinGroup(groupInfo.getId(), null, null);
            if (!TextUtils.isEmpty(groupInfo.getChatName())) {
                V2TIMGroupInfo info = new V2TIMGroupInfo();
                info.setGroupID(groupInfo.getId());
                info.setGroupName(groupInfo.getChatName());
                V2TIMManager.getGroupManager().setGroupInfo(info, null);
            }
        }
        loadMessages();
    }
}
