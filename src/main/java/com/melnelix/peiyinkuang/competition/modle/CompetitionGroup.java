/*
 * Collects one group's name, medal count, chosen videos and awards while a competition is set up.
 */
package com.melnelix.peiyinkuang.competition.modle;

import com.melnelix.peiyinkuang.txIM.model.SelectedVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a competition being created: name, medal count, its videos and its awards.
 */
public class CompetitionGroup {

    /**
     * Both lists are final and their getters return them directly, so callers fill them in place
     * and never get null.
     */
    private final List<SelectedVideo> videoList = new ArrayList<>();
    private final ArrayList<AwardInfo> awardList = new ArrayList<>();
    private String groupName;
    private String medalCount;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMedalCount() {
        return medalCount;
    }

    public void setMedalCount(String medalCount) {
        this.medalCount = medalCount;
    }

    public List<SelectedVideo> getVideoList() {
        return videoList;
    }

    public ArrayList<AwardInfo> getAwardList() {
        return awardList;
    }

}
