/*
 * For city and zip searches with several results, splits the addresses into salvage ones
 * (SALVAGE_CITY or SALVAGE_LOCALITY) and the rest. When any non-salvage result exists, the
 * response list is replaced with those alone, which drops the salvage ones. Both partitions keep
 * the original order.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class FilterBySalvage extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        
        // Applies only to CITY or ZIP search types with at least two addresses; the response and
        // its list are dereferenced here without a null check, so both must be set.
        return !(requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.CITY || requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.ZIP) || responseWrapper.getResponse().getAddresses().size() < 2;
    }
    
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        GeoCodingResponse response = responseWrapper.getResponse();
        List<GeoCodedAddress> normalResult = new ArrayList<GeoCodedAddress>();
        List<GeoCodedAddress> salvageResult = new ArrayList<GeoCodedAddress>();
        for(GeoCodedAddress address : response.getAddresses())
        {
            // Comparing from the constant's side means an address with a null type lands in the
            // normal list instead of throwing.
            if(AddressType.SALVAGE_CITY.equals(address.getAddressType()) || AddressType.SALVAGE_LOCALITY.equals(address.getAddressType()))
            {
                salvageResult.add(address);
            }
            else
            {
                normalResult.add(address);
            }
        }
        // output normal result; otherwise the salvage results stay in the response
        if(!normalResult.isEmpty())
        {
            // A fresh list is set rather than the old one being edited, so the salvage entries
            // simply fall away.
            response.setAddresses(normalResult);
        }
    }
    
}
