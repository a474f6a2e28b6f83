/*
 * Retrieves the POIs for every doc id in the context's doc id map through the POI searcher and
 * appends them after the candidates already in the context. It runs for all requests except
 * bounding-box and polygon searches, which RetrieveDocInGeoArea handles, since the two isSkipped
 * checks are exact opposites. The work is timed under an STimer section whose name carries the doc
 * count, and the final candidate count is recorded.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RetrieveDocCommand extends SearchFlowCommand<PlaceSearchRequest
        , PlaceSearchContext
        , PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        try {
            // The section name includes the doc count, for example "retrive-docs-12" for 12 docs.
            // The pop in finally keeps push and pop paired even when retrieval throws.
            STimer.push("retrive-docs-" + context.getDocIdMap().size());
            List<POI> candidates = SearcherFactory.getPoiSearcher().retrievePois(context.getDocIdMap()
                    , context.getDoc2PoiHelper());
            // A new list keeps earlier candidates first and retrieved ones after them. The context
            // must already hold a non-null candidate list here, since addAll is called on it.
            if (!candidates.isEmpty()) {
                List<POI> list = new ArrayList<>();
                list.addAll(context.getCandidates());
                list.addAll(candidates);
                context.setCandidates(list);
            }

            // Records the total after merging, not just the newly retrieved count.
            STimer.put("retrieved-doc-size", context.getCandidates().size());
        } catch (IOException ex) {
            ex.printStackTrace();
            // Only IOException is wrapped as RETRIEVE_ERROR; runtime exceptions propagate
            // unchanged.
            throw new SearchFlowException(ex, "RETRIEVE_ERROR");
        } finally {
            STimer.pop();
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        PlaceSearchRequest request = requestWrapper.getRequest();
        if (request.isBoundingBoxSearch() || request.isPolygonSearch()) {
            return true;
        }
        return false;
    }

}
