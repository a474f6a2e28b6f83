/*
 * Final stamping step for a built address. It marks the address as a reverse geocoding result,
 * records the request's search point as the search location, and then encodes an entity id from
 * the address. The step is skipped when there is no response or no address, so doExecute can
 * dereference both without checks. An IOException from the encoder is wrapped in a
 * SearchFlowException carrying a fixed message.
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

/**
 * Description: entityId encode command
 */
public class EntityIdEncodeCommand extends SearchFlowCommand<RGCRequest, RGCContext,RGCResponse>{

    @Override
    public boolean isSkipped(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context, ResponseWrapper<RGCResponse> response) {
        return response.getResponse() == null || response.getResponse().getAddress() == null;
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> request, ContextWrapper<RGCContext> context, ResponseWrapper<RGCResponse> response) throws SearchFlowException {
        RGCResponse resp = response.getResponse();

        try {
            resp.getAddress().setRGC(true);
            resp.getAddress().setSearchLocation(new GeoCode(request.getRequest().getSearchLat(), request.getRequest().getSearchLon()));
            // Encoding runs after the flag and the search location are set, so both are already on
            // the address handed to the encoder.
            resp.getAddress().setEntityId(AddressEntityIdCoderFacade.getInstance().encode(resp.getAddress()));
        } catch (IOException e) {
            throw new SearchFlowException(e, "Failed to encode entity id");
        }
    }
}
