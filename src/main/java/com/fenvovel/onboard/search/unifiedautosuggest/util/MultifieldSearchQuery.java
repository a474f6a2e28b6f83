/*
 * Mutable holder that pairs an exact-term query with a prefix-term query, so the two can be passed
 * and replaced together.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import org.apache.lucene.search.Query;

public class MultifieldSearchQuery {
    private Query exactTermQuery;
    private Query prefixTermQuery;

    /**
     * Stores both queries as given, with no null check.
     */
    public MultifieldSearchQuery(Query exactTermQuery, Query prefixTermQuery) {
        this.exactTermQuery = exactTermQuery;
        this.prefixTermQuery = prefixTermQuery;
    }

    public Query getExactTermQuery() {
        return exactTermQuery;
    }

    public void setExactTermQuery(Query exactTermQuery) {
        this.exactTermQuery = exactTermQuery;
    }

    public Query getPrefixTermQuery() {
        return prefixTermQuery;
    }

    public void setPrefixTermQuery(Query prefixTermQuery) {
        this.prefixTermQuery = prefixTermQuery;
    }
}
