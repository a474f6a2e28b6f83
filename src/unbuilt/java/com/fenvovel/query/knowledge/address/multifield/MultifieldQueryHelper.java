/*
 * Builds Lucene queries for a search term in each address role by turning the term and its
 * alternative forms into TermQuery objects on role-specific index fields. Admin terms come from
 * SearchTermRoleIdentifier.getAdminTerm and field names from AddressSchema. The alternative forms
 * are the normalized lists, per-key body maps and zip rewrites filled in on SearchTerm beforehand,
 * so these methods only read that state. Most builders OR the clauses together, while the phonetic
 * query requires all of its clauses.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Helper to generate query by different roles.
 * TODO: Need to remove duplicated part.
 *
 */
public class MultifieldQueryHelper
{
    /**
     * Generate standard query for admin term role city.
     */
    protected static Query genCityQuery(SearchTerm term) throws IOException
    {
        // Every clause is SHOULD, so a document matches if it has the raw term or any normalized
        // city or body value, and matching more of them raises its score.
        BooleanQuery bq = new BooleanQuery();

        Query exactQuery =
                new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        term.getTerm()));
        bq.add(exactQuery, BooleanClause.Occur.SHOULD);

        // The normalized list and the body map are null until something sets or adds them, so
        // these null checks decide whether those clause groups appear at all.
        if (null != term.getNormalizedCityList())
            for (String normazliedCity : term.getNormalizedCityList())
            {
                Query trueCityQuery =
                        new TermQuery(
                                SearchTermRoleIdentifier
                                        .getAdminTerm(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                                                normazliedCity));
                bq.add(trueCityQuery, BooleanClause.Occur.SHOULD);
            }

        if (null != term.getCityBodyByLangs())
            for (Map.Entry<String, String> entry : term.getCityBodyByLangs().entrySet())
            {
                // The map key selects the field variant through AddressSchema.getFieldName on the
                // city body field, and the map value is the term searched in that field.
                Query bodyQuery = new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), entry.getKey()),
                        entry.getValue()));
                bq.add(bodyQuery, BooleanClause.Occur.SHOULD);
            }

        return bq;
    }

    /**
     * Generate standard query for admin term role locality.
     */
    protected static Query genLocalityQuery(SearchTerm term) throws IOException
    {
        BooleanQuery bq = new BooleanQuery();

        Query query =
                new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_LOCALITY_EXACT
                        .getField(), term.getTerm()));
        bq.add(query, BooleanClause.Occur.SHOULD);

        // Same layout as the city query without normalized names: the exact locality clause plus
        // one body clause per map entry.
        if (null != term.getLocalityBodyByLangs())
            for (Map.Entry<String, String> entry : term.getLocalityBodyByLangs().entrySet())
            {
                Query bodyQuery =
                        new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.getFieldName(
                                AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), entry.getKey()), entry.getValue()));
                bq.add(bodyQuery, BooleanClause.Occur.SHOULD);
            }

        return bq;
    }

    /**
     * Generate standard query for admin term role state.
     */
    protected static Query genStateQuery(SearchTerm term) throws IOException
    {
        BooleanQuery bq = new BooleanQuery();
        Query exactQuery =
                new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.STR_INDEXED_STATE_EXACT.getField(), term.getTerm()));
        bq.add(exactQuery, BooleanClause.Occur.SHOULD);

        // Normalized states search the same exact field as the raw term; state has no per-key body
        // clauses.
        if (null != term.getNormalizedStateList())
        {
            for (String normazliedState : term.getNormalizedStateList())
            {
                Query normalizedStateQuery = new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                        AddressSchema.STR_INDEXED_STATE_EXACT.getField(), normazliedState));
                bq.add(normalizedStateQuery, BooleanClause.Occur.SHOULD);
            }
        }

        return bq;
    }

    /**
     * Generate standard query for admin term role country.
     */
    protected static Query genCountryQuery(ACCountry country) throws IOException
    {
        // Takes the country rather than a term and lowercases its ISO2 name, giving a single
        // TermQuery with no BooleanQuery wrapper.
        Query query =
                new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                        country.getIso2Name().toLowerCase()));
        return query;
    }

    /**
     * Generate standard query for admin term role county.
     */
    protected static Query genCountyQuery(SearchTerm term) throws IOException
    {
        BooleanQuery bq = new BooleanQuery();
        Query query =
                new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                        term.getTerm()));
        bq.add(query, BooleanClause.Occur.SHOULD);

        // Same shape as the state query, using the exact county field for both the raw and the
        // normalized forms.
        if (null != term.getNormalizedCountyList())
        {
            for (String countyTerm : term.getNormalizedCountyList())
            {
                Query normalizedCountyQuery =
                        new TermQuery(SearchTermRoleIdentifier.getAdminTerm(
                                AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                                countyTerm));
                bq.add(normalizedCountyQuery, BooleanClause.Occur.SHOULD);
            }
        }

        return bq;
    }

    /**
     * Generate standard query for admin term role zip.
     */
    protected static Query genZipQuery(SearchTerm term) throws IOException
    {
        // The zip body comes first, then the rewritten zips. getRewrittedZip is never null here
        // because it defaults to an empty list and its setter ignores empty input.
        List<String> zips = new ArrayList<String>();
        if (null != term.getZipBody())
            zips.add(term.getZipBody());
        zips.addAll(term.getRewrittedZip());

        Query query =
                new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_POSTALCODE
                        .getField(), term.getTerm()));
        if (CollectionUtils.isNotEmpty(zips))
            for (String zip : zips)
            {
                // Each alternative that differs from the raw term, ignoring case, wraps the
                // current query in a new two-clause OR, so body a and rewrite b give (b OR (a OR
                // term)). Alternatives equal to the term are skipped, and with none left the plain
                // TermQuery is returned.
                if (!zip.equalsIgnoreCase(term.getTerm()))
                {
                    BooleanQuery bq = new BooleanQuery();
                    bq.add(
                            new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_POSTALCODE
                                    .getField(), zip)), BooleanClause.Occur.SHOULD);
                    bq.add(query, BooleanClause.Occur.SHOULD);
                    query = bq;
                }
            }

        return query;
    }

    protected static Query getPhoneticQuery(SearchTerm term) throws IOException
    {
        TermQuery tq = new TermQuery(SearchTermRoleIdentifier.getAdminTerm("city_phonetic", term.getTerm()));
        // The edit distance is 1 for every term length, since the length branch assigns the same
        // value.
        int diff = 1;
        if (term.getTerm().length() > 5)
        {
            diff = 1;
        }
        FuzzyQuery fQuery =
                new FuzzyQuery(SearchTermRoleIdentifier.getAdminTerm("city_exact", term.getTerm()), diff);
        BooleanQuery bq = new BooleanQuery();
        // Both clauses are MUST, so a document needs a phonetic match in city_phonetic and a match
        // within one edit of the term in city_exact.
        bq.add(tq, BooleanClause.Occur.MUST);
        bq.add(fQuery, BooleanClause.Occur.MUST);
        return bq;
    }
}
