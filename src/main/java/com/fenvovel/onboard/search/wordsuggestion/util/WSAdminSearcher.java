/*
 * Resolves an admin-area name to a geocoded address by sending a tagged query to the onebox
 * service, centred on an anchor point. search builds the request with buildQuery, wraps it, calls
 * the service, then walks the response and returns the first result that carries an address. Every
 * failure on the way ends in null rather than an exception: a search exception, a missing
 * response, a missing result list, or no result with an address.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.OneboxService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

public class WSAdminSearcher {

    public GeoCodedAddress search(String adminName, GeoPoint anchor) {
        OneboxService oneboxService = ServiceFactory.getOneboxService();

        OneboxRequest request = new OneboxRequest();
        request.setQuery(buildQuery(adminName));
        // The anchor must be non-null; its latitude and longitude are sent with the query.
        request.setLat(anchor.getLat());
        request.setLon(anchor.getLon());

        RequestWrapper<OneboxRequest> requestWrapper = new RequestWrapper<OneboxRequest>();
        requestWrapper.setRequest(request);

        ResponseWrapper<OneboxResponse> responseWrapper = null;
        try {
            // A SearchFlowException is swallowed, which leaves responseWrapper null, so the method
            // returns null below.
            responseWrapper = oneboxService.search(requestWrapper);
        } catch (SearchFlowException e) {
        }

        if (null == responseWrapper) {
            return null;
        }

        OneboxResponse oneboxResponse = responseWrapper.getResponse();
        if (null == oneboxResponse) {
            return null;
        }

        List<OneboxResult> oneboxResults = oneboxResponse.getOneboxResults();
        if (null == oneboxResults) {
            return null;
        }

        // Results are checked in the order the service returns them, and the rest are ignored once
        // an address is found.
        for (OneboxResult oneboxResult : oneboxResults) {
            GeoCodedAddress address = oneboxResult.getAddress();
            if (null != address) {
                return address;
            }
        }

        return null;
    }

    private String buildQuery(String adminName) {
        StringBuilder builder = new StringBuilder();
        // Builds the ADMIN tag's string form, then an equals sign, then the name exactly as passed
        // in.
        builder.append(Tag.ADMIN.toString()).append("=").append(adminName);

        return builder.toString();
    }

}
