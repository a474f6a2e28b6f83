package com.fenvovel.onboard.search.places.config;

import com.fenvovel.onboard.commons.config.SearchConfig;

/**
 * Placefinder operators configuration
 */
public class PlaceConfig {

    /**
     * apply ranking by distance instead of weight value for PlaceNearbyRequest. Poi distance ranking configuration.
     */
    private static final String ENABLE_PLACE_RANKING_DISTANCE_NEARBY = "enable.place.ranking.distance.nearby";

    /**
     * Key that lets keyword wordgram matching skip its limit check.
     */
    private static final String ENABLE_PLACE_KEYWORD_WORDGRAM_SKIP_LIMIT_CHECK = "enable.place.keyword.wordgram.skip.limit.check";

    private static final String IS_ENGINE_DEPEND_ON_CHINA_CITY_TREE = "is.engine.depend.on.china.city.tree";
    
    // this property is used to apply ranking by distance instead of weight value
    public static boolean enableRankingByDistanceForNearby() {
        // Each getter reads SearchConfig on every call instead of caching the value in a constant.
        return SearchConfig.getConf().getBoolean(ENABLE_PLACE_RANKING_DISTANCE_NEARBY);
    }

    /**
     * Determine if enable wordgram match limit skip checking
     */
    public static boolean enablePlaceKeywordWordgramSkipLimitCheck() {
        return SearchConfig.getConf().getBoolean(ENABLE_PLACE_KEYWORD_WORDGRAM_SKIP_LIMIT_CHECK);
    }

    /**
     * Reads the flag fresh on each call, like the other getters here.
     */
    public static boolean isEngineDependOnChinaCityTree() {
        return SearchConfig.getConf().getBoolean(IS_ENGINE_DEPEND_ON_CHINA_CITY_TREE);
    }
}
