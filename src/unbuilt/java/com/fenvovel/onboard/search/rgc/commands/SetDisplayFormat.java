/*
 * Formats the chosen address for display and caches the finished response. The display string is
 * built from the address's display form and filter, the request locale and the language context,
 * then stored on the address. The response is then put in the RGC cache under the request.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

public class SetDisplayFormat extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        // Without a response or an address there is nothing to format or cache.
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddress() == null;
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        GeoCodedAddress address = responseWrapper.getResponse().getAddress();
        String displayString = DisplayFormatter.getDisplayString(GeocodingConfigHelper.getDisplayAddress(address), requestWrapper.getRequest().getLocale(), GeocodingConfigHelper.getDisplayFilter(address), null, requestWrapper.getRequest().getLanguageContext());
        address.setDisplayString(displayString);
        // Caching happens after the display string is set, so the cached response already carries
        // it.
        RGCUtil.getRgcCache().put(requestWrapper.getRequest(),responseWrapper.getResponse());
    }
}
