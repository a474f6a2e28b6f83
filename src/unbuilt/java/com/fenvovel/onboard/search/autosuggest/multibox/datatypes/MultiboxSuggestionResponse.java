package com.fenvovel.onboard.search.autosuggest.multibox.datatypes;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

/**
 * the multibox-specific SuggestionResponse
 */
public class MultiboxSuggestionResponse extends SuggestionResponse {

}
