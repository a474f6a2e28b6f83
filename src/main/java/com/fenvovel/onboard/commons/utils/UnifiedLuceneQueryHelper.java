/*
 * Builds Lucene queries from free text by running it through a named analyzer with
 * UnifiedAnalyzerHelper and turning each resulting token into a clause on one field. Single-field
 * methods join the per-token clauses with a caller-chosen Occur through
 * QueryUtil.combineQueryTogether. The collection overloads call them once for each field and
 * string pair with MUST, then join those pair queries with SHOULD, so a document can match when
 * any one field holds all tokens of any one string. Three token forms are offered: exact term,
 * plain prefix and "finished token" prefix.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class UnifiedLuceneQueryHelper
{

    /**
     * Get Query to do the matching
     *
     * @param toBeFilterStr
     * @param fieldName
     * @param analyzer
     * @param occur
     * @return
     * @throws IOException
     */
    public static Query getQueryMatch( final String toBeFilterStr, final String fieldName, final String analyzer,
            final Occur occur ) throws IOException
    {

        // Tokens come from the analyzer named by the analyzer argument, applied for fieldName, so
        // the terms follow how that analyzer treats the field.
        final List<String> tokenStrs = UnifiedAnalyzerHelper.extractQueryTokens( analyzer, fieldName, toBeFilterStr );
        final List<Query> clauses = new ArrayList<Query>();
        // A null or empty token list leaves clauses empty, and combineQueryTogether decides what
        // is returned in that case.
        if ( tokenStrs != null && !tokenStrs.isEmpty() )
        {
            for ( final String tokenStr : tokenStrs )
            {
                // Empty tokens are skipped so that no TermQuery on an empty term is added.
                if ( tokenStr.isEmpty() )
                {
                    continue;
                }
                clauses.add( new TermQuery( new Term( fieldName, tokenStr ) ) );
            }
        }
        return QueryUtil.combineQueryTogether( occur, clauses );
    }

    public static Query getQueryMustMatch( final String toBeFilterStr, final String fieldName, final String analyzer )
            throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMatch( toBeFilterStr, fieldName, analyzer, Occur.MUST );
    }

    public static Query getQueryShouldMatch( final String toBeFilterStr, final String fieldName, final String analyzer )
            throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMatch( toBeFilterStr, fieldName, analyzer, Occur.SHOULD );
    }

    public static Query getQueryMustMatch( final Collection<String> toBeFilterStrs, final Collection<String> fieldNames,
            final String analyzer ) throws IOException
    {
        // For fields {title, alias} and the string "a b", the result is (title:a AND title:b) OR
        // (alias:a AND alias:b).
        final List<Query> queries = new ArrayList<Query>();
        for ( final String fieldName : fieldNames )
        {
            for ( final String toBeFilterStr : toBeFilterStrs )
            {
                final Query clause = getQueryMustMatch( toBeFilterStr, fieldName, analyzer );
                // A field and string pair that produced a null query is left out of the outer
                // SHOULD.
                if ( clause == null )
                {
                    continue;
                }
                // contains relies on Query equality, so two input strings that analyze to the same
                // tokens add only one clause.
                if ( !queries.contains( clause ) )
                {
                    queries.add( clause );
                }
            }
        }
        return QueryUtil.combineQueryTogether( Occur.SHOULD, queries );
    }

    public static Query getQueryPrefixMatch( final String toBeFilterStr, final String fieldName, final String analyzer,
            final Occur occur ) throws IOException
    {
        final List<String> tokenStrs = UnifiedAnalyzerHelper.extractQueryTokens( analyzer, fieldName, toBeFilterStr );
        final List<Query> clauses = new ArrayList<Query>();
        if ( tokenStrs != null && !tokenStrs.isEmpty() )
        {
            for ( final String tokenStr : tokenStrs )
            {
                // Each analyzed token becomes a PrefixQuery, so the token "cen" matches the
                // indexed terms "central" and "cent".
                clauses.add( new PrefixQuery( new Term( fieldName, tokenStr ) ) );
            }
        }
        return QueryUtil.combineQueryTogether( occur, clauses );
    }

    public static Query getQueryPrefixMatch( final Collection<String> toBeFilterStrs, final Collection<String> fieldNames,
            final String analyzer ) throws IOException
    {
        final List<Query> clauses = new ArrayList<Query>();
        for ( final String fieldName : fieldNames )
        {
            for ( final String toBeFilterStr : toBeFilterStrs )
            {
                // Same field-by-string nesting as the exact-match overload, but repeated clauses
                // are kept here.
                final Query clause = getQueryPrefixMatch( toBeFilterStr, fieldName, analyzer, Occur.MUST );
                if ( clause == null )
                {
                    continue;
                }
                clauses.add( clause );
            }
        }
        return QueryUtil.combineQueryTogether( Occur.SHOULD, clauses );
    }

    /**
     * Tricky here, since it need to handle the finished token: each token matches either exactly or as a prefix
     * followed by a space.
     */
    protected static Query getFinishedTokenPrefixMatch( final String toBeFilterStr, final String fieldName,
            final String analyzer, final Occur occur ) throws IOException
    {
        final List<String> tokenStrs = UnifiedAnalyzerHelper.extractQueryTokens( analyzer, fieldName, toBeFilterStr );
        final List<Query> clauses = new ArrayList<Query>();
        if ( tokenStrs != null && !tokenStrs.isEmpty() )
        {
            for ( final String tokenStr : tokenStrs )
            {
                final BooleanQuery query = new BooleanQuery();
                // The trailing space limits the prefix to indexed terms in which the token is
                // followed by a space, that is, a complete first word of a longer term. For "main"
                // it hits "main street" but not "mainland", and the TermQuery below covers a term
                // that is exactly "main".
                final PrefixQuery finishedTokenMatch = new PrefixQuery( new Term( fieldName, tokenStr + " " ) );
                query.add( finishedTokenMatch, Occur.SHOULD );

                final TermQuery exactTokenQuery = new TermQuery( new Term( fieldName, tokenStr ) );
                query.add( exactTokenQuery, Occur.SHOULD );
                // Both alternatives are SHOULD inside their own BooleanQuery, so at least one of
                // them must match for this token.
                clauses.add( query );
            }
        }
        return QueryUtil.combineQueryTogether( occur, clauses );
    }

    public static Query getFinishedTokenPrefixMatch( final Collection<String> toBeFilterStrs,
            final Collection<String> fieldNames, final String analyzer ) throws IOException
    {
        final List<Query> clauses = new ArrayList<Query>();
        for ( final String fieldName : fieldNames )
        {
            for ( final String toBeFilterStr : toBeFilterStrs )
            {
                // Each pair requires all its tokens as finished tokens, and any pair that matches
                // satisfies the outer SHOULD.
                final Query clause = getFinishedTokenPrefixMatch( toBeFilterStr, fieldName, analyzer, Occur.MUST );
                if ( clause == null )
                {
                    continue;
                }
                clauses.add( clause );
            }
        }
        return QueryUtil.combineQueryTogether( Occur.SHOULD, clauses );
    }

}
