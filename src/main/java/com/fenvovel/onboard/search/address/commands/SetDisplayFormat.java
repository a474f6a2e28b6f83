/*
 * Fills the display text of each geocoded result once a response holds at least one address. For
 * each result it formats a configured display form of that address with the request locale, the
 * standardized query address and the language context. It copies the request's template type and
 * query type onto the result. When the request carries an AddressLine, it also builds the result's
 * address lines.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.Locale;

public class SetDisplayFormat extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Skips when there is no response or its address list is null or empty, so doExecute can
        // iterate without checks.
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 1;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        StdAddress query = requestWrapper.getRequest().getStdAddress();
        Locale locale = requestWrapper.getRequest().getLocale();

        for (GeoCodedAddress address : responseWrapper.getResponse().getAddresses()) {
            // Formatting reads the display form from GeocodingConfigHelper, while the results are
            // written to the original address object.
            GeoCodedAddress displayAddress = GeocodingConfigHelper.getDisplayAddress(address);
            LanguageContext languageContext = requestWrapper.getRequest().getLanguageContext();
            // A request without a template type leaves the address's existing template type as it
            // is.
            if (requestWrapper.getRequest().getTemplateType() != null) {
                address.setTemplateType(requestWrapper.getRequest().getTemplateType());
            }
            address.setDisplayString(DisplayFormatter.getDisplayString(displayAddress, locale,
                            GeocodingConfigHelper.getDisplayFilter(address), query, languageContext));

            AddressLine addressLine = requestWrapper.getRequest().getAddressLine();
            // Address lines use a filter built from the request's hidden elements instead of the
            // per-address display filter, and also pass the location context.
            if (addressLine != null) {
                address.setAddressLines(DisplayFormatter.getDisplayString(displayAddress, locale,
                        DisplayFilter.buildFilter(requestWrapper.getRequest().getAddressHiddenElement()), query, addressLine, requestWrapper.getRequest().getLocationContext(), languageContext));
            }

            // Each result records the search type resolved for the request.
            address.setQueryType(requestWrapper.getRequest().getType());
        }
    }
}
