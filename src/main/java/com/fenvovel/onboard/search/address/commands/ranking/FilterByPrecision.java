/*
 * Under an Exact match request, drops every geocoded address whose precision is beaten by the
 * request's own precision, editing the response list in place; other match types and empty results
 * pass through untouched.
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
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class FilterByPrecision extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        
        // Skipped unless there are addresses and the request asks for an Exact match; a null match
        // type also skips.
        return responseWrapper.getResponse() == null
                || CollectionUtils.isEmpty(responseWrapper.getResponse().getAddresses())
                || requestWrapper.getRequest().getMatchType() == null
                || requestWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Exact;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        List<GeoCodedAddress> addresses = responseWrapper.getResponse().getAddresses();
        // Walks backwards so that removing index i never shifts the elements still to be visited;
        // e.g. with three addresses it checks 2, then 1, then 0.
        for(int i=addresses.size() -1;i>=0;i--)
        {
            GeoCodedAddress address = addresses.get(i);
            // Precision is computed against the request, so the same address can get a different
            // precision under another request.
            Precision adrPrecision = address.getPrecision(requestWrapper.getRequest());
            // An address is removed only when better returns true for the request's precision
            // against it; otherwise it stays.
            if(requestWrapper.getRequest().getPrecision().better(adrPrecision))
            {
                addresses.remove(i);
            }
        }
    }
       
}
