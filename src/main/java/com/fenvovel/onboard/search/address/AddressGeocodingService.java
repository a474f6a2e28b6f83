package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.service.Service;

/**
 * The geocoding service general interface.
 */
public interface AddressGeocodingService extends Service<AddressEngine> {

    /**
     * The main geocoding search method.
     * @param requestWrapper request
     * @return response
     * @throws SearchFlowException search flow exception.
     */
    ResponseWrapper<GeoCodingResponse> search(RequestWrapper<GeoCodingRequest> requestWrapper)
            throws SearchFlowException;
}
