/*
 * Warms up the RGC service by sending one internal CITY request at the initial location taken from
 * the service init object. It returns early when that object or its location is missing or
 * invalid. Any SearchFlowException from the search is caught and ignored, so a failed search does
 * not propagate from this task.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

class WarmupRGC extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactoryInitializationObject serviceFactoryInitializationObject =
                ServiceFactory.getServiceInitObject();
        if (null == serviceFactoryInitializationObject) {
            return;
        }

        GeoCode geoCode = serviceFactoryInitializationObject.getInitLoc();
        if (null == geoCode || geoCode.isInvalid()) {
            return;
        }

        RGCRequest rgcRequest = new RGCRequest();
        rgcRequest.setSearchLat(geoCode.getLatitude());
        rgcRequest.setSearchLon(geoCode.getLongitude());
        rgcRequest.setRequestType(RGCRequest.RequestType.CITY);
        rgcRequest.setInternal(true);
        // The service's search takes a RequestWrapper, so the bare RGCRequest is wrapped before
        // the call.
        RequestWrapper<RGCRequest> request = new RequestWrapper<RGCRequest>();
        request.setRequest(rgcRequest);

        try {
            // The search result is discarded; only the call matters here.
            ServiceFactory.getRGCService().search(request);
        } catch (SearchFlowException e) {
            // Do nothing.
        }
    }
}
