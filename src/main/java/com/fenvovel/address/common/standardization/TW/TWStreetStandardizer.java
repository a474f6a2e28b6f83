/*
 * Parses a Chinese street string into a body, prefix and suffix directions, a street type and a
 * numeric prefix, using regular expressions built from the knowledge repository's street-suffix
 * and numeric-word lists. generateStreetPatterns compiles these patterns and writes each one under
 * a fixed name, and initialize reads them back under the same names. One of the two must run
 * before any standardizing call, because the pattern fields start out null. Both also pass a
 * "/routenumber" sub-path to the owned CNRouteNumberStandardizer. standardize tries that
 * route-number parser first and otherwise uses standardizeLocalStreetName, which normalizes the
 * text and takes the first pattern that matches; constructStreet then maps each part to its root
 * form where the repository has one.
 */
package com.fenvovel.address.common.standardization.TW;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.CN.CNRouteNumberStandardizer;
import com.fenvovel.address.common.standardization.ComponentStreetStandardizer;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the compiled patterns in mutable instance fields, so each run of generateStreetPatterns or
 * initialize replaces this instance's patterns.
 */
public class TWStreetStandardizer extends ComponentStreetStandardizer
{
    /**
     * Appended to the path both when generateStreetPatterns writes patterns and when initialize
     * reads them, so the route-number standardizer's patterns sit under their own sub-path.
     */
    public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";
    /**
     * Joins several street bodies into one body string in the PATTERN_STREET_NAME_WORD branch; for
     * example, bodies 忠孝 and 福德 become 忠孝~福德.
     */
    private static final String SEPERATOR = "~";

    /**
     * The nine layout patterns are null until generateStreetPatterns compiles them or initialize
     * loads them. The matcher branches in standardizeLocalStreetName read them by group number, so
     * a change to a pattern's layout must be mirrored in those branches.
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
     * Lazy, so the body takes as few characters as the rest of each anchored pattern allows. When
     * a listed suffix overlaps the body's end, this can leave a one-character body, which the
     * length-below-two branches in standardizeLocalStreetName handle.
     */
    public String PATTERN_STREET_NAME = "(.+?)";
    /**
     * Optional trailing door number: digits followed by an optional marker character such as 弄 or
     * 号. It is the last group in each layout pattern.
     */
    public String PATTERN_DOOR_NUMBER_MAY = "(\\d+[弄|号]?)?";
    /**
     * Group 1 is 第 and group 2 is the digits after it; normalizeNumbers keeps only group 2.
     */
    private static Pattern PATTERN_DOOR_NUMBER_ORDINARY = Pattern.compile("(第)(\\d+)");
    /**
     * Optional digits between the body and the street suffix; the branches that read this group
     * store it as numericPrefix.
     */
    public String PATTERN_NUMBER_ROAD_MAY = "(\\d+)?";
    /**
     * Built from the numeric word list; replaceNumbers reads its group 1 as the matched word.
     */
    public Pattern PATTERN_NUMERIC_WORD;
    /**
     * Owned route-number parser. It is given the same repository and a sub-path of the pattern
     * location, and standardize consults it before the local patterns.
     */
    protected final CNRouteNumberStandardizer routeNumberStandardizer = new CNRouteNumberStandardizer();
    /**
     * Optional one-character direction group. It is used once in PATTERN_PART_1 and on both sides
     * of the body in parts 3 to 5, and each use adds a capturing group.
     */
    private String direction = "(东|西|南|北|中)?";
    // Segments of PATTERN_STREET_NAME_WORD; PATTERN_PART_1 depends on the street suffix list.
    private String PATTERN_PART_1;
    /**
     * Second segment: a body, an optional 支, then 段, 线 or 路. Inside PATTERN_STREET_NAME_WORD its
     * groups are 5 (whole), 6 (body) and 7 (type).
     */
    private String PATTERN_PART_2 = "((.+?)[支]?(段|线|路))?";
    /**
     * Third segment, groups 8 to 12: whole segment, prefix direction, body, suffix direction, and
     * 巷 or 段 as the type.
     */
    private String PATTERN_PART_3 = "(" + direction + "(.+?)" + direction + "[支]?(巷|段))?";
    /**
     * Fourth segment, groups 13 to 17, with the same layout and 弄 as the type.
     */
    private String PATTERN_PART_4 = "(" + direction + "(.+?)" + direction + "[支]?(弄))?";
    /**
     * Fifth segment, groups 18 to 22. Its body cannot contain 路, 道, 线, 街 or 桥, and its type group
     * is optional.
     */
    private String PATTERN_PART_5 = "(" + direction + "([^路道线街桥]+?)" + direction + "[支]?(\u8856|号)?)?";
    /**
     * Combination of the five PATTERN_PART segments.
     */
    public Pattern PATTERN_STREET_NAME_WORD;
    // Door numbers written as "N之M号" or "N号之M"
    private Pattern PATTERN_TAIWAN_SPECIAL_DOOR_1 = Pattern.compile("^(.+)(\\d+)(之)(\\d+)(号)$");
    /**
     * In both patterns group 1 is greedy text and group 2 at least one digit, so group 1 keeps
     * every digit but the last. normalizeIndicator concatenates the two groups, so this split does
     * not change its output.
     */
    private Pattern PATTERN_TAIWAN_SPECIAL_DOOR_2 = Pattern.compile("^(.+)(\\d+)(号之)(\\d+)$");

