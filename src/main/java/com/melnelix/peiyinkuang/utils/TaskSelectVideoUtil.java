package com.melnelix.peiyinkuang.utils;

import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos picked for a group task or a competition, shared by the picking screens.
 */
public class TaskSelectVideoUtil {

    public static List<SelectedVideo> videoList = new ArrayList<>();

    /**
     * Empties the picked videos.
     */
    public static void removeList() {
        videoList.clear();
    }
}
