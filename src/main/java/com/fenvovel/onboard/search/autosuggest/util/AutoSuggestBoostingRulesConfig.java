/*
 * Loads category rank boosting rules from a properties file once, on the first getInstance call,
 * and answers two lookups. Each property key is a numeric category ID, and its value is a
 * semicolon-separated list of rank ranges whose position is the boost level index. Parsing fills
 * catBoostMap keyed by that position, and fillCatLevelMap then inverts it into catLevelMap keyed
 * by category ID. getBoostLevel returns the level of the first range that holds a rank, while
 * getCategoryIDBoostRangeList looks its argument up as a position in catBoostMap.
 */
package com.fenvovel.onboard.search.autosuggest.util;

import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AutoSuggestBoostingRulesConfig {

    private static final String PROPERTIES_FILE = "search/AutoSuggestBoostingRules.properties";

    /**
     * ';' separates the per-level entries of one value, and ',' separates the two bounds of a
     * range.
     */
    private static final char RANGE_SEPERATOR = ';';
    private static final char BOUND_SEPERATOR = ',';

    /**
     * Keyed by the position of an entry within a property value; each element holds the property
     * key as its catID together with the range, NA included.
     */
    private final Map<Integer, List<CategoryIDBoostRange>> catBoostMap = new HashMap<>();

    /**
     * Keyed by category ID, listing the non-NA ranges with their BoostLevel; it is built from
     * catBoostMap after parsing.
     */
    private final Map<Integer, List<CategoryLevelBoostRange>> catLevelMap = new HashMap<>();

    public List<CategoryIDBoostRange> getCategoryIDBoostRangeList(int catID) {
        // A position never seen in the file yields an empty list, not null.
        return ListUtils.emptyIfNull(catBoostMap.get(catID));
    }

    public BoostLevel getBoostLevel(int catID, int rank) {
        List<CategoryLevelBoostRange> rangeList = catLevelMap.get(catID);
        if (rangeList == null) {
            return BoostLevel.INVALID;
        }
        // Ranges are checked in list order and the first one containing rank decides; a category
        // without rules, or a rank outside every range, gives INVALID.
        for (CategoryLevelBoostRange range : rangeList) {
            if (range.getRange().inRange(rank)) {
                return range.getLevel();
            }
        }
        return BoostLevel.INVALID;
    }

    private AutoSuggestBoostingRulesConfig() {
        try {
            // Parsing has to finish before fillCatLevelMap, which only reads catBoostMap. Any
            // exception from loading or parsing is printed and swallowed, leaving the maps with
            // whatever was added before the failure.
            Properties properties = PropertiesLoader.loadProperties(PROPERTIES_FILE);
            parsingCatBoostMap(properties);
            fillCatLevelMap();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillCatLevelMap() {
        for (int levelIndex : catBoostMap.keySet()) {
            List<CategoryIDBoostRange> rangeList = catBoostMap.get(levelIndex);
            for (CategoryIDBoostRange rangeSetting : rangeList) {
                int catID = rangeSetting.getCatID();
                IntegerIncRange range = rangeSetting.getRange();
                if (IntegerIncRange.NA == range) {
                    continue;
                }
                // The category's list is created before the level check, so positions beyond 5
                // (INVALID) can still leave an empty list, which getBoostLevel treats as no match.
                List<CategoryLevelBoostRange> levelList = catLevelMap.get(catID);
                if (levelList == null) {
                    levelList = new ArrayList<>();
                    catLevelMap.put(catID, levelList);
                }
                BoostLevel boostLevel = BoostLevel.toBoostLevel(levelIndex);
                if (BoostLevel.INVALID == boostLevel) {
                    continue;
                }
                levelList.add(new CategoryLevelBoostRange(boostLevel, range));
            }
        }
    }

    private void parsingCatBoostMap(Properties properties) {
        Iterator<Object> iter = properties.keySet().iterator();
        while (iter.hasNext()) {
            String levelStr = (String) iter.next();
            String settings = properties.getProperty(levelStr);
            // Whitespace is removed from the whole value, so "[0, 10)" parses the same as
            // "[0,10)".
            settings = StringUtils.deleteWhitespace(settings);

            // StringUtils.isNumeric accepts only digits, so a signed or negative key throws and
            // stops parsing.
            if (!StringUtils.isNumeric(levelStr)) {
                throw new InvalidParameterException(levelStr + " is not a number in " + PROPERTIES_FILE);
            }
            Integer level = Integer.valueOf(levelStr);

            // For "[0,10);NA" this gives "[0,10)" and "NA". A null split result from a missing
            // value becomes an empty array, so that key adds nothing.
            String[] catIDSettings = StringUtils.split(settings, RANGE_SEPERATOR);
            catIDSettings = ArrayUtils.nullToEmpty(catIDSettings);
            for (int catID = 0; catID < catIDSettings.length; catID++) {
                List<CategoryIDBoostRange> rangeList = catBoostMap.get(catID);
                if (rangeList == null) {
                    rangeList = new LinkedList<>();
                    catBoostMap.put(catID, rangeList);
                }

                String rangeStr = catIDSettings[catID];

                // NA is kept as a placeholder so later entries keep their position index; it is
                // skipped when building catLevelMap and Lucene queries.
                if ("NA".equalsIgnoreCase(rangeStr)) {
                    rangeList.add(new CategoryIDBoostRange(level, IntegerIncRange.NA));
                }
                else {

                    String[] rangeBounds = StringUtils.split(rangeStr, BOUND_SEPERATOR);
                    // A range needs exactly two parts, so "[5]" or "[1,2,3]" throw.
                    if (rangeBounds == null || rangeBounds.length != 2) {
                        throw new InvalidParameterException(rangeStr + " format is invalid in " + PROPERTIES_FILE);
                    }
                    IntegerIncRange range = parseRange(rangeBounds);

                    rangeList.add(new CategoryIDBoostRange(level, range));
                }

            }

        }
    }

    private IntegerIncRange parseRange(String[] rangeBounds) {
        String lower = rangeBounds[0];
        String upper = rangeBounds[1];

        int lowerBound = getLowerIncBound(lower);
        int upperBound = getUpperIncBound(upper);
        return new IntegerIncRange(lowerBound, upperBound);
    }

    /**
     * Converts the upper text into an inclusive bound: "20]" gives 20 and "10)" gives 9. The text
     * has to be digits followed by one closing bracket.
     */
    private int getUpperIncBound(String upper) {
        upper = StringUtils.trimToEmpty(upper);
        if (StringUtils.length(upper) <= 1) {
            throw new InvalidParameterException(upper + " format is invalid in " + PROPERTIES_FILE);
        }
        String number = upper.substring(0, upper.length() - 1);
        if (!StringUtils.isNumeric(number)) {
            throw new InvalidParameterException(number + " is not number in " + PROPERTIES_FILE);
        }
        int bound = Integer.valueOf(number);
        char lastChar = upper.charAt(upper.length() - 1);
        switch (lastChar) {
        case ']':
            break;
        case ')':
            bound -= 1;
            break;
        default:
            throw new InvalidParameterException(number + " The last char is not ] or ) " + PROPERTIES_FILE);
        }
        return bound;
    }

    /**
     * Converts the lower text into an inclusive bound: "[0" gives 0 and "(10" gives 11.
     */
    private int getLowerIncBound(String low) {
        low = StringUtils.trimToEmpty(low);
        if (StringUtils.length(low) <= 1) {
            throw new InvalidParameterException(low + " format is invalid in " + PROPERTIES_FILE);
        }
        String number = low.substring(1);
        if (!StringUtils.isNumeric(number)) {
            throw new InvalidParameterException(number + " is not number in " + PROPERTIES_FILE);
        }
        int bound = Integer.valueOf(number);
        char lastChar = low.charAt(0);
        switch (lastChar) {
        case '[':
            break;
        case '(':
            bound += 1;
            break;
        default:
            throw new InvalidParameterException(number + " The first char is not [ or ( " + PROPERTIES_FILE);
        }
        return bound;
    }

    /**
     * The holder class is initialized on the first call, so the file is read once, lazily, with
     * the JVM's class initialization guarding against double construction.
     */
    public static final AutoSuggestBoostingRulesConfig getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final AutoSuggestBoostingRulesConfig instance = new AutoSuggestBoostingRulesConfig();
    }

    /**
     * Only forces loading, so the properties file can be parsed on its own.
     */
    public static void main(String[] args) {
        AutoSuggestBoostingRulesConfig.getInstance();
    }

}
