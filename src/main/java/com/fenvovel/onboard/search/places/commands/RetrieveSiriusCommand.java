/*
 * Looks up a single POI by the request's POI id through the Sirius searcher and adds it to the
 * context's candidate list. Only ids starting with "SI" are handled, and the first four characters
 * pick the SiriusSearcher.Sirius constant passed to the search. Any lookup failure is printed and
 * rethrown as a SearchFlowException with code RETRIEVE_ERROR.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.util.Arrays;
import java.util.List;

public class RetrieveSiriusCommand extends SearchFlowCommand<PlaceSearchRequest
        , PlaceSearchContext
        , PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        try {
            String siId = requestWrapper.getRequest().getPoiId();
            // valueOf needs the first four characters to match a constant name exactly. An id
            // shorter than four characters, or one with an unknown prefix, throws, and the catch
            // below turns that into RETRIEVE_ERROR.
            POI siPlace = SearcherFactory.getSiriusSearcher().search(SiriusSearcher.Sirius.valueOf(siId.substring(0
                    , 4)), siId);
            // A null result leaves the candidates unchanged.
            if (siPlace != null) {
                List candidates = context.getCandidates();
                if (candidates != null) {
                    candidates.add(siPlace);
                } else {
                    // Arrays.asList gives a fixed-size list, so code that adds to the candidates
                    // later cannot grow this list in place.
                    context.setCandidates(Arrays.asList(siPlace));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper
            , ContextWrapper<PlaceSearchContext> contextWrapper
            , ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // The prefix check is case-sensitive, and getPoiId must be non-null here.
        return !requestWrapper.getRequest().getPoiId().startsWith("SI");
    }

}
