/*
 * Groups the steps that resolve a search point to admin-boundary addresses. It passes
 * RGCNearbyCountryCommand, RGCAdminBoundaryQueryBuildCommand, RGCCitySearchCommand and
 * RGCAdminBuildCommand to the CompoundCommand superclass, in that order. The whole group is
 * skipped once the context holds addresses or the response already has one, so an earlier result
 * is not rebuilt.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RGCAdminBoundaryCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper,
            ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {
        // CollectionUtils.isEmpty treats a null address list as empty, so a context without a list
        // does not cause a skip.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList()) || responseWrapper.getResponse().getAddress() != null;
    }

    public RGCAdminBoundaryCommand() {
        super(createCommands());
    }

    /**
     * This is static because it is called inside the super(...) argument, before any instance
     * state exists.
     */
    private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
        List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> cs = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();
        cs.add(new RGCNearbyCountryCommand());
        cs.add(new RGCAdminBoundaryQueryBuildCommand());
        cs.add(new RGCCitySearchCommand());
        cs.add(new RGCAdminBuildCommand());
        return cs;
    }
}
