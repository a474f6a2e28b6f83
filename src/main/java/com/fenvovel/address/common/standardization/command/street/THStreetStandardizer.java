/*
 * Turns a street string into a Street made of a body, prefix and suffix directions, prefix and
 * suffix street types and a numeric word, using regexes built from the knowledge repository's
 * street prefix, suffix and numeric-word lists. initialize loads the same patterns from files
 * under a base path, and generatePatterns rebuilds and writes them; all of these use the field
 * names as keys, so getPatterns, writePattern and initialize share one key set. standardize first
 * asks its own RouteNumberStandardizer, whose patterns live under the /routenumber subpath, and
 * otherwise falls back to local parsing. standardizeLocalStreetName tries the patterns in a fixed
 * order, and constructStreet maps each captured piece to its knowledge root.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.command.routenumber.RouteNumberStandardizer;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class THStreetStandardizer extends AbstractStreetStandardizer {

    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.TH_STREET;

    public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";
    /**
     * Joins a body to the digits that follow a suffix street type; for example, body "n" and
     * digits "12" become "n~12".
     */
    private static final String SEPERATOR = "~";

    /**
     * Each of these is filled either by initialize, from pattern files, or by initializePattern,
     * from knowledge lists. The group indices read in standardizeLocalStreetName must match the
     * way the pattern was built.
     */
    public Pattern PATTERN_DIRECTION_STREET_TYPE_0;
    public Pattern PATTERN_DIRECTION_STREET_TYPE_1;
    public Pattern PATTERN_STREET_TYPE_DIRECTION_0;
    public Pattern PATTERN_STREET_TYPE_DIRECTION_1;
    public Pattern PATTERN_STREET_TYPE_0;
    public Pattern PATTERN_STREET_TYPE_1;
    public Pattern PATTERN_STREET_TYPE_2;
    public Pattern PATTERN_DIRECTION_0;
    public Pattern PATTERN_DIRECTION_1;

    public Pattern PATTERN_STREET_NAME_WORD;
    /**
     * Reluctant, so the street name gives up as many characters as it can to the optional number
     * and type groups that follow it.
     */
    public String PATTERN_STREET_NAME = "(.+?)";
    /**
     * Optional digit run. When no digits are present the group is null, which is why every read of
     * it is guarded by isNotEmpty.
     */
    public String PATTERN_NUMBER_ROAD_MAY = "(\\d+)?";
    public Pattern PATTERN_NUMERIC_WORD;

    /**
     * Owned instance; its initialization, pattern generation and pattern files always use the base
     * path plus PATTERN_CONFIG_ROUTNUMBER_PATH.
     */
    protected final RouteNumberStandardizer routeNumberStandardizer = new RouteNumberStandardizer();

    @Override
    public void standardize(StandardizeObject context) {
        String input = context.getStandardizeString();
        ACCountry country = context.getCountry();
        ACLanguage language = context.getLanguage();

        // Null, empty or whitespace-only input returns at once and leaves the context's normalized
        // name untouched.
        if (StringUtils.isEmpty(input) || StringUtils.isBlank(input)) {
            return;
        }

        // Uses the inherited locale when it is set, else Locale.ROOT. The patterns match against
        // this lowercased copy, while the input as given is passed on as the Street's input.
        String lowerCaseStreetName;
        if (locale == null) {
            lowerCaseStreetName = input.toLowerCase(Locale.ROOT);
        } else {
            lowerCaseStreetName = input.toLowerCase(locale);
        }

        // The whole input is taken as the body, so both route parsing and pattern parsing are
        // skipped.
        if(context.isAllBodyStreetFlag()){
            Street street = standardizeAllBodyLocalStreetName(country, language, input, lowerCaseStreetName);
            context.setNormalizeName(street);
            return;
        }

        // Route parsing runs on a separate context, so its result reaches this context only when
        // it is chosen below.
        StandardizeObject routeContext = StandardizeObject.createInstance(context.getCountry(), input, context.getLocale(), context.isCleanup());
        routeNumberStandardizer.standardize(routeContext);
        final Street routeNormalizedName = (Street) routeContext.getNormalizeName();
        // A route result wins outright unless its body is itself a known direction. In that case
        // the local parse is preferred only when it found no direction and at least one of its
        // street types is a strong street root.
        if (null != routeNormalizedName) {
            //refine process: route32nd st-1st ave-w
            RootAliasContainer container = knowledgeRepository.getDirectionRoot(routeNormalizedName.getBody());
            if (null != container) {
                Street street = standardizeLocalStreetName(country, language, input, lowerCaseStreetName);
                if (null != street && street.getPrefixDirection().isEmpty()
                        && street.getSuffixDirection().isEmpty()
                        && (knowledgeRepository.getStreetStrongRoot(street.getSuffixStreetType()) != null
                        || knowledgeRepository.getStreetStrongRoot(street.getPrefixStreetType()) != null)) {
                    context.setNormalizeName(street);
                } else {
                    context.setNormalizeName(routeNormalizedName);
                }
            } else {
                context.setNormalizeName(routeNormalizedName);
            }
            return;
        }
        // With no route match, the local parse result becomes the normalized name; that result may
        // be null.
        context.setNormalizeName(standardizeLocalStreetName(country, language, input, lowerCaseStreetName));
    }

    @Override
    public void generatePatterns(String p, boolean pre) {
        // With pre true, the patterns are rebuilt from the knowledge repository before writing.
        // Otherwise the patterns currently held, for example those loaded by initialize, are
        // written.
        if (pre) {
            initializePattern();
        }
        writePattern(p, pre);

        // Route patterns go to the subpath, which is the same place initialize reads them from.
        routeNumberStandardizer.generatePatterns(p + PATTERN_CONFIG_ROUTNUMBER_PATH, pre);
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternBasePath) {
        // Synchronized and idempotent: once init is true, later calls return true at once without
        // reloading patterns.
        if (init) {
            return true;
        }
        super.initialize(knowledgeRepository, patternBasePath);

        routeNumberStandardizer.initialize(knowledgeRepository, patternBasePath + PATTERN_CONFIG_ROUTNUMBER_PATH);

        // Each key matches a key used in getPatterns, so a file written by generatePatterns loads
        // back into the same field.
        this.PATTERN_DIRECTION_STREET_TYPE_0 = PatternUtil.getPattern(patternBasePath, "PATTERN_DIRECTION_STREET_TYPE_0");
        this.PATTERN_DIRECTION_STREET_TYPE_1 = PatternUtil.getPattern(patternBasePath, "PATTERN_DIRECTION_STREET_TYPE_1");
        this.PATTERN_STREET_TYPE_DIRECTION_0 = PatternUtil.getPattern(patternBasePath, "PATTERN_STREET_TYPE_DIRECTION_0");
        this.PATTERN_STREET_TYPE_DIRECTION_1 = PatternUtil.getPattern(patternBasePath, "PATTERN_STREET_TYPE_DIRECTION_1");
        this.PATTERN_STREET_TYPE_0 = PatternUtil.getPattern(patternBasePath, "PATTERN_STREET_TYPE_0");
        this.PATTERN_STREET_TYPE_1 = PatternUtil.getPattern(patternBasePath, "PATTERN_STREET_TYPE_1");
        this.PATTERN_STREET_TYPE_2 = PatternUtil.getPattern(patternBasePath, "PATTERN_STREET_TYPE_2");
        this.PATTERN_DIRECTION_0 = PatternUtil.getPattern(patternBasePath, "PATTERN_DIRECTION_0");
        this.PATTERN_DIRECTION_1 = PatternUtil.getPattern(patternBasePath, "PATTERN_DIRECTION_1");
        this.PATTERN_STREET_NAME_WORD = PatternUtil.getPattern(patternBasePath, "PATTERN_STREET_NAME_WORD");
        this.PATTERN_NUMERIC_WORD = PatternUtil.getPattern(patternBasePath, "PATTERN_NUMERIC_WORD");

        return true;
    }

    @Override
    protected boolean initializePattern() {
        // Returns false when the parent's pattern setup fails; getPatterns then returns an empty
        // map.
        if (!super.initializePattern()) {
            return false;
        }

        // With an empty list, the type slot becomes the empty group "()". It matches only the
        // empty string but still counts as one group, so the group indices stay the same.
        String strCustomizedStreetPostType = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetPrefixList())) {
            strCustomizedStreetPostType = createPatternFromAliasContainers(knowledgeRepository.getStreetPrefixList());
        }
        String strCustomizedStreetRearType = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList())) {
            strCustomizedStreetRearType = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
        }
        // Every piece forms one group; here, for example, direction is 1, separator 2, prefix type
        // 3, separator 4, digits 5, separator 6 and name 7. The extraction code assumes
        // PATTERN_DIRECTION and each alias alternation add exactly one group, and each separator
        // group takes at most one character.
        PATTERN_DIRECTION_STREET_TYPE_0 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]?)" + strCustomizedStreetPostType + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + PATTERN_STREET_NAME + "$");
        PATTERN_DIRECTION_STREET_TYPE_1 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]?)" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + strCustomizedStreetRearType + "$");
        PATTERN_STREET_TYPE_DIRECTION_0 = Pattern.compile("^" + strCustomizedStreetPostType + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_DIRECTION + "$");
        PATTERN_STREET_TYPE_DIRECTION_1 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + strCustomizedStreetRearType + "([\\s-,]?)" + PATTERN_DIRECTION + "$");

        PATTERN_STREET_TYPE_0 = Pattern.compile("^" + strCustomizedStreetPostType + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + PATTERN_STREET_NAME + "$");
        PATTERN_STREET_TYPE_1 = Pattern.compile("^" + strCustomizedStreetPostType + "([\\s-,]?)" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "$");
        PATTERN_STREET_TYPE_2 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + strCustomizedStreetRearType + "$");

        PATTERN_DIRECTION_0 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]?)" + PATTERN_STREET_NAME + "$");
        PATTERN_DIRECTION_1 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_DIRECTION + "$");

        // Like PATTERN_STREET_TYPE_2, but with a second optional digit run after the suffix type
        // as group 6; for example, name, separator, digits, separator, type and then digits again.
        PATTERN_STREET_NAME_WORD = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)" + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)" + strCustomizedStreetRearType + PATTERN_NUMBER_ROAD_MAY+ "$");
        // Unanchored and used with find in replaceNumbers, which reads group 1, so the
        // numeric-word alternation must form the first group.
        PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));

        return true;
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean pre) {
        // With pre true, the patterns are rebuilt first. If rebuilding fails, an empty map is
        // returned, without the route patterns as well.
        if (pre) {
            if (!initializePattern()) {
                return new HashMap<>();
            }
        }
        Map<String, Pattern> container = new HashMap<>();
        container.put("PATTERN_DIRECTION_STREET_TYPE_0", PATTERN_DIRECTION_STREET_TYPE_0);
        container.put("PATTERN_DIRECTION_STREET_TYPE_1", PATTERN_DIRECTION_STREET_TYPE_1);
        container.put("PATTERN_STREET_TYPE_DIRECTION_0", PATTERN_STREET_TYPE_DIRECTION_0);
        container.put("PATTERN_STREET_TYPE_DIRECTION_1", PATTERN_STREET_TYPE_DIRECTION_1);
        container.put("PATTERN_STREET_TYPE_0", PATTERN_STREET_TYPE_0);
        container.put("PATTERN_STREET_TYPE_1", PATTERN_STREET_TYPE_1);
        container.put("PATTERN_STREET_TYPE_2", PATTERN_STREET_TYPE_2);
        container.put("PATTERN_DIRECTION_0", PATTERN_DIRECTION_0);
        container.put("PATTERN_DIRECTION_1", PATTERN_DIRECTION_1);
        container.put("PATTERN_STREET_NAME_WORD", PATTERN_STREET_NAME_WORD);
        container.put("PATTERN_NUMERIC_WORD", PATTERN_NUMERIC_WORD);

        // Route patterns are merged last, so a route key equal to a street key replaces the street
        // entry.
        container.putAll(routeNumberStandardizer.getPatterns(pre));
        return container;
    }

    /**
     * With pre true, getPatterns runs initializePattern again, so the street patterns are compiled
     * once more after generatePatterns has already built them.
     */
    private void writePattern(String p, boolean pre) {
        //route patterns are written by the route number standardizer
        Set<String> keySet = routeNumberStandardizer.getPatterns(pre).keySet();

        //write street patterns
        for (Map.Entry<String, Pattern> patternEntry : getPatterns(pre).entrySet()) {
            // Any key also returned by the route standardizer is skipped, even when a street
            // pattern shares the name.
            if (keySet.contains(patternEntry.getKey())) {
                continue;
            }
            PatternUtil.writePattern(patternEntry.getValue(), p, patternEntry.getKey());
        }
    }

    public Street standardizeLocalStreetName(ACCountry country, ACLanguage language, String strInput, String strStreetName) {
        // Returns null for null, empty or whitespace-only text; strInput is only passed through to
        // constructStreet.
        if (StringUtils.isEmpty(strStreetName) || StringUtils.isBlank(strStreetName)) {
            return null;
        }
        String body = "";
        String prefixDirection = "";
        String suffixDirection = "";
        String prefixType = "";
        String suffixType = "";
        String numericWord = "";
        /*
            Non-English name
         */
        strStreetName = StringHelper.removeConditionPunctuation(removeParentheses(strStreetName));
        String streetNumberOld = replaceNumbers(strStreetName);
        strStreetName = streetNumberOld;
        strStreetName = StringUtils.remove(strStreetName, " ");
        try {
            // The patterns are tried in a fixed order and the first full match wins: name-word
            // first, then direction with type, type with direction, the type-only forms and
            // finally the direction-only forms. Reordering them changes which parts are captured
            // for inputs that several patterns accept.
            Matcher matcherNameWord = PATTERN_STREET_NAME_WORD.matcher(strStreetName);
            Matcher matcher;
            if (matcherNameWord.matches()) {
                body = matcherNameWord.group(1);
                suffixType = matcherNameWord.group(5);
                if (StringUtils.isNotEmpty(matcherNameWord.group(3))) {
                    numericWord = matcherNameWord.group(3);
                }
                // Digits after the suffix type stay in the body, joined by SEPERATOR, rather than
                // becoming the numeric word.
                if(StringUtils.isNotEmpty(matcherNameWord.group(6))){
                    body += SEPERATOR+matcherNameWord.group(6);
                }
            } else if ((matcher = PATTERN_DIRECTION_STREET_TYPE_0.matcher(strStreetName)).matches()) {
                prefixDirection = matcher.group(1);
                prefixType = matcher.group(3);
                body = matcher.group(7);

                if (StringUtils.isNotEmpty(matcher.group(5))) {
                    numericWord = matcher.group(5);
                }
            } else if ((matcher = PATTERN_DIRECTION_STREET_TYPE_1.matcher(strStreetName)).matches()) {
                prefixDirection = matcher.group(1);
                body = matcher.group(3);
                if (StringUtils.isNotEmpty(matcher.group(5))) {
                    numericWord = matcher.group(5);
                }
                suffixType = matcher.group(7);
            } else if ((matcher = PATTERN_STREET_TYPE_DIRECTION_0.matcher(strStreetName)).matches()) {
                prefixType = matcher.group(1);
                if (StringUtils.isNotEmpty(matcher.group(3))) {
                    numericWord = matcher.group(3);
                }
                body = matcher.group(5);
                suffixDirection = matcher.group(7);
            } else if ((matcher = PATTERN_STREET_TYPE_DIRECTION_1.matcher(strStreetName)).matches()) {
                body = matcher.group(1);
                if (StringUtils.isNotEmpty(matcher.group(3))) {
                    numericWord = matcher.group(3);
                }
                suffixType = matcher.group(5);
                suffixDirection = matcher.group(7);
            } else if ((matcher = PATTERN_STREET_TYPE_2.matcher(strStreetName)).matches()) {
                body = matcher.group(1);
                if (StringUtils.isNotEmpty(matcher.group(3))) {
                    numericWord = matcher.group(3);
                }
                suffixType = matcher.group(5);
            } else if ((matcher = PATTERN_STREET_TYPE_0.matcher(strStreetName)).matches()) {
                prefixType = matcher.group(1);
                if (StringUtils.isNotEmpty(matcher.group(3))) {
                    numericWord = matcher.group(3);
                }
                body = matcher.group(5);
            } else if ((matcher = PATTERN_STREET_TYPE_1.matcher(strStreetName)).matches()) {
                prefixType = matcher.group(1);
                body = matcher.group(3);
                if (StringUtils.isNotEmpty(matcher.group(5))) {
                    numericWord = matcher.group(5);
                }
            } else if ((matcher = PATTERN_DIRECTION_0.matcher(strStreetName)).matches()) {
                prefixDirection = matcher.group(1);
                body = matcher.group(3);
            } else if ((matcher = PATTERN_DIRECTION_1.matcher(strStreetName)).matches()) {
                body = matcher.group(1);
                suffixDirection = matcher.group(3);
            } else {
                // No pattern matched, so the whole cleaned string becomes the body and every other
                // part stays empty.
                body = strStreetName;
            }
            return constructStreet(country, language, strInput, body, prefixDirection, prefixType, suffixDirection, suffixType, numericWord);
        } catch (IllegalStateException e) {
            System.out.print(e);
            return null;
        } catch (IndexOutOfBoundsException e) {
            System.out.print(e);
            return null;
        }
    }


    public Street standardizeAllBodyLocalStreetName(ACCountry country, ACLanguage language, String strInput, String strStreetName){
        // Same blank check and cleanup as standardizeLocalStreetName, but with no pattern
        // matching: the cleaned string is the whole body and the other parts are empty, so
        // constructStreet only looks up empty directions, types and numeric word.
        if (StringUtils.isEmpty(strStreetName) || StringUtils.isBlank(strStreetName)) {
            return null;
        }
        String body = "";
        String prefixDirection = "";
        String suffixDirection = "";
        String prefixType = "";
        String suffixType = "";
        String numericWord = "";

        /*
            Non-English name
         */
        strStreetName = StringHelper.removeConditionPunctuation(removeParentheses(strStreetName));
        String streetNumberOld = replaceNumbers(strStreetName);
        strStreetName = streetNumberOld;
        strStreetName = StringUtils.remove(strStreetName, " ");

        //all body street regards as the name
        body = strStreetName;

        // Any exception from constructStreet is printed and turned into a null result.
        try {
            return constructStreet(country, language, strInput, body, prefixDirection, prefixType, suffixDirection, suffixType, numericWord);
        }catch(Exception e){
            System.out.print(e);
            return null;
        }
    }

    private String removeParentheses(String s) {
        // Greedy match from the first opening bracket to the last closing one, ASCII or
        // full-width. For example, a(b)c(d)e becomes ae.
        return s.replaceAll("[(（].*[)）]", "");
    }

    /**
     * Copies the text between the numeric words found by PATTERN_NUMERIC_WORD and replaces each
     * such word with its knowledge root; a word with no root keeps its own text.
     */
    private String replaceNumbers(String st) {
        // Strings longer than 100 characters are returned unchanged, without any regex scan.
        if (st.length() > 100) {
            return st;
        }
        Matcher matcher = PATTERN_NUMERIC_WORD.matcher(st);
        String number = "";
        StringBuffer sb = new StringBuffer();
        int replaceFrom = 0;
        while (matcher.find()) {
            int start = matcher.start(1);
            String old = matcher.group(1);
            RootAliasContainer numberContainer = knowledgeRepository.getNumericWordRoot(old);
            sb.append(st.substring(replaceFrom, start));
            if (null == numberContainer) {
                sb.append(old);
            } else {
                sb.append(numberContainer.getRoot());
            }
            replaceFrom = matcher.end(1);
        }
        if (replaceFrom < st.length()) {

        }
        // Appends the tail after the last match, or the whole string when nothing matched.
        sb.append(st.substring(replaceFrom, st.length()));
        number = sb.toString();
        // The built string is empty only when st is empty, and then st itself is returned.
        if (StringUtils.isNotEmpty(number)) {
            return number;
        } else {
            return st;
        }
    }

    /**
     * Maps each captured piece to its knowledge root and builds the Street. Pieces with no root
     * keep their captured text.
     */
    public Street constructStreet(ACCountry country,
                                  ACLanguage language,
                                  String strInput,
                                  String body,
                                  String prefixDirection,
                                  String prefixType,
                                  String suffixDirection,
                                  String suffixType, String numericWord) {

        // an article word alone is kept as the body together with a trailing suffix
        if(KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), body)){
            // At most one suffix is merged into the body. When both are present, the one whose
            // last occurrence in strInput comes earlier is merged; for example, a type found at 5
            // and a direction found at 9 merges the type. A suffix not found in strInput counts as
            // -1.
            if(!StringUtils.isEmpty(suffixType) && StringUtils.isEmpty(suffixDirection)){
                body = body + " "+suffixType;
                suffixType = "";
            }else if(!StringUtils.isEmpty(suffixDirection) && StringUtils.isEmpty(suffixType)){
                body = body + " "+suffixDirection;
                suffixDirection = "";
            }else if(!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixType)){
                if(strInput.lastIndexOf(suffixType) < strInput.lastIndexOf(suffixDirection)) {
                    body = body + " "+suffixType;
                    suffixType = "";
                }else{
                    body = body + " "+suffixDirection;
                    suffixDirection = "";
                }
            }
        }

        RootAliasContainer prefixDirectionContainer = knowledgeRepository.getDirectionRoot(prefixDirection);
        RootAliasContainer suffixDirectionContainer = knowledgeRepository.getDirectionRoot(suffixDirection);
        List<RootAliasContainer> prefixTypeContainers = knowledgeRepository.getMultiRoots(prefixType, KnowledgeType.STREET_PREFIX_TYPE);
        List<RootAliasContainer> suffixTypeContainers = knowledgeRepository.getMultiRoots(suffixType, KnowledgeType.STREET_SUFFIX_TYPE);
        RootAliasContainer numericWordContainer = knowledgeRepository.getNumericWordRoot(numericWord);

        // Prefix types are looked up as street prefix types, then highway prefix types, then
        // common abbreviations; suffix types skip the highway step.
        if (CollectionUtils.isEmpty(prefixTypeContainers)) {
            prefixTypeContainers = knowledgeRepository.getMultiRoots(prefixType, KnowledgeType.HIGHWAY_PREFIX_TYPE);
        }

        //check which container
        if (null == prefixDirectionContainer) {
            // A direction with no direction root falls back to a common-abbreviation root.
            prefixDirectionContainer = knowledgeRepository.getCommonAbbrRoot(prefixDirection);
        }
        if (null == suffixDirectionContainer) {
            suffixDirectionContainer = knowledgeRepository.getCommonAbbrRoot(suffixDirection);
        }
        if (CollectionUtils.isEmpty(prefixTypeContainers)) {
            prefixTypeContainers = knowledgeRepository.getMultiRoots(prefixType, KnowledgeType.ABBR_COMMON);
        }
        if (CollectionUtils.isEmpty(suffixTypeContainers)) {
            suffixTypeContainers = knowledgeRepository.getMultiRoots(suffixType, KnowledgeType.ABBR_COMMON);
        }

        // Found directions are replaced by their roots; unknown ones keep the matched text.
        if (null != prefixDirectionContainer) {
            prefixDirection = prefixDirectionContainer.getRoot();
        }
        if (null != suffixDirectionContainer) {
            suffixDirection = suffixDirectionContainer.getRoot();
        }
        List prefixTypes = StandardizerUtils.getStreetUnitRootList(prefixTypeContainers, prefixType);
        List suffixTypes = StandardizerUtils.getStreetUnitRootList(suffixTypeContainers, suffixType);

        if (null != numericWordContainer) {
            numericWord = numericWordContainer.getRoot();
        }
        // The last three arguments pass the body again, plus the prefix and suffix type text as
        // captured, before any root conversion.
        return new Street(strInput, body, prefixDirection, prefixTypes, suffixDirection, suffixTypes, numericWord
                , false, body, prefixType, suffixType);
    }
}
