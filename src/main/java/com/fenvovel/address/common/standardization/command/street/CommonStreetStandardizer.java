package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.command.routenumber.RouteNumberStandardizer;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.standardization.utils.StandardizerUtils;
import com.fenvovel.address.common.util.CustomAliasUtil;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.ArrayList;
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
 * Splits a street string into pre-direction, pre-type, body, suffix type and suffix direction
 * using ordered regex patterns, then maps each part to its knowledge root. Country subclasses
 * extend it through initializeCountryPattern, addCountryPatterns, initializeCountry and
 * standardizeCountryStreetName.
 */
public class CommonStreetStandardizer extends AbstractStreetStandardizer
{
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.COMMON_STREET;
    public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";
    
    public Pattern PATTERN_TOKEN_4_STREET_0;
    public Pattern PATTERN_TOKEN_4_STREET_1;
    public Pattern PATTERN_TOKEN_4_STREET_2;

    public Pattern PATTERN_TOKEN_3_STREET_0;
    public Pattern PATTERN_TOKEN_3_STREET_1;
    public Pattern PATTERN_TOKEN_3_STREET_2;
    public Pattern PATTERN_TOKEN_3_STREET_3;
    public Pattern PATTERN_TOKEN_3_STREET_4;
    public Pattern PATTERN_TOKEN_3_STREET_5;
    public Pattern PATTERN_TOKEN_3_STREET_6;

    public Pattern PATTERN_TOKEN_2_STREET_0;
    public Pattern PATTERN_TOKEN_2_STREET_1;
    public Pattern PATTERN_TOKEN_2_STREET_ATTACHED;
    public Pattern PATTERN_TOKEN_3_STREET_ATTACHED;
    public Pattern PATTERN_TOKEN_2_STREET_2;
    public Pattern PATTERN_TOKEN_2_STREET_3;

    /**
     * The body is lazy. Because of the ^...$ anchors it still covers whatever the trailing parts
     * leave over, but when several splits fit it takes the shortest one, so trailing types and
     * directions claim as many tokens as they can.
     */
    public String PATTERN_STREET_NAME = "(.+?)";

    /**
     * Nested standardizer for route numbers. It shares the knowledge repository and uses
     * patternPath plus "/routenumber".
     */
    protected final RouteNumberStandardizer routeNumberStandardizer = new RouteNumberStandardizer();

    /**
     * Pre-types whose reading by the route-number pass is checked again against a local parse.
     */
    private String[] confusingHighwayPrefix = {"nebraska"};

    /**
     * Parts returned by the country hook. The body starts as null and the other parts as "".
     * isEmpty treats null and "" alike, and an empty item means the generic patterns run.
     */
    protected class StreetItem {
        String body;
        String preDir = "";
        String sufDir = "";
        String preType = "";
        String sufType = "";

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getPreDir() {
            return preDir;
        }

        public void setPreDir(String preDir) {
            this.preDir = preDir;
        }

        public String getSufDir() {
            return sufDir;
        }

        public void setSufDir(String sufDir) {
            this.sufDir = sufDir;
        }

        public String getPreType() {
            return preType;
        }

        public void setPreType(String preType) {
            this.preType = preType;
        }

        public String getSufType() {
            return sufType;
        }

        public void setSufType(String sufType) {
            this.sufType = sufType;
        }

        public boolean isEmpty() {
            return StringUtils.isEmpty(body)
                    && StringUtils.isEmpty(preDir)
                    && StringUtils.isEmpty(preType)
                    && StringUtils.isEmpty(sufDir)
                    && StringUtils.isEmpty(sufType);
        }
    }

    /**
     * With isForceCreate the patterns are first rebuilt from the knowledge lists. The nested
     * route-number standardizer then writes its own patterns under patternPath plus
     * "/routenumber".
     */
    @Override
    public void generatePatterns(String patternPath, boolean isForceCreate)
    {
        if(isForceCreate)
        {
            initializePattern();
        }
        writePattern(patternPath, isForceCreate);
        routeNumberStandardizer.generatePatterns(
                 patternPath + PATTERN_CONFIG_ROUTNUMBER_PATH, isForceCreate);
    }

