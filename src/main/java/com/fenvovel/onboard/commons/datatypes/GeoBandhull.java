/*
 * Models a band around a polyline of geo points with a buffer width and tests whether a point lies
 * inside it. The spatial4j buffered line is built lazily on the first containment test and then
 * cached; setPoints and setWidth clear the cache so the next test rebuilds it from the new values.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.shape.Point;
import com.spatial4j.core.shape.SpatialRelation;
import com.spatial4j.core.shape.impl.BufferedLineString;
import com.spatial4j.core.shape.impl.PointImpl;
import com.fenvovel.onboard.commons.utils.GeohashHelper;

import java.util.ArrayList;
import java.util.List;

public class GeoBandhull {
    private List<GeoPoint> points = null;
    private double width = 0.0;
    /**
     * Cached shape; null means it must be rebuilt.
     */
    private BufferedLineString bufferedLine =  null;

    public GeoBandhull() {
        points = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so changes the caller makes to that list after the first
     * containment test are not seen until setPoints clears the cache.
     */
    public GeoBandhull(List<GeoPoint> points, double width) {
        this.points = points;
        this.width = width;
    }

    public List<GeoPoint> getPoints()
    {
        return this.points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
        this.bufferedLine = null;
    }

    public double getWidth() {
        return this.width;
    }

    public void setWidth(double width) {
        this.width = width;
        this.bufferedLine = null;
    }

    public boolean isContains(GeoPoint point) {
        return isContains(point.getLat(), point.getLon());
    }

    public boolean isContains(double lat, double lon) {
        if (null == this.bufferedLine) {
            // In SpatialContext.GEO, distances are in degrees, so width is a buffer in degrees,
            // not meters.
            this.bufferedLine = (BufferedLineString) SpatialContext.GEO.makeBufferedLineString(GeohashHelper.convertGeoBandhullToPoints(this), this.width);
        }

        // spatial4j points take x then y, so longitude comes before latitude here.
        Point location = new PointImpl(lon, lat, SpatialContext.GEO);
        // Only CONTAINS counts as inside; any other relation returns false.
        if (this.bufferedLine.relate(location).equals(SpatialRelation.CONTAINS)) {
            return true;
        } else {
            return false;
        }
    }
}
