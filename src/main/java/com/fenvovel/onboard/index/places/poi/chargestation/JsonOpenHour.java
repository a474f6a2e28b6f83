/*
 * Holds a week of opening hours by day, each day an array of [from, to] string pairs.
 * JsonHelper.parseOpenHour fills it through Gson with upper-camel-case naming, so the key "Monday"
 * lands in monday, then calls each getter by reflection, so getter names must stay "get" plus the
 * capitalized day.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

public class JsonOpenHour {
    /**
     * Null when the day is absent from the JSON; JsonHelper then adds no period for that day.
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
