/*
 * Fetches the requesting user's personalization info for place discovery and stores it on the
 * discovery context. It runs first in the discovery search chain, so the value is set before the
 * category and chain discovery commands. Its skip test is looser than the one in
 * PersonalizationInfoGetter, with no category or sort condition.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.personalization.data.PersonalizationInfo;

public class PersonalizationInfoRetriever extends SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> {

    /**
     * Stores the service result on the context as is.
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
                             ContextWrapper<PlaceDiscoverContext> contextWrapper,
                             ResponseWrapper<PlaceDiscoverResponse> responseWrapper) throws SearchFlowException {
        PersonalizationInfo personalizationInfo = ServiceFactory.getPersonalizationService()
                .getPersonalizationInfo(requestWrapper.getRequest().getUserId());
        contextWrapper.getContext().setPersonalizationInfo(personalizationInfo);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
                                ContextWrapper<PlaceDiscoverContext> contextWrapper,
                                ResponseWrapper<PlaceDiscoverResponse> responseWrapper) {
        PlaceDiscoverRequest request = requestWrapper.getRequest();
        // Skipped for a null or empty user id, non-cloud mode, or personalization turned off; the
        // null test runs first so isEmpty cannot throw.
        return request.getUserId() == null || request.getUserId().isEmpty()
                || request.getSearchMode() != SearchMode.Cloud
                || !request.isEnablePersonalization();
    }
}
