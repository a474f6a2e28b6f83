/*
 * Runs a prepared city-level query against the admin index and hands the hits on through the
 * shared context. It reads the query an earlier step stored in the context, writes the hits back
 * as the docs map and then clears the query. It must therefore come after a query-building step,
 * as it follows RGCCountyQueryBuildCommand inside RGCCountyCommand.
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * Simple City search for RGC quick search
 *     1. get city level query
 *     2. address search to get city level addressList
 */
public class RGCCitySearchCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {

        // Skipped once any earlier step has produced addresses; a null or empty list lets the
        // search run.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {

        // No query means no earlier step built one, so nothing is searched and the docs map is
        // left as it was.
        if (contextWrapper.getContext().getQuery() == null) {
            return;
        }

        /* city level only search on admin index */
        contextWrapper.getContext().setDocsMap(AreaAddressSearcherFactory.getAddressAdminSearcher()
                .search(contextWrapper.getContext().getQuery()));
        // Clearing the query consumes it, so a later search step that finds no new query returns
        // at once instead of running this one again.
        contextWrapper.getContext().setQuery(null);
    }

}
