/*
 * Recognises system accounts by exact string match against three fixed user IDs.
 */
package com.melnelix.peiyinkuang.txIM.utils;

public class TIMUserHelpers {


    /**
     * 判断用户是否为系统账户
     */
    public static boolean isSystemUser(String userId) {
        // equals is called on the literal, so a null userId returns false instead of throwing.
        if ("57107".equals(userId)) {
            return true;
        } else if ("57108".equals(userId)) {
            return true;
        } else if ("57109".equals(userId)) {
            return true;
        } else {
            return false;
        }
    }
}
