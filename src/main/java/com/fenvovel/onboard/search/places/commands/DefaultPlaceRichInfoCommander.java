/*
 * Supplies no extra rich-info commands: the place search flow gets an empty list from this default
 * commander.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collections;
import java.util.List;

/**
 * The Default Place Rich Info Commander
 *
 */
public class DefaultPlaceRichInfoCommander implements PlaceRichInfoCommander{

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPlaceRichInfoCommands(){
        // Collections.emptyList is a shared immutable list, so callers cannot add commands to it.
        return Collections.emptyList();
    }
}
