/*
 * Pairs a geohash length with a distance threshold, kept in kilometres and converted once to
 * degrees of arc on the mean Earth radius, and prints each pair when it is built.
 */
package com.fenvovel.onboard.commons.utils;

import com.spatial4j.core.distance.DistanceUtils;

class GeohashRange {
    public double distanceInKM;
    public double distanceInDegree;
    public int geohashLength;

    public GeohashRange(double distanceInKM, int geohashLength) {
        this.distanceInKM = distanceInKM;
        this.distanceInDegree = DistanceUtils.dist2Degrees(distanceInKM, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        this.geohashLength = geohashLength;
        System.out.println("length=" + geohashLength + ", distnace=" + distanceInKM + ", distanceInDegree =" + distanceInDegree);
    }
}
