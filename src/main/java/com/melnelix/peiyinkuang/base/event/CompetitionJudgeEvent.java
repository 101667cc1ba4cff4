package com.melnelix.peiyinkuang.base.event;

/**
 * Posted when a judge has commented or scored in a competition.
 */
public class CompetitionJudgeEvent {

    private int type;
    private String competitionId;

    public CompetitionJudgeEvent(int type, String competitionId) {
        this.type = type;
        this.competitionId = competitionId;
    }

    public int getType() {
        return type;
    }

    public String getCompetitionId() {
        return competitionId;
    }
}
