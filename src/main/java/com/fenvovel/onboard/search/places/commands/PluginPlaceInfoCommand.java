/*
 * Fetches place details through a search-flow plugin when the request's POI id looks like one
 * served by that plugin's cloud source. isSkipped turns the command off when the base rule applies
 * or plugin search is disabled. Otherwise doExecute checks the id prefix, makes the id start with
 * "P-", and hands all three wrappers to the plugin, which fills the response. The id change is
 * written back into the shared request, so later commands see the prefixed id.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlacePluginSearchUtil;

public class PluginPlaceInfoCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        // getPoiId must be non-null here, since isFromHERECloud calls startsWith on it directly.
        if (isFromHERECloud(requestWrapper.getRequest().getPoiId()))
        {
            //call HERE Details service.
            SearchFlowPlugin plugin = PlacePluginSearchUtil.getHEREPlaceDetailPlugin();
            // With no plugin available the command returns without touching the response.
            if (plugin != null)
            {
                // Prefixing only when absent keeps the id stable: "H123" becomes "P-H123", while
                // "P-H123" is left as it is.
                if (!requestWrapper.getRequest().getPoiId().startsWith("P-"))
                {
                    requestWrapper.getRequest().setPoiId(("P-" + requestWrapper.getRequest().getPoiId()));
                }
                plugin.execute(requestWrapper, contextWrapper, responseWrapper);
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }
        else if (!PlacePluginSearchUtil.isPluginSearchEnabled())
        {
            return true;
        }
        return false;
    }

    /**
     * To check if poi id is from HERE cloud.
     */
    private boolean isFromHERECloud(String poiId)
    {
        //a HERE PoiId begins with "P-H" or "H".
        return (poiId.startsWith("P-H") || poiId.startsWith("H"));
    }
}
