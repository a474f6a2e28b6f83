/*
 * For city searches whose intent is neither CITY nor LOWERLEVEL, narrows the results to city-level
 * ones. CITY and TOP_CITY addresses are kept as they are; the first address of any other type is
 * relabeled CITY and kept, and later ones of other types are dropped. Order is preserved, and the
 * relabeling changes the address object itself.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.Intent;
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

public class FilterByType extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        
        // Also skipped on an empty list; getAddresses must return non-null, since isEmpty is
        // called on it without a check.
        return responseWrapper.getResponse().getAddresses().isEmpty() || requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.CITY
            || requestWrapper.getRequest().getIntent() == Intent.CITY
            || requestWrapper.getRequest().getIntent() == Intent.LOWERLEVEL;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        GeoCodingResponse response = responseWrapper.getResponse();
        List<GeoCodedAddress> adrs = new ArrayList<GeoCodedAddress>();
        // hasAssigned lets at most one address be promoted; e.g. [STREET, CITY, ZIP] becomes
        // [STREET relabeled CITY, CITY].
        boolean hasAssigned = false;
        for(GeoCodedAddress addr : response.getAddresses())
        {
            if(addr.getAddressType()==AddressType.CITY || addr.getAddressType() ==AddressType.TOP_CITY)
            {
                adrs.add(addr);
            }
            else if(!hasAssigned)
            {
                addr.setAddressType(AddressType.CITY);
                adrs.add(addr);
                hasAssigned = true;
            }
        }
        // Set unconditionally; since the list is non-empty on entry, the result holds at least one
        // address.
        response.setAddresses(adrs);
    }
    
}
