/*
 * Narrows the geocoded address list of an exact-match address request to the candidates whose door
 * agrees with the door the request asked for. isSkipped lets doExecute run only for exact matches
 * with ADDRESS intent, a non-blank request door and at least one candidate, so doExecute can read
 * the list without null checks. doExecute builds a new list in the original order and then
 * replaces the response's list with it, which may leave the list empty.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VoiceDoorMatchFilter
        extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * The request checks come first, so a request without a door, or one that is not an exact
     * ADDRESS match, leaves every candidate untouched even when candidates exist.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        if ((requestWrapper.getRequest().getMatchType() != OneboxRequest.MatchType.Exact)
                || (requestWrapper.getRequest().getIntent() != Intent.ADDRESS)
                || StringUtils.isBlank(requestWrapper.getRequest().getAddress().getDoor())) {
            return true;
        }

        if (responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 1) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(final RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        Door stdDoor = null;
        Door addrDoor = null;
        // Survivors are collected here rather than removed in place, so the loop below iterates
        // the response's list without changing it.
        List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
        for (GeoCodedAddress addr : responseWrapper.getResponse().getAddresses()) {
            if (Region.is(Region.CN)) {
                // In CN a door matches on its original name or on its body
                stdDoor = requestWrapper.getRequest().getStdAddress().getDoor();
                addrDoor = addr.getAddress().getDoor();
                // A candidate with no door can never match a requested door, so it is dropped.
                if (null == addrDoor) {
                    continue;
                }
                // Comparison ignores case, so a request door of 12a keeps a candidate whose door
                // is 12A. A match on the original name is added at once and skips the body test.
                if (stdDoor.getOriginalName().equalsIgnoreCase(addrDoor.getOriginalName())) {
                    addresses.add(addr);
                    continue;
                }

                if (!stdDoor.getBody().equalsIgnoreCase(addrDoor.getBody())) {
                    continue;
                }

                addresses.add(addr);
            } else {
                // Outside CN, the candidate door's original name is compared with the raw door
                // string from the request, not with the standardized door.
                if (null == addr.getAddress().getDoor()) {
                    continue;
                }
                if (addr.getAddress().getDoor().getOriginalName()
                        .equalsIgnoreCase(requestWrapper.getRequest().getAddress().getDoor())) {
                    addresses.add(addr);
                }
            }
        }
        responseWrapper.getResponse().setAddresses(addresses);
    }
}
