/*
 * Wraps the list of word-suggestion results and prints them one per line.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.response.SearchResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Word suggestion service response
 */
public class WordSuggestionResponse implements SearchResponse {

    private List<WordSuggestionResult> results;

    /**
     * Stores the given list itself, so addResult appends to the caller's list; the no-argument
     * form starts with an empty ArrayList.
     */
    public WordSuggestionResponse(List<WordSuggestionResult> results) {
        this.results = results;
    }
    public WordSuggestionResponse() {
        this(new ArrayList<WordSuggestionResult>());
    }

    public List<WordSuggestionResult> getResults() { return results; }
    public void setResults(List<WordSuggestionResult> results) { this.results = results; }
    public void addResult(WordSuggestionResult result) { results.add(result); }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (WordSuggestionResult result: results) {
            sb.append(result.toString()).append("\n");
        }

        return sb.toString();
    }

    @Override
    public Object getDebugResponse() {
        return "";
    }
}
