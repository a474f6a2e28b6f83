/*
 * Turns a list of points into one compact string. encodePolyLine scales each coordinate to an
 * integer, e.g. 37.774929 becomes 3777493, and passes its difference from the previous point to
 * encodeValue, which appends it as printable characters.
 */
package com.fenvovel.entity.bindings.android.commons.util;

import com.fenvovel.entity.service.model.common.GeoPoint;
import java.util.List;

/**
 * Encodes a route as an encoded polyline string (5 decimal digits per coordinate, deltas, 5-bit chunks).
 */
public class PolylineUtils {
    public static String encodePolyLine(List<GeoPoint> points) {
        StringBuilder result = new StringBuilder();
        long prevLat = 0;
        long prevLon = 0;
        for (GeoPoint point : points) {
            // A skipped null leaves prevLat and prevLon at the last real point, so the next delta
            // is taken from it.
            if (point == null) {
                continue;
            }
            long lat = Math.round(point.getLatitude() * 1e5);
            long lon = Math.round(point.getLongitude() * 1e5);
            encodeValue(lat - prevLat, result);
            encodeValue(lon - prevLon, result);
            prevLat = lat;
            prevLon = lon;
        }
        return result.toString();
    }

    private static void encodeValue(long value, StringBuilder result) {
        // Sign folding: 1 becomes 2 and -1 becomes ~(-2) = 1, so the low bit marks negatives; 17
        // becomes 34, written as 'a' ((32|2)+63) and then '@' (1+63).
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            result.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        result.append((char) (v + 63));
    }
}
