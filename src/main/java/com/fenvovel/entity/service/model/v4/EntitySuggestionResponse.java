/*
 * Adds a list of Suggestion results to the status, reference id, timing and debug fields of the
 * base response.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class EntitySuggestionResponse extends EntityResponseBasic {
    private List<Suggestion> results;

    public List<Suggestion> getResults() {
        return results;
    }

    public void setResults(List<Suggestion> results) {
        this.results = results;
    }
}
