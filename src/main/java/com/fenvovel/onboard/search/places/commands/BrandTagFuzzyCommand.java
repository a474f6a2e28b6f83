/*
 * Runs the brand-tag search with fuzzily matched chain IDs, reusing BrandTagSearchCommand's search
 * with its own match type. Through isSkipped it runs only when earlier stages found nothing or
 * only a few word-gram-led results, and never when an exact brand tag matched.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;

/**
 * BrandTagFuzzyCommand is used to handle BrandTag fuzzy query
 * 
 */
public class BrandTagFuzzyCommand extends BrandTagSearchCommand {

    /**
     * construction method
     */
    public BrandTagFuzzyCommand() {
        super(MatchType.BRANDTAG_FUZZY, false);
    }

    @Override
    protected Collection<String> getChainIds(PlaceSearchRequest request, PlaceSearchContext context) {
        // The chain IDs come from the keys of the fuzzy chain-ID map, not from the request.
        return context.getQueryIdentifier().getFuzzyChainIdConf().keySet();
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
    	// Run only when nothing was found yet, or at most 5 docs whose first match is a word-gram match
        if (contextWrapper.getContext().getQueryIdentifier().matchExactBrandTag()) {
            // The three skip checks come first, so even an empty doc map leads to a run only when
            // the query matched a fuzzy tag, matched no exact tag and is not a good admin query.
            return true;
        }
        if (requestWrapper.getRequest().isGoodAdminQuery()) {
            return true;
        }
        if (!contextWrapper.getContext().getQueryIdentifier().matchFuzzyBrandTag()) {
            return true;
        }
        if (contextWrapper.getContext().getDocMap().size() == 0) {
            return false;
        }
        if (contextWrapper.getContext().getDocMap().size() <= 5) {
            // Only the entry the map's iterator yields first is examined, e.g. three docs whose
            // first entry is WORDGRAM run the search, while six docs always skip it.
            if (MatchType.WORDGRAM == contextWrapper.getContext().getDocMap().entrySet().iterator().next().getValue()) {
                return false;
            }
        }
        return true;
    }
}
