/*
 * Gives the haversine great-circle distance in meters between two latitude/longitude points on a
 * 6,378,100 m sphere.
 */
package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.distance.DistanceUtils;

public class GeoUtil {
    private static int EARTH_RADIUS_IN_METER = 6378100;

    public static float getDistance(double srcLat, double srcLon, double desLat, double desLon) {
        double hDistance = DistanceUtils.distHaversineRAD(DistanceUtils.toRadians(srcLat), DistanceUtils
                .toRadians(srcLon), DistanceUtils.toRadians(desLat), DistanceUtils.toRadians(desLon));
        // The result is narrowed from double to float.
        return (float) DistanceUtils.radians2Dist(hDistance, EARTH_RADIUS_IN_METER);
    }

}
