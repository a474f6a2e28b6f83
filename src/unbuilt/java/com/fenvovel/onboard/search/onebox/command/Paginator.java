/*
 * Cuts the response down to one page, from the request's start index up to start plus number with
 * the end excluded. It applies the same bounds to the result list, the place-search POIs and the
 * geocoder addresses, clamping each to its own size. It sets hasMore when results remain past the
 * page.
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
        OneboxResponse response = responseWrapper.getResponse();
        
        // Example: start 10 and number 5 give end 15, so the page holds indices 10 to 14.
        int start = request.getStartIndex();
        int end = request.getStartIndex() + request.getNumber();
        // A number of zero or less makes start >= end, and the response is left unpaged.
        if(response == null || 
                response.getOneboxResults() == null || 
                response.getOneboxResults().isEmpty() || start >= end) {
            return;
        }
        int total = response.getOneboxResults().size();
        // start is clamped to the result count, so a page past the end is empty. The new list is a view backed
        // by the old one.
        response.setOneboxResults(response.getOneboxResults().subList(Math.min(start, total), Math.min(end, total)));
        // The flag is only ever set to true here; otherwise its earlier value stays. Example: with
        // 20 results and end 15, it becomes true; with 15 results, it is left as it was.
        if(total > end) {
            response.setHasMore(true);
        }
                
        // The POIs are sliced with the same start and end but clamped to their own length, so
        // their page matches the result page only when both lists line up.
        if(response.getPlaceSearchResponse() != null && response.getPlaceSearchResponse().getPois() != null 
                && !response.getPlaceSearchResponse().getPois().isEmpty()) {
            response.getPlaceSearchResponse().setPois(response.getPlaceSearchResponse().getPois()
                    .subList(Math.min(start, response.getPlaceSearchResponse().getPois().size()),
                            Math.min(end, response.getPlaceSearchResponse().getPois().size())));
        }
        
        // The geocoder addresses get the same independent slicing as the POIs above.
        if(response.getGeocoderResponse() != null && response.getGeocoderResponse().getAddresses() != null 
                && !response.getGeocoderResponse().getAddresses().isEmpty()) {
            response.getGeocoderResponse().setAddresses(response.getGeocoderResponse().getAddresses()
                    .subList(Math.min(start, response.getGeocoderResponse().getAddresses().size()),
                            Math.min(end, response.getGeocoderResponse().getAddresses().size())));
        }     
    }
    
    private boolean isBrand(TagCandidate tc){
        return tc.isAddressEmpty() || tc.isBrandWithCountry();
    }
}
