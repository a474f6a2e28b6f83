/*
 * Runs the admin searcher on the query held in the context and stores the returned docs map in the
 * context, replacing any earlier map. It is skipped once the context holds any address.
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

import org.apache.commons.collections4.CollectionUtils;

public class RGCCitySearchCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
    {
        // A null address list counts as empty, so the search still runs.
        return !CollectionUtils.isEmpty(context.getContext().getAddressList());
    }


    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context,
            ResponseWrapper<RGCResponse> response)
            throws SearchFlowException
    {
        // The result is stored as returned; a null or empty map from the searcher makes
        // RGCCityStreetBuildCommand add nothing.
        context.getContext().setDocsMap(AddressSearcherFactory.getAddressAdminSearcher().search(
                context.getContext().getQuery()));
    }

}
