/*
 * Reads word-suggestion settings from the shared search configuration, so callers get typed values
 * instead of raw keys. Most getters check hasPath first and return a fixed default when the key is
 * absent: false, 0, 30, 1024, 2000, the largest int, an empty string or null. Three settings are
 * delimited strings that are parsed on first use into static collections. Their synchronized
 * getters load a collection only while it is empty, so a setting that parses to nothing is read
 * and parsed again on every call. Every key except the dropping-rate suffix starts with the "ws-"
 * prefix.
 */
package com.fenvovel.onboard.search.wordsuggestion.config;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchpattern.SearchPattern;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.split;
import static org.apache.commons.lang.StringUtils.trim;

public final class WordSuggestionConfig {

    /**
     * Fallback for the POI, street and admin radius getters when their keys are not configured.
     */
    private static final int DEFAULT_RADIUS = 30;
    /**
     * Returned by getMaxRetrievedEntityCount both when a max-retrieved key is missing and when it
     * is set to zero or a negative number.
     */
    private static final int DEFAULT_RETRIEVED_ENTITY_COUNT = 1024;
    private static final int DEFAULT_MULTIPLE_BOX_AUTO_TIMEOUT = 2000;

    /**
     * Joins the ranking key, the lowercased group name and the dropping-rate suffix when
     * ranking-group keys are built.
     */
    private static final String SEPERATOR = "-";

    private static final String WS_PREFIX = "ws-";

    private static final String KEY_PREDICT_COUNTRY_FOR_ENTITY_INSIDE_COUNTRY = WS_PREFIX
            + "predict_country_name_for_entity_inside_country";

    private static final String KEY_MULTIPLE_BOX_AUTO_SUGGESTION_TIMEOUT = WS_PREFIX
            + "multiple_box_auto_suggestion_timeout";

    private static final String KEY_ONBOARD_SEARCH_PATTERNS_FROM_AUTO = WS_PREFIX
            + "onboard_search_pattern_from_auto";

    private static final String KEY_RANKING = WS_PREFIX + "ranking";
    /**
     * Has no "ws-" prefix because it is only ever appended to a group key that already carries
     * one, as in "ws-ranking-<group>-dropping_rate".
     */
    private static final String KEY_DROPPING_RATE = "dropping_rate";

    private static final String KEY_BLACKLIST = WS_PREFIX + "blacklist";

    private static final String KEY_PREFER_CAPITAL = WS_PREFIX + "prefer_capital";
    private static final String KEY_PREFER_METROPOLIS = WS_PREFIX + "prefer_metropolis";

    private static final String KEY_SKIP_ADMIN_PREDICTION_IF_HAS_ENOUGH_WORDS = WS_PREFIX
            + "skip_admin_prediction_if_has_enough_words";
    private static final String KEY_SKIP_PLACE_PREDICTION_IF_HAS_ENOUGH_WORDS = WS_PREFIX
            + "skip_place_prediction_if_has_enough_words";
    private static final String KEY_SKIP_STREET_PREDICTION_IF_HAS_ENOUGH_WORDS = WS_PREFIX
            + "skip_street_prediction_if_has_enough_words";
    private static final String KEY_SKIP_PREDICTION_FROM_AUTO_IF_HAS_ENOUGH_WORDS = WS_PREFIX
            + "skip_prediction_from_auto_if_has_enough_words";
    /**
     * The key text must match the configuration entry character for character, so renaming the
     * string stops existing settings from being found.
     */
    private static final String KEY_SKIP_GLOBAL_AMDIN_PREDICTION_FOR_FIRST_CHAR = WS_PREFIX
            + "skip_global_amdin_prediction_for_first_char";
    private static final String KEY_SKIP_PLACE_PREDICTION_FOR_FIRST_CHAR = WS_PREFIX
            + "skip_place_prediction_for_first_char";
    private static final String KEY_MIN_TOKEN_COUNT_FOR_AUTO_PREDICTION_ONLY = WS_PREFIX
            + "min_token_count_for_auto_prediction_only";
    private static final String KEY_BIG_TO_SMALL_SUPPORT = WS_PREFIX + "big_to_small_support";

    private static final String KEY_PERSONALIZATION_FARAWAY_ENTITY_RADIUS = WS_PREFIX
            + "personalization_faraway_entity";

