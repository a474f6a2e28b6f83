/*
 * Narrows the response to the addresses whose entity id equals the entity id given in the request.
 * It is skipped when the request or its entity is missing, or when fewer than two addresses are
 * present. If no address matches, the original list is kept rather than emptied.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * FilterAddressInfoResultCommand filter all info with specific id to result.
 */
public class FilterAddressInfoResultCommand
        extends SearchFlowCommand<AddressInfoRequest, GeoCodingContext,
        GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(
            RequestWrapper<AddressInfoRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        if (request.getRequest() == null || request.getRequest().getEntity() == null) {
            return true;
        } else {
            // With zero or one address there is nothing to choose between, so filtering is not
            // attempted.
            return response.getResponse().getAddresses().size() < 2;
        }
    }

    @Override
    protected void doExecute(
            RequestWrapper<AddressInfoRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
            throws SearchFlowException
    {
        List<GeoCodedAddress> resultAddresses = new ArrayList<GeoCodedAddress>();
        for (GeoCodedAddress add : response.getResponse().getAddresses()) {
            // The call is made on the request's id, so an address with a null entity id simply
            // does not match.
            if (request.getRequest().getEntityId().equals(add.getEntityId())) {
                resultAddresses.add(add);
            }
        }

        // An empty match leaves the response unchanged. Only a non-empty match replaces the list:
        // for example, three addresses with one matching id leave exactly that one.
        if (CollectionUtils.isNotEmpty(resultAddresses)) {
            response.getResponse().setAddresses(resultAddresses);
        }

    }

}
