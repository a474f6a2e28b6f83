/*
 * Answers an address-info request for an entity that has already been decoded onto the request,
 * choosing between two services. When the entity is flagged as RGC, it builds a reverse-geocoding
 * request from the entity's search location and wraps the single returned address in a
 * GeoCodingResponse. Otherwise it runs a forward geocoding search for the entity's address,
 * anchored at the entity's geocode, and passes that response through unchanged. isSkipped guards
 * doExecute, which reads the entity without its own null check, so the entity must be set
 * beforehand (EntityIdDecoder does this).
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.entityid.Entity;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest.RequestType;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AddressInfoSearchCommand extends
        SearchFlowCommand<AddressInfoRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<AddressInfoRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        // doExecute calls methods on the entity directly, so a missing request or an undecoded
        // entity must stop the command here.
        if (request.getRequest() == null || request.getRequest().getEntity() == null)
            return true;
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<AddressInfoRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        AddressInfoRequest infoReq = request.getRequest();
        Entity entity = request.getRequest().getEntity();
        // The RGC branch searches by the entity's latitude and longitude and takes only the
        // request type from the address, not its text.
        if (entity.isRGC())
        {
            RGCRequest rgcRequest = new RGCRequest(infoReq);
            rgcRequest.setAddressDataSources(request.getRequest().getAddressDataSources());
            rgcRequest.setLocale(request.getRequest().getLocale());
            rgcRequest.setSearchLat(entity.getSearchLocation().getLatitude());
            rgcRequest.setSearchLon(entity.getSearchLocation().getLongitude());
            // getRequestType reads fields of the address, so an RGC entity must still carry a
            // non-null address.
            rgcRequest.setRequestType(getRequestType(entity.getAddress()));
            RequestWrapper<RGCRequest> rgcReq = new RequestWrapper<RGCRequest>(request, rgcRequest);
            ResponseWrapper<RGCResponse> rsp = ServiceFactory.getRGCService().search(rgcReq);

            GeoCodingResponse addrResponse = new GeoCodingResponse();
            List<GeoCodedAddress> addrs = new ArrayList<GeoCodedAddress>();
            // With no RGC hit the response is still replaced by a new GeoCodingResponse, with
            // addresses and total left at their defaults; rsp.getResponse() itself is assumed
            // non-null.
            if (rsp.getResponse().getAddress() != null)
            {
                addrs.add(rsp.getResponse().getAddress());
                addrResponse.setAddresses(addrs);
                // The total is fixed at 1 because this branch wraps at most one address.
                addrResponse.setTotalNumber(1);
            }
            response.setResponse(addrResponse);

        }
        else
        {
            // The forward search keeps the caller's paging (number, start index), and the entity's
            // geocode becomes the anchor point that DistanceCalculateCommand later measures from.
            GeoCodingRequest geoCodingRequest = new GeoCodingRequest(infoReq, entity.getAddress());
            geoCodingRequest.setAddressDataSources(request.getRequest().getAddressDataSources());
            geoCodingRequest.setLocale(request.getRequest().getLocale());
            geoCodingRequest.setNumber(request.getRequest().getNumber());
            geoCodingRequest.setStartIndex(request.getRequest().getStartIndex());
            geoCodingRequest.setAnchorpoint(entity.getGeoCode());

            RequestWrapper<GeoCodingRequest> req = new RequestWrapper<GeoCodingRequest>(request, geoCodingRequest);

            ResponseWrapper<GeoCodingResponse> geoCodingResponse = ServiceFactory.getGeocodingService().search(req);
            response.setResponse(geoCodingResponse.getResponse());
        }
    }

    /**
     * An explicit type is matched case-insensitively against the schema's street, city, state and
     * postal-code field names. An empty or unmatched type falls back to the first non-blank field
     * in the order street, city, postal code, state, so postal code wins over state. For example,
     * type "foo", a blank street and city "X" give CITY. An address with nothing filled gives
     * STREET.
     */
    private RequestType getRequestType(final Address addr)
    {
        if (StringUtils.isNotEmpty(addr.getType()))
        {
            if (AddressSchema.STR_TYPE_STREET.getField().equalsIgnoreCase(addr.getType()))
            {
                return RequestType.STREET;
            }
            else if (AddressSchema.STR_TYPE_CITY.getField().equalsIgnoreCase(addr.getType()))
            {
                return RequestType.CITY;
            }
            else if (AddressSchema.STR_TYPE_STATE.getField().equalsIgnoreCase(addr.getType()))
            {
                return RequestType.STATE;
            }
            else if (AddressSchema.STR_TYPE_POSTALCODE.getField().equalsIgnoreCase(addr.getType()))
            {
                return RequestType.ZIP;
            }
        }
        // no usable type, derive it from the most specific filled field
        if (StringUtils.isNotBlank(addr.getStreet()))
            return RequestType.STREET;
        else if (StringUtils.isNotBlank(addr.getCity()))
            return RequestType.CITY;

        else if (StringUtils.isNotBlank(addr.getPostalcode()))
            return RequestType.ZIP;
        else if (StringUtils.isNotBlank(addr.getState()))
            return RequestType.STATE;
        else
            // request type does not exist, here default is street
            return RequestType.STREET;
    }

}
