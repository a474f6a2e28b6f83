/*
 * Fetches the requesting user's personalization info from the personalization service and stores
 * it on the place-search context, for later commands in the chain to read. The bounding-box search
 * chain runs it after distance calculation and before category and keyword scoring. isSkipped
 * limits the lookup to personalized cloud category searches sorted by best match.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.personalization.data.PersonalizationInfo;

public class PersonalizationInfoGetter
        extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Looks up personalization info by the request's user id and writes the result, whatever the
     * service returns, into the shared context.
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PersonalizationInfo personalizationInfo = ServiceFactory.getPersonalizationService()
                .getPersonalizationInfo(requestWrapper.getRequest().getUserId());
        contextWrapper.getContext().setPersonalizationInfo(personalizationInfo);
    }

    /**
     * Returns true, so the lookup is reported as skipped, when any listed condition fails to hold.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        // The null test comes before isEmpty so a missing user id cannot throw; for example a
        // cloud category search with an empty user id is skipped at the second test.
        return  request.getUserId() == null
                || request.getUserId().isEmpty()
                || request.getSearchMode() != SearchMode.Cloud
                || !context.isCategorySearch()
                || request.getSort() != SortType.best_match
                || !request.isEnablePersonalization();
    }

}
