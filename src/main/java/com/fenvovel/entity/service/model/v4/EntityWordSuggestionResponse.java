/*
 * Adds a list of WordSuggestion results to the fields every response shares.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class EntityWordSuggestionResponse extends EntityResponseBasic {
    private List<WordSuggestion> results;

    public List<WordSuggestion> getResults() {
        return results;
    }

    public void setResults(List<WordSuggestion> results) {
        this.results = results;
    }
}
