/*
 * Holds shared constant values for the ranking commands as public static fields on a class with no
 * methods. Many are string keys naming timing or count measurements; others are request and
 * personalization keys, numeric limits for two ranking stages, model ids, and short score codes
 * with the separators used alongside them.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

public class CoseConstants {

	public static final String CLIENT_NAME = "Cose";
	public static final String CLIENT_VERSION = "5.8";
	/**
	 * A comma, the same character as SCORE_SPLITTER further down.
	 */
	public static final String COUNTRYLIST_SEPARATOR = ",";
	public static final int DEFAULT_SEARCH_CATEGORY = 50000;

	/*
	 * Duration for search
	 */
	public static final String NUMBER_OF_DOCUMENTS = "NUMBER_OF_DOCUMENTS";
	/**
	 * Each key from here through COUNT_SEARCH_DOCUMENTS has a value identical to its field name,
	 * so storing and reading must go through the same constant rather than a retyped literal.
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

	// rating
	public static final String DURATION_RATING = "DURATION_RATING";
	public static final String DURATION_REVIEW = "DURATION_REVIEW";

	// User Previous ratings
	public static final String DURATION_USER_PREVIOUS_RATING = "USER_PREVIOUSE_RATIGN";

	public static final String DURATION_SPONSORED_ADS = "DURATION_SPONSORED_ADS";
	public static final String DURATION_ORGANIC_ADS = "DURATION_ORGANIC_ADS";

	public static final String DURATION_OPEN_TABLE = "DURATION_OPEN_TABLE";
	public static final String DURATION_AUTO_CORRECTION = "DURATION_AUTO_CORRECTION";

	public static final String DURATION_PARALLEL_DECORATORS = "DURATION_PARALLEL_DECORATORS";
	public static final String DURATION_MULTI_FIELD = "DURATION_MULTI_FIELD";

	public static final String COUNT_MULTI_FIELD_LUCENE_DOCUMENTS = "COUNT_MULTI_FIELD_LUCENE_DOCUMENTS";

	/*
	 * Property marking that the documents at the end of the list need to be
	 * sorted.
	 */
	public static final String SORT_DOCS_AT_THE_END_PROPERTY = "SORT_DOCS_AT_THE_END_PROPERTY";

	/*
	 * A Query object from AutoComplete is tagged using this property
	 */
	public static final String AUTOCOMPLETE_TAGGED_PROPERTY = "AutoCompleteTaggedQuery";

	/*
	 * A MultiFieldQuery object from Multifield builder can be tagged with this
	 * property. This indicates Cose that this is a partially closed search
	 * query.
	 */
	public static final String KEY_IS_PARTIALLY_CLOSE_MULTIFIELD = "KEY_IS_PARTIALLY_CLOSE_MULTIFIELD";
	/*
	 * MLModelRanker
	 */

	public static final String MLMODEL_RANKER = "MLModelRanker";
	public static final String REQUEST_DATA = "REQUEST_DATA";
	public static final String DISABLE_FUZZY_SEARCH = "DISABLE_FUZZY_SEARCH";
	public static final String EXPLAIN = "EXPLAIN";

	/**
	 * Unlike the keys above, these values are camelCase or lowercase and do not match their field
	 * names; for example, REQUEST_TIME is "requestTime".
	 */
	public static final String REQUEST_TIME = "requestTime";
	public static final String LOGIN = "login";
	/**
	 * The unknown login is held as the string "-1" rather than a number, so it must be compared
	 * with equals.
	 */
	public static final String UNKNOWN_LOGIN = "-1";
	public static final String LOCALE = "locale";
	/*
	 * Ranking related attributes
	 */
	public static final int NO_OF_STAGES_RANKING = 2;

	public static final int STAGE_1_MODEL_ID = 42;
	public static final int STAGE_2_MODEL_ID = 43;

	/**
	 * The stage-one limit, 1000, is five times the final limit of 200.
	 */
	public static final int MAX_AVAILABLE_NUMBER_STAGE_1 = 1000;
	public static final int MAX_AVAILABLE_NUMBER_FINAL = 200;

	public static final int STAGE_1 = 1;
	public static final int STAGE_2 = 2;

	public static final String QUERY_CATEGORY_IDS = "query_category_ids";
    
	/**
	 * This is the exact length of an international mile in meters; 5 miles is 5 × 1609.344 =
	 * 8046.72 meters, and dividing a distance in meters by it gives miles.
	 */
	public static final double METERS_IN_ONE_MILE = 1609.344;

	/*
	 * OneBox related
	 */
	public static final String ONEBOX_WHERE_LABEL = "ONEBOX_WHERE_LABEL";

	public static final String DURATION_SEARCH_PERSONAL = "DURATION_SEARCH_PERSONAL";

	public static final String TIME_CONTEXT = "timeContext";
	public static final String PERSONALIZATION_CONTEXT = "personalization";
	public static final String GEO_RECOMMEND_BRAND = "geoRecommendBrands";
	public static final String LEAF_SEARCH_CATEGORY = "leafSearchCategory";
	public static final String LOCATION_CONTEXT = "location";
	/**
	 * The two labels differ only by the "not-" prefix, so a contains check for "personalized"
	 * matches both; compare whole strings.
	 */
	public static final String PERSONALIZED_VERSION = "personalized";
	public static final String NOT_PERSONALIZED_VERSION = "not-personalized";
	
	//score
	public static final String FAVORITE_POI_SCORE = "fvs";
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
	public static final String TOTAL_SCORE = "ts";
	/**
	 * Holds twelve of the thirteen codes above, leaving out TOTAL_SCORE, in its own order starting
	 * with CONTEXT_SCORE, so code walking it sees that order.
	 */
	public static String[] SCORE_KEYS = new String[]{
		CONTEXT_SCORE, PERSONALIZATION_SCORE, SEMANTIC_SCORE, PERSONALIZED_POI_SCORE, PERSONALIZED_CATEGORY_SCORE, 
		PERSONALIZED_BRAND_SCORE, CATEGORY_DIVERSITY_SCORE, BRAND_DIVERSITY_SCORE, FAVORITE_POI_SCORE, ACTION_POI_SCORE,
		RATING_POI_SCORE, HAND_CURATING_POI_SCORE
	};
	
	public static final String ABTEST_VERSION = "abtestVersion";
	/**
	 * Single-character separators kept next to the score codes; the splitter is the same comma as
	 * COUNTRYLIST_SEPARATOR.
	 */
	public static final String SCORE_EQUAL = "=";
	public static final String SCORE_SPLITTER = ",";

}
