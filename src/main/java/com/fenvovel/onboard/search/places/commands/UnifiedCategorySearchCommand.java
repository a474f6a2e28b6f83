/*
 * Runs a category search by choosing and executing one concrete command from the request and
 * context. A bounding-box search runs a group or a plain category bounding-box search depending on
 * req.isGroup(). Otherwise, a search along a route runs the along-route command. Every remaining
 * case runs the smart-radius command, preceded outside strict-admin mode by an exact-address
 * filtering command on the same wrappers.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

/**
 * Unified category search command. Chooses the search command for a category search from the request and context.
 */
public class UnifiedCategorySearchCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException {

        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> target = null;
        PlaceSearchRequest req = request.getRequest();

        // The bounding-box check comes first, so it wins over the along-route flag.
        if (context.getContext().isBoundingBoxSearch()) {
            if (req.isGroup()) {
                target = new GroupBoundingBoxSearchCommand();
            } else {
                target = new CategoryBoundingBoxSearchCommand();
            }
        } else if (req.isSearchAlongRoute()) {
            target = new AlongRouteSearchCommand();
        } else {
            if(!FeatureManager.isStrictAdmin()){
                // This runs before the radius search on the same request, context and response; in
                // strict-admin mode it is skipped.
                new ExactAddressFilteringSearchCommand().execute(request, context, response);
            }
            target = new SmartRadiusCategorySearchCommand();
        }

        // Exactly one target is chosen on each path, so it is never null here.
        target.execute(request, context, response);
    }

}
