/*
 * Declares the address-detail search contract: a service keyed by an AddressEngine that takes a
 * wrapped AddressInfoRequest and returns a wrapped GeoCodingResponse, reporting flow failures as
 * SearchFlowException.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.service.Service;

public interface AddressDetailService extends Service<AddressEngine> {

    /**
     * Results use the same GeoCodingResponse type as the geocoding service, so callers can read
     * both the same way.
     */
    public ResponseWrapper<GeoCodingResponse> search(RequestWrapper<AddressInfoRequest> requestWrapper)
                                                                                                       throws SearchFlowException;
}
