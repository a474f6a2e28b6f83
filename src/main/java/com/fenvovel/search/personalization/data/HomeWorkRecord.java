/*
 * Holds one saved place as a free-form type label plus a latitude and longitude, with plain
 * accessors and no validation.
 */
package com.fenvovel.search.personalization.data;

/**
 * A home or work place of the user.
 */
public class HomeWorkRecord {
    private String type;

    /**
     * Unset coordinates default to 0.0, which looks the same as a real zero.
     */
    private double lat;

    private double lon;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
