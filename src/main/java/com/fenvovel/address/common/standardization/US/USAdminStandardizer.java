/*
 * Splits a city or county name into an optional direction, prefix, body and suffix, then maps each
 * part to its root in the knowledge repository. initialize builds eight anchored regexes from the
 * repository's city prefix and suffix lists. It must run before standardize sees any input
 * containing a space, since those pattern fields are null until then. standardize cleans,
 * lowercases and folds the text, tries the patterns in order, and records each found part with its
 * offset. composeAdmin then swaps in the roots and builds the Admin.
 */
package com.fenvovel.address.common.standardization.US;

import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.TermType;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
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

/**
 * US admin : City/County Standardizer
 */
public class USAdminStandardizer extends ComponentStandardizer {
    /**
     * This is a single capturing group whose lookahead demands at least one letter, so an
     * all-digit part can never become the body.
     */
    public String PATTERN_CITY_NAME = "((?=.*\\p{Alpha}).+)";
    /**
     * In these three-part patterns the trailing digit names the layout; for example, 0 is
     * direction, prefix, body. The group indices read in standardize assume that the direction,
     * prefix and suffix pieces each add exactly one capturing group, with separators at groups 2
     * and 4.
     */
    public Pattern PATTERN_TOKEN_3_CITY_0;
    public Pattern PATTERN_TOKEN_3_CITY_1;
    public Pattern PATTERN_TOKEN_3_CITY_2;
    public Pattern PATTERN_TOKEN_3_CITY_3;

