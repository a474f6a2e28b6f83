/*
 * Carries a Lucene query to the searcher along with an optional result limit, match type, time
 * limit, id, doc-id collector and landmark flag. Every constructor ends in the six-argument one,
 * so unset values become null, -1 for limit and id, and 0 for the time limit. onlyLandmark stays
 * false unless one of the two boolean constructors sets it.
 */
package com.fenvovel.onboard.commons.query;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import org.apache.lucene.search.Query;

/**
 * Search query bundle 
 *
 */
public class SearchQuery {
  private Query query;
  private int limit;
  private MatchType matchType;
  private long timeLimit;
  private int id;
  private DocIdsCollector collector;
  private boolean onlyLandmark;

  public SearchQuery(Query query) {
    this(query, null, -1, 0, -1, null);
  }

  public SearchQuery(Query query, boolean onlyLandmark) {
    this(query);
    this.onlyLandmark = onlyLandmark;
  }

  public SearchQuery(Query query, DocIdsCollector collector) {
    this(query, null, -1, 0, -1, collector);
  }

  public SearchQuery(Query query, MatchType matchType) {
    this(query, matchType, -1, 0, -1, null);
  }

  public SearchQuery(Query query, int limit) {
    this(query, null, limit, 0, -1, null);
  }

  public SearchQuery(Query query, int limit, boolean onlyLandmark) {
    this(query, limit);
    this.onlyLandmark = onlyLandmark;
  }

  /**
   * With an int literal as the third argument, Java picks this overload over the long one, so new
   * SearchQuery(q, 10, 500) sets id to 500; pass 500L to set the time limit instead.
   */
  public SearchQuery(Query query, int limit, int id) {
    this(query, null, limit, 0, id, null);
  }

  public SearchQuery(Query query, int limit, long timeLimt) {
    this(query, null, limit, timeLimt, -1, null);
  }

  public SearchQuery(Query query, MatchType matchType, int limit) {
    this(query, matchType, limit, 0, -1, null);
  }

  public SearchQuery(Query query, MatchType matchType, int limit, long timeLimt, int id, DocIdsCollector collector) {
    this.query = query;
    this.limit = limit;
    this.matchType = matchType;
    this.timeLimit = timeLimt;
    this.id = id;
    this.collector = collector;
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

  public MatchType getMatchType() {
    return matchType;
  }

  /**
   * matchType and collector are the only values that can change after construction.
   */
  public void setMatchType(MatchType matchType) {
    this.matchType = matchType;
  }

  public int getId() {
    return id;
  }

  public DocIdsCollector getCollector() {
    return collector;
  }

  public void setCollector(DocIdsCollector collector) {
    this.collector = collector;
  }

  public boolean isOnlyLandmark() {
    return onlyLandmark;
  }

}
