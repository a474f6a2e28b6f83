/*
 * Runs the inherited sequential search a second time for CN requests whose admin area is empty,
 * using an admin area built from the request's location context. Before the nested run it copies
 * and clears the context's document map and replaces the request's admin. Afterwards it merges the
 * saved map back and puts the original admin back. The request and context objects are shared with
 * the nested commands and are changed in place.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.MatchType;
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
import java.util.Map;

import org.apache.lucene.document.Document;

public class PlaceAdditionalSearchCommand extends PlaceSequentialSearchCommand
{
    public PlaceAdditionalSearchCommand(MetaSearchCommander metaSearchCommander)
    {
        super(metaSearchCommander);
    }

    @Override
    protected void startSequentialExecution(List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands,
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException
    {
        PlaceSearchRequest requestObject = request.getRequest();
        PlaceSearchContext contextObject = context.getContext();

        // The copy must be taken before clearing because the same map object is kept and reused.
        // The nested commands then start with no earlier hits, so a command whose isSkipped tests
        // for a non-empty map, as PlaceFuzzyCompoundSearchCommand does, is not skipped because of
        // hits from the outer run.
        Map<Document, MatchType> originalDocMap = new HashMap<Document, MatchType>(contextObject.getDocMap());
        contextObject.getDocMap().clear();
        
        GeoAdminArea originalAdmin = requestObject.getAdmin(); // backup original admin
        
        LocationContext locationContext = requestObject.getLocationContext();
        // The substitute admin takes CHN first, then the original names of the location context's
        // state, county and city, three null slots, and the request locale. isSkipped has already
        // required the current admin to be empty.
        requestObject.setAdmin(new GeoAdminArea("CHN", locationContext.getState().getOriginalName(), locationContext.getCounty().getOriginalName(), locationContext.getCity().getOriginalName(), null, null, null, requestObject.getLocale()));

        // Restoring with putAll keeps hits from the nested run, and for a document present before,
        // the original match type overwrites the new one.
        super.startSequentialExecution(commands, request, context, response);

        // restore original docMap
        contextObject.getDocMap().putAll(originalDocMap);

        // restore original admin
        requestObject.setAdmin(originalAdmin);
    }

    /**
     * Outside the CN region this always skips. Inside it, the command runs only when the base test
     * passes, the request needs an additional admin search, is not a bounding box, route, polygon
     * or exit category search, and has an empty admin.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        //now, we only need this additional search for CN
        if (Region.is(Region.CN)) 
        {
            if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) 
            {
                return true;
            }
            
            PlaceSearchRequest searchRequest = requestWrapper.getRequest();
            return
                !searchRequest.needsAdditionalAdminSearch()
                || searchRequest.isBoundingBoxSearch()
                || searchRequest.isSearchAlongRoute()
                || searchRequest.isPolygonSearch()
                || searchRequest.isExitCategorySearch()
                || !searchRequest.getAdmin().isEmpty();
        }
        else
        {
            return true;
        }
    }
}
