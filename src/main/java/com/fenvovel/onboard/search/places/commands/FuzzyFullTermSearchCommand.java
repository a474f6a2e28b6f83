/*
 * Fuzzy-search variant that supplies the base class's query: a fuzzy exact-name query over all
 * expanded queries. It builds the query only when the raw query is not a multi-token query already
 * matched by word grams, and only when at least one of its tokens qualifies for fuzzy matching. It
 * also skips rewritten queries with more than QUERY_TOKEN_LIMIT simple tokens and requests that
 * already have spellcheck results.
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
import java.util.List;

import org.apache.lucene.search.Query;

/**
 *
 * fuzzy search for all terms matched in user query.
 *
 */
public class FuzzyFullTermSearchCommand extends FuzzySearchCommand {

    /**
     * Rewritten queries with four or more simple tokens skip this command.
     */
    private static int QUERY_TOKEN_LIMIT = 3;

    @Override
    protected Query generateWhatQuery(PlaceSearchRequest request, PlaceSearchContext context)
        throws IOException {
        //skip multi-token queries that already have word-gram matches
        List<String> filterTokens = TokenUtility
            .getTokens("NAME_WORDGRAM_EXACT", request.getQuery(),
                       POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer());
        // Example: a query analysed into two word-gram tokens, with one word-gram match found,
        // returns null; a single-token query always goes on.
        if ((filterTokens.size() > 1) && (context.getQueryDetection().getWordGramMatchCount() > 0)) {
            return null;
        }

        //at least one token has to be eligible for fuzzy matching
        boolean containFilterToken = getFuzzyMatchQuery("NAME_WORDGRAM_EXACT",
                                                        request.getQuery(), POISearcher
                                                            .getSchemaPlaceQueryBuilder()
                                                            .getQueryAnalyzer()) != null;

        if (!containFilterToken) {
            return null;
        }

        // The query actually returned is built from the expanded queries against NAME_EXACT, not
        // from the tokens tested above.
        return getExactFuzzyQuery(request, context);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
                                ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> response) {

        if (super.isSkipped(request, context, response)) {
            return true;
        }

        //skip queries with too many tokens
        if (context.getContext().getPlaceSearchRewroteQuery().getSimpleTokenList()
            .size() > QUERY_TOKEN_LIMIT) {
            return true;
        }

        // Uses the base-class check for WORDGRAM_SPELLCHECK entries in the doc map.
        if (containsSpellCheckedResults(context.getContext())) {
            return true;
        }
        return false;
    }
}
