/*
 * Writes a status string on the response from the outcome of the flow so far. An UNKNOWN search
 * type always yields a fresh response marked "Exception". Otherwise the status is chosen from the
 * number of addresses found: none or no list gives "No Match found", one gives "Exact Match" and
 * more gives "Multiple Match".
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

public class ResponseStatus extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext>
            contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {

        // The new response replaces any existing one, so addresses found earlier are dropped from
        // the result.
        if(requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.UNKNOWN){
            GeoCodingResponse response = new GeoCodingResponse();
            response.setStatus("Exception");
            responseWrapper.setResponse(response);
        }
        else if (responseWrapper.getResponse()==null) {
            GeoCodingResponse response = new GeoCodingResponse();
            response.setStatus("No Match found");
            responseWrapper.setResponse(response);
        } else if(responseWrapper.getResponse().getAddresses() == null ||
          responseWrapper.getResponse().getAddresses().size() < 1){
            responseWrapper.getResponse().setStatus("No Match found");
        } else {
            // The count alone decides the status. For example, one address yields "Exact Match"
            // however it was matched, and two yield "Multiple Match".
            if (responseWrapper.getResponse().getAddresses().size() == 1) {
                responseWrapper.getResponse().setStatus("Exact Match");
            } else {
                responseWrapper.getResponse().setStatus("Multiple Match");
            }
        }
    }
}
