/*
 * Runs the street searcher on the query stored in the context and saves the returned map of street
 * regions to document ids back into the context. Street requests use the one-argument search, and
 * every other type passes 1 as a second argument. The command is skipped when no street searcher
 * is available or hits are already present.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

public class RGCSearchCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
    {
        // Skipping here means doExecute never calls search on a null street searcher.
        if (AddressSearcherFactory.getStreetSearcher() == null)
        {
            return true;
        }
        // A null map counts as no hits, so the search runs; a non-empty map keeps earlier hits in
        // place.
        return context.getContext().getDocsMap() != null && !context.getContext().getDocsMap().isEmpty();

    }


    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
            throws SearchFlowException
    {
        // A null request type throws NullPointerException here, because equals is called on it.
        if (request.getRequest().getRequestType().equals(RGCRequest.RequestType.STREET))
        {
            context.getContext().setDocsMap(AddressSearcherFactory.getStreetSearcher().search(
                    context.getContext().getQuery()));
        }
        else
        {
            // The stored map replaces any earlier one. RGCCityStreetBuildCommand reads only the
            // first id of the first non-empty list.
            context.getContext().setDocsMap(
                    AddressSearcherFactory.getStreetSearcher().search(context.getContext().getQuery(), 1));
        }
    }

}
