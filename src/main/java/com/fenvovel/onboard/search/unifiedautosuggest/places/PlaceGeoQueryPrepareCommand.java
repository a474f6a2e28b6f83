/*
 * Runs as a step of the suggestion search flow. It computes the local geo query once from the
 * user's latitude and longitude and stores it in the suggestion context. Later place commands
 * check the context for this query before building their own, so running this step before them
 * lets them share one query. Each run overwrites any value stored earlier.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;

public class PlaceGeoQueryPrepareCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // This uses the same dense first-tier radius, nearby maximum radius and suggest distance
        // ranges that the place commands use when the context holds no query.
        context.setLocalPlaceGeoQuery(PlaceGeoQueryHelper.getSmartGeoHashQuery(request.getUserLat(), request.getUserLon(),
                PlaceRadiusConfig.DENSE_FIRST_TIER_RADIUS, PlaceRadiusConfig.NEARBY_MAX_RADIUS,
                PlaceRadiusConfig.getSuggestDistanceRangeArray()));
        
    }

}
