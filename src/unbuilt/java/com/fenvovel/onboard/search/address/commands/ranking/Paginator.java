/*
 * Cuts the result list down to the requested page after recording how many results there were in
 * total and whether more follow the page.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;

public class Paginator extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null 
                || responseWrapper.getResponse().getAddresses().size() < 1;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        // start and number come from the request; both must be non-negative, since subList rejects
        // a negative start or an end below start.
        int start = requestWrapper.getRequest().getStartIndex();
        int end = start + requestWrapper.getRequest().getNumber();
        // The total is taken before slicing, so it counts every result and not just the page.
        responseWrapper.getResponse().setTotalNumber(responseWrapper.getResponse().getAddresses().size());
        // E.g. 25 results, start 20, number 10: end is 30, so hasMore is false; end is then
        // clamped to 25 and the page holds 5 results.
        responseWrapper.getResponse().setHasMore(end < responseWrapper.getResponse().getAddresses().size() ? true : false);
        // A start at or past the end of the list yields an empty page rather than an out-of-range
        // subList.
        if(start >= responseWrapper.getResponse().getAddresses().size()) {
            responseWrapper.getResponse().setAddresses(new ArrayList<GeoCodedAddress>());
        } else {
            end = end > responseWrapper.getResponse().getAddresses().size() ? responseWrapper.getResponse().getAddresses().size() : end;
            // The page is a subList view backed by the full list.
            responseWrapper.getResponse().setAddresses(responseWrapper.getResponse().getAddresses().subList(start, end));
        }
    }
    
}
