package com.fenvovel.onboard.commons.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * An open line through a list of points, e.g. the boundary of a polygon walked as a line.
 */
public class GeoPolyline {
    private List<GeoPoint> points = null;

    public GeoPolyline() {
        points = new ArrayList<>();
    }

    public GeoPolyline(List<GeoPoint> points) {
        this.points = points;
    }

    public List<GeoPoint> getPoints() {
        return this.points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
    }
}
