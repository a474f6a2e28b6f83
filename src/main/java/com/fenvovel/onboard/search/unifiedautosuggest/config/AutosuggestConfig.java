/*
 * Reads the auto-suggest tuning values from the configuration returned by SearchConfig.getConf(),
 * with one static getter per key and nothing cached, so every call reads that configuration again.
 * Each getter pairs a key constant with a fallback, with a few exceptions. Most integer and double
 * getters fall back when the read value is not positive. The five keys beginning with "as-" fall
 * back when hasPath reports them absent. The three distance lists and three cross-street mark
 * lists fall back when the string is blank, and nine boolean or numeric getters return the read
 * value with no fallback at all. The getters need no call order.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import com.fenvovel.onboard.commons.config.SearchConfig;

import org.apache.commons.lang.StringUtils;

/**
 * define all the configuration of the auto suggest module
 * 
 * 
 */
public abstract class AutosuggestConfig
{

    private static final String STRICT_LANGAUGE = "strict.language";

    /**
     * Key for a comma-separated list of numbers parsed by getDistanceRange; for example "5, 10,40"
     * becomes {5.0, 10.0, 40.0}.
     */
    private static final String DISTANCE_RANGE = "distance.range.autosuggest";

    private static final String DENSE_DISTANCE_RANGE = "dense.distance.range.autosuggest";

    private static final String RECENT_SIZE = "recent.size.autosuggest";

    private static final String RECALL_SZIE = "recall.size.autosuggest";

    private static final String ADMIN_RECALL_SIZE = "admin.recall.size.autosuggest";

    private static final String CATEGORY_RECALL_SIZE = "category.recall.size.autosuggest";

    private static final String CHAIN_RECALL_SIZE = "chain.recall.size.autosuggest";

    private static final String CHAIN_POI_RECALL_SIZE = "chain.poi.recall.size.autosuggest";

    private static final String DOOR_RECALL_SIZE = "door.recall.size.autosuggest";

    private static final String STREET_RECALL_SIZE = "street.recall.size.autosuggest";

    private static final String CROSS_STREET_RECALL_SIZE = "cross.street.recall.size.autosuggest";

    private static final String EXACT_BRAND_RECALL_SIZE = "exact.brand.recall.size.autosuggest";

    private static final String CATEGORY_LABEL_SIZE = "category.label.size.autosuggest";

    private static final String CHAIN_LABEL_SIZE = "chain.label.size.autosuggest";

    private static final String SHOW_CATEGORY_THRESHOLD = "show.category.threshold.autosuggest";

    private static final String SHOW_CHAIN_THRESHOLD = "show.chain.threshold.autosuggest";

    private static final String CATEGORY_TOPN = "category.topn.autosuggest";

    private static final String CATEGORY_STREET_IN_KM = "category.street.distanceinkm.autosuggest";

    private static final String CHAIN_STREET_IN_KM = "chain.street.distanceinkm.autosuggest";

    private static final String SPECIAL_STREET_RECALL_SIZE = "special.street.recall.size.autosuggest";

    private static final String SHOW_SPECIAL_STREET_THREHOLD = "show.special.street.threshold.autosuggest";

    private static final String SPECIAL_STREET_DISTANCE_RANGE = "special.street.distance.range.autosuggest";

    private static final String EXACT_BRAND_SEARCH_RADIUS_IN_KM = "exact.brand.search.radius.autosuggest";

    private static final String MIN_TAGGED_QUERY_LENGTH = "min.tagged.query.length.autosuggest";
    
    private static final String ALL_FIELD_RECALL_SIZE = "all.field.recall.size.autosuggest";
    
    private static final String ALL_FIELD_MAX_RECALL = "all.field.max.recall.autosuggest";

    private static final String XSTREET_MARK = "xstreet.mark.autosuggest";
    
    private static final String XSTREET_MARK_CN = "xstreet.mark.cn.autosuggest";
    
    private static final String XSTREET_MARK_TW = "xstreet.mark.tw.autosuggest";
    
    private static final String MIN_CITY_QUERY_LENGTH = "min.city.query.length.autosuggest";
    
    private static final String MIN_STATE_QUERY_LENGTH = "min.state.query.length.autosuggest";
    
    private static final String MIN_CITY_COMBINATION_QUERY_LENGTH = "min.city.combination.query.length.autosuggest";
    
