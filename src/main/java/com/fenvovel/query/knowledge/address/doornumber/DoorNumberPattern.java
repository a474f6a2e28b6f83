/*
 * Classifies address door-number strings by matching them against a fixed set of regular
 * expressions, each tagged with a short code and limited to the countries that list it. Class
 * loading runs doInitialize, which reads two property resources. The first fills each constant's
 * supported countries. The second attaches per-country pairs of exact and fuzzy regexes. Lookups
 * keep only constants valid for the country and, for Russia, first rewrite letter runs to unit
 * roots from the knowledge repository. They then take the first exact match in declaration order
 * or collect every fuzzy match, so the order of the constants decides which pattern an exact
 * lookup returns.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A collection of patterns used for matching door number
 */
public enum DoorNumberPattern {
	// **********************************************************
    // North am
    //
    // Optional digits + N + NNN
    AlphanumericN("A", new DoorNumberRegex("^[0-9]{0,2}N([0-9]{3})", 1)),
    // Block pattern
    Block("B", new DoorNumberRegex("^[A-Z]{1}([0-9]{1,5})", 1)),
    /**
     * Digits, then letters, then the captured number; e.g. "12AB345" captures "345" as group 1,
     * and lowercase letters match too because DoorNumberRegex compiles case-insensitively.
     */
    Alphanumeric1("C", new DoorNumberRegex("^[0-9]{1,3}[A-Z]{1,3}([0-9]{1,3})", 1)),
	// Slash pattern e.g. 780/8176
    Slash("D", new DoorNumberRegex("^[0-9]{1,6}/([0-9]{1,6})", 1)),
    // Optional digits + E + NNN
    AlphanumericE("E", new DoorNumberRegex("^[0-9]{0,2}E([0-9]{3})", 1)),
    // Numeric hyphenated pattern e.g. NNN-NNN, NNNN-NNNN, NNNNN-NNNN
    Hyphenated("H", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(\\p{L}{0,2})(-)([0-9]{1,5})(\\p{L}{0,2})", 4)),
    // Grid style door numbers with two directions, e.g. N123W45678
    AlphanumericNW("I", new DoorNumberRegex("^N[0-9]{1,3}W([0-9]{1,3}[0-9]{2})", 1)),
    /**
     * Same grid shape as AlphanumericNW with another direction pair; e.g. "N12E3456" captures
     * "3456", since the group takes three to five digits.
     */
    AlphanumericNE("J", new DoorNumberRegex("^N[0-9]{1,3}E([0-9]{1,3}[0-9]{2})", 1)),
    /**
     * South/west variant of the grid shape; e.g. "S12W345" captures "345".
     */
    AlphanumericSW("K", new DoorNumberRegex("^S[0-9]{1,3}W([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericSE("L", new DoorNumberRegex("^S[0-9]{1,3}E([0-9]{1,3}[0-9]{2})", 1)),
	// Numeric pattern
	//  Stand Alone  N, NNN, NNNN, NNNNN, NNNNNN
    Numeric("N", new DoorNumberRegex("^([1-9]{1}[0-9]{0,5})", 1)),
    /**
     * Grid shape with the east direction first; e.g. "E12S345" captures "345".
     */
    AlphanumericES("O", new DoorNumberRegex("^E[0-9]{1,3}S([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericEN("P", new DoorNumberRegex("^E[0-9]{1,3}N([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericWS("Q", new DoorNumberRegex("^W[0-9]{1,3}S([0-9]{1,3}[0-9]{2})", 1)),
    AlphanumericWN("R", new DoorNumberRegex("^W[0-9]{1,3}N([0-9]{1,3}[0-9]{2})", 1)),
    // Optional digits + S + NNN
    AlphanumericS("S", new DoorNumberRegex("^[0-9]{0,2}S([0-9]{3})", 1)),
    // Optional digits + W + NNN
    AlphanumericW("W", new DoorNumberRegex("^[0-9]{0,2}W([0-9]{3})", 1)),
    // Letters and optional digits, slash, door number
    AlphanumericSlash("X", new DoorNumberRegex("^[A-Z]{1,3}[0-9]{0,3}/([0-9]{1,3})", 1)),
	// Leading Zeroes 0NNN, 00NN, 000N
	LeadingZero("Z", new DoorNumberRegex("^0{1}([0-9]{1,5})", 1)),
	/**
	 * Two or three letters, a hyphen, then the number; e.g. "AB-12" captures "12".
	 */
	Alphahyphenated5("1", new DoorNumberRegex("^[A-Z]{2,3}-([0-9]{1,3})", 1)),
	
	/**
	 * The sequential part is group 2, the digits between a letter prefix and an optional letter
	 * suffix; "AB12C" yields prefix "AB", sequence "12" and suffix "C".
	 */
	Alphanumeric3("3", new DoorNumberRegex("^(\\p{L}{1,3})([0-9]{1,4})([\\p{L}]{0,3})", 2)),
    // Numeric pattern NA, NNA, NNNA, NNNNA
    NumericAlpha("4", new DoorNumberRegex("^([0-9]{1,5})[\\p{L}]{1,4}", 1)),
    
    // 2/63/2
    DoubleSlash("5", new DoorNumberRegex("^[0-9]{1,3}/[0-9]{1,3}/([0-9]{1,3})", 1)),
    // 3/3/11/1
    TripleSlash("6", new DoorNumberRegex("^[0-9]{1,3}/[0-9]{1,3}/[0-9]{1,3}/([0-9]{1,3})", 1)),
    // KM 12.34
    KilometerMarker("7",
            new DoorNumberRegex("^[K|k][M|m]\\s(?:[1-9][0-9]?)?[0-9]\\.([0-9][1-9]?)", 1)),
    /**
     * Here the number comes before the slash; "12/ab" captures "12", leaving "/ab" as the suffix.
     */
    NumericSlashAlpha("8",
            new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})/[a-zA-Z]{1,3}", 1)),
    /**
     * "12a/b34c" captures "34", the number after the slash, which must be followed by one to three
     * letters.
     */
    SlashNumericAlpha("9", new DoorNumberRegex(
            "^[1-9]{1}[0-9]{0,4}[\\p{L}]{0,2}/[\\p{L}]{0,3}([1-9]{1}[0-9]{0,4})[\\p{L}]{1,3}", 1)),

    /**
     * "12/3ab45" captures "45", the trailing number after the letters.
     */
    NumericSlashAlphaNumeric("AA", new DoorNumberRegex(
            "^[1-9]{1}[0-9]{0,4}/[1-9]{1}[0-9]{0,4}[a-zA-Z]{1,3}([1-9]{1}[0-9]{0,4})", 1)),

    /**
     * "12/ab/34" captures "34", the number after the second slash.
     */
    AlphanumericDoubleSlash("AB",
            new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}/[a-zA-Z]{1,3}/([1-9]{1}[0-9]{0,4})", 1)),

    /**
     * Group 2 is the main house number, optionally followed by a letter, a slash fraction and up
     * to two building parts. "12А/3 корп 2" captures "12". For Russia the query reaches this regex
     * only after normalize has replaced its letter runs with repository roots.
     */
    Russian("AC", new DoorNumberRegex(
            "^(корп|стр|лит|литера|вл)?\\s"
                    + "*([1-9]\\d{0,4})"
                    + "([А-ЯЁ]|вл)?"
                    + "(/\\d{1,5})?"
                    + "(([А-ЯЁ]|вл)?)"
                    + "(\\s*,?\\s*(корп|стр|лит|литера|вл)"
                    + "\\s*(((\\d{1,5}|\\d/\\d{1,2})([А-ЯЁ]|вл)?)|((\\d{1,5}|\\d/\\d{1,2})?([А-ЯЁ]|вл)))){0,2}", 2)),
    /**
     * "12a b34" captures "12". The space is its own group, and the second number is left in the
     * suffix.
     */
    AlphanumericSpace("AD",
            new DoorNumberRegex("^([1-9]{1}[0-9]{0,3})([\\p{L}]{0,2})( )([\\p{L}]{0,2})([0-9]{1,4})", 1)),
    // 2800 2/2
    SpaceSlashNumericAlpha("AE", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(\\s)([1-3]{1})(/)([2-4]{1})", 1)),
    
    // EV. Č. 1140
    EVCNumeric("AF", new DoorNumberRegex("^([Ee][Vv]\\. [Čč]\\.)( )?([1-9][0-9]{0,3})", 3)),
    
    /**
     * Group 2 follows the word and an optional one- or two-letter Cyrillic token; "Блок А 12"
     * captures "12".
     */
    Cyrillic("AG", new DoorNumberRegex("^Блок\\s([\\p{InCyrillic}]{1,2}\\s)?([1-9]{1}[0-9]{0,4})(\\s[\\p{InCyrillic}]{1,2})?", 2)),
    // **********************************************************
    // Asia
    // **********************************************************
    // Chinese mainland,TW
    // NNN号
    @Deprecated
    NumericHao("CNH", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(号)", 1)),
    // NNN-NNN号
    @Deprecated
    HyphenatedHao("CNHH", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}-([1-9]{1}[0-9]{0,4})(号)", 1)),
    // NNN号临
    @Deprecated
    NumericHaoLin("CNHL", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(号临)", 1)),
    // NNN-NNN号临
    @Deprecated
    HyphenatedHaoLin("CNHHL", new DoorNumberRegex("^[1-9]{1}[0-9]{0,4}-([1-9]{1}[0-9]{0,4})(号临)", 1)),
    // NNN弄NNN号
    NongHao("CNNH", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(弄)([1-9]{1}[0-9]{0,4})(号)", 1)),
    // ANNN号
    @Deprecated
    AlphaNumericHao("CNAH", new DoorNumberRegex("^[a-z]{1}([1-9]{1}[0-9]{0,4})(号)", 1)),
    // 东南西北NNN号
    @Deprecated
    DirectionHao("CNDH", new DoorNumberRegex("^[东|南|西|北]([1-9]{1}[0-9]{0,4})(号)", 1)),
    // NNN弄
    @Deprecated
    NumericNong("CNN", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(弄)", 1)),

    // **********************************************************
    // Europe
    //
    NumericAlphaNumeric(
            "AH",
            new DoorNumberRegex("^([0-9]{1,5})[\\p{L}]{1,4}[0-9]{1,5}", 1)),
    /**
     * "12ab" captures "12". NumericAlpha also matches this text and is declared earlier, so where
     * both are supported the exact lookup returns NumericAlpha.
     */
    RomaniaNumericAlpha("AI",
            new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})([\\p{L}]{1,4})", 1)),
    /**
     * "ab12" captures "12" as group 2. Alphanumeric3 also matches this text and comes first in
     * declaration order.
     */
    RomaniaAlphaNumeric("AJ",
            new DoorNumberRegex("^(\\p{L}{1,3})([1-9]{1}[0-9]{0,3})", 2)),

    // **********************************************************
    // MEA - arabic, english
    //
    MEA("AK", new DoorNumberRegex(
            "^(بناية|البناية|عمارة|العمارة|مبنى|المبنى|شقة|الشقة|منزل|المنزل|بيت|البيت|فيلا|building|bldg|apartment|apt|house|villa)(\\s)+([0-9]{1,5})",
            3)),

    // **********************************************************
    // Taiwan
    //
    TWZHI("AL", new DoorNumberRegex("^([1-9]{1}[0-9]{0,4})(號?之)([0-9]{1,5})(號?)", 3)),

    /**
     * One letter, a number, a hyphen, then the captured number in group 4; e.g. "A12-34" captures
     * "34".
     */
    AlphaHyphenated("AM", new DoorNumberRegex("^(\\p{L}{1})([1-9]{1}[0-9]{0,4})(-)([0-9]{1,5})", 4));
    
    
    
    /**
     * Read by initialize both before and inside its synchronized block, whose lock is the Boolean
     * object this field holds at that moment.
     */
    private static Boolean initialized;
    static {
        // Enum constants are constructed before this static block runs, so the supportedCountries
        // lists that doInitialize fills already exist.
        doInitialize();
        // left unset so that a later initialize() call loads the resources again
        initialized = false;
    }
    
    /**
     * Loads resources only when the flag is false. A second load appends the same countries to
     * each supportedCountries list again, which does not change contains-based checks, while fuzzy
     * maps are cleared and rebuilt.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        
        // The flag is checked again under the lock so that a thread that waited here does not
        // repeat a load another thread just finished.
        synchronized (initialized) {
            if (!initialized) {
                doInitialize();
            }
        }
    }
    
    private static void doInitialize() {
        // Each key is a country; each value is a comma-separated list of enum constant names, not
        // the short codes.
        Properties prop = loadProperties("doornumber.properties");
        if (prop != null) {
            addSupportCountries(prop);
        }
        
        // Keys are either COUNTRY_ConstantName or a bare ConstantName; values are ';'-separated
        // fuzzy specs.
        prop = loadProperties("fuzzy_door_patterns.properties");
        if (prop != null) {
            loadFuzzyPatterns(prop);
        }
        
        // Set only after both files are processed, including when either resource is absent.
        initialized = true;
    }
    
    private static void addSupportCountries(Properties prop) {
        Set<String> keys = prop.stringPropertyNames();
        for (String key : keys) {
            // The country is resolved from the raw key text by KnowledgeUtil.
            ACCountry country = KnowledgeUtil.getInstance().parseACCountry(key);
            String codes = prop.getProperty(key);
            // Entries are not trimmed, so each must be an exact constant name. valueOf throws
            // IllegalArgumentException for anything else, and nothing in this method catches it.
            String[] codeArry = codes.split(",");
            for (String code : codeArry) {
                DoorNumberPattern dbp = DoorNumberPattern.valueOf(code);
                dbp.supportedCountries.add(country);
            }
        }
    }

    private static Properties loadProperties(String file) {
        // Looked up under OTHERS_ROOT with the IndexFirst strategy. A null stream makes this
        // method return null, and callers then skip that file.
        InputStream in =
                KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT",
                        file, SearchResourceLoader.LoadStrategy.IndexFirst);
        if (in != null) {
            Properties prop = new Properties();
            try {
                // On IOException the stack trace is printed and null is returned. The finally
                // block closes the stream on both paths.
                prop.load(in);
                return prop;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        
        return null;
    }

    /**
     * Every constant starts with an empty country list. fuzzyPatterns stays null until
     * loadFuzzyPatterns meets a key naming the constant.
     */
    private DoorNumberPattern(String code, DoorNumberRegex pattern) {
        this.pattern = pattern;
        this.code = code;
        this.supportedCountries = new ArrayList<ACCountry>();
    }

    private static void loadFuzzyPatterns(Properties prop) {
        // Existing fuzzy maps are emptied first so that a reload replaces entries instead of
        // appending to them.
        for (DoorNumberPattern dbp : DoorNumberPattern.values()) {
            if (null != dbp && null != dbp.fuzzyPatterns) {
                dbp.fuzzyPatterns.clear();
            }
        }
        // A cache keyed by the raw spec string, so identical specs share one FuzzyPattern across
        // constants and countries.
        Map<String, FuzzyPattern> patterns = new HashMap<String, FuzzyPattern>();
        for (String key : prop.stringPropertyNames()) {
            // Key of the form COUNTRY_PATTERN applies to a single country
            if (key.contains("_")) {
                // The country part is index 0 and the constant name is index 1; any further
                // underscore-separated parts are ignored.
                String[] splittedKey = key.split("_");
                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(splittedKey[0]);
                DoorNumberPattern pattern = DoorNumberPattern.valueOf(splittedKey[1]);
                Map<ACCountry, List<FuzzyPattern>> fuzzPatterns =
                        pattern.fuzzyPatterns;
                if (fuzzPatterns == null) {
                    fuzzPatterns = new HashMap<ACCountry, List<FuzzyPattern>>();
                    pattern.fuzzyPatterns = fuzzPatterns;
                }
                
                List<FuzzyPattern> patternList = fuzzPatterns.get(country);
                if (patternList == null) {
                    patternList = new ArrayList<FuzzyPattern>();
                    fuzzPatterns.put(country, patternList);
                }
                String value = prop.getProperty(key);
                // Each spec is parsed separately. A malformed one prints its stack trace and is
                // skipped, and the remaining specs are still added.
                String[] valueArray = value.split(";");
                for (String pstr : valueArray) {
                    try {
                        FuzzyPattern fzpattern = getFuzzyPattern(patterns, pstr);
                        patternList.add(fzpattern);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                DoorNumberPattern pattern = DoorNumberPattern.valueOf(key);
                // A key without an underscore applies its specs to every country that
                // ACCountry.getCountries yields.
                Iterator<ACCountry> it = ACCountry.getCountries();

                Map<ACCountry, List<FuzzyPattern>> fuzzPatterns =
                        pattern.fuzzyPatterns;
                if (fuzzPatterns == null) {
                    fuzzPatterns = new HashMap<ACCountry, List<FuzzyPattern>>();
                    pattern.fuzzyPatterns = fuzzPatterns;
                }
                while (it.hasNext()) {
                    ACCountry country = it.next();
                    List<FuzzyPattern> patternList = fuzzPatterns.get(country);
                    if (patternList == null) {
                        patternList = new ArrayList<FuzzyPattern>();
                        fuzzPatterns.put(country, patternList);
                    }
                    // The value is split again for each country. The cache still parses each spec
                    // once, so all countries share the same FuzzyPattern objects.
                    String value = prop.getProperty(key);
                    String[] valueArray = value.split(";");
                    for (String pstr : valueArray) {
                        try {
                            FuzzyPattern fzpattern = getFuzzyPattern(patterns, pstr);
                            patternList.add(fzpattern);
                        } catch (Exception e) {
                            // A bad spec is reported once per country, because this loop runs
                            // inside the country iteration.
                            System.err.println(key + " is invalid! value is [" + pstr + "]");
                        }
                    }
                }
            }
        }
    }

    /**
     * A spec has six '%'-separated fields: exact regex, sequential group, bracketed fuzzy group
     * list, then the same three for the fuzzy regex. Each list needs at least one number, because
     * "[]" strips to "", and parsing "" throws. A '%' inside a regex would shift the fields.
     */
    private static FuzzyPattern getFuzzyPattern(Map<String, FuzzyPattern> patterns, String pstr) {
        FuzzyPattern fzpattern = patterns.get(pstr);
        if (fzpattern == null) {
            String[] strings = pstr.split("\\%");
            DoorNumberRegex pattern =
                    new DoorNumberRegex(strings[0], Integer.parseInt(strings[1]),
                            stringArray2IntArray(strings[2].substring(1,
                                    strings[2].length() - 1).split(",")));
            DoorNumberRegex fuzzyPattern =
                    new DoorNumberRegex(strings[3], Integer.parseInt(strings[4]),
                            stringArray2IntArray(strings[5].substring(1,
                                    strings[5].length() - 1).split(",")));
            fzpattern = new FuzzyPattern(pattern, fuzzyPattern);
            // Only fully parsed specs are cached, because a parse failure throws before this line.
            patterns.put(pstr, fzpattern);
        }
        return fzpattern;
    }

    /**
     * Integer.parseInt rejects padded entries such as " 2" with NumberFormatException, which the
     * loader's callers catch per spec.
     */
    private static int[] stringArray2IntArray(String[] ss) {
        int[] ints = new int[ss.length];
        for (int i = 0; i < ss.length; i++) {
            ints[i] = Integer.parseInt(ss[i]);
        }
        return ints;
    }

    /**
     * Linear scan with case-sensitive comparison; returns null when no constant has the code,
     * including when code is null.
     */
    public static DoorNumberPattern parseFromCode(String code) {
        DoorNumberPattern[] values = DoorNumberPattern.values();
        for (DoorNumberPattern pattern : values) {
            if (pattern.getCode().equals(code)) {
                return pattern;
            }
        }

        return null;
    }

    /**
     * Get door number regular expression
     */
    public DoorNumberRegex getPattern() {
        return pattern;
    }

    /**
     * Get door code number
     */
    public String getCode() {
        return code;
    }

    /**
     * Get the fuzzy pattern
     */
    public List<FuzzyPattern> getFuzzyPatterns(ACCountry country) {
        // Null when the constant never appeared in the fuzzy file or has no list for that country.
        if (fuzzyPatterns != null) {
            return fuzzyPatterns.get(country);
        }

        return null;
    }

    /**
     * Get the supported country
     */
    public List<ACCountry> getSupportedCountries() {
        // Returns the field itself, so changes made by a caller alter this constant's country set.
        return this.supportedCountries;
    }

    /**
     * Judge whether the pattern is valid in the country or not
     */
    public boolean isValidInCountry(ACCountry country) {
        return supportedCountries.contains(country);
    }

    /**
     * Judge whether the query is door number or not
     * 
     * @param query
     */
    public static boolean isDoorNumber(String query, ACCountry country) {
        // Only the exact regexes are consulted; fuzzy patterns play no part here.
        if (getExactMatchedDoorPattern(query, country) != null) {
            return true;
        }
        return false;
    }

    /**
     * Get a matcher for the pattern whose code equals the given code, ignoring case
     * 
     * @param code
     */
    @Deprecated
    public static DoorNumberPatternMatcher getPatternMatcherByCode(String code) {
        for (DoorNumberPattern pattern : DoorNumberPattern.values()) {
            // Case-insensitive, and code must be non-null because the comparison is called on it.
            if (code.equalsIgnoreCase(pattern.code)) {
                // The wrapped match carries an empty string and no fuzzy results.
                return new DoorNumberPatternMatcher(new MatchedDoorNumber(pattern, ""), null);
            }
        }
        return null;
    }

    public static MatchedDoorNumber getExactMatchedDoorPattern(String query, ACCountry country) {
        // Non-Russian queries come back unchanged. A null or empty query is returned as is and
        // then yields null below.
        String normalized = normalize(query, country);
        if (StringUtils.isNotEmpty(query)) {
            // The first constant in declaration order wins. For example, "N123" gives
            // AlphanumericN if the country supports it, else Block, else Alphanumeric3, because
            // all three match that text.
            for (DoorNumberPattern pattern : DoorNumberPattern.values()) {
                if (pattern.isValidInCountry(country)) {
                    if (pattern.getPattern().matches(normalized)) {
                        // The match stores the normalized text, not the raw query.
                        return new MatchedDoorNumber(pattern, normalized);
                    }
                }
            }
        }

        return null;
    }

    public static List<MatchedDoorNumber>
            getFuzzyMatchedDoorPatterns(String query, ACCountry country) {
        // Never null: the list is empty when the query is empty or nothing matches.
        List<MatchedDoorNumber> result = new ArrayList<MatchedDoorNumber>();
        if (StringUtils.isNotEmpty(query)) {
            query = normalize(query, country);
            for (DoorNumberPattern pattern : DoorNumberPattern.values()) {
                if (pattern.isValidInCountry(country)) {
                    if (CollectionUtils.isNotEmpty(pattern.getFuzzyPatterns(country))) {
                        for (FuzzyPattern fuzzyPattern : pattern.getFuzzyPatterns(country)) {
                            // Only the fuzzy half of each pair is tested. Every hit across all
                            // supported constants is collected, in declaration order and then file
                            // order.
                            if (fuzzyPattern.getFuzzyPattern().matches(query)) {
                                result.add(new MatchedDoorNumber(pattern, fuzzyPattern, query));
                            }
                        }
                    }
                }
                
            }
        }

        return result;
    }

    @Deprecated
    public static DoorNumberPatternMatcher matcher(String query, ACCountry country) {
        // Unlike getExactMatchedDoorPattern, the query is not normalized here, so Russian queries
        // are matched as typed.
        MatchedDoorNumber exactResult = null;
        // Fuzzy hits go into a HashSet, so hits that MatchedDoorNumber considers equal are kept
        // once.
        Set<MatchedDoorNumber> fuzzyResult = new HashSet<MatchedDoorNumber>();
        if (StringUtils.isNotEmpty(query)) {
            for (DoorNumberPattern pattern : DoorNumberPattern.values()) {

                if (pattern.isValidInCountry(country)) {
                    // The first exact hit is kept and later ones are ignored, while fuzzy matching
                    // still runs for every supported constant.
                    if (exactResult == null && pattern.getPattern().matches(query)) {
                        exactResult = new MatchedDoorNumber(pattern, query);
                    }
                    
                    if (CollectionUtils.isNotEmpty(pattern.getFuzzyPatterns(country))) {
                        for (FuzzyPattern fuzzyPattern : pattern.getFuzzyPatterns(country)) {
                            if (fuzzyPattern.getFuzzyPattern().matches(query)) {
                                fuzzyResult.add(new MatchedDoorNumber(pattern, fuzzyPattern, query));
                            }
                        }
                    }
                }

            }
        }

        return new DoorNumberPatternMatcher(exactResult, fuzzyResult);
    }
    
    /**
     * Digits, space separators and commas are copied. Each maximal run of other characters is
     * replaced by its root. For example, "12А/3" becomes "12" + root("А/") + "3", because the
     * slash joins the letter run.
     */
    private static String normalize(String query, ACCountry country){
        // current only support russian
        if (!ACCountry.RUSSIA.equals(country)) {
            return query;
        }
        
        if(StringUtils.isEmpty(query)){
            return query;
        }
        
        StringBuilder sb = new StringBuilder();
        StringBuilder wordBuilder = new StringBuilder();
        char[] chars = query.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Character.isSpaceChar covers Unicode space separators but not tabs, so a tab becomes
            // part of a word.
            if (Character.isDigit(c) || Character.isSpaceChar(c) || c == ',') {
                if (wordBuilder.length() > 0) {
                    sb.append(getRootString(country, wordBuilder.toString()));
                    wordBuilder = new StringBuilder();
                }
                sb.append(c);
            } else {
                wordBuilder.append(c);
                // The final run has no delimiter after it, so it is flushed here; without this, a
                // trailing word would be dropped.
                if (i == chars.length - 1) {
                    sb.append(getRootString(country, wordBuilder.toString()));
                }
            }
        }

        return sb.toString();
    }

    /**
     * The repository for the country is looked up on every call. The prefix root is tried first,
     * then the suffix root, and the word is returned unchanged when neither has a root.
     */
    private static String getRootString(ACCountry country, String word) {
        KnowledgeRepository repository =
                KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());

        RootAliasContainer rc = repository.getUnitPrefixRoot(word);
        if (rc == null || rc.getRoot() == null) {
            rc = repository.getUnitSuffixRoot(word);
        }

        if (rc != null && rc.getRoot() != null) {
            return rc.getRoot();
        }

        return word;
    }

    private String code;
    private DoorNumberRegex pattern;
    private Map<ACCountry, List<FuzzyPattern>> fuzzyPatterns;
    private List<ACCountry> supportedCountries;

}
