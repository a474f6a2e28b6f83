/*
 * Dispatches a place category search to one of four flow commands and runs it with the same
 * request, context and response. A bounding-box search picks the group or category bounding-box
 * command from the request's group flag. Otherwise, along-route requests use the along-route
 * command, and all remaining requests use the smart-radius category command.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

public class UnifiedCategorySearchCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> input,
                             ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> output) throws SearchFlowException {
        PlaceSearchRequest placeSearchRequest = input.getRequest();
        // A new command instance is created on each call and executed through a raw
        // SearchFlowCommand cast.
        Object searchCommand = null;
        // The bounding-box flag is read from the context, not the request, and is tested before
        // along-route, so a request that is both takes the box path.
        if (context.getContext().isBoundingBoxSearch()) {
            //Bounding Box Search
            if (placeSearchRequest.isGroup()) {
                //Group
                searchCommand = new GroupBoundingBoxSearchCommand();
            } else {
                //Category
                searchCommand = new CategoryBoundingBoxSearchCommand();
            }
        } else if (placeSearchRequest.isSearchAlongRoute()) {
            searchCommand = new AlongRouteSearchCommand();
        } else {
            //Radius Search
            searchCommand = new SmartRadiusCategorySearchCommand();
        }

        ((SearchFlowCommand) searchCommand).execute(input, context, output);
    }
}
