/*
 * Builds Lucene queries from free text by analyzing it with a schema's query analyzer and turning
 * each token into a term query. All tokens within one field are required. The per-field queries,
 * and then the per-term queries, are joined as optional clauses, so a document matches when some
 * term has all its tokens in some field. Empty parts drop out as null, and a single clause is
 * returned as it is.
 */
package com.fenvovel.unifiedsearch.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class UnifiedQueryHelper
{

    /**
     * For example, "red shoes" on field title, if analyzed to [red, shoes], gives +title:red
     * +title:shoes. Text that yields no tokens gives null.
     */
    public static Query getQueryMustMatch(String searchTerm, String field,String schemaName) throws IOException
    {

        UnifiedSearchTermAnalyzer analyzer = new UnifiedSearchTermAnalyzer(schemaName);

        List<String> tokens = analyzer.extractQueryTokens(field, searchTerm);

        List<Query> queryList = new ArrayList<Query>();

        if (tokens != null && !tokens.isEmpty())
        {
            for (String token : tokens)
            {
                Query termQuery = new TermQuery(new Term(field, token));
                queryList.add(termQuery);
            }
        }

        return combineQueryTogether(Occur.MUST, queryList);
    }

    /**
     * With fields title and body the result is (+title:red +title:shoes) (+body:red +body:shoes),
     * so either field may satisfy the whole term.
     */
    public static Query getQueryMustMatch(String searchTerm, Collection<String> fields,String schemaName) throws IOException
    {
        List<Query> queryList = new ArrayList<Query>();

        for (String fieldName : fields)
        {
            Query query = getQueryMustMatch(searchTerm, fieldName,schemaName);

            // Fields where the text produced no tokens are left out rather than added as empty
            // clauses.
            if (query != null)
                queryList.add(query);
        }

        return combineQueryTogether(Occur.SHOULD, queryList);
    }

    public static Query getQueryMustMatch(Collection<String> searchTerms, Collection<String> fields, String schema) throws ParseException, IOException
    {
        List<Query> queryList = new ArrayList<Query>();

        for (String searchTerm : searchTerms)
        {

            Query query = getQueryMustMatch(searchTerm, fields, schema);

            if (query != null)
                queryList.add(query);

        }

        return combineQueryTogether(Occur.SHOULD, queryList);
    }

    /**
     * Null arguments are dropped first, so callers can pass optional parts directly.
     */
    public static Query combineQueryTogether(Occur occur, Query... queries)
    {
        List<Query> list = new ArrayList<Query>();

        for (Query query : queries)
        {
            if (query != null)
                list.add(query);
        }

        return combineQueryTogether(occur, list);
    }

    public static Query combineQueryTogether(Occur occur, List<Query> list)
    {
        // An empty list gives null rather than an empty BooleanQuery, so every caller has to
        // handle null.
        if (list.isEmpty())
            return null;

        // One clause is returned unwrapped, avoiding a single-clause BooleanQuery.
        if (list.size() == 1)
            return list.get(0);

        // A BooleanQuery throws TooManyClauses past its clause limit, which is 1024 by default, so
        // very long texts or field lists can fail here.
        BooleanQuery bq = new BooleanQuery();

        for (Query q : list)
        {
            if (q != null)
                bq.add(q, occur);
        }

        return bq;
    }

}
