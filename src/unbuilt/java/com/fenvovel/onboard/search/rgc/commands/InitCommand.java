/*
 * First step of the flow. It replaces the context with a new empty one and sets the response
 * either to a cached response for an equal request or to a new empty response.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

/**
 * Description: initialize command
 */
public class InitCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>{

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context, ResponseWrapper<RGCResponse> response) throws SearchFlowException {
        // always start with a fresh context; reuse a cached response for the same request.
        context.setContext(new RGCContext());
        // The lookup relies on the request's equals and hashCode as the cache key.
        RGCResponse rgcResponse = RGCUtil.getRgcCache().get(request.getRequest());
        if (rgcResponse == null) {
            response.setResponse(new RGCResponse());
        } else {
            // A cached response that already holds an address makes both city compound commands
            // skip, since each skips when the response has an address.
            response.setResponse(rgcResponse);
        }
    }
}
