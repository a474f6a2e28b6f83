/*
 * Runs place searches along a route through the shared search-flow pipeline. doSearch rejects a
 * request with fewer than two route points before any command runs. Otherwise it hands the request
 * to the search manager, which takes its command lists from a PlaceAlongRouteSearchCommandFactory
 * built once per service.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;

import java.util.List;

/**
 * @attribute
 * Place alongRoute search service.
 * */
public class PlaceAlongRouteSearchService
        extends SearchFlowService<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Built once in the constructor and returned for every request.
     */
    private PlaceAlongRouteSearchCommandFactory commandFactory;

    public PlaceAlongRouteSearchService() {
        // Passes null so the factory falls back to its default meta-search commander.
        this(null);
    }

    public PlaceAlongRouteSearchService(MetaSearchCommander metaSearchCommander) {
        this.commandFactory = new PlaceAlongRouteSearchCommandFactory(metaSearchCommander);
    }

    @Override
    protected ResponseWrapper<PlaceSearchResponse> doSearch(
            RequestWrapper<PlaceSearchRequest> requestWrapper)
            throws SearchFlowException {
        List<?> routePoints = requestWrapper.getRequest().getRoutePoints();
        // A null list or a single point fails here; two or more points pass, for example a start
        // and an end.
        if ((routePoints == null) || (routePoints.size() < 2)) {
            throw new SearchFlowException("route points is invalid", "INPUT_ERROR");
        }

        // Only reached with a valid route; the manager runs the factory's command phases.
        return this.getSearchManager().search(requestWrapper);
    }

    @Override
    public SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getSearchFlowCommandFactory() {
        return this.commandFactory;
    }
}
