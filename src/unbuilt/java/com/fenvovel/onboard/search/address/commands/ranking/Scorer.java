/*
 * Computes and stores a score on every geocoded address. ScorePolicyFactory picks a scoring policy
 * for each request and address, and that policy's output score is set on the address; nothing is
 * removed or reordered.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.policy.ScorePolicyFactory;

public class Scorer extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Skipped when the response or its address list is missing or the list is empty.
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null 
                || responseWrapper.getResponse().getAddresses().size() < 1;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        // The policy is looked up afresh for each address, so addresses in one response can be
        // scored under different policies. The address list is only read here, while the Score
        // objects are set on the addresses themselves.
        for (GeoCodedAddress adr : responseWrapper.getResponse().getAddresses())
            adr.setScore(ScorePolicyFactory.getScorePolicy(requestWrapper.getRequest(), adr).calcOutputScore(requestWrapper.getRequest(), adr));
    }
    
}
