/*
 * Holds fixed confidence thresholds and a minimum query length for showing chain and category
 * labels and their places in place suggestions; no method here reads them.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

public class PlaceSuggestionConfConfig {

    public static final double CATEGORY_LABEL_SHOW_POIS_THRESHOLD = 0.75;
    public static final double CHAIN_LABEL_SHOW_POIS_THRESHOLD = 0.6;
    public static final int SHOW_CHAIN_PLACE_MIN_QUERY_LENGTH = 3;
    public static final double CHAIN_LABEL_MIN_CONFIDENCE = 0.5;
    public static final double CATEGORY_LABEL_MIN_CONFIDENCE = 0.6;

}
