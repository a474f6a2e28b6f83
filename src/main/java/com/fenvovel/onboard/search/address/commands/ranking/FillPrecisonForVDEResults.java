/*
 * Gives every address in a non-empty geocoding response a fresh overall score of 1.0, exact
 * precision and top importance, replacing whatever ranking values earlier commands set. isSkipped
 * rules out a null response, a null address list and an empty list, so doExecute can loop without
 * further checks.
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
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;

public class FillPrecisonForVDEResults extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Skips only on a null response, a null list or zero addresses, so a single address is
        // still processed, unlike the other ranking commands here, which need at least two.
        return responseWrapper.getResponse() == null ||
                responseWrapper.getResponse().getAddresses() == null ||
                responseWrapper.getResponse().getAddresses().size() < 1;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        for(GeoCodedAddress address : responseWrapper.getResponse().getAddresses()){
            // A new Score object replaces the old one, so per-attribute scores held by the
            // previous object can no longer be reached through this address by later commands.
            address.setScore(new Score(1.0f));
            address.setPrecision(Precision.Exact);
            address.setImportance(Importance.MostImportant);
        }
    }
}
