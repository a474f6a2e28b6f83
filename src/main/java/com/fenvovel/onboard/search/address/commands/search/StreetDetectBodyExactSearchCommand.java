/*
 * Runs the same query, search, build sequence as the body-exact search, but with
 * StreetDetectBodyExactQueryBuilder and AddressBuildWithoutDetailCommand, still labelling results
 * "ADDRESS_BODY_EXACT". The sub-command list is created for each instance and passed to the
 * superclass in that order. Unlike the body-exact variant, the skip decision rests on the first
 * result's policy alone, with no scoring check.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildWithoutDetailCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetDetectBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetDetectBodyExactSearchCommand extends
        CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(
            RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {

        // Only the first address is inspected. If it carries "ADDRESS_EXACT", the step is skipped.
        // A null or empty list, or a first address with any other policy, keeps the step active.
        List<GeoCodedAddress> gcas = responseWrapper.getResponse()
                .getAddresses();
        if (CollectionUtils.isNotEmpty(gcas)
                && gcas.get(0).getPolicy()  .equals("ADDRESS_EXACT") ) return true;

        return false;

    }

    public StreetDetectBodyExactSearchCommand()
    {
        super(createcommands());
    }
    
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commandList.add(new QueryBuildCommand(
                new StreetDetectBodyExactQueryBuilder()));
        commandList.add(DocumentSearchCommand.getInstance());
        // Results built here get the same "ADDRESS_BODY_EXACT" label as those from
        // StreetBodyExactSearchCommand, so the policy alone does not tell the two paths apart.
        commandList.add(new AddressBuildWithoutDetailCommand("ADDRESS_BODY_EXACT"));
        return commandList;
    }
}
