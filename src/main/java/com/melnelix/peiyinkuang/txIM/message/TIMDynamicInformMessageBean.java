/*
 * Holds a title and a result string, both filled by onParseDataMap from map keys of the same names
 * with "" as fallback, and null until then.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * A notice about one of the user's dynamics (title and result).
 */
public class TIMDynamicInformMessageBean extends BaseTIMMessageBean {

    private String title;
    private String result;

    public TIMDynamicInformMessageBean() {
    }

    public String getTitle() {
        return title;
    }

    public String getResult() {
        return result;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        title = GeneralUtils.getV(dataMap, "title", "");
        result = GeneralUtils.getV(dataMap, "result", "");
    }

}
