/*
 * Converts between geographic degrees and two spherical Mercator planes: a metre plane built on
 * the earth radius (convertLongitude, convertLatitude and their revert methods) and a plane scaled
 * by TOTAL_UNITS (convertX, convertY and their revert methods). Every forward method first clamps
 * out-of-range input to LIMIT, printing a warning to standard error, so bad coordinates never
 * throw. The metre reverts clamp their input to ±HALF_CIRCLE, while revertX and revertY clamp
 * nothing.
 */
package com.fenvovel.onboard.commons.utils;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.tan;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;

public class MercatorConvertHelper {

    /**
     * Mercator Panel define
     */
    private static final int RADIUS_OF_EARTH = 6378137; // in meters

    private static final int GLOBAL_TILE_BITS = 26;

    /**
     * Equals 2^24; convertX maps longitude onto 0..2*TOTAL_UNITS, and convertY maps latitude onto
     * roughly -TOTAL_UNITS..TOTAL_UNITS.
     */
    private static final int TOTAL_UNITS = 16777216;

    /**
     * Half the equator in metres: PI * 6378137 rounded to 20037508. The metre revert methods clamp
     * x and y to this bound.
     */
    private static final int HALF_CIRCLE = (int) Math.round(PI * RADIUS_OF_EARTH);

    private static final double QuarterOfPI = Math.PI / 4D;

    /**
     * Clamp bounds in degrees. At latitude 85.05112 the Mercator y reaches about PI * radius, so
     * the clamped plane is square.
     */
    private static final GeoPoint LIMIT = new GeoPoint(85.05112, 180.0);

    public static int convertLongitude(final double lon) {
        double lonInner = lon;
        if (abs(lonInner) > LIMIT.getLon()) {
            System.err.println("The longitude is out of Mercator range: " + lonInner);
            if (lonInner < 0) {
                lonInner = -LIMIT.getLon();
            } else {
                lonInner = LIMIT.getLon();
            }
        }
        final double radianLon = Math.toRadians(lonInner);
        // x = R * radians. For example, 90 degrees gives 6378137 * PI/2, about 10018754. Clamping
        // keeps the value within ±HALF_CIRCLE, so the int cast cannot overflow.
        return (int) Math.round(RADIUS_OF_EARTH * radianLon);
    }

    public static double revertLongitude(final double x) {
        double xInner = x;
        if (abs(xInner) > HALF_CIRCLE) {
            System.err.println("The X is out of Mercator range: " + x);
            if (xInner < 0) {
                xInner = -HALF_CIRCLE;
            } else {
                xInner = HALF_CIRCLE;
            }
        }
        // Inverse of convertLongitude. Clamping to ±HALF_CIRCLE keeps the result within about ±180
        // degrees.
        return Math.toDegrees(xInner / RADIUS_OF_EARTH);
    }

    public static int convertLatitude(final double lat) {
        double latInner = lat;
        if (abs(latInner) > LIMIT.getLat()) {
            System.err.println("The latitude is out of Mercator range: " + latInner);
            if (latInner < 0) {
                latInner = -LIMIT.getLat();
            } else {
                latInner = LIMIT.getLat();
            }
        }
        final double radianLat = Math.toRadians(latInner / 2D);
        // Spherical Mercator y = R * ln(tan(PI/4 + lat/2)). The equator gives 0, and 85.05112
        // gives about 20037508.
        return (int) Math.round(RADIUS_OF_EARTH * Math.log(Math.tan(QuarterOfPI + radianLat)));
    }

    public static double revertLatitude(final double y) {
        double yInner = y;
        if (abs(yInner) > HALF_CIRCLE) {
            System.err.println("The Y is out of Mercator range: " + y);
            if (yInner < 0) {
                yInner = -HALF_CIRCLE;
            } else {
                yInner = HALF_CIRCLE;
            }
        }
        // Inverse of convertLatitude, 2 * (atan(e^(y/R)) - PI/4) in degrees. y = 0 gives 0, and y
        // = HALF_CIRCLE gives about 85.05112.
        return Math.toDegrees(Math.atan(Math.exp(yInner / RADIUS_OF_EARTH)) - QuarterOfPI) * 2D;
    }

    public static double convertX(final double lon) {
        double lonInner = lon;
        if (abs(lonInner) > LIMIT.getLon()) {
            System.err.println("The longitude is out of Screen range: " + lonInner);
            if (lonInner < 0) {
                lonInner = -LIMIT.getLon();
            } else {
                lonInner = LIMIT.getLon();
            }
        }
        final double radianLon = Math.toRadians(lonInner);
        // Offset so that -180 maps to 0, 0 maps to 16777216 and 180 maps to 33554432. The result
        // is not rounded.
        return TOTAL_UNITS * (radianLon / PI + 1D);
    }

    public static double revertX(final double x) {
        // Inverse of convertX with no clamping, so an x outside 0..2*TOTAL_UNITS yields a
        // longitude beyond ±180.
        return Math.toDegrees(PI * (x / TOTAL_UNITS - 1D));

    }

    public static double convertY(final double lat) {
        double latInner = lat;
        if (abs(latInner) > LIMIT.getLat()) {
            System.err.println("The latitude is out of Screen range: " + latInner);
            if (latInner < 0) {
                latInner = -LIMIT.getLat();
            } else {
                latInner = LIMIT.getLat();
            }
        }
        final double radianLat = Math.toRadians(latInner / 2D);
        // Same formula as convertLatitude, but scaled by TOTAL_UNITS / PI instead of R and with no
        // offset. The equator maps to 0 and the clamped poles to about ±TOTAL_UNITS.
        return TOTAL_UNITS * Math.log(tan(QuarterOfPI + radianLat)) / PI;
    }

    public static double revertY(final double y) {
        // Inverse of convertY without clamping; y = TOTAL_UNITS returns about 85.05112.
        return Math.toDegrees(Math.atan(Math.exp(y * PI / TOTAL_UNITS)) - QuarterOfPI) * 2D;
    }
}
