/*
 * Turns the request's entity id string into an Entity through the shared coder facade and stores
 * it on the request. AddressInfoSearchCommand depends on that Entity being set. The command is
 * skipped when the request has no entity id.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.entityid.AddressEntityIdCoderFacade;
import com.fenvovel.onboard.commons.entityid.Entity;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.io.IOException;
import java.text.ParseException;

public class EntityIdDecoder extends SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<AddressInfoRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        if (request.getRequest().getEntityId() == null)
            return true;
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<AddressInfoRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        String entityId = request.getRequest().getEntityId();
        try
        {
            // If the facade throws IOException or ParseException, the stack trace is printed and
            // no entity is set. AddressInfoSearchCommand's skip check then stops that step, so a
            // bad id ends up as no result rather than an error.
            Entity entity = AddressEntityIdCoderFacade.getInstance().decode(entityId);
            request.getRequest().setEntity(entity);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

}
