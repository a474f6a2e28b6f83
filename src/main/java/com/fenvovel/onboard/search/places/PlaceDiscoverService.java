/*
 * Wires the discover flow by binding the discover request, context and response types to
 * SearchFlowService and returning one PlaceDiscoverCommandFactory, created with the service.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;

public class PlaceDiscoverService extends SearchFlowService<PlaceDiscoverRequest,
        PlaceDiscoverContext, PlaceDiscoverResponse> {

    private PlaceDiscoverCommandFactory placeDiscoverCommandFactory = new PlaceDiscoverCommandFactory();

    @Override
    public SearchFlowCommandFactory<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> getSearchFlowCommandFactory() {
        // The same factory instance comes back on every call.
        return placeDiscoverCommandFactory;
    }
}
