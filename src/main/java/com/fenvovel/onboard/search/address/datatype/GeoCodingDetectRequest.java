/*
 * Subclass of GeoCodingRequest that adds no fields or behaviour and differs from its parent only
 * in type. Each of its four constructors forwards unchanged to the superclass constructor with the
 * same parameters. The two constructors without a parent request end up passing null as the
 * parent.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.request.ServiceRequest;

public class GeoCodingDetectRequest extends GeoCodingRequest {

    public GeoCodingDetectRequest(Address address) {
        super(address);  
    }
    
    public GeoCodingDetectRequest(Address address, GeoCode anchorpoint) {
        super(address, anchorpoint);  
    }
    
    public GeoCodingDetectRequest(ServiceRequest parent, Address address) {
        super(parent, address);
    }
    
    public GeoCodingDetectRequest(ServiceRequest parent, Address address, GeoCode anchorpoint) {
        super(parent, address, anchorpoint);
    }
}
