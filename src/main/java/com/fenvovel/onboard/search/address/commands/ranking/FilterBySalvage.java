/*
 * Splits the result list by address type into salvage entries (SALVAGE_CITY or SALVAGE_LOCALITY)
 * and all others. isSkipped restricts this to city, locality and ZIP searches with at least two
 * results. doExecute swaps in the non-salvage part, keeping its relative order.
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

/**
 * If there is a non-salvage hit, then no salvage is selected.
 * It only works for city/locality/zip search
 */
public class FilterBySalvage extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>{
	@Override
	protected boolean isSkipped(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper) {
		
		// A single result is never filtered, since there is nothing to prefer it over.
		if ( ( requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.CITY && 
			 requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.LOCALITY && 
			 requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.ZIP ) ||
			 responseWrapper.getResponse().getAddresses().size() < 2 )
		{
			return true;
		}
		
		return false;
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
		GeoCodingResponse response = responseWrapper.getResponse();
		
		List<GeoCodedAddress> nonSalvages = new ArrayList<GeoCodedAddress>();
		List<GeoCodedAddress> salvages = new ArrayList<GeoCodedAddress>(); 
		
		for ( GeoCodedAddress address : response.getAddresses() )
		{
			// Any other address type, including null, counts as non-salvage, because equals on the
			// constant returns false for it.
			if ( AddressType.SALVAGE_CITY.equals(address.getAddressType()) ||
				 AddressType.SALVAGE_LOCALITY.equals(address.getAddressType()) ) 
			{
				salvages.add(address);
			}
			else 
			{
				nonSalvages.add(address);
			}
		}
		
		// When every result is salvage the response is left untouched, so the list never becomes
		// empty here.
		if ( !nonSalvages.isEmpty() )
		{
			response.setAddresses(nonSalvages);
		}
	}
}
