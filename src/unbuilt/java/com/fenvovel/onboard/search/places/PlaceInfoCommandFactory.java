/*
 * Builds the command lists for the place-info flow, using the same request, context and response
 * types as the place search flow. The constructor fills three lists once: validation and context
 * setup, then one search command, then document retrieval, a second retrieval step and pagination.
 * The three getters return those lists, and PlaceInfoService holds one instance of this factory.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceInfoRequestValidator;
import com.fenvovel.onboard.search.places.commands.PlaceInfoSearchCommand;
import com.fenvovel.onboard.search.places.commands.RetrieveDocCommand;
import com.fenvovel.onboard.search.places.commands.RetrieveSiriusCommand;

import java.util.ArrayList;
import java.util.List;

public class PlaceInfoCommandFactory
        implements SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = new ArrayList<>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = new ArrayList<>();

    /**
     * Each add keeps insertion order, so within a list the validator comes before context
     * preparation and the Paginator is last among the postprocess commands.
     */
    public PlaceInfoCommandFactory() {
        preprocessCommands.add(new PlaceInfoRequestValidator());
        preprocessCommands.add(new ContextPrepareCommand());

        searchCommands.add(new PlaceInfoSearchCommand());

        postprocessCommands.add(new RetrieveDocCommand());
        postprocessCommands.add(new RetrieveSiriusCommand());
        postprocessCommands.add(new Paginator());
    }

    /**
     * requestWrapper is not read here or in the two getters below. Every call, for any request,
     * returns the same mutable list built in the constructor, so a change a caller makes to it is
     * seen by every later call.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return postprocessCommands;
    }
}
