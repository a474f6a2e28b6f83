/*
 * Runs bounding-box place searches through the shared search-flow pipeline, supplying a command
 * factory built once in the constructor; a null meta-search commander makes the factory use its
 * default.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;

public class PlaceBoundingBoxSearchService
        extends SearchFlowService<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Replaced in every constructor, so the null initializer is never what callers see.
     */
    private PlaceBoundingBoxSearchCommandFactory commandFactory = null;

    public PlaceBoundingBoxSearchService() {
        this(null);
    }

    public PlaceBoundingBoxSearchService(MetaSearchCommander metaSearchCommander) {
        this.commandFactory = new PlaceBoundingBoxSearchCommandFactory(metaSearchCommander);
    }

    @Override
    public SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getSearchFlowCommandFactory() {
        return this.commandFactory;
    }


}
