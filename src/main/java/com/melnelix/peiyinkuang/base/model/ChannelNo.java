package com.melnelix.peiyinkuang.base.model;

/**
 * Channel id the app sends with pay and course requests.
 */
public class ChannelNo {


    /**
     * The channel this build is distributed through.
     */
    private static final String ANDROID = "android";

    public static String getAndroid() {
        return ANDROID;
    }

}
