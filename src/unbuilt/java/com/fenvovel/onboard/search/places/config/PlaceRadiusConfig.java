package com.fenvovel.onboard.search.places.config;

import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

/**
 * Search place radius and range configuration.
 */
public class PlaceRadiusConfig {
    public static final double RADIUS_AROUND_STREET = 10d;

    /**
     * Same tiers as the dense array, cut at 10 so that searches around a street stay within
     * RADIUS_AROUND_STREET.
     */
    public static double denseDistanceRangeArrayWithStreet[] = {1.0d, 2.0d, 5.0d, 10.0d};

    public static double denseDistanceRangeArray[] = {1.0d, 2.0d, 5.0d, 10.0d, 20.0d, 50.0d, 80.0d};

    /**
     * Starts at 2, skipping the 1.0 tier that DENSE_FIRST_TIER_RADIUS refers to.
     */
    public static double sparseDistanceRangeArray[] = {2.0d, 5.0d, 10.0d, 20.0d, 50.0d, 80.0d};

    public static double DENSE_FIRST_TIER_RADIUS = 1.0d; //first tier of the dense distance range

    public static double NEARBY_MAX_RADIUS = 80.45d;

    /**
     * Affects the nearby search recall.
     * Narrower for Ford.
     */
    public static double ROUTE_WIDTH = 1.609d;

    public static final double ROUTE_START_LENGTH = 1000d; //meters
    public static final double ROUTE_EXTEND_RATE = 2d; //power circle extend two times on end of route
    public static final double STEP_LENGTH = 1000d; //meters

    public static final double MAX_ENTIRE_ROUTE_LENGTH = 160900; //Meters

    public static final double MAX_SEARCH_ROUTE_LENGTH = 6436;  //Meters

    static {
        // Runs once at class initialization, so ROUTE_WIDTH is fixed for the life of the process.
        if (QueryIdentifierHelper.isFord()) {
            ROUTE_WIDTH = 0.8045;
        }
    }

    /**
     * Returns the shared array itself, so callers must not modify its entries.
     */
    public static double[] getSuggestDistanceRangeArray() {
        return denseDistanceRangeArray;
    }

}
