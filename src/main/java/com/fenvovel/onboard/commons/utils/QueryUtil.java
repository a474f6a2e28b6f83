package com.fenvovel.onboard.commons.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class QueryUtil {
	
    /**
     * @param occur
     * @param queries
     * @return Combine null wrapped queries into one query, when no query involved, it will only return a pure BooleanQuery
     */
	public static Query combineQueryTogether(BooleanClause.Occur occur, Query... queries) {
		List<Query> queryList = new ArrayList<Query>();
		for(Query query : queries) {
		    if(query != null) {
                queryList.add(query);
            }
		}
		
		return combineQueryTogether(occur, queryList);
	}
	
    /**
     * @param occur
     * @param queries
     * @return Combine null wrapped queries into one query, when no query involved, it will only return a pure BooleanQuery
     */
    public static Query combineQueryTogether(BooleanClause.Occur occur, List<Query> queries) {
        // An empty list gives an empty BooleanQuery instead of null.
        if (queries.isEmpty()) {
            return new BooleanQuery();
        }
        
        // A single query is returned unwrapped, so occur is ignored. A one-element list holding
        // null returns null.
        if (queries.size() == 1) {
            return queries.get(0);
        }

        BooleanQuery acceptableQuery = new BooleanQuery();
        for (Query query : queries) {
            // The list form may still hold nulls. They count toward the size checks above but are
            // skipped here.
            if (query != null) {
                acceptableQuery.add(query, occur);
            }
        }

        return acceptableQuery;
    }
	
}