    /**
     * These two-part patterns are tried only after all four three-part patterns fail. Their
     * separator is group 2, so the two parts sit at groups 1 and 3.
     */
    public Pattern PATTERN_TOKEN_2_CITY_0;
    public Pattern PATTERN_TOKEN_2_CITY_1;
    public Pattern PATTERN_TOKEN_2_CITY_2;
    public Pattern PATTERN_TOKEN_2_CITY_3;

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init) {
            return true;
        }

        super.initialize(knowledgeRepository);

        // With no prefixes in the repository the piece is an empty capturing group. Group
        // numbering is then the same either way, and the indices in standardize still line up.
        String prefix = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getCityPrefixList())) {
            prefix = createPatternFromAliasContainers(knowledgeRepository.getCityPrefixList());
        }

        String suffix = "()";
        if (!CollectionUtils.isEmpty(knowledgeRepository.getCitySuffixList())) {
            suffix = createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
        }

        // Each pattern is anchored with ^ and $, so matches() must consume the whole name, and
        // each part can only sit where its layout puts it.
        PATTERN_TOKEN_3_CITY_0 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + prefix + "([\\s-,]+)" + PATTERN_CITY_NAME
                + "$");
        PATTERN_TOKEN_3_CITY_1 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_CITY_NAME + "([\\s-,]+)" + suffix
                + "$");
        PATTERN_TOKEN_3_CITY_2 = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]+)" + suffix + "([\\s-,]+)" + PATTERN_DIRECTION
                + "$");
        PATTERN_TOKEN_3_CITY_3 = Pattern.compile("^" + prefix + "([\\s-,]+)" + PATTERN_CITY_NAME + "([\\s-,]+)" + PATTERN_DIRECTION
                + "$");

        PATTERN_TOKEN_2_CITY_0 = Pattern.compile("^" + prefix + "([\\s-,]+)" + PATTERN_CITY_NAME + "$");
        PATTERN_TOKEN_2_CITY_1 = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]+)" + suffix + "$");
        PATTERN_TOKEN_2_CITY_2 = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]+)" + PATTERN_DIRECTION + "$");
        PATTERN_TOKEN_2_CITY_3 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]+)" + PATTERN_CITY_NAME + "$");

        return true;
    }

    @Override
    public Admin standardize(String input, boolean doCleanUp) {
        // Null, empty and whitespace-only input yields null rather than an Admin.
        if (StringUtils.isEmpty(input) || StringUtils.isBlank(input)) {
            return null;
        }
        String originalName = input;
        String direction = StringUtils.EMPTY;
        String body = StringUtils.EMPTY;
        String prefix = StringUtils.EMPTY;
        String suffix = StringUtils.EMPTY;
        Map<TermType, NormalizeTerm> normalizeTerms = new HashMap<TermType, NormalizeTerm>();
        String name = originalName;
        // Cleaning also turns hyphens into spaces (see cleanUp), so a hyphenated name reaches the
        // pattern path only when doCleanUp is true.
        if (doCleanUp) {
            name = cleanUp(originalName);
        }
        // Lowercasing uses the inherited locale, or the JVM default when that is null. It runs
        // before folding, so the repository lookups always see one form.
        name = name.toLowerCase(locale == null ? Locale.getDefault() : locale);
        name = KnowledgeNormalizer.getICUFoldedString(name);
        // A single token cannot hold two parts, so the whole name is the body at offset 0 and no
        // pattern is tried.
        if (!name.contains(" ")) {
            body = name;
            normalizeTerms.put(TermType.BODY, new NormalizeTerm(TermType.BODY, name.indexOf(body), body.length(), body));
            return composeAdmin(originalName, body, direction, prefix, suffix, normalizeTerms);
        }
        try {
            Matcher matcher;
            // The first match wins, so a name that fits a three-part layout keeps all three parts
            // instead of being cut into two.
            if ((matcher = PATTERN_TOKEN_3_CITY_0.matcher(name)).matches()) {
                direction = matcher.group(1);
                prefix = matcher.group(3);
                body = matcher.group(5);
            } else if ((matcher = PATTERN_TOKEN_3_CITY_1.matcher(name)).matches()) {
                direction = matcher.group(1);
                body = matcher.group(3);
                suffix = matcher.group(5);
            } else if ((matcher = PATTERN_TOKEN_3_CITY_2.matcher(name)).matches()) {
                body = matcher.group(1);
                suffix = matcher.group(3);
                direction = matcher.group(5);
            } else if ((matcher = PATTERN_TOKEN_3_CITY_3.matcher(name)).matches()) {
                prefix = matcher.group(1);
                body = matcher.group(3);
                direction = matcher.group(5);
            } else if ((matcher = PATTERN_TOKEN_2_CITY_0.matcher(name)).matches()) {
                prefix = matcher.group(1);
                body = matcher.group(3);
            } else if ((matcher = PATTERN_TOKEN_2_CITY_1.matcher(name)).matches()) {
                body = matcher.group(1);
                suffix = matcher.group(3);
            } else if ((matcher = PATTERN_TOKEN_2_CITY_2.matcher(name)).matches()) {
                // If the leading part is itself a known direction, the whole name stays as the
                // body. A name made only of direction words is therefore not split into a
                // direction body plus a direction.
                if (this.knowledgeRepository.getDirectionRoot(matcher.group(1)) != null) {
                    body = name;
                } else {
                    body = matcher.group(1);
                    direction = matcher.group(3);
                }
            } else if ((matcher = PATTERN_TOKEN_2_CITY_3.matcher(name)).matches()) {
                direction = matcher.group(1);
                body = matcher.group(3);
            } else {
                body = name;
            }

            // Offsets come from name.indexOf, which finds the first occurrence. For example,
            // direction east and body eastwood in east eastwood give offsets 0 and 5, but a part
            // whose text also appears earlier in the name gets that earlier offset.
            if (StringUtils.isNotEmpty(direction)) {
                normalizeTerms.put(TermType.DIRECTION, new NormalizeTerm(TermType.DIRECTION, name.indexOf(direction), direction.length(),
                        direction));
            }
            if (StringUtils.isNotEmpty(prefix)) {
                normalizeTerms.put(TermType.PREFIX, new NormalizeTerm(TermType.PREFIX, name.indexOf(prefix), prefix.length(), prefix));
            }
            if (StringUtils.isNotEmpty(body)) {
                normalizeTerms.put(TermType.BODY, new NormalizeTerm(TermType.BODY, name.indexOf(body), body.length(), body));
            }
            if (StringUtils.isNotEmpty(suffix)) {
                normalizeTerms.put(TermType.SUFFIX, new NormalizeTerm(TermType.SUFFIX, name.indexOf(suffix), suffix.length(), suffix));
            }
            return composeAdmin(originalName, body, direction, prefix, suffix, normalizeTerms);
        } catch (IllegalStateException e) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Each part is looked up in the repository, even when it is empty. Direction, prefix and
     * suffix keep their raw text when no root is found, while the body falls back to common-word
     * replacement. Terms present in the map receive the same normalized values, and the map is
     * attached to the result.
     */
    protected Admin composeAdmin(String originalName, String body, String direction, String prefix, String suffix,
                                 Map<TermType, NormalizeTerm> terms) {
        RootAliasContainer directionAliasRoot = knowledgeRepository.getDirectionRoot(direction);
        RootAliasContainer prefixAliasRoot = knowledgeRepository.getCityPrefixRoot(prefix);
        RootAliasContainer suffixAliasRoot = knowledgeRepository.getCitySuffixRoot(suffix);
        RootAliasContainer bodyAliasRoot = knowledgeRepository.getCityRoot(body);
        String normalizeDirection = direction;
        if (directionAliasRoot != null) {
            normalizeDirection = directionAliasRoot.getRoot();
            if (terms != null && terms.get(TermType.DIRECTION) != null) {
                terms.get(TermType.DIRECTION).setNormalizeValue(normalizeDirection);
            }
        }
        String normalizePrefix = prefix;
        if (prefixAliasRoot != null) {
            normalizePrefix = prefixAliasRoot.getRoot();
            if (terms != null && terms.get(TermType.PREFIX) != null) {
                terms.get(TermType.PREFIX).setNormalizeValue(normalizePrefix);
            }
        }
        String normalizeSuffix = suffix;
        if (suffixAliasRoot != null) {
            normalizeSuffix = suffixAliasRoot.getRoot();
            if (terms != null && terms.get(TermType.SUFFIX) != null) {
                terms.get(TermType.SUFFIX).setNormalizeValue(normalizeSuffix);
            }
        }

        // Unlike the other parts, the body's term is updated whether or not a city root was found.
        String normalizeBody = StringUtils.EMPTY;
        if (bodyAliasRoot != null) {
            normalizeBody = bodyAliasRoot.getRoot();
        } else {
            normalizeBody = KnowledgeHelper.commonWordReplace(knowledgeRepository, body);
        }
        if (terms != null && terms.get(TermType.BODY) != null) {
            terms.get(TermType.BODY).setNormalizeValue(normalizeBody);
        }

        Admin admin = new Admin(originalName, normalizeBody, normalizeDirection, normalizePrefix, normalizeSuffix);
        admin.setNormalizeTerms(terms);
        return admin;
    }

    @Override
    protected String cleanUp(String name) {
        // Hyphens become spaces after the base cleanup, so hyphenated names split into tokens the
        // patterns can separate.
        return super.cleanUp(name).replaceAll("-", " ");
    }
}
