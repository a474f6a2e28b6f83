/*
 * Builds a Lucene query that matches a document when the named field holds any one of the given
 * values.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox.util;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * geohash utils
 */
public class GeohashUtil {
	
	public static Query convert2Query(List<String> values, String fieldName) {
		BooleanQuery query = new BooleanQuery();
        // A null list yields a BooleanQuery with no clauses rather than null.
        if (values == null) {
            return query;
        }
        for (String str : values) {
            Term term = new Term(fieldName, str);
            // Each value becomes a SHOULD clause, so the clauses combine as OR and duplicate
            // values add duplicate clauses.
            query.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }
        return query;
    }

}