    /**
     * When the base initialization fails, this returns false and leaves every pattern unchanged.
     */
    @Override
    protected boolean initializePattern()
    {
        if (!super.initializePattern())
        {
            return false;
        }

        // Each of these three pieces must add exactly one capturing group. The group numbers read
        // in standardizeLocalStreetName count direction, separator, type and name groups alike: in
        // PATTERN_TOKEN_4_STREET_0 the direction is group 1, the prefix 3, the body 5 and the
        // suffix direction 7. The "()" default keeps that count when a knowledge list is empty,
        // and it only matches empty text.
        String sPrefix = "()";
        String sSuffix = "()";
        String sAttached = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetPrefixList()))
        {
            sPrefix = createPatternFromAliasContainers(knowledgeRepository.getStreetPrefixList());
        }
        if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList()))
        {
            sSuffix = createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
        }
        if (CollectionUtils.isNotEmpty(attachedAliases))
        {
            sAttached = createPatternFromAttchedAliases(attachedAliases);
        }

        //4token <direction> <prefix type>  <street name> <direction>
        PATTERN_TOKEN_4_STREET_0 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)"
                        + sPrefix + "([\\s-,]+)" + PATTERN_STREET_NAME
                        + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

        //4token <direction> <street name> <suffix type> <direction>
        PATTERN_TOKEN_4_STREET_1 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)"
                        + PATTERN_STREET_NAME + "([\\s-,]+)" + sSuffix
                        + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

        //4token <direction> <street name> <direction> <suffix type>
        PATTERN_TOKEN_4_STREET_2 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)"
                        + PATTERN_STREET_NAME + "([\\s-,]+)"
                        + PATTERN_DIRECTION + "([\\s-,]+)" + sSuffix + "$");

        //3 token <direction> <prefix type> <street name>.
        PATTERN_TOKEN_3_STREET_0 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)"
                        + sPrefix + "([\\s-,]+)" + PATTERN_STREET_NAME + "$");

        //3 token <prefix> <streetname> <direction>
        PATTERN_TOKEN_3_STREET_1 = Pattern.compile("^" + sPrefix + "([\\s-,]+)"
                + PATTERN_STREET_NAME + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

        //3 token <streetname> <suffix> <direction>
        PATTERN_TOKEN_3_STREET_2 = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]+)" + sSuffix
                        + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

        //3 token <direction> <streetname> <suffix>
        PATTERN_TOKEN_3_STREET_3 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)"
                        + PATTERN_STREET_NAME + "([\\s-,]+)" + sSuffix + "$");

        //3 token <prefix> <streetname> <suffix>
        PATTERN_TOKEN_3_STREET_4 = Pattern.compile("^" + sPrefix + "([\\s-,]+)"
                + PATTERN_STREET_NAME + "([\\s-,]+)" + sSuffix + "$");

        //3 token <direction> <streetname> <direction>
        PATTERN_TOKEN_3_STREET_5 = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME
                        + "([\\s-,]+)" + PATTERN_DIRECTION + "$");

        //3 token <streetname> <direction> <suffix>
        PATTERN_TOKEN_3_STREET_6 = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]+)" + PATTERN_DIRECTION
                        + "([\\s-,]+)" + sSuffix + "$");

        //2 token <prefix> <streetname>
        PATTERN_TOKEN_2_STREET_0 = Pattern.compile("^" + sPrefix + "([\\s-,]+)"
                + PATTERN_STREET_NAME + "$");

        //2 token <streetname> <direction>
        PATTERN_TOKEN_2_STREET_2 = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]+)" + PATTERN_DIRECTION
                        + "$");

        //2 token <direction > <streetname>
        PATTERN_TOKEN_2_STREET_3 = Pattern.compile("^" + PATTERN_DIRECTION
                + "([\\s-,]+)" + PATTERN_STREET_NAME + "$");
        //2 token <streetname> <suffix>
        PATTERN_TOKEN_2_STREET_1 = Pattern.compile(
                "^" + PATTERN_STREET_NAME + "([\\s-,]+)" + sSuffix + "$");

        PATTERN_TOKEN_2_STREET_ATTACHED = Pattern.compile(
                "^" + PATTERN_STREET_NAME + sAttached + "$");
        PATTERN_TOKEN_3_STREET_ATTACHED = Pattern.compile(
                "^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_STREET_NAME
                        + sAttached + "$");

        initializeCountryPattern(this.knowledgeRepository);

        return true;
    }

    /**
     * Hook for subclasses. It runs at the end of initializePattern, so the common patterns already
     * exist.
     */
    protected void initializeCountryPattern(KnowledgeRepository knowledgeRepository)
    {

    }

    /**
     * Keys must match the names read in initialize. Without isForceCreate the current fields are
     * returned, which are null if never set. A failed forced build returns an empty map.
     */
    @Override
    public Map<String, Pattern> getPatterns(boolean isForceCreate)
    {
        if (isForceCreate && !initializePattern())
        {
            return new HashMap<>();
        }
        Map<String, Pattern> outMap = new HashMap<>();
        outMap.put("PATTERN_TOKEN_4_STREET_0", PATTERN_TOKEN_4_STREET_0);
        outMap.put("PATTERN_TOKEN_4_STREET_1", PATTERN_TOKEN_4_STREET_1);
        outMap.put("PATTERN_TOKEN_4_STREET_2", PATTERN_TOKEN_4_STREET_2);
        outMap.put("PATTERN_TOKEN_3_STREET_0", PATTERN_TOKEN_3_STREET_0);
        outMap.put("PATTERN_TOKEN_3_STREET_1", PATTERN_TOKEN_3_STREET_1);
        outMap.put("PATTERN_TOKEN_3_STREET_2", PATTERN_TOKEN_3_STREET_2);
        outMap.put("PATTERN_TOKEN_3_STREET_3", PATTERN_TOKEN_3_STREET_3);
        outMap.put("PATTERN_TOKEN_3_STREET_4", PATTERN_TOKEN_3_STREET_4);
        outMap.put("PATTERN_TOKEN_3_STREET_5", PATTERN_TOKEN_3_STREET_5);
        outMap.put("PATTERN_TOKEN_3_STREET_6", PATTERN_TOKEN_3_STREET_6);
        outMap.put("PATTERN_TOKEN_2_STREET_0", PATTERN_TOKEN_2_STREET_0);
        outMap.put("PATTERN_TOKEN_2_STREET_2", PATTERN_TOKEN_2_STREET_2);
        outMap.put("PATTERN_TOKEN_2_STREET_3", PATTERN_TOKEN_2_STREET_3);

        outMap.put("PATTERN_TOKEN_2_STREET_1", PATTERN_TOKEN_2_STREET_1);
        outMap.put("PATTERN_TOKEN_2_STREET_ATTACHED",PATTERN_TOKEN_2_STREET_ATTACHED);
        outMap.put("PATTERN_TOKEN_3_STREET_ATTACHED",PATTERN_TOKEN_3_STREET_ATTACHED);
        addCountryPatterns(outMap);
        // Route-number patterns are added last, so a route-number key with the same name replaces
        // a street pattern.
        outMap.putAll(routeNumberStandardizer.getPatterns(isForceCreate));
        return outMap;
    }

    /**
     * Hook for adding country pattern keys. Whatever is added here gets written, and must be
     * loaded in initializeCountry under the same names.
     */
    protected void addCountryPatterns(Map<String, Pattern> aliases)
    {

    }

    /**
     * getPatterns also returns the route-number patterns. Their keys are skipped here because the
     * nested standardizer writes them under its own "/routenumber" path.
     */
    private void writePattern(String patternPath, boolean isForceCreate)
    {
        Set<String> routeNamberKeySet = routeNumberStandardizer.getPatterns(isForceCreate).keySet();
        for (Map.Entry<String, Pattern> entry :  getPatterns(isForceCreate).entrySet())
        {
            if (routeNamberKeySet.contains(entry.getKey()))
            {
                continue;
            }
            PatternUtil.writePattern(entry.getValue(), patternPath,
                    entry.getKey());
        }
    }

    private void knowledgeListStatistics(String key,List<RootAliasContainer> alisList)
    {
        int aliasCount = 0;
        Set<String> uniqueAliasList = new HashSet<String>();
        for (RootAliasContainer rootAliasContainer:alisList)
        {
            for (Alias invlaid : (rootAliasContainer).getAliasList())
            {
                uniqueAliasList.add(invlaid.getAliasName());
                uniqueAliasList.add(StringHelper.removeConditionPunctuation(invlaid.getAliasName()));
            }

            aliasCount += rootAliasContainer.getAliasList().size();
        }
        System.out.println(key+": Root: "+alisList.size() + ", Alias: " + aliasCount + ", Unique: " + uniqueAliasList.size());
    }

    /**
     * Synchronized and idempotent: once this.init is true, later calls return true without
     * reloading. Each pattern is read from the file named by its key in getPatterns, so renaming
     * one side breaks loading.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepo,
            String patternPath)
    {
        if (this.init)
        {
            return true;
        }
        super.initialize(knowledgeRepo, patternPath);

        routeNumberStandardizer.initialize(knowledgeRepo, patternPath
                + PATTERN_CONFIG_ROUTNUMBER_PATH);

        PATTERN_TOKEN_4_STREET_0 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_4_STREET_0");
        PATTERN_TOKEN_4_STREET_1 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_4_STREET_1");
        PATTERN_TOKEN_4_STREET_2 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_4_STREET_2");

        PATTERN_TOKEN_3_STREET_0 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_0");
        PATTERN_TOKEN_3_STREET_1 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_1");
        PATTERN_TOKEN_3_STREET_2 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_2");
        PATTERN_TOKEN_3_STREET_3 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_3");
        PATTERN_TOKEN_3_STREET_4 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_4");
        PATTERN_TOKEN_3_STREET_5 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_5");
        PATTERN_TOKEN_3_STREET_6 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_3_STREET_6");

        PATTERN_TOKEN_2_STREET_0 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_2_STREET_0");
        PATTERN_TOKEN_2_STREET_2 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_2_STREET_2");
        PATTERN_TOKEN_2_STREET_3 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_2_STREET_3");
        PATTERN_TOKEN_2_STREET_1 = PatternUtil.getPattern(patternPath,
                "PATTERN_TOKEN_2_STREET_1");

        PATTERN_TOKEN_2_STREET_ATTACHED = PatternUtil
                .getPattern(patternPath, "PATTERN_TOKEN_2_STREET_ATTACHED");
        PATTERN_TOKEN_3_STREET_ATTACHED = PatternUtil
                .getPattern(patternPath, "PATTERN_TOKEN_3_STREET_ATTACHED");

        initializeCountry(knowledgeRepo, patternPath);

        return true;
    }

    protected void initializeCountry(KnowledgeRepository knowledgeRepo,
            String patternPath)
    {

    }

    public Street standardizeLocalStreetName(ACCountry country, ACLanguage language, String originalFullStreet, String fullStreet)
    {
        if (StringUtils.isEmpty(fullStreet) || StringUtils.isBlank(fullStreet)) {
            return null;
        }

        String sPreDir = "";
        String sPreTypeInput = "";
        String sSufDir = "";
        String sSufTypeInput = "";
        String sStreetNameInput = "";

        // The patterns run on the folded text with conditional punctuation removed.
        // originalFullStreet is passed on untouched so the original spelling can be restored.
        String sFoldStreet = KnowledgeNormalizer.getICUFoldedString(fullStreet);
        sFoldStreet = StringHelper.removeConditionPunctuation(sFoldStreet);

        // Fast path: without attached aliases and with no separator, no pattern runs. The folded
        // text goes to constructStreet, which replaces the common words.
        if (!bHasAttachedAliases
                && !StringUtils.containsAny(sFoldStreet, " \t\n\r\f\u000B,-/")) {
            return constructStreet(country,
                    language, originalFullStreet, sFoldStreet, sPreDir, sPreTypeInput, sSufDir,
                    sSufTypeInput);
        }
        try {

            // The country hook runs first. A non-empty StreetItem is taken as is and skips every
            // generic pattern. The base hook returns an empty item, so here the patterns always
            // run.
            StreetItem streetItem = standardizeCountryStreetName(country, language, originalFullStreet, sFoldStreet);
            if (!streetItem.isEmpty()) {
                sStreetNameInput = streetItem.getBody();
                sPreDir = streetItem.getPreDir();
                sPreTypeInput = streetItem.getPreType();
                sSufDir = streetItem.getSufDir();
                sSufTypeInput = streetItem.getSufType();
            } else {

            // The patterns are tried from four tokens down to two, and the first match wins. The
            // order matters because the lazy body would otherwise swallow leading parts. If "n"
            // and "e" are directions and "st" is a suffix, "n main st e" also matches
            // PATTERN_TOKEN_3_STREET_2 with body "n main". PATTERN_TOKEN_4_STREET_1 is tried first
            // and gives pre-direction "n", body "main", suffix "st" and suffix direction "e".
            Matcher patternMatcher = PATTERN_TOKEN_4_STREET_0
                    .matcher(sFoldStreet);
            if (patternMatcher.matches())
            {
                sPreDir = patternMatcher.group(1);
                sPreTypeInput = patternMatcher.group(3);
                sStreetNameInput = patternMatcher.group(5);
                sSufDir = patternMatcher.group(7);
            }
            else
            {
                patternMatcher = PATTERN_TOKEN_4_STREET_1
                        .matcher(sFoldStreet);
                if (patternMatcher.matches())
                {
                    sPreDir = patternMatcher.group(1);
                    sStreetNameInput = patternMatcher.group(3);
                    sSufTypeInput = patternMatcher.group(5);
                    sSufDir = patternMatcher.group(7);
                }
                else
                {
                    patternMatcher = PATTERN_TOKEN_4_STREET_2
                            .matcher(sFoldStreet);
                    if (patternMatcher.matches())
                    {
                        // Here group 3 is the body and group 5 the middle direction. When both are
                        // directions and their roots, joined without a space, form another
                        // direction root, the pair is read as one compound direction. That
                        // compound becomes the body and no suffix direction is set.
                        RootAliasContainer dir1 = knowledgeRepository
                                .getDirectionRoot(patternMatcher.group(3));
                        RootAliasContainer dir2 = knowledgeRepository
                                .getDirectionRoot(patternMatcher.group(5));
                        if (dir1 != null && dir2 != null)
                        {
                            String sCompounds = dir1.getRoot() + dir2.getRoot();

                            if (null != knowledgeRepository
                                    .getDirectionRoot(sCompounds))
                            {
                                sPreDir = patternMatcher.group(1);
                                sStreetNameInput = sCompounds;
                                sSufTypeInput = patternMatcher.group(7);
                            }
                            else
                            {
                                sPreDir = patternMatcher.group(1);
                                sStreetNameInput = patternMatcher.group(3);
                                sSufTypeInput = patternMatcher.group(7);
                                sSufDir = patternMatcher.group(5);
                            }
                        }
                        else
                        {
                            sPreDir = patternMatcher.group(1);
                            sStreetNameInput = patternMatcher.group(3);
                            sSufTypeInput = patternMatcher.group(7);
                            sSufDir = patternMatcher.group(5);
                        }
                    }
                    else
                    {
                        patternMatcher = PATTERN_TOKEN_3_STREET_0
                                .matcher(sFoldStreet);
                        if (patternMatcher.matches())
                        {
                            sPreDir = patternMatcher.group(1);
                            sPreTypeInput = patternMatcher.group(3);
                            sStreetNameInput = patternMatcher.group(5);
                        }
                        else
                        {
                            patternMatcher = PATTERN_TOKEN_3_STREET_1
                                    .matcher(sFoldStreet);
                            if (patternMatcher.matches())
                            {
                                sPreTypeInput = patternMatcher.group(1);
                                sStreetNameInput = patternMatcher.group(3);
                                sSufDir = patternMatcher.group(5);
                            }
                            else
                            {
                                patternMatcher = PATTERN_TOKEN_3_STREET_2
                                        .matcher(sFoldStreet);
                                if (patternMatcher.matches())
                                {
                                    sStreetNameInput = patternMatcher.group(1);
                                    sSufTypeInput = patternMatcher.group(3);
                                    sSufDir = patternMatcher.group(5);
                                }
                                else
                                {
                                    patternMatcher = PATTERN_TOKEN_3_STREET_3
                                            .matcher(sFoldStreet);
                                    if (patternMatcher.matches())
                                    {
                                        RootAliasContainer 

                                        dirRoot = knowledgeRepository
                                                .getDirectionRoot(patternMatcher
                                                        .group(3));
                                        // Unlike the root-based join in PATTERN_TOKEN_4_STREET_2,
                                        // this joins the raw matched texts of groups 1 and 3. If
                                        // that compound is a direction, its root becomes the body
                                        // and no pre-direction is kept.
                                        if (null != dirRoot
                                                && knowledgeRepository
                                                        .getDirectionRoot(
                                                                patternMatcher
                                                                        .group(
                                                                                1)
                                                                        + patternMatcher
                                                                                .group(
                                                                                        3)) != null)
                                        {
                                            sStreetNameInput = knowledgeRepository
                                                    .getDirectionRoot(
                                                            patternMatcher
                                                                    .group(1)
                                                                    + patternMatcher
                                                                            .group(
                                                                                    3))
                                                    .getRoot();
                                            sSufTypeInput = patternMatcher
                                                    .group(5);
                                        }
                                        else
                                        {
                                            sPreDir = patternMatcher.group(1);
                                            sStreetNameInput = patternMatcher
                                                    .group(3);
                                            sSufTypeInput = patternMatcher
                                                    .group(5);
                                        }
                                    }
                                    else
                                    {
                                        patternMatcher = PATTERN_TOKEN_3_STREET_4
                                                .matcher(sFoldStreet);
                                        if (patternMatcher.matches())
                                        {
                                            // Both ends matched a type list. A leading strong
                                            // street root stays the pre-type and the trailing type
                                            // folds into the body. Otherwise the leading word
                                            // folds into the body and the trailing one stays the
                                            // suffix type. The two parts are joined with a single
                                            // space, whatever separator the input had.
                                            if (null != knowledgeRepository
                                                    .getStreetStrongRoot(
                                                            patternMatcher.group(
                                                                    1)))
                                            {
                                                sPreTypeInput = patternMatcher
                                                        .group(1);
                                                sStreetNameInput = patternMatcher
                                                        .group(3) + " "
                                                        + patternMatcher
                                                                .group(5);
                                            }
                                            else
                                            {
                                                sStreetNameInput = patternMatcher
                                                        .group(1) + " "
                                                        + patternMatcher
                                                                .group(3);
                                                sSufTypeInput = patternMatcher
                                                        .group(5);
                                            }
                                        }
                                        else
                                        {
                                            patternMatcher = PATTERN_TOKEN_3_STREET_5
                                                    .matcher(sFoldStreet);
                                            if (patternMatcher.matches())
                                            {
                                                sPreDir = patternMatcher
                                                        .group(1);
                                                sStreetNameInput = patternMatcher
                                                        .group(3);
                                                sSufDir = patternMatcher
                                                        .group(5);
                                            }
                                            else
                                            {
                                                patternMatcher = PATTERN_TOKEN_3_STREET_6
                                                        .matcher(sFoldStreet);
                                                if (patternMatcher.matches())
                                                {
                                                    sStreetNameInput = patternMatcher
                                                            .group(1);
                                                    sSufDir = patternMatcher
                                                            .group(3);
                                                    sSufTypeInput = patternMatcher
                                                            .group(5);
                                                }
                                                else
                                                {
                                                    patternMatcher = PATTERN_TOKEN_2_STREET_0
                                                            .matcher(
                                                                    sFoldStreet);
                                                    if (patternMatcher
                                                            .matches())
                                                    {
                                                        // A trailing direction makes the pair body plus
                                                        // suffix direction, unless the leading word is a
                                                        // strong street root. A trailing strong root makes
                                                        // the pair body plus suffix type. Only in the
                                                        // remaining case is it pre-type plus body.
                                                        if (null != knowledgeRepository
                                                                .getDirectionRoot(
                                                                        patternMatcher
                                                                                .group(
                                                                                        3)))
                                                        {
                                                            if (null == knowledgeRepository
                                                                    .getStreetStrongRoot(
                                                                            patternMatcher
                                                                                    .group(
                                                                                            1)))
                                                            {
                                                                sStreetNameInput = patternMatcher
                                                                        .group(
                                                                                1);
                                                                sSufDir = patternMatcher
                                                                        .group(
                                                                                3);
                                                            }
                                                            else
                                                            {
                                                                sPreTypeInput = patternMatcher
                                                                        .group(
                                                                                1);
                                                                sStreetNameInput = patternMatcher
                                                                        .group(
                                                                                3);
                                                            }
                                                        }
                                                        else if (null != knowledgeRepository
                                                                .getStreetStrongRoot(
                                                                        patternMatcher
                                                                                .group(
                                                                                        3)))
                                                        {
                                                            sStreetNameInput = patternMatcher
                                                                    .group(1);
                                                            sSufTypeInput = patternMatcher
                                                                    .group(3);
                                                        }
                                                        else
                                                        {
                                                            sPreTypeInput = patternMatcher
                                                                    .group(1);
                                                            sStreetNameInput = patternMatcher
                                                                    .group(3);
                                                        }
                                                    }
                                                    else
                                                    {

                                                        // Attached forms have no separator between the body
                                                        // and the type. So the attached alias is group 4
                                                        // here (direction 1, separator 2, body 3) and group
                                                        // 2 in the two-token form. In region CN, a folded
                                                        // string ending in "i" never takes either attached
                                                        // split and falls through to the separated patterns.
                                                        if (bHasAttachedAliases
                                                                && null != PATTERN_TOKEN_3_STREET_ATTACHED
                                                                && (patternMatcher = PATTERN_TOKEN_3_STREET_ATTACHED
                                                                        .matcher(
                                                                                sFoldStreet))
                                                                        .matches() && (Region.getCurrentRegion() != Region.CN
                                                                                || !sFoldStreet.endsWith(
                                                                                "i")))
                                                        {

                                                            sPreDir = patternMatcher
                                                                    .group(1);

                                                            sStreetNameInput = patternMatcher
                                                                    .group(3);

                                                            sSufTypeInput = patternMatcher
                                                                    .group(4);

                                                        }
                                                        else
                                                        {
                                                            if (bHasAttachedAliases

                                                                    && (patternMatcher = PATTERN_TOKEN_2_STREET_ATTACHED
                                                                            .matcher(
                                                                                    sFoldStreet))
                                                                            .matches()

                                                                    && (Region.getCurrentRegion() != Region.CN
                                                                            || !sFoldStreet.endsWith(
                                                                            "i")))
                                                            {

                                                                sStreetNameInput = patternMatcher
                                                                        .group(1);

                                                                sSufTypeInput = patternMatcher
                                                                        .group(2);

                                                            }
                                                            else
                                                            {
                                                                patternMatcher = PATTERN_TOKEN_2_STREET_1
                                                                        .matcher(
                                                                                sFoldStreet);
                                                                if (patternMatcher
                                                                        .matches())
                                                                {

                                                                    // The leading word is a direction. If the suffix's
                                                                    // root is a single word, the result is body plus
                                                                    // suffix type. Otherwise the pair is pre-direction
                                                                    // plus body, unless the trailing word is a strong
                                                                    // street root.
                                                                    if (null != knowledgeRepository
                                                                            .getDirectionRoot(
                                                                                    patternMatcher
                                                                                            .group(
                                                                                                    1)))
                                                                    {
                                                                        String suffix = "";

                                                                        RootAliasContainer rc = knowledgeRepository
                                                                                .getStreetSuffixRoot(
                                                                                        patternMatcher
                                                                                                .group(
                                                                                                        3));

                                                                        if (rc != null)
                                                                        {
                                                                            suffix = rc
                                                                                    .getRoot();
                                                                        }

                                                                        // StringUtils.split without a separator splits on
                                                                        // whitespace, so a root like "a b" counts as two
                                                                        // words. A missing root leaves suffix empty and
                                                                        // takes the else branch.
                                                                        if (StringUtils
                                                                                .isNotEmpty(
                                                                                        suffix)
                                                                                && StringUtils
                                                                                        .split(
                                                                                                suffix).length == 1)
                                                                        {
                                                                            sStreetNameInput = patternMatcher
                                                                                    .group(
                                                                                            1);
                                                                            sSufTypeInput = patternMatcher
                                                                                    .group(
                                                                                            3);
                                                                        }
                                                                        else
                                                                        {
                                                                            if (null == knowledgeRepository
                                                                                    .getStreetStrongRoot(
                                                                                            patternMatcher
                                                                                                    .group(
                                                                                                            3)))
                                                                            {
                                                                                sPreDir = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                            else
                                                                            {
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sSufTypeInput = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                        }
                                                                    }
                                                                    else
                                                                    {

                                                                        sStreetNameInput = patternMatcher
                                                                                .group(
                                                                                        1);
                                                                        sSufTypeInput = patternMatcher
                                                                                .group(
                                                                                        3);
                                                                    }
                                                                }
                                                                else
                                                                {

                                                                    patternMatcher = PATTERN_TOKEN_2_STREET_2
                                                                            .matcher(
                                                                                    sFoldStreet);
                                                                    if (patternMatcher
                                                                            .matches())
                                                                    {
                                                                        // Both tokens may be directions. If the first token
                                                                        // is already in root form, it is the body.
                                                                        // Otherwise, if the second is in root form, the
                                                                        // first is the pre-direction. For example, if "n" is
                                                                        // an alias of the root "north", then "north n" gives
                                                                        // body "north" and suffix direction "n", while "n
                                                                        // north" gives pre-direction "n" and body "north".
                                                                        if (null != knowledgeRepository
                                                                                .getDirectionRoot(
                                                                                        patternMatcher
                                                                                                .group(
                                                                                                        1)))
                                                                        {

                                                                            String d1 = knowledgeRepository
                                                                                    .getDirectionRoot(
                                                                                            patternMatcher
                                                                                                    .group(
                                                                                                            1))
                                                                                    .getRoot();

                                                                            if (null == knowledgeRepository
                                                                                    .getDirectionRoot(
                                                                                            patternMatcher
                                                                                                    .group(
                                                                                                            3)))
                                                                            {

                                                                                System.out.println(
                                                                                        patternMatcher
                                                                                                .group(
                                                                                                        0)
                                                                                                + "," + patternMatcher
                                                                                                        .group(
                                                                                                                3));

                                                                            }
                                                                            RootAliasContainer dir2Root = knowledgeRepository
                                                                                    .getDirectionRoot(
                                                                                            patternMatcher
                                                                                                    .group(
                                                                                                            3));
                                                                            String d2 = null == dir2Root ? null
                                                                                    : dir2Root.getRoot();

                                                                            if (d1.equals(patternMatcher
                                                                                    .group(
                                                                                            1)))
                                                                            {
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sSufDir = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                            else if (null != d2 && d2.equals(patternMatcher
                                                                                    .group(
                                                                                            3)))
                                                                            {
                                                                                sPreDir = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                            else
                                                                            {
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sSufDir = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }

                                                                        }
                                                                        else
                                                                        {
                                                                            if (null == knowledgeRepository
                                                                                    .getStreetStrongRoot(
                                                                                            patternMatcher
                                                                                                    .group(
                                                                                                            1)))
                                                                            {
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sSufDir = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                            else
                                                                            {

                                                                                sPreTypeInput = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        patternMatcher = PATTERN_TOKEN_2_STREET_3
                                                                                .matcher(
                                                                                        sFoldStreet);
                                                                        if (patternMatcher
                                                                                .matches())
                                                                        {

                                                                            // A leading strong street root is read as the body,
                                                                            // with the second word as its suffix type. Otherwise
                                                                            // the leading word is a pre-direction.
                                                                            if (null == knowledgeRepository
                                                                                    .getStreetStrongRoot(
                                                                                            patternMatcher
                                                                                                    .group(
                                                                                                            1)))
                                                                            {
                                                                                sPreDir = patternMatcher
                                                                                        .group(
                                                                                                1);
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                3);

                                                                            }
                                                                            else
                                                                            {
                                                                                sStreetNameInput = patternMatcher
                                                                                        .group(
                                                                                                1);

                                                                                sSufTypeInput = patternMatcher
                                                                                        .group(
                                                                                                3);
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            // Nothing matched, so the whole folded string
                                                                            // becomes the body with no directions or types.
                                                                            sStreetNameInput = sFoldStreet;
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
                                }
                            }
                        }              
                    }
                }
            }
            
            }
            
            
            return constructStreet(country,
                    language, originalFullStreet, sStreetNameInput, sPreDir, sPreTypeInput,
                    sSufDir, sSufTypeInput);
        }
        catch (IllegalStateException e)
        {
            System.out.print(e);
            return null;
        }
        catch (IndexOutOfBoundsException e)
        {
            System.out.print(e);

            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Country hook. Returning a non-empty item bypasses all generic patterns in
     * standardizeLocalStreetName.
     */
    protected StreetItem standardizeCountryStreetName(ACCountry country, ACLanguage language, String originalFullStreet, String streetName) {
        return new StreetItem();
    }
    
    /**
     * Treats the whole folded input as the body, leaving directions and types empty. As in the
     * fast path in standardizeLocalStreetName, the folded text is used.
     */
    public Street standardizeAllBodyLocalStreetName(ACCountry country, ACLanguage language, String originalFullStreet, String fullStreet)
    {
        if (StringUtils.isEmpty(fullStreet) || StringUtils.isBlank(fullStreet)) {
            return null;
        }

        String sPreDir = "";
        String sPreTypeInput = "";
        String sSufDir = "";
        String sSufTypeInput = "";
        String sStreetNameInput = "";

        String sFoldStreet = KnowledgeNormalizer.getICUFoldedString(fullStreet);
        sFoldStreet = StringHelper.removeConditionPunctuation(sFoldStreet);
        
        try
        {


           sStreetNameInput = replaceMainName(sFoldStreet);
            
            return constructStreet(country,
                    language, originalFullStreet, sStreetNameInput, sPreDir, sPreTypeInput, sSufDir,
                    sSufTypeInput);
        }
        catch (Exception e)
        {
            System.out.print(e);

            return null;
        }
    }

    @Override
    public void standardize(StandardizeObject st)
    {
        if(st.getLocale()!=null){
            resetLocale(st.getLocale());
        }
        String place = st.getStandardizeString();
        if (StringUtils.isEmpty(place) || StringUtils.isBlank(place))
        {
            return;
        }

        String workplace = place;
        if (st.isCleanup())
        {
            workplace = cleanUp(place);
        }

        String lowerWorkPlace;
        if (locale == null)
        {
            // Locale.ROOT keeps case mapping independent of the default locale, for example the
            // Turkish dotted i.
            lowerWorkPlace = workplace.toLowerCase(Locale.ROOT);
        }
        else
        {
            lowerWorkPlace = workplace.toLowerCase(locale);
        }
        // lowerWorkPlace was taken before this step, so only workplace loses its leading
        // punctuation; the lowered copy used for parsing keeps it.
        workplace = StringHelper.removeFirstPunction(workplace);

        ACCountry country = st.getCountry();
        ACLanguage language = st.getLanguage();
        // All-body mode returns here, so the route-number pass and the candidate list never run
        // for it.
        if (st.isAllBodyStreetFlag())
        {
            Street street = standardizeAllBodyLocalStreetName(country, language, workplace,
                    lowerWorkPlace);
            st.setNormalizeName(street);
            return;
        }
        // The candidate list is filled in addition to the main result, and processing continues.
        if (st.getNormalizedNameListFlag())
        {
            List<Street> list = standardizeLocalStreetList(country, language, workplace, lowerWorkPlace);
            List<NormalizeName> sl = new ArrayList<>();
            for (Street street : list) {
                sl.add(street);
            }
            st.setNormalizedNameList(sl);
        }

        routeNumberStandardizer.standardize(st);

        // The local parse is compared against the route-number result only when the route-number
        // pass stored a Street. Otherwise the local parse becomes the result, possibly null.
        if (st.getNormalizeName() != null
                && st.getNormalizeName() instanceof Street) {

            Street street = (Street) st.getNormalizeName();
            if (st.isRouteNumber()) {
                standardizeRouteNumer(st, workplace, lowerWorkPlace, street);
            } else {
                standardizeNonRouteNumber(st, workplace, lowerWorkPlace, street);
            }
        } else
            {
                Street routNumberStreet = standardizeLocalStreetName(country,
                    language, workplace, lowerWorkPlace);
            st.setNormalizeName(routNumberStreet);
        }
    }

    /**
     * Builds alternative readings only for the body-plus-suffix shape. When the body is itself a
     * direction, two Streets are returned: first with it as the body, then with it as the
     * pre-direction. Any other input gives one Street whose body is the whole folded string.
     */
    private List<Street> standardizeLocalStreetList(ACCountry country, ACLanguage language, String originalStreetName, String streetName) {

        if (StringUtils.isEmpty(streetName) || StringUtils.isBlank(streetName)) {
            return null;
        }

        String sPreDir = "";
        String sSufDir = "";
        String sPreType = "";
        String sSufType = "";

        String sStreetName = KnowledgeNormalizer.getICUFoldedString(streetName);
        sStreetName = StringHelper.removeConditionPunctuation(sStreetName);

        List<Street> ret = new ArrayList<>();

        Matcher streetMatcher;
        if ((streetMatcher = PATTERN_TOKEN_2_STREET_1.matcher(sStreetName)).matches()) {
            if (null != knowledgeRepository.getDirectionRoot(streetMatcher.group(1))) {
                String sAsStreet = streetMatcher.group(1);
                String sAsSuffix = streetMatcher.group(3);

                ret.add(constructStreet(country, language, originalStreetName, sAsStreet, sPreDir, sPreType, sSufDir, sAsSuffix));

                String sAsDirection = streetMatcher.group(1);
                sAsStreet = streetMatcher.group(3);

                ret.add(constructStreet(country, language, originalStreetName, sAsStreet, sAsDirection, sPreType, sSufDir, sAsSuffix));
            } else {

                ret.add(constructStreet(country, language, originalStreetName, streetMatcher.group(1), sPreDir, sPreType, sSufDir, streetMatcher.group(3)));
            }

        } else {

            ret.add(constructStreet(country, language, originalStreetName, sStreetName, sPreDir, sPreType, sSufDir, sSufType));
        }


        return ret;
    }

    /**
     * Decides whether to keep the Street from the route-number pass or replace it with a local
     * parse.
     */
    private void standardizeNonRouteNumber(StandardizeObject st, String workplace, String lowerWorkPlace, Street street) {
        ACCountry country = st.getCountry();
        ACLanguage language = st.getLanguage();
        // A listed prefix type is re-examined when the route-number pass read it as the pre-type.
        // The Street is kept if it has any direction, or if any space-separated token equals the
        // prefix or is numeric. Otherwise a local parse replaces it, but only if that parse found
        // a pre-type or pre-direction; if not, the direction check below still runs.
        for (String prefixType : confusingHighwayPrefix) {
            if (street.getPrefixStreetType().equalsIgnoreCase(prefixType)) {
                if (!street.getPrefixDirection().isEmpty() || !street.getSuffixDirection().isEmpty()) {
                    st.setNormalizeName(street);
                    return;
                }
                String[] confusingHighwayTokens = workplace.split(" ");
                for (String token : confusingHighwayTokens) {
                    if (token.equalsIgnoreCase(prefixType)) {
                        st.setNormalizeName(street);
                        return;
                    }
                    // In commons-lang StringUtils, isNumeric("") is true. So an empty token from
                    // two adjacent spaces also keeps the Street.
                    if (StringUtils.isNumeric(token)) {
                        st.setNormalizeName(street);
                        return;
                    }
                }
                Street localStreetName = standardizeLocalStreetName(country, language, workplace, lowerWorkPlace);
                if (localStreetName != null && (!localStreetName.getPrefixStreetType().isEmpty() || !localStreetName.getPrefixDirection().isEmpty())) {
                    st.setNormalizeName(localStreetName);
                    return;
                }
            }
        }

        // A body that is a direction word is parsed again locally. The local result is used only
        // when it has no direction and one of its types is a strong street root.
        if (knowledgeRepository.getDirectionRoot(street.getBody()) != null) {
            Street localStreetName = standardizeLocalStreetName(country, language, workplace, lowerWorkPlace);

            if (localStreetName != null && !(!localStreetName.getPrefixDirection().isEmpty() || !localStreetName.getSuffixDirection().isEmpty())) {
                if(knowledgeRepository.getStreetStrongRoot(localStreetName.getSuffixStreetType())!=null
                        ||knowledgeRepository.getStreetStrongRoot(localStreetName.getPrefixStreetType())!=null){
                    st.setNormalizeName(localStreetName);
                    return;
                }
            }
        }

        st.setNormalizeName(street);
    }

    /**
     * Same decision as standardizeNonRouteNumber, used when the input is a route number; keep the
     * two in step.
     */
    private void standardizeRouteNumer(StandardizeObject st, String workplace, String lowerWorkPlace, Street street) {
        ACCountry country = st.getCountry();
        ACLanguage language = st.getLanguage();
        for (String prefixType : confusingHighwayPrefix) {
            if (street.getPrefixStreetType().equalsIgnoreCase(prefixType)) {
                if (!street.getPrefixDirection().isEmpty() || !street.getSuffixDirection().isEmpty()) {
                    st.setNormalizeName(street);
                    return;
                }
                String[] confusingHighwayTokens = workplace.split(" ");
                for (String token : confusingHighwayTokens) {
                    if (token.equalsIgnoreCase(prefixType)) {
                        st.setNormalizeName(street);
                        return;
                    }
                    if (StringUtils.isNumeric(token)) {
                        st.setNormalizeName(street);
                        return;
                    }
                }
                Street localStreetName = standardizeLocalStreetName(country, language, workplace, lowerWorkPlace);
                if (localStreetName != null && (!localStreetName.getPrefixStreetType().isEmpty() || !localStreetName.getPrefixDirection().isEmpty())) {
                    st.setNormalizeName(localStreetName);
                    return;
                }
            }
        }

        if (knowledgeRepository.getDirectionRoot(street.getBody()) != null) {
            long s = System.nanoTime();

            Street localStreetName = standardizeLocalStreetName(country, language, workplace, lowerWorkPlace);

            if (localStreetName != null && !(!localStreetName.getPrefixDirection().isEmpty() || !localStreetName.getSuffixDirection().isEmpty())) {
                if(knowledgeRepository.getStreetStrongRoot(localStreetName.getSuffixStreetType())!=null
                        ||knowledgeRepository.getStreetStrongRoot(localStreetName.getPrefixStreetType())!=null){
                    st.setNormalizeName(localStreetName);
                    return;
                }

            }
        }

        st.setNormalizeName(street);
    }
    /**
     * Turns the parsed parts into roots and builds the Street. Lookups fall back in a fixed order.
     * Directions try direction roots, then common abbreviations. Pre-types try street prefix, then
     * highway prefix, then common abbreviation roots. Suffix types try street suffix, then common
     * abbreviation roots. Text with no root stays as given.
     */
    public Street constructStreet(ACCountry country,
                                  ACLanguage language, String originalstreet, String streetName,
                                  String sPreDir, String sPreType, String sSufDir, String sSufType) {
        // When the body is an article word, one type is appended to it and cleared: the only type
        // present, or, if both are present, the one whose last occurrence in originalstreet comes
        // first. A type not found there counts as -1 and so comes first.
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), streetName)) {
            if (!StringUtils.isEmpty(sSufType) && StringUtils.isEmpty(sPreType)) {
                streetName = streetName + " " + sSufType;
                sSufType = "";
            } else {
                if (!StringUtils.isEmpty(sPreType) && StringUtils.isEmpty(sSufType)) {
                    streetName = streetName + " " + sPreType;
                    sPreType = "";
                } else {
                    if (!StringUtils.isEmpty(sPreType) && !StringUtils.isEmpty(sSufType)) {
                        if (originalstreet.lastIndexOf(sSufType) < originalstreet.lastIndexOf(sPreType)) {
                            streetName = streetName + " " + sSufType;
                            sSufType = "";
                        } else {
                            streetName = streetName + " " + sPreType;
                            sPreType = "";
                        }
                    }
                }
            }
        }
        RootAliasContainer rootPrefixDir = knowledgeRepository.getDirectionRoot(sPreDir);


        RootAliasContainer rootSufDir = knowledgeRepository.getDirectionRoot(sSufDir);

        List<RootAliasContainer> streetPrefixRoots = knowledgeRepository.getMultiRoots(sPreType, KnowledgeType.STREET_PREFIX_TYPE);
        List<RootAliasContainer> streetSufRoots = knowledgeRepository.getMultiRoots(sSufType, KnowledgeType.STREET_SUFFIX_TYPE);
        if (CollectionUtils.isEmpty(streetPrefixRoots)) {
            streetPrefixRoots = knowledgeRepository.getMultiRoots(sPreType, KnowledgeType.HIGHWAY_PREFIX_TYPE);

        }
        if (null == rootPrefixDir) {
            rootPrefixDir = knowledgeRepository.getCommonAbbrRoot(sPreDir);
        }

        if (null == rootSufDir) {
            rootSufDir = knowledgeRepository.getCommonAbbrRoot(sSufDir);
        }

        if (CollectionUtils.isEmpty(streetPrefixRoots)) {
            streetPrefixRoots = knowledgeRepository.getMultiRoots(sPreType, KnowledgeType.ABBR_COMMON);
        }
        if (CollectionUtils.isEmpty(streetSufRoots)) {
            streetSufRoots = knowledgeRepository.getMultiRoots(sSufType, KnowledgeType.ABBR_COMMON);
        }

        try {
            // When a type found no root, its span is looked up again in originalstreet with the
            // punctuation kept. The loop grows a slice of the folded, lowercased original until
            // punctuation removal leaves exactly as many characters as the type. For a 2-character
            // type whose slice reaches that length only at 3 characters, the first 3 original
            // characters are looked up as a street prefix type. The loop never tries the full
            // string. Indices from the folded text are applied to originalstreet, so this relies
            // on folding keeping the length; any exception leaves the roots empty.
            if (StringUtils.isNotEmpty(originalstreet)) {
                if (CollectionUtils.isEmpty(streetPrefixRoots) && StringUtils.isNotEmpty(sPreType)) {
                    String sNormalizedStreetName = KnowledgeNormalizer.getICUFoldedString(originalstreet.toLowerCase(Locale.ROOT));
                    int i = sPreType.length();
                    String sTemp = "";
                    for (; i < sNormalizedStreetName.length(); i++) {

                        sTemp = sNormalizedStreetName.substring(0, i);
                        sTemp = StringHelper.removeConditionPunctuation(sTemp);
                        if (sTemp.length() == sPreType.length()) {
                            break;
                        }

                    }

                    if (sPreType.equals(sTemp)) {
                        sTemp = originalstreet.substring(0, i);
                        streetPrefixRoots = knowledgeRepository.getMultiRoots(sTemp, KnowledgeType.STREET_PREFIX_TYPE);
                    }
                }
                // Same search as for the pre-type, but the slice is taken from the end of the
                // string.
                if (CollectionUtils.isEmpty(streetSufRoots) && StringUtils.isNotEmpty(sSufType)) {
                    String sNormalizedStreetName = KnowledgeNormalizer.getICUFoldedString(originalstreet.toLowerCase(Locale.ROOT));
                    int i = sSufType.length();
                    String sTemp = "";
                    for (; i < sNormalizedStreetName.length(); i++) {

                        sTemp = sNormalizedStreetName.substring(sNormalizedStreetName.length() - i);
                        sTemp = StringHelper.removeConditionPunctuation(sTemp);
                        if (sTemp.length() == sSufType.length()) {
                            break;
                        }

                    }


                    if (sSufType.equals(sTemp)) {
                        sTemp = originalstreet.substring(sNormalizedStreetName.length() - i);
                        streetSufRoots = knowledgeRepository.getMultiRoots(sTemp, KnowledgeType.STREET_SUFFIX_TYPE);
                    }
                }
            }
        } catch (Exception e) {


        }


        // An unresolved direction keeps its raw text.
        if (null != rootPrefixDir) {
            sPreDir = rootPrefixDir.getRoot();
        }

        if (null != rootSufDir) {
            sSufDir = rootSufDir.getRoot();
        }

        List<String> lstPreTypeRoot = StandardizerUtils.getStreetUnitRootList(
                streetPrefixRoots, sPreType);

        List<String> lstSufTypeRoot = StandardizerUtils.getStreetUnitRootList(
                streetSufRoots, sSufType);
        // originstreetName keeps the body from before replaceMainName, so the Street carries both
        // forms.
        String originstreetName = streetName;


        streetName = replaceMainName(streetName);


        try {

            // When the lowercased original no longer contains the body, restoreOriginalUnitName
            // puts back the original characters. An empty result leaves the body as it was.
            if (!originalstreet.toLowerCase(Locale.ROOT).contains(originstreetName.toLowerCase(Locale.ROOT))) {

                String orignalName = restoreOriginalUnitName(originalstreet, originstreetName);
                if (StringUtils.isNotEmpty(orignalName)) {
                    originstreetName = orignalName.toLowerCase(Locale.ROOT);
                }
            }

            // Under isFord() the first type roots may be swapped for custom roots. An exception
            // here is swallowed, and the generic Street below is built instead.
            if (QueryIdentifierHelper.isFord()) {
                Street streetRet = constructStreetAssistFord(country, language, originalstreet, streetName, sPreDir, lstPreTypeRoot,
                        sSufDir, lstSufTypeRoot, originstreetName, sPreType, sSufType);

                KnowledgeHelper.recordTokenConvertedList(knowledgeRepository, streetRet);
                return streetRet;
            }
        }catch (Exception e){

        }

           


        Street streetRet = new Street(originalstreet, streetName, sPreDir, lstPreTypeRoot,
                sSufDir, lstSufTypeRoot, "", false, originstreetName, sPreType, sSufType);
        KnowledgeHelper.recordTokenConvertedList(knowledgeRepository, streetRet);
        return streetRet;
    }

    /**
     * Replaces only the first root of each list, in place, with the custom root for the country
     * and language when one exists.
     */
    private Street constructStreetAssistFord(ACCountry country,
                              ACLanguage language,
                              String originalstreet, String streetName,
                              String sPreDir, List<String> lstPreTypeRoot,
                              String sSufDir, List<String> lstSufTypeRoot,
                              String originstreetName, String sPreType, String sSufType){


        if(CollectionUtils.isNotEmpty(lstPreTypeRoot)){

            String pRoot = CustomAliasUtil.getInstance().getCustomerStreetPreRoot(country,language,lstPreTypeRoot.get(0));

            if(StringUtils.isNotEmpty(pRoot)){
                lstPreTypeRoot.set(0,pRoot);
            }
        }

        if(CollectionUtils.isNotEmpty(lstSufTypeRoot)){

            String pRoot = CustomAliasUtil.getInstance().getCustomerStreetSufRoot(country,language,lstSufTypeRoot.get(0));

            if(StringUtils.isNotEmpty(pRoot)){
                lstSufTypeRoot.set(0,pRoot);
            }
        }

        return new Street(originalstreet, streetName, sPreDir, lstPreTypeRoot,
                sSufDir, lstSufTypeRoot, "", false, originstreetName,sPreType,sSufType);

    }


    /**
     * Maps a folded body back to the original spelling. It returns "" when folding yields empty
     * text, changes the length, or the folded text does not contain streetName. Positions where
     * folding changed a character take the original character; the rest come from streetName. For
     * example, if "Épi" folds to "epi", streetName "ep" becomes "Ép". Only the first occurrence of
     * streetName is used.
     */
    public String restoreOriginalUnitName(String originalstreet, String streetName) {

        String sNormalizedStreetName = KnowledgeNormalizer.getICUFoldedString(originalstreet);
        StringBuffer sb = new StringBuffer();

        if (StringUtils.isEmpty(sNormalizedStreetName) || sNormalizedStreetName.length() != originalstreet.length() || !sNormalizedStreetName.contains(streetName)) {
            return sb.toString();
        }

        List<Integer> diffIndex = new ArrayList<>();

        if (sNormalizedStreetName.length() == originalstreet.length()) {
            for (int i = 0; i < originalstreet.length(); i++) {

                if (originalstreet.charAt(i) != sNormalizedStreetName.charAt(i)) {
                    diffIndex.add(i);
                }

            }
        }

        int startIndex = sNormalizedStreetName.indexOf(streetName);


        for (int i = 0; i < streetName.length(); i++) {
            int checkIndex = startIndex + i;
            if (diffIndex.contains(checkIndex)) {
                sb.append(originalstreet.charAt(checkIndex));
            } else {
                sb.append(streetName.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * A common root for the whole string wins. Otherwise word-level replacement is done by
     * KnowledgeHelper.commonWordReplace.
     */
    protected String replaceMainName(String streetName) {
        RootAliasContainer rc = this.knowledgeRepository.getFullCommonRoot(streetName);
        if (rc != null) {
            return rc.getRoot();
        }

        return KnowledgeHelper.commonWordReplace(this.knowledgeRepository, streetName);
    }
}
