/*
 * Fuzzy search over the NAME_WORDGRAM_EXACT field, using the query analyzer of the shared schema
 * place query builder. The command is skipped when the base fuzzy command skips or when
 * spell-corrected results are already in the context. It builds no query for multi-token queries
 * that already had word-gram matches.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;

import org.apache.lucene.search.Query;

public class FuzzyWordGramSearchCommand extends FuzzySearchCommand {

    @Override
    protected Query generateWhatQuery(PlaceSearchRequest request, final PlaceSearchContext context) throws IOException {
        // A query with more than one analyzed token and at least one earlier word-gram match gets
        // null instead of a query. A single-token query always gets a fuzzy match query.
        if(TokenUtility.getTokens("NAME_WORDGRAM_EXACT", request.getQuery(), POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer()).size() > 1
                && context.getQueryDetection().getWordGramMatchCount() > 0) {
            return null;
        }
        return getFuzzyMatchQuery("NAME_WORDGRAM_EXACT", request.getQuery(), POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer());
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }
        //if already contains spell corrected results
        if(containsSpellCheckedResults(contextWrapper.getContext())) {
            return true;
        }
        return false;
    }
}
