/*
 * Builds Lucene queries on the indexed postal code field of a standardized address. Each method
 * asks PostalCodeTermBuilder for terms and throws QueryBuildFaildException when it gets null or
 * nothing. The term path requires every analyzed term to match. The prefix and sector paths OR a
 * processed term with a term built from the original code and country. The remaining methods use
 * only the original code, or its body, as a single prefix or exact query.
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
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PostalCodeQueryBuilder extends QueryBuilder {

    private final static AddressSchema postalCodeField = AddressSchema.STR_INDEXED_POSTALCODE;

    public static Query buildTermQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException {
        // Each analyzed term becomes a TermQuery, and QueryUtil joins them with MUST, so a code
        // analyzed into two tokens matches only documents holding both.
        List<Query> queryList = new ArrayList<Query>();

        List<Term> terms = PostalCodeTermBuilder.buildPostalCodeTerms(postalCodeField, stdQuery.getPostalcode(), postfix);
        // Null and empty are treated alike, so the combine step never receives an empty list.
        if (terms == null || terms.isEmpty()) {
            throw new QueryBuildFaildException();
        }

        for (Term term : terms) {
            Query query = new TermQuery(term);
            queryList.add(query);
        }
        return QueryUtil.combineQueryTogether(Occur.MUST,queryList);
    }

    public static Query buildPrefixQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException {
        Term term = PostalCodeTermBuilder.buildPrefixTerm(postalCodeField, stdQuery.getPostalcode(), postfix);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        Term oriTerm = PostalCodeTermBuilder.buildOriginalPostalCodeTerms(postalCodeField, stdQuery.getPostalcode(), stdQuery.getCountry(), postfix);
        // Both terms are required: a failure on either side aborts the query rather than producing
        // a one-sided OR.
        if (oriTerm == null) {
        	throw new QueryBuildFaildException();
        }

        BooleanQuery query = new BooleanQuery();
        // Both clauses are SHOULD with no MUST, so either the processed prefix or the
        // original-code prefix can match, and a document matching both scores higher.
        query.add(new PrefixQuery(term),Occur.SHOULD);
        query.add(new PrefixQuery(oriTerm),Occur.SHOULD);
        return query;
    }

    /**
     * Uses the same two terms as buildPrefixQuery, but each must equal an indexed token exactly
     * instead of starting one.
     */
    public static Query buildSectorQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException {
        Term term = PostalCodeTermBuilder.buildPrefixTerm(postalCodeField, stdQuery.getPostalcode(), postfix);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        
        Term oriTerm = PostalCodeTermBuilder.buildOriginalPostalCodeTerms(postalCodeField, stdQuery.getPostalcode(), stdQuery.getCountry(), postfix);
        if (oriTerm == null) {
            throw new QueryBuildFaildException();
        }

        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(term),Occur.SHOULD);
        query.add(new TermQuery(oriTerm),Occur.SHOULD);
        return query;
    }

    public static Query buildPrefixOriginalQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException {
        Term term = PostalCodeTermBuilder.buildOriginalPostalCodeTerms(postalCodeField, stdQuery.getPostalcode(), stdQuery.getCountry(), postfix);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        return new PrefixQuery(term);
    }

    public static Query buildTermOriginalQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException {
        Term term = PostalCodeTermBuilder.buildOriginalPostalCodeTerms(postalCodeField, stdQuery.getPostalcode(), stdQuery.getCountry(), postfix);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        return new TermQuery(term);
    }

    public static Query buildPrefixOriginalBodyQuery(StdAddress stdQuery, String postfix) throws QueryBuildFaildException {
        // Uses a separate builder method for the body of the original code, matched as a prefix.
        Term term = PostalCodeTermBuilder.buildOriginalBodyTerms(postalCodeField, stdQuery.getPostalcode(), stdQuery.getCountry(), postfix);
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        return new PrefixQuery(term);
    }

}
