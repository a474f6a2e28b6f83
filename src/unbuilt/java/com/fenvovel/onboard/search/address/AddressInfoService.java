/*
 * Exposes address-info search as one static entry point that hands each request to a single shared
 * SearchManager built around AddressInfoCommandFactory.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchManager;
import com.fenvovel.onboard.search.address.commands.AddressInfoCommandFactory;
import com.fenvovel.onboard.search.address.datatype.AddressInfoRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

public class AddressInfoService {

    /**
     * Created once when the class loads and shared by every call to search, so all requests use
     * the same factory and its command lists.
     */
    private static SearchManager<AddressInfoRequest, GeoCodingContext,GeoCodingResponse> searchManager 
    = new SearchManager<AddressInfoRequest, GeoCodingContext,GeoCodingResponse>(new AddressInfoCommandFactory());
    
    
    public static ResponseWrapper<GeoCodingResponse> search(RequestWrapper<AddressInfoRequest> requestWrapper) 
            throws SearchFlowException {        
        return searchManager.search(requestWrapper);
    }
}
