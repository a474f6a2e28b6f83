package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchManager;

/**
 * The search service is a wrapper of search manager which uses the command factory for place keyword search.
 */
@Deprecated
public class PlaceKeywordSearchService {
    private SearchManager<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> searchManager;

    /**
     * One factory and one search manager are built per service instance and reused for every
     * search call.
     */
    public PlaceKeywordSearchService() {
        PlaceKeywordSearchCommandFactory commandFactory = new PlaceKeywordSearchCommandFactory();
        searchManager = new SearchManager<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>(commandFactory);
    }

    /**
     * Do the search according to request.
     *
     * @param request the searching request
     * @return the wrapped placeSearchResponse
     * @throws SearchFlowException if the searching process fails.
     */
    public ResponseWrapper<PlaceSearchResponse> search(RequestWrapper<PlaceSearchRequest> request) throws SearchFlowException {
        // The manager's result is returned as is. A SearchFlowException is not caught here and
        // reaches the caller.
        return searchManager.search(request);
    }

}
