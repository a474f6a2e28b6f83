/*
 * Cuts the ranked address list down to the requested page and records paging metadata on the
 * response. The total count and the has-more flag are computed from the full list before it is
 * replaced, so they describe the unpaged results.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;

public class Paginator extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Skips when there is no response, no address list, or an empty list, so doExecute can
        // assume at least one address.
        return responseWrapper.getResponse() == null
        || responseWrapper.getResponse().getAddresses() == null || responseWrapper.getResponse().getAddresses().size()<1;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        int startIndex = requestWrapper.getRequest().getStartIndex();
        int retrieveNumber = requestWrapper.getRequest().getRetrieveNumber();

        responseWrapper.getResponse().setTotalNumber(responseWrapper.getResponse().getAddresses().size());
        // hasMore compares retrieveNumber with the full size: 10 addresses with retrieveNumber 5
        // gives true, and with retrieveNumber 10 gives false.
        responseWrapper.getResponse().setHasMore(retrieveNumber < responseWrapper.getResponse().getAddresses().size());
        // A start index at or past the end yields an empty page, while the totals set above still
        // report the full count.
        if(startIndex >= responseWrapper.getResponse().getAddresses().size())
        {
            responseWrapper.getResponse().setAddresses(new ArrayList<>());
            return;
        }
        // The end index is the smaller of retrieveNumber and the list size, used as an absolute
        // position. For example, 10 addresses with start 0 and retrieveNumber 5 give subList(0,
        // 5).
        int endIndex = retrieveNumber > responseWrapper.getResponse().getAddresses().size()?
            responseWrapper.getResponse().getAddresses().size():
            retrieveNumber;
        // subList returns a view backed by the previous list rather than a copy.
        responseWrapper.getResponse().setAddresses(responseWrapper.getResponse().getAddresses().subList(startIndex, endIndex));
    }
}
