package com.fenvovel.onboard.search.autosuggest.datatypes;

/**
 * Auto suggest Command Types
 * 
 */
public enum AutoSuggestCmdType
{
    /**
     * LOCAL_KNOWLEDGE is the active command a new SuggestionContext starts with.
     */
    LOCAL_KNOWLEDGE, // Special command to return to the user some cached
                     // knowledge based suggestions
    GLOBAL_KNOWLEDGE, // Special command for knowledge based suggestions outside the local region
    LOCAL, // Local suggestion search command
    LOCAL_ALLFIELD, //Local Suggestions + Contains
    GLOBAL, // Global suggestion search command
    GLOBAL_ALLFIELD, //Global Suggestion + Contains
}
