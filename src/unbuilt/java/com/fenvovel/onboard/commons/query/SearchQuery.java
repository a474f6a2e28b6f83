/*
 * Bundles a Lucene Query with a result limit, match type, time limit and id; only the match type
 * can change after construction. Every shorter constructor delegates to the five-argument one,
 * filling what it omits with defaults: null match type, limit -1, time limit 0 and id -1.
 */
package com.fenvovel.onboard.commons.query;

import com.fenvovel.onboard.commons.datatypes.MatchType;

import org.apache.lucene.search.Query;

/**
 * Basic class of a search query 
 *
 */
public class SearchQuery {

	private Query query;
	
	private int limit;
	
	private MatchType matchType;
	
	private long timeLimit;
	
	private int id;
	
	public SearchQuery(Query query) {
		this(query, null, -1, 0L, -1);
	}
	
	public SearchQuery(Query query, MatchType matchType) {
		this(query, matchType, -1, 0L, -1);
	}
	
	public SearchQuery(Query query, int limit) {
		this(query, null, limit, 0L, -1);
	}
	
	public SearchQuery(Query query, int limit, int id) {
		this(query, null, limit, 0L, id);
	}
	
	public SearchQuery(Query query, int limit, long timeLimit) {
		this(query, null, limit, timeLimit, -1);
	}
	
	public SearchQuery(Query query, MatchType matchType, int limit)
	{
		this(query, matchType, limit, 0L, -1);
	}
	
	/**
	 * Single delegation target for the other constructors; stores the values as given, with no
	 * checks.
	 */
	public SearchQuery(Query query, MatchType matchType, int limit, long timeLimit, int id)
	{

		this.query = query;
		this.limit = limit;
		this.matchType = matchType;
		this.timeLimit = timeLimit;
		this.id = id;
	}
	
	
	public Query getQuery() {
		return query;
	}
	public int getLimit() {
		return limit;
	}
	
	public long getTimeLimit() {
		return timeLimit;
	}
	
	public MatchType getMatchType()
	{
		return matchType;
	}
	
	public void setMatchType(MatchType matchType)
	{
		this.matchType = matchType;
	}

	public int getId()
	{
		return id;
	}

}
