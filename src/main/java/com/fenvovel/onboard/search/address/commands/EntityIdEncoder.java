/*
 * For each geocoded address in the response, copies the request's input address onto it and stores
 * the entity id produced by AddressEntityIdCoderFacade. The command runs only when the response
 * holds at least one address.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.io.IOException;

public class EntityIdEncoder extends SearchFlowCommand<GeoCodingRequest,
        GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(
            RequestWrapper<GeoCodingRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        // Covers a missing response, a missing list and an empty list, so the loop in doExecute
        // always has something to iterate.
        return response.getResponse() == null
                || response.getResponse().getAddresses() == null
                || response.getResponse().getAddresses().size() < 1;
    }

    @Override
    protected void doExecute(
            RequestWrapper<GeoCodingRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
            throws SearchFlowException
    {

        for (GeoCodedAddress address : response.getResponse().getAddresses()) {
            // The input is set before encoding, inside the same try, so the encoder sees it on the
            // address it receives.
            try {
                address.setInput(request.getRequest().getAddress());
                address.setEntityId(AddressEntityIdCoderFacade.getInstance()
                        .encode(address));
            } catch (IOException e) {
                // An IOException affects only the current address. That address keeps whatever
                // entity id it had, and the loop continues with the next one.
                e.printStackTrace();
            }
        }

    }

}
