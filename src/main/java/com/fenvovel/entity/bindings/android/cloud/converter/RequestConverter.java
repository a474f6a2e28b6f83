/*
 * Formats polygons and point lists as text, writing each point as latitude, a comma, longitude and
 * a trailing semicolon.
 */
package com.fenvovel.entity.bindings.android.cloud.converter;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Polygon;

import java.util.List;

/**
 * the common request model converter.
 *
 */
public class RequestConverter {

    /**
     * convert the polygon object to polygon string.
     */
    public static String formatGeoPoints(Polygon polygon) {
        // Stays null when the polygon or its point list is null, whereas the list overload returns
        // an empty string for a null list.
        String result = null;

        if (polygon != null && polygon.getPoints() != null) {
            result = formatGeoPoints(polygon.getPoints());
        }

        return result;
    }


    /**
     * format the points as "lat,lon;" pairs.
     */
    public static String formatGeoPoints(List<GeoPoint> geoPoints) {
        StringBuilder sb = new StringBuilder();

        if (geoPoints != null) {
            for (GeoPoint point : geoPoints) {
                // Two points give "lat1,lon1;lat2,lon2;" with the final semicolon kept, and a null
                // element in the list throws NullPointerException.
                sb.append(point.getLatitude()).append(",").append(point.getLongitude()).append(";");
            }
        }

        return sb.toString();
    }
}
