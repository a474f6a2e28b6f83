/*
 * Runs the sequential place search a second time for China-region requests whose own admin area is
 * empty, using state and city names taken from the request's location context. Before the run it
 * stashes the documents already found and clears the map. It temporarily swaps the request's admin
 * area, then restores both afterwards.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.HashMap;
import java.util.List;

/**
 * Repeats the sequential search with the admin area taken from the location context
 */
public class PlaceAdditionalSearchCommand
        extends PlaceSequentialSearchCommand {


    public PlaceAdditionalSearchCommand(MetaSearchCommander metaSearchCommander) {
        super(metaSearchCommander);
    }

    @Override
    protected void startSequentialExecution(
            List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> placeSearchCommands,
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException {

        PlaceSearchRequest placeSearchRequest = request.getRequest();
        PlaceSearchContext placeSearchContext = context.getContext();

        // The earlier hits are copied and the map is cleared, so the inner run starts empty and
        // the skip checks in the delegated commands are not tripped by old results.
        HashMap orDocs = new HashMap<>(placeSearchContext.getDocIdMap());
        placeSearchContext.getDocIdMap().clear();

        GeoAdminArea orAdmin = placeSearchRequest.getAdmin();
        LocationContext locationContext = placeSearchRequest.getLocationContext();
        // The built admin area uses the fixed country code "CHN" plus the original state and city
        // names, and leaves the fourth field null. The location context, its state and its city
        // must be non-null here.
        placeSearchRequest.setAdmin(new GeoAdminArea("CHN",locationContext.getState().getOriginalName(),locationContext.getCity().getOriginalName(),null));

        super.startSequentialExecution(placeSearchCommands, request, context, response);

        // Map.putAll lets the original entries win on shared keys, so a document found in both
        // runs keeps the match value recorded first.
        placeSearchContext.getDocIdMap().putAll(orDocs);
        // Restoring the caller's admin area keeps the override from leaking into commands that run
        // after this one.
        placeSearchRequest.setAdmin(orAdmin);
    }

    @Override
    protected boolean isSkipped(
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response) {
            // The command is active only when the region check reports China and the parent does
            // not already skip.
            if (!Region.is(Region.CN) || super.isSkipped(request, context, response)){
                return true;
            }

            PlaceSearchRequest placeSearchRequest = request.getRequest();
            // The command runs only when the request asks for an additional admin search, is not a
            // bounding-box, along-route, polygon or exit-category search, and has an empty admin
            // area of its own.
            return !placeSearchRequest.needsAdditionalAdminSearch()
                    || placeSearchRequest.isBoundingBoxSearch()
                    || placeSearchRequest.isSearchAlongRoute()
                    || placeSearchRequest.isPolygonSearch()
                    || placeSearchRequest.isExitCategorySearch()
                    || !placeSearchRequest.getAdmin().isEmpty();
    }
}
