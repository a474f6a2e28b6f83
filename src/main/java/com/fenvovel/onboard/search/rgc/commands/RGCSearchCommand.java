/*
 * Runs the context's query against the street searcher and stores the result as the context's doc
 * id map. STREET requests use the one-argument search. All other request types call the overload
 * with an extra argument of 1. The command is skipped when no street searcher exists or when the
 * context's docs map already holds results.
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
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

public class RGCSearchCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
            ResponseWrapper<RGCResponse> responseWrapper) {
        //if there is no street searcher or there is already result, skip
        if (AreaAddressSearcherFactory.getStreetSearcher() == null) {
            return true;
        }
        // Skips when the docs map is non-null and has at least one entry; a null or empty map lets
        // the search run.
        return contextWrapper.getContext().getDocsMap() != null && !contextWrapper.getContext().getDocsMap().isEmpty();
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCRequest request = requestWrapper.getRequest();
        // Only the STREET type takes this branch; every other request type falls to the overload
        // below.
        if (request.getRequestType().equals(RGCRequest.RequestType.STREET)) {
            //rgc address search
            contextWrapper.getContext()
                          .setDocIdMap(AreaAddressSearcherFactory.getStreetSearcher().search(contextWrapper.getContext().getQuery()));
        } else {
            contextWrapper.getContext()
                          .setDocIdMap(AreaAddressSearcherFactory.getStreetSearcher()
                                                                 .search(contextWrapper.getContext().getQuery(), 1));
        }
    }
}
