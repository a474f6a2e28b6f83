package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.service.Service;

/**
 * The rgc service general interface.
 */
public interface AddressRGCService extends Service<AddressEngine> {

    /**
     * The main rgc search method.
     * @param requestWrapper request info.
     * @return the response.
     * @throws SearchFlowException search flow exception.
     */
    ResponseWrapper<RGCResponse> search(RequestWrapper<RGCRequest> requestWrapper) throws SearchFlowException;
}
