package com.fenvovel.onboard.search.places.config;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.utils.FeatureManager;

import java.util.Collection;

/**
 * Indicate constants of search geographic feature
 *
 */
public class PlaceRadiusConfig {

    /**
     * Read once at class load, so SearchConfig must be loaded first and later changes are not
     * picked up. This value is used as is, with no mile conversion.
     */
    public static final double RADIUS_AROUND_STREET = SearchConfig.getConf().getDouble("radius.around.street");
    public static final double[] denseDistanceRangeArrayWithStreet = { 1.0d, 2.0d, 5.0d, RADIUS_AROUND_STREET };
    /**
     * radius.nearby is converted from miles to km: 50 gives 80.4672. It forms the last tier of the
     * dense and sparse ranges.
     */
    public final static double NEARBY_MAX_RADIUS = SearchConfig.getConf().getDouble("radius.nearby") * 1.609344;
    public static final double[] denseDistanceRangeArray = { 1.0d, 2.0d, 5.0d, 10.0d, 20.0d, 50.0d, NEARBY_MAX_RADIUS };
    public static final double[] sparseDistanceRangeArray = { 5.0d, 20.0d, NEARBY_MAX_RADIUS };
    public static final double DENSE_FIRST_TIER_RADIUS = 1.0d;
    public static final double SPARSE_FIRST_TIER_RADIUS = 5.0d;

    /**
     * searching POI with along route, width range
     */
    public static final double ROUTE_WIDTH = SearchConfig.getConf().getDouble("width.along.route") * 1.609344;

    /**
     * searching POI with along route, start length, KM
     */
    public static final double ROUTE_START_LENGTH = FeatureManager.isStrictAdmin() ? 200 : 1000;

    /**
     * extend along route search radius
     */
    public static final double ROUTE_EXTEND_RATE = 2.0;

    /**
     * searching POI with along route, search step length, KM
     */
    public static final double STEP_LENGTH = 1000;

    /**
     * searching POI with along route, the max limitation for entire route length, KM
     */
    public static final double MAX_ENTIRE_ROUTE_LENGTH = (SearchConfig.getConf().getDouble("limit.along.route") * 1.609344) * 1000;


    /**
     * searching POI with along route, max route range to search in one request, KM
     */
    public static final double MAX_SEARCH_ROUTE_LENGTH = (FeatureManager.isStrictAdmin() ? 2.5 : 4.0) * 1.609344 * 1000;

    /**
     * Distance ranges for chainish queries
     */
    public static final double[] CHAIN_DENSE_DISTANCE_RANGE = { 1, 2, 5, 10, 20, 35, 50, SearchConfig.getConf().getDouble("radius.brand.tag") };
    /**
     * radius.brand.tag is used without unit conversion, unlike radius.nearby.
     */
    public static final double[] CHAIN_SPARSE_DISTANCE_RANGE = { 20, 50, SearchConfig.getConf().getDouble("radius.brand.tag") };

    /**
     * around destination, for those searching without admin area in query
     */
    public static final double NEAR_DESTINATION_DEFAULT_RADIUS = 64.37376;

    /**
     * Indexed by the AdaptiveRadiusConfig radius class 0 to 3. The values equal 5, 10, 20 and 40
     * times 1.609344.
     */
    private static double[] NEAR_DESTINATION_CATEGORY_RADIUS_BY_CLASS = { 8.04672,
                                                                          16.09344,
                                                                          32.18688,
                                                                          64.37376 };

    /**
     * around destination, for chain queries
     */
    public static final double NEAR_DESTINATION_CHAIN_RADIUS = 32.18688;

    /**
     * Both chain ranges end at NEAR_DESTINATION_CHAIN_RADIUS.
     */
    public static final double[] NEAR_DESTINATION_CHAIN_DENSE_DISTANCE_RANGE = { 1, 2, 5, 10, 20, NEAR_DESTINATION_CHAIN_RADIUS };
    public static final double[] NEAR_DESTINATION_CHAIN_SPARSE_DISTANCE_RANGE = { 20, NEAR_DESTINATION_CHAIN_RADIUS };

    /**
     * Class -1 (no configured category) and class 4 (above 300 miles) both fall back to the last
     * entry, 64.37376.
     */
    public static double getNearDestinationCategoryRadius(Collection<Integer> leafCatIds) {
        int radiusClass = AdaptiveRadiusConfig.getInstance().getRadiusClass(leafCatIds);
        if (radiusClass < 0 || radiusClass >= NEAR_DESTINATION_CATEGORY_RADIUS_BY_CLASS.length) {
            radiusClass = NEAR_DESTINATION_CATEGORY_RADIUS_BY_CLASS.length - 1;
        }
        return NEAR_DESTINATION_CATEGORY_RADIUS_BY_CLASS[radiusClass];
    }

    /**
     * Returns the shared array itself, so callers must not modify its entries.
     */
    public static double[] getSuggestDistanceRangeArray() {
        return denseDistanceRangeArray;
    }
}
