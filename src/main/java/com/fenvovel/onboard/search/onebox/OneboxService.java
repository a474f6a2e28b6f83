/*
 * Runs the onebox search flow by handing the generic SearchFlowService a command factory that is
 * built once from the parser and place-search services.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onebox.parser.ParserService;

/*
 * Onebox service.
 *
 */
public class OneboxService extends SearchFlowService<OneboxRequest, OneboxContext, OneboxResponse> {
    private OneboxCommandFactory oneboxCommandFactory;

    public OneboxService(ParserService parserService, PlaceSearchService placeSearchService) {
        // Each service instance builds one factory, so every request this service handles gets the
        // same command objects.
        oneboxCommandFactory = new OneboxCommandFactory(parserService, placeSearchService);
    }

    @Override
    public SearchFlowCommandFactory<OneboxRequest, OneboxContext, OneboxResponse> getSearchFlowCommandFactory() {
        return oneboxCommandFactory;
    }

}