    private static final String MIN_AIRPORT_QUERY_LENGTH = "min.airport.query.length.autosuggest";
    
    private static final String MIN_LANDMARK_QUERY_LENGTH = "min.landmark.query.length.autosuggest";
    
    private static final String GLOBAL_CITY_TRIGGER_SIZE = "global.city.trigger.size.autosuggest";
    
    private static final String MAX_LIMIT_SIZE = "max.limit.size.autosuggest";
    
    private static final String TAG_QUERY_ENCODING = "tag.query.encoding.autosuggest";
    
    // EXACT MATCH
    private static final String EXACT_FARAWAY_SEARCH = "exact.far_away.execute";
    
    private static final String EXACT_FARAWAY_INPUT_THRESHOLD = "exact.far_away.minimum_char";
    
    private static final String EXACT_FARAWAY_RESULT_THRESHOLD = "exact.far_away.unique_num";
    
    // WORD PREFIX
    private static final String WORD_PREFIX_AUTOSUGGEST = "word.prefix.autosuggest";
    private static final String WORD_PREFIX_AUTOSUGGEST_MAX_SUGGEST_COEFFICIENT = "word.prefix.max.suggest.coefficient";
    
    private static final String POI_STEMMING = "poi.stemming";
    
    private static final String ADDR_PATH_SELECTOR = "addr.path.selector.autosuggest";
    
    private static final String STREET_POI_AUTOSUGGEST = "street.poi.autosuggest";
    
    private static final String LATEST_SUCCESS_COMMAND_CACHE = "latest.success.command.cache";
    
    private static final String KEY_MIN_QUERY_LENGTH = "as-min_query_length";

    /**
     * Delimiter for every list-valued setting here; because lists are split on it, a cross-street
     * mark can never contain a comma itself.
     */
    private static final String SEPARATOR = ",";

    /**
     * Fallback for getDistanceRange when the configured string is blank or holds only commas; the
     * same array instance is handed out on each such call.
     */
    private static final double[] DEFAULT_DISTANCE_RANGE = { 8, 32, 80 };

    private static final double[] DEFAULT_DENSE_DISTANCE_RANGE = { 1, 2, 5, 10, 20, 50 };

    private static final double[] DEFAULT_SPECIAL_STREET_DISTANCE_RANGE = { 10, 20, 50, 80 };

    /**
     * In source a doubled backslash gives one backslash, so "\\sat\\s" holds the characters
     * \sat\s, written in regular-expression form.
     */
    private static final String[] DEFAULT_XSTREET_MARK = { "&", "@", "/", "\\sat\\s", "\\sand\\s", "\\sat$", "\\sand$" };
    
    /**
     * Same entries as DEFAULT_XSTREET_MARK plus "-" and a lone \s; the TW list below has identical
     * entries.
     */
    private static final String[] DEFAULT_XSTREET_MARK_CN = { "&", "@", "/", "-", "\\sat\\s", "\\sand\\s", "\\sat$", "\\sand$", "\\s" };
    
    private static final String[] DEFAULT_XSTREET_MARK_TW = { "&", "@", "/", "-", "\\sat\\s", "\\sand\\s", "\\sat$", "\\sand$", "\\s" };
    
    /**
     * Each int and double default from here through DEFAULT_MAX_LIMIT_SIZE is used when its key
     * reads as zero or negative, since only positive values are accepted.
     */
    private static final int DEFAULT_RECENT_SIZE = 2;
    private static final int DEFAULT_RECALL_SIZE = 5;
    
    private static final int DEFAULT_ADMIN_RECALL_SIZE = 10;
    
    private static final int DEFAULT_CATEGORY_RECALL_SIZE = 5;
    private static final int DEFAULT_CHAIN_RECALL_SIZE = 10;
    private static final int DEFAULT_CHAIN_POI_RECALL_SIZE = 5;
    private static final int DEFAULT_DOOR_RECALL_SIZE = 5;
    private static final int DEFAULT_STREET_RECALL_SIZE = 5;
    private static final int DEFAULT_EXACT_BRAND_RECALL_SIZE = 10;
    private static final int DEFAULT_CROSS_STREET_RECALL_SIZE = 5;
    private static final int DEFAULT_CATEGORY_LABEL_SIZE = 3;
    private static final int DEFAULT_CHAIN_LABEL_SIZE = 3;
    private static final double DEFAULT_SHOW_CATEGORY_THRESHOLD = 0.75;
    private static final double DEFAULT_SHOW_CHAIN_THRESHOLD = 0.3;
    private static final double DEFAULT_SHOW_SPECIAL_STREET_THRESHOLD = 0.75;
    private static final int DEFAULT_CATEGORY_TOPN = 3;
    private static final double DEFAULT_CATEGORY_STREET_IN_KM = 20;
    private static final double DEFAULT_CHAIN_STREET_IN_KM = 20;
    private static final int DEFAULT_SPECIAL_STREET_RECALL_SIZE = 9;
    private static final double DEFAULT_EXACT_BRAND_SEARCH_RADIUS_IN_KM = 30;
    private static final int DEFAULT_MIN_TAGGED_QUERY_LENGTH = 3;
    
