/*
 * Builds lists of alternate forms of a query term, such as diacritic reverse mappings, plural and
 * possessive variants, postal code forms and knowledge-repository street-type and abbreviation
 * aliases, and builds a Lucene query from token lists. Collecting methods fill a LinkedHashSet, so
 * duplicates drop while first-seen order is kept. The knowledge-based methods use only the first
 * country of the given collection and lowercase the input with Locale.ROOT. When the query's last
 * token is finished, they append a trailing space to each geocoder-normalized street.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.QueryParserHelper;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * Normalized terms of different type;
 * To optimize recall;
 */
public class SearchQueryNormalizer {

    /**
     * Terms shorter than this skip the diacritic reverse mapping in getNormalizedTermList(String).
     */
    private static int MIN_DIACRITIS_EXPAND_LENGTH = 4;
    /**
     * Below this length getNormalizedStreetTerm returns the input alone, e.g. "a" gives ["a"].
     */
    private static int MIN_NORMALIZATION_QUERY_LENGTH = 2;
    /**
     * With a value of 1, only an empty input makes the knowledge methods return an empty list.
     */
    private static int MIN_KNOWLEDGE_NORMALIZATION_QUERY_LENGTH = 1;

    /**
     * Each input term is added before its own variants, and the set keeps only the first
     * occurrence, so repeated inputs or shared variants appear once, in input order.
     */
    public static List<String> getNormalizedTermList(Collection<String> inputTermList) {
        LinkedHashSet<String> output = new LinkedHashSet();
        for (String term : inputTermList) {
            output.add(term);
            output.addAll(getNormalizedTermList(term));
        }

        return new ArrayList<String>(output);
    }

    public static List<String> getNormalizedTermList(String term) {
        List<String> output = new ArrayList<>();
        output.add(term);

        // For a term of 4 or more characters, the reverse mapping is added only when it is not
        // already in the list, so an unchanged term is not listed twice.
        if (term.length() >= MIN_DIACRITIS_EXPAND_LENGTH) {
            String diacritisExpand = DiacriticsHelper.getInstance().reverseMapping(term);
            if (!output.contains(diacritisExpand)) {
                output.add(diacritisExpand);
            }
        }

        return output;
    }

    /**
     * Lowercases the value and, for words of at least 4 characters ending in "s", adds singular
     * and possessive forms before the diacritic expansion.
     */
    public static List<String> getNormalizedPlaceNameList(String value) {
        String lowerCase = value.toLowerCase(Locale.ROOT);
        List<String> list = new ArrayList<String>();
        list.add(lowerCase);

        // Example: "johns" gives ["johns", "john", "john's"], and "john's" gives ["john's",
        // "johns", "john"]; "bus" is too short and stays alone.
        if (lowerCase.length() >= 4 && lowerCase.endsWith("s")) {
            if (!lowerCase.endsWith("'s")) {
                String s = lowerCase.substring(0, lowerCase.length() - 1);
                String apos = lowerCase.substring(0, lowerCase.length() - 1) + "'s";
                list.add(s);
                list.add(apos);
            } else {
                String apos = lowerCase.substring(0, lowerCase.length() - 2) + "s";
                String raw = lowerCase.substring(0, lowerCase.length() - 2);
                list.add(apos);
                list.add(raw);
            }
        }

        return getNormalizedTermList(list);
    }

    public static List<String> getNormalizedPostalcodeNameList(String value, ACCountry countryCode) {

        // Country-specific postal code forms come from PostalcodeNormalizer; each then gets its
        // diacritic variant added.
        List<String> list = PostalcodeNormalizer.getListOfNormalizedPostalCodes(countryCode, value);

        return getNormalizedTermList(list);
    }

    /**
     * The output is just the value plus its diacritic variant when the value is long enough.
     */
    public static List<String> getCommonNormalizedStreetNameList(String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);

