package com.fenvovel.onboard.search.autosuggest.datatypes;

/**
 * Auto suggest Types
 * 
 * 
 */
public enum SuggestionScopeType
{
    /**
     * Scope of a suggestion search, either the local region or outside it.
     */
    LOCAL, //local suggestion
    GLOBAL, //Global Suggestions
}
