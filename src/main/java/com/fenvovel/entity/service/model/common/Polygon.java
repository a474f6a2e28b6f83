/*
 * A shape given as a list of points; nothing here closes the ring or checks its size.
 */
package com.fenvovel.entity.service.model.common;

import java.util.List;

public class Polygon {
    private List<GeoPoint> points;

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
    }
}
