package com.melnelix.peiyinkuang.view.chartview.draw.data;

/**
 * One point of the ChartView: its value and the time label shown under it.
 */
public class InputData {

    private final Integer value;
    private final String timeStr;

    public InputData(Integer value, String timeStr) {
        this.value = value;
        this.timeStr = timeStr;
    }

    public Integer getValue() {
        return value;
    }

    public String getTimeStr() {
        return timeStr;
    }
}
