/*
 * Parses one address token into a unit number and an optional unit type, and stores the result as
 * a UnitName on the StandardizeObject. initialize builds two knowledge-driven patterns from the
 * repository's unit prefix and suffix alias lists. standardize then lowercases the token and
 * tries, in order, an exact front/rear word, the prefix form, the suffix form and nine bare-number
 * forms, keeping the first match. composeUnit maps the captured type to its root alias before
 * building the result. initialize must run before standardize, since the two knowledge patterns
 * stay null until then.
 */
package com.fenvovel.address.common.standardization.command.unitname;

import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The common unit name standardizer.
 * 
 */
public class CommonUnitNameStandardizer extends AbstractStandardizer {

    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.COMMON_UNIT_NAME;
    /**
     * 1st|first|2nd|second|3rd|third|4th|fourth|5th|fifth|6th|sixth|7th|seventh|8th|
     * eighth|9th|ninth|10th|tenth
     */
    public static String PATTERN_UNIT_NUMBER_0 = "1st|first|2nd|second|3rd|third|4th|fourth|5th|fifth|6th|sixth|7th|seventh|8th|eighth|9th|ninth|10th|tenth";

    /**
     * [a-z]{1,2}
     */
    public static String PATTERN_UNIT_NUMBER_1 = "[a-z]{1,2}";

    /**
     * [a-z][\s/-][a-z]
     */
    public static String PATTERN_UNIT_NUMBER_2 = "[a-z][\\s/-][a-z]";

    /**
     * \d{1,5}
     */
    public static String PATTERN_UNIT_NUMBER_3 = "\\d{1,5}";

    /**
     * [a-z]{1,2}[\s-]?\d{1,4}
     */
    public static String PATTERN_UNIT_NUMBER_4 = "[a-z]{1,2}[\\s-]?\\d{1,4}";

    /**
     * \d{1,4}[\s-]?[a-z]
     */
    public static String PATTERN_UNIT_NUMBER_5 = "\\d{1,4}[\\s-]?[a-z]";

    /**
     * \d{1,3}[\s/-]\d{1,3}
     */
    public static String PATTERN_UNIT_NUMBER_6 = "\\d{1,3}[\\s/-]\\d{1,3}";

    /**
     * \d[a-z][\s-]?\d{1,2}
     */
    public static String PATTERN_UNIT_NUMBER_7 = "\\d[a-z][\\s-]?\\d{1,2}";

    /**
     * [a-z][\s-]?\d{1,3}[\s-]?[a-z]
     */
    public static String PATTERN_UNIT_NUMBER_8 = "[a-z][\\s-]?\\d{1,3}[\\s-]?[a-z]";

    /**
     * ^(unit prefix list)(([\s-]?)|(\s?-?#\s?))(number list)$
     */
    public Pattern PATTERN_TOKEN_2_UNIT_0 = null;

    /**
     * ^(number list)\s?(unit suffix list)$
     */
    public Pattern PATTERN_TOKEN_2_UNIT_1 = null;

