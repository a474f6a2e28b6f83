/*
 * Splits a street string into body, directions, prefix and suffix types and a street number, then
 * builds a Street from those parts. Regex patterns are either built from the knowledge
 * repository's suffix and numeric-word lists and written to a folder, or read back from that
 * folder by initialize; both paths fill the same public fields under the same keys. standardize is
 * the entry point: it cleans and lowercases the input, then uses the route-number standardizer,
 * the layered local parser or the whole-body path. Both parsing methods run the same normalization
 * chain before matching, and every result goes through constructStreet, which maps the raw parts
 * to repository roots.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.command.routenumber.CNRouteNumberStandardizer;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * tw street standardizer.
 */
public class TWStreetStandardizer extends AbstractStreetStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.TW_STREET;

    public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";

    /**
     * Joins body segments found by the five-part pattern; the parser uses the same literal
     * directly rather than this constant.
     */
    private static final String SEPERATOR = "~";

    /**
     * The pattern fields are public and non-final with no initial value, so they stay null until
     * initializePattern builds them or initialize reads them from the pattern folder.
     */
    public Pattern PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE;

    public Pattern PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE;

    public Pattern PATTERN_STREET_TYPE_STREET_TYPE;

    public Pattern PATTERN_DIRECTION_STREET_TYPE_0;

    public Pattern PATTERN_STREET_TYPE_DIRECTION;

    public Pattern PATTERN_DIRECTION_STREET_TYPE_1;

    public Pattern PATTERN_STREET_TYPE;

    public Pattern PATTERN_DIRECTION_0;

    public Pattern PATTERN_DIRECTION_1;

    /**
     * Lazy, so the name captures as little as possible and leaves the trailing direction, digits,
     * type and door to the later groups.
     */
    public String PATTERN_STREET_NAME = "(.+?)";

    /**
     * Optional trailing door part: digits followed by at most one character from the class. It is
     * the last group of every cascade pattern, so its index changes from pattern to pattern.
     */
    public String PATTERN_DOOR_NUMBER_MAY = "(\\d+[弄|号]?)?";

    /**
     * Matches a fixed leading character directly before digits; normalizeNumbers keeps group 2 and
     * drops group 1.
     */
    private static Pattern PATTERN_DOOR_NUMBER_ORDINARY = Pattern.compile("(第)(\\d+)");

    /**
     * Optional run of digits between a name and its type; the cascade reads it as streetNum or
     * splits it into the body.
     */
    public String PATTERN_NUMBER_ROAD_MAY = "(\\d+)?";

    public Pattern PATTERN_NUMERIC_WORD;

    /**
     * standardize tries this first unless the whole-body flag is set. Its patterns live in the
     * routenumber subfolder and writePattern keeps them out of this folder.
     */
    protected final CNRouteNumberStandardizer routeNumberStandardizer = new CNRouteNumberStandardizer();

    /**
     * One optional capture group of single-character directions, converted to traditional script
     * so it matches input after the same conversion. Each reuse in the parts below adds one group
     * to the combined pattern.
     */
    private String direction = LanguageConverter.convertToTraditionalChinese("(东|西|南|北|中)?");

    /**
     * Assigned in initializePattern because it needs the suffix-type fragment from the repository.
     */
    private String PATTERN_PART_1;

    /**
     * Parts 1 to 5 are joined in order into PATTERN_STREET_NAME_WORD. Each part is wrapped in an
     * optional outer group, and populateData reads the inner groups by absolute index, so adding
     * or removing a group in any part shifts every later index.
     */
    private String PATTERN_PART_2 = LanguageConverter.convertToTraditionalChinese("((.+?)[支]?(段|线|路))?");

    private String PATTERN_PART_3 = "(" + direction + "(.+?)" + direction
            + LanguageConverter.convertToTraditionalChinese("[支]?(巷|段))?");

    private String PATTERN_PART_4 = "(" + direction + "(.+?)" + direction
            + LanguageConverter.convertToTraditionalChinese("[支]?(弄))?");

    /**
     * Unlike parts 3 and 4, the body here excludes a fixed set of characters, so none of them can
     * be absorbed into the last name segment.
     */
    private String PATTERN_PART_5 = "(" + direction + LanguageConverter
            .convertToTraditionalChinese("([^路道线街桥]+?)") + direction
            + LanguageConverter.convertToTraditionalChinese("[支]?(衖|号)?)?");

    public Pattern PATTERN_STREET_NAME_WORD;

    /**
     * Both door patterns use a greedy (.+), so group 2 holds only the last digit before the
     * separator in group 3. normalizeIndicator writes groups 1 and 2 back to back, so no digit is
     * lost.
     */
    private Pattern PATTERN_TAIWAN_SPECIAL_DOOR_1 = Pattern.compile("^(.+)(\\d+)(之)(\\d+)(号)$");

    private Pattern PATTERN_TAIWAN_SPECIAL_DOOR_2 = Pattern.compile("^(.+)(\\d+)(号之)(\\d+)$");

    /**
     * generate patterns.
     *
     * @param folderPath       folder path
     * @param regeneratePatten boolean
     */
    @Override
    public void generatePatterns(String folderPath, boolean regeneratePatten) {
        // Rebuilding first refreshes the fields. writePattern then calls getPatterns with the same
        // flag, which rebuilds once more before it collects the map.
        if (regeneratePatten) {
            initializePattern();
        }
        writePattern(folderPath, regeneratePatten);
        // The route-number patterns are generated into their own subfolder, the same path
        // initialize later reads them from.
        routeNumberStandardizer.generatePatterns(folderPath + "/routenumber", regeneratePatten);
    }

    /**
     * initialize patterns.
     *
     * @return boolean
     */
    @Override
    protected boolean initializePattern() {
        // If the base initialization fails, nothing here is touched and any patterns already held
        // stay in place.
        if (!super.initializePattern()) {
            return false;
        }
        // The empty group still counts as one capture group in place of the suffix alternatives.
        // This keeps the group indexes used by populateData and the cascade unchanged when the
        // repository has no suffixes.
        String patternStreetTypeString = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList())) {
            patternStreetTypeString = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
        }

        // Part 1 holds name, direction and repository suffix type, which become groups 2, 3 and 4
        // of the combined pattern.
        PATTERN_PART_1 = "((.+?)" + direction + patternStreetTypeString + ")?";

        // (tian he)(dong lu) (liang shi pai)(dong lu)(jie)
        PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = Pattern.compile(
                "^" + PATTERN_DIRECTION + "?" + "([\\s-,]?)" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_DIRECTION
                        + "([\\s-,]?)" + patternStreetTypeString + "([\\s-,]?)" + patternStreetTypeString
                        + PATTERN_DOOR_NUMBER_MAY + "$");

        // (liang shi pai)(dong lu) (dong guan)(xi lu)(jie)
        PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]?)" + patternStreetTypeString + "([\\s-,]?)" + PATTERN_DIRECTION
                        + "([\\s-,]?)" + patternStreetTypeString + PATTERN_DOOR_NUMBER_MAY + "$");

        // (er huan)(na lu lu) (cao guan)(xi lu lu)
        PATTERN_STREET_TYPE_STREET_TYPE = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]?)" + patternStreetTypeString + "([\\s-,]?)"
                        + patternStreetTypeString + PATTERN_DOOR_NUMBER_MAY + "$");

        // (er huan)(na lu)(jie) (18)(jie)(nan)
        PATTERN_DIRECTION_STREET_TYPE_0 = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_DIRECTION + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY
                        + "([\\s-,]?)" + patternStreetTypeString + PATTERN_DOOR_NUMBER_MAY + "$");

        // (jian guo men nei)(jie dao) (dong)
        PATTERN_STREET_TYPE_DIRECTION = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]?)" + patternStreetTypeString + "([\\s-,]?)" + PATTERN_DIRECTION
                        + PATTERN_DOOR_NUMBER_MAY + "$");

        // (nan)(12)(jie lu) (19)(jie)(40)(hao)
        PATTERN_DIRECTION_STREET_TYPE_1 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]?)" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY
                        + "([\\s-,]?)" + patternStreetTypeString + PATTERN_DOOR_NUMBER_MAY + "$");

        // (12)(jie lu) (tai chong)(jie)
        PATTERN_STREET_TYPE = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)"
                        + patternStreetTypeString + "?" + PATTERN_DOOR_NUMBER_MAY + "$");

        // (18)(jie)(dong)
        PATTERN_DIRECTION_0 = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_DIRECTION + PATTERN_DOOR_NUMBER_MAY + "$");

        // (dong)(18)(jie)
        PATTERN_DIRECTION_1 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]?)" + PATTERN_STREET_NAME + PATTERN_DOOR_NUMBER_MAY + "$");

        // replaceNumbers reads start(1) and group(1) on every match, so this fragment must provide
        // a first capture group.
        PATTERN_NUMERIC_WORD = Pattern
                .compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));

        // road / section / lane / alley / number parts in sequence
        String name_num_type = PATTERN_PART_1 + PATTERN_PART_2 + PATTERN_PART_3 + PATTERN_PART_4 + PATTERN_PART_5;
        // Anchored at both ends, so the whole normalized string has to split into the five
        // optional parts. Because every part is optional, an empty string also matches.
        PATTERN_STREET_NAME_WORD = Pattern.compile("^" + name_num_type + "$");

        return true;
    }

    /**
     * Collects every pattern field under its own field name. These names are the file keys that
     * initialize reads back, so a key changed here must also change there or the loaded field no
     * longer matches.
     */
    @Override
    public Map<String, Pattern> getPatterns(boolean regeneratePatten) {
        // A failed rebuild returns an empty map, so writePattern then writes nothing for this
        // standardizer.
        if (regeneratePatten && !initializePattern()) {
            return new HashMap<>();
        }
        Map<String, Pattern> patternMap = new HashMap<>();
        patternMap.put("PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE", PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE);
        patternMap.put("PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE", PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE);
        patternMap.put("PATTERN_STREET_TYPE_STREET_TYPE", PATTERN_STREET_TYPE_STREET_TYPE);
        patternMap.put("PATTERN_DIRECTION_STREET_TYPE_0", PATTERN_DIRECTION_STREET_TYPE_0);
        patternMap.put("PATTERN_STREET_TYPE_DIRECTION", PATTERN_STREET_TYPE_DIRECTION);
        patternMap.put("PATTERN_DIRECTION_STREET_TYPE_1", PATTERN_DIRECTION_STREET_TYPE_1);
        patternMap.put("PATTERN_STREET_TYPE", PATTERN_STREET_TYPE);
        patternMap.put("PATTERN_DIRECTION_0", PATTERN_DIRECTION_0);
        patternMap.put("PATTERN_DIRECTION_1", PATTERN_DIRECTION_1);
        patternMap.put("PATTERN_NUMERIC_WORD", PATTERN_NUMERIC_WORD);
        patternMap.put("PATTERN_STREET_NAME_WORD", PATTERN_STREET_NAME_WORD);
        // Route-number entries are added last, so on a key clash they replace this class's entry;
        // writePattern filters them out again by key.
        patternMap.putAll(routeNumberStandardizer.getPatterns(regeneratePatten));
        return patternMap;
    }

    /**
     * Writes each pattern from getPatterns into folderPath under its key, skipping keys owned by
     * the route-number standardizer, which generatePatterns writes to the subfolder.
     */
    private void writePattern(String folderPath, boolean regeneratePatten) {
        Set<String> excludePatterns = routeNumberStandardizer.getPatterns(regeneratePatten).keySet();
        for (Map.Entry<String, Pattern> entry : getPatterns(regeneratePatten).entrySet()) {
            if (excludePatterns.contains(entry.getKey())) {
                continue;
            }
            PatternUtil.writePattern(entry.getValue(), folderPath, entry.getKey());
        }
    }

    /**
     * Synchronized with an early return, so once the inherited init flag is set, later and
     * concurrent calls return without reading the files again.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository repository, String folderPathOfPattern) {
        if (init) {
            return true;
        }
        super.initialize(repository, folderPathOfPattern);
        // Reads the route-number patterns from the subfolder generatePatterns wrote them to.
        routeNumberStandardizer.initialize(repository, folderPathOfPattern + "/routenumber");
        PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = PatternUtil
                .getPattern(folderPathOfPattern, "PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
        PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = PatternUtil
                .getPattern(folderPathOfPattern, "PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
        PATTERN_STREET_TYPE_STREET_TYPE = PatternUtil
                .getPattern(folderPathOfPattern, "PATTERN_STREET_TYPE_STREET_TYPE");
        PATTERN_DIRECTION_STREET_TYPE_0 = PatternUtil
                .getPattern(folderPathOfPattern, "PATTERN_DIRECTION_STREET_TYPE_0");
        PATTERN_STREET_TYPE_DIRECTION = PatternUtil
                .getPattern(folderPathOfPattern, "PATTERN_STREET_TYPE_DIRECTION");
        PATTERN_DIRECTION_STREET_TYPE_1 = PatternUtil
                .getPattern(folderPathOfPattern, "PATTERN_DIRECTION_STREET_TYPE_1");
        PATTERN_STREET_TYPE = PatternUtil.getPattern(folderPathOfPattern, "PATTERN_STREET_TYPE");
        PATTERN_DIRECTION_0 = PatternUtil.getPattern(folderPathOfPattern, "PATTERN_DIRECTION_0");
        PATTERN_DIRECTION_1 = PatternUtil.getPattern(folderPathOfPattern, "PATTERN_DIRECTION_1");
        PATTERN_NUMERIC_WORD = PatternUtil.getPattern(folderPathOfPattern, "PATTERN_NUMERIC_WORD");
        PATTERN_STREET_NAME_WORD = PatternUtil.getPattern(folderPathOfPattern, "PATTERN_STREET_NAME_WORD");
        return true;
    }

    /**
     * Normalizes the input, then tries the five-part pattern and, failing that, nine patterns in a
     * fixed order. The first one that matches decides how groups map to body, directions, type and
     * number; if none matches, the whole normalized string becomes the body.
     */
    public Street standardizeLocalStreetName(String orig, String streetName) {
        // isBlank already covers the empty case, so null, empty and whitespace-only input all
        // return null before any parsing.
        if ((StringUtils.isEmpty(streetName)) || (StringUtils.isBlank(streetName))) {
            return null;
        }
        Street street;
        String streetBody = "";
        String streetPreDirection = "";
        String streetSuffixDirection = "";
        String streetPreType = "";
        String streetSuffixType = "";
        String streetNum = "";
        // Order of normalization: parentheses removed, punctuation removed, number words
        // translated for Chinese, blanks removed. Then come repository numeric words, the ordinal
        // digits, the door separator, and finally traditional-script conversion.
        String fullStreetName = Text2NumberAdapter
                .translate(StringHelper.removeConditionPunctuation(removeParentheses(streetName)),
                        new HashSet<Language>(Arrays.asList(Language.CHINESE)));
        fullStreetName = StringHelper.removeAllBlank(fullStreetName);
        // Repository numeric words become their roots before the digit-based rewrites run, so
        // those rewrites can also catch numbers written as words.
        fullStreetName = replaceNumbers(fullStreetName);
        fullStreetName = normalizeNumbers(fullStreetName);
        fullStreetName = normalizeIndicator(fullStreetName);
        // Converted to traditional script to match the script of the pattern fragments, then any
        // spaces are removed.
        fullStreetName = StringUtils
                .remove(LanguageConverter.convertToTraditionalChinese(fullStreetName), " ");
        // Filled by populateData in part order; only the first direction and first type of each
        // list are used later.
        List<String> bodyList = new ArrayList();
        List<String> preDirectionList = new ArrayList();
        List<String> suffixDirectionList = new ArrayList();
        List<String> typeList = new ArrayList();
        try {
            // The five-part pattern is tried first, and only its full match is used.
            Matcher matcherKeyNumType = PATTERN_STREET_NAME_WORD.matcher(fullStreetName);
            if (matcherKeyNumType.matches()) {
                populateData(matcherKeyNumType, bodyList, preDirectionList, suffixDirectionList, typeList);
            }
            // This result is taken only when at least two body segments were found. Example: a
            // road part with body A and a section part with body B gives streetBody "A~B". A match
            // with a single body falls through to the cascade.
            if ((CollectionUtils.isNotEmpty(bodyList)) && (bodyList.size() > 1)) {
                if (CollectionUtils.isNotEmpty(bodyList)) {
                    streetBody = StringUtils.join(bodyList, "~");
                }
                if (CollectionUtils.isNotEmpty(preDirectionList)) {
                    streetPreDirection = preDirectionList.get(0);
                }
                if (CollectionUtils.isNotEmpty(suffixDirectionList)) {
                    streetSuffixDirection = suffixDirectionList.get(0);
                }
                if (CollectionUtils.isNotEmpty(typeList)) {
                    streetSuffixType = typeList.get(0);
                }
            } else {
                // Groups: 1 leading direction, 3 name, 5 direction, 7 and 9 types, 10 door.
                Matcher matcherDirectionStreetTypeStreetTypeMatcher = PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE
                        .matcher(fullStreetName);
                if (matcherDirectionStreetTypeStreetTypeMatcher.matches()) {
                    String tempBodyStr = matcherDirectionStreetTypeStreetTypeMatcher.group(3)
                            + matcherDirectionStreetTypeStreetTypeMatcher.group(5);
                    // isOneTerm is true only for a one-character name. In that case the name and
                    // the following direction together form the body, and no directions are set.
                    if (isOneTerm(matcherDirectionStreetTypeStreetTypeMatcher.group(3),
                            matcherDirectionStreetTypeStreetTypeMatcher.group(5), tempBodyStr)) {
                        streetBody = tempBodyStr;
                    } else {
                        streetPreDirection = StringUtils
                                .trimToEmpty(matcherDirectionStreetTypeStreetTypeMatcher.group(1));
                        streetBody = matcherDirectionStreetTypeStreetTypeMatcher.group(3);
                        streetSuffixDirection = matcherDirectionStreetTypeStreetTypeMatcher.group(5);
                    }
                    // The two type groups are joined and looked up as one suffix. If the pair is
                    // known, its root is used; otherwise only the second type group is kept.
                    String tempStrSuff = matcherDirectionStreetTypeStreetTypeMatcher.group(7)
                            + matcherDirectionStreetTypeStreetTypeMatcher.group(9);
                    RootAliasContainer streetRootContainer = knowledgeRepository.getStreetSuffixRoot(tempStrSuff);
                    if (streetRootContainer != null) {
                        streetSuffixType = streetRootContainer.getRoot();
                    } else {
                        streetSuffixType = matcherDirectionStreetTypeStreetTypeMatcher.group(9);
                    }
                } else {
                    // Groups: 1 name, 3 type, 5 direction, 7 type, 8 door.
                    Matcher matcherStreetTypeDirectionStreetTypeMatcher = PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE
                            .matcher(fullStreetName);
                    if (matcherStreetTypeDirectionStreetTypeMatcher.matches()) {
                        // A name shorter than two characters absorbs the first type into the body.
                        // From two characters up, group 3 does not reach the result and only group
                        // 7 is used as suffix type.
                        if (matcherStreetTypeDirectionStreetTypeMatcher.group(1).length() < 2) {
                            streetBody = matcherStreetTypeDirectionStreetTypeMatcher.group(1)
                                    + matcherStreetTypeDirectionStreetTypeMatcher.group(3);
                        } else {
                            streetBody = matcherStreetTypeDirectionStreetTypeMatcher.group(1);
                        }
                        streetSuffixDirection = matcherStreetTypeDirectionStreetTypeMatcher.group(5);
                        streetSuffixType = matcherStreetTypeDirectionStreetTypeMatcher.group(7);
                    } else {
                        // Groups: 1 name, 3 and 5 types, 6 door.
                        Matcher matcherStreetTypeStreetTypeMatcher = PATTERN_STREET_TYPE_STREET_TYPE
                                .matcher(fullStreetName);
                        if (matcherStreetTypeStreetTypeMatcher.matches()) {
                            // With a one-character name the first type joins the body and the
                            // second is the suffix. With a longer name the pair is looked up as
                            // one suffix first, then the second type alone is used.
                            if (matcherStreetTypeStreetTypeMatcher.group(1).length() < 2) {
                                streetBody = matcherStreetTypeStreetTypeMatcher.group(1)
                                        + matcherStreetTypeStreetTypeMatcher.group(3);
                                streetSuffixType = matcherStreetTypeStreetTypeMatcher.group(5);
                            } else {
                                streetBody = matcherStreetTypeStreetTypeMatcher.group(1);
                                String tempStrSuff = matcherStreetTypeStreetTypeMatcher.group(3)
                                        + matcherStreetTypeStreetTypeMatcher.group(5);
                                RootAliasContainer streetRootContainer = knowledgeRepository
                                        .getStreetSuffixRoot(tempStrSuff);
                                if (streetRootContainer != null) {
                                    streetSuffixType = streetRootContainer
                                            .getRoot();
                                } else {
                                    streetSuffixType = matcherStreetTypeStreetTypeMatcher.group(5);
                                }
                            }
                        } else {
                            // Groups: 1 name, 3 direction, 5 digits, 7 type, 8 door.
                            Matcher matcherDirectionStreetType0Matcher = PATTERN_DIRECTION_STREET_TYPE_0
                                    .matcher(fullStreetName);
                            if (matcherDirectionStreetType0Matcher.matches()) {
                                String tempStr = matcherDirectionStreetType0Matcher.group(1)
                                        + matcherDirectionStreetType0Matcher.group(3);
                                if (isOneTerm(matcherDirectionStreetType0Matcher.group(1),
                                        matcherDirectionStreetType0Matcher.group(3), tempStr)) {
                                    streetBody = tempStr;
                                } else {
                                    streetBody = matcherDirectionStreetType0Matcher.group(1);
                                    streetSuffixDirection = matcherDirectionStreetType0Matcher.group(3);
                                }
                                // A door part is added after a tilde, e.g. body "X" with door "12"
                                // gives "X~12".
                                if (StringUtils.isNotEmpty(
                                        matcherDirectionStreetType0Matcher.group(8))) {
                                    streetBody = streetBody + "~" + matcherDirectionStreetType0Matcher.group(8);
                                }
                                if (StringUtils.isNotEmpty(
                                        matcherDirectionStreetType0Matcher.group(5))) {
                                    streetNum = matcherDirectionStreetType0Matcher.group(5);
                                }
                                streetSuffixType = matcherDirectionStreetType0Matcher.group(7);
                            } else {
                                // Groups: 1 name, 3 type, 5 direction; a direction after the type
                                // is stored as suffix direction.
                                Matcher matcherStreetTypeDirectionMatcher = PATTERN_STREET_TYPE_DIRECTION
                                        .matcher(fullStreetName);
                                if (matcherStreetTypeDirectionMatcher.matches()) {
                                    streetBody = matcherStreetTypeDirectionMatcher.group(1);
                                    streetSuffixType = matcherStreetTypeDirectionMatcher.group(3);
                                    streetSuffixDirection = matcherStreetTypeDirectionMatcher.group(5);
                                } else {
                                    // Groups: 1 direction, 3 name, 5 digits, 7 type, 8 door.
                                    Matcher matcherStreetType1Matcher = PATTERN_DIRECTION_STREET_TYPE_1
                                            .matcher(fullStreetName);
                                    if (matcherStreetType1Matcher.matches()) {
                                        String tempBodyStr = matcherStreetType1Matcher.group(1)
                                                + matcherStreetType1Matcher.group(3);
                                        // The arguments are swapped so that the length test
                                        // applies to the name. A one-character name gives the body
                                        // direction + name with no prefix direction.
                                        if (isOneTerm(matcherStreetType1Matcher.group(3),
                                                matcherStreetType1Matcher.group(1), tempBodyStr)) {
                                            streetBody = tempBodyStr;
                                        } else {
                                            streetPreDirection = matcherStreetType1Matcher.group(1);
                                            streetBody = matcherStreetType1Matcher.group(3);
                                        }
                                        if (StringUtils.isNotEmpty(
                                                matcherStreetType1Matcher.group(5))) {
                                            streetNum = matcherStreetType1Matcher.group(5);
                                        }
                                        streetSuffixType = matcherStreetType1Matcher.group(7);
                                    } else {
                                        // Groups: 1 name, 3 digits, 5 optional type, 6 door.
                                        Matcher matcherStreetTypeMatcher = PATTERN_STREET_TYPE
                                                .matcher(fullStreetName);
                                        if (matcherStreetTypeMatcher.matches()) {
                                            // A one-character name is handled separately depending
                                            // on whether digits follow it.
                                            if (matcherStreetTypeMatcher.group(1).length() < 2) {
                                                if (StringUtils.isEmpty(matcherStreetTypeMatcher.group(3))) {
                                                    streetBody = matcherStreetTypeMatcher.group(1);
                                                    if (StringUtils.isNotEmpty(
                                                            matcherStreetTypeMatcher.group(5))) {
                                                        streetSuffixType = matcherStreetTypeMatcher.group(5);
                                                    }
                                                    // Moves leading characters of the type into the body
                                                    // until the remainder is a known suffix. Example:
                                                    // type "PQR" tries "QR" first; if known, body gains
                                                    // "P" and type becomes "QR", else "R" is tried. A
                                                    // one-character type skips the loop.
                                                    for (int i = 1; i < streetSuffixType.length(); i++) {
                                                        String sub = streetSuffixType.substring(i);
                                                        RootAliasContainer streetRootContainer = knowledgeRepository.getStreetSuffixRoot(sub);
                                                        if (streetRootContainer != null) {
                                                            streetBody = streetBody + streetSuffixType.substring(0, i);
                                                            streetSuffixType = sub;
                                                            // Returns early from inside the try block;
                                                            // exceptions in constructStreet are still caught
                                                            // below.
                                                            return constructStreet(orig, streetBody, streetPreDirection, streetPreType, streetSuffixDirection, streetSuffixType,
                                                                    streetNum);
                                                        }
                                                    }
                                                    return constructStreet(orig, streetBody, streetPreDirection, streetPreType, streetSuffixDirection, streetSuffixType,
                                                            streetNum);
                                                }
                                                // With digits present, e.g. name "1" and digits "23"
                                                // gives body "123". Name "X" with digits "23" gives
                                                // body "X2" and streetNum "3".
                                                String figureStr = matcherStreetTypeMatcher.group(1);
                                                if (StringUtils.isNotEmpty(
                                                        matcherStreetTypeMatcher.group(5))) {
                                                    streetSuffixType = matcherStreetTypeMatcher.group(5);
                                                }
                                                String charStr = matcherStreetTypeMatcher.group(3);
                                                if ((StringUtils.isNumeric(figureStr))
                                                        && (StringUtils.isNumeric(charStr))) {
                                                    streetBody = figureStr + charStr;
                                                } else {
                                                    streetBody = figureStr + charStr.charAt(0);
                                                    if (charStr.length() > 1) {
                                                        streetNum = charStr.substring(1);
                                                    }
                                                }
                                            } else {
                                                // With a longer name, the door part is appended to
                                                // the body with no separator, unlike the tilde used
                                                // above, and the digits become streetNum.
                                                streetBody = matcherStreetTypeMatcher.group(1);
                                                if (StringUtils.isNotEmpty(
                                                        matcherStreetTypeMatcher.group(6))) {
                                                    streetBody += matcherStreetTypeMatcher.group(6);
                                                }
                                                if (StringUtils.isNotEmpty(
                                                        matcherStreetTypeMatcher.group(5))) {
                                                    streetSuffixType = matcherStreetTypeMatcher.group(5);
                                                }
                                                if (StringUtils.isNotEmpty(
                                                        matcherStreetTypeMatcher.group(3))) {
                                                    streetNum = matcherStreetTypeMatcher.group(3);
                                                }
                                            }
                                        } else {
                                            // Groups: 1 name, 3 direction, 4 door; here the input
                                            // has a direction but no type.
                                            Matcher matcherDirection0Matcher = PATTERN_DIRECTION_0
                                                    .matcher(fullStreetName);
                                            if (matcherDirection0Matcher.matches()) {
                                                String tempStr = matcherDirection0Matcher.group(1)
                                                        + matcherDirection0Matcher.group(3);
                                                if (isOneTerm(matcherDirection0Matcher.group(1),
                                                        matcherDirection0Matcher.group(3), tempStr)) {
                                                    streetBody = tempStr;
                                                } else {
                                                    streetBody = matcherDirection0Matcher.group(1);
                                                    streetSuffixDirection = matcherDirection0Matcher.group(3);
                                                }
                                            } else {
                                                // Groups: 1 direction, 3 name, 4 door.
                                                Matcher matcherDirection1Matcher = PATTERN_DIRECTION_1
                                                        .matcher(fullStreetName);
                                                if (matcherDirection1Matcher.matches()) {
                                                    String tempStr = matcherDirection1Matcher.group(1)
                                                            + matcherDirection1Matcher.group(3);
                                                    if (isOneTerm(matcherDirection1Matcher.group(3),
                                                            matcherDirection1Matcher.group(1),
                                                            tempStr)) {
                                                        streetBody = tempStr;
                                                    } else {
                                                        streetPreDirection = matcherDirection1Matcher.group(1);
                                                        streetBody = matcherDirection1Matcher.group(3);
                                                    }
                                                } else {
                                                    // Nothing matched, so the entire normalized string
                                                    // is the body and every other part stays empty.
                                                    streetBody = fullStreetName;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            street = constructStreet(orig, streetBody, streetPreDirection, streetPreType,
                    streetSuffixDirection, streetSuffixType, streetNum);
        } catch (IllegalStateException e) {
            System.out.print(e);
            return null;
        } catch (IndexOutOfBoundsException e) {
            System.out.print(e);
            return null;
        }
        return street;
    }

    /**
     * Runs the same normalization chain as standardizeLocalStreetName but uses no pattern. The
     * whole normalized string becomes the body, with no directions, types or number.
     */
    public Street standardizeAllBodyLocalStreetName(String orig, String streetName) {
        if ((StringUtils.isEmpty(streetName)) || (StringUtils.isBlank(streetName))) {
            return null;
        }
        String streetBody = streetName;
        String streetPreDirection = "";
        String streetSuffixDirection = "";
        String streetPreType = "";
        String streetSuffixType = "";
        String streetNum = "";

        streetName = Text2NumberAdapter
                .translate(StringHelper.removeConditionPunctuation(removeParentheses(streetName)),
                        new HashSet<Language>(Arrays.asList(Language.CHINESE)));
        streetName = StringHelper.removeAllBlank(streetName);
        streetName = replaceNumbers(streetName);
        streetName = normalizeNumbers(streetName);
        streetName = normalizeIndicator(streetName);
        streetName = StringUtils
                .remove(LanguageConverter.convertToTraditionalChinese(streetName), " ");

        streetBody = streetName;
        Street street;
        // Any exception from constructStreet is printed and gives null.
        try {
            street = constructStreet(orig, streetBody, streetPreDirection, streetPreType,
                    streetSuffixDirection, streetSuffixType, streetNum);
        } catch (Exception e) {
            System.out.print(e);
            return null;
        }
        return street;
    }

    /**
     * Adds the trimmed, non-empty inner groups of the five-part match to the lists in part order.
     * Body comes from groups 2, 6, 10, 15, 20; leading directions from 9, 14, 19; trailing
     * directions from 3, 11, 16, 21; types from 4, 7, 12, 17, 22. The indexes assume the part 1
     * suffix fragment is a single group.
     */
    private void populateData(Matcher matcher, List<String> streetBody,
            List<String> preDirections, List<String> suffixDirections, List<String> streetSuffix) {
        // Part 1 has no leading direction slot, so its one direction is added to the suffix list.
        if (StringUtils.isNotEmpty(matcher.group(2))) {
            streetBody.add(matcher.group(2).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(3))) {
            suffixDirections.add(matcher.group(3).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(4))) {
            streetSuffix.add(matcher.group(4).trim());
        }

        // Part 2 has no direction groups, only body and type.
        if (StringUtils.isNotEmpty(matcher.group(6))) {
            streetBody.add(matcher.group(6).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(7))) {
            streetSuffix.add(matcher.group(7).trim());
        }

        if (StringUtils.isNotEmpty(matcher.group(9))) {
            preDirections.add(matcher.group(9).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(10))) {
            streetBody.add(matcher.group(10).trim().trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(11))) {
            suffixDirections.add(matcher.group(11).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(12))) {
            streetSuffix.add(matcher.group(12).trim());
        }

        if (StringUtils.isNotEmpty(matcher.group(14))) {
            preDirections.add(matcher.group(14).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(15))) {
            streetBody.add(matcher.group(15).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(16))) {
            suffixDirections.add(matcher.group(16).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(17))) {
            streetSuffix.add(matcher.group(17).trim());
        }

        if (StringUtils.isNotEmpty(matcher.group(19))) {
            preDirections.add(matcher.group(19).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(20))) {
            streetBody.add(matcher.group(20).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(21))) {
            suffixDirections.add(matcher.group(21).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(22))) {
            streetSuffix.add(matcher.group(22).trim());
        }
    }

    /**
     * Rewrites a door number whose two digit runs are split by the group 3 separator into the form
     * digits-dash-digits plus the fixed number character, trying the two orders the patterns
     * allow. Example: a body then "12", the separator, "3" and the number character becomes the
     * body then "12-3" and that character. Input matching neither pattern is returned unchanged.
     */
    private String normalizeIndicator(String fullStreetName) {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = PATTERN_TAIWAN_SPECIAL_DOOR_1.matcher(fullStreetName);
        if (matcher.matches()) {
            sb.append(matcher.group(1)).append(matcher.group(2)).append("-")
                    .append(matcher.group(4)).append("号");
        } else {
            matcher = PATTERN_TAIWAN_SPECIAL_DOOR_2.matcher(fullStreetName);
            if (matcher.matches()) {
                sb.append(matcher.group(1)).append(matcher.group(2)).append("-")
                        .append(matcher.group(4)).append("号");
            } else {
                return fullStreetName;
            }
        }
        return sb.toString();
    }

    /**
     * Strings over 100 characters are returned as they are.
     */
    private String normalizeNumbers(String fullStreetName) {
        if (fullStreetName.length() > 100) {
            return fullStreetName;
        }
        Matcher matcher = PATTERN_DOOR_NUMBER_ORDINARY.matcher(fullStreetName);
        int cursor = 0;
        String temp = "";
        // Each match copies the text from the cursor up to the leading character, then only the
        // digits, and moves the cursor past them. Example: "AB", that character, "12", "C" becomes
        // "AB12C".
        while (matcher.find()) {
            int start = matcher.start(1);
            String numId = matcher.group(2);
            temp += fullStreetName.substring(cursor, start);
            temp += numId;
            cursor = matcher.end(2);
        }
        // The tail after the last match is appended. An empty result only comes from empty input,
        // which is then returned as is.
        temp += fullStreetName.substring(cursor, fullStreetName.length());
        if (StringUtils.isNotEmpty(temp)) {
            return temp;
        }
        return fullStreetName;
    }

    /**
     * Strings over 100 characters are returned as they are. Otherwise each numeric-word match is
     * replaced by its repository root, and a word without a root is kept as written.
     */
    private String replaceNumbers(String fullStreetName) {
        if (fullStreetName.length() > 100) {
            return fullStreetName;
        }
        Matcher matcher = PATTERN_NUMERIC_WORD.matcher(fullStreetName);
        int cursor = 0;
        String temp = "";
        while (matcher.find()) {
            int start = matcher.start(1);
            String numId = matcher.group(1);
            RootAliasContainer rootAliasContainer = knowledgeRepository.getNumericWordRoot(numId);
            String number = numId;
            if (rootAliasContainer != null) {
                number = rootAliasContainer.getRoot();
            }
            temp += fullStreetName.substring(cursor, start);
            temp += number;
            cursor = matcher.end(1);
        }
        if (cursor < fullStreetName.length()) {
        }
        temp += fullStreetName.substring(cursor, fullStreetName.length());
        if (StringUtils.isNotEmpty(temp)) {
            return temp;
        }
        return fullStreetName;
    }

    /**
     * Greedy match from the first opening bracket to the last closing one, ASCII or full-width in
     * any mix. For example "A(B)C（D）E" becomes "AE".
     */
    private String removeParentheses(String fullStreetName) {
        return fullStreetName.replaceAll("[(（].*[)）]", "");
    }

    /**
     * True exactly when str1 is one character long. Every caller passes the name group, which
     * always takes part in its match.
     */
    private boolean isOneTerm(String str1, String str2, String parent) {
        return str1.length() == 1;
    }

    @Override
    public void standardize(StandardizeObject standardizeObject) {
        String streetNameString = standardizeObject.getStandardizeString();
        // Empty or blank input leaves the object's normalized name as it was.
        if ((StringUtils.isEmpty(streetNameString)) || (StringUtils.isBlank(streetNameString))) {
            return;
        }
        String cleanUpAddress = streetNameString;
        if (standardizeObject.isCleanup()) {
            cleanUpAddress = cleanUp(streetNameString);
        }
        String normalizedAddress;
        // Without a configured locale, lowercasing uses Locale.ROOT so the result does not depend
        // on the default locale.
        if (locale == null) {
            normalizedAddress = cleanUpAddress.toLowerCase(Locale.ROOT);
        } else {
            normalizedAddress = cleanUpAddress.toLowerCase(locale);
        }

        // The cleaned text is kept as the original line, and the lowercased text is what gets
        // parsed.
        if (standardizeObject.isAllBodyStreetFlag()) {
            standardizeObject.setNormalizeName(standardizeAllBodyLocalStreetName(cleanUpAddress, normalizedAddress));
            return;
        } else {
            // The route-number standardizer runs first and may set the normalized name on the same
            // object.
            routeNumberStandardizer.standardize(standardizeObject);
            if ((standardizeObject.getNormalizeName() != null) && (standardizeObject.getNormalizeName() instanceof Street)) {
                Street routeNumberStreet = (Street) standardizeObject.getNormalizeName();
                // A route-number result is reconsidered only when its body is a known direction.
                // The local parse then replaces it only if that parse has no directions and its
                // suffix or prefix type has a strong root.
                if (knowledgeRepository.getDirectionRoot(routeNumberStreet.getBody()) != null) {
                    Street localStandardizedStreet = standardizeLocalStreetName(cleanUpAddress,
                            normalizedAddress);
                    if ((localStandardizedStreet != null) && (localStandardizedStreet.getPrefixDirection().isEmpty()) && (localStandardizedStreet.getSuffixDirection().isEmpty())
                            && ((
                            knowledgeRepository
                                    .getStreetStrongRoot(localStandardizedStreet.getSuffixStreetType()) != null) || (
                                    knowledgeRepository
                                            .getStreetStrongRoot(localStandardizedStreet.getPrefixStreetType()) != null))) {
                        standardizeObject.setNormalizeName(localStandardizedStreet);
                        return;
                    }
                }
                // In every other case the route-number street stands.
                standardizeObject.setNormalizeName(routeNumberStreet);
            } else {
                // A result that is null or not a Street falls back to the local parse, and a null
                // from that parse is stored as well.
                standardizeObject.setNormalizeName(standardizeLocalStreetName(cleanUpAddress, normalizedAddress));
            }
        }
    }

    /**
     * construct master street.
     *
     * @param orig         address line
     * @param body         String
     * @param dire         String
     * @param type         String
     * @param suffixDire   String
     * @param suffixType   String
     * @param doorNumber   String
     * @return street
     */
    public Street constructStreet(String orig, String body, String dire, String type,
            String suffixDire, String suffixType, String doorNumber) {

        // When the body is an article word, one trailing part is merged into it. If only a type or
        // only a direction is present, that part is used; if both are, the one whose last
        // occurrence in orig comes first is merged. A part absent from orig gives -1 and so counts
        // as earlier.
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), body)) {
            if ((!StringUtils.isEmpty(suffixType)) && (StringUtils.isEmpty(suffixDire))) {
                body = body + " " + suffixType;
                suffixType = "";
            } else if ((!StringUtils.isEmpty(suffixDire)) && (StringUtils.isEmpty(suffixType))) {
                body = body + " " + suffixDire;
                suffixDire = "";
            } else if ((!StringUtils.isEmpty(suffixDire)) && (!StringUtils.isEmpty(suffixType))) {
                if (orig.lastIndexOf(suffixType) < orig.lastIndexOf(suffixDire)) {
                    body = body + " " + suffixType;
                    suffixType = "";
                } else {
                    body = body + " " + suffixDire;
                    suffixDire = "";
                }
            }
        }

        // Directions fall back to common abbreviations when not found as directions. An unknown
        // value keeps its raw text.
        RootAliasContainer directionContainer = knowledgeRepository.getDirectionRoot(dire);
        RootAliasContainer suffixDirectionContainer = knowledgeRepository.getDirectionRoot(suffixDire);

        // Prefix types are looked up as street, then highway, then common abbreviation; suffix
        // types as street suffix, then common abbreviation. Callers in this class always pass an
        // empty prefix type.
        List typeUnitList = knowledgeRepository.getMultiRoots(type, KnowledgeType.STREET_PREFIX_TYPE);
        List suffixTypeUnitList = knowledgeRepository.getMultiRoots(suffixType, KnowledgeType.STREET_SUFFIX_TYPE);

        // A door number that is a known numeric word is replaced by its root; any other value is
        // kept.
        RootAliasContainer streetFigureRootContainer = knowledgeRepository.getNumericWordRoot(doorNumber);

        if (CollectionUtils.isEmpty(typeUnitList)) {
            typeUnitList = knowledgeRepository.getMultiRoots(type, KnowledgeType.HIGHWAY_PREFIX_TYPE);
        }
        if (null == directionContainer) {
            directionContainer = knowledgeRepository.getCommonAbbrRoot(dire);
        }
        if (null == suffixDirectionContainer) {
            suffixDirectionContainer = knowledgeRepository.getCommonAbbrRoot(suffixDire);
        }
        if (CollectionUtils.isEmpty(typeUnitList)) {
            typeUnitList = knowledgeRepository.getMultiRoots(type, KnowledgeType.ABBR_COMMON);
        }
        if (CollectionUtils.isEmpty(suffixTypeUnitList)) {
            suffixTypeUnitList = knowledgeRepository.getMultiRoots(suffixType, KnowledgeType.ABBR_COMMON);
        }

        if (directionContainer != null) {
            dire = directionContainer.getRoot();
        }
        if (suffixDirectionContainer != null) {
            suffixDire = suffixDirectionContainer.getRoot();
        }

        // Root lists are derived from each matched unit list together with its raw type string.
        List standardTypeList = StandardizerUtils.getStreetUnitRootList(typeUnitList, type);
        List standardTypeSuffixList = StandardizerUtils.getStreetUnitRootList(suffixTypeUnitList, suffixType);
        if (streetFigureRootContainer != null) {
            doorNumber = streetFigureRootContainer.getRoot();
        }
        // Street receives the original line and the resolved parts, plus the body again and the
        // raw prefix and suffix types as they stand after the article merge.
        return new Street(orig, body, dire, standardTypeList, suffixDire, standardTypeSuffixList, doorNumber, false, body, type, suffixType);
    }
}
