/*
 * Holds the ranking tuning values for autosuggest, loaded once from a region-specific properties
 * file when the class initializes. Every value lives in a static field, and the getters of the
 * single instance read those statics. All callers therefore share one set of values, and
 * setSearchRadiusInMeter changes it for every caller. Loading parses ranker weights, scoring
 * constants, a task score map, per-product hot categories and optional limits. When no file is
 * found, each field keeps its initializer or Java default.
 */
package com.fenvovel.onboard.search.autosuggest.rank.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;
import com.fenvovel.onboard.search.autosuggest.AutoSuggestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class RankingConfig {

    private static double nameRankerWeight;
    private static double distanceRankerWeight;
    private static double taskScoreRankerWeight;
    private static double exactScoreRankerWeight;
    private static double weightRankerWeight;
    private static double topBrandScoreRankerWeight;

    private static String taskScoreMapStr;
    private static double metersInMile;
    private static double maxScore;
    private static double decayedParameter;
    private static double orderWeight;
    private static double preWeight;
    private static double prefixBonus;
    private static double containsBonus;
    private static double lengthPenalty;
    /**
     * Never read from the file, so it stays 10.0.
     */
    private static double maxConsiderLength = 10.0;
    /**
     * This default applies only when no file loads. Once a file loads, searchRadiusInMeter is a
     * required key.
     */
    private static int searchRadiusInMeter = 80467;
    /**
     * Stays Integer.MAX_VALUE unless the file sets recentSearchRadiusInMeter.
     */
    private static int recentSearchRadiusInMeter = Integer.MAX_VALUE;
    private static RankingConfig instance = new RankingConfig();
    private static Map<String, Double> taskScoreMap;
    private static final char TASK_SCORE_DELIMETER = ',';
    private static final char TASK_SCORE_PAIR_DELIMETER = ':';
    /**
     * Static initializers run in source order, so this map must be declared before the static
     * block. Declared after it, the map would be null while parseHotCategories fills it.
     */
    private static Map<String, Set<String>> hotCategoriesByProduct = new HashMap<String, Set<String>>();
    private static Properties properties;
    public final static String RANKING_PROPERTIES = "/suggestionranking.properties";
    /**
     * These initializers run before the static block. Declared after the block, they would
     * overwrite the loaded values.
     */
    private static long autoSuggestTimeOut = 2000l;
    private static boolean integrateWordSuggestion = false;

    static {
        // Runs once, when the class initializes, before getInstance can be called. A failure here
        // makes class initialization fail.
        initProperties();
    }

    private RankingConfig() {
    }

    public static RankingConfig getInstance() {
        return instance;
    }

    private static void initProperties() throws AutoSuggestException {
        try {
            // Reads "search/" plus the current region plus "/suggestionranking.properties", so
            // each region has its own file.
            properties = PropertiesLoader.loadProperties("search/" + Region.getCurrentRegion() + RANKING_PROPERTIES);
            // With no file, the method returns early: weights stay 0.0, taskScoreMap stays null
            // and the hot categories stay empty.
            if (properties == null) {
                return;
            }
            // These keys are required. A missing one makes parseDouble receive null and throw, and
            // the catch below wraps that.
            nameRankerWeight = Double.parseDouble(properties.getProperty("weight.nameranker"));
            distanceRankerWeight = Double.parseDouble(properties.getProperty("weight.distanceranker"));
            taskScoreRankerWeight = Double.parseDouble(properties.getProperty("weight.taskscoreranker"));
            exactScoreRankerWeight = Double.parseDouble(properties.getProperty("weight.exactscoreranker"));
            weightRankerWeight = Double.parseDouble(properties.getProperty("weight.weightscoreranker"));
            topBrandScoreRankerWeight = Double.parseDouble(properties.getProperty("weight.topbrandscoreranker"));
            taskScoreMapStr = properties.getProperty("taskScoreMap");
            metersInMile = Double.parseDouble(properties.getProperty("meters.mile"));
            maxScore = Double.parseDouble(properties.getProperty("max.score"));
            decayedParameter = Double.parseDouble(properties.getProperty("decayed.parameter"));
            orderWeight = Double.parseDouble(properties.getProperty("order.weight"));
            preWeight = Double.parseDouble(properties.getProperty("pre.weight"));
            prefixBonus = Double.parseDouble(properties.getProperty("prefix.bonus"));
            containsBonus = Double.parseDouble(properties.getProperty("contains.bonus"));
            lengthPenalty = Double.parseDouble(properties.getProperty("length.penalty"));
            // parseBoolean returns false for a missing key, so integrateWordSuggestion is
            // optional.
            integrateWordSuggestion = Boolean.parseBoolean(properties.getProperty("integrateWordSuggestion"));
            // A missing taskScoreMap key yields an empty map, not null.
            taskScoreMap = parseTaskScoreMap(taskScoreMapStr);
            searchRadiusInMeter = Integer.parseInt(properties.getProperty("searchRadiusInMeter"));

            Enumeration<?> e = properties.propertyNames();
            // The key names are collected so the optional keys below are parsed only when present.
            Set<Object> propertyNames = new HashSet<Object>(Collections.list(e));

            // Each matching key stores a category set under its product prefix.
            if (propertyNames.contains("ford.hotCategories")) {
                parseHotCategories("ford.hotCategories");
            }

            if (propertyNames.contains("denali.hotCategories")) {
                parseHotCategories("denali.hotCategories");
            }


            if (propertyNames.contains("autoSuggestTimeOut")) {
                autoSuggestTimeOut = Long.parseLong(properties.getProperty("autoSuggestTimeOut"));
            }

            if (propertyNames.contains("recentSearchRadiusInMeter")) {
                recentSearchRadiusInMeter = Integer.parseInt(properties.getProperty("recentSearchRadiusInMeter"));
            }
        } catch (Exception e) {
            // Any parse failure is wrapped. Fields parsed before the failing key keep their new
            // values.
            throw new AutoSuggestException(e);
        }
    }

    /**
     * Example: a key "p.hotCategories" with value "a,b" stores p mapped to {a, b}. A key that does
     * not split into exactly two dot-separated parts is ignored. StringUtils.split drops empty
     * entries but does not trim spaces, so "a, b" yields " b". A second key with the same prefix
     * replaces the earlier set.
     */
    private static void parseHotCategories(String propertyName) {
        String str = properties.getProperty(propertyName);
        if (str == null || StringUtils.isEmpty(str)) {
            return;
        }

        Set<String> hotCategories = new HashSet<String>();
        String[] key = StringUtils.split(propertyName, ".");
        if (key.length != 2) {
            return;
        }

        String[] categories = StringUtils.split(str, ",");
        hotCategories = new HashSet<String>(Arrays.asList(categories));
        hotCategoriesByProduct.put(key[0], hotCategories);
    }

    /**
     * Example: "A:0.5,B:1.2,C,D:1:2" gives {A=0.5, B=1.2}. C and D:1:2 are dropped because they do
     * not split into exactly two parts. A repeated name keeps its last value, and a non-numeric
     * value throws NumberFormatException.
     */
    private static Map<String, Double> parseTaskScoreMap(String str) {
        Map<String, Double> resultMap = new HashMap<String, Double>();
        List<String> tokens = getListOfTokens(str, TASK_SCORE_DELIMETER);
        List<String> filteredToken;
        for (String token : tokens) {
            filteredToken = getListOfTokens(token, TASK_SCORE_PAIR_DELIMETER);
            if (filteredToken.size() == 2) {
                resultMap.put(filteredToken.get(0), Double.valueOf(filteredToken.get(1)));
            }
        }

        return resultMap;
    }

    /**
     * StringTokenizer treats each delimiter char separately and merges runs of them, so "a,,b"
     * gives [a, b]. A null or empty string gives an empty list.
     */
    private static List<String> getListOfTokens(String str, char... delims) {
        if (StringUtils.isEmpty(str)) {
            return new ArrayList<String>(0);
        }
        List<String> tokens = new ArrayList<String>();
        StringTokenizer stringTokenizer = new StringTokenizer(str, String.valueOf(delims));
        while (stringTokenizer.hasMoreTokens()) {
            tokens.add(stringTokenizer.nextToken());
        }

        return tokens;
    }

    public double getNameRankerWeight() {
        return nameRankerWeight;
    }

    public double getDistanceRankerWeight() {
        return distanceRankerWeight;
    }

    public double getTaskScoreRankerWeight() {
        return taskScoreRankerWeight;
    }

    public double getMetersInMile() {
        return metersInMile;
    }

    public double getMaxScore() {
        return maxScore;
    }

    public double getDecayedParameter() {
        return decayedParameter;
    }

    public double getOrderWeight() {
        return orderWeight;
    }

    public double getPreWeight() {
        return preWeight;
    }

    public double getPrefixBonus() {
        return prefixBonus;
    }

    public double getLengthPenalty() {
        return lengthPenalty;
    }

    public double getMaxConsiderLength() {
        return maxConsiderLength;
    }

    /**
     * Returns null if no properties file was loaded.
     */
    public Map<String, Double> getTaskScoreMap() {
        return taskScoreMap;
    }

    public double getExactScoreRankerWeight() {
        return exactScoreRankerWeight;
    }

    public double getWeightRankerWeight() {
        return weightRankerWeight;
    }

    public double getContainsBonus() {
        return containsBonus;
    }

    public int getSearchRadiusInMeter() {
        return searchRadiusInMeter;
    }

    /**
     * Writes the shared static field, so the new radius applies to every caller.
     */
    public void setSearchRadiusInMeter(int radisInMeter) {
        RankingConfig.searchRadiusInMeter = radisInMeter;
    }

    public int getRecentSearchRadiusInMeter() {
        return recentSearchRadiusInMeter;
    }

    public double getTopBrandScoreRankerWeight() {
        return topBrandScoreRankerWeight;
    }

    /**
     * Returns the shared map filled during loading, not a copy.
     */
    public Map<String, Set<String>> getHotCategories() {
        return hotCategoriesByProduct;
    }

    public long getAutoSuggestQueryTimeOut() {
        return autoSuggestTimeOut;
    }

    public boolean getIntegrateWordSuggestion() {
        return integrateWordSuggestion;
    }
}
