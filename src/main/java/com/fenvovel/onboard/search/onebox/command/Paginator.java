/*
 * Cuts the response down to the requested page after the results are assembled. The window runs
 * from startIndex to startIndex plus number, clamped to each list's size, and is applied alike to
 * oneboxResults, the place pois and the geocoded addresses so they stay aligned. A response whose
 * only tag candidate is brand-like is left whole.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;

public class Paginator extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxRequest request = requestWrapper.getRequest();
        OneboxResponse onboxResponse = responseWrapper.getResponse();
        int fromIndex = request.getStartIndex();
        // Example: startIndex 10 and number 5 give the window 10 to 15; a number of zero or less
        // makes fromIndex not below toIndex, and nothing is sliced.
        int toIndex = request.getStartIndex() + request.getNumber();

        if ((onboxResponse != null) && (onboxResponse.getOneboxResults() != null) && !onboxResponse.getOneboxResults().isEmpty()
                && (fromIndex < toIndex)) {
            //brand pagination
            if (onboxResponse.getTagCandidateList() != null && onboxResponse.getTagCandidateList().size() == 1 &&
                isBrand(onboxResponse.getTagCandidateList().get(0))) {
                // Returns before any slicing, so every list and hasMore stay as they were set.
                return;
            }
            //slice oneboxResult
            int resultCount = onboxResponse.getOneboxResults().size();
            // fromIndex is clamped to the list size, so a page past the end is empty. The result
            // is a view backed by the original list.
            onboxResponse.setOneboxResults(onboxResponse.getOneboxResults().subList(Math.min(fromIndex, resultCount),
                Math.min(toIndex, resultCount)));

            // resultCount was taken before slicing: with 20 results and window 10 to 15 hasMore
            // becomes true, with 15 it does not; it is only ever set to true here, never cleared.
            if (resultCount > toIndex) {
                onboxResponse.setHasMore(true);
            }

            //slice placeSearchResponse
            if (onboxResponse.getPlaceSearchResponse() != null && onboxResponse.getPlaceSearchResponse().getPois() != null &&
                    !onboxResponse.getPlaceSearchResponse().getPois().isEmpty()) {
                // The same window is applied here, so pois are kept index-aligned with
                // oneboxResults. Each list's window is bounded by its own size.
                onboxResponse.getPlaceSearchResponse().setPois(onboxResponse.getPlaceSearchResponse().getPois().subList(
                    Math.min(fromIndex, onboxResponse.getPlaceSearchResponse().getPois().size()),
                    Math.min(toIndex, onboxResponse.getPlaceSearchResponse().getPois().size())));
            }

            //slice geoCodingResponse
            if (onboxResponse.getGeocoderResponse() != null && onboxResponse.getGeocoderResponse().getAddresses() != null &&
                    !onboxResponse.getGeocoderResponse().getAddresses().isEmpty()) {
                // Same window as the other lists; with 12 addresses and window 10 to 15 only
                // indexes 10 and 11 remain.
                onboxResponse.getGeocoderResponse().setAddresses(onboxResponse.getGeocoderResponse().getAddresses().subList(
                    Math.min(fromIndex, onboxResponse.getGeocoderResponse().getAddresses().size()),
                    Math.min(toIndex, onboxResponse.getGeocoderResponse().getAddresses().size())));
            }
        }
    }

    /**
     * True when either isAddressEmpty or isBrandWithCountry holds on the candidate; the caller
     * only asks this when there is exactly one candidate.
     */
    private boolean isBrand(TagCandidate tagCandidate) {
        if (tagCandidate.isAddressEmpty() || tagCandidate.isBrandWithCountry()) {
            return true;
        } else {
            return false;
        }
    }
}
