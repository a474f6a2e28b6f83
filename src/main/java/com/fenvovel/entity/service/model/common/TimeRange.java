/*
 * One span from a start time to an end time, both plain strings with no parsing or ordering check.
 */
package com.fenvovel.entity.service.model.common;

public class TimeRange {
    private String from;

    private String to;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
