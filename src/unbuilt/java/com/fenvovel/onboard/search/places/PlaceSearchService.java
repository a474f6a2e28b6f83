/*
 * Runs place searches through the SearchFlowService machinery, supplying one
 * PlaceSearchCommandFactory built at construction and returned on every
 * getSearchFlowCommandFactory call.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;

public class PlaceSearchService extends SearchFlowService<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {


    private PlaceSearchCommandFactory placeSearchCommandFactory;

    public PlaceSearchService() {
        // The no-argument form passes a null MetaSearchCommander straight to the factory.
        this(null);
    }

    public PlaceSearchService(MetaSearchCommander metaSearchCommander) {
        placeSearchCommandFactory = new PlaceSearchCommandFactory(metaSearchCommander);
    }

    @Override
    public SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getSearchFlowCommandFactory() {
        return placeSearchCommandFactory;
    }

}
