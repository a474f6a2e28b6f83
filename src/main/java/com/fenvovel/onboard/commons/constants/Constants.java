/*
 * Holds shared literal keys and numeric settings for the search module: names for recorded timings
 * and counts, request property keys, two-stage ranking settings, personalization context keys,
 * short score keys and unit conversions. Every field is a compile-time constant, so Java inlines
 * its value into any class that uses it; after changing a value, those classes must be recompiled,
 * or they keep the old value. Renaming a field leaves the key unchanged, but changing its value
 * changes the key itself.
 */
package com.fenvovel.onboard.commons.constants;

/**
 * Constants for search module.
 */
public class Constants {
    /**
     * Plain delimiter text, not a regular expression.
     */
    public static final String COUNTRYLIST_SEPARATOR = ",";
    /**
     * A numeric category ID used when no category is given; it must match an ID in the category
     * data.
     */
    public static final int DEFAULT_SEARCH_CATEGORY = 50000;
    /**
     * From here on, most values equal their field names, so the name and the key can be searched
     * for interchangeably.
     */
    public static final String NUMBER_OF_DOCUMENTS = "NUMBER_OF_DOCUMENTS";

    /**
     * The TIME_* and DURATION_* keys name timings and the COUNT_* keys name counts, each recorded
     * under its own key.
     */
    public static final String TIME_START = "TIME_START";
    public static final String DURATION_SEARCH_CORE = "DURATION_SEARCH_CORE";
    public static final String DURATION_LUCENE_QUERY = "DURATION_LUCENE_QUERY";
    public static final String COUNT_LUCENE_QUERIES = "COUNT_LUCENE_QUERIES";
    public static final String DURATION_LUCENE_PARSE = "DURATION_LUCENE_PARSE";
    public static final String COUNT_LUCENE_DOCUMENTS = "COUNT_LUCENE_DOCUMENTS";
    public static final String DURATION_DISTANCE_CALCULATE = "DURATION_DISTANCE_CALCULATE";

    public static final String DURATION_RANKING = "DURATION_RANKING";
    public static final String COUNT_SEARCH_DOCUMENTS = "COUNT_SEARCH_DOCUMENTS";

    public static final String DURATION_RATING = "DURATION_RATING";
    public static final String DURATION_REVIEW = "DURATION_REVIEW";
    /**
     * The key is the literal value, which differs from the field name; anything that reads or
     * writes this timing must use the constant and not a string spelled like the name.
     */
    public static final String DURATION_USER_PREVIOUS_RATING = "USER_PREVIOUSE_RATIGN";
    public static final String DURATION_SPONSORED_ADS = "DURATION_SPONSORED_ADS";
    public static final String DURATION_ORGANIC_ADS = "DURATION_ORGANIC_ADS";
    public static final String DURATION_OPEN_TABLE = "DURATION_OPEN_TABLE";
    public static final String DURATION_AUTO_CORRECTION = "DURATION_AUTO_CORRECTION";
    public static final String DURATION_PARALLEL_DECORATORS = "DURATION_PARALLEL_DECORATORS";
    public static final String DURATION_MULTI_FIELD = "DURATION_MULTI_FIELD";
    public static final String COUNT_MULTI_FIELD_LUCENE_DOCUMENTS = "COUNT_MULTI_FIELD_LUCENE_DOCUMENTS";

    public static final String SORT_DOCS_AT_THE_END_PROPERTY = "SORT_DOCS_AT_THE_END_PROPERTY";
    /**
     * Unlike the upper-case keys around it, this value and MLMODEL_RANKER are in camel case, so a
     * lookup by a similar upper-case string will miss them.
     */
    public static final String AUTOCOMPLETE_TAGGED_PROPERTY = "AutoCompleteTaggedQuery";
    public static final String KEY_IS_PARTIALLY_CLOSE_MULTIFIELD = "KEY_IS_PARTIALLY_CLOSE_MULTIFIELD";
    public static final String MLMODEL_RANKER = "MLModelRanker";
    public static final String REQUEST_DATA = "REQUEST_DATA";
    public static final String DISABLE_FUZZY_SEARCH = "DISABLE_FUZZY_SEARCH";

