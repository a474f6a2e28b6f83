/*
 * Looks up a single place by id through the searcher named by the id's first four characters and
 * adds it to the context's candidates. It runs only for POI ids starting with SI or SH. A found
 * POI is appended to an existing candidate list, or becomes a one-element list when there is none.
 * A null result leaves the context unchanged, and any exception is printed and rethrown as
 * RETRIEVE_ERROR.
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

public class RetrieveSiriusCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        try
        {
            String poiId = requestWrapper.getRequest().getPoiId();
            // Enum.valueOf throws IllegalArgumentException when the four-character prefix names no
            // constant. An id shorter than four characters throws StringIndexOutOfBoundsException.
            // Both land in the catch below as a SearchFlowException.
            POI poi = SearcherFactory.getSiriusSearcher().search(SiriusSearcher.Sirius.valueOf(poiId.substring(0, 4)), poiId);
            if (poi != null)
            {
                List<POI> candidates = context.getCandidates();
                if (candidates != null)
                {
                    candidates.add(poi);
                }
                else
                {
                    // The list made here holds just this POI and is fixed-size, as Arrays.asList
                    // returns.
                    context.setCandidates(Arrays.asList(poi));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // The prefix test is case-sensitive, so an id such as si123 is skipped.
        return (!requestWrapper.getRequest().getPoiId().startsWith("SI") && !requestWrapper.getRequest().getPoiId().startsWith("SH"));
    }

}
