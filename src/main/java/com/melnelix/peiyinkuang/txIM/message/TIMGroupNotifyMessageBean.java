/*
 * Carries one title parsed from the payload map under the key "title"; its getter returns ""
 * instead of null, for example after setTitle(null).
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * 描述:组队有关消息的消息JavaBean
 */
public class TIMGroupNotifyMessageBean extends BaseTIMMessageBean {
    private String title;

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onParseDataMap(HashMap map) {
        title = GeneralUtils.getV(map, "title", "");
    }
}
