/*
 * Runs a two-field search by reusing the onebox search pipeline. The constructor builds one search
 * manager from a onebox command factory over the given parser and place search services. The
 * search method merges the request's content and admin queries into one tagged query string and
 * sets it on the request. It then rewraps the request and hands it to that manager, returning the
 * manager's onebox response.
 */
package com.fenvovel.onboard.search.twobox;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchManager;
import com.fenvovel.onboard.search.onebox.OneboxCommandFactory;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onebox.parser.ParserService;

public class TwoboxService {
    /**
     * Built once in the constructor and shared by every search call on this service.
     */
    private SearchManager<OneboxRequest, OneboxContext, OneboxResponse> oneboxsSearchManager;

    public TwoboxService(ParserService parserService, PlaceSearchService onboardPlaceSearchService ) {
        OneboxCommandFactory oneboxCommandFactory = new OneboxCommandFactory(parserService, onboardPlaceSearchService);
        oneboxsSearchManager = new SearchManager<OneboxRequest, OneboxContext, OneboxResponse>(oneboxCommandFactory);
    }

    public ResponseWrapper<OneboxResponse> search(RequestWrapper<TwoboxRequest> twoboxRequestWrapper) throws SearchFlowException {
        // assemble a fake onebox request from the content and admin queries
        String contentQuery = twoboxRequestWrapper.getRequest().getContentQuery();
        String adminQuery = twoboxRequestWrapper.getRequest().getAdminQuery();

        // For content "pizza" and admin "Berlin" this gives CONTENT=pizza;ADMIN=Berlin; a null
        // field is formatted as the text null.
        String fakeQuery = String.format("CONTENT=%s;ADMIN=%s", contentQuery, adminQuery);

        // The combined string is set as the request's inherited query, so the onebox search
        // manager, typed for onebox requests, can run it without knowing about the two separate
        // fields.
        twoboxRequestWrapper.getRequest().setQuery(fakeQuery);
        // The raw RequestWrapper type lets a wrapper around a TwoboxRequest be passed where the
        // manager expects a RequestWrapper of OneboxRequest; the original wrapper and the same
        // request object are passed in.
        RequestWrapper fakeRequestWrapper = new RequestWrapper(twoboxRequestWrapper, twoboxRequestWrapper.getRequest());

        return oneboxsSearchManager.search(fakeRequestWrapper);
    }
}
