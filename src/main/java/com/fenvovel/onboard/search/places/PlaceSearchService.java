/*
 * Plugs place search into the generic SearchFlowService, typed on the place request, context and
 * response. The command factory is built once in the constructor around an optional
 * MetaSearchCommander, and both accessors read from it.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;

public class PlaceSearchService extends SearchFlowService
        <PlaceSearchRequest,PlaceSearchContext,PlaceSearchResponse>{
    private PlaceSearchCommandFactory placeSearchCommandFactory;

    /**
     * Builds the factory with a null commander.
     */
    public PlaceSearchService(){
        this(null);
    }

    public PlaceSearchService(MetaSearchCommander commander){
        placeSearchCommandFactory = new PlaceSearchCommandFactory(commander);
    }

    @Override
    public SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getSearchFlowCommandFactory() {
        return placeSearchCommandFactory;
    }

    /**
     * Delegates to the factory, so it returns whatever commander, possibly null, the constructor
     * was given.
     */
    public MetaSearchCommander getMetaSearchCommander(){
        return placeSearchCommandFactory.getMetaSearchCommander();
    }
}
