/*
 * Builds Lucene queries that match a street, taken from a StdAddress or given directly, against
 * the street index fields using several strategies: language-normalized exact terms, exact and
 * original-name terms, fuzzy, prefix, n-gram, SZM and numeric-alias expansion. Each strategy asks
 * StreetTermBuilder, TermBuilder or PrefixTermBuilder for terms and wraps each one in a TermQuery,
 * FuzzyQuery or PrefixQuery. Terms from one source are passed together to
 * QueryUtil.combineQueryTogether with Occur.MUST, and these groups are added to a BooleanQuery as
 * SHOULD alternatives. Public overloads use the default street field and the address's street,
 * while protected overloads take the field and street explicitly so a subclass can reuse them with
 * another field. An optional GeoCodingContext adds groups for its mapped addresses, and several
 * builders throw QueryBuildFaildException when no terms can be produced.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.util.CollectionCustomUtil;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.PrefixTermBuilder;
import com.fenvovel.lucene.core.builder.term.StreetTermBuilder;
import com.fenvovel.lucene.core.builder.term.TermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Street Query Builder
 *
 */
public class StreetQueryBuilder extends QueryBuilder {
    /**
     * Generic street-type words. In the NA region, a street body equal to one of these
     * (String.equals, so case must match) makes buildFuzzyQuery add exact clauses for every word
     * in this list.
     */
    private static List<String> STREET_TYPE_LIST = Arrays.asList(new String[]{"highway", "route", "street", "road", "trunk highway"});


    /**
     * Passed to every FuzzyQuery as its maximum edit distance.
     */
    private static final int FUZZY_LEN = 1;

    /**
     * Number of leading characters that must match exactly in the non-CN fuzzy queries, so "main"
     * can match "mainn" but not "xain".
     */
    private static final int FUZZY_PREFIX_LEN = 1;

    /**
     * Default field for the public overloads: language, exact, fuzzy, prefix, SZM, numeric-alias
     * and the public street-gram query all use it.
     */
    private static AddressSchema streetField = AddressSchema.STR_INDEXED_STREET;
    /**
     * Used only by the public buildStreetGramExactQuery.
     */
    private static AddressSchema streetGramField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT;

    /**
     * Build street query using terms which are result streets
     *
     * @param languageList only do language matching for languages in this list
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildTermQuery(GeoCodingContext context, StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Both sub-queries are optional alternatives, so a document may match either the
        // language-normalized form or the exact form. An exception from either builder propagates,
        // and then no combined query is returned.
        BooleanQuery bq = new BooleanQuery();
        bq.add(buildLanguageQuery(context, position, languageList, country), Occur.SHOULD);
        bq.add(buildExactQuery(context, position, languageList, country), Occur.SHOULD);
        return bq;
    }

    public static Query buildTermQuery(StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // A null context means no clauses are added for mapped addresses.
        return buildTermQuery(null, position, languageList, country);
    }

    /**
     * BuildFuzzyQuery
     *
     * @param position
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildFuzzyQuery(StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Street and ACCountry come from the address; the string country is passed through to the
        // term builder.
        return buildFuzzyQuery(streetField, position.getStreet(), languageList, position.getCountry(), country);
    }

    /**
     * buildFuzzyQuery
     *
     * @param field        AddressSchema
     * @param street       Street
     * @param languageList List
     * @param acCountry    ACCountry
     * @param country      String
     * @return Query
     * @throws com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException
     */
    protected static Query buildFuzzyQuery(AddressSchema field, Street street, List<ACLanguage> languageList, ACCountry acCountry, String country)
            throws QueryBuildFaildException {
        BooleanQuery fuzzyQuery = new BooleanQuery();

        // =========STREET TYPE SUNGGESTION===========
        if (Region.is(Region.NA) && StringUtils.isNotEmpty(street.getBody()) && STREET_TYPE_LIST.contains(street.getBody())) {
            // Runs only in the NA region when the body is exactly a type word. For example, body
            // "road" adds exact TermQuery clauses for the terms of "highway", "route", "street",
            // "road" and "trunk highway", so a bare type word can match a street of any of these
            // types.
            for (String stype : STREET_TYPE_LIST) {
                // The type word is set on a new Street built from the input, not on the input
                // itself, so the caller's street keeps its body for the term building below.
                Street tmpStr = new Street(street);
                tmpStr.setBody(stype);
                List<Term> typeTerms = StreetTermBuilder.buildMutilLangTerms(field, tmpStr, languageList, acCountry, country);
                if (CollectionUtils.isNotEmpty(typeTerms)) {
                    for (Term term : typeTerms) {
                        fuzzyQuery.add(new TermQuery(term), Occur.SHOULD);
                    }
                }
            }


        }

        // Terms for the street itself in all requested languages. An empty result throws even if
        // the type-suggestion clauses above were added, so that block alone never produces a
        // query.
        List<Term> terms = StreetTermBuilder.buildMutilLangTerms(field, street, languageList, acCountry, country);
        if (terms == null || terms.isEmpty()) {
            throw new QueryBuildFaildException();
        }

        for (Term term : terms) {
            // In CN every term is fuzzy and uses the two-argument constructor, so no leading
            // characters are fixed.
            if (Region.is(Region.CN)) {
                fuzzyQuery.add(new FuzzyQuery(term, FUZZY_LEN), BooleanClause.Occur.SHOULD);
            } else {
                // short terms are matched exactly
                if (term.text().length() > 3) {
                    // Outside CN the cut is at 3 characters: "main" (4) becomes a fuzzy query with
                    // its first character fixed, while "elm" (3) becomes an exact TermQuery.
                    fuzzyQuery.add(new FuzzyQuery(term, FUZZY_LEN, FUZZY_PREFIX_LEN), BooleanClause.Occur.SHOULD);
                } else {
                    TermQuery exactQuery = new TermQuery(term);
                    fuzzyQuery.add(exactQuery, BooleanClause.Occur.SHOULD);
                }
            }
        }
        // Every clause is SHOULD and at least one term exists, so the query is never empty.
        return fuzzyQuery;
    }

