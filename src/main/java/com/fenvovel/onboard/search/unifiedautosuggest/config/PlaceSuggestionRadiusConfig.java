/*
 * Supplies search radii and distance-boost ranges for place suggestions. The getters return the
 * public static arrays themselves, and those fields are not final. Any reassignment, or any write
 * into an array, therefore changes what every later caller gets. getTierredRadius returns the same
 * two tiers whatever the request.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

public class PlaceSuggestionRadiusConfig {

    public static double DENSE_FIRST_TIER_RADIUS = 5 * 1.609344;

    public static double SPARSE_FIRST_TIER_RADIUS = 10 * 1.609344;

    public static double[] TIERED_LOCAL_PLACE_RADIUS = new double[]{5 * 1.609344, 15 * 1.609344};

    // Dense Area Place Suggestion Distance Boost Range
    public static double[] suggestionDenseBoostRangeArray = new double[]{2.0, 5.0, 10.0, 20.F};
    public static double[] suggestionSparseBoostRangeArray = new double[]{15 * 1.609344};

    public static final double SUGGESTION_CHAIN_DISCOVERY_RADIUS = 10 * 1.609344;

    public static double[] getSuggestDistanceBoostRangeArray() {
        return suggestionDenseBoostRangeArray;
    }

    public static double[] getSuggestSparseDistanceBoostRangeArray() {
        return suggestionSparseBoostRangeArray;
    }

    public static double[] getTierredRadius(SuggestionRequest request) {

        return TIERED_LOCAL_PLACE_RADIUS;
    }

}
