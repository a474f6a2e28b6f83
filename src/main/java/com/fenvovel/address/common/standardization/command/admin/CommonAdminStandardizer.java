/*
 * Splits a space-separated administrative name into direction, prefix, body and suffix tokens,
 * records where each token sits in the normalized text, and stores the resulting Admin and its
 * NormalizeTerm map on the StandardizeObject. Eight patterns cover the three-token and two-token
 * orders. They are loaded by name from a pattern file in initialize, or compiled in
 * initializePattern from the repository's city prefix and suffix aliases plus the inherited
 * direction pattern. standardize lowercases and ICU-folds the text, tries the patterns in a fixed
 * order, and then builds terms from the match offsets. composeAdmin replaces each token with its
 * repository root and writes that value back into the matching term.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.TermType;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CommonAdminStandardizer extends AbstractStandardizer {

    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.COMMON_ADMIN;

    //direction, prefix, body
    public Pattern PATTERN_TOKEN_3_CITY_0;
    //direction, body, suffix
    public Pattern PATTERN_TOKEN_3_CITY_1;
    //body, suffix, direction
    public Pattern PATTERN_TOKEN_3_CITY_2;
    //prefix, body, direction
    public Pattern PATTERN_TOKEN_3_CITY_3;
    //prefix, body
    public Pattern PATTERN_TOKEN_2_CITY_0;
    //body, suffix
    public Pattern PATTERN_TOKEN_2_CITY_1;
    //body, direction
    public Pattern PATTERN_TOKEN_2_CITY_2;
    //direction, body
    public Pattern PATTERN_TOKEN_2_CITY_3;

    /**
     * The lookahead requires at least one \p{Alpha} character, which in Java regex means an ASCII
     * letter. A body with no ASCII letter matches none of the eight patterns and ends up as the
     * whole input.
     */
    public String PATTERN_CITY_NAME = "((?=.*\\p{Alpha}).+)";

    @Override
    public void generatePatterns(String outputPath, boolean needVendor) {
        initializePattern();
        writePatterns(outputPath);
    }

    @Override
    protected boolean initializePattern() {
        if(!super.initializePattern()) {
            return false;
        }
        // "()" keeps one capturing group in place when the repository has no aliases, so the group
        // numbers read in standardize stay valid.
        String prefix = "()";
        if(!CollectionUtils.isEmpty(knowledgeRepository.getCityPrefixList())) {
            prefix = this.createPatternFromAliasContainers(knowledgeRepository.getCityPrefixList());
        }

        String suffix = "()";
        if(!CollectionUtils.isEmpty(knowledgeRepository.getCitySuffixList())) {
            suffix = this.createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
        }

        // Every pattern has the shape token, separator, token (, separator, token). The tokens are
        // groups 1, 3 and 5, and the separators are groups 2 and 4. Separators need at least one
        // character from the class.
        PATTERN_TOKEN_3_CITY_0 = Pattern.compile("^"+PATTERN_DIRECTION+"([\\s-,]+)"+prefix+"([\\s-,]+)"+PATTERN_CITY_NAME+"$");

        PATTERN_TOKEN_3_CITY_1 = Pattern.compile("^"+PATTERN_DIRECTION+"([\\s-,]+)"+PATTERN_CITY_NAME+"([\\s-,]+)"+suffix+"$");

        PATTERN_TOKEN_3_CITY_2 = Pattern.compile("^"+PATTERN_CITY_NAME+"([\\s-,]+)"+suffix+"([\\s-,]+)"+PATTERN_DIRECTION+"$");

        PATTERN_TOKEN_3_CITY_3 = Pattern.compile("^"+prefix+"([\\s-,]+)"+PATTERN_CITY_NAME+"([\\s-,]+)"+PATTERN_DIRECTION+"$");

        PATTERN_TOKEN_2_CITY_0 = Pattern.compile("^"+prefix+"([\\s-,]+)"+PATTERN_CITY_NAME+"$");

        PATTERN_TOKEN_2_CITY_1 = Pattern.compile("^"+PATTERN_CITY_NAME+"([\\s-,]+)"+suffix+"$");

        PATTERN_TOKEN_2_CITY_2 = Pattern.compile("^"+PATTERN_CITY_NAME+"([\\s-,]+)"+PATTERN_DIRECTION+"$");

        PATTERN_TOKEN_2_CITY_3 = Pattern.compile("^"+PATTERN_DIRECTION+"([\\s-,]+)"+PATTERN_CITY_NAME+"$");

        return true;
    }
    @Override
    public Map<String, Pattern> getPatterns(boolean needVendor) {
        if(!initializePattern()) {
            return new HashMap<String, Pattern>();
        }

        // The keys are the same names initialize reads back, so a file written by generatePatterns
        // can be reloaded.
        Map<String, Pattern> patterns = new HashMap<String, Pattern>();
        patterns.put("PATTERN_TOKEN_3_CITY_0",PATTERN_TOKEN_3_CITY_0);
        patterns.put("PATTERN_TOKEN_3_CITY_1",PATTERN_TOKEN_3_CITY_1);
        patterns.put("PATTERN_TOKEN_3_CITY_2",PATTERN_TOKEN_3_CITY_2);
        patterns.put("PATTERN_TOKEN_3_CITY_3",PATTERN_TOKEN_3_CITY_3);
        patterns.put("PATTERN_TOKEN_2_CITY_0",PATTERN_TOKEN_2_CITY_0);
        patterns.put("PATTERN_TOKEN_2_CITY_1",PATTERN_TOKEN_2_CITY_1);
        patterns.put("PATTERN_TOKEN_2_CITY_2",PATTERN_TOKEN_2_CITY_2);
        patterns.put("PATTERN_TOKEN_2_CITY_3",PATTERN_TOKEN_2_CITY_3);
        return patterns;
    }

    private void writePatterns(String path) {
        PatternUtil.writePatternMap(getPatterns(true), path);
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternFilePath) {
        if (init) {
            return true;
        }
        super.initialize(knowledgeRepository, patternFilePath);
        this.PATTERN_TOKEN_3_CITY_0 = PatternUtil
                .getPattern(patternFilePath, "PATTERN_TOKEN_3_CITY_0");
        this.PATTERN_TOKEN_3_CITY_1 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_3_CITY_1");
        this.PATTERN_TOKEN_3_CITY_2 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_3_CITY_2");
        this.PATTERN_TOKEN_3_CITY_3 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_3_CITY_3");
        this.PATTERN_TOKEN_2_CITY_0 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_2_CITY_0");
        this.PATTERN_TOKEN_2_CITY_1 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_2_CITY_1");
        this.PATTERN_TOKEN_2_CITY_2 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_2_CITY_2");
        this.PATTERN_TOKEN_2_CITY_3 = PatternUtil.getPattern(patternFilePath, "PATTERN_TOKEN_2_CITY_3");
        // Only PATTERN_TOKEN_3_CITY_0 is checked. If it is absent from the file, all eight
        // patterns are recompiled from the repository.
        if(this.PATTERN_TOKEN_3_CITY_0 == null) {
            initializePattern();
        }
        return true;
    }

    /**
     * The terms map is mutated in place and attached to the returned Admin. A term's normalize
     * value is overwritten only when that token has a repository root, except BODY, which always
     * receives either the root or the commonWordReplace result.
     */
    protected Admin composeAdmin(String originalName, String body, String direction, String prefix, String suffix,
                                 Map<TermType,NormalizeTerm> terms) {
        RootAliasContainer directionContainer = knowledgeRepository.getDirectionRoot(direction);
        RootAliasContainer cityPrefixContainer = knowledgeRepository.getCityPrefixRoot(prefix);
        RootAliasContainer citySuffixContainer = knowledgeRepository.getCitySuffixRoot(suffix);
        RootAliasContainer cityContainer = knowledgeRepository.getCityRoot(body);


        if(directionContainer != null) {
            direction = directionContainer.getRoot();
            if(terms!=null&&terms.get(TermType.DIRECTION)!=null) {
                terms.get(TermType.DIRECTION).setNormalizeValue(direction);
            }
        }
        if(cityPrefixContainer != null) {
            prefix = cityPrefixContainer.getRoot();
            if(terms!=null&&terms.get(TermType.PREFIX)!=null) {
                terms.get(TermType.PREFIX).setNormalizeValue(prefix);
            }
        }
        if(citySuffixContainer != null) {
            suffix = citySuffixContainer.getRoot();
            if(terms!=null&&terms.get(TermType.SUFFIX)!=null) {
                terms.get(TermType.SUFFIX).setNormalizeValue(suffix);
            }
        }

        if(cityContainer != null) {
            body = cityContainer.getRoot();
        }else{
            body = KnowledgeHelper.commonWordReplace(knowledgeRepository, body);
        }

        if(terms!=null&&terms.get(TermType.BODY)!=null) {
            terms.get(TermType.BODY).setNormalizeValue(body);
        }
        Admin admin = new Admin(originalName, body, direction, prefix, suffix);
        admin.setNormalizeTerms(terms);
        return admin;
    }

    /**
     * Hyphens become spaces after the parent cleanup, so "north-springfield" is split into tokens
     * like "north springfield".
     */
    @Override
    protected String cleanUp(String frontString) {
        return super.cleanUp(frontString).replaceAll("-", " ");
    }

    @Override
    public void standardize(StandardizeObject object) {
        // Unlike the CN variant, there is no fallback to the raw input. A blank standardize string
        // leaves the object unchanged.
        String in = object.getStandardizeString();
        if(StringUtils.isEmpty(in)||StringUtils.isBlank(in)) {
            return ;
        }
        String origin = in;
        String bodyString;//city body
        String directionString = "";//city direction, like North/South
        String prefixString = "";//city prefix, like minor/super
        String suffixString = "";//city suffix, like beijing/shanghai/new
        Map<TermType, NormalizeTerm> terms = new HashMap<>();
        if(object.isCleanup()) {
            in = cleanUp(in);
            // origin changes only when cleanup runs. Otherwise it keeps the text exactly as
            // received.
            origin = in;
        }
        String in1 = null;
        if(object.getLocale() == null) {
            in1 = in.toLowerCase(Locale.ROOT);
        } else {
            in1 = in.toLowerCase(object.getLocale());
        }
        // All later matching and term offsets refer to this lowercased, folded string, not to
        // origin.
        String normalized = KnowledgeNormalizer.getICUFoldedString(in1);
        String input = normalized;

        // A single token is taken to be the body. input.indexOf(input) is 0, so the body term
        // covers the whole string.
        if(!input.contains(" ")) {
            bodyString = input;
            terms.put(TermType.BODY,new NormalizeTerm(TermType.BODY,input.indexOf(bodyString),bodyString.length(),bodyString));
            Admin admin = composeAdmin(origin, bodyString, directionString, prefixString, suffixString,terms);
            object.setNormalizeName(admin);
            return ;
        }

        try {
            Matcher matcher;
            // A group index left at 0 marks a part that no pattern captured. For the body, this
            // switches the offset lookup to indexOf.
            int directionGroup = 0, prefixGroup = 0, bodyGroup = 0, suffixGroup = 0;

            // Three-token forms are tried first because a two-token form's greedy body would
            // swallow a third token. For example, if "east" is a direction and "city" a suffix,
            // PATTERN_TOKEN_2_CITY_1 alone would read "east springfield city" as body "east
            // springfield".
            if ((matcher = PATTERN_TOKEN_3_CITY_0.matcher(input)).matches()) {
                directionString = matcher.group(directionGroup = 1);
                prefixString = matcher.group(prefixGroup = 3);
                bodyString = matcher.group(bodyGroup = 5);
            } else if ((matcher = PATTERN_TOKEN_3_CITY_1.matcher(input)).matches()) {
                directionString = matcher.group(directionGroup = 1);
                bodyString = matcher.group(bodyGroup = 3);
                suffixString = matcher.group(suffixGroup = 5);
            } else if ((matcher = PATTERN_TOKEN_3_CITY_2.matcher(input)).matches()) {
                bodyString = matcher.group(bodyGroup = 1);
                suffixString = matcher.group(suffixGroup = 3);
                directionString = matcher.group(directionGroup = 5);
            } else if ((matcher = PATTERN_TOKEN_3_CITY_3.matcher(input)).matches()) {
                prefixString = matcher.group(prefixGroup = 1);
                bodyString = matcher.group(bodyGroup = 3);
                directionString = matcher.group(directionGroup = 5);
            } else if ((matcher = PATTERN_TOKEN_2_CITY_0.matcher(input)).matches()) {
                prefixString = matcher.group(prefixGroup = 1);
                bodyString = matcher.group(bodyGroup = 3);
            } else if ((matcher = PATTERN_TOKEN_2_CITY_1.matcher(input)).matches()) {
                bodyString = matcher.group(bodyGroup = 1);
                suffixString = matcher.group(suffixGroup = 3);
            } else if ((matcher = PATTERN_TOKEN_2_CITY_2.matcher(input)).matches()) {
                // When the leading token is itself a known direction, as in "north south", the
                // whole input is kept as the body and no direction term is made.
                if(knowledgeRepository.getDirectionRoot(matcher.group(1))==null) {
                    bodyString = matcher.group(bodyGroup = 1);
                    directionString = matcher.group(directionGroup = 3);
                }else{
                    bodyString = input;
                }
            } else if ((matcher = PATTERN_TOKEN_2_CITY_3.matcher(input)).matches()) {
                directionString = matcher.group(directionGroup = 1);
                bodyString = matcher.group(bodyGroup = 3);
            } else {
                bodyString = input;
            }
            // Offsets come from the start of the matched group; a body taken as the whole input
            // starts at 0. Empty parts get no term.
            if(StringUtils.isNotEmpty(directionString)) {
                terms.put(TermType.DIRECTION,new NormalizeTerm(TermType.DIRECTION,matcher.start(directionGroup),directionString.length(),directionString));
            }
            if(StringUtils.isNotEmpty(prefixString)) {
                terms.put(TermType.PREFIX,new NormalizeTerm(TermType.PREFIX,matcher.start(prefixGroup),prefixString.length(),prefixString));
            }
            if(StringUtils.isNotEmpty(bodyString)) {
                terms.put(TermType.BODY,new NormalizeTerm(TermType.BODY,bodyGroup > 0 ? matcher.start(bodyGroup) : input.indexOf(bodyString),bodyString.length(),bodyString));
            }
            if(StringUtils.isNotEmpty(suffixString)) {
                terms.put(TermType.SUFFIX,new NormalizeTerm(TermType.SUFFIX,matcher.start(suffixGroup),suffixString.length(),suffixString));
            }
            Admin admin = composeAdmin(origin, bodyString, directionString, prefixString, suffixString,terms);
            object.setNormalizeName(admin);
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            return;
        }
    }

}
