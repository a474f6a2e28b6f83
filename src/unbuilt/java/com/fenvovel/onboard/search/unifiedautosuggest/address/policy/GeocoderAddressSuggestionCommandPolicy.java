/*
 * Decides which local address searches run for a query. Street search always runs, and door search
 * runs only when the trimmed query has a numeric term and StringFuncs reports multiple terms.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

public class GeocoderAddressSuggestionCommandPolicy {

    public boolean runLocalStreet(SuggestionRequest request, SuggestionContext context) {
        return true;
    }

    public boolean runLocalDoor(SuggestionRequest request, SuggestionContext context) {
        // request.getQuery() must be non-null. Both checks see the trimmed text, so ' 12 Main St '
        // is checked as '12 Main St'.
        return StringFuncs.hasQueryTermNumeric(request.getQuery().trim()) && StringFuncs.hasMultiTerms(request.getQuery().trim());
    }

}
