package com.fenvovel.onboard.search.places.config;

import com.fenvovel.onboard.commons.config.SearchConfig;

/**
 *
 * Configuration file for place hard filters
 *
 */
public class PlaceHardFilteringConfig {

    /**
     * These two are fixed values. The keys below are looked up in SearchConfig.
     */
    public final static double ADDRESS_FILTER_NEARBY = 160934.40000000002;
    public final static double ADDRESS_FILTER_MIN_CONFIDENCE_SCORE = 0.8;

    /**
     * Enable exact match term extraction
     */
    public static final boolean EXTRACT_STREET = SearchConfig.getConf().getBoolean("place.exact.street");

    /**
     * Enable cache for geo hash polygon boundary blocks
     */
    private static final String GEOHASH_FILTER_USE_CACHE = "geohash.filter.use.cache";

    /**
     * Enable open hour
     */
    private static final String ENABLE_OPENHOUR = "enable.openhour";

    /**
     * Measures the minimum char for exact match far away results. Match char should larger than it.
     */
    private static final String EXACT_FAR_AWAY_MININUM_CHAR = "exact.far_away.minimum_char";

    /**
     * Measures the unique char match number for exact match far away results.
     * Unique match char should larger than it, but not include all search query unique char.
     */
    private static final String EXACT_FAR_AWAY_UNIQUE_NUM = "exact.far_away.unique_num";

    /**
     * Measure the unique wordgram match number for exact match far away results.
     * Unique wordgram match number for query and POI name should smaller than it
     */
    private static final String EXACT_FAR_AWAY_WORDGRAM_MATCH_LIMIT = "exact.far_away.wordgram_match_limit";

    /**
     * Key that toggles the far-away wordgram check. Its limit comes from a separate key, read by
     * getExactFarAwayWordGramNumLimit.
     */
    private static final String EXACT_FAR_AWAY_WORDGRAM_CHECK = "exact.far_away.wordgram_check";

    /**
     * These getters read SearchConfig on every call, whereas EXTRACT_STREET is read only once,
     * when the class loads.
     */
    public static boolean enableGeoHashFilterCache() {
        return SearchConfig.getConf().getBoolean(GEOHASH_FILTER_USE_CACHE);
    }

    public static boolean enableOpenhour() {
        return SearchConfig.getConf().getBoolean(ENABLE_OPENHOUR);
    }

    /**
     * @return --- {@link #EXACT_FAR_AWAY_MININUM_CHAR}
     */
    public static int getExactFarAwayMinChar() {
        return SearchConfig.getConf().getInt(EXACT_FAR_AWAY_MININUM_CHAR);
    }

    /**
     * @return --- {@link #EXACT_FAR_AWAY_UNIQUE_NUM}
     */
    public static int getExactFarAwayUniqueNum() {
        return SearchConfig.getConf().getInt(EXACT_FAR_AWAY_UNIQUE_NUM);
    }

    /**
     * @return --- {@link #EXACT_FAR_AWAY_WORDGRAM_MATCH_LIMIT}
     */
    public static int getExactFarAwayWordGramNumLimit() {
        return SearchConfig.getConf().getInt(EXACT_FAR_AWAY_WORDGRAM_MATCH_LIMIT);
    }

    public static boolean enableExactFarAwayWordGramCheck() {
        return SearchConfig.getConf().getBoolean(EXACT_FAR_AWAY_WORDGRAM_CHECK);
    }
}
