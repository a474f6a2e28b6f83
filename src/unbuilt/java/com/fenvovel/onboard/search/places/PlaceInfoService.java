/*
 * Place-info flow service that binds the place search request, context and response types to
 * SearchFlowService and returns its single PlaceInfoCommandFactory, created with the service.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;

public class PlaceInfoService extends SearchFlowService<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    private PlaceInfoCommandFactory commandFactory = new PlaceInfoCommandFactory();

    @Override
    public SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getSearchFlowCommandFactory() {
        return commandFactory;
    }
}
