/*
 * The opening hours of one day: a day string and its time ranges under the open_times key.
 */
package com.fenvovel.entity.service.model.common;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class Period {
    private String day;

    @SerializedName("open_times")
    private List<TimeRange> openTimes;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public List<TimeRange> getOpenTimes() {
        return openTimes;
    }

    public void setOpenTimes(List<TimeRange> openTimes) {
        this.openTimes = openTimes;
    }

    /**
     * Creates the list on first use, so a day with no ranges added keeps null rather than an empty
     * list; ranges stay in the order added.
     */
    public void addOpenTime(TimeRange timeRange) {
        if (openTimes == null) {
            openTimes = new ArrayList<TimeRange>();
        }
        openTimes.add(timeRange);
    }
}
