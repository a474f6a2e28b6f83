package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

import java.util.List;

/**
 * | ----------------------- IAddressBuilder -----------------------
 * 
 * comment: Different regional address builders of state/city/street...
 * 
 * 
 */
public interface IAddressBuilder {
	
    /**
     * according to the request user demanded, get the related addresses of the different types.
     */
    List<GeoCodedAddress> build(GeoCodingContext context,GeoCodingRequest request, String policy);
}