    private static final int DEFAULT_ALL_FIELD_RECALL_SIZE = 25;
    private static final int DEFAULT_ALL_FIELD_MAX_RECALL = 5;
    
    private static final int DEFAULT_MIN_CITY_QUERY_LENGTH = 3;
    private static final int DEFAULT_MIN_STATE_QUERY_LENGTH = 2;
    private static final int DEFAULT_MIN_CITY_COMBINATION_QUERY_LENGTH = 5;
    private static final int DEFAULT_MIN_AIRPORT_QUERY_LENGTH = 3;
    private static final int DEFAULT_MIN_LANDMARK_QUERY_LENGTH = 5;
    private static final int DEFAULT_GLOBAL_CITY_TRIGGER_SIZE = 5;
    private static final int DEFAULT_MAX_LIMIT_SIZE = 1;
    /**
     * Returned by getAddrPathSelector when the read value is false.
     */
    private static final boolean DEFAULT_ADDR_PATH_SELECTOR = false;
    /**
     * Keys prefixed "as-" are the only ones read behind a hasPath check, so they may be left out
     * of the configuration and yield their fallback.
     */
    private static final String KEY_NEARBY_TOP_AMIN_RADIUS = "as-ranking-nearby_top_admin_radius";
    private static final String KEY_BOOST_NEARBY_TOP_AMIN = "as-ranking-boost_nearby_top_admin";
    /**
     * Fallback radius of 100 * 1000 = 100000, used only when KEY_NEARBY_TOP_AMIN_RADIUS is absent.
     */
    private static final int NEARBY_TOP_AMIN_RADIUS = 100 * 1000;
    
    private static final String KEY_NEARBY_LANDMARK_AIRPORT_RADIUS = "as-ranking-nearby_landmark_airport";
    private static final String KEY_BOOST_NEARBYLANDMARK_AIRPORT = "as-ranking-boost_nearby_landmark_airport";
    private static final int NEARBY_LANDMARK_AIRPORT_RADIUS = 100 * 1000;


    /**
     * False when the key is absent; otherwise the configured boolean, read a second time after the
     * hasPath check.
     */
    public static boolean boostNearbyTopAdmin(){
        return SearchConfig.getConf().hasPath(KEY_BOOST_NEARBY_TOP_AMIN) 
        		? SearchConfig.getConf().getBoolean(KEY_BOOST_NEARBY_TOP_AMIN):false;
    }
    
    public static boolean boostNearbyLandmarkAirport(){
        return SearchConfig.getConf().hasPath(KEY_BOOST_NEARBYLANDMARK_AIRPORT) 
        		? SearchConfig.getConf().getBoolean(KEY_BOOST_NEARBYLANDMARK_AIRPORT):false;
    }

    /**
     * With the key missing this returns 100000; with it set to 5000 it returns 5000, and zero or
     * negative configured values are returned too, as only presence is tested.
     */
    public static int getNearbyTopAdminRadius()
    {
        return SearchConfig.getConf().hasPath(KEY_NEARBY_TOP_AMIN_RADIUS)
                        ? SearchConfig.getConf().getInt(KEY_NEARBY_TOP_AMIN_RADIUS) : NEARBY_TOP_AMIN_RADIUS;
    }
    
    public static int getNearbyLandmarkAirportRadius()
    {
        return SearchConfig.getConf().hasPath(KEY_NEARBY_LANDMARK_AIRPORT_RADIUS)
                        ? SearchConfig.getConf().getInt(KEY_NEARBY_LANDMARK_AIRPORT_RADIUS) : NEARBY_LANDMARK_AIRPORT_RADIUS;
    }
    /**
     * No hasPath guard or default: the key must be readable as a boolean, and an absent key gets
     * whatever getBoolean does.
     */
    public static boolean isStrictLanguage()
    {
        return SearchConfig.getConf().getBoolean(STRICT_LANGAUGE);
    }

