/*
 * Classifies a door-number string by matching it against a fixed list of regular-expression
 * patterns, each one enabled per country. Each constant's constructor reads doornumber.properties
 * to learn which countries list it. initialize() then reads fuzzy_door_patterns.properties and
 * fills per-country fuzzy lists, so it must run before any fuzzy lookup.
 * getExactMatchedDoorPattern walks the constants in declaration order and returns the first one
 * valid for the country whose regex matches the whole string. getFuzzyMatchedDoorPatterns collects
 * every fuzzy hit instead, and matcher() does both in one pass and wraps the result in a
 * DoorNumberPatternMatcher.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Each pattern is designed for different door number type. And each pattern gives:
 *
 * 1. an exact pattern, the exact door (number part) will be returned;
 *
 * 2. a set of fuzzy patterns, following patterns will be returned:
 * a. ones with all numbers;
 * b. ones with partial letters. like "12 a"，"11 abcd 411"
 */
public enum DoorNumberPattern {
    /**
     * Each constant pairs a lookup code with a regex and the index of the capture group holding
     * the sequential number. Declaration order decides which constant wins an exact match, because
     * the first valid matching constant is returned. For example, "12/5" fails Numeric's full
     * match but matches Slash, with group 1 = "5". DoorNumberRegex compiles every pattern
     * case-insensitively, so the letter "N" here also matches "n".
     */
    AlphanumericN("A", new DoorNumberRegex("^[0-9]{0,2}N([0-9]{3})", 1)),
    Block("B", new DoorNumberRegex("^[A-Z]{1}([0-9]{1,5})", 1)),
    Alphanumeric1("C", new DoorNumberRegex("^[0-9]{1,3}[A-Z]{1,3}([0-9]{1,3})", 1)),
    Slash("D", new DoorNumberRegex("^[0-9]{1,6}/([0-9]{1,6})", 1)),
    AlphanumericE("E", new DoorNumberRegex("^[0-9]{0,2}E([0-9]{3})", 1)),
    /**
     * The sequential group is 4, the number after the hyphen. For "12a-5", group 1 = "12", group 2
     * = "a", group 3 = "-" and group 4 = "5".
     */
    Hyphenated("H", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(\\p{L}{0,2})(-)([0-9]{1,5})(\\p{L}{0,2})", 4)),
    AlphanumericNW("I", new DoorNumberRegex("^N[0-9]{1,3}W([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericNE("J", new DoorNumberRegex("^N[0-9]{1,3}E([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericSW("K", new DoorNumberRegex("^S[0-9]{1,3}W([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericSE("L", new DoorNumberRegex("^S[0-9]{1,3}E([0-9]{1,3}[0-9]{2})", 1)),
    Numeric("N", new DoorNumberRegex("^([1-9]{1}[0-9]{0,5})", 1)),
    AlphanumericES("O", new DoorNumberRegex("^E[0-9]{1,3}S([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericEN("P", new DoorNumberRegex("^E[0-9]{1,3}N([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericWS("Q", new DoorNumberRegex("^W[0-9]{1,3}S([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericWN("R", new DoorNumberRegex("^W[0-9]{1,3}N([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericS("S", new DoorNumberRegex("^[0-9]{0,2}S([0-9]{3})", 1)),
    AlphanumericW("W", new DoorNumberRegex("^[0-9]{0,2}W([0-9]{3})", 1)),
    AlphanumericSlash("X", new DoorNumberRegex("^[A-Z]{1,3}[0-9]{0,3}/([0-9]{1,3})", 1)),
    LeadingZero("Z", new DoorNumberRegex("^0{1}([0-9]{1,5})", 1)),
    Alphahyphenated5("1", new DoorNumberRegex("^[A-Z]{2,3}-([0-9]{1,3})", 1)),
    /**
     * The sequential group is 2, the digits between the letter runs. For "AB12C", group 1 = "AB",
     * group 2 = "12" and group 3 = "C".
     */
    Alphanumeric3("3", new DoorNumberRegex("^(\\p{L}{1,3})([0-9]{1,4})([\\p{L}]{0,3})", 2)),
    NumericAlpha("4", new DoorNumberRegex("^([0-9]{1,5})[\\p{L}]{1,4}", 1)),
    DoubleSlash("5", new DoorNumberRegex("^[0-9]{1,3}/[0-9]{1,3}/([0-9]{1,3})", 1)),
    TripleSlash("6", new DoorNumberRegex("^[0-9]{1,3}/[0-9]{1,3}/[0-9]{1,3}/([0-9]{1,3})", 1)),
    KilometerMarker("7", new DoorNumberRegex("^[K|k][M|m]\\s(?:[1-9][0-9]?)?[0-9].([0-9][1-9]?)", 1)),
	NumericSlashAlpha("8", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})/[a-zA-Z]{1,3}", 1)),
    SlashNumericAlpha("9", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}[\\p{L}]{0,2}/[\\p{L}]{0,3}([1-9]{1}[0-9]{0,4})[\\p{L}]{1,3}", 1)),
    NumericSlashAlphaNumeric("AA", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}/[1-9]{1}[0-9]{0,4}[a-zA-Z]{1,3}([1-9]{1}[0-9]{0,4})", 1)),
	AlphanumericDoubleSlash("AB", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}/[a-zA-Z]{1,3}/([1-9]{1}[0-9]{0,4})", 1)),
    Russian("AC", new DoorNumberRegex("^([1-9]\\d{0,4})(/\\d{1,5})?([А-ЯЁ]?)(\\s(корп|стр|лит|вл)\\s(((\\d{1,5}|\\d/\\d{1,2})[А-ЯЁ]?)|((\\d{1,5}|\\d/\\d{1,2})?[А-ЯЁ]))){0,2}", 1)),
    AlphanumericSpace("AD", new DoorNumberRegex("^([1-9]{1}[0-9]{0,3})([\\p{L}]{0,2})( )([\\p{L}]{0,2})([0-9]{1,4})", 1)),
    SpaceSlashNumericAlpha("AE", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(\\s)([1-3]{1})(/)([2-4]{1})", 1)),
    /**
     * The sequential group is 3, the number after the prefix and an optional space. For "Ev. č.
     * 12", the number is "12".
     */
    EVCNumeric("AF", new DoorNumberRegex("^([Ee][Vv]\\. [Čč]\\.)( )?([1-9][0-9]{0,3})", 3)),
    Cyrillic("AG", new DoorNumberRegex("^Блок\\s([\\p{InCyrillic}]{1,2}\\s)?([1-9]{1}[0-9]{0,4})(\\s[\\p{InCyrillic}]{1,2})?", 2)),
	/**
	 * Deprecated China Special Patterns, DO NOT ADD NEW
	 */
    @Deprecated NumericHao("CNH", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(号)", 1)),
    @Deprecated HyphenatedHao("CNHH", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}-([1-9]{1}[0-9]{0,4})(号)", 1)),
    @Deprecated NumericHaoLin("CNHL", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(号临)", 1)),
    @Deprecated HyphenatedHaoLin("CNHHL", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}-([1-9]{1}[0-9]{0,4})(号临)", 1)),
    NongHao("CNNH", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(弄)([1-9]{1}[0-9]{0,4})(号)", 1)),
    @Deprecated AlphaNumericHao("CNAH", new DoorNumberRegex("^[a-z]{1}([1-9]{1}[0-9]{0,4})(号)", 1)),
    @Deprecated DirectionHao("CNDH", new DoorNumberRegex("^[东|南|西|北]([1-9]{1}[0-9]{0,4})(号)", 1)),
    @Deprecated NumericNong("CNN", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(弄)", 1)),
	/**
	 * Country specific special patterns.
	 * NOT TO ADD MORE SPECIAL PATTERNS into this code base
	 */
    NumericAlphaNumeric("AH", new DoorNumberRegex("^([0-9]{1,5})[\\p{L}]{1,4}[0-9]{1,5}", 1)),
    RomaniaNumericAlpha("AI", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})([\\p{L}]{1,4})", 1)),
    RomaniaAlphaNumeric("AJ", new DoorNumberRegex("^(\\p{L}{1,3})([1-9]{1}[0-9]{0,3})", 2)),
    /**
     * The sequential group is 3, the digits after a keyword and at least one whitespace character.
     * For "apt 12", group 3 is "12", and because matching is case-insensitive, "APT 12" gives the
     * same result.
     */
    MEA("AK", new DoorNumberRegex("^(بناية|البناية|عمارة|العمارة|مبنى|المبنى|شقة|الشقة|منزل|المنزل|بيت|البيت|فيلا|building|bldg|apartment|apt|house|villa)(\\s)+([0-9]{1,5})", 3)),
	/**
	 * The sequential group is 3, the number after the middle character. For "12之3號", group 3 is
	 * "3".
	 */
	TWZHI("AL", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(之)([0-9]{1,5})(號)", 3));


    /**
     * Calling this again is allowed: loadFuzzyPatterns first clears the existing lists, so entries
     * are not appended twice.
     */
    public static void initialize() {
        loadFuzzyPatterns();
    }

    /**
     * Every constant opens and parses doornumber.properties on its own. Each key is a country, and
     * its value is a comma-separated list of constant names (name(), not the code). For example,
     * "<country>=Numeric,Slash" makes both Numeric and Slash valid there. On an IOException the
     * trace is printed and the list stays empty, so the constant never matches.
     */
    private DoorNumberPattern(String code, DoorNumberRegex pattern) {
        this.pattern = pattern;
        this.code = code;
        supportedCountries = new ArrayList<ACCountry>();

        Properties prop = new Properties();
        try (InputStream input = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT",
                "doornumber.properties")) {
            prop.load(input);
            for (String country : prop.stringPropertyNames()) {
                String[] patterns = prop.getProperty(country).split(",");
                // The sort is required because binarySearch only works on a sorted array. Entries
                // are compared untrimmed, so "Numeric, Slash" would not find "Slash".
                Arrays.sort(patterns);
                if (Arrays.binarySearch(patterns, this.name()) >= 0) {
                    ACCountry c = ACCountry.parse(country);
                    supportedCountries.add(c);
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys have the form "<country>_<ConstantName>" for a single country, or a bare constant name
     * for every country. A value is a ';'-separated list, and each entry has six '%'-separated
     * parts: regex, sequential group and bracketed fuzzy groups, then the same three parts for a
     * second regex. An unknown constant name makes valueOf throw, and that exception is not caught
     * here.
     */
    private static void loadFuzzyPatterns() {
        for (DoorNumberPattern pattern : DoorNumberPattern.values()) {
            if (null != pattern && null != pattern.fuzzyPatterns) {
                pattern.fuzzyPatterns.clear();
            }
        }

        Properties prop = new Properties();
        try (InputStream input = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT",
                "fuzzy_door_patterns.properties")) {
            prop.load(input);
            for (String key : prop.stringPropertyNames()) {
                // Only tokens[0] and tokens[1] are read, so anything after a second underscore is
                // ignored.
                if (key.contains("_")) {
                    String[] tokens = key.split("_");
                    ACCountry country = ACCountry.parse(tokens[0]);
                    DoorNumberPattern pattern = valueOf(tokens[1]);
                    Map<ACCountry, List<FuzzyPattern>> fuzzyPatterns = pattern.fuzzyPatterns;
                    if (fuzzyPatterns == null) {
                        fuzzyPatterns = new HashMap<ACCountry, List<FuzzyPattern>>();
                        pattern.fuzzyPatterns = fuzzyPatterns;
                    }
                    // Lists are appended to, so a country-specific key and a bare key for the same
                    // constant both add to one list. The order depends on the iteration order of
                    // the property names.
                    List<FuzzyPattern> fuzzyList = fuzzyPatterns.get(country);
                    if (fuzzyList == null) {
                        fuzzyList = new ArrayList<FuzzyPattern>();
                        fuzzyPatterns.put(country, fuzzyList);
                    }
                    String[] fuzzy = prop.getProperty(key).split(";");
                    for (String f : fuzzy) {
                        try {
                            // For example, "r1%1%[2,3]%r2%1%[2]" builds two regexes: r1 with
                            // sequential group 1 and fuzzy groups {2,3}, and r2 with group 1 and
                            // fuzzy groups {2}. Empty brackets "[]" split into one empty string,
                            // which parseInt rejects.
                            String[] parts = f.split("\\%");
                            fuzzyList.add(new FuzzyPattern(new DoorNumberRegex(parts[0], Integer.parseInt(parts[1]),
                                    stringArray2IntArray(parts[2].substring(1, parts[2].length() - 1).split(","))),
                                    new DoorNumberRegex(parts[3], Integer.parseInt(parts[4]),
                                            stringArray2IntArray(parts[5].substring(1, parts[5].length() - 1).split(",")))));
                        } catch (Exception e) {
                            // A malformed entry is dropped on its own, and the remaining entries
                            // for the key still load.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The same value is parsed again for each country from getCountries, so every
                    // country gets its own FuzzyPattern instances.
                    DoorNumberPattern pattern = valueOf(key);
                    Iterator<ACCountry> i = ACCountry.getCountries();
                    Map<ACCountry, List<FuzzyPattern>> fuzzyPatterns = pattern.fuzzyPatterns;
                    if (fuzzyPatterns == null) {
                        fuzzyPatterns = new HashMap<ACCountry, List<FuzzyPattern>>();
                        pattern.fuzzyPatterns = fuzzyPatterns;
                    }
                    while (i.hasNext()) {
                        ACCountry country = i.next();
                        List<FuzzyPattern> fuzzyList = fuzzyPatterns.get(country);
                        if (fuzzyList == null) {
                            fuzzyList = new ArrayList<FuzzyPattern>();
                            fuzzyPatterns.put(country, fuzzyList);
                        }
                        String[] fuzzy = prop.getProperty(key).split(";");
                        for (String f : fuzzy) {
                            try {
                                String[] parts = f.split("\\%");
                                fuzzyList.add(new FuzzyPattern(new DoorNumberRegex(parts[0], Integer.parseInt(parts[1]),
                                        stringArray2IntArray(parts[2].substring(1, parts[2].length() - 1).split(","))),
                                        new DoorNumberRegex(parts[3], Integer.parseInt(parts[4]),
                                                stringArray2IntArray(parts[5].substring(1, parts[5].length() - 1).split(",")))));
                            } catch (Exception e) {
                                // Unlike the country-specific branch, a bad entry here is reported
                                // by key and value rather than by stack trace.
                                System.err.println(key + " is invalid! value is [" + f + "]");
                            }
                        }
                    }
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements are not trimmed, so "[1, 2]" yields " 2", and parseInt throws
     * NumberFormatException. The caller catches it and skips that entry.
     */
    private static int[] stringArray2IntArray(String[] array) {
        int[] intArray = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            intArray[i] = Integer.parseInt(array[i]);
        }
        return intArray;
    }

    /**
     * Matching is case-sensitive, and a null or unknown code returns null.
     * getPatternMatcherByCode, by contrast, compares ignoring case.
     */
    public static DoorNumberPattern parseFromCode(String code) {
        for (DoorNumberPattern p : values()) {
            if (p.getCode().equals(code)) {
                return p;
            }
        }
        return null;
    }

    public DoorNumberRegex getPattern() {
        return this.pattern;
    }

    public String getCode() { return this.code; }

    /**
     * Returns null before initialize() has run, and also for a country with no fuzzy entries.
     */
    public List<FuzzyPattern> getFuzzyPatterns(ACCountry country) {
        if (fuzzyPatterns != null){
            return fuzzyPatterns.get(country);
        }

        return null;
    }

    /**
     * Returns the live list filled by the constructor, not a copy.
     */
    public List<ACCountry> getSupportedCountries() {
        return supportedCountries;
    }

    public boolean isValidInCountry(ACCountry country) {
        return this.supportedCountries.contains(country);
    }

    private DoorNumberRegex pattern;
    private String code;
    private Map<ACCountry, List<FuzzyPattern>> fuzzyPatterns;
    private List<ACCountry> supportedCountries;

    /**
     * Determine whether a string is a door number.
     * @param door given string.
     * @param country country.
     * @return true if the string is a door number, otherwise false.
     */
    public static boolean isDoorNumber(String door, ACCountry country) {
        // Only exact patterns count here; fuzzy patterns are never consulted.
        return getExactMatchedDoorPattern(door, country) != null;
    }

    /**
     * Do not use this function, it's for legacy pattern only. Please use {@link DoorNumberPattern#getExactMatchedDoorPattern(String, ACCountry)} or
     * {@link DoorNumberPattern#getFuzzyMatchedDoorPatterns(String, ACCountry)} to get either exact match or fuzzy match door number pattern.
     */
    @Deprecated
    public static DoorNumberPatternMatcher getPatternMatcherByCode(String code) {
        // A null code throws NullPointerException on the first iteration. The fuzzy set is left
        // null, so matched() on the result depends only on the exact entry.
        for (DoorNumberPattern pattern : values()) {
            if (code.equalsIgnoreCase(pattern.code)) {
                return new DoorNumberPatternMatcher(new MatchedDoorNumber(pattern, ""), null);
            }
        }
        return null;
    }

    /**
     * Get exact matched door pattern.
     * @param door the given door need to be matched
     * @param country the country the given door belongs to.
     * @return the exact matched door pattern.
     */
    public static MatchedDoorNumber getExactMatchedDoorPattern(String door, ACCountry country) {
        // A null or empty door returns null without scanning. matches() requires the whole string
        // to fit the regex, not just a prefix.
        if (StringUtils.isNotEmpty(door)) {
            for (DoorNumberPattern pattern : values()) {
                if (pattern.isValidInCountry(country)) {
                    DoorNumberRegex regexPattern = pattern.getPattern();
                    if (regexPattern.matches(door)) {
                        return new MatchedDoorNumber(pattern, door);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get matched fuzzy door patterns.
     * @param door the given door need to be matched
     * @param country the country the given door belongs to.
     * @return the fuzzy matched door patterns.
     */
    public static List<MatchedDoorNumber> getFuzzyMatchedDoorPatterns(String door, ACCountry country) {
        // The list is never null; it is empty for a null or empty door or when nothing matches.
        // Hits are ordered by constant order, then by each constant's list order.
        List<MatchedDoorNumber> fuzzyMatchedPatterns = new ArrayList<MatchedDoorNumber>();
        if (StringUtils.isNotEmpty(door)) {
            for (DoorNumberPattern pattern : values()) {
                // A constant must be valid for the country in both files: listed in
                // doornumber.properties and given fuzzy entries for that country.
                if (pattern.isValidInCountry(country) && CollectionUtils.isNotEmpty(pattern.getFuzzyPatterns(country))) {
                    for (FuzzyPattern p : pattern.getFuzzyPatterns(country)) {
                        if (p.getFuzzyPattern().matches(door)) {
                            fuzzyMatchedPatterns.add(new MatchedDoorNumber(pattern, p, door));
                        }
                    }
                }
            }
        }
        return fuzzyMatchedPatterns;
    }

    /**
     * Do not use this function, it's for legacy pattern only. Please use {@link DoorNumberPattern#getExactMatchedDoorPattern(String, ACCountry)} or
     * {@link DoorNumberPattern#getFuzzyMatchedDoorPatterns(String, ACCountry)} to get either exact match or fuzzy match door number pattern.
     */
    @Deprecated
    public static DoorNumberPatternMatcher matcher(String door, ACCountry country) {
        MatchedDoorNumber matchedPattern = null;
        // A HashSet collapses fuzzy results that MatchedDoorNumber considers equal, unlike the
        // list built by getFuzzyMatchedDoorPatterns.
        Set<MatchedDoorNumber> fuzzyMatchedPatterns = new HashSet<MatchedDoorNumber>();
        if (StringUtils.isNotEmpty(door)) {
            for (DoorNumberPattern pattern : values()) {
                if (pattern.isValidInCountry(country)) {
                    // Once an exact match is found, later exact regexes are skipped, but fuzzy
                    // collection continues through every remaining constant.
                    if (matchedPattern == null) {
                        DoorNumberRegex regexPattern = pattern.getPattern();
                        if (regexPattern.matches(door)) {
                            matchedPattern = new MatchedDoorNumber(pattern, door);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(pattern.getFuzzyPatterns(country))) {
                        for (FuzzyPattern p : pattern.getFuzzyPatterns(country)) {
                            if (p.getFuzzyPattern().matches(door)) {
                                fuzzyMatchedPatterns.add(new MatchedDoorNumber(pattern, p, door));
                            }
                        }
                    }
                }
            }
        }
        // A matcher is always returned, even for an empty door; in that case matched() reports
        // false.
        return new DoorNumberPatternMatcher(matchedPattern, fuzzyMatchedPatterns);
    }
}
