/*
 * Plugs the reverse geocoding flow into the generic search flow service by supplying its command
 * factory. A single factory instance is created with the service and returned on every call.
 */
package com.fenvovel.onboard.search.rgc;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.rgc.commands.RGCCommandFactory;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

public class RGCService extends SearchFlowService<RGCRequest, RGCContext, RGCResponse> {
    private RGCCommandFactory commandFactory = new RGCCommandFactory();

    @Override
    public SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse> getSearchFlowCommandFactory() {
        return this.commandFactory;
    }

}
