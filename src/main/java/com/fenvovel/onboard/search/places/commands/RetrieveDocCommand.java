/*
 * Builds the candidate list for searches that are not area searches. It loads POIs for the
 * documents in the context's doc map. It then concatenates, in order, any candidates already in
 * the context, every non-empty plugin result list and the newly loaded POIs, and writes the
 * combined list back as the context's candidates. Bounding-box and polygon requests skip it. The
 * work is timed under a trace frame, and an I/O failure becomes a SearchFlowException tagged
 * RETRIEVE_ERROR.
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
import java.util.Map;

public class RetrieveDocCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        try
        {
            // The frame pushed here is popped in the finally block, so it closes on both success
            // and failure. A doc map of 12 entries gives the label retrive-docs-12.
            STimer.push("retrive-docs-" + context.getDocMap().size());
            List<POI> retrievedDocs = SearcherFactory.getPoiSearcher().retrievePois(context.getDocMap(), context.getDoc2PoiHelper());
            // A fresh list is built rather than appending to the existing candidates. Nothing
            // removes duplicates, so a POI present in several sources appears once per source.
            List<POI> combinedCandidates = new ArrayList<POI>(); 
            if(context.getCandidates()!=null&&context.getCandidates().size()>0)
            {
                combinedCandidates.addAll(context.getCandidates());
            }
            
            if(context.getPluginSearchCandidates()!=null&&context.getPluginSearchCandidates().size()>0)
            {
                // Plugin lists are appended in the map's iteration order. Null or empty lists are
                // passed over.
                for(Map.Entry<String, List<POI>> pluginResultEntry : context.getPluginSearchCandidates().entrySet())
                {
                    if(pluginResultEntry.getValue()!=null&&pluginResultEntry.getValue().size()>0)
                    {
                        combinedCandidates.addAll(pluginResultEntry.getValue());
                    }
                }
            }
            
            if (retrievedDocs != null && retrievedDocs.size() > 0)
            {
                combinedCandidates.addAll(retrievedDocs);
            }
            context.setCandidates(combinedCandidates);
            // Records the combined size. For example, 3 existing, 2 plugin and 5 retrieved POIs
            // give 10.
            STimer.verbose("retrieved-doc-size", context.getCandidates().size());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new SearchFlowException(e, "RETRIEVE_ERROR");
        }
        finally
        {
            STimer.pop();
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        PlaceSearchRequest wrapper = requestWrapper.getRequest();
        // This is the exact inverse of RetrieveDocInGeoArea.isSkipped, which runs only for these
        // two kinds of request.
        if(wrapper.isBoundingBoxSearch()||wrapper.isPolygonSearch())
        {
            return true;
        }
        return false;
    }
    

}
