/*
 * Binds the shared search-flow plugin base to the suggestion request, context, response and
 * feature types.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

/**
 * Suggestion plugins extend this class instead of repeating the four generic type arguments.
 */
public abstract class SuggestionPlugin extends SearchFlowPlugin<SuggestionRequest, SuggestionContext,
        SuggestionResponse, SuggestionPluggableFeature>
{
}