    private static final String KEY_PERSONALIZATION_PATTERN = WS_PREFIX + "personalization_pattern";

    private static final String KEY_POI_RADIUS = WS_PREFIX + "poi_radius";
    private static final String KEY_STREET_RADIUS = WS_PREFIX + "street_radius";
    private static final String KEY_ADMIN_RADIUS = WS_PREFIX + "admin_radius";

    private static final String KEY_MAX_RETRIEVED_STREET = WS_PREFIX + "max_retrieved_street";
    private static final String KEY_MAX_RETRIEVED_POI = WS_PREFIX + "max_retrieved_poi";
    private static final String KEY_MAX_RETRIEVED_ADMIN = WS_PREFIX + "max_retrieved_admin";
    private static final String KEY_MIN_CHARS_TO_QUERY_NON_PREFERRED = WS_PREFIX
            + "min_chars_to_query_non_preferred_entity";

    private static final String KEY_STREET_RANKING_NAME_SCORE = WS_PREFIX + "street_ranking_name_score";
    private static final String KEY_STREET_RANKING_PREFERRED_SCORE = WS_PREFIX
            + "street_ranking_preferred_score";
    private static final String KEY_STREET_RANKING_NONPREFERRED_SCORE = WS_PREFIX
            + "street_ranking_nonpreferred_score";

    private static final String KEY_STREET_RANKING_TIER0_GEOHASH_SCORE = WS_PREFIX
            + "street_ranking_tier0_geohash_score";
    private static final String KEY_STREET_RANKING_TIER1_GEOHASH_SCORE = WS_PREFIX
            + "street_ranking_tier1_geohash_score";
    private static final String KEY_STREET_RANKING_TIER2_GEOHASH_SCORE = WS_PREFIX
            + "street_ranking_tier2_geohash_score";
    private static final String KEY_STREET_RANKING_TIER3_GEOHASH_SCORE = WS_PREFIX
            + "street_ranking_tier3_geohash_score";

    private static final String KEY_POI_RANKING_NAME_SCORE = WS_PREFIX + "poi_ranking_name_score";
    private static final String KEY_POI_RANKING_TOP_BRAND_SCORE = WS_PREFIX
            + "poi_ranking_top_brand_score";
    private static final String KEY_POI_RANKING_CATEGORYNAME_SCORE = WS_PREFIX
            + "poi_ranking_categoryname_score";
    private static final String KEY_POI_RANKING_PREFERRED_SCORE = WS_PREFIX
            + "poi_ranking_preferred_score";
    private static final String KEY_POI_RANKING_NONPREFERRED_SCORE = WS_PREFIX
            + "poi_ranking_nonpreferred_score";

    private static final String KEY_POI_RANKING_TIER0_GEOHASH_SCORE = WS_PREFIX
            + "poi_ranking_tier0_geohash_score";
    private static final String KEY_POI_RANKING_TIER1_GEOHASH_SCORE = WS_PREFIX
            + "poi_ranking_tier1_geohash_score";
    private static final String KEY_POI_RANKING_TIER2_GEOHASH_SCORE = WS_PREFIX
            + "poi_ranking_tier2_geohash_score";
    private static final String KEY_POI_RANKING_TIER3_GEOHASH_SCORE = WS_PREFIX
            + "poi_ranking_tier3_geohash_score";

    private static final String KEY_PHRASE_PREDICTION = WS_PREFIX + "phrase_prediction";
    private static final String KEY_PHRASE_PREDICTION_MIN_ENTITY_COUNT = WS_PREFIX
            + "phrase_prediction_min_entity_count";
    private static final String KEY_PHRASE_PREDICTION_MIN_WORD_COUNT = WS_PREFIX
            + "phrase_prediction_min_word_count";
    private static final String KEY_PHRASE_PREDICTION_MIN_NAME_COUNT = WS_PREFIX
            + "phrase_prediction_min_name_count";

    /**
     * Cache filled by loadSearchPatterns on the first call that finds it empty;
     * getOnboardSearchPatternsFromAuto returns this same list instance.
     */
    private static List<SearchPattern> patternsFromAuto = new ArrayList<>();

    /**
     * Maps each known tag to its parsed prediction patterns; a tag is stored only when at least
     * one pattern parsed.
     */
    private static Map<Tag, List<PredictionPattern>> personalizationPatternMap = new HashMap<>();

