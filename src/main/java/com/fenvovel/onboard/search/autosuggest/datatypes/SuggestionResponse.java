/*
 * Carries an autosuggest search's ordered suggestion list, plus an optional debug object returned
 * through the SearchResponse interface.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.onboard.commons.response.SearchResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestions an autosuggest search returns, in their final order.
 */
public class SuggestionResponse implements SearchResponse {

    /**
     * Starts as an empty list rather than null; setSuggestion stores the caller's list as is,
     * replacing this one.
     */
    private List<Suggestion> suggestion = new ArrayList<Suggestion>();

    /**
     * Stays null unless setDebugResponse is called.
     */
    private Object debugResponse;

    public List<Suggestion> getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(List<Suggestion> suggestion) {
        this.suggestion = suggestion;
    }

    @Override
    public Object getDebugResponse() {
        return debugResponse;
    }

    public void setDebugResponse(Object debugResponse) {
        this.debugResponse = debugResponse;
    }
}
