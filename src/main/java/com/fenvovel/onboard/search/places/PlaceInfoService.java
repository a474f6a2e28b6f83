/*
 * Exposes the place info pipeline as a search flow service by handing out a
 * PlaceInfoCommandFactory created at construction.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.places.commands.DefaultPlaceRichInfoCommander;
import com.fenvovel.onboard.search.places.commands.PlaceRichInfoCommander;

public class PlaceInfoService extends
        SearchFlowService<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    private PlaceInfoCommandFactory commandFactory;
    
    /**
     * Without an argument, the factory is given a DefaultPlaceRichInfoCommander.
     */
    public PlaceInfoService() {
        commandFactory = new PlaceInfoCommandFactory(new DefaultPlaceRichInfoCommander());
    }
    
    /**
     * The given commander reaches the factory unchanged; a null argument is passed on to
     * RetrieveRichInfoCommand as null.
     */
    public PlaceInfoService(PlaceRichInfoCommander commander){
        commandFactory = new PlaceInfoCommandFactory(commander);
    }

    /**
     * Returns the same factory instance on every call, so all requests share its command lists.
     */
    @Override
    public SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getSearchFlowCommandFactory() {
        return commandFactory;
    }

}
