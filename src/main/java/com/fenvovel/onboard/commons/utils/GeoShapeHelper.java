/*
 * Builds spatial4j shapes in the geographic context from the project's geo datatypes: rectangles,
 * points, circles from a radius in meters, and convex hulls from point lists. Longitude is always
 * passed as x and latitude as y.
 */
package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.distance.DistanceUtils;
import com.spatial4j.core.shape.Circle;
import com.spatial4j.core.shape.Point;
import com.spatial4j.core.shape.Rectangle;
import com.fenvovel.onboard.commons.datatypes.GeoConvexHull;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;

import java.util.List;

/**
 * Lucene spatial helper
 */
public class GeoShapeHelper {

    public static final SpatialContext spatialContext = SpatialContext.GEO;
    /**
     * Degrees taken off the upper or right edge of a bounding box whose side is longer than 10
     * meters.
     */
    public static final double DM_DIFF = 0.00001;

    public static Rectangle createBoundingBox(GeoRectangle rectangle) {
        double maxY = rectangle.getRightUpperPoint().getLat();
        double maxX = rectangle.getRightUpperPoint().getLon();
        double minY = rectangle.getLeftLowerPoint().getLat();
        double minX = rectangle.getLeftLowerPoint().getLon();

        // Edge lengths in meters from GeoUtil: diffY runs along the meridian at maxX and diffX
        // along the parallel at maxY. For example, a box 0.001 degrees tall is about 111 m high,
        // so maxY drops by 0.00001 degrees, about 1.1 m.
        double diffY = GeoUtil.getDistance(maxY, maxX, minY, maxX);
        double diffX = GeoUtil.getDistance(maxY, maxX, maxY, minX);
        if (diffY > 10) {
            maxY -= DM_DIFF;
        }
        if (diffX > 10) {
            maxX -= DM_DIFF;
        }
        // spatial4j takes the bounds in the order minX, maxX, minY, maxY.
        return spatialContext.makeRectangle(minX, maxX, minY, maxY);
    }

    public static Point createPoint(GeoPoint geoPoint) {
        return spatialContext.makePoint(geoPoint.getLon(), geoPoint.getLat());
    }

    public static Circle createCirCle(GeoPoint geoPoint, double distanceInMeters) {
        // Meters become kilometers, then degrees of arc on the mean Earth radius, so 111,195 m
        // gives about 1 degree.
        return spatialContext.makeCircle(geoPoint.getLon(), geoPoint.getLat(),
                DistanceUtils.dist2Degrees(distanceInMeters / 1000, DistanceUtils.EARTH_MEAN_RADIUS_KM));
    }

    public static GeoConvexHull createPolygon(List<GeoPoint> geoPoints) {
        // Converts the points to spatial4j points, then builds the hull from them.
        return GeoConvexHull.generateConvexHull(GeohashHelper.geoPointList2Spatial4jPointList(geoPoints));
    }
}
