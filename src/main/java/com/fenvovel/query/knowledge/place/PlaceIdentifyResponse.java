/*
 * Holds the place results returned by a place query identifier; the no-argument constructor leaves
 * the list null rather than empty.
 */
package com.fenvovel.query.knowledge.place;

import java.util.List;

public class PlaceIdentifyResponse {
    private List<PlaceQueryResult> results;

    public PlaceIdentifyResponse() {
    }

    public PlaceIdentifyResponse(List<PlaceQueryResult> results) {
        this.results = results;
    }

    public List<PlaceQueryResult> getResults() {
        return results;
    }

    public void setResults(List<PlaceQueryResult> results) {
        this.results = results;
    }
}
