/*
 * Groups a list of place search commands into one compound step that runs only as a fallback. It
 * is skipped when the address tag is invalid or when earlier steps have already put documents into
 * the context's doc id map.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

public class PlaceFuzzyCompoundSearchCommand
        extends CompoundCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    public PlaceFuzzyCompoundSearchCommand(
            List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands) {
        super(commands);
    }

    protected boolean isSkipped(
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response) {
        // An invalid address tag overrides everything else, so no fuzzy search runs in that case.
        if (context.getContext().isInvalidAddressTag()) {
            return true;
        }
        // Any document already found is enough to skip the step, so these commands run only after
        // every earlier search came back empty.
        return !context.getContext().getDocIdMap().isEmpty();
    }
}
