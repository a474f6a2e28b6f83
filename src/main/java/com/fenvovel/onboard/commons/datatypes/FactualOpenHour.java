/*
 * Carries opening hours for each weekday as a two-dimensional string array, with one field per day
 * and plain getters and setters. The arrays are stored and returned by reference, so a caller who
 * edits one after setting or getting it changes this object's data.
 */
package com.fenvovel.onboard.commons.datatypes;

public class FactualOpenHour {
    /**
     * A day stays null until its setter runs; nothing here checks the shape or content of the
     * arrays.
     */
    private String[][] monday;
    private String[][] tuesday;
    private String[][] wednesday;
    private String[][] thursday;
    private String[][] friday;
    private String[][] saturday;
    private String[][] sunday;

    public String[][] getMonday() {
        return monday;
    }

    public void setMonday(String[][] monday) {
        this.monday = monday;
    }

    public String[][] getTuesday() {
        return tuesday;
    }

    public void setTuesday(String[][] tuesday) {
        this.tuesday = tuesday;
    }

    public String[][] getWednesday() {
        return wednesday;
    }

    public void setWednesday(String[][] wednesday) {
        this.wednesday = wednesday;
    }

    public String[][] getThursday() {
        return thursday;
    }

    public void setThursday(String[][] thursday) {
        this.thursday = thursday;
    }

    public String[][] getFriday() {
        return friday;
    }

    public void setFriday(String[][] friday) {
        this.friday = friday;
    }

    public String[][] getSaturday() {
        return saturday;
    }

    public void setSaturday(String[][] saturday) {
        this.saturday = saturday;
    }

    public String[][] getSunday() {
        return sunday;
    }

    public void setSunday(String[][] sunday) {
        this.sunday = sunday;
    }
}
