/*
 * Runs an exact street search through ExactStreetInStateQueryBuilder as a compound geocoding step:
 * query build, document search, then address building labelled "ADDRESS_IN_STATE". The step is
 * skipped as soon as the response holds any address, so it runs only while earlier steps have left
 * the response empty.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.ExactStreetInStateQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class StreetExactInStateSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{


    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Any address already in the response, whatever its street, skips this step, and an empty
        // list lets it run. getAddresses() is read without a null check, so the response must
        // carry a list.
        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        return false;
    }

    public StreetExactInStateSearchCommand()
    {
        super(createcommands());
    }

    /**
     * Each constructor call builds new query and address commands around the shared
     * DocumentSearchCommand instance.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new ExactStreetInStateQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_IN_STATE"));
        return commands;
    }
}
