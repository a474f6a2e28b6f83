/*
 * Applies the request's template type to each geocoded result once a response holds at least one
 * address. For each result it formats the configured display form with the request locale, display
 * filter, standardized query and language context. It then sets the result's template type to the
 * request's value.
 */
package com.fenvovel.onboard.search.address.commands;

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
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.Locale;

public class UpdateAddressWithDisplayRule
		extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
		// No response, a null list or an empty list skips the command.
		return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
				|| responseWrapper.getResponse().getAddresses().size() < 1;
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)

					throws SearchFlowException {
		StdAddress query = requestWrapper.getRequest().getStdAddress();

		Locale locale = requestWrapper.getRequest().getLocale();
		for (GeoCodedAddress address : responseWrapper.getResponse().getAddresses()) {
			GeoCodedAddress displayAddress = GeocodingConfigHelper.getDisplayAddress(address);

			LanguageContext languageContext = requestWrapper.getRequest().getLanguageContext();
			DisplayFormatter.getDisplayString(displayAddress, locale, GeocodingConfigHelper.getDisplayFilter(address), query, languageContext);

			// Unlike SetDisplayFormat, a request without a template type sets it to null on each
			// result, so any earlier template type is dropped.
			if (requestWrapper.getRequest().getTemplateType() != null) {
				address.setTemplateType(requestWrapper.getRequest().getTemplateType());
			} else {
				address.setTemplateType(null);
			}
		}
	}
}
