/*
 * Holds a title, a music id and a long createTime, filled by onParseDataMap from same-named map
 * keys and read back through the getters.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A notice that an uploaded music was audited.
 */
public class TIMMusicAuditApproveMessageBean extends BaseTIMMessageBean {

    private String title;
    private String musicId;
    private long createTime;

    public TIMMusicAuditApproveMessageBean() {
    }

    public String getTitle() {
        return title;
    }

    public String getMusicId() {
        return musicId;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        title = GeneralUtils.getV(dataMap, "title", "");
        musicId = GeneralUtils.getV(dataMap, "musicId", "");
        // The 0L fallback makes the default a long, matching createTime.
        createTime = GeneralUtils.getV(dataMap, "createTime", 0L);
    }

}
