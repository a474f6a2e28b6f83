/*
 * Geographic helpers: coordinate validation, an equirectangular distance approximation in meters,
 * and search ranges around a point in two forms. Integer coordinates are degrees times 100000;
 * their ranges are widened by 50 units and truncated to a multiple of 1000. Double coordinates are
 * widened by 0.0005 degrees and rounded to two decimals through a US-locale format. Every range is
 * clamped to the valid latitude or longitude span.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * common lat/lon util.
 *
 */
public class LatlonUtil {
    private static final double m_s_dRawRangeDelta = 0.0005;
    private static final double m_s_dRadiusTime = 1e-05;
    private static final int RawRangeDelta = 50;

    private static final String RAW_FORMAT_PATTERN = "000.00";
    /**
     * US symbols force '.' as the decimal separator, so new Double can parse the formatted text
     * whatever the default locale.
     */
    private static final DecimalFormat raw_df = new DecimalFormat(RAW_FORMAT_PATTERN,
            DecimalFormatSymbols.getInstance(Locale.US));
    private static final int LATLON_TIMES = 100000;

    private static final int MAX_LAT = 90 * LATLON_TIMES;
    private static final int MIN_LAT = -90 * LATLON_TIMES;
    private static final int MAX_LON = 180 * LATLON_TIMES;
    private static final int MIN_LON = -180 * LATLON_TIMES;

    /**lat/lon min value in double*/
    public static final double LATITUDE_MIN = -90d;
    /**lat/lon max value in double*/
    public static final double LATITUDE_MAX = 90d;
    /**lat/lon min value in double*/
    public static final double LONGITUDE_MIN = -180d;
    /**lat/lon max value in double*/
    public static final double LONGITUDE_MAX = 180d;

    /**
     * get the distance between two locations in meters.
     *
     * @param lat
     * @param lon
     * @param refLat
     * @param refLon
     * @return
     */
    public static int getDistanceInMeter(double lat, double lon, double refLat, double refLon) {

        // Any coordinate outside the degree limits throws IllegalArgumentException; NaN also fails
        // these comparisons.
        if (!isValidLat(lat) || !isValidLon(lon) || !isValidLat(refLat) || !isValidLon(refLon)) {

            throw new IllegalArgumentException("invalid latitude or longitude value");

        }

        // The longitude gap is scaled by the cosine of the mean latitude, since east-west degrees
        // shrink toward the poles.
        double dLon = (refLon - lon) * Math.cos(((refLat + lat) / 2.0 / 180)
                * Math.PI);

        double dLat = refLat - lat;

        Double ret = Math.hypot(dLat, dLon);

        // Example: points 0.01 degrees apart in latitude give 0.01 * 111111.11 = 1111.11,
        // truncated by intValue to 1111.
        ret = ret * 111111.11111111111; // meters per degree

        return ret.intValue();

    }

    /** lat/lon value validation*/
    public static boolean isValidLat(double lat) {
        return lat >= LATITUDE_MIN && lat <= LATITUDE_MAX;
    }
    /** lat/lon value validation*/
    public static boolean isValidLon(double lon) {
        return lon >= LONGITUDE_MIN && lon <= LONGITUDE_MAX;
    }

    /**
     * The radius in meters is passed unchanged as a delta in 1e-5 degree units; for lat 3712345
     * and 1000 m the range is [3711000, 3713000].
     */
    public static int[] rawLatRange(int lat, int radiusMeter) {

        int[] range = createRange(lat, radiusMeter);

        if (range[0] < MIN_LAT) {
            range[0] = MIN_LAT;
        }

        if (range[1] > MAX_LAT) {
            range[1] = MAX_LAT;
        }

        return range;
    }


    public static int[] rawLonRange(int lat, int lon, int radiusMeter) {

        int[] range = null;

        // Within one degree of a pole the cosine nears zero, so a fixed span of one degree each
        // side is used instead.
        if (lat > 89 * LATLON_TIMES || lat < -89 * LATLON_TIMES) {
            range = new int[]{lon - LATLON_TIMES, lon + LATLON_TIMES};
        } else {

            double cos = Math.cos(Math.PI * lat / 180 / LATLON_TIMES);

            // Divides by about 1.111 meters per 1e-5 degree unit, widened by 1/cos(lat); at
            // latitude 0 a 1000 m radius gives 900.
            int dDelta = new Double(radiusMeter / cos / 1.111111).intValue();

            range = createRange(lon, dDelta);
        }


        if (range[0] < MIN_LON) {
            range[0] = MIN_LON;
        }

        if (range[1] > MAX_LON) {
            range[1] = MAX_LON;
        }

        return range;
    }

    public static int raw(int latlon) {
        // Truncates toward zero because Java's % keeps the sign: 3711295 gives 3711000 and -1234
        // gives -1000.
        return latlon - (latlon % 1000);
    }

    public static double[] rawLatRange(double lat, long radiusMeter) {

        // Meters become degrees at 1e-5 per meter; for lat 37.12345 and 1000 m the delta is 0.01
        // and the range is [37.11, 37.13].
        double dDelta = radiusMeter * m_s_dRadiusTime;
        double[] range = createRange(lat, dDelta);

        if (range[0] < LATITUDE_MIN) {
            range[0] = LATITUDE_MIN;
        }

        if (range[1] > LATITUDE_MAX) {

            range[1] = LATITUDE_MAX;

        }

        return range;


    }

    public static double[] rawLonRange(double lat, double lon, long radiusMeter) {

        double[] range = null;

        if (lat > (LATITUDE_MAX - 1) || lat < (LATITUDE_MIN + 1)) {

            range = new double[]{lon - 1d, lon + 1d};

        } else {

            double cos = Math.cos(Math.PI * lat / 180);
            // Uses about 111111.1 meters per degree, widened by 1/cos(lat).
            double dDelta = radiusMeter / cos / 111111.1;
            range = createRange(lon, dDelta);

        }


        if (range[0] < LONGITUDE_MIN) {
            range[0] = LONGITUDE_MIN;
        }

        if (range[1] > LONGITUDE_MAX) {
            range[1] = LONGITUDE_MAX;
        }

        return range;

    }

    private static double[] createRange(double latlon, double dDelta) {
        double[] ret = new double[2];

        ret[0] = raw(latlon - dDelta - m_s_dRawRangeDelta);

        ret[1] = raw(latlon + dDelta + m_s_dRawRangeDelta);

        // The swap keeps the lower bound first, which matters only when a negative delta is
        // passed.
        if (ret[0] - ret[1] > 0) {
            double temp = ret[0];
            ret[0] = ret[1];
            ret[1] = temp;
        }

        return ret;
    }

    public static int[] createRange(int latlon, int dDelta) {

        int[] ret = new int[2];

        ret[0] = raw(latlon - dDelta - RawRangeDelta);

        ret[1] = raw(latlon + dDelta + RawRangeDelta);

        // Same ordering guard as the double version, for negative deltas.
        if (ret[0] > ret[1]) {
            int temp = ret[0];
            ret[0] = ret[1];
            ret[1] = temp;
        }

        return ret;
    }


    public static Double raw(double latlon) {
        // Rounds to two decimals with DecimalFormat's default HALF_EVEN mode: 37.11295 formats as
        // "037.11" and parses back as 37.11.
        return new Double(raw_df.format(latlon));
    }
}
