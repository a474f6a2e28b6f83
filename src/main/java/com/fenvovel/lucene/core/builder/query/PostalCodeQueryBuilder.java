/*
 * Builds Lucene queries on the indexed postal-code field of a normalized address. Each method asks
 * PostalCodeTermBuilder for the term or terms that fit its purpose: plain, prefix, original
 * (country-aware) or original body. It then wraps them as a TermQuery or PrefixQuery, or as a
 * conjunction of term queries. When no term comes back, every method throws
 * QueryBuildFaildException rather than returning an empty query.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.PostalCodeTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Build query for postcode
 *
 */
public class PostalCodeQueryBuilder extends QueryBuilder
{
    private static final AddressSchema postalCodeField = AddressSchema.STR_INDEXED_POSTALCODE;

    public static Query buildTermQuery(StdAddress normalizeAddress, String defaultLanguage)
            throws QueryBuildFaildException
    {
        // Every term produced for the postal code becomes a TermQuery, and all of them are joined
        // with MUST, so a document has to contain each term to match. A null or empty term list
        // fails the build.
        List<Query> list = new ArrayList<Query>();

        List<Term> terms = PostalCodeTermBuilder.buildPostalCodeTerms(postalCodeField, normalizeAddress.getPostalcode(),
                defaultLanguage);

        if (terms == null || terms.isEmpty())
        {
            throw new QueryBuildFaildException();
        }

        for (Term term : terms)
        {
            list.add(new TermQuery(term));
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list);
    }

    public static Query buildPrefixQuery(StdAddress normalizeAddress, String defaultLanguage)
            throws QueryBuildFaildException
    {
        // The prefix term matches any indexed postal code that begins with the term's text.
        Term term = PostalCodeTermBuilder.buildPrefixTerm(postalCodeField, normalizeAddress.getPostalcode(),defaultLanguage);

        if (term == null)
        {
            throw new QueryBuildFaildException();
        }

        return new PrefixQuery(term);
    }

    public static Query buildSectorQuery(StdAddress normalizeAddress, String defaultLanguage)
            throws QueryBuildFaildException
    {
        // This uses the same prefix term as buildPrefixQuery, but wraps it in a TermQuery. Only
        // index entries exactly equal to that shortened code match, not longer codes that start
        // with it.
        Term term = PostalCodeTermBuilder.buildPrefixTerm(postalCodeField, normalizeAddress.getPostalcode(),defaultLanguage);

        if (term == null)
        {
            throw new QueryBuildFaildException();
        }

        return new TermQuery(term);
    }

    public static Query buildPrefixOriginalQuery(StdAddress normalizeAddress, String defaultLanguage)
            throws QueryBuildFaildException
    {
        // Original terms take the address's country as well as the postal code and default
        // language. The prefix and term variants below differ only in the query type wrapped
        // around the same term.
        Term term = PostalCodeTermBuilder.buildOriginalPostalCodeTerms(postalCodeField,
                normalizeAddress.getPostalcode(), normalizeAddress.getCountry(), defaultLanguage);

        if (term == null)
        {
            throw new QueryBuildFaildException();
        }

        return new PrefixQuery(term);
    }

    public static Query buildTermOriginalQuery(StdAddress normalizeAddress, String defaultLanguage)
            throws QueryBuildFaildException
    {
        Term term = PostalCodeTermBuilder.buildOriginalPostalCodeTerms(postalCodeField,
                normalizeAddress.getPostalcode(), normalizeAddress.getCountry(), defaultLanguage);

        if (term == null)
        {
            throw new QueryBuildFaildException();
        }

        return new TermQuery(term);
    }


    public static Query buildPrefixOriginalBodyQuery(StdAddress normalizeAddress, String defaultLanguage) throws QueryBuildFaildException
    {
        // The body term also depends on country, and it is matched as a prefix.
        Term term = PostalCodeTermBuilder.buildOriginalBodyTerms(postalCodeField, normalizeAddress.getPostalcode(),
                normalizeAddress.getCountry(), defaultLanguage);

        if (term == null)
        {
            throw new QueryBuildFaildException();
        }

        return new PrefixQuery(term);
    }
}
