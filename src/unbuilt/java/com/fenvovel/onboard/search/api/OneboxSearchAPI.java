/*
 * Static helpers that run a onebox search through the service from ServiceFactory and reduce the
 * response to geocoded addresses. search packs the text, the point's latitude and longitude and
 * the result cap into a request. searchAddress calls search and keeps only the addresses, and
 * searchAdmin prefixes the text and delegates to searchAddress.
 */
package com.fenvovel.onboard.search.api;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.OneboxService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OneboxSearchAPI {

    private static final Logger LOG = Logger.getLogger(OneboxSearchAPI.class);

    /**
     * point must not be null, since its coordinates are read before the service is called. Returns
     * null when the service throws or returns no wrapper.
     */
    public static OneboxResponse search(String searchText, GeoPoint point, int maxCount) {
        OneboxService service = ServiceFactory.getOneboxService();

        OneboxRequest request = new OneboxRequest();
        request.setQuery(searchText);
        request.setLat(point.getLat());
        request.setLon(point.getLon());
        request.setNumber(maxCount);

        RequestWrapper<OneboxRequest> requestWrapper = new RequestWrapper<>();
        requestWrapper.setRequest(request);

        ResponseWrapper<OneboxResponse> responseWrapper = null;
        // A SearchFlowException is logged and absorbed here, so callers see it only as a null result.
        try {
            responseWrapper = service.search(requestWrapper);
        } catch (SearchFlowException e) {
            LOG.warn("Onebox search failed", e);
        }

        return responseWrapper != null ? responseWrapper.getResponse() : null;
    }

    /**
     * Never returns null: a null response or null result list gives an empty list. Results without
     * an address are skipped, and the others keep the service's order.
     */
    public static List<GeoCodedAddress> searchAddress(String searchText, GeoPoint point, int maxCount) {
        OneboxResponse response = search(searchText, point, maxCount);
        List<GeoCodedAddress> list = new ArrayList<>();
        if(response != null && response.getOneboxResults() != null) {
            for(OneboxResult result: response.getOneboxResults()) {
                GeoCodedAddress address = result.getAddress();
                if(address != null) {
                    list.add(address);
                }
            }
        }
        return list;
    }

    /**
     * The query sent is "Admin=" followed by the text, so "Paris" becomes "Admin=Paris";
     * everything else matches searchAddress.
     */
    public static List<GeoCodedAddress> searchAdmin(String text, GeoPoint point, int maxCount) {
        return searchAddress("Admin=" + text, point, maxCount);
    }
}
