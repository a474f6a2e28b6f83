/*
 * Runs reverse geocoding as a search flow over RGC request, context and response types, and
 * exposes it as an address RGC service that reports the unified engine. Its only job is to pick
 * the command factory that supplies the flow's commands: from the IoC container when the service
 * is configurable, otherwise the built-in RGCCommandFactory.
 */
package com.fenvovel.onboard.search.rgc;

import com.fenvovel.ioc.container.factory.BeanFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.address.AddressEngine;
import com.fenvovel.onboard.search.address.AddressRGCService;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.rgc.commands.RGCCommandFactory;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

public class RGCService extends SearchFlowService<RGCRequest, RGCContext, RGCResponse>
            implements AddressRGCService {

    private SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse> commandFactory;

    /**
     * The bean comes back untyped, so the cast to the generic factory type is unchecked and its
     * warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    public RGCService() {
        // The choice is made once in the constructor, so later changes to the configurable setting
        // do not affect an existing instance.
        if (GeocodingMetaInfoService.isConfigurableService()) {
            commandFactory = (SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse>) BeanFactory.getInstance()
                                .getBean("rgcCommandFactory");
        } else {
            commandFactory = new RGCCommandFactory();
        }
    }

    @Override
    public SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse> getSearchFlowCommandFactory() {
        return commandFactory;
    }

    @Override
    public AddressEngine getEngine() {
        return AddressEngine.UNIFIED;
    }
}
