/*
 * Prepares a reverse-geocoding request: it installs a fresh context, tags the request with the
 * engine given at construction, and fills in the special-area data. It then seeds the response,
 * either from the RGC cache or as an empty one. The context and response always exist after this
 * command, and a cached response already carrying an address can make later steps skip.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.util.AreaPolygonUtil;
import com.fenvovel.onboard.commons.datatypes.GeoPolygon;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.AddressEngine;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

public class InitCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    private AddressEngine addressEngine;

    public InitCommand(AddressEngine addressEngine) {
        this.addressEngine = addressEngine;
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
            ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {

        RGCContext context = new RGCContext();
        // The context is replaced, not reused, so nothing from an earlier flow on the same
        // wrappers survives.
        contextWrapper.setContext(context);
        requestWrapper.getRequest().setAddressEngine(addressEngine);

        AreaPolygonUtil.PolygonInfo specialRegionAdminBoundaries = AreaPolygonUtil.getInstance().loadAreaPolygon();

        // When no special-area polygon loads, neither the boundary nor the in-area flag is set and
        // both keep the context's defaults.
        if (specialRegionAdminBoundaries != null) {
            GeoPolygon geoPolygon = new GeoPolygon(specialRegionAdminBoundaries.getPointList());
            context.setSpecialAreaAdminBoundary(geoPolygon);
            // The in-area test uses the request's search latitude and longitude against the
            // polygon just built, so it always reflects the current request.
            context.setInSpecialArea(AreaPolygonUtil.getInstance()
                    .isInBoundary(requestWrapper.getRequest().getSearchLat(),
                            requestWrapper.getRequest().getSearchLon(),
                            geoPolygon));
        }

        // The request itself is the cache key. A hit reuses the cached response object, and a miss
        // installs an empty response, so getResponse is non-null after this command either way.
        RGCResponse cacheResp = RGCUtil.getRgcCache().get(requestWrapper.getRequest());
        if (cacheResp == null) {
            responseWrapper.setResponse(new RGCResponse());
        } else {
            responseWrapper.setResponse(cacheResp);
        }

    }
}
