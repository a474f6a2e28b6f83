/*
 * Builds Lucene queries by analyzing text with a country- and field-specific analyzer and turning
 * each token into a TermQuery. The single-field forms join the term queries with the given
 * occurrence, MUST or SHOULD, through QueryUtil.combineQueryTogether. The multi-field form builds
 * a must-match query for every field and country pair and joins the non-null ones as SHOULD. A
 * document then matches when all tokens hit for at least one pair.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class UnifiedLuceneQueryHelper
{
    
    public static Query getQueryMatch(String country, String field, String stringToMatch, BooleanClause.Occur occur) throws IOException
    {
        // A null or empty token list leaves queries empty, and that empty list is still passed to
        // combineQueryTogether.
        List<String> terms = UnifiedAnalyzerHelper.extractQueryTokens(stringToMatch, field, country);
    
        List<Query> queries = new ArrayList<Query>();
        if (terms != null && !terms.isEmpty())
        {
            for (String word : terms)
            {
                queries.add(new TermQuery(new Term(field, word)));
            }
        }
    
        return QueryUtil.combineQueryTogether(occur, queries);
    }
    
    public static Query getQueryMustMatch(String country, String field, String stringToMatch) throws IOException
    {
        return getQueryMatch(country, field, stringToMatch, BooleanClause.Occur.MUST);
    }
    
    public static Query getQueryShouldMatch(String country, String field, String stringToMatch) throws IOException
    {
        return getQueryMatch(country, field, stringToMatch, BooleanClause.Occur.SHOULD);
    }
    
    public static Query getQueryMustMatch(Collection<String> countries, Collection<String> fields, String stringToMatch)
            throws IOException
    {
    
        
        List<Query> queries = new ArrayList<Query>();
        // Fields form the outer loop, so the clauses list every country for the first field, then
        // for the next field. For example, 2 fields and 3 countries give up to 6 clauses.
        for (String field : fields)
        {
            for (String country : countries)
            {
                Query query = getQueryMustMatch(country, field, stringToMatch);
                if (query != null)
                {
                    queries.add(query);
                }
            }
        }
        
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queries);
    }
    
}