    /**
     * build street ngram field exact query
     *
     * @param address
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildStreetGramExactQuery(StdAddress address, String country) throws QueryBuildFaildException {
        // Uses the n-gram exact field and the address's own ACCountry.
        return buildStreetGramExactQuery(streetGramField, address.getStreet(), address.getCountry(), country);
    }

    /**
     * build street ngram field exact query
     *
     * @param field
     * @param street
     * @param acCountry
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    protected static Query buildStreetGramExactQuery(AddressSchema field, Street street,
                                                     ACCountry acCountry, String country) throws QueryBuildFaildException {
        // A null street gives an empty query, but a non-null street with no terms gives null (see
        // the return below), so callers must handle both.
        BooleanQuery bq = new BooleanQuery();

        if (street == null) {
            return bq;
        }

        List<Query> termQueryList = new ArrayList<Query>();
        // All gram terms of the street go into one group that is combined with MUST, so every gram
        // must be present in a document.
        for (Term term : StreetTermBuilder.buildStreetGramExactTerm(field, street, acCountry, country)) {
            termQueryList.add(new TermQuery(term));
        }
        if (!CollectionUtils.isEmpty(termQueryList)) {
            bq.add(QueryUtil.combineQueryTogether(
                    Occur.MUST, termQueryList), Occur.SHOULD);
        }
        // Returns null instead of an empty query when the street produced no gram terms.
        return bq.clauses().isEmpty() ? null : bq;
    }

    /**
     * build street ngram field  query
     *
     * @param address
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildStreetGramQuery(StdAddress address, List<ACLanguage> langList, String country)
            throws QueryBuildFaildException {
        // The public overload passes streetField, not streetGramField, as the field.
        return buildStreetGramQuery(streetField, address.getStreet(), langList, address.getCountry(), country);
    }

    /**
     * build street ngram field query
     *
     * @param field
     * @param street
     * @param acCountry
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    protected static Query buildStreetGramQuery(AddressSchema field, Street street, List<ACLanguage> langList,
                                                ACCountry acCountry, String country) throws QueryBuildFaildException {
        // A null street returns an empty query; no language producing terms returns null.
        BooleanQuery bq = new BooleanQuery();

        if (street == null) {
            return bq;
        }

        // Each language forms its own required-terms group, and the groups are alternatives: a
        // document matches if all grams of any one language match.
        for (ACLanguage lang : langList) {
            List<Query> termQueryList = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildStreetGramLanguageTerm(field, street, lang, acCountry, country)) {
                TermQuery termQuery = new TermQuery(term);
                // The knowledge repository is looked up for each term by the country's ISO3 name.
                // When there is none, every term stays a plain TermQuery.
                final KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(acCountry.getIso3Name());
                // A term that the repository knows as a numeric word root is replaced by an OR
                // over its alias names in the same field. For example, a root with aliases A and B
                // becomes (field:A OR field:B), which then fills that required position in the
                // group.
                if (knowledgeRepository != null && knowledgeRepository.getNumericWordRoot(term.text()) != null) {
                    BooleanQuery aliasWordQuery = new BooleanQuery();
                    // getNumericWordRoot is called a second time here with the same text as in the
                    // check above.
                    List<Alias> aliasList = knowledgeRepository.getNumericWordRoot(term.text()).getAliasList();
                    for (Alias alias : aliasList) {
                        // Null aliases and aliases with empty names are skipped.
                        if (null != alias && !StringUtils.isEmpty(alias.getAliasName())) {
                            TermQuery tmpAliasQuery = new TermQuery(new Term(term.field(), alias.getAliasName()));
                            aliasWordQuery.add(tmpAliasQuery, Occur.SHOULD);
                        }
                    }
                    termQueryList.add(aliasWordQuery);
                } else {
                    termQueryList.add(termQuery);
                }
            }
            // A language whose term builder returned no terms adds no group.
            if (!CollectionUtils.isEmpty(termQueryList)) {
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, termQueryList), Occur.SHOULD);
            }
        }

        // Null when no language contributed a group.
        return bq.clauses().isEmpty() ? null : bq;
    }

    /**
     * Build street prefix query using terms which are result streets
     *
     * @param languageList only do language matching for languages in this list
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildPrefixTermQuery(StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // The address's ACCountry is not passed to this prefix builder; only the string country
        // is.
        return buildPrefixTermQuery(streetField, position.getStreet(), languageList, country);
    }

    /**
     * Build street prefix query using terms which are result streets
     *
     * @param field        AddressSchema
     * @param street       Street
     * @param languageList List
     * @param country      String
     * @return Query
     * @throws com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException
     */
    protected static Query buildPrefixTermQuery(AddressSchema field, Street street, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        BooleanQuery bq = new BooleanQuery();
        // Each multi-language prefix term becomes an optional PrefixQuery, so a document matches
        // if any indexed token starts with any term. No terms throws.
        List<Term> terms = PrefixTermBuilder.buildMultiLangTerms(field, street, languageList, country);
        if (terms == null || terms.isEmpty()) {
            throw new QueryBuildFaildException();
        }
        for (Term term : terms) {
            PrefixQuery pq = new PrefixQuery(term);
            bq.add(pq, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    /**
     * build query to match term  with the typical SZM
     *
     * @param position
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildSzmPrefixTermQuery(StdAddress position, String country) throws QueryBuildFaildException {
        // Street and field come from the default street field.
        return buildSzmPrefixTermQuery(streetField, position.getStreet(), country);
    }

    /**
     * build query to match term  with the typical SZM
     *
     * @param field
     * @param street
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    protected static Query buildSzmPrefixTermQuery(AddressSchema field, Street street, String country)
            throws QueryBuildFaildException {
        // A single SZM term is built from the street; a null term throws.
        Term term = StreetTermBuilder.buildSZMTerm(field, street, country);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        // Prefix form: matches any indexed token that begins with the SZM term text.
        return new PrefixQuery(term);
    }

    /**
     * build query to match term  with the typical SZM
     *
     * @param position
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildSzmExactTermQuery(StdAddress position, String country) throws QueryBuildFaildException {
        // Same SZM term as the prefix variant, but matched exactly.
        return buildSzmExactTermQuery(streetField, position.getStreet(), country);
    }

    /**
     * build query to match term  with the typical SZM
     *
     * @param field
     * @param street
     * @param country
     * @return
     * @throws QueryBuildFaildException
     */
    protected static Query buildSzmExactTermQuery(AddressSchema field, Street street, String country)
            throws QueryBuildFaildException {
        Term term = StreetTermBuilder.buildSZMTerm(field, street, country);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        // Exact form: the indexed token must equal the SZM term text.
        return new TermQuery(term);
    }

    /**
     * Build query based on language, it should match street type, predirection .
     * But not painstaking. It also use term which is used to generate result streets, not original
     * send in terms, to make matching Lucene documents more easier.
     *
     * @param languageList only do language matching for languages in this list
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildLanguageQuery(GeoCodingContext context, StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Keeps the context, so mapped addresses add groups.
        return buildLanguageQuery(context, streetField, position.getStreet(), languageList, position.getCountry(), country);
    }

    /**
     * Build language query without mapped addresses
     *
     * @param languageList only do language matching for languages in this list
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildLanguageQuery(StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Null context: only the street's own terms are used.
        return buildLanguageQuery(null, streetField, position.getStreet(), languageList, position.getCountry(), country);
    }

    /**
     * Build language query for one street, without mapped addresses
     */
    public static Query buildLanguageQuery(Street street, ACCountry acCountry, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Takes a bare Street and country, so it can be used without a StdAddress.
        return buildLanguageQuery(null, streetField, street, languageList, acCountry, country);
    }

    /**
     * buildLanguageQuery
     *
     * @param field        AddressSchema
     * @param street       Street
     * @param languageList List
     * @param acCountry    ACCountry
     * @param country      String
     * @return Query
     * @throws com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException
     */
    protected static Query buildLanguageQuery(GeoCodingContext context, AddressSchema field, Street street, List<ACLanguage> languageList,
                                              ACCountry acCountry, String country) throws QueryBuildFaildException {
        // A null street returns this empty query before the emptiness check at the end, so it does
        // not throw.
        BooleanQuery bq = new BooleanQuery();
        if (street == null) {
            return bq;
        }

        // For each language, up to four kinds of groups are added as alternatives: normalized
        // exact terms, mapped-address terms, original-name terms and body terms. Each group's
        // terms are combined with MUST.
        for (ACLanguage lang : languageList) {
            List<Query> exactTermQueryList = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildNormalizedExactLanguageTerms(field, street, lang, acCountry, country)) {
                exactTermQueryList.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(exactTermQueryList)) {
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, exactTermQueryList), Occur.SHOULD);
            }
            //====================mapped
            if (context != null && context.getMappedAddress() != null && context.getMappedAddress().size() > 0) {
                // Every mapped address is visited for every language, whatever language it is
                // keyed by. With 2 languages and 3 mapped addresses this adds up to 6 mapped
                // groups, each built in the current loop language.
                final Iterator<Map.Entry<ACLanguage, StdAddress>> iterator = context.getMappedAddress().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<ACLanguage, StdAddress> entry = iterator.next();
                    List<Query> mappedTermQueryList = new ArrayList<Query>();
                    // For the cross-street field the mapped address's cross street is used; for
                    // any other field its street is used. This lets XStreetQueryBuilder match
                    // mapped cross streets.
                    if (field == AddressSchema.STR_INDEXED_XSTREET) {
                        StdAddress mappedAddress = entry.getValue();
                        for (Term term : StreetTermBuilder.buildNormalizedExactLanguageTerms(field, mappedAddress
                                .getXstreet(), lang, acCountry, country)) {
                            mappedTermQueryList.add(new TermQuery(term));
                        }
                    } else {
                        StdAddress mappedAddress = entry.getValue();
                        for (Term term : StreetTermBuilder.buildNormalizedExactLanguageTerms(field, mappedAddress.getStreet(), lang,
                                acCountry, country)) {
                            mappedTermQueryList.add(new TermQuery(term));
                        }
                    }

                    if (!CollectionUtils.isEmpty(mappedTermQueryList)) {
                        bq.add(QueryUtil.combineQueryTogether(
                                Occur.MUST, mappedTermQueryList), Occur.SHOULD);
                    }
                }
            }

            // Original-name terms, built without the ACCountry argument.
            List<Query> oriTermQueryList = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildOriNameLanguageTerms(field, street, lang, country)) {
                oriTermQueryList.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(oriTermQueryList)) {
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, oriTermQueryList), Occur.SHOULD);
            }
            // Terms from the street body alone, so a document can match on the body without the
            // type or direction parts.
            List<Query> bodyTermQueryList = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildBodyLanguageTerms(field, street, lang, country)) {
                bodyTermQueryList.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(bodyTermQueryList)) {
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, bodyTermQueryList), Occur.SHOULD);
            }
        }

        // Throws when no language produced any group, for example an empty languageList with a
        // non-null street.
        if (bq == null || bq.clauses().isEmpty()) {
            throw new QueryBuildFaildException();
        }

        return bq;
    }


    /**
     * buildLanguageQuery
     *
     * @param field        AddressSchema
     * @param street       Street
     * @param languageList List
     * @param acCountry    ACCountry
     * @param country      String
     * @return Query
     * @throws com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException
     */
    protected static Query buildLanguageQuery(AddressSchema field, Street street, List<ACLanguage> languageList,
                                              ACCountry acCountry, String country) throws QueryBuildFaildException {
        // Field-explicit overload without context, used by XStreetQueryBuilder.
        return buildLanguageQuery(null, field, street, languageList, acCountry, country);
    }

    /**
     * To generate query without realbody
     *
     * @param languageList
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildLanguageQueryWithoutRealbody(GeoCodingContext context, StdAddress position, List<ACLanguage> languageList,
                                                          String country) throws QueryBuildFaildException {
        // re-structure cross-street name

        Street street = position.getStreet();
        // A null street returns an empty query rather than throwing.
        if (street == null) {
            return new BooleanQuery();
        }
        Street fakeStreet = new Street(street);
        // Folds the prefix and suffix types into the body. For example, an empty prefix, body
        // "Main" and suffix "St" give " Main St", which trim turns into "Main St".
        fakeStreet.setBody((street.getPrefixStreetType() + " " + street
                .getBody() + " " + street.getSuffixStreetType()).trim());
        // The types are cleared so the term builders see them only inside the body.
        fakeStreet.setPrefixStreetType("");
        fakeStreet.setSuffixStreetType("");
        BooleanQuery bq = new BooleanQuery();
        if (fakeStreet == null) {
            return bq;
        }

        // Per language, the original-name and body groups are both built from the folded name.
        for (ACLanguage lang : languageList) {
            List<Query> oriTermQueryList = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildOriNameLanguageTerms(streetField, fakeStreet, lang, country)) {
                oriTermQueryList.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(oriTermQueryList)) {
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, oriTermQueryList), Occur.SHOULD);
            }
            List<Query> bodyTermQueryList = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildBodyLanguageTerms(streetField, fakeStreet, lang, country)) {
                bodyTermQueryList.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(bodyTermQueryList)) {
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, bodyTermQueryList), Occur.SHOULD);
            }

            //================mapped
            if (context != null && context.getMappedAddress() != null && context.getMappedAddress().size() > 0) {
                // Unlike buildLanguageQuery, only the mapped address keyed by the current language
                // is used. Only its body terms are added, and they come from its own street, not a
                // folded one.
                StdAddress mappedAddress = context.getMappedAddress().get(lang);
                if (mappedAddress != null) {
                    List<Query> mappedTermQueryList = new ArrayList<Query>();
                    for (Term term : StreetTermBuilder.buildBodyLanguageTerms(streetField, mappedAddress.getStreet(), lang, country)) {
                        mappedTermQueryList.add(new TermQuery(term));
                    }
                    if (!CollectionUtils.isEmpty(mappedTermQueryList)) {
                        bq.add(QueryUtil.combineQueryTogether(
                                Occur.MUST, mappedTermQueryList), Occur.SHOULD);
                    }
                }
            }
        }
        // Throws if no language produced any group.
        if (bq == null || bq.clauses().isEmpty()) {
            throw new QueryBuildFaildException();
        }
        return bq;
    }

    /**
     * To generate query without realbody
     *
     * @param languageList
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildLanguageQueryWithoutRealbody(StdAddress position, List<ACLanguage> languageList,
                                                          String country) throws QueryBuildFaildException {
        // Null context: no mapped-address groups are added.
        return buildLanguageQueryWithoutRealbody(null, position, languageList, country);
    }

    /**
     * Build exact query using terms which are result streets
     *
     * @param languageList only do exact matching for languages in this list
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildExactQuery(GeoCodingContext context, StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Uses the default street field and keeps the context for mapped addresses.
        return buildExactQuery(context, streetField, position.getStreet(), languageList, country);
    }

    /**
     * Build exact query using terms which are result streets
     *
     * @param languageList only do exact matching for languages in this list
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildExactQuery(StdAddress position, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Null context: no mapped-address groups are added.
        return buildExactQuery(null, streetField, position.getStreet(), languageList, country);
    }

    /**
     * Build exact query for one street, without mapped addresses
     */
    public static Query buildExactQuery(Street street, List<ACLanguage> languageList, String country)
            throws QueryBuildFaildException {
        // Street-only overload with null context.
        return buildExactQuery(null, streetField, street, languageList, country);
    }

    /**
     * buildExactQuery
     *
     * @param field        AddressSchema
     * @param street       Street
     * @param languageList List
     * @param country      String
     * @return Query
     * @throws com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException
     */
    protected static Query buildExactQuery(GeoCodingContext context, AddressSchema field, Street street,
                                           List<ACLanguage> languageList, String country) throws QueryBuildFaildException {
        // A null street returns this empty query.
        BooleanQuery bq = new BooleanQuery();
        if (street == null) {
            return bq;
        }

        // Special handling applies only when English is requested and KnowledgeHelper reports a
        // Chinese-habit region.
        if (languageList != null && languageList.contains(ACLanguage.ENGLISH))
        {
            if (KnowledgeHelper.isChineseHabitRegion()) {
                // Always uses the English exact street field, whatever field was passed in. An
                // empty result aborts the whole build.
                final List<Term> engTermsList = TermBuilder.buildOriginalExactLanguageTerms(AddressSchema.STR_INDEXED_STREET_EXACT, street, ACLanguage.ENGLISH, country);
                if (engTermsList == null || engTermsList.isEmpty())
                    throw new QueryBuildFaildException();
                List<Query> exactTermQueryList = new ArrayList<Query>();
                for (Term term : engTermsList) {
                    exactTermQueryList.add(new TermQuery(term));
                }
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, exactTermQueryList), Occur.SHOULD);
                // also match the generated full name in the English exact field
                String xStreetFieldName = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_EXACT, "eng");
                // Adds a second alternative: the street's generated full name as one exact term in
                // the English exact field.
                Term fullNameTerm = new Term(xStreetFieldName, street.generateFullName());
                bq.add(new TermQuery(fullNameTerm), Occur.SHOULD);

                // When English is the only language, the query ends with these two English
                // alternatives and the general exact terms below are skipped.
                if (languageList.size() == 1)
                    return bq;
            }
        }


        // Language-independent exact terms for the given field. No terms throws.
        List<Term> terms = TermBuilder.buildExactTerms(field, street, country);
        if (terms == null || terms.isEmpty()) {
            throw new QueryBuildFaildException();
        }
        List<Query> exactTermQueryList = new ArrayList<Query>();
        for (Term term : terms) {
            exactTermQueryList.add(new TermQuery(term));
        }
        bq.add(QueryUtil.combineQueryTogether(
                Occur.MUST, exactTermQueryList), Occur.SHOULD);
        // Outside CN, the original (non-normalized) exact terms are also required to exist and are
        // added as another alternative.
        if (!Region.is(Region.CN)) {
            List<Term> oriTerms = TermBuilder.buildOriginalExactTerms(field, street, country);
            if (oriTerms == null || oriTerms.isEmpty()) {
                throw new QueryBuildFaildException();
            }
            List<Query> oriExactTermQueryList = new ArrayList<Query>();
            for (Term term : oriTerms) {
                oriExactTermQueryList.add(new TermQuery(term));
            }
            bq.add(QueryUtil.combineQueryTogether(
                    Occur.MUST, oriExactTermQueryList), Occur.SHOULD);
        }

        // Each mapped address adds an exact-terms group from its street. A mapped address that
        // yields no terms makes the whole method throw, discarding all groups built so far.
        if (context != null && context.getMappedAddress() != null && context.getMappedAddress().size() > 0) {
            final Iterator<Map.Entry<ACLanguage, StdAddress>> iterator = context.getMappedAddress().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ACLanguage, StdAddress> entry = iterator.next();
                List<Term> mappedTerms = TermBuilder.buildExactTerms(field, entry.getValue().getStreet(), country);
                if (mappedTerms == null || mappedTerms.isEmpty()) {
                    throw new QueryBuildFaildException();
                }
                List<Query> mappedExactTermQueryList = new ArrayList<Query>();
                for (Term term : mappedTerms) {
                    mappedExactTermQueryList.add(new TermQuery(term));
                }
                bq.add(QueryUtil.combineQueryTogether(
                        Occur.MUST, mappedExactTermQueryList), Occur.SHOULD);
            }

        }


        // Never empty on return: either the English branch or the general exact terms added at
        // least one clause.
        return bq;
    }

    public static Query buildStreetOriginalGramQuery(StdAddress inputAddress, String query)
    {
        // Gram terms are built from the raw query text, and each becomes one optional clause.
        List<Term> level1Terms = StreetTermBuilder.buildStreetOriginalGramExactTerm(inputAddress.getStreet(), query);
        BooleanQuery level1Query = new BooleanQuery();
        for (Term term : level1Terms)
        {
            level1Query.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }

        // The minimum-should-match count allows some misses on longer inputs. With n > 2 it is n -
        // (n-1)/2 using integer division: n=3 needs 2, n=4 needs 3, n=5 needs 3. With n <= 2 all
        // clauses must match, and n=0 gives an empty query.
        int numberOfClauses = level1Terms.size();
        if (numberOfClauses > 2)
        {
            level1Query.setMinimumNumberShouldMatch(numberOfClauses - (numberOfClauses - 1) / 2);
        }
        else
        {
            level1Query.setMinimumNumberShouldMatch(numberOfClauses);
        }

        return level1Query;
    }

    //for country which include number in body alias
    public static Query buildNumericAliasQuery(StdAddress inputAddress, List<ACLanguage> languages, ACCountry country, String query)
    {
        // Each candidate spelling of the body becomes one optional clause.
        BooleanQuery booleanQuery = new BooleanQuery();
        
        //strategy: cut body into words; and get query for each word's possible semantic meanings; use all aliases to build queries.
        //@attention, it can cover all numeric name aliases; but can include potential potential tokens queries
        String streetBody = inputAddress.getStreet().getBody();
        // Only the first language is used; an empty list throws IndexOutOfBoundsException.
        ACLanguage language = languages.get(0);
        // Splits the body on spaces; commons-lang treats adjacent separators as one, so no empty
        // words appear.
        String[] words = StringUtils.split(streetBody, " ");

        List<List<String>> wordMatches = new ArrayList<List<String>>();
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        for (String token : words)
        {
            // For each word, the candidate list is the distinct alias names of its numeric word
            // root, or just the word itself when it has no root. A HashSet removes duplicate
            // names, so the order of the candidates is not defined.
            RootAliasContainer rootAliasContainer = knowledgeRepository.getNumericWordRoot(token);
            if (null != rootAliasContainer)
            {
                List<Alias> aliasList = rootAliasContainer.getAliasList();
                
                Set<String> potentialTokenSet = new HashSet<String>();
                
                for (Alias alias : aliasList)
                {
                    potentialTokenSet.add(alias.getAliasName());
                }
                
                wordMatches.add(new ArrayList<String>(potentialTokenSet));
            }
            else
            {
                List<String> tmpWordList = new ArrayList<String>();
                tmpWordList.add(token);               
                wordMatches.add(tmpWordList);
            }
        }
        
        //step 2: produce all potential name alias list
        List<List<String>> allMatchList = CollectionCustomUtil.getCartesianList((ArrayList)wordMatches);
        
        // A set, so identical names from different combinations are kept only once.
        Set<String> potentialNameList = new HashSet<String>();
        
        //each name is also tried with an 's postfix
        List<String> postfixList = Arrays.asList("'s");
        // Each combination from getCartesianList is concatenated with no separator.
        List<String> potentialNameListStep1 = allMatchList.stream().map(eachList -> StringUtils.join(eachList, 
                                                                                                     "")).collect(Collectors.toList());
        potentialNameList.addAll(potentialNameListStep1);
        // Each concatenated name is also added with "'s" appended, so the set holds both forms of
        // every name.
        for (String rear : postfixList)
        {
            for (String front : potentialNameListStep1)
            {
                potentialNameList.add(front + rear);
            }
        }
        
        //strep 3: produce query list
        for (String potentialName : potentialNameList)
        {
            // Any exception while analyzing a candidate makes the whole method return null, even
            // if earlier candidates already added clauses.
            try
            {
                // The candidate is analyzed for the street field of the first language, giving the
                // tokens it would be indexed as.
                List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(query, AddressSchema.getFieldName(streetField, language.getLanguage()), potentialName);
                if (CollectionUtils.isNotEmpty(tokens))
                {
                    // All tokens of one candidate are required, and different candidates are
                    // alternatives.
                    BooleanQuery tmpBooleanQuery = new BooleanQuery();
                    for (String token : tokens)
                    {
                        Term magicTerm = new Term(AddressSchema.getFieldName(streetField, language.getLanguage()), token);
                        tmpBooleanQuery.add(new TermQuery(magicTerm), BooleanClause.Occur.MUST);
                    }

                    booleanQuery.add(tmpBooleanQuery, BooleanClause.Occur.SHOULD);
                }
            }
            catch(Exception e)
            {
                return null;
            }
        }
        
        // May be an empty query if no candidate produced tokens.
        return booleanQuery;        
    }
}
