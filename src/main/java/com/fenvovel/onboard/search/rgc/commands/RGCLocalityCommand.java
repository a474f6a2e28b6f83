/*
 * Chains the locality lookup for points inside a special area as three steps that run in a fixed
 * order: build the query, search, then build the address. The steps communicate only through the
 * shared RGC context. The whole chain is skipped unless the earlier flow produced no addresses and
 * marked the point as lying in a special area.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Process to get locality RGC result under special area
 */
public class RGCLocalityCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {

    /**
     * Returns false, meaning run, only when the address list is null or empty and the point is in
     * a special area. For example, an empty list with isInSpecialArea true runs the chain, while a
     * single existing address skips it.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
            ResponseWrapper<RGCResponse> responseWrapper) {
        List<GeoCodedAddress> addressList = contextWrapper.getContext().getAddressList();
        boolean isInSpecialArea = contextWrapper.getContext().isInSpecialArea();
        return !(CollectionUtils.isEmpty(addressList) && isInSpecialArea);
    }

    public RGCLocalityCommand() {
        super(createCommands());
    }

    /**
     * Order matters: each step reads what the previous one stored in the context, first the query
     * and then the docs map.
     */
    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> commands = new ArrayList<>();
        commands.add(new RGCLocalityQueryBuildCommand());
        commands.add(new RGCLocalitySearchCommand());
        commands.add(new RGCLocalityBuildCommand());
        return commands;
    }
}
