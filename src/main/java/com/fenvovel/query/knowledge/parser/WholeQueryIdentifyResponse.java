/*
 * Holds the ranked whole-query results returned by a whole-query identifier; the no-argument
 * constructor leaves the list null rather than empty.
 */
package com.fenvovel.query.knowledge.parser;

import java.util.List;

public class WholeQueryIdentifyResponse {
    private List<WholeQueryResult> results;

    public WholeQueryIdentifyResponse() {
    }

    public WholeQueryIdentifyResponse(List<WholeQueryResult> results) {
        this.results = results;
    }

    public List<WholeQueryResult> getResults() {
        return results;
    }

    public void setResults(List<WholeQueryResult> results) {
        this.results = results;
    }
}