    /**
     * Parses the list into doubles in configured order. StringUtils.split drops empty tokens, so
     * "8,,32" gives {8, 32}, and a non-blank value of only commas such as "," splits to nothing
     * and reaches the default. Double.parseDouble ignores surrounding spaces but throws
     * NumberFormatException on a token like "8km". The default is the shared static array, so
     * writing into a returned default changes what later calls return.
     */
    public static double[] getDistanceRange()
    {
        String distanceConf = SearchConfig.getConf().getString(DISTANCE_RANGE);

        if (StringUtils.isNotBlank(distanceConf))
        {
            String[] distanceStrs = StringUtils.split(distanceConf, SEPARATOR);
            if (distanceStrs.length > 0)
            {
                double[] distance = new double[distanceStrs.length];
                for (int i = 0; i < distanceStrs.length; i++)
                {
                    distance[i] = Double.parseDouble(distanceStrs[i]);
                }

                return distance;
            }
        }

        return DEFAULT_DISTANCE_RANGE;
    }
    
    /**
     * Same parsing and fallback rules as getDistanceRange, applied to the dense key with {1, 2, 5,
     * 10, 20, 50} as the fallback.
     */
    public static double[] getDenseDistanceRange()
    {
        String distanceConf = SearchConfig.getConf().getString(DENSE_DISTANCE_RANGE);

        if (StringUtils.isNotBlank(distanceConf))
        {
            String[] distanceStrs = StringUtils.split(distanceConf, SEPARATOR);
            if (distanceStrs.length > 0)
            {
                double[] distance = new double[distanceStrs.length];
                for (int i = 0; i < distanceStrs.length; i++)
                {
                    distance[i] = Double.parseDouble(distanceStrs[i]);
                }

                return distance;
            }
        }

        return DEFAULT_DENSE_DISTANCE_RANGE;
    }
    
    /**
     * Same parsing and fallback rules as getDistanceRange, applied to the special-street key.
     */
    public static double[] getSpecialStreetDistanceRange()
    {
        String distanceConf = SearchConfig.getConf().getString(SPECIAL_STREET_DISTANCE_RANGE);

        if (StringUtils.isNotBlank(distanceConf))
        {
            String[] distanceStrs = StringUtils.split(distanceConf, SEPARATOR);
            if (distanceStrs.length > 0)
            {
                double[] distance = new double[distanceStrs.length];
                for (int i = 0; i < distanceStrs.length; i++)
                {
                    distance[i] = Double.parseDouble(distanceStrs[i]);
                }

                return distance;
            }
        }

        return DEFAULT_SPECIAL_STREET_DISTANCE_RANGE;
    }

    /**
     * Splits on commas with empty tokens dropped and no trimming, so " &" keeps its space. There
     * is no length check, so a value of only commas returns an empty array rather than the
     * default.
     */
    public static String[] getXStreetMark()
    {
        String marks = SearchConfig.getConf().getString(XSTREET_MARK);
        if(StringUtils.isNotBlank(marks))
        {
            return StringUtils.split(marks, SEPARATOR);
        }
        
        return DEFAULT_XSTREET_MARK;
    }
    
    /**
     * Same splitting rules as getXStreetMark, on the CN key.
     */
    public static String[] getXStreetMarkCN()
    {
        String marks = SearchConfig.getConf().getString(XSTREET_MARK_CN);
        if(StringUtils.isNotBlank(marks))
        {
            return StringUtils.split(marks, SEPARATOR);
        }
        
        return DEFAULT_XSTREET_MARK_CN;
    }
    
    /**
     * Same splitting rules as getXStreetMark, on the TW key.
     */
    public static String[] getXStreetMarkTW()
    {
        String marks = SearchConfig.getConf().getString(XSTREET_MARK_TW);
        if(StringUtils.isNotBlank(marks))
        {
            return StringUtils.split(marks, SEPARATOR);
        }
        
        return DEFAULT_XSTREET_MARK_TW;
    }
    
    /**
     * Zero is both the fallback and an accepted configured value, and negative values are returned
     * unchanged.
     */
    public static int getMinQueryLength()
    {
        return SearchConfig.getConf().hasPath(KEY_MIN_QUERY_LENGTH)
                        ? SearchConfig.getConf().getInt(KEY_MIN_QUERY_LENGTH) : 0;
    }