    /**
     * Maps each known tag to the radius parsed for it; tags absent here make the getter return the
     * largest int.
     */
    private static Map<Tag, Integer> personalizationFarawayEntityRadiusMap = new HashMap<>();

    /**
     * Expects a comma-separated list of tag strings. Each token is trimmed and passed to
     * SearchPattern.fromTagString, and null results are dropped. Only
     * getOnboardSearchPatternsFromAuto calls this, inside its synchronized block, so the shared
     * list is not filled concurrently.
     */
    private static void loadSearchPatterns()
    {
        String s = SearchConfig.getConf().getString(KEY_ONBOARD_SEARCH_PATTERNS_FROM_AUTO);
        // The commons-lang isEmpty is true for both null and "", so an unset or blank value leaves
        // the list empty.
        if (isEmpty(s)) return;
        // The commons-lang split drops empty tokens, so "A,,B" yields two entries and not three.
        String[] tags = split(s, ",");
        for (String tagString : tags)
        {
            SearchPattern pattern = SearchPattern.fromTagString(trim(tagString));
            if (null != pattern)
            {
                patternsFromAuto.add(pattern);
            }
        }
    }

    /**
     * Expects entries separated by ";", each written as TAG=p1,p2. For example "T1 = p1, p2 ;
     * T2=p3" gives T1 -> [p1, p2] and T2 -> [p3], provided both tags and all patterns parse. If
     * the same tag appears twice, put keeps the later entry.
     */
    private static void loadPersonalizationPatterns()
    {
        String str = SearchConfig.getConf().getString(KEY_PERSONALIZATION_PATTERN);
        if (isEmpty(str)) return;

        String[] map = split(str, ";");
        for (String maptxt : map)
        {
            maptxt = trim(maptxt);
            // Tokens made only of whitespace become empty after trimming and are skipped.
            if (maptxt.isEmpty() == true)
                continue;
            String[] vt = split(maptxt, "=");
            // An entry with no "=" gives one piece, and one with two "=" gives three, so both are
            // ignored. Because split drops empty tokens, "=p1" also gives one piece and is
            // skipped.
            if (vt.length == 2)
            {
                String k = vt[0].trim();
                String patterns = vt[1].trim();
                Tag tag = Tag.fromString(k);
                // Tags that do not parse, or that parse to UNKNOWN, are skipped along with all
                // their patterns.
                if (null != tag && !tag.equals(Tag.UNKNOWN))
                {
                    List<PredictionPattern> l = new ArrayList<>();
                    String[] pps = split(patterns, ",");
                    for (String pp : pps)
                    {
                        pp = pp.trim();
                        // Stray commas such as "p1,,p2" or a trailing comma do not create empty
                        // patterns.
                        if (pp.isEmpty() == true)
                            continue;
                        PredictionPattern pat = PredictionPattern.fromString(pp);
                        if (pat != null)
                        {
                            l.add(pat);
                        }
                    }
                    // Storing only non-empty lists keeps the map empty when nothing parses. The
                    // getter then reloads on each call instead of caching an empty result.
                    if (l.isEmpty() == false)
                    {
                        personalizationPatternMap.put(tag, l);
                    }
                }
            }
        }
    }

    /**
     * Same TAG=value layout as the pattern setting, except that entries are separated by "," and
     * the value is one integer. For example "T1=50, T2=abc" stores T1 -> 50 and drops T2. A
     * repeated tag keeps its last valid value.
     */
    private static void loadPersonalizationEntityRadius()
    {
        String str = SearchConfig.getConf()
                .getString(KEY_PERSONALIZATION_FARAWAY_ENTITY_RADIUS);
        if (isEmpty(str)) return;
        String[] map = split(str, ",");
        for (String maptxt : map)
        {
            maptxt = trim(maptxt);
            if (maptxt.isEmpty() == true)
                continue;
            String[] vt = split(maptxt, "=");
            // Entries that do not split into exactly one key and one value are ignored, as in the
            // pattern parser.
            if (vt.length == 2)
            {
                String k = vt[0].trim();
                String v = vt[1].trim();
                Tag tag = Tag.fromString(k);
                if (null != tag && !tag.equals(Tag.UNKNOWN))
                {
                    try
                    {
                        // Integer.parseInt accepts a leading minus sign, so negative radii are
                        // stored as given.
                        int r = Integer.parseInt(v);
                        personalizationFarawayEntityRadiusMap.put(tag, r);
                    }
                    catch (NumberFormatException e)
                    {
                        // entries with a non-numeric radius are skipped
                    }
                }
            }
        }
    }

