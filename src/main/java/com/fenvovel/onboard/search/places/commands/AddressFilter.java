package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This is used to get filtered address result, and search radius is also considered.
 */
public class AddressFilter extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Filter out address result whose address matching score is high, and distance between result
     * and user position meets certain condition.
     * 
     * @param requestWrapper request instance containing searching inputs
     * @param contextWrapper search context
     * @param responseWrapper response which wraps Place searching outputs
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                    ContextWrapper<PlaceSearchContext> contextWrapper,
                    ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

        // Reads the candidate list and replaces it only if some candidates pass the filter.
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> candidates = context.getCandidates();
        List<POI> addressCandidates = new ArrayList<POI>();
        // only filter if the query contains an address tag
        if (!context.getQueryIdentifier().isAddressTagNotEmpty()) {
            return;
        }

        TagCandidate tagCandidate = context.getQueryIdentifier().getTagCandidate();

        if (tagCandidate != null) {
            TagCandidate.ConjType type = tagCandidate.getConjType();
            // Queries whose tags are joined with NEAR keep all candidates.
            if (type != null && type == TagCandidate.ConjType.NEAR) {
                return;
            }
        }

        for (POI candidate : candidates) {
            // Candidates with no address matching score are dropped from the filtered list.
            Double addressMatchingScore = candidate.getRelevanceScore()
                            .getScore(PlaceRelevanceScore.PlaceRelevanceFeature.AddressMatchingScore);
            if (addressMatchingScore != null) {
                // A candidate is kept when its score is at least 0.8 and it lies within 100 miles,
                // which is 100 × 1609.344 = 160,934.4 meters.
                if (addressMatchingScore >= 0.8 && candidate.getDistance4Ranking() <= 100 * 1609.344) { // 100
                                                                                                        // miles
                    addressCandidates.add(candidate);
                }
            }
        }

        // If no candidate passes, the original list is kept, so this filter never empties the
        // candidates.
        if (CollectionUtils.isNotEmpty(addressCandidates)) {
            context.setCandidates(addressCandidates);
        }
    }

    /**
     * address filter is skipped if the query doesn't contain an address tag
     *
     * @param requestWrapper request wrapper
     * @param contextWrapper context wrapper
     * @param responseWrapper response wrapper
     * @return true If the command is skipped
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                    ContextWrapper<PlaceSearchContext> contextWrapper,
                    ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        return !contextWrapper.getContext().getQueryIdentifier().isAddressTagNotEmpty();
    }
}
