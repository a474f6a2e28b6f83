/*
 * Decides whether the global place command runs: only for queries at least 5 characters long. For
 * example, "Paris" (5) runs it and "Pari" (4) does not.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.policy;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

public class PlaceSuggestionCommandPolicy {

    private static final int GLOBAL_PLACE_MIN_LEN = 5;

    public int getGlobalPlaceMinQueryLength() {
        return PlaceSuggestionCommandPolicy.GLOBAL_PLACE_MIN_LEN;
    }

    public boolean runGlobalPlaceCommand(SuggestionRequest request, SuggestionContext context) {
        return request.getQuery().length() >= getGlobalPlaceMinQueryLength();
    }

}
