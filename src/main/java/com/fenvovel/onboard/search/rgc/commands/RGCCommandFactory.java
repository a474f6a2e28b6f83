/*
 * Builds the reverse-geocoding command pipeline once, in the constructor, and hands out its lists
 * by phase. Preprocessing holds one init command, postprocessing holds four commands, and the
 * search phase picks one of two lists from the request type. The same list objects and command
 * instances are returned for every request, so they are shared across all calls and must not be
 * altered per request.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.address.AddressEngine;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

public class RGCCommandFactory implements SearchFlowCommandFactory<RGCRequest, RGCContext, RGCResponse> {

    /**
     * Each list is filled only in the constructor, and its insertion order is the order in which
     * the commands are handed to the caller.
     */
    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> streetSearchCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> citySearchCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();

    public RGCCommandFactory() {


        // Initialisation uses the unified address engine for every request type.
        preprocessCommands.add(new InitCommand(AddressEngine.UNIFIED));

        //look for address
        streetSearchCommands.add(new RGCStreetCommand());
        streetSearchCommands.add(new RGCLocalityCommand());
        streetSearchCommands.add(new RGCAdminBoundaryCommand());

        //look for city
        streetSearchCommands.add(new RGCCityCommand());
        streetSearchCommands.add(new RGCCountyCommand());

        //adjacent city
        streetSearchCommands.add(new RGCAdjacentGeohashCityCommand());

        // The city list starts at admin boundaries and replaces the street and locality steps with
        // a single city-street step. The city, county and adjacent-cell steps then follow in the
        // same order as in the street list.
        citySearchCommands.add(new RGCAdminBoundaryCommand());
        citySearchCommands.add(new RGCCityStreetCommand());
        citySearchCommands.add(new RGCCityCommand());
        citySearchCommands.add(new RGCCountyCommand());

        //adjacent city
        citySearchCommands.add(new RGCAdjacentGeohashCityCommand());

        // Korean city results are relabelled as county before RGCPickResultCommand runs, so the
        // pick sees the final types; id encoding and display formatting follow.
        postprocessCommands.add(new RGCKORPickCountyCenterCommand());
        postprocessCommands.add(new RGCPickResultCommand());

        postprocessCommands.add(new EntityIdEncodeCommand());
        postprocessCommands.add(new SetDisplayFormat());
    }


    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getPreprocessCommands(RequestWrapper<RGCRequest> req) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getSearchCommands(RequestWrapper<RGCRequest> req) {
        // A null request type makes this switch throw NullPointerException, as any Java switch on
        // an enum does.
        switch (req.getRequest().getRequestType()) {
            case STREET:
                return streetSearchCommands;

            case CITY:
                return citySearchCommands;
        }

        // Any request type other than STREET and CITY falls back to the city list.
        return citySearchCommands;
    }


    @Override
    public List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> getPostprocessCommands(RequestWrapper<RGCRequest> req) {
        return postprocessCommands;
    }
}
