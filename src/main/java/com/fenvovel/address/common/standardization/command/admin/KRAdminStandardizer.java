/*
 * Splits a KR administrative name into a city body and a trailing city suffix, using regexes built
 * from the repository's suffix aliases. It then maps the parts to their root forms and stores an
 * Admin on the StandardizeObject. initialize loads both compiled patterns from a directory, and
 * generatePatterns compiles them and writes them out through getPatterns. standardize lowercases
 * the text and strips symbols, then tries the two-part pattern, then the single one, and otherwise
 * takes the whole string as the city; direction and prefix always stay empty.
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

public class KRAdminStandardizer extends AbstractStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.KR_ADMIN;

    public Pattern PATTERN_BODY_SUFFIX;
    public Pattern PATTERN_BODY_SUFFIX_BODY_SUFFIX;

    /**
     * Lazy body group: the body ends at the earliest point from which separator and suffix can
     * reach the end, so a longer trailing suffix is preferred over a shorter one it ends with.
     */
    public String PATTERN_CITY_NAME = "(.+?)";
    private static String SPACE_SYMBOL = " ";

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

        PATTERN_BODY_SUFFIX = PatternUtil.getPattern(dir, "PATTERN_BODY_SUFFIX");
        PATTERN_BODY_SUFFIX_BODY_SUFFIX = PatternUtil.getPattern(dir, "PATTERN_BODY_SUFFIX_BODY_SUFFIX");

        // Only the two-part pattern is checked; when it was not found in the directory, both
        // fields are compiled from the repository.
        if (null == PATTERN_BODY_SUFFIX_BODY_SUFFIX) {
            initializePattern();
        }
        return true;
    }

    @Override
    protected boolean initializePattern() {
        if (!super.initializePattern()) {
            return false;
        }

        // standardize reads the suffix at fixed groups 3 and 7, so whatever is placed here must
        // add exactly one capturing group; the "()" fallback does that and matches an empty
        // suffix.
        String citySuffix = "()";
        if (CollectionUtils.isNotEmpty(knowledgeRepository.getCitySuffixList())) {
            citySuffix = createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
        }

        PATTERN_BODY_SUFFIX = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]?)" + citySuffix + "$");
        // Groups are 1 body, 2 separator, 3 suffix, 4 separator, 5 body, 6 separator, 7 suffix;
        // each separator is at most one character.
        PATTERN_BODY_SUFFIX_BODY_SUFFIX = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]?)" + citySuffix + "([\\s-,]?)"
                                                          + PATTERN_CITY_NAME + "([\\s-,]?)" + citySuffix + "$");
        return true;
    }

    private void writePatterns(String dir) {
        PatternUtil.writePatternMap(getPatterns(true), dir);
    }

    @Override
    public Map<String, Pattern> getPatterns(boolean kr) {
        // Recompiles on every call, replacing both fields, and returns an empty map when the base
        // setup fails.
        if (!initializePattern()) {
            return new HashMap<String, Pattern>();
        }

        Map<String, Pattern> patterns = new HashMap<>();
        patterns.put("PATTERN_BODY_SUFFIX", PATTERN_BODY_SUFFIX);
        patterns.put("PATTERN_BODY_SUFFIX_BODY_SUFFIX", PATTERN_BODY_SUFFIX_BODY_SUFFIX);
        return patterns;
    }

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

        String prefix = "";
        String direction = "";
        String city = "";
        String suffix = "";

        str = (null == obj.getLocale()) ? str.toLowerCase(Locale.ROOT) : str.toLowerCase(obj.getLocale());
        str = removeSymbols(str);
        // Matcher.group throws IndexOutOfBoundsException when a pattern has fewer groups than the
        // indexes read; the catches then leave normalizeName unset.
        try {

            Matcher m;

            String city1;
            // Tried first because the single pattern would also match a two-level name, taking
            // everything before the last suffix as one body. With suffix aliases "do" and "si",
            // "gyeonggido suwonsi" gives city "gyeonggi suwon" and suffix "si", and the first
            // suffix is dropped.
            if ((m = PATTERN_BODY_SUFFIX_BODY_SUFFIX.matcher(str)).matches()) {
                city = m.group(1);
                city1 = m.group(5);
                city = city + SPACE_SYMBOL + city1;
                suffix = m.group(7);
            } else if ((m = PATTERN_BODY_SUFFIX.matcher(str)).matches()) {
                city = m.group(1);
                suffix = m.group(3);
            } else {
                city = str;
            }

            obj.setNormalizeName(composeAdmin(originalName, city, direction, prefix, suffix));
        } catch (IllegalStateException ex) {
            // do nothing
        } catch (IndexOutOfBoundsException ex) {
            // do nothing.
        }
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
        RootAliasContainer cityRootContainer = knowledgeRepository.getCityRoot(city);

        direction = (null != directionRoot) ? directionRoot.getRoot() : direction;

        prefix = (null != prefixRoot) ? prefixRoot.getRoot() : prefix;
        suffix = (null != suffixRoot) ? suffixRoot.getRoot() : suffix;

        String cityRoot = (cityRootContainer != null) ? cityRootContainer.getRoot() : KnowledgeHelper.commonWordReplace(knowledgeRepository, city);
        // The mapped root is kept only when a suffix remains after mapping and the cleaned root,
        // with hyphens read as spaces, differs from the original name ignoring case; otherwise the
        // matched body is used.
        cityRoot = (!originalName.equalsIgnoreCase(cleanUp(cityRoot).replaceAll("-", " ")) && StringUtils.isNotEmpty(suffix)) ? cityRoot : city;
        return new Admin(originalName, cityRoot, direction, prefix, suffix);
    }


    /**
     * Deletes middle dots and hyphens, then removes everything from the first opening bracket to
     * the last closing one, ASCII or full-width: "a(b)c(d)" becomes "a", and "seoul (x)" keeps a
     * trailing space.
     */
    private String removeSymbols(String str) {
        return str.replaceAll("·|-", "")
                .replaceAll("[(（].*[）)]", "");
    }
}
