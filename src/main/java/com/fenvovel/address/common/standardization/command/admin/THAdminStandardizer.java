/*
 * Splits a TH administrative name into either a city prefix and body or a body and city suffix,
 * using regexes built from the repository's prefix and suffix aliases. It then maps the parts to
 * root forms and stores an Admin on the StandardizeObject. initialize only loads the two compiled
 * patterns from a directory, by the keys getPatterns writes, and generatePatterns compiles them
 * and writes them out. standardize lowercases the text and strips symbols, then tries the prefix
 * pattern, then the suffix pattern, and otherwise takes the whole string as the city.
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

/**
 * TH country standardizer will parse out city prefix/city/city suffix
 *
 * <p>
 * <ul>
 *   <li>PATTERN_PREFIX_BODY</li>
 *   <li>PATTERN_BODY_SUFFIX</li>
 * </ul>
 * </p>
 */

public class THAdminStandardizer extends AbstractStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.TH_ADMIN;

    /**
     * Lazy body group: in the suffix pattern it ends at the earliest point from which separator
     * and suffix reach the end, while in the prefix pattern it runs to the end.
     */
    public String PATTERN_CITY_NAME = "(.+?)";

    public Pattern PATTERN_PREFIX_BODY;
    public Pattern PATTERN_BODY_SUFFIX;

    @Override
    public void standardize(StandardizeObject obj) {
        String str = obj.getStandardizeString();
        if (StringUtils.isBlank(str)) {
            str = obj.getInput();
        }
        if (StringUtils.isEmpty(str) || StringUtils.isBlank(str)) {
            return;
        }

        String originalName = str;

        String city = "";
        String direction = "";
        String prefix = "";
        String suffix = "";

        str = (null == obj.getLocale()) ? str.toLowerCase(Locale.ROOT) : str.toLowerCase(obj.getLocale());
        str = removeSymbols(str);
        // A pattern with fewer capturing groups than the indexes read throws
        // IndexOutOfBoundsException, which leaves normalizeName unset.
        try {
            Matcher m;
            String city1;
            // The prefix form wins when both could match. If the prefix list is empty its group is
            // "()", so this pattern matches every non-empty string with an empty prefix and the
            // suffix branch is not reached.
            if ((m = PATTERN_PREFIX_BODY.matcher(str)).matches()) {
                // Groups are 1 prefix, 2 separator, 3 body; with prefix alias "khet", "khet bang
                // rak" gives prefix "khet" and city "bang rak".
                prefix = m.group(1);
                city1 = m.group(3);
                city = city1;
            } else if ((m = PATTERN_BODY_SUFFIX.matcher(str)).matches()) {
                city = m.group(1);
                suffix = m.group(3);
            }
            else{
                city = str;
            }

            obj.setNormalizeName(composeAdmin(originalName, city, direction, prefix, suffix));
        } catch (IllegalStateException ex) {
            // do nothing
        } catch (IndexOutOfBoundsException ex) {
            // do nothing.
        }
    }

    @Override
    public void generatePatterns(String dir, boolean kr) {
        initializePattern();
        writePatterns(dir);
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository kr, String dir) {
        if (init) {
            return true;
        }

        super.initialize(kr, dir);

        PATTERN_PREFIX_BODY = PatternUtil.getPattern(dir, "PATTERN_PREFIX_BODY");
        PATTERN_BODY_SUFFIX = PatternUtil.getPattern(dir, "PATTERN_BODY_SUFFIX");
        return true;
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean kr) {
        // Recompiles on each call, overwriting both fields, and returns an empty map if the base
        // setup fails.
        if (!initializePattern()) {
            return new HashMap<String, Pattern>();
        }

        Map<String, Pattern> patterns = new HashMap<>();
        patterns.put("PATTERN_PREFIX_BODY", PATTERN_PREFIX_BODY);
        patterns.put("PATTERN_BODY_SUFFIX", PATTERN_BODY_SUFFIX);

        return patterns;
    }

    @Override
    protected boolean initializePattern() {
        if (!super.initializePattern()) {
            return false;
        }

        // Both "()" fallbacks keep the group numbering that standardize reads by fixed index, and
        // they match an empty string.
        String cityPrefix = "()";
        String cityCitySuffixix = "()";

        if (!CollectionUtils.isEmpty(knowledgeRepository.getCityPrefixList())) {
            cityPrefix = createPatternFromAliasContainers(knowledgeRepository.getCityPrefixList());
        }

        if (!CollectionUtils.isEmpty(knowledgeRepository.getCitySuffixList())) {
            cityCitySuffixix = createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
        }

        PATTERN_PREFIX_BODY = Pattern.compile("^" + cityPrefix + "([\\s-,]?)" + PATTERN_CITY_NAME+ "$");
        // Groups are 1 body, 2 separator, 3 suffix; the separator is at most one character.
        PATTERN_BODY_SUFFIX = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]?)" + cityCitySuffixix + "$");

        return true;
    }

    /**
     * Composes original name, city, direction, prefix and suffix into an admin.
     *
     * @param originalName original name
     * @param city city body
     * @param direction direction
     * @param prefix city prefix
     * @param suffix city suffix
     * @return the composed admin
     */
    protected Admin composeAdmin(String originalName, String city, String direction, String prefix, String suffix) {

        RootAliasContainer directionRoot = knowledgeRepository.getDirectionRoot(direction);
        RootAliasContainer prefixRoot = knowledgeRepository.getCityPrefixRoot(prefix);
        RootAliasContainer suffixRoot = knowledgeRepository.getCitySuffixRoot(suffix);
        RootAliasContainer cityRoot = knowledgeRepository.getCityRoot(city);

        direction = (null != directionRoot) ? directionRoot.getRoot() : direction;
        prefix = (null != prefixRoot) ? prefixRoot.getRoot() : prefix;
        suffix = (null != suffixRoot) ? suffixRoot.getRoot() : suffix;

        String cityRootValue = "";
        if (cityRoot != null) {
            cityRootValue = cityRoot.getRoot();
        } else {
            cityRootValue = KnowledgeHelper.commonWordReplace(knowledgeRepository, city);
        }
        // The root replaces the matched body only when a suffix remains after mapping and the
        // cleaned root differs from the original name ignoring case; unlike the KR version,
        // hyphens in the root are not read as spaces.
        if (!originalName.equalsIgnoreCase(cleanUp(cityRootValue)) && StringUtils.isNotEmpty(suffix)) {
            city = cityRootValue;
        }

        return new Admin(originalName, city, direction, prefix, suffix);
    }

    private void writePatterns(String dir) {
        PatternUtil.writePatternMap(getPatterns(true), dir);
    }

    /**
     * Deletes middle dots and hyphens, then everything from the first opening bracket to the last
     * closing one, ASCII or full-width.
     */
    private String removeSymbols(String str) {
        return str.replaceAll("·|-", "")
                .replaceAll("[(（].*[）)]", "");
    }

}
