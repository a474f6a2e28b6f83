package com.fenvovel.onboard.commons.datatypes;

/**
 * Base Geographic Spot information
 * 
 */
public class GeoPoint {

    /**
     * Coordinates are kept as int counts of 1/100000 degree, e.g. 37.5 is stored as 3750000.
     */
    public static final int DM_5 = 100000;
    /**
     * In that unit this is -200 degrees, outside any valid latitude or longitude.
     */
    private static final int INVALID_LATLON = -20000000;
    private static final double EARTH_RADIUS = 6371000;

    private int lat;
    private int lon;

    public GeoPoint() {
        lat = INVALID_LATLON;
        lon = INVALID_LATLON;

    }

    public GeoPoint(int lat, int lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public GeoPoint(double lat, double lon) {
        // Rounded to the nearest unit, e.g. -121.544449 becomes -12154445.
        this.lat = (int)Math.round(lat * DM_5);
        this.lon = (int)Math.round(lon * DM_5);
    }

    // great-circle (haversine) distance in meters
    public double distance(GeoPoint gp){
        // Uses the degree getters, so the result reflects the rounded stored values.
        double latDelta = Math.toRadians(gp.getLat() - this.getLat());
        double lonDelta = Math.toRadians(gp.getLon() - this.getLon());

        double a = Math.sin(latDelta / 2) * Math.sin(latDelta / 2)
                + Math.cos(Math.toRadians(this.getLat()))
                * Math.cos(Math.toRadians(gp.getLat()))
                * Math.sin(lonDelta / 2) * Math.sin(lonDelta / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return EARTH_RADIUS * c;
    }

    public double getLat() {
        return (double)lat / GeoPoint.DM_5;
    }

    public void setLat(double lat) {
        this.lat = (int)Math.round(lat * DM_5);
    }

    public double getLon() {
        return (double)lon / GeoPoint.DM_5;
    }

    public void setLon(double lon) {
        this.lon = (int)Math.round(lon * DM_5);
    }

    /**
     * @Description : get the geo lat by integer form
     *   7.122222 will convert to 712222
     * @Parameters:
     * @return
     * @Return type: int
     */
    public int getIntLat(){
        return lat;
    }
    public void setIntLat(int lat) {
        this.lat = lat;
    }

    /**
     * @Description : get the geo lon by integer form
     *  -121.544444 will convert to -12154444
     * @Parameters:
     * @return
     * @Return type: int
     */
    public int getIntLon() {
        return lon;
    }
    public void setIntLon(int lon) {
        this.lon = lon;
    }

    /**
     * @Description : check the locaiton is valid or not
     * @Parameters:
     * @return
     * @Return type: boolean
     */
    public boolean isValid(){
        // Valid only when neither field still holds the marker that the no-argument constructor
        // sets.
        return lat != INVALID_LATLON && lon != INVALID_LATLON;
    }

    @Override
    public String toString() {
        return "(" + getLat() + "," + getLon() + ")";
    }

}
