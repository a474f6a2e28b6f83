/*
 * Relaxes the generic admin gate for the by-pattern variant by letting a query run with two
 * characters fewer than the configured minimum for its task and tag type; the remaining steps
 * match the base runAdmin.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address.policy;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionConfConfig;
import com.fenvovel.query.knowledge.Tag;

public class GeocoderAdminSuggestionCommandByPatternPolicy extends GeocoderAdminSuggestionCommandPolicy {
    @Override
    public boolean runAdmin(SuggestionRequest request, SuggestionContext context, TaskType taskType, Tag.TagType tagType) {
        // pruning by minimum query length
        if (request.getQuery().length() + 2 < GeocodingSuggestionConfConfig.getMinQueryLength(request, taskType, tagType)) {
            return false;
        }

        if (taskType == TaskType.LOCAL_ADMIN) {
            return true;
        }

        if (hasGoodAdmin(request, context) || hasLocalStreet(request, context)) {
            return false;
        }

        // check whether we need result from geocoder omnibox component
        if(hasEnoughResults(context)){
            return false;
        }

        return true;
    }
}