    /**
     * Any boolean setting that is not configured reads as false, so every feature switch built on
     * this is off by default.
     */
    private static boolean getBooleanValue(String key)
    {
        if (SearchConfig.getConf().hasPath(key)) return SearchConfig.getConf().getBoolean(key);
        else return false;
    }

    /**
     * The private constructor prevents instances, so the class is used only through its static
     * members.
     */
    private WordSuggestionConfig()
    {

    }

    /**
     * For a group whose toString is "Abc" this builds "ws-ranking-abc". Lowercasing makes the
     * configuration keys independent of the enum's case.
     */
    private static String getRankingGroupKey(RankingGroup group)
    {
        return KEY_RANKING + SEPERATOR + group.toString().toLowerCase();
    }

    /**
     * Continuing that example, the result is "ws-ranking-abc-dropping_rate".
     */
    private static String getDefaultDroppingRateKey(RankingGroup group)
    {
        return getRankingGroupKey(group) + SEPERATOR + KEY_DROPPING_RATE;
    }

    /**
     * An unset ranking reads as an empty string, not null.
     */
    public static String getRanking()
    {
        if (SearchConfig.getConf().hasPath(KEY_RANKING))
            return SearchConfig.getConf().getString(KEY_RANKING);
        else return "";
    }

    /**
     * Returns 2000 when the timeout is not configured. The unit is whatever the caller uses this
     * value as.
     */
    public static int getMultipleBoxAutoSuggestionTimeOut()
    {
        if (SearchConfig.getConf().hasPath(KEY_MULTIPLE_BOX_AUTO_SUGGESTION_TIMEOUT))
            return SearchConfig.getConf().getInt(KEY_MULTIPLE_BOX_AUTO_SUGGESTION_TIMEOUT);
        return DEFAULT_MULTIPLE_BOX_AUTO_TIMEOUT;
    }

    /**
     * An unconfigured group gets a dropping rate of 0. The local name says street, but the key
     * depends on whichever group is passed.
     */
    public static int getDefaultDroppingRate(RankingGroup group)
    {
        String streetKey = getDefaultDroppingRateKey(group);

        if (SearchConfig.getConf().hasPath(streetKey))
            return SearchConfig.getConf().getInt(streetKey);
        else return 0;
    }

    /**
     * The lock covers both the emptiness check and the load, so two threads cannot append the
     * patterns twice. The cached list itself is returned, so a caller that changes it changes what
     * later callers see.
     */
    public static synchronized List<SearchPattern> getOnboardSearchPatternsFromAuto()
    {
        if (patternsFromAuto.isEmpty())
            loadSearchPatterns();
        return patternsFromAuto;
    }

    /**
     * An unknown tag, or one with no parsed patterns, gets a new empty list each time. A
     * configured tag gets the cached list itself.
     */
    public static synchronized List<PredictionPattern> getPersonalizationPatterns(Tag tag)
    {
        if (personalizationPatternMap.isEmpty())
            loadPersonalizationPatterns();
        if (personalizationPatternMap.containsKey(tag))
            return personalizationPatternMap.get(tag);
        else
            return new ArrayList<>();
    }

    /**
     * Unlike getRanking, a missing blacklist returns null, so callers must check for null before
     * using the value.
     */
    public static String getBlacklist()
    {
        if (SearchConfig.getConf().hasPath(KEY_BLACKLIST))
            return SearchConfig.getConf().getString(KEY_BLACKLIST);
        else return null;
    }

    /**
     * A tag with no configured radius gets Integer.MAX_VALUE, the largest possible radius. The map
     * is loaded lazily under the class lock, in the same way as the pattern map.
     */
    public static synchronized int getPersonalizationFarawayEntityRadius(Tag tag)
    {
        if (personalizationFarawayEntityRadiusMap.isEmpty())
            loadPersonalizationEntityRadius();
        if (personalizationFarawayEntityRadiusMap.containsKey(tag))
            return personalizationFarawayEntityRadiusMap.get(tag);
        else return Integer.MAX_VALUE;
    }

