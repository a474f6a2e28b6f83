/*
 * Turns a SearchTerm into Lucene queries against the admin index, with one builder per role. Most
 * builders OR together, as SHOULD clauses of a single BooleanQuery, three kinds of clause: an
 * exact-field clause for the raw term, clauses for each normalized form the term carries, and
 * clauses on per-language body fields named through AddressSchema.getFieldName. The normalized
 * lists and body maps must be filled on the SearchTerm before a builder is called, and null ones
 * are skipped. The phonetic builder instead requires both of its clauses.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class MultifieldQueryHelper {

    /**
     * Example: term "x" with normalized city "y" and body map {k: "z"} gives x or y on the city
     * exact field, or z on the city body field named for k. Any one match is enough. The
     * normalized city list is not deduplicated, so a repeated name adds a repeated clause.
     */
    public static Query genCityQuery(SearchTerm term) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_CITY_EXACT.getField(), term.getTerm())),
                BooleanClause.Occur.SHOULD);

        List<String> list = term.getNormalizedCityList();
        if (list != null) {
            for (String str : list) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.STR_INDEXED_CITY_EXACT.getField(), str)),
                        BooleanClause.Occur.SHOULD);
            }
        }

        if (term.getCityBodyByLangs() != null) {
            for (Map.Entry<String, String> entry : term.getCityBodyByLangs()
                    .entrySet()) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.getFieldName(
                                AddressSchema.STR_INDEXED_CITY_BODY.getField(),
                                entry.getKey()), entry.getValue())),
                        BooleanClause.Occur.SHOULD);
            }
        }

        return query;
    }

    /**
     * Locality has no normalized list, so only the raw term and the per-language bodies
     * contribute.
     */
    public static Query genLocalityQuery(SearchTerm term) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), term.getTerm())),
                BooleanClause.Occur.SHOULD);

        if (term.getLocalityBodyByLangs() != null) {
            for (Map.Entry<String, String> entry : term.getLocalityBodyByLangs()
                    .entrySet()) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.getFieldName(
                                AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(),
                                entry.getKey()), entry.getValue())),
                        BooleanClause.Occur.SHOULD);
            }
        }

        return query;
    }

    /**
     * Same shape as the locality query, on the neighbourhood fields.
     */
    public static Query genNeighbourhoodQuery(SearchTerm term) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(), term.getTerm())),
                BooleanClause.Occur.SHOULD);

        if (term.getNeibourhoodBodyByLangs() != null) {
            for (Map.Entry<String, String> entry : term
                    .getNeibourhoodBodyByLangs().entrySet()) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.getFieldName(
                                AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(),
                                entry.getKey()), entry.getValue())),
                        BooleanClause.Occur.SHOULD);
            }
        }
        return query;
    }

    /**
     * Besides the exact and normalized names, a known country adds the root name of the first
     * alias container the state repository returns for the term. Any further containers are
     * ignored, and a null country skips the alias lookup.
     */
    public static Query genStateQuery(SearchTerm term, ACCountry acCountry) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(), term.getTerm())),
                BooleanClause.Occur.SHOULD);

        List<String> list = term.getNormalizedStateList();
        if (list != null) {
            for (String str : list) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.STR_INDEXED_STATE_EXACT.getField(), str)),
                        BooleanClause.Occur.SHOULD);
            }
        }

        if (acCountry != null) {
            List<StateRootAliasContainer> stateAlias = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository().getStateAliasContainer(acCountry.getIso3Name(), term.getTerm());
            if (CollectionUtils.isNotEmpty(stateAlias)) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), stateAlias.get(0).getRootName())),
                        BooleanClause.Occur.SHOULD);
            }
        }


        return query;
    }

    /**
     * acCountry must be non-null. The two-letter ISO code is lowercased with Locale.ROOT, so the
     * value searched does not depend on the JVM's default locale.
     */
    public static Query genCountryQuery(ACCountry acCountry) throws IOException {
        return new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name().toLowerCase(
                Locale.ROOT)));
    }

    public static Query genCountyQuery(SearchTerm term) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), term.getTerm())),
                BooleanClause.Occur.SHOULD);
        List<String> list = term.getNormalizedCountyList();
        if (list != null) {
            for (String str : list) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), str)),
                        BooleanClause.Occur.SHOULD);
            }
        }

        if (term.getCountyBodyByLangs() != null) {
            for (Map.Entry<String, String> entry : term.getCountyBodyByLangs()
                    .entrySet()) {
                query.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.getFieldName(
                                AddressSchema.STR_INDEXED_COUNTY_BODY.getField(),
                                entry.getKey()), entry.getValue())),
                        BooleanClause.Occur.SHOULD);
            }
        }
        return query;
    }

    /**
     * Variants are the zip body, if present, followed by the rewritten zips. Each variant that
     * differs from the term, ignoring case, wraps the query built so far in a new two-clause
     * BooleanQuery. With term T and variants B and R the result is ((T or B) or R). With no
     * differing variant, the bare exact TermQuery is returned.
     */
    public static Query genZipQuery(SearchTerm term) throws IOException {
        List<String> list = new ArrayList<>();
        if (term.getZipBody() != null) {
            list.add(term.getZipBody());
        }

        // rewrittedZip starts as an empty list, and setRewrittedZip ignores null or empty input.
        list.addAll(term.getRewrittedZip());

        //Add Exact Match
        Query qExactMatch = new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                AddressSchema.STR_INDEXED_POSTALCODE.getField(), term.getTerm()));
        Query query = qExactMatch;

        if (CollectionUtils.isNotEmpty(list)) {
            for (String str : list) {
                // Skipping variants equal to the term avoids a second exact clause; a distinct
                // variant listed twice is still added twice.
                if (!str.equalsIgnoreCase(term.getTerm())) {
                    BooleanQuery query2 = new BooleanQuery();
                    query2.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                            AddressSchema.STR_INDEXED_POSTALCODE.getField(), str)), BooleanClause.Occur.SHOULD);
                    query2.add(query, BooleanClause.Occur.SHOULD);
                    query = query2;
                }
            }
        }
        return query;
    }


    /**
     * Both clauses are MUST: the term must match city_phonetic exactly and also lie within one
     * edit of a city_exact value. A phonetic hit with a wider spelling gap is dropped.
     */
    public static Query getPhoneticQuery(SearchTerm term) throws IOException {
        TermQuery phoneticQuery = new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                "city_phonetic", term.getTerm()));

        // add term length constrain
        int fuzzyEdits = 1;
        if (term.getTerm().length() > 5) {
            fuzzyEdits = 1;
        }
        FuzzyQuery fuzzyQuery = new FuzzyQuery(SearchTermRoleIdentifier.getAdminTerm(
                "city_exact", term.getTerm()), fuzzyEdits);

        BooleanQuery query = new BooleanQuery();
        query.add(phoneticQuery, BooleanClause.Occur.MUST);
        query.add(fuzzyQuery, BooleanClause.Occur.MUST);

        return query;
    }
}
