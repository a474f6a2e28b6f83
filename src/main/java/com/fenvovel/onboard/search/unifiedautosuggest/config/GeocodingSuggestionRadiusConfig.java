/*
 * Supplies radius and distance-boost values for geocoding suggestions, each written as a count
 * times 1.609344. The getters return these shared arrays directly, so a caller that writes into
 * one changes the values for every later caller.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

public class GeocodingSuggestionRadiusConfig {

    // street distance boosting
    private static final double[] STREET_DISTANCE_BOOST_ARRAY = new double[]{3 * 8.04672};

    public static final double LOCAL_STREET_RADIUS = 50 * 1.609344;

    /**
     * Two tiers, 5 and 15 times the factor, which come to about 8.05 and 24.14.
     */
    public static final double[] TIERED_LOCAL_STREET_RADIUS = new double[]{5 * 1.609344, 15 * 1.609344};

    // for local admin recall
    public static final double LOCAL_ADMIN_RADIUS = 50 * 1.609344;

    public static final double NEARBY_TOP_ADMIN_RADIUS = 200 * 1.609344;

    public static double getNearByRadius() {
        return LOCAL_ADMIN_RADIUS;
    }

    public static double[] getTieredRadius() {
        return TIERED_LOCAL_STREET_RADIUS;
    }

    public static double[] getStreetGeoBoostArray() {
        return STREET_DISTANCE_BOOST_ARRAY;
    }
}
