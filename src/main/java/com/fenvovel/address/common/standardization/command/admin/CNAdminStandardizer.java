/*
 * Splits a Chinese administrative name into an optional national-level prefix, a city body and a
 * city suffix, and stores the result on the StandardizeObject as an Admin. The two patterns are
 * either loaded by name from a pattern file in initialize or built from the repository's city
 * suffix aliases in initializePattern, and getPatterns writes them out under those same names.
 * standardize lowercases the text and strips symbols, then tries the prefixed pattern before the
 * plain one. composeAdmin maps each part to its root from the KnowledgeRepository.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CNAdminStandardizer extends AbstractStandardizer{

    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.CN_ADMIN;

    //national-level prefix, city body, city suffix
    public Pattern PATTERN_PREFIX_BODY_SUFFIX;

    //city body, city suffix
    public Pattern PATTERN_BODY_SUFFIX;

    /**
     * The lazy quantifier keeps the body as short as possible, so the suffix alternation takes the
     * longest ending it can match at the end of the string.
     */
    public String PATTERN_CITY_NAME = "(.+?)";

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
        // Capturing group 1 of PATTERN_PREFIX_BODY_SUFFIX, and the only prefix form this class
        // recognises.
        String prcSuffix = "(国家级|国家)";
        // With no suffix aliases an empty group still exists, so group 5 of the prefixed pattern
        // and group 3 of the plain pattern keep their numbers and simply capture "".
        String citySuffix = "()";
        if(!CollectionUtils.isEmpty(knowledgeRepository.getCitySuffixList())) {
            citySuffix = this.createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
        }

        // Groups are 1 prefix, 2 optional separator, 3 body, 4 optional separator, 5 suffix. For
        // example, if the suffix alternation contains 市, "国家级北京市" gives prefix "国家级", body "北京"
        // and suffix "市".
        PATTERN_PREFIX_BODY_SUFFIX = Pattern
                .compile("^"+prcSuffix+"([\\s-,]?)"+PATTERN_CITY_NAME+"([\\s-,]?)"+citySuffix+"$");
        PATTERN_BODY_SUFFIX = Pattern.compile("^"+PATTERN_CITY_NAME+"([\\s-,]?)"+citySuffix+"$");
        return true;
    }

    private void writePatterns(String path) {
        PatternUtil.writePatternMap(getPatterns(true), path);
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean needVendor) {
        if(!initializePattern()) {
            return new HashMap<String, Pattern>();
        }

        Map<String, Pattern> patterns = new HashMap<String, Pattern>();
        patterns.put("PATTERN_PREFIX_BODY_SUFFIX",PATTERN_PREFIX_BODY_SUFFIX);
        patterns.put("PATTERN_BODY_SUFFIX",PATTERN_BODY_SUFFIX);
        return patterns;
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternFilePath) {
        if (init) {
            return true;
        }
        // The parent is initialised first, before the fallback build below reads
        // knowledgeRepository.
        super.initialize(knowledgeRepository, patternFilePath);
        this.PATTERN_PREFIX_BODY_SUFFIX = PatternUtil
                .getPattern(patternFilePath, "PATTERN_PREFIX_BODY_SUFFIX");
        this.PATTERN_BODY_SUFFIX = PatternUtil.getPattern(patternFilePath, "PATTERN_BODY_SUFFIX");
        // A pattern file without PATTERN_PREFIX_BODY_SUFFIX leads to both patterns being compiled
        // from the repository aliases.
        if(this.PATTERN_PREFIX_BODY_SUFFIX == null) {
            initializePattern();
        }
        return true;
    }

    /**
     * Each part is swapped for its repository root when one exists. A body with no root is passed
     * through commonWordReplace instead. Direction is always "" when called from standardize.
     */
    protected Admin composeAdmin(String originalName, String body, String direction, String prefix, String suffix) {
        RootAliasContainer directionContainer = knowledgeRepository.getDirectionRoot(direction);
        RootAliasContainer cityPrefixContainer = knowledgeRepository.getCityPrefixRoot(prefix);
        RootAliasContainer citySuffixContainer = knowledgeRepository.getCitySuffixRoot(suffix);
        RootAliasContainer cityContainer = knowledgeRepository.getCityRoot(body);

        if(directionContainer != null) direction = directionContainer.getRoot();
        if(cityPrefixContainer != null) prefix = cityPrefixContainer.getRoot();
        if(citySuffixContainer != null) suffix = citySuffixContainer.getRoot();
        if(cityContainer != null) body = cityContainer.getRoot();
        else body = KnowledgeHelper.commonWordReplace(knowledgeRepository, body);

        return new Admin(originalName, body, direction, prefix, suffix);
    }

    /**
     * Removes every "·" and "-", then everything from the first ASCII or full-width opening
     * bracket to the last closing one. For example, "北京(市)" becomes "北京".
     */
    private String removeSymbols(String input) {
        input = input.replaceAll("·|-", "");
        input = input.replaceAll("[(（].*[）)]","");
        return input;
    }
    @Override
    public void standardize(StandardizeObject object) {
        // Falls back to the raw input when no earlier stage set a standardize string, and returns
        // with nothing set if both are blank.
        String in = object.getStandardizeString();
        if(StringUtils.isBlank(in)){
            in = object.getInput();
        }
        if(StringUtils.isEmpty(in)||StringUtils.isBlank(in)) {
            return ;
        }
        String origin = in;
        String directionString = "";//city direction, like North/South,when use like Korea, set value
        String prefixString = "";//city prefix, when use like minor/super,when use like korea, set value
        String suffixString = "";//city suffix, when use like beijing/shanghai/new, when use like korea set value
        if(object.isCleanup()) {
            in = cleanUp(in);
        }
        // origin is taken after cleanup but before lowercasing and symbol removal, so the Admin
        // keeps the original case and punctuation.
        origin = in;
        if(object.getLocale() == null) {
            in = in.toLowerCase(Locale.ROOT);
        } else {
            in = in.toLowerCase(object.getLocale());
        }
        in = removeSymbols(in);
        Matcher matcher;
        String bodyString;

        try {

            // The prefixed pattern is tried first because the plain pattern's body would otherwise
            // absorb "国家级". Text matching neither pattern becomes the body unchanged.
            if ((matcher = PATTERN_PREFIX_BODY_SUFFIX.matcher(in)).matches()) {
                prefixString = matcher.group(1);
                bodyString = matcher.group(3);
                suffixString = matcher.group(5);
            } else if ((matcher = PATTERN_BODY_SUFFIX.matcher(in)).matches()) {
                bodyString = matcher.group(1);
                suffixString = matcher.group(3);
            } else {
                bodyString = in;
            }
            Admin admin = composeAdmin(origin, bodyString, directionString, prefixString, suffixString);
            object.setNormalizeName(admin);
        } catch (IllegalStateException ise) {
            return;
        } catch (IndexOutOfBoundsException iofe) {
            return;
        }
    }

}
