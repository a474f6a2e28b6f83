/*
 * Answers a detect request by running a street-detect geocoding search and reducing the results to
 * the distinct match types found. The request's address, anchor point and locale are copied into a
 * new GeoCodingRequest with the STREET_DETECT intent, which goes through the geocoding service
 * from ServiceFactory. The detect response then reports the raw result count, the status and the
 * debug data alongside the deduplicated type list.
 */
package com.fenvovel.onboard.search.address;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectResponse;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDetectType;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class GeoCodingDetectService
{
    public static ResponseWrapper<GeoCodingDetectResponse> doSearch(RequestWrapper<GeoCodingDetectRequest> requestWrapper) throws SearchFlowException
    {
        GeoCodingDetectRequest request = requestWrapper.getRequest();
        
        GeoCodingRequest geoRequest = new GeoCodingRequest(request.getAddress());
        RequestWrapper<GeoCodingRequest> requestWrapper_geo = new RequestWrapper<GeoCodingRequest>();
        
        // STREET_DETECT is set on the copied request, and that same request object is later passed
        // to GeoCodingDetectType.parse for each result.
        geoRequest.setIntent(Intent.STREET_DETECT);
        geoRequest.setAnchorpoint(request.getAnchorpoint());
        geoRequest.setLocale(request.getLocale());
        requestWrapper_geo.setRequest(geoRequest);
        
        GeoCodingResponse response_geo = ServiceFactory.getGeocodingService().search(requestWrapper_geo).getResponse();
        
        GeoCodingDetectResponse response = new GeoCodingDetectResponse();
        // The total counts every geocoded address before duplicates are removed from the type
        // list, so it can exceed that list's size.
        response.setTotalNumber(response_geo.getAddresses().size());
        response.setStatus(response_geo.getStatus());
        // The cast requires the debug response to be null or a GeoCodingDebugData.
        response.setDebugData((GeoCodingDebugData)response_geo.getDebugResponse());
        
        List<GeoCodingDetectType> matchTypeList = new ArrayList<GeoCodingDetectType>();
        
        for(GeoCodedAddress address : response_geo.getAddresses())
        {
            GeoCodingDetectType matchType = GeoCodingDetectType.parse(geoRequest, address);
            
            // Duplicates are found with contains, which relies on GeoCodingDetectType equality,
            // and the first occurrence keeps its position. Example: results that parse to A, B, A
            // give the list [A, B] with a total number of 3.
            if(matchTypeList.contains(matchType)) continue;
            
            matchTypeList.add(matchType);
        }
        
        response.setMatchTypeList(matchTypeList);
        
        ResponseWrapper<GeoCodingDetectResponse> responseWrapper = new ResponseWrapper<GeoCodingDetectResponse>();
        
        responseWrapper.setResponse(response);
        
        return responseWrapper;
    }
}