        return getNormalizedTermList(list);
    }

    public static List<String> getNormalizedStreetTerm(String input, Collection<ACCountry> countryCodeList) {
        if (input.length() < MIN_NORMALIZATION_QUERY_LENGTH) {
            return Arrays.asList(input);
        }

        // The set guards against duplicates before the result is copied back to a list.
        Collection<String> output = new LinkedHashSet<>();
        output.addAll(getNormalizedTermList(input));

        return new ArrayList<>(output);
    }

    /**
     * A null or empty country collection yields an empty list; otherwise the list holds knowledge
     * aliases first, then geocoder-normalized streets.
     */
    public static List<String> getKnowledgeNormalizedStreetTerm(String input, Collection<ACCountry> countryCodeList) {
        if (input.length() < MIN_KNOWLEDGE_NORMALIZATION_QUERY_LENGTH) {
            return Collections.emptyList();
        }

        Collection<String> output = new LinkedHashSet<String>();

        if (CollectionUtils.isNotEmpty(countryCodeList)) {
            String query = input.toLowerCase(Locale.ROOT);
            // Only the first country in the collection's iteration order selects the knowledge
            // repository.
            ACCountry country = countryCodeList.iterator().next();
            KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            collectKnowledgeNormalizedTerm(query, knowledgeRepository, output);

            List<String> normalizedList = GeocoderSuggestionQueryHelper.getNormalizedStreet(query, country);

            // When the last token is finished, each normalized street gets a trailing space;
            // otherwise the forms are added as they are.
            if (QueryParserHelper.isLastTokenFinished(query)) {
                for (String normalizedTerm : normalizedList) {
                    output.add(normalizedTerm + " ");
                }
            } else {
                output.addAll(normalizedList);
            }
        }

        return new ArrayList<>(output);
    }

    /**
     * Uses the input as an exact key into three roots. For street prefix and suffix types, only
     * alias first words sharing the root's first letter are kept, while common abbreviations keep
     * full alias names.
     */
    private static void collectKnowledgeNormalizedTerm(String input, KnowledgeRepository knowledgeRepository, Collection<String> output) {
        RootAliasContainer rootAliasContainer = knowledgeRepository.getStreetPrefixRoot(input);
        collectStreetTypeAlias(output, rootAliasContainer);

        rootAliasContainer = knowledgeRepository.getStreetSuffixRoot(input);
        collectStreetTypeAlias(output, rootAliasContainer);

        rootAliasContainer = knowledgeRepository.getCommonAbbrRoot(input);
        collectAlias(output, rootAliasContainer);
    }

    /**
     * Unlike the exact-key lookup, this tries every leading substring of the query as a key. It
     * keeps a container only when one of its aliases starts with the whole query. For example, for
     * "av" the keys "a" and "av" are tried, and a root found under "a" counts only if an alias
     * begins with "av".
     */
    public static List<String> getKnowledgeNormalizedStreetPrefixTerm(String input, Collection<ACCountry> countryCodeList) {
        if (input.length() < MIN_KNOWLEDGE_NORMALIZATION_QUERY_LENGTH) {
            return Collections.emptyList();
        }

        Collection<String> output = new LinkedHashSet<String>();
        if (CollectionUtils.isNotEmpty(countryCodeList)) {
            ACCountry country = countryCodeList.iterator().next();
            KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            String query = input.toLowerCase(Locale.ROOT);
            for (int i = 1; i <= query.length(); ++i) {
                String prefix = query.substring(0, i);

                // test and collect for each prefix
                RootAliasContainer rootAliasContainer = knowledgeRepository.getStreetPrefixRoot(prefix);
                if (containsPrefixMatchKnowledgeToken(query, rootAliasContainer)) {
                    collectStreetTypeAlias(output, rootAliasContainer);
                }

                rootAliasContainer = knowledgeRepository.getStreetSuffixRoot(prefix);
                if (containsPrefixMatchKnowledgeToken(query, rootAliasContainer)) {
                    collectStreetTypeAlias(output, rootAliasContainer);
                }

                rootAliasContainer = knowledgeRepository.getCommonAbbrRoot(prefix);
                if (containsPrefixMatchKnowledgeToken(query, rootAliasContainer)) {
                    collectAlias(output, rootAliasContainer);
                }
            }

            List<String> normalizedList = GeocoderSuggestionQueryHelper.getNormalizedStreet(query, country);
            if (QueryParserHelper.isLastTokenFinished(query)) {
                for (String normalizedTerm : normalizedList) {
                    output.add(normalizedTerm + " ");
                }
            } else {
                output.addAll(normalizedList);
            }
        }

        return new ArrayList<>(output);
    }

    /**
     * Returns false for a null container or an empty alias list; otherwise it returns true on the
     * first alias name starting with the token.
     */
    public static boolean containsPrefixMatchKnowledgeToken(String token, RootAliasContainer rootAliasContainer) {
        boolean flag = false;
        if (rootAliasContainer != null && CollectionUtils.isNotEmpty(rootAliasContainer.getAliasList())) {
            for (Alias alias : rootAliasContainer.getAliasList()) {
                if (alias.getAliasName().startsWith(token)) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Containers with an empty root add nothing. Otherwise the root is added, then the first word
     * of each alias whose first character equals the root's first character, skipping words
     * already present.
     */
    protected static void collectStreetTypeAlias(Collection<String> output, RootAliasContainer rootAliasContainer) {
        if (rootAliasContainer != null && StringUtils.isNotEmpty(rootAliasContainer.getRoot())) {
            output.add(rootAliasContainer.getRoot());

            for (Alias alias : rootAliasContainer.getAliasList()) {
                String firstToken = getFirstToken(alias.getAliasName());

                if (firstToken.length() > 0 &&
                        firstToken.charAt(0) == rootAliasContainer.getRoot().charAt(0) &&
                        !output.contains(firstToken)) {
                    output.add(firstToken);
                }
            }
        }
    }

    /**
     * Adds the root and every alias name in full, with no first-letter filter.
     */
    protected static void collectAlias(Collection<String> output, RootAliasContainer rootAliasContainer) {
        if (rootAliasContainer != null && StringUtils.isNotEmpty(rootAliasContainer.getRoot())) {
            output.add(rootAliasContainer.getRoot());

            for (Alias alias : rootAliasContainer.getAliasList()) {
                output.add(alias.getAliasName());
            }
        }
    }

    /**
     * Returns the text before the first space, or the whole input when there is none; e.g. "st
     * louis" gives "st".
     */
    private static String getFirstToken(String input) {
        if (input.indexOf(" ") != -1) {
            return input.substring(0, input.indexOf(" "));
        }

        return input;
    }

    /**
     * Builds one match query per token with MUST occurrence, then joins them with SHOULD, so any
     * one token's query can match.
     */
    public static Query createTokenQuery(List<String> tokenList, String field, String term) throws IOException {
        List<Query> queryList = new ArrayList<>();
        for (String tmpToken : tokenList) {
            queryList.add(UnifiedLuceneQueryHelper.getQueryMatch(tmpToken, field, term, BooleanClause.Occur.MUST));
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queryList);
    }

    /**
     * Returns true as soon as some leading substring of the lowercased input keys a street-prefix
     * root with an alias starting with the whole input; suffix and abbreviation roots are not
     * checked.
     */
    public static boolean isPrefixStreetType(String input, ACCountry country) {
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        String query = input.toLowerCase(Locale.ROOT);

        for (int i = 1; i <= query.length(); ++i) {
            String prefix = query.substring(0, i);

            // test each prefix
            RootAliasContainer rootAliasContainer = knowledgeRepository.getStreetPrefixRoot(prefix);
            if (containsPrefixMatchKnowledgeToken(query, rootAliasContainer)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps postal codes equal to showPostalcode once characters other than letters, digits and
     * underscore are removed. For example, "AB1 2CD" matches "AB12CD"; the comparison stays
     * case-sensitive, and empty entries are skipped.
     */
    public static List<String> getHighConfidenceNormalizedPostalcodeList(Collection<String> postalcodeList, String showPostalcode) {
        List<String> list = new ArrayList<String>();
        for (String postalcode : postalcodeList) {
            if (StringUtils.isEmpty(postalcode)) {
                continue;
            }

            if (postalcode.replaceAll("[\\W]", "").equals(showPostalcode.replaceAll("[\\W]", ""))) {
                list.add(postalcode);
            }
        }

        return list;
    }

}