    public static final String EXPLAIN = "EXPLAIN";
    public static final String REQUEST_TIME = "requestTime";
    public static final String LOGIN = "login";
    /**
     * A string, not a number; it is the login value that stands for an unknown user.
     */
    public static final String UNKNOWN_LOGIN = "-1";

    public static final String LOCALE = "locale";
    public static final String VENDOR = "datavendor";
    /**
     * The number of ranking stages, matching the STAGE_1 and STAGE_2 constants below.
     */
    public static final int NO_OF_STAGES_RANKING = 2;
    /**
     * Model IDs for the first and second ranking stages; each must match the ID of its model
     * elsewhere.
     */
    public static final int STAGE_1_MODEL_ID = 42;
    public static final int STAGE_2_MODEL_ID = 43;
    /**
     * Result caps: up to 1000 candidates may pass the first stage and up to 200 appear in the
     * final list.
     */
    public static final int MAX_AVAILABLE_NUMBER_STAGE_1 = 1000;
    public static final int MAX_AVAILABLE_NUMBER_FINAL = 200;

    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final String QUERY_CATEGORY_IDS = "query_category_ids";
    /**
     * The international mile is defined as exactly 1609.344 meters, so this value is exact.
     */
    public static final double METERS_IN_ONE_MILE = 1609.344;

    //Onebox Constants
    public static final String ONEBOX_WHERE_LABEL = "ONEBOX_WHERE_LABEL";

    //Personal Search Constants
    public static final String DURATION_SEARCH_PERSONAL = "DURATION_SEARCH_PERSONAL";

    public static final String TIME_CONTEXT = "timeContext";
    public static final String PERSONALIZATION_CONTEXT = "personalization";
    public static final String GEO_RECOMMEND_BRAND = "geoRecommendBrands";
    public static final String LEAF_SEARCH_CATEGORY = "leafSearchCategory";
    public static final String LOCATION_CONTEXT = "location";
    public static final String PERSONALIZED_VERSION = "personalized";
    public static final String NOT_PERSONALIZED_VERSION = "not-personalized";

    // different versions of personalized algorithm
    public static final String ONLY_HOME_WORK = "onlyhomework";

    //Score Key
    public static final String FAVORITE_POI_SCORE = "fvs";
    /**
     * Score keys are short codes; they are matched by exact value, so two keys must never share a
     * code.
     */
    public static final String ACTION_POI_SCORE = "as";
    public static final String PERSONALIZATION_SCORE = "ps";
    public static final String SEMANTIC_SCORE = "ss";
    public static final String CONTEXT_SCORE = "cs";
    public static final String PERSONALIZED_CATEGORY_SCORE = "pcs";
    public static final String PERSONALIZED_BRAND_SCORE = "pbs";
    public static final String PERSONALIZED_POI_SCORE = "pps";
    public static final String CATEGORY_DIVERSITY_SCORE = "cds";
    public static final String BRAND_DIVERSITY_SCORE = "bds";
    public static final String RATING_POI_SCORE = "rs";
    public static final String HAND_CURATING_POI_SCORE = "hs";
    public static final String LOCAL_BOOST_SCORE = "lcs";
    public static final String TOTAL_SCORE = "ts";

    //Extra Info
    public static final String ABTEST_VERSION = "abtestVersion";

    //separator in scores
    public static final String SCORE_EQUAL = "=";
    /**
     * Same character as COUNTRYLIST_SEPARATOR, but the two are independent, so changing one leaves
     * the other unchanged.
     */
    public static final String SCORE_SPLITTER = ",";

    //search by shapes
    public static final String BOUNDING_BOX  = "bbox";

    //Field name for chain ID
    public static final String CHAIN_ID = "chain_id";
    /**
     * Camel-case key, unlike CHAIN_ID just above it, which uses snake case.
     */
    public static final String EXCLUDED_CATEGORY = "excludedCategories";
}
