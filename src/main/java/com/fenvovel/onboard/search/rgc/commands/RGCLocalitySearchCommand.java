/*
 * Runs the query prepared by RGCLocalityQueryBuildCommand against the admin searcher and stores
 * the result in the context's docs map. RGCLocalityBuildCommand reads that map. The query is then
 * cleared from the context.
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

public class RGCLocalitySearchCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        // With no query prepared, the docs map is left as it was and nothing is searched.
        if (null == contextWrapper.getContext().getQuery()) {
            return;
        }

        contextWrapper.getContext()
                      .setDocsMap(AreaAddressSearcherFactory.getAddressAdminSearcher().search(contextWrapper.getContext().getQuery()));

        // Clearing the query means any later command reading it from the context sees none left
        // over from this step.
        contextWrapper.getContext().setQuery(null);
    }
}