    /**
     * Compiles every pattern from the repository lists and writes each to streetPatternTestingFile
     * under its field name. The route-number standardizer then does the same under the sub-path.
     * The compiled patterns also stay in this instance's fields, and knowledgeRepository must
     * already be set because the lists come from it.
     */
    @Override
    public void generateStreetPatterns(String streetPatternTestingFile)
    {
        String destPath = streetPatternTestingFile;
        // The group indices read later assume the suffix pattern holds exactly one capturing
        // group. This empty default keeps that count when the suffix list is empty, and it matches
        // only the empty string.
        String streetSuffixPattern = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList()))
        {
            streetSuffixPattern = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
        }

        // Must be set before PATTERN_STREET_NAME_WORD is compiled below, because it embeds the
        // suffix pattern. Its groups 1 to 4 are whole segment, body, suffix direction and suffix
        // type.
        PATTERN_PART_1 = "((.+?)" + direction + streetSuffixPattern + ")?";

        // Groups: 1 is the optional prefix direction, 3 the body, 5 the suffix direction, 7 and 9
        // two street suffixes, 10 the door number; the even groups are optional one-character
        // separators. These numbers assume PATTERN_DIRECTION and the suffix pattern each add
        // exactly one group.
        PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = Pattern.compile("^"
                + PATTERN_DIRECTION
                + "?"
                + "([\\s-,]?)"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + PATTERN_DIRECTION
                + "([\\s-,]?)"
                + streetSuffixPattern
                + "([\\s-,]?)"
                + streetSuffixPattern
                + PATTERN_DOOR_NUMBER_MAY
                + "$");
        // Groups: 1 is the body, 3 the first suffix, 5 the direction, 7 the second suffix, 8 the
        // door number.
        PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = Pattern.compile("^"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + streetSuffixPattern
                + "([\\s-,]?)"
                + PATTERN_DIRECTION
                + "([\\s-,]?)"
                + streetSuffixPattern
                + PATTERN_DOOR_NUMBER_MAY + "$");
        // Groups: 1 is the body, 3 and 5 the two suffixes, 6 the door number.
        PATTERN_STREET_TYPE_STREET_TYPE = Pattern.compile("^"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + streetSuffixPattern
                + "([\\s-,]?)" + streetSuffixPattern
                + PATTERN_DOOR_NUMBER_MAY + "$");
        // Groups: 1 is the body, 3 the direction, 5 the optional number, 7 the suffix, 8 the door
        // number.
        PATTERN_DIRECTION_STREET_TYPE_0 = Pattern.compile("^"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + PATTERN_DIRECTION
                + "([\\s-,]?)"
                + PATTERN_NUMBER_ROAD_MAY
                + "([\\s-,]?)"
                + streetSuffixPattern
                + PATTERN_DOOR_NUMBER_MAY + "$");
        // Groups: 1 is the body, 3 the suffix, 5 the direction that follows the suffix, 6 the door
        // number.
        PATTERN_STREET_TYPE_DIRECTION = Pattern.compile("^"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + streetSuffixPattern
                + "([\\s-,]?)"
                + PATTERN_DIRECTION
                + PATTERN_DOOR_NUMBER_MAY
                + "$");
        // Groups: 1 is the prefix direction, 3 the body, 5 the optional number, 7 the suffix, 8
        // the door number.
        PATTERN_DIRECTION_STREET_TYPE_1 = Pattern.compile("^"
                + PATTERN_DIRECTION
                + "([\\s-,]?)"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + PATTERN_NUMBER_ROAD_MAY
                + "([\\s-,]?)"
                + streetSuffixPattern
                + PATTERN_DOOR_NUMBER_MAY + "$");
        // Groups: 1 is the body, 3 the optional number, 5 the suffix, 6 the door number.
        PATTERN_STREET_TYPE = Pattern.compile("^"
                + PATTERN_STREET_NAME
                + "([\\s-,]?)"
                + PATTERN_NUMBER_ROAD_MAY
                + "([\\s-,]?)"
                + streetSuffixPattern
                + PATTERN_DOOR_NUMBER_MAY + "$");
        // Groups: 1 is the body, 3 the direction, 4 the door number; this layout has no street
        // suffix.
        PATTERN_DIRECTION_0 = Pattern.compile("^"
                + PATTERN_STREET_NAME + "([\\s-,]?)"
                + PATTERN_DIRECTION
                + PATTERN_DOOR_NUMBER_MAY + "$");
        // Groups: 1 is the prefix direction, 3 the body, 4 the door number.
        PATTERN_DIRECTION_1 = Pattern.compile("^"
                + PATTERN_DIRECTION + "([\\s-,]?)"
                + PATTERN_STREET_NAME
                + PATTERN_DOOR_NUMBER_MAY + "$");
        PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));

        // All five segments are optional, so this anchored pattern also accepts the empty string.
        // populateData reads the body, direction and type groups of each segment.
        PATTERN_STREET_NAME_WORD = Pattern.compile("^" + PATTERN_PART_1 + PATTERN_PART_2 + PATTERN_PART_3
                + PATTERN_PART_4 + PATTERN_PART_5 + "$");

        // Each name written here must match the name initialize passes to PatternUtil.getPattern,
        // so that each field reloads the pattern written for it.
        PatternUtil.writePattern(PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE, destPath,
                "PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
        PatternUtil.writePattern(PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE, destPath,
                "PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
        PatternUtil.writePattern(PATTERN_STREET_TYPE_STREET_TYPE, destPath, "PATTERN_STREET_TYPE_STREET_TYPE");
        PatternUtil.writePattern(PATTERN_DIRECTION_STREET_TYPE_0, destPath, "PATTERN_DIRECTION_STREET_TYPE_0");
        PatternUtil.writePattern(PATTERN_STREET_TYPE_DIRECTION, destPath, "PATTERN_STREET_TYPE_DIRECTION");
        PatternUtil.writePattern(PATTERN_DIRECTION_STREET_TYPE_1, destPath, "PATTERN_DIRECTION_STREET_TYPE_1");
        PatternUtil.writePattern(PATTERN_STREET_TYPE, destPath, "PATTERN_STREET_TYPE");
        PatternUtil.writePattern(PATTERN_DIRECTION_0, destPath, "PATTERN_DIRECTION_0");
        PatternUtil.writePattern(PATTERN_DIRECTION_1, destPath, "PATTERN_DIRECTION_1");
        PatternUtil.writePattern(PATTERN_NUMERIC_WORD, destPath, "PATTERN_NUMERIC_WORD");
        PatternUtil.writePattern(PATTERN_STREET_NAME_WORD, destPath, "PATTERN_STREET_NAME_WORD");

        // Route-number patterns go to destPath plus the sub-path, which is the same location
        // initialize gives that standardizer.
        routeNumberStandardizer.generateStreetPatterns(destPath + PATTERN_CONFIG_ROUTNUMBER_PATH);
    }

    /**
     * Synchronized so that concurrent callers do not load patterns at the same time. Once init is
     * true, later calls return true at once without reloading.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository repo, String patternConfigPath)
    {
        if (init)
        {
            return true;
        }

        // Runs the base initialization first; its result is ignored, and this method always
        // returns true.
        super.initialize(repo, patternConfigPath);

        // Uses the same sub-path that generateStreetPatterns wrote the route-number patterns to.
        routeNumberStandardizer.initialize(repo, patternConfigPath + PATTERN_CONFIG_ROUTNUMBER_PATH);

        // Each compiled field is read back under the name it was written with. The segment strings
        // such as PATTERN_PART_1 are not reloaded; only the compiled PATTERN_STREET_NAME_WORD is.
        PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = PatternUtil.getPattern(patternConfigPath,
                "PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
        PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = PatternUtil.getPattern(patternConfigPath,
                "PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
        PATTERN_STREET_TYPE_STREET_TYPE = PatternUtil.getPattern(patternConfigPath, "PATTERN_STREET_TYPE_STREET_TYPE");
        PATTERN_DIRECTION_STREET_TYPE_0 = PatternUtil.getPattern(patternConfigPath, "PATTERN_DIRECTION_STREET_TYPE_0");
        PATTERN_STREET_TYPE_DIRECTION = PatternUtil.getPattern(patternConfigPath, "PATTERN_STREET_TYPE_DIRECTION");
        PATTERN_DIRECTION_STREET_TYPE_1 = PatternUtil.getPattern(patternConfigPath, "PATTERN_DIRECTION_STREET_TYPE_1");
        PATTERN_STREET_TYPE = PatternUtil.getPattern(patternConfigPath, "PATTERN_STREET_TYPE");
        PATTERN_DIRECTION_0 = PatternUtil.getPattern(patternConfigPath, "PATTERN_DIRECTION_0");
        PATTERN_DIRECTION_1 = PatternUtil.getPattern(patternConfigPath, "PATTERN_DIRECTION_1");
        PATTERN_NUMERIC_WORD = PatternUtil.getPattern(patternConfigPath, "PATTERN_NUMERIC_WORD");
        PATTERN_STREET_NAME_WORD = PatternUtil.getPattern(patternConfigPath, "PATTERN_STREET_NAME_WORD");

        return true;
    }

    /**
     * Parses using the local patterns only. rawStreet is normalized and tried against
     * PATTERN_STREET_NAME_WORD, then against the layout patterns from most parts to fewest, and
     * the first match decides how its groups map to body, directions, type and numeric prefix.
     * original is passed through to constructStreet as the raw text.
     */
    public Street standardizeLocalStreetName(String original, String rawStreet)
    {

        // Null, empty or whitespace-only input yields null.
        if (StringUtils.isEmpty(rawStreet) || StringUtils.isBlank(rawStreet))
        {
            return null;
        }
        else
        {
            // Parts that no branch fills stay empty strings and reach constructStreet's lookups as
            // they are. prefixStreetType is never assigned in this method.
            String streetBody = "";
            String prefixDirection = "";
            String suffixDirection = "";
            String prefixStreetType = "";
            String suffixStreetType = "";
            String numericPrefix = "";
            // Normalization order: brackets and their contents are dropped,
            // StringHelper.removeConditionPunctuation runs, numeric words become their roots, 第
            // before digits is removed, and 之 door forms become N-M号. Conversion to simplified
            // characters comes last, so the earlier steps see the characters as written.
            String pre_processedInput = StringHelper.removeConditionPunctuation(removeParentheses(rawStreet));

            pre_processedInput = replaceNumbers(pre_processedInput);
            pre_processedInput = normalizeNumbers(pre_processedInput);
            pre_processedInput = normalizeIndicator(pre_processedInput);
            // From here on rawStreet holds the normalized text, which every matcher and the
            // fallback body use.
            rawStreet = LanguageConverter.convertToSimplifiedChinese(pre_processedInput);
            // These lists are filled only by populateData, one entry per non-empty segment group,
            // in segment order.
            List<String> streetBodys = new ArrayList<String>();
            List<String> prefixDirections = new ArrayList<String>();
            List<String> suffixDirections = new ArrayList<String>();
            List<String> suffixStreetTypes = new ArrayList<String>();

            try
            {
                Matcher matcher = null;
                if ((matcher = PATTERN_STREET_NAME_WORD.matcher(rawStreet)).matches())
                {
                    populateData(matcher, streetBodys, prefixDirections, suffixDirections, suffixStreetTypes);
                }

                // Only a parse with more than one body is kept. For example, if 忠孝路 fills the
                // first segment and 福德巷 the third, the body becomes 忠孝~福德 and the type is the
                // first one collected. A single-body parse falls through to the layout patterns
                // below, and this path never sets a numeric prefix.
                if (CollectionUtils.isNotEmpty(streetBodys) && streetBodys.size() > 1)
                {
                    if (CollectionUtils.isNotEmpty(streetBodys))
                    {
                        streetBody = StringUtils.join(streetBodys, SEPERATOR);
                    }
                    if (CollectionUtils.isNotEmpty(prefixDirections))
                    {
                        // Only the first prefix direction, suffix direction and type collected are
                        // kept; any later ones are dropped.
                        prefixDirection = prefixDirections.get(0);
                    }
                    if (CollectionUtils.isNotEmpty(suffixDirections))
                    {
                        suffixDirection = suffixDirections.get(0);
                    }
                    if (CollectionUtils.isNotEmpty(suffixStreetTypes))
                    {
                        suffixStreetType = suffixStreetTypes.get(0);
                    }

                }
                else
                {
                    // Layout patterns are tried from most parts to fewest, and the first full
                    // match wins. If none matches, the whole normalized string becomes the body.
                    Matcher matcher1 = null;
                    if ((matcher1 = PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE.matcher(rawStreet)).matches())
                    {
                        // Body and suffix direction are joined first, and isOneTerm keeps them
                        // joined when the body is a single character. Otherwise they are split,
                        // and the optional prefix direction, which may be null, is trimmed to
                        // empty.
                        String tmpBody = matcher1.group(3) + matcher1.group(5);
                        if (isOneTerm(matcher1.group(3), matcher1.group(5), tmpBody))
                        {
                            streetBody = tmpBody;
                        }
                        else
                        {
                            prefixDirection = StringUtils.trimToEmpty(matcher1.group(1));
                            streetBody = matcher1.group(3);
                            suffixDirection = matcher1.group(5);
                        }
                        // The two suffixes are looked up as one suffix. If the repository knows
                        // the pair, its root is used; otherwise only the second suffix is kept as
                        // the type and the first is discarded.
                        String tmpSuffix = matcher1.group(7) + matcher1.group(9);
                        RootAliasContainer suffixStreetTypeContainer = knowledgeRepository
                                .getStreetSuffixRoot(tmpSuffix);
                        if (suffixStreetTypeContainer != null)
                        {
                            suffixStreetType = suffixStreetTypeContainer.getRoot();
                        }
                        else
                        {
                            suffixStreetType = matcher1.group(9);
                        }
                    }
                    else
                    {

                        Matcher matcher2 = null;
                        if ((matcher2 = PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE.matcher(rawStreet)).matches())
                        {
                            // A one-character body absorbs the first suffix. For example, if 道 and
                            // 路 are listed suffixes and 东 is a direction, 大道东路 gives body 大道,
                            // direction 东 and type 路. A longer body leaves the first suffix out.
                            if (matcher2.group(1).length() < 2)
                            {
                                streetBody = matcher2.group(1) + matcher2.group(3);
                            }
                            else
                            {
                                streetBody = matcher2.group(1);
                            }
                            suffixDirection = matcher2.group(5);
                            suffixStreetType = matcher2.group(7);
                        }
                        else
                        {
                            Matcher matcher3 = null;
                            if ((matcher3 = PATTERN_STREET_TYPE_STREET_TYPE.matcher(rawStreet)).matches())
                            {
                                if (matcher3.group(1).length() < 2)
                                {

                                    // The same merge for a one-character body; the second suffix
                                    // becomes the type.
                                    streetBody = matcher3.group(1) + matcher3.group(3);
                                    suffixStreetType = matcher3.group(5);
                                }
                                else
                                {
                                    streetBody = matcher3.group(1);
                                    // A longer body keeps only group 1. The pair of suffixes is
                                    // looked up as one, falling back to the second suffix alone.
                                    String tmpSuffix = matcher3.group(3) + matcher3.group(5);
                                    RootAliasContainer suffixStreetTypeContainer = knowledgeRepository
                                            .getStreetSuffixRoot(tmpSuffix);
                                    if (suffixStreetTypeContainer != null)
                                    {
                                        suffixStreetType = suffixStreetTypeContainer.getRoot();
                                    }
                                    else
                                    {
                                        suffixStreetType = matcher3.group(5);
                                    }
                                }

                            }
                            else
                            {
                                Matcher matcher4 = null;
                                if ((matcher4 = PATTERN_DIRECTION_STREET_TYPE_0.matcher(rawStreet)).matches())
                                {
                                    // Body and direction are joined or split by isOneTerm, as in
                                    // the first layout.
                                    String tmpBody = matcher4.group(1) + matcher4.group(3);

                                    if (isOneTerm(matcher4.group(1), matcher4.group(3), tmpBody))
                                    {
                                        streetBody = tmpBody;
                                    }
                                    else
                                    {
                                        streetBody = matcher4.group(1);
                                        suffixDirection = matcher4.group(3);
                                    }
                                    // In this layout a trailing door number is appended to the
                                    // body.
                                    if (StringUtils.isNotEmpty(matcher4.group(8)))
                                    {
                                        streetBody = streetBody + matcher4.group(8);
                                    }
                                    // Digits between the direction and the suffix become the
                                    // numeric prefix.
                                    if (StringUtils.isNotEmpty(matcher4.group(5)))
                                    {
                                        numericPrefix = matcher4.group(5);
                                    }
                                    suffixStreetType = matcher4.group(7);
                                }
                                else
                                {
                                    Matcher matcher5 = null;
                                    if ((matcher5 = PATTERN_STREET_TYPE_DIRECTION.matcher(rawStreet)).matches())
                                    {
                                        // Here the direction follows the suffix, and both are
                                        // stored as found.
                                        streetBody = matcher5.group(1);
                                        suffixStreetType = matcher5.group(3);
                                        suffixDirection = matcher5.group(5);
                                    }
                                    else
                                    {
                                        Matcher matcher6 = null;
                                        if ((matcher6 = PATTERN_DIRECTION_STREET_TYPE_1.matcher(rawStreet))
                                                .matches())
                                        {

                                            String tmpBody = matcher6.group(1) + matcher6.group(3);

                                            // As in the PATTERN_DIRECTION_1 branch, the
                                            // single-character check is on group(3), the body,
                                            // rather than group(1), the direction.
                                            if (isOneTerm(matcher6.group(3), matcher6.group(1), tmpBody))
                                            {
                                                streetBody = tmpBody;
                                            }
                                            else
                                            {
                                                prefixDirection = matcher6.group(1);
                                                streetBody = matcher6.group(3);
                                            }
                                            // Digits before the suffix become the numeric prefix;
                                            // this layout's door-number group is not read.
                                            if (StringUtils.isNotEmpty(matcher6.group(5)))
                                            {
                                                numericPrefix = matcher6.group(5);
                                            }
                                            suffixStreetType = matcher6.group(7);
                                        }
                                        else
                                        {
                                            Matcher matcher7 = null;
                                            if ((matcher7 = PATTERN_STREET_TYPE.matcher(rawStreet)).matches())
                                            {

                                                // A one-character body is handled separately, since
                                                // the lazy body may have given characters to the
                                                // number or the suffix.
                                                if (matcher7.group(1).length() < 2)
                                                {
                                                    // With no number, characters move from the front of
                                                    // the suffix into the body until the rest is itself
                                                    // a known suffix. For example, if 大道 matched as the
                                                    // suffix and 道 alone is known, the body gains 大 and
                                                    // the type becomes 道. If no tail is known the suffix
                                                    // stays whole, and a one-character suffix skips the
                                                    // loop.
                                                    if (StringUtils.isEmpty(matcher7.group(3)))
                                                    {
                                                        streetBody = matcher7.group(1);
                                                        suffixStreetType = matcher7.group(5);
                                                        int j = 1;
                                                        String tmpSuffix = "";
                                                        // j counts the leading suffix characters handed to
                                                        // the body, so the first known tail found is the
                                                        // longest one.
                                                        while (j < suffixStreetType.length())
                                                        {
                                                            tmpSuffix = suffixStreetType.substring(j);

                                                            RootAliasContainer tmpSuffix_StreetTypeContainer = knowledgeRepository
                                                                    .getStreetSuffixRoot(tmpSuffix);
                                                            // 如果街道后缀被找到了
                                                            if (tmpSuffix_StreetTypeContainer != null)
                                                            {
                                                                // 先字加进街道主体
                                                                streetBody = streetBody
                                                                        + suffixStreetType.substring(0, j);
                                                                // 街道后缀要生效
                                                                suffixStreetType = tmpSuffix;
                                                                break;
                                                            }
                                                            j++;
                                                        }

                                                    }
                                                    else
                                                    {
                                                        String tmpBody = matcher7.group(1);
                                                        suffixStreetType = matcher7.group(5);
                                                        String tmpPrefix = matcher7.group(3);
                                                        // Two numeric parts are joined; for example, body 3
                                                        // and number 12 give body 312. Otherwise the body
                                                        // takes only the first character of the number and
                                                        // the rest becomes the numeric prefix; for example,
                                                        // body 中 and number 12 give body 中1 and prefix 2.
                                                        if (StringUtils.isNumeric(tmpBody)
                                                                && StringUtils.isNumeric(tmpPrefix))
                                                        {
                                                            streetBody = tmpBody + tmpPrefix;
                                                        }
                                                        else
                                                        {
                                                            streetBody = tmpBody + tmpPrefix.charAt(0);
                                                            if (tmpPrefix.length() > 1)
                                                            {
                                                                numericPrefix = tmpPrefix.substring(1);
                                                            }
                                                        }
                                                    }

                                                }
                                                else
                                                {
                                                    // A body of two or more characters gets any door
                                                    // number appended, and the digits before the suffix
                                                    // become the numeric prefix.
                                                    streetBody = matcher7.group(1);
                                                    if (StringUtils.isNotEmpty(matcher7.group(6)))
                                                    {
                                                        streetBody = streetBody + matcher7.group(6);
                                                    }
                                                    suffixStreetType = matcher7.group(5);
                                                    if (StringUtils.isNotEmpty(matcher7.group(3)))
                                                    {
                                                        numericPrefix = matcher7.group(3);
                                                    }
                                                }

                                            }
                                            else
                                            {
                                                Matcher matcher8 = null;
                                                if ((matcher8 = PATTERN_DIRECTION_0.matcher(rawStreet)).matches())
                                                {
                                                    // A direction follows the body and there is no
                                                    // suffix; the two are joined or split by isOneTerm.
                                                    String tmpBody = matcher8.group(1) + matcher8.group(3);
                                                    if (isOneTerm(matcher8.group(1), matcher8.group(3), tmpBody))
                                                    {
                                                        streetBody = tmpBody;
                                                    }
                                                    else
                                                    {
                                                        streetBody = matcher8.group(1);
                                                        suffixDirection = matcher8.group(3);
                                                    }
                                                }
                                                else
                                                {
                                                    Matcher matcher9 = null;
                                                    if ((matcher9 = PATTERN_DIRECTION_1.matcher(rawStreet))
                                                            .matches())
                                                    {
                                                        // The direction comes before the body. isOneTerm
                                                        // checks the body, group 3, so a one-character body
                                                        // keeps the direction joined to it.
                                                        String tmpBody = matcher9.group(1) + matcher9.group(3);
                                                        if (isOneTerm(matcher9.group(3), matcher9.group(1), tmpBody))
                                                        {
                                                            streetBody = tmpBody;
                                                        }
                                                        else
                                                        {
                                                            prefixDirection = matcher9.group(1);
                                                            streetBody = matcher9.group(3);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // No pattern matched: the whole normalized string is
                                                        // the body and every other part stays empty.
                                                        streetBody = rawStreet;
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

                return constructStreet(original, streetBody, prefixDirection, prefixStreetType, suffixDirection,
                        suffixStreetType, numericPrefix);
            } catch (IllegalStateException e)
            {
                System.out.print(e);
                return null;
            } catch (IndexOutOfBoundsException e)
            {
                System.out.print(e);
                return null;
            }
        }
    }

    /*
     * Populates street segments from the groups matched by PATTERN_STREET_NAME_WORD.
     */
    private void populateData(Matcher matcher, List<String> streetBodys, List<String> prefixDirections,
            List<String> suffixDirections, List<String> suffixStreetTypes)
    {
        // Bodies are groups 2, 6, 10, 15 and 20; suffix directions are 3, 11, 16 and 21; prefix
        // directions are 9, 14 and 19; types are 4, 7, 12, 17 and 22. The whole-segment groups 1,
        // 5, 8, 13 and 18 are skipped. Values are trimmed and appended in segment order, so the
        // caller's get(0) takes the leftmost.
        if (StringUtils.isNotEmpty(matcher.group(2)))
        {
            streetBodys.add(matcher.group(2).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(3)))
        {
            suffixDirections.add(matcher.group(3).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(4)))
        {
            suffixStreetTypes.add(matcher.group(4).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(6)))
        {
            streetBodys.add(matcher.group(6).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(7)))
        {
            suffixStreetTypes.add(matcher.group(7).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(9)))
        {
            prefixDirections.add(matcher.group(9).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(10)))
        {
            streetBodys.add(matcher.group(10).trim().trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(11)))
        {
            suffixDirections.add(matcher.group(11).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(12)))
        {
            suffixStreetTypes.add(matcher.group(12).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(14)))
        {
            prefixDirections.add(matcher.group(14).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(15)))
        {
            streetBodys.add(matcher.group(15).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(16)))
        {
            suffixDirections.add(matcher.group(16).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(17)))
        {
            suffixStreetTypes.add(matcher.group(17).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(19)))
        {
            prefixDirections.add(matcher.group(19).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(20)))
        {
            streetBodys.add(matcher.group(20).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(21)))
        {
            suffixDirections.add(matcher.group(21).trim());
        }
        if (StringUtils.isNotEmpty(matcher.group(22)))
        {
            suffixStreetTypes.add(matcher.group(22).trim());
        }
    }

    // Rewrites "N之M号" / "N号之M" door numbers as "N-M号"
    private String normalizeIndicator(String address)
    {
        // Only a whole-string match is rewritten. For example, 中山路12之3号 and 中山路12号之3 both become
        // 中山路12-3号; anything else is returned unchanged.
        StringBuffer sb = new StringBuffer();
        Matcher m1 = null;
        // The second pattern is tried only when the first fails, and m1 then holds its matcher.
        // Both patterns share the group layout read below, and group 3, the 之 part, is dropped.
        if ((m1 = PATTERN_TAIWAN_SPECIAL_DOOR_1.matcher(address)).matches()
                || (m1 = PATTERN_TAIWAN_SPECIAL_DOOR_2.matcher(address)).matches())
        {
            sb.append(m1.group(1)).append(m1.group(2)).append("-").append(m1.group(4)).append("号");
            return sb.toString();
        }
        else
        {
            return address;
        }
    }

    /**
     * Removes 第 before each run of digits, so 第3段 becomes 3段; a 第 not followed by a digit is kept.
     */
    private String normalizeNumbers(String rawstreet)
    {
        // Strings longer than 100 characters are returned unchanged without matching;
        // replaceNumbers uses the same limit.
        if (rawstreet.length() > 100)
        {
            return rawstreet;
        }
        // 去掉数字前面的“第”
        Matcher matcher = PATTERN_DOOR_NUMBER_ORDINARY.matcher(rawstreet);
        String result = "";
        int lastIndex = 0;
        // Each match copies the text since the previous match, then only the digits, skipping 第.
        while (matcher.find())
        {
            int start = matcher.start(1);
            int end = matcher.end(2);
            result = result + rawstreet.substring(lastIndex, start);
            result = result + matcher.group(2);
            lastIndex = end;
        }
        // The tail after the last match is copied, so with no match the result equals the input.
        result = result + rawstreet.substring(lastIndex, rawstreet.length());
        // result is empty only when the input is empty, and then the input is returned.
        if (StringUtils.isNotEmpty(result))
        {
            return result;
        }
        else
        {
            return rawstreet;

        }

    }

    /**
     * Replaces each numeric word found by PATTERN_NUMERIC_WORD with its repository root, keeps the
     * word where no root exists, and leaves the rest of the text as it was.
     */
    private String replaceNumbers(String rawstreet)
    {
        if (rawstreet.length() > 100)
        {
            return rawstreet;
        }
        // Needs PATTERN_NUMERIC_WORD to be compiled or loaded, and reads its group 1 as the word's
        // span.
        Matcher matcher = PATTERN_NUMERIC_WORD.matcher(rawstreet);
        String result = "";
        int lastIndex = 0;
        while (matcher.find())
        {
            int start = matcher.start(1);
            int end = matcher.end(1);
            String numericword = matcher.group(1);
            RootAliasContainer ns = knowledgeRepository.getNumericWordRoot(numericword);
            // The text between matches is copied before each replacement, so the output keeps the
            // input's order.
            result = result + rawstreet.substring(lastIndex, start);
            result = result + (ns == null ? numericword : ns.getRoot());
            lastIndex = end;
        }
        if (lastIndex < rawstreet.length())
        {
        }
        // Copies whatever follows the last match; with no match the result is the whole input.
        result = result + rawstreet.substring(lastIndex, rawstreet.length());
        if (StringUtils.isNotEmpty(result))
        {
            return result;
        }
        else
        {
            return rawstreet;
        }

    }

    /**
     * Greedy: removes everything from the first opening bracket to the last closing one,
     * half-width or full-width, including the text between. For example, A(b)C（d）E becomes AE.
     */
    private String removeParentheses(String rawstreet)
    {
        return rawstreet.replaceAll("[(|（].*[)|）]", "");
    }

    // A term counts as one term when its first part is a single character.
    private boolean isOneTerm(String str1, String str2, String tmpBody)
    {
        // Only str1 decides; the other two arguments do not affect the result. For example, body 山
        // with direction 东 stays 山东.
        return str1.length() == 1 ? true : false;
    }

    /**
     * Blank input gives null. Otherwise the text is optionally cleaned and the route-number
     * standardizer is tried first. Its Street is returned unless its body is a known direction, in
     * which case a qualifying local parse is preferred; with no route result, the local parse is
     * returned.
     */
    @Override
    public Street standardize(String original, boolean clean)
    {
        if (StringUtils.isEmpty(original) || StringUtils.isBlank(original))
        {
            return null;
        }

        else
        {
            String source;
            if (clean)
            {
                source = cleanUp(original);
            }
            else
            {
                source = original;
            }

            String lowerSource;
            // locale is inherited, and when it is null the default locale lowercases. Only the
            // local parser receives the lowercased text; the route parser gets source.
            if (locale == null)
            {
                lowerSource = source.toLowerCase();
            }
            else
            {
                lowerSource = source.toLowerCase(locale);
            }
            Street street = routeNumberStandardizer.standardize(source, clean);
            // When the route parse's body is itself a direction root, the local parse replaces it
            // only if that parse found no direction and its suffix or prefix type is a strong
            // street type.
            if (street != null && knowledgeRepository.getDirectionRoot(street.getBody()) != null)
            {
                // Prefer the local parse when it has no direction and a strong street type
                Street street2 = standardizeLocalStreetName(source, lowerSource);
                if (street2.getPrefixDirection().isEmpty() && street2.getSuffixDirection().isEmpty()
                        && (knowledgeRepository.getStreetStrongRoot(street2.getSuffixStreetType()) != null
                                || knowledgeRepository.getStreetStrongRoot(street2.getPrefixStreetType()) != null))
                {
                    return street2;
                }
            }
            // If the local parse was rejected above, the route result is returned.
            // standardizeLocalStreetName runs here only when there is no route result.
            return (street != null) ? street : standardizeLocalStreetName(source, lowerSource);

        }
    }

    /**
     * Builds the Street. An article-word body first absorbs one suffix part; then each part is
     * replaced by its repository root where one is found, and parts without a root keep their
     * given text.
     */
    public Street constructStreet(String rawStreet, String streetBody, String prefixDirection,
            String prefixStreetType, String suffixDirection, String suffixStreetType, String numericPrefix)
    {
        // An article word as body absorbs the suffix street type or suffix direction
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), streetBody))
        {
            // Only the suffix type is present: it joins the body after a space and is cleared.
            if (!StringUtils.isEmpty(suffixStreetType) && StringUtils.isEmpty(suffixDirection))
            {
                streetBody = streetBody + " " + suffixStreetType;
                suffixStreetType = "";
            }
            else if (!StringUtils.isEmpty(suffixDirection) && StringUtils.isEmpty(suffixStreetType))
            {
                streetBody = streetBody + " " + suffixDirection;
                suffixDirection = "";
            }
            else if (!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixStreetType))
            {
                // Both parts are present: the one whose last occurrence in rawStreet comes earlier
                // is absorbed, and a part absent from rawStreet gives -1 and so counts as earlier.
                // For example, a type last found at 3 and a direction at 5 means the type joins
                // the body.
                if (rawStreet.lastIndexOf(suffixStreetType) < rawStreet.lastIndexOf(suffixDirection))
                {
                    streetBody = streetBody + " " + suffixStreetType;
                    suffixStreetType = "";
                }
                else
                {
                    streetBody = streetBody + " " + suffixDirection;
                    suffixDirection = "";
                }
            }

        }
        // Primary lookups: directions in the direction roots, types in the prefix and suffix
        // roots, and the numeric prefix in the numeric word roots.
        RootAliasContainer prefixDirectionContainer = knowledgeRepository.getDirectionRoot(prefixDirection);
        RootAliasContainer suffixDirectionContainer = knowledgeRepository.getDirectionRoot(suffixDirection);
        RootAliasContainer prefixStreetTypeContainer = knowledgeRepository.getStreetPrefixRoot(prefixStreetType);
        RootAliasContainer suffixStreetTypeContainer = knowledgeRepository.getStreetSuffixRoot(suffixStreetType);
        RootAliasContainer numericContainer = knowledgeRepository.getNumericWordRoot(numericPrefix);
        // Fallbacks run in order: a prefix type tries the highway prefix roots first, then, like
        // both directions and the suffix type, the common abbreviation roots. The numeric prefix
        // has no fallback.
        if (prefixStreetTypeContainer == null)
        {
            prefixStreetTypeContainer = knowledgeRepository.getHighwayPrefixRoot(prefixStreetType);
        }
        if (null == prefixDirectionContainer)
        {
            prefixDirectionContainer = knowledgeRepository.getCommonAbbrRoot(prefixDirection);
        }
        if (null == suffixDirectionContainer)
        {
            suffixDirectionContainer = knowledgeRepository.getCommonAbbrRoot(suffixDirection);
        }

        if (null == prefixStreetTypeContainer)
        {
            prefixStreetTypeContainer = knowledgeRepository.getCommonAbbrRoot(prefixStreetType);
        }
        if (null == suffixStreetTypeContainer)
        {
            suffixStreetTypeContainer = knowledgeRepository.getCommonAbbrRoot(suffixStreetType);
        }

        // Each container found replaces its part with the root; parts with no container keep their
        // text.
        if (prefixDirectionContainer != null)
        {
            prefixDirection = prefixDirectionContainer.getRoot();
        }
        if (suffixDirectionContainer != null)
        {
            suffixDirection = suffixDirectionContainer.getRoot();
        }
        if (prefixStreetTypeContainer != null)
        {
            prefixStreetType = prefixStreetTypeContainer.getRoot();
        }
        if (suffixStreetTypeContainer != null)
        {
            suffixStreetType = suffixStreetTypeContainer.getRoot();
        }
        if (numericContainer != null)
        {
            numericPrefix = numericContainer.getRoot();
        }
        // When called from standardizeLocalStreetName, rawStreet is that method's original
        // argument, not the normalized text, so the lastIndexOf comparison above searches the
        // original text as well.
        return new Street(rawStreet, streetBody, prefixDirection, prefixStreetType, suffixDirection, suffixStreetType,
                numericPrefix, false);
    }
}
