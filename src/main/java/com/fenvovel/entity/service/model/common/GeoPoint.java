/*
 * A latitude and longitude pair; with no annotations, Gson uses the field names latitude and
 * longitude as JSON keys.
 */
package com.fenvovel.entity.service.model.common;

public class GeoPoint {
    private double latitude;

    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Uses Java's double text, so 37.0 prints as "37.0", and BoundingBox shows that exact
        // form.
        return latitude + "," + longitude;
    }
}
