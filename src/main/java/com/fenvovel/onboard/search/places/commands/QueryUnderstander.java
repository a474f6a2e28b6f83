/*
 * Builds a structured address tag from the request's tag candidate, stores it on the query
 * identifier, and flags a door that has text but no digit. doExecute gets the tag from
 * getAddressTag and checks its door with containsDigit. It may set two flags on the shared request
 * and context before it stores the tag. In the CN region the command is skipped, and the tag
 * builder returns null there as well.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import org.apache.commons.lang.StringUtils;

public class QueryUnderstander extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
                    throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        // The tag is null when the region is CN or the request has no tag candidate, and a null
        // tag is still stored on the query identifier at the end.
        Address addressTag = getAddressTag(request);

        // A door with text but no digit, such as "Rear", turns fuzzy matching off for the request
        // and marks the tag invalid. A door like "12B", or a blank door, leaves both flags
        // untouched.
        if(addressTag != null && StringUtils.isNotBlank(addressTag.getDoor()) && !containsDigit(addressTag.getDoor())) {
            request.setDisableFuzzy(true);
            context.setInvalidAddressTag(true);
        }
        context.getQueryIdentifier().setAddressTag(addressTag);
    }

    private Address getAddressTag(PlaceSearchRequest request) {
        TagCandidate tagCandidate = request.getTagCandidate();
        if (Region.is(Region.CN) || tagCandidate == null) {
            return null;
        }
        Address address = new Address();
        // Each getter is passed a single space, and each address part is copied field by field
        // from the candidate.
        address.setCity(tagCandidate.getCity(" "));
        address.setLocality(tagCandidate.getSubCity(" "));
        address.setState(tagCandidate.getState(" "));
        address.setCounty(tagCandidate.getCounty(" "));
        address.setStreet(tagCandidate.getStreet(" "));
        address.setDoor(tagCandidate.getDoor(" "));
        address.setPostalcode(tagCandidate.getZip(" "));
        return address;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        return Region.is(Region.CN) || super.isSkipped(requestWrapper, contextWrapper, responseWrapper);
    }

    private boolean containsDigit(String str){
        // Character.isDigit also accepts non-ASCII digits. An empty string returns false, but the
        // caller only reaches here with a non-blank door.
        for (int i = 0; i < str.length(); i ++){
            if (Character.isDigit(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
