/*
 * Builds the command pipeline for place info lookups. Preprocessing validates the request and
 * prepares the context and index area. The search stage holds only PlaceInfoSequentialCommand.
 * Postprocessing retrieves the document and Sirius data, applies category priority and pagination,
 * and finally fetches rich info through the supplied commander. The lists are built once in the
 * constructor and shared by every request, whatever the request wrapper holds.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.CategoryPriorityCommand;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.IndexAreaIdentifier;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceInfoRequestValidator;
import com.fenvovel.onboard.search.places.commands.PlaceInfoSequentialCommand;
import com.fenvovel.onboard.search.places.commands.PlaceRichInfoCommander;
import com.fenvovel.onboard.search.places.commands.RetrieveDocCommand;
import com.fenvovel.onboard.search.places.commands.RetrieveRichInfoCommand;
import com.fenvovel.onboard.search.places.commands.RetrieveSiriusCommand;

import java.util.ArrayList;
import java.util.List;

public class PlaceInfoCommandFactory implements SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>{

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    
    /**
     * The commander is used only by the last postprocess command. This constructor substitutes no
     * default, so PlaceInfoService supplies DefaultPlaceRichInfoCommander when it is built without
     * one.
     */
    public PlaceInfoCommandFactory(PlaceRichInfoCommander commander){
        preprocessCommands.add(new PlaceInfoRequestValidator());
        preprocessCommands.add(new ContextPrepareCommand());
        preprocessCommands.add(new IndexAreaIdentifier());
        
        // The search stage holds only this command; unlike the search factories, there is no query
        // understanding, scoring or ranking step.
        searchCommands.add(new PlaceInfoSequentialCommand());
        
        // Document and Sirius retrieval happen in postprocessing here, after the sequential
        // command and ahead of category priority and pagination.
        postprocessCommands.add(new RetrieveDocCommand());
        postprocessCommands.add(new RetrieveSiriusCommand());
        postprocessCommands.add(new CategoryPriorityCommand());
        postprocessCommands.add(new Paginator());
        // Rich info retrieval is placed after Paginator, as the final command of the pipeline.
        postprocessCommands.add(new RetrieveRichInfoCommand(commander));
    }
    
    /**
     * All three getters ignore the request wrapper and return the lists filled in the constructor.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>
            getPreprocessCommands(RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>
            getSearchCommands(RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>
            getPostprocessCommands(RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return postprocessCommands;
    }

}