    /**
     * Only positive values are kept: a configured 0 or -3 yields the default 2, while 4 yields 4.
     * The key is read twice, once for the test and once for the result.
     */
    public static int getRecentSuggestSize()
    {
        return SearchConfig.getConf().getInt(RECENT_SIZE) > 0 ? SearchConfig.getConf().getInt(RECENT_SIZE)
                        : DEFAULT_RECENT_SIZE;
    }
    
    /**
     * Same positive-only rule; a configured 0 gives 5.
     */
    public static int getRecallSize()
    {
        return SearchConfig.getConf().getInt(RECALL_SZIE) > 0 ? SearchConfig.getConf().getInt(RECALL_SZIE)
                        : DEFAULT_RECALL_SIZE;
    }

    /**
     * Positive-only rule as above; a configured -1 gives 10.
     */
    public static int getAdminRecallSize()
    {
        return SearchConfig.getConf().getInt(ADMIN_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(ADMIN_RECALL_SIZE)
                        : DEFAULT_ADMIN_RECALL_SIZE;
    }

    public static int getCategoryRecallSize()
    {
        return SearchConfig.getConf().getInt(CATEGORY_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                        CATEGORY_RECALL_SIZE) : DEFAULT_CATEGORY_RECALL_SIZE;
    }

    public static int getChainRecallSize()
    {
        return SearchConfig.getConf().getInt(CHAIN_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                        CHAIN_RECALL_SIZE) : DEFAULT_CHAIN_RECALL_SIZE;
    }

    public static int getChainPoiRecallSize()
    {
        return SearchConfig.getConf().getInt(CHAIN_POI_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                        CHAIN_POI_RECALL_SIZE) : DEFAULT_CHAIN_POI_RECALL_SIZE;
    }

    public static int getDoorRecallSize()
    {
        return SearchConfig.getConf().getInt(DOOR_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(DOOR_RECALL_SIZE)
                        : DEFAULT_DOOR_RECALL_SIZE;
    }
    
    /**
     * Positive-only rule; a configured 0 gives 5.
     */
    public static int getStreetRecallSize(){
        return SearchConfig.getConf().getInt(STREET_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                 STREET_RECALL_SIZE) : DEFAULT_STREET_RECALL_SIZE;
    }
    
    public static int getCrossStreetRecallSize(){
        return SearchConfig.getConf().getInt(CROSS_STREET_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                 CROSS_STREET_RECALL_SIZE) : DEFAULT_CROSS_STREET_RECALL_SIZE;
    }

    public static int getExactBrandRecallSize()
    {
        return SearchConfig.getConf().getInt(EXACT_BRAND_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                        EXACT_BRAND_RECALL_SIZE) : DEFAULT_EXACT_BRAND_RECALL_SIZE;
    }
    
    /**
     * All-field recall size and the all-field max recall below are separate positive-only
     * settings, defaulting to 25 and 5; no relation between the two is enforced here.
     */
    public static int getAllFieldRecallSize()
    {
        return SearchConfig.getConf().getInt(ALL_FIELD_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                        ALL_FIELD_RECALL_SIZE) : DEFAULT_ALL_FIELD_RECALL_SIZE;
    }
    
    public static int getAllFieldMaxRecall()
    {
        return SearchConfig.getConf().getInt(ALL_FIELD_MAX_RECALL) > 0 ? SearchConfig.getConf().getInt(
                        ALL_FIELD_MAX_RECALL) : DEFAULT_ALL_FIELD_MAX_RECALL;
    }

    public static int getCategoryLabelSize()
    {
        return SearchConfig.getConf().getInt(CATEGORY_LABEL_SIZE) > 0 ? SearchConfig.getConf().getInt(
                        CATEGORY_LABEL_SIZE) : DEFAULT_CATEGORY_LABEL_SIZE;
    }

    public static int getChainLabelSize()
    {
        return SearchConfig.getConf().getInt(CHAIN_LABEL_SIZE) > 0 ? SearchConfig.getConf().getInt(CHAIN_LABEL_SIZE)
                        : DEFAULT_CHAIN_LABEL_SIZE;
    }

    /**
     * Doubles follow the same rule: 0.0 or -0.2 gives 0.75, while 0.9 or even 1.5 is returned
     * unchanged, since only the lower bound is tested.
     */
    public static double getShowCategoryThreshold()
    {
        return SearchConfig.getConf().getDouble(SHOW_CATEGORY_THRESHOLD) > 0 ? SearchConfig.getConf().getDouble(
                        SHOW_CATEGORY_THRESHOLD) : DEFAULT_SHOW_CATEGORY_THRESHOLD;
    }

    public static double getShowChainThreshold()
    {
        return SearchConfig.getConf().getDouble(SHOW_CHAIN_THRESHOLD) > 0 ? SearchConfig.getConf().getDouble(
                        SHOW_CHAIN_THRESHOLD) : DEFAULT_SHOW_CHAIN_THRESHOLD;
    }
    
    public static double getShowSpecialStreetThreshold()
    {
        // Positive-only rule; 0 gives 0.75.
        return SearchConfig.getConf().getDouble(SHOW_SPECIAL_STREET_THREHOLD) > 0 ? SearchConfig.getConf().getDouble(
                        SHOW_SPECIAL_STREET_THREHOLD) : DEFAULT_SHOW_SPECIAL_STREET_THRESHOLD;
    }

    /**
     * return to its config file to define the top N parameter
     * 
     * @return
     */
    public static int getCategoryTopN()
    {
        // A configured 0 or negative value gives 3.
        return SearchConfig.getConf().getInt(CATEGORY_TOPN) > 0 ? SearchConfig.getConf().getInt(CATEGORY_TOPN)
                        : DEFAULT_CATEGORY_TOPN;
    }
    
    /**
     * in km
     * @return
     */
    public static double getCategoryStreetInKm()
    {
        // Fractional values such as 0.5 pass the positive test and are returned; 0 falls back to
        // 20.
        return SearchConfig.getConf().getDouble(CATEGORY_STREET_IN_KM) > 0 ? SearchConfig.getConf().getDouble(CATEGORY_STREET_IN_KM)
                        : DEFAULT_CATEGORY_STREET_IN_KM;
    }
    
    public static double getChainStreetInKm()
    {
        // Same rule as the category value; 0 gives 20.
        return SearchConfig.getConf().getDouble(CHAIN_STREET_IN_KM) > 0 ? SearchConfig.getConf().getDouble(CHAIN_STREET_IN_KM)
                        : DEFAULT_CHAIN_STREET_IN_KM;
    }
    
    public static int getSpecialStreetRecallSize(){
        return SearchConfig.getConf().getInt(SPECIAL_STREET_RECALL_SIZE) > 0 ? SearchConfig.getConf().getInt(SPECIAL_STREET_RECALL_SIZE)
                : DEFAULT_SPECIAL_STREET_RECALL_SIZE;
    }
    
    public static double getExactBrandSearchRadiusInKm(){
        // Positive-only rule; 0 gives 30.
        return SearchConfig.getConf().getDouble(EXACT_BRAND_SEARCH_RADIUS_IN_KM) > 0 ? SearchConfig.getConf().getDouble(EXACT_BRAND_SEARCH_RADIUS_IN_KM)
                : DEFAULT_EXACT_BRAND_SEARCH_RADIUS_IN_KM;
    }
    
    public static int getMinTaggedQueryLength(){
        return SearchConfig.getConf().getInt(MIN_TAGGED_QUERY_LENGTH) > 0 ? SearchConfig.getConf().getInt(MIN_TAGGED_QUERY_LENGTH)
                : DEFAULT_MIN_TAGGED_QUERY_LENGTH;
    }
    
    /**
     * Because zero is rejected, a minimum length of 0 cannot be configured through this key; the
     * smallest value that takes effect is 1.
     */
    public static int getMinCityQueryLength(){
        return SearchConfig.getConf().getInt(MIN_CITY_QUERY_LENGTH) > 0 ? SearchConfig.getConf().getInt(MIN_CITY_QUERY_LENGTH)
                : DEFAULT_MIN_CITY_QUERY_LENGTH;
    }
    
    public static int getMinStateQueryLength(){
        return SearchConfig.getConf().getInt(MIN_STATE_QUERY_LENGTH) > 0 ? SearchConfig.getConf().getInt(MIN_STATE_QUERY_LENGTH)
                : DEFAULT_MIN_STATE_QUERY_LENGTH;
    }
    
    /**
     * Positive-only rule; 0 gives 5.
     */
    public static int getMinCityCombQueryLength(){
        return SearchConfig.getConf().getInt(MIN_CITY_COMBINATION_QUERY_LENGTH) > 0 ? SearchConfig.getConf().getInt(MIN_CITY_COMBINATION_QUERY_LENGTH)
                : DEFAULT_MIN_CITY_COMBINATION_QUERY_LENGTH;
    }
    
    public static int getMinAirportQueryLength(){
        return SearchConfig.getConf().getInt(MIN_AIRPORT_QUERY_LENGTH) > 0 ? SearchConfig.getConf().getInt(MIN_AIRPORT_QUERY_LENGTH)
                : DEFAULT_MIN_AIRPORT_QUERY_LENGTH;
    }
    
    public static int getMinLandmarkQueryLength(){
        return SearchConfig.getConf().getInt(MIN_LANDMARK_QUERY_LENGTH) > 0 ? SearchConfig.getConf().getInt(MIN_LANDMARK_QUERY_LENGTH)
                : DEFAULT_MIN_LANDMARK_QUERY_LENGTH;
    }
    
    public static int getGlobalCityTriggerSize(){
        return SearchConfig.getConf().getInt(GLOBAL_CITY_TRIGGER_SIZE) > 0 ? SearchConfig.getConf().getInt(GLOBAL_CITY_TRIGGER_SIZE)
                : DEFAULT_GLOBAL_CITY_TRIGGER_SIZE;
    }
    
    /**
     * Positive-only rule; 0 or a negative value gives 1.
     */
    public static int getMaxLimitSize(){
        return SearchConfig.getConf().getInt(MAX_LIMIT_SIZE) > 0 ? SearchConfig.getConf().getInt(MAX_LIMIT_SIZE)
                : DEFAULT_MAX_LIMIT_SIZE;
    }
    
    /**
     * Returned as read, with no hasPath check or default.
     */
    public static boolean getTagQueryEncoding() {
        return SearchConfig.getConf().getBoolean(TAG_QUERY_ENCODING);
    }
    
    public static boolean enableExactFarawaySearch(){
        return SearchConfig.getConf().getBoolean(EXACT_FARAWAY_SEARCH);
    }
    
    /**
     * Returned as read: unlike the result threshold below, zero and negative values are not
     * replaced.
     */
    public static int getExactFarawayInputThreshold(){
        return SearchConfig.getConf().getInt(EXACT_FARAWAY_INPUT_THRESHOLD);
    }
    
    /**
     * The key is read once into size. A non-positive value means no limit: 0 returns
     * Integer.MAX_VALUE (2147483647), so a test of the form count > threshold cannot pass for any
     * int count.
     */
    public static int getExactFarawayResultThreshold(){
        int size = SearchConfig.getConf().getInt(EXACT_FARAWAY_RESULT_THRESHOLD);
        return size > 0 ? size : Integer.MAX_VALUE;
    }
    
    public static boolean enableWordPrefixAutosuggest(){
        return SearchConfig.getConf().getBoolean(WORD_PREFIX_AUTOSUGGEST);
    }
    
    /**
     * Returned as read, with no range check; a zero or negative coefficient reaches callers
     * unchanged.
     */
    public static double getWordPrefixAutosuggestMaxSuggestCoefficient(){
        return SearchConfig.getConf().getDouble(WORD_PREFIX_AUTOSUGGEST_MAX_SUGGEST_COEFFICIENT);
    }
    
    public static boolean getPoiStemming(){
        return SearchConfig.getConf().getBoolean(POI_STEMMING);
    }
    
    /**
     * A true value is returned as read, and a false one returns DEFAULT_ADDR_PATH_SELECTOR, which
     * is also false, so the result matches the configured boolean.
     */
    public static boolean getAddrPathSelector(){
      return SearchConfig.getConf().getBoolean(ADDR_PATH_SELECTOR)
              ? SearchConfig.getConf().getBoolean(ADDR_PATH_SELECTOR) : DEFAULT_ADDR_PATH_SELECTOR;
    }
    
    public static boolean enableStreetPOIAutosuggest(){
        return SearchConfig.getConf().getBoolean(STREET_POI_AUTOSUGGEST);
    }
    
    /**
     * Plain switch like the others above, with no default.
     */
    public static boolean enableLatestSuccessCommandCache(){
        return SearchConfig.getConf().getBoolean(LATEST_SUCCESS_COMMAND_CACHE);
    }
}
