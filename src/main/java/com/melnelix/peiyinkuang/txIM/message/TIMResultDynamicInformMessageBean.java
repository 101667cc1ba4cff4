/*
 * Holds four strings about a report outcome: title, user name, result and description. All four
 * are filled by onParseDataMap from map keys of the same names with "" as fallback, and the
 * getters return null before that call.
 */
package com.melnelix.peiyinkuang.txIM.message;

import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;

/**
 * The result of a report on a dynamic.
 */
public class TIMResultDynamicInformMessageBean extends BaseTIMMessageBean {

    private String title;
    private String userName;
    private String result;
    private String desc;

    public TIMResultDynamicInformMessageBean() {
    }

    public String getTitle() {
        return title;
    }

    public String getUserName() {
        return userName;
    }

    public String getResult() {
        return result;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public void onParseDataMap(HashMap dataMap) {
        title = GeneralUtils.getV(dataMap, "title", "");
        userName = GeneralUtils.getV(dataMap, "userName", "");
        result = GeneralUtils.getV(dataMap, "result", "");
        desc = GeneralUtils.getV(dataMap, "desc", "");
    }

}
