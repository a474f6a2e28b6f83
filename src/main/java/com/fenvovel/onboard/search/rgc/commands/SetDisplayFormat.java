/*
 * Fills in the display text of the resolved address and, when the request asks for them, formatted
 * address lines, then caches the finished response under its request. Both texts are formatted
 * from a display copy of the address made by GeocodingConfigHelper, but the results are written
 * onto the original address object held by the response.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.request.LanguageContext;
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
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.Locale;

public class SetDisplayFormat extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        // There is nothing to format without a response address; internal requests skip formatting
        // and also the caching at the end.
        return (responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddress() == null || requestWrapper.getRequest().isInternal());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCResponse response = responseWrapper.getResponse();
        GeoCodedAddress address = response.getAddress();
        Locale displayLocale = requestWrapper.getRequest().getLocale();
        // Display String
        GeoCodedAddress copyReplace = GeocodingConfigHelper.getDisplayAddress(address);
        LanguageContext languageContext = requestWrapper.getRequest().getLanguageContext();

        // The display filter is chosen from the original address, not from the display copy.
        address.setDisplayString(DisplayFormatter.getDisplayString(copyReplace, displayLocale,
                GeocodingConfigHelper.getDisplayFilter(address), null, languageContext));
        AddressLine addressLine = requestWrapper.getRequest().getAddressLine();
        // Address lines are built only when the request carries an AddressLine, and its hidden
        // elements become the filter.
        if (addressLine != null) {
            address.setAddressLines(DisplayFormatter.getDisplayString(copyReplace, displayLocale,
                    DisplayFilter.buildFilter(requestWrapper.getRequest().getAddressHiddenElement()), null,
                    addressLine, requestWrapper.getRequest().getLocationContext(), languageContext));
        }
        // Runs last so the cached response already has its display fields. RGCRequest equality
        // covers only coordinates, locale, radius, request type and engine, so requests that
        // differ only in address line or language context share one cache entry.
        RGCUtil.getRgcCache().put(requestWrapper.getRequest(),
                responseWrapper.getResponse());
    }

}
