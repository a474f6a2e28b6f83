/*
 * Final RGC step that stamps the found address before it is returned. It marks the address as a
 * reverse-geocoding result, records the request's search point on it and sets its entity id from
 * the address encoder. It is skipped when there is no response or address, or when the request is
 * internal.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.io.IOException;

public class EntityIdEncodeCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    public boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) {
        // The order of the null checks matters: the response is tested before its address is read,
        // which avoids a NullPointerException.
        return responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddress() == null ||
                requestWrapper.getRequest().isInternal()
                ;
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        RGCResponse response = responseWrapper.getResponse();
        try {
            // The flag and the search location are set before encoding, so the encoder receives
            // the address with both already filled in.
            response.getAddress().setRGC(true);
            response.getAddress().setSearchLocation(new GeoCode(requestWrapper.getRequest().getSearchLat(),
                                                                requestWrapper.getRequest().getSearchLon()));
            response.getAddress().setEntityId(AddressEntityIdCoderFacade.getInstance().encode(response.getAddress()));
        } catch (IOException e) {
            // On IOException the stack trace is printed and the flow continues; the address keeps
            // the flag and location, but its entity id is not set by this command.
            e.printStackTrace();
        }
    }
}
