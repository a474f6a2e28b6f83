/*
 * Answers token-level questions for address tagging: is a term a street type (prefix, suffix or
 * strong), a door number or range, a direction, an ordinal word or a street ending, and is a
 * prefix common in mined street-prefix data. Most checks lowercase the term with Locale.ROOT and
 * look it up in the KnowledgeRepository for the country's ISO3 name, sometimes also keyed by
 * language. Overloads that take currentStartIndex and a TermContext read the token at that index
 * and return false when it lies past the end of context.tokens. A per-country exception set vetoes
 * some terms in the combined street-type checks.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.address.doornumber.extend.DoorMatchedStatus;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.doornumber.extend.ExtendDoorRangeIdentifier;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator.IdentifyContext;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator.TermContext;
import com.fenvovel.query.knowledge.address.multifield.TaggingContextualHelper;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.mining.reader.MinedDataReader;
import com.fenvovel.search.knowledge.mining.reader.MinedDataReaderFactory;
import com.fenvovel.search.knowledge.mining.reader.StreetPrefixMiningResult;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StreetTypeIdentifier {
    /**
     * Lowercase terms rejected as street types for that country even when the repository has a
     * root for them. getStreetTypeRoot and the language overload consult this map; the prefix-only
     * and suffix-only checks do not.
     */
    private static Map<ACCountry, Set<String>> streetTypeExceptionByCountry = new HashMap<ACCountry, Set<String>>();

    static {
        streetTypeExceptionByCountry.put(ACCountry.US,
                new HashSet<String>(Arrays.asList("forest")));
        streetTypeExceptionByCountry.put(ACCountry.FRANCE,
                new HashSet<String>(Arrays.asList("fr", "croix")));
        streetTypeExceptionByCountry.put(ACCountry.FINLAND,
                new HashSet<String>(Arrays.asList("vanda")));
        streetTypeExceptionByCountry.put(ACCountry.ISRAEL,
                new HashSet<String>(Arrays.asList("sderot")));
    }

    public static boolean isPrefixStreetTypeContext(ACCountry country,
            int currentStartIndex, TermContext context,
            IdentifyContext identifyContext) {

        // US never counts as a prefix street-type context. For other countries, the token at the
        // index must have a street-prefix root.
        if (country == null || country == ACCountry.US) {
            return false;
        }

        if (currentStartIndex < context.tokens.size()) {
            String term = context.tokens.get(currentStartIndex).term;
            RootAliasContainer rac = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getStreetPrefixRoot(term.toLowerCase(Locale.ROOT));
            if (rac != null) {
                // A prefix that is not a listed admin collision is accepted at once. A colliding
                // prefix is accepted only when the sniffed admin candidate is not confident, so a
                // confident admin reading wins.
                if (!CollisionIdentifer.isStreetTypeCollisonWithAdmin(country,
                        term)) {
                    return true;
                } else if (!TaggingContextualHelper.isSniffedAdminCandidateConfident(identifyContext,
                        country)) {
                    //some street type collision with admin term. Such as Calle in Spain
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isXStreet(ACCountry country, int currentStartIndex,
            TermContext context) {

        if (currentStartIndex < context.tokens.size()) {
            // The token must be an X-mark for the country and must not also be a preposition.
            return PrepositionIdentifier.isXmarks(country, context.tokens.get(currentStartIndex).term)
                    && !PrepositionIdentifier.isPreposition(country,
                            context.tokens.get(currentStartIndex).term);
        }
        return false;
    }

    public static boolean isDoorNumber(ACCountry country,
            int currentStartIndex, TermContext context) {

        if (country == null) {
            return false;
        }

        // Unlike the String overload, any all-digit token counts, with no length limit, so '12345'
        // is true here.
        if (currentStartIndex < context.tokens.size()) {
            if (StringUtils.isNumeric(context.tokens.get(currentStartIndex).term)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDoorNumber(ACCountry country, String term) {
        // All-digit terms of at most three characters count for any country, such as '42'. Longer
        // or mixed terms such as '12345' or '12B' pass only when a country is given, the config
        // check is on, and the extended identifier matches with positive weight.
        if (StringUtils.isNumeric(term)) {
            if (term.length() <= 3) {
                return true;
            }
        }

        if (country != null
                && KnowledgeConfig.checkDoormatchedStatusInDoorRecoginze()) {
            DoorMatchedStatus status = ExtendDoorNumberIdentifier
                    .isDoorNumber(country, term);
            if (status.isMatched() && status.getWeight() > 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDoorRange(ACCountry country, String term) {
        //CN and TW dont support door ranges
        if (country == null || country == ACCountry.CHINA
                || country == ACCountry.TAIWAN) {
            return false;
        }

        // A match counts only when its weight is positive; a matched status with weight 0 is
        // rejected.
        DoorMatchedStatus status = ExtendDoorRangeIdentifier.isDoorRange(
                country, term);
        if (status.isMatched() && status.getWeight() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isStreetType(ACCountry country,
            int currentStartIndex, TermContext context) {
        if (currentStartIndex < context.tokens.size()) {
            String term = context.tokens.get(currentStartIndex).term;
            return isStreetType(country, term);
        }
        return false;
    }

    public static boolean isStreetType(Collection<ACCountry> countries,
            String term) {
        // Returns true if any country accepts the term; an empty collection gives false.
        for (ACCountry country : countries) {
            if (isStreetType(country, term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases with Locale.ROOT because the exception sets hold lowercase terms. A country
     * without a set never vetoes a term.
     */
    private static boolean isStreetTypeException(ACCountry country, String term) {

        if (streetTypeExceptionByCountry.containsKey(country)
                && streetTypeExceptionByCountry.get(country).contains(
                        term.toLowerCase(Locale.ROOT))) {
            return true;
        }

        return false;
    }

    public static RootAliasContainer getStreetTypeRoot(ACCountry country,
            String term) {
        // A null country, an empty term or an excepted term yields null before the repository is
        // fetched.
        if (country == null || StringUtils.isEmpty(term)
                || isStreetTypeException(country, term))
            return null;

        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name());
        if (null == knowledgeRepository)
            return null;

        // The tables are tried in the order prefix, suffix, strong, and the first hit wins. A term
        // listed as both prefix and suffix therefore returns its prefix container.
        String normalizedName = term.toLowerCase(Locale.ROOT);
        RootAliasContainer rac;
        rac = knowledgeRepository.getStreetPrefixRoot(normalizedName);
        if (rac != null) {
            return rac;
        }
        rac = knowledgeRepository.getStreetSuffixRoot(normalizedName);
        if (rac != null) {
            return rac;
        }
        return knowledgeRepository.getStreetStrongRoot(normalizedName);
    }

    public static boolean isStreetType(ACCountry country, String term) {
        return getStreetTypeRoot(country, term) != null;
    }

    public static boolean isStreetType(ACCountry country, ACLanguage language,
            int currentStartIndex, TermContext context) {
        if (currentStartIndex < context.tokens.size()) {
            String term = context.tokens.get(currentStartIndex).term;
            // Without a language this falls back to the country-wide repository. The String
            // overload that takes a language returns false for a null language instead.
            if (language == null) {
                return isStreetType(country, term);
            } else {
                return isStreetType(country, language, term);
            }
        }
        return false;
    }

    public static boolean isStreetType(ACCountry country, ACLanguage language,
            String term) {
        if (country == null || language == null) {
            return false;
        }

        // Applies the same exception veto as getStreetTypeRoot, then tries prefix, suffix and
        // strong roots in the repository for the country and language.
        if (streetTypeExceptionByCountry.containsKey(country)
                && streetTypeExceptionByCountry.get(country).contains(
                        term.toLowerCase(Locale.ROOT))) {
            return false;
        }
        String normalizedName = term.toLowerCase(Locale.ROOT);
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name(),
                        language.getLanguage())
                .getStreetPrefixRoot(normalizedName) != null) {
            return true;
        }
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name(),
                        language.getLanguage())
                .getStreetSuffixRoot(normalizedName) != null) {
            return true;
        }
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name(),
                        language.getLanguage())
                .getStreetStrongRoot(normalizedName) != null) {
            return true;
        }
        return false;
    }

    public static boolean isPrefixStreetType(Collection<ACCountry> countries,
            String term) {
        for (ACCountry country : countries) {
            if (isPrefixStreetType(country, term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the prefix table and skips the exception set, so a term such as 'croix' for
     * France is judged by the repository alone. The term must be non-null.
     */
    public static boolean isPrefixStreetType(ACCountry country, String term) {
        if (country == null) {
            return false;
        }

        String normalizedName = term.toLowerCase(Locale.ROOT);
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name())
                .getStreetPrefixRoot(normalizedName) != null) {
            return true;
        }
        return false;
    }

    /**
     * Prefix-only lookup that returns the container; null or empty input gives null without
     * touching the repository.
     */
    public static RootAliasContainer getStreetTypeRootByPrefix(ACCountry country,
            String term) {
        if (country == null || StringUtils.isEmpty(term)) {
            return null;
        }

        String normalizedName = term.toLowerCase(Locale.ROOT);
        return KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name())
                .getStreetPrefixRoot(normalizedName);
    }

    public static boolean isSuffixStreetType(Collection<ACCountry> countries,
            String term) {
        for (ACCountry country : countries) {
            if (isSuffixStreetType(country, term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suffix-table counterpart of isPrefixStreetType, also without the exception veto; the term
     * must be non-null.
     */
    public static boolean isSuffixStreetType(ACCountry country, String term) {
        if (country == null) {
            return false;
        }

        String normalizedName = term.toLowerCase(Locale.ROOT);
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name())
                .getStreetSuffixRoot(normalizedName) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the lowercased term has a direction root in the country's repository.
     */
    public static boolean isDirection(ACCountry country, String term) {
        if (country == null) {
            return false;
        }
        String normalizedName = term.toLowerCase(Locale.ROOT);
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name())
                .getDirectionRoot(normalizedName) != null) {
            return true;
        }
        return false;
    }

    public static boolean isDirection(ACCountry country,
            int currentStartIndex, TermContext context) {
        if (currentStartIndex < context.tokens.size()) {
            return isDirection(country, context.tokens.get(currentStartIndex).term);
        } else {
            return false;
        }
    }

    /**
     * Returns true when the lowercased term has a numeric-word root in the country's repository.
     */
    public static boolean isOrdinal(ACCountry country, String term) {
        if (country == null) {
            return false;
        }
        String normalizedName = term.toLowerCase(Locale.ROOT);
        if (KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name())
                .getNumericWordRoot(normalizedName) != null) {
            return true;
        }
        return false;
    }

    public static boolean isOrdinal(ACCountry country, int currentStartIndex,
            TermContext context) {
        if (currentStartIndex < context.tokens.size()) {
            return isOrdinal(country, context.tokens.get(currentStartIndex).term);
        } else {
            return false;
        }
    }

    /**
     * Endings accepted for Taiwan before the repository's suffix list is consulted.
     */
    private static List<String> TWN_SPECIAL_ENDING = Arrays.asList("线", "路",
            "巷", "弄", "段", "衖", "号");

    public static boolean isStreetEnding(ACCountry country, String term) {
        if (country == null || StringUtils.isEmpty(term)) {
            return false;
        }

        // The Taiwan shortcut applies only when the country equals what parseACCountry returns for
        // 'TWN'.
        if (country == KnowledgeUtil.getInstance().parseACCountry("TWN")) {
            for (String ending : TWN_SPECIAL_ENDING) {
                if (term.endsWith(ending)) {
                    return true;
                }
            }
        }

        // Matching uses endsWith on the raw term, so it is case-sensitive and not limited to whole
        // words: with an alias 'st', both 'main st' and '1st' return true. Null containers and
        // empty alias names are skipped.
        KnowledgeRepository kr = KnowledgeRepositoryFactory
                .getKnowledgeRepository(country.getIso3Name());
        if (kr != null) {
            List<RootAliasContainer> rootContainers = kr.getStreetSuffixList();
            if (CollectionUtils.isNotEmpty(rootContainers)) {
                for (RootAliasContainer container : rootContainers) {
                    if (container == null) {
                        continue;
                    }

                    List<Alias> aliasList = container.getAliasList();
                    if (CollectionUtils.isEmpty(aliasList)) {
                        continue;
                    }

                    for (Alias alias : aliasList) {
                        String aliasName = alias.getAliasName();
                        if (StringUtils.isNotEmpty(aliasName)) {
                            if (term.endsWith(aliasName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null reader means the country has no mined data, which is reported as false.
     */
    public static boolean hasStreeetPrefixData(ACCountry country) {
        MinedDataReader reader = MinedDataReaderFactory.getMinedDataReader(country);
        if (reader == null) {
            return false;
        } else {
            return reader.hasStreetPrefixMiningData();
        }
    }

    /**
     * Returns true only when every country has mined street-prefix data. The loop checks all
     * countries without stopping early, and a null or empty set gives false.
     */
    public static boolean hasStreetPrefixData(Set<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return false;
        }

        boolean hasDataForAllCountries = true;
        for (ACCountry country : countries) {
            if (!hasStreeetPrefixData(country)) {
                hasDataForAllCountries = false;
            }
        }

        return hasDataForAllCountries;
    }

    public static boolean isCommonStreetPrefix(ACCountry country, String prefix) {
        if (country == null || prefix == null) {
            return false;
        }

        MinedDataReader reader = MinedDataReaderFactory.getMinedDataReader(country);
        StreetPrefixMiningResult result = reader == null ? null : reader.getStreetPrefixMiningResult(prefix);
        // The occurrence percentage must exceed 4, so exactly 4 is not common. A missing reader or
        // result gives false.
        if (result != null && result.getOccurencePercentage() > 4) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCommonStreetPrefix(Set<ACCountry> countries,
            String prefix) {
        if (CollectionUtils.isEmpty(countries) || prefix == null) {
            return false;
        }

        // Returns true as soon as one country treats the prefix as common.
        for (ACCountry country : countries) {
            if (isCommonStreetPrefix(country, prefix)) {
                return true;
            }
        }

        return false;
    }

}
