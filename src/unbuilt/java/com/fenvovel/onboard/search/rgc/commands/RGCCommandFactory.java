/*
 * Supplies the command lists for the three stages of a reverse-geocoding search flow: setup,
 * search and post-processing. The search list is chosen by request type. Street requests start
 * with RGCStreetCommand; CITY and any other type start with RGCCityStreetCommand. Both of these
 * search lists end with RGCCityCommand and RGCAdjacentGeohashCityCommand. The lists are filled
 * once in the constructor, and the same list instances are returned on every call, so all callers
 * share them.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

public class RGCCommandFactory implements SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse>
{
    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> streetSearchCommands =
            new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> citySearchCommands =
            new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    public RGCCommandFactory()
    {
        // List order is run order, so each later command can see what earlier ones wrote to the
        // shared context and response.
        preprocessCommands.add(new InitCommand());

        streetSearchCommands.add(new RGCStreetCommand());
        streetSearchCommands.add(new RGCCityCommand());
        streetSearchCommands.add(new RGCAdjacentGeohashCityCommand());

        // RGCCityStreetCommand comes first here and skips itself once a docs map or a response
        // address exists.
        citySearchCommands.add(new RGCCityStreetCommand());
        citySearchCommands.add(new RGCCityCommand());
        citySearchCommands.add(new RGCAdjacentGeohashCityCommand());

        // RGCPickResultCommand comes first so that the response address is chosen before
        // EntityIdEncodeCommand and SetDisplayFormat run.
        postprocessCommands.add(new RGCPickResultCommand());
        postprocessCommands.add(new EntityIdEncodeCommand());
        postprocessCommands.add(new SetDisplayFormat());
    }


    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getPreprocessCommands(
            RequestWrapper<RGCRequest> request)
    {
        return preprocessCommands;
    }


    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getSearchCommands(
            RequestWrapper<RGCRequest> request)
    {
        // A null request type throws NullPointerException from this switch.
        switch (request.getRequest().getRequestType())
        {
        case STREET:
            return streetSearchCommands;
        case CITY:
            return citySearchCommands;
        // Unlisted types get the same list as CITY.
        default:
            return citySearchCommands;
        }
    }


    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getPostprocessCommands(
            RequestWrapper<RGCRequest> request)
    {
        return postprocessCommands;
    }

}
