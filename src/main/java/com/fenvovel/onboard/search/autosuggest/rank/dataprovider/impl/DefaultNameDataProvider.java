/*
 * Builds a name provider from plain strings rather than a Suggestion, so it carries only an input,
 * one suggestion name and an optional task name. It has no suggestion, structured query or
 * language data: those getters return null or a new empty list, and the structured-query setter
 * keeps nothing.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider.impl;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.StructuredQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultNameDataProvider implements NameDataProvider {
    protected List<String> input = new ArrayList<>();
    protected List<String> suggestionNames = new ArrayList<>();
    protected String taskName = "";

    /**
     * With this constructor the task name stays the empty string.
     */
    public DefaultNameDataProvider(String input, String suggestionNames) {
        this.input.add(input);
        this.suggestionNames.add(suggestionNames);
    }

    public DefaultNameDataProvider(String input, String suggestionNames, String taskName) {
        this.input.add(input);
        this.suggestionNames.add(suggestionNames);
        this.taskName = taskName;
    }

    @Override
    public List<String> getInputNames() {
        return input;
    }

    @Override
    public List<String> getSuggestionNames() {
        return suggestionNames;
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    /**
     * Returns the same list object as getSuggestionNames and getStreetNames, so adding to any one
     * of them changes all three.
     */
    @Override
    public List<String> getBrandNames() {
        return suggestionNames;
    }

    @Override
    public List<String> getStreetNames() {
        return suggestionNames;
    }

    @Override
    public Collection<String> getLanguages() {
        return new ArrayList<>();
    }

    @Override
    public Suggestion getSuggestion() {
        return null;
    }

    @Override
    public void setStructuredQuery(StructuredQuery sq) {

    }

    @Override
    public StructuredQuery getStructuredQuery() {
        return null;
    }

}