    public static int getPoiRadius()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RADIUS))
            return SearchConfig.getConf().getInt(KEY_POI_RADIUS);
        return DEFAULT_RADIUS;
    }

    /**
     * Reads the street radius key, despite the method's name.
     */
    public static int getAddressRadius()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RADIUS))
            return SearchConfig.getConf().getInt(KEY_STREET_RADIUS);
        return DEFAULT_RADIUS;
    }

    public static int getAdminRadius()
    {
        if (SearchConfig.getConf().hasPath(KEY_ADMIN_RADIUS))
            return SearchConfig.getConf().getInt(KEY_ADMIN_RADIUS);
        return DEFAULT_RADIUS;
    }

    public static boolean preferCapital()
    {
        return getBooleanValue(KEY_PREFER_CAPITAL);
    }

    public static boolean preferMetropolis()
    {
        return getBooleanValue(KEY_PREFER_METROPOLIS);
    }

    public static boolean skipAdminPredictionIfHasEnoughWords()
    {
        return getBooleanValue(KEY_SKIP_ADMIN_PREDICTION_IF_HAS_ENOUGH_WORDS);
    }

    public static boolean skipStreetPredictionIfHasEnoughWords()
    {
        return getBooleanValue(KEY_SKIP_STREET_PREDICTION_IF_HAS_ENOUGH_WORDS);
    }

    public static boolean skipPlacePredictionIfHasEnoughWords()
    {
        return getBooleanValue(KEY_SKIP_PLACE_PREDICTION_IF_HAS_ENOUGH_WORDS);
    }

    public static boolean skipPredictionFromAutoIfHasEnoughWords()
    {
        return getBooleanValue(KEY_SKIP_PREDICTION_FROM_AUTO_IF_HAS_ENOUGH_WORDS);
    }

    public static boolean skipFarawayAdminPredictionForFirstChar()
    {
        return getBooleanValue(KEY_SKIP_GLOBAL_AMDIN_PREDICTION_FOR_FIRST_CHAR);
    }

    public static boolean skipPlacePredictionForFirstChar()
    {
        return getBooleanValue(KEY_SKIP_PLACE_PREDICTION_FOR_FIRST_CHAR);
    }

    /**
     * Unset means Integer.MAX_VALUE, so a minimum of this size is not reached by any smaller token
     * count.
     */
    public static int getMinTokenCountForAutoPredictionOnly()
    {
        if (SearchConfig.getConf().hasPath(KEY_MIN_TOKEN_COUNT_FOR_AUTO_PREDICTION_ONLY))
            return SearchConfig.getConf().getInt(KEY_MIN_TOKEN_COUNT_FOR_AUTO_PREDICTION_ONLY);
        return Integer.MAX_VALUE;
    }

    public static boolean supportBigToSmall()
    {
        return getBooleanValue(KEY_BIG_TO_SMALL_SUPPORT);
    }

    public static boolean predictCountryForEntityInsideCountry()
    {
        return getBooleanValue(KEY_PREDICT_COUNTRY_FOR_ENTITY_INSIDE_COUNTRY);
    }

    public static boolean isPhrasePredictionEnabled()
    {
        return getBooleanValue(KEY_PHRASE_PREDICTION);
    }

    /**
     * The three phrase-prediction minimums all default to Integer.MAX_VALUE, so a count compared
     * against an unset minimum does not reach it.
     */
    public static int getPhrasePredictionMinEntityCount()
    {
        if (SearchConfig.getConf().hasPath(KEY_PHRASE_PREDICTION_MIN_ENTITY_COUNT))
            return SearchConfig.getConf().getInt(KEY_PHRASE_PREDICTION_MIN_ENTITY_COUNT);
        return Integer.MAX_VALUE;
    }

    public static int getPhrasePredictionMinNameCount()
    {
        if (SearchConfig.getConf().hasPath(KEY_PHRASE_PREDICTION_MIN_NAME_COUNT))
            return SearchConfig.getConf().getInt(KEY_PHRASE_PREDICTION_MIN_NAME_COUNT);
        return Integer.MAX_VALUE;
    }

    public static int getPhrasePredictionMinWordCount()
    {
        if (SearchConfig.getConf().hasPath(KEY_PHRASE_PREDICTION_MIN_WORD_COUNT))
            return SearchConfig.getConf().getInt(KEY_PHRASE_PREDICTION_MIN_WORD_COUNT);
        return Integer.MAX_VALUE;
    }

    /**
     * Shared by the three max-retrieved getters. Only a configured positive value is used: 200
     * stays 200, while 0 or -5 becomes 1024, the same as a missing key.
     */
    private static int getMaxRetrievedEntityCount(String key)
    {
        if (SearchConfig.getConf().hasPath(key))
        {
            int conf = SearchConfig.getConf().getInt(key);
            if (conf <= 0)
                return DEFAULT_RETRIEVED_ENTITY_COUNT;
            else return conf;
        }

        return DEFAULT_RETRIEVED_ENTITY_COUNT;
    }

    public static int getMaxRetrievedStreetCount()
    {
        return getMaxRetrievedEntityCount(KEY_MAX_RETRIEVED_STREET);
    }

    public static int getMaxRetrievedPoiCount()
    {
        return getMaxRetrievedEntityCount(KEY_MAX_RETRIEVED_POI);
    }

    public static int getMaxRetrievedAdminCount()
    {
        return getMaxRetrievedEntityCount(KEY_MAX_RETRIEVED_ADMIN);
    }

    /**
     * Unset means 0, so no minimum length applies to querying non-preferred entities.
     */
    public static int getMinCharsToQueryNonPreferredEntity()
    {
        if (SearchConfig.getConf().hasPath(KEY_MIN_CHARS_TO_QUERY_NON_PREFERRED))
            return SearchConfig.getConf().getInt(KEY_MIN_CHARS_TO_QUERY_NON_PREFERRED);
        return 0;
    }

    /**
     * Each street ranking score below defaults to 0, so an unconfigured factor adds nothing to a
     * street's score.
     */
    public static int getStreetNameScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_NAME_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_NAME_SCORE);
        return 0;
    }

    public static int getPreferredStreetScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_PREFERRED_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_PREFERRED_SCORE);
        return 0;
    }

    public static int getNonpreferredStreetScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_NONPREFERRED_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_NONPREFERRED_SCORE);
        return 0;
    }

    /**
     * The tier0 to tier3 geohash scores are read separately for streets and for POIs, each with a
     * default of 0.
     */
    public static int getTier0StreetScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_TIER0_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_TIER0_GEOHASH_SCORE);
        else return 0;
    }

    public static int getTier1StreetScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_TIER1_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_TIER1_GEOHASH_SCORE);
        else return 0;
    }

    public static int getTier2StreetScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_TIER2_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_TIER2_GEOHASH_SCORE);
        else return 0;
    }

    public static int getTier3StreetScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_STREET_RANKING_TIER3_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_STREET_RANKING_TIER3_GEOHASH_SCORE);
        else return 0;
    }

    /**
     * Each POI ranking score below defaults to 0 when its key is missing, in the same way as the
     * street scores.
     */
    public static int getPoiNameScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_NAME_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_NAME_SCORE);
        return 0;
    }

    public static int getPoiTopBrandScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_TOP_BRAND_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_TOP_BRAND_SCORE);
        return 0;
    }

    public static int getPoiCategoryNameScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_CATEGORYNAME_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_CATEGORYNAME_SCORE);
        else return 0;
    }

    public static int getPreferredPoiScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_PREFERRED_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_PREFERRED_SCORE);
        return 0;
    }

    public static int getNonpreferredPoiScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_NONPREFERRED_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_NONPREFERRED_SCORE);
        return 0;
    }

    /**
     * Like the street tiers, the four POI geohash tier scores are independent keys. Setting one
     * does not affect the others.
     */
    public static int getTier0PoiScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_TIER0_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_TIER0_GEOHASH_SCORE);
        else return 0;
    }

    public static int getTier1PoiScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_TIER1_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_TIER1_GEOHASH_SCORE);
        else return 0;
    }

    public static int getTier2PoiScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_TIER2_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_TIER2_GEOHASH_SCORE);
        else return 0;
    }

    public static int getTier3PoiScore()
    {
        if (SearchConfig.getConf().hasPath(KEY_POI_RANKING_TIER3_GEOHASH_SCORE))
            return SearchConfig.getConf().getInt(KEY_POI_RANKING_TIER3_GEOHASH_SCORE);
        else return 0;
    }
}
