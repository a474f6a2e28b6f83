/*
 * Defines a compound geocoding step whose list of sub-commands is empty, so its behaviour comes
 * only from when it is skipped. It is skipped for exact-match requests, for requests with noAdmin
 * set, for admin-level searches and whenever earlier steps already put addresses in the response.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearby search command, currently running no sub-commands.
 */

@Deprecated
public class NearbySearchCommand
        extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    public NearbySearchCommand() {
        super(createCommands());
    }

    /**
     * Returns a new, empty list on each call, and the constructor hands it to the CompoundCommand
     * constructor as this command's sub-commands.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createCommands() {
        return new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        GeoCodingRequest request = requestWrapper.getRequest();
        // Exact-match requests are skipped before the search type is even looked at.
        if (OneboxRequest.MatchType.Exact == request.getMatchType()) {
            return true;
        }
        // LOCALITY, CITY, ZIP and STATE searches, and requests flagged noAdmin, never run this
        // step.
        if (GeoCodingRequest.SearchType.LOCALITY == request.getType()
                || GeoCodingRequest.SearchType.CITY == request.getType()
                || GeoCodingRequest.SearchType.ZIP == request.getType()
                || GeoCodingRequest.SearchType.STATE == request.getType() || request.isNoAdmin()) {
            return true;
        } else {
            // The response must already be set here. For example, 0 addresses gives false, so the
            // step runs; 3 addresses gives true, so it is skipped.
            return responseWrapper.getResponse().getAddresses().size() > 0;
        }
    }
}
