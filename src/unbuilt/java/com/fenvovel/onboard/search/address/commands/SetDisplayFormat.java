/*
 * Sets the display string of every result address. Each string comes from DisplayFormatter, given
 * the display address and display filter that GeocodingConfigHelper picks for that address, plus
 * the request's standardized address, locale and language context. The step is skipped when there
 * is no response or no address to format.
 */
package com.fenvovel.onboard.search.address.commands;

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

public class SetDisplayFormat extends
SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, 
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
		// The guard covers a null response, a null list and an empty list, so doExecute can
		// iterate without further checks.
		if (responseWrapper.getResponse()==null || responseWrapper.getResponse().getAddresses() == null
				|| responseWrapper.getResponse().getAddresses().size()<1) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
		// The standardized request address and the locale are read once and shared by every
		// result.
		StdAddress req = requestWrapper.getRequest().getStdAddress();
		Locale locale = requestWrapper.getRequest().getLocale();
		for(GeoCodedAddress addr:responseWrapper.getResponse().getAddresses()){
			// Any existing display string is overwritten, and the order and number of results stay
			// the same.
			addr.setDisplayString(DisplayFormatter.getDisplayString(
                    GeocodingConfigHelper.getDisplayAddress(addr), locale, GeocodingConfigHelper.getDisplayFilter(addr), req,
                    requestWrapper.getRequest().getLanguageContext()));
		}	
	}
}