    /**
     * ^#?\s?(1st|first|2nd|second|3rd|third|4th|fourth|5th|fifth|6th|sixth|7th|seventh|8th|eighth|9th|ninth|
     * 10th|tenth)
     */
    public Pattern PATTERN_TOKEN_1_UNIT_0 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_0 + ")");

    /**
     * ^#?\s?([a-z]{1,2})
     */
    public Pattern PATTERN_TOKEN_1_UNIT_1 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_1 + ")");

    /**
     * ^#?\s?([a-z][\s/-][a-z])
     */
    public Pattern PATTERN_TOKEN_1_UNIT_2 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_2 + ")");

    /**
     * ^#?\s?(\d{1,5})
     */
    public Pattern PATTERN_TOKEN_1_UNIT_3 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_3 + ")");

    /**
     * ^#?\s?([a-z]{1,2}[\s-]?\d{1,4})
     */
    public Pattern PATTERN_TOKEN_1_UNIT_4 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_4 + ")");

    /**
     * ^#?\s?(\d{1,4}[\s-]?[a-z])
     */
    public Pattern PATTERN_TOKEN_1_UNIT_5 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_5 + ")");

    /**
     * ^#?\s?(\d{1,3}[\s/-]\d{1,3})
     */
    public Pattern PATTERN_TOKEN_1_UNIT_6 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_6 + ")");

    /**
     * ^#?\s?(\d[a-z][\s-]?\d{1,2})
     */
    public Pattern PATTERN_TOKEN_1_UNIT_7 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_7 + ")");

    /**
     * ^#?\s?([a-z][\s-]?\d{1,3}[\s-]?[a-z])
     */
    public Pattern PATTERN_TOKEN_1_UNIT_8 = Pattern.compile("^#?\\s?(" + PATTERN_UNIT_NUMBER_8 + ")");

    /**
     * Must stay sorted because standardize looks tokens up with Arrays.binarySearch, and
     * initialize sorts it in place. A token equal to one of these words becomes the unit by
     * itself, with an empty type.
     */
    private static final String[] pure_prefix = new String[] { "front", "frnt", "rear" };

    /**
     * Left empty because this standardizer builds its patterns in initialize from the knowledge
     * repository rather than from a pattern path.
     */
    @Override
    public void generatePatterns(String nothing, boolean needCleanUp) {
        // do nothing.
    }

    /**
     * Returns a new empty map on every call, so callers never see the patterns built in
     * initialize.
     */
    @Override
    public Map<String, Pattern> getPatterns(boolean needCleanUp) {
        // do nothing.
        return new HashMap<String, Pattern>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String locale) {
        // Returns early once the init flag is set. The method is synchronized, so concurrent
        // callers run the pattern build one at a time.
        if (init) {
            return true;
        }
        super.initialize(knowledgeRepository, locale);
        Arrays.sort(pure_prefix);

        List<String> list = new ArrayList<String>();
        list.add(PATTERN_UNIT_NUMBER_0);
        list.add(PATTERN_UNIT_NUMBER_1);
        list.add(PATTERN_UNIT_NUMBER_2);
        list.add(PATTERN_UNIT_NUMBER_3);
        list.add(PATTERN_UNIT_NUMBER_4);
        list.add(PATTERN_UNIT_NUMBER_5);
        list.add(PATTERN_UNIT_NUMBER_6);
        list.add(PATTERN_UNIT_NUMBER_7);
        list.add(PATTERN_UNIT_NUMBER_8);
        // Joins the nine number forms into one capturing group, e.g.
        // "(1st|first|...|[a-z][\s-]?\d{1,3}[\s-]?[a-z])". None of the parts has a group of its
        // own, so group numbering in the patterns built from it depends only on what surrounds it.
        String pattern_unit_number = "(" + StringUtils.join(list.toArray(), "|") + ")";

        // "()" is an empty capturing group, so with no prefixes in the repository the pattern
        // still has a group 1 that matches nothing, and the later group indexes stay the same.
        String pattern_unit_prefix = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getUnitPrefixList())) {
            pattern_unit_prefix = createPatternFromAliasContainers(knowledgeRepository.getUnitPrefixList());
        }
        // Group 1 is the prefix, 2 the whole separator, 3 the plain space or hyphen separator, 4
        // the '#' form and 5 the number, which is why standardize reads groups 1 and 5. This
        // assumes the prefix part adds exactly one group. For a prefix alternation matching "apt",
        // "apt #12" gives group 1 "apt" and group 5 "12".
        PATTERN_TOKEN_2_UNIT_0 = Pattern.compile("^" + pattern_unit_prefix + "(([\\s-]?)|(\\s?-?#\\s?))"
                + pattern_unit_number + "$");

        String pattern_unit_suffix = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getUnitSuffixList())) {
            pattern_unit_suffix = createPatternFromAliasContainers(knowledgeRepository.getUnitSuffixList());
        }
        // Group 1 is an ordinal word or a number of one to five digits, and group 2 is the suffix.
        // For a suffix alternation matching "floor", "2nd floor" gives unit "2nd" and type
        // "floor". Only these two number forms are allowed here, not the full list.
        PATTERN_TOKEN_2_UNIT_1 = Pattern.compile("^(" + PATTERN_UNIT_NUMBER_0 + "|" + PATTERN_UNIT_NUMBER_3 + ")"
                + "\\s?" + pattern_unit_suffix + "$");
        return true;
    }

    @Override
    public void standardize(StandardizeObject standardizeObject) {
        String standardizeString = standardizeObject.getStandardizeString();
        // resetLocale runs before the blank check, so even an empty token updates the locale.
        if (standardizeObject.getLocale() != null) {
            resetLocale(standardizeObject.getLocale());
        }
        // Null, empty and whitespace-only tokens return here, leaving the object without a
        // normalized name.
        if (StringUtils.isEmpty(standardizeString) || StringUtils.isBlank(standardizeString)) {
            return;
        }

        String originalString = standardizeString;
        if (standardizeObject.isCleanup()) {
            // When cleanup is requested, the cleaned text is both what gets matched and what
            // UnitName keeps as its original string.
            originalString = cleanUp(standardizeString);
        }

        String afterLower;
        // Locale.ROOT keeps lowercasing independent of the JVM default when no locale is set.
        if (locale == null) {
            afterLower = originalString.toLowerCase(Locale.ROOT);
        } else {
            afterLower = originalString.toLowerCase(locale);
        }

        String unit = "";
        String unitType = "";
        try {
            if (Arrays.binarySearch(pure_prefix, afterLower) >= 0) {
                unit = afterLower;
            } else {
                Matcher matcher;
                // Branches are tried in order and the first full match wins. matches() requires
                // the whole token to match, so the '^' in each pattern adds nothing beyond that.
                // Moving a broader pattern ahead of a narrower one changes which groups are
                // captured.
                if ((matcher = PATTERN_TOKEN_2_UNIT_0.matcher(afterLower)).matches()) {
                    unitType = matcher.group(1);
                    unit = matcher.group(5);
                } else if ((matcher = PATTERN_TOKEN_2_UNIT_1.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                    unitType = matcher.group(2);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_0.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_1.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_2.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_3.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_4.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_5.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_6.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_7.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else if ((matcher = PATTERN_TOKEN_1_UNIT_8.matcher(afterLower)).matches()) {
                    unit = matcher.group(1);
                } else {
                    // A token that fits no form is left without a normalized name.
                    return;
                }
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            return;
        }
        UnitName unitName = composeUnit(originalString, unit, unitType);
        standardizeObject.setNormalizeName(unitName);
    }

    /**
     * Compose unit name, the unit type might be decode unit suffix. if decoded, it should be transfer to unit type.
     * 
     * @param originalString <code>String</code>
     * @param unitNumber <code>String</code> the unit number.
     * @param unitType <code>String</code> the unit type.
     * @return the <code>UnitName</code> object.
     */
    protected UnitName composeUnit(String originalString, String unitNumber, String unitType) {
        // The captured type is looked up among unit prefix aliases even when it came from the
        // suffix pattern. If found, it is replaced by its root; otherwise it is kept as captured,
        // including the empty type.
        RootAliasContainer rootAlias = knowledgeRepository.getUnitPrefixRoot(unitType);
        if (rootAlias != null) {
            unitType = rootAlias.getRoot();
        }
        return new UnitName(originalString, unitNumber, unitType);
    }
}
