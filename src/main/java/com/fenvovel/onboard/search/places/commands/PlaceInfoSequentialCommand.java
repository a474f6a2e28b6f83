/*
 * Supplies the ordered commands for a place info lookup: the plugin place info command first, then
 * the POI id search of PlaceInfoSearchCommand. The sequential base class applies them to the same
 * request and context.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

public class PlaceInfoSequentialCommand
    extends SearchFlowSequentialCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getCommandsToRunInSequential(
            RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper)
    {
         // New command instances are made on every call, so no command object is shared between
         // requests through this list.
         List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = 
             new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
         commands.add(new PluginPlaceInfoCommand());
         commands.add(new PlaceInfoSearchCommand());
 
        return commands;
    }
}
