package com.melnelix.peiyinkuang.utils;

/**
 * Values shared between screens while the app runs.
 */
public class GlobalName {

    /**
     * Whether the update check found a newer version.
     */
    public static boolean isUpdate = false;

    /**
     * Whether coherent dubbing is offered on the dub screen.
     */
    public static boolean canCoherentDud = false;

    /**
     * The user whose chat is on screen, "" when none.
     */
    public static String chatId = "";
}
