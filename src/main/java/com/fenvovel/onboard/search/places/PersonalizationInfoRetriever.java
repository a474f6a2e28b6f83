/*
 * Fetches the requesting user's personalization info from the personalization service and stores
 * it on the place-discover context, where later commands can read it. It runs only for cloud-mode
 * requests that carry a user id and have personalization enabled.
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

import org.apache.commons.lang.StringUtils;

public class PersonalizationInfoRetriever extends SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
            ContextWrapper<PlaceDiscoverContext> contextWrapper, ResponseWrapper<PlaceDiscoverResponse> responseWrapper)
            throws SearchFlowException {
        // The user id that isSkipped checked is the lookup key. Whatever the service returns,
        // including null, is written to the context.
        PersonalizationInfo personalizationInfo = ServiceFactory.getPersonalizationService().getPersonalizationInfo(requestWrapper.getRequest().getUserId());
        contextWrapper.getContext().setPersonalizationInfo(personalizationInfo);
    }
    
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
            ContextWrapper<PlaceDiscoverContext> contextWrapper, ResponseWrapper<PlaceDiscoverResponse> responseWrapper) {
        PlaceDiscoverRequest request = requestWrapper.getRequest();
        // All three conditions must hold for the command to run. For example, a cloud request with
        // personalization enabled but a null or empty user id is skipped, and so is a request in
        // any mode other than Cloud.
        if(StringUtils.isNotEmpty(request.getUserId()) && request.getSearchMode() == SearchMode.Cloud && request.isEnablePersonalization()){
            return false;
        }
        return true;
    }

}
