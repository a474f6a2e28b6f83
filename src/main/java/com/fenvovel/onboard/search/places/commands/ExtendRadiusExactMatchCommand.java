/*
 * Builds the queries for an exact popular-place search whose results are limited by an
 * extended-radius filter, sometimes paired with a word-gram popular query. buildQuery first asks
 * ExtendRadiusPopularPoiUnderstander for a word-gram query and returns null when there is none.
 * Otherwise it builds the exact query through getExtendRadiusExactQuery. It adds the word-gram
 * query only when every entry already in the context's doc map has a distance-free match type.
 * isSkipped adds region and query-identifier checks to the parent's skip rules.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.ExtendRadiusPopularPoiUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;

/**
 *
 * Exact popular match search with an extended search radius.
 * Adds a word-gram popular query when all existing matches are distance free.
 *
 */
public class ExtendRadiusExactMatchCommand extends PlaceSearchCommand {

    /**
     * Match types treated as distance free; a doc-map entry with any other type counts as a normal
     * match and suppresses the word-gram query.
     */
    private static Set<MatchType> DISTANCE_FREE_MATCH = new HashSet<MatchType>(
        Arrays.asList(MatchType.LANDMARK, MatchType.LANDMARK_WORDGRAM));
    /**
     * Recall size given to every SearchQuery this command builds, exact and word-gram alike.
     */
    private static int RECALL_SIZE = 10;

    public ExtendRadiusExactMatchCommand() {
        super(MatchType.EXACT_POPULAR, false);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
        throws IOException {
        Query wordgramQuery = ExtendRadiusPopularPoiUnderstander
            .getExtendRadiusWordGramQuery(context.getExpendedQueries(), context.getQueryLangs());
        // Without a word-gram query nothing is built, not even the exact query, and the method
        // returns null rather than an empty list.
        if (wordgramQuery == null) {
            return null;
        }
        Query query = getExtendRadiusExactQuery(context.getExpendedQueries(),
            context.getQueryLangs());
        SearchQuery searchQuery = new SearchQuery(query, MatchType.EXACT_POPULAR, RECALL_SIZE);

        boolean normalMatch = false;
        // The loop does not stop at the first normal match, but the outcome is the same. An empty
        // doc map leaves normalMatch false, so both queries are returned. A map holding only
        // LANDMARK and LANDMARK_WORDGRAM entries also gives two queries, while one EXACT_POPULAR
        // entry gives only the exact query.
        for (Map.Entry<?, MatchType> entry : context.getDocMap().entrySet()) {
            if (!DISTANCE_FREE_MATCH.contains(entry.getValue())) {
                normalMatch = true;
            }
        }

        if (!normalMatch) {
            SearchQuery wordgramSearchQuery = new SearchQuery(wordgramQuery,
                MatchType.WORD_GRAM_POPULAR, RECALL_SIZE);
            return Arrays.asList(searchQuery, wordgramSearchQuery);
        } else {
            return Arrays.asList(searchQuery);
        }
    }


    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
                                ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> response) {

        if (super.isSkipped(request, context, response)) {
            return true;
        }

        // Any request handled in the CN region skips this command, whatever the query.
        if (Region.is(Region.CN))
            return true;

        QueryIdentifier qi = context.getContext().getQueryIdentifier();

        // Brand, possible category and street-or-admin queries skip this command.
        if (qi.matchBrandTag() || qi.mightBeCategorySearch() || qi.containsStreetOrAdmin()) {
            return true;
        }

        return false;
    }

    /**
     * Builds the exact-match query over every expanded query and language, then wraps it in the
     * schema builder's extended-radius filter.
     */
    public Query getExtendRadiusExactQuery(Collection<String> queries, Collection<String> langs)
        throws IOException {
        Query query = getSchemaPlaceQueryBuilder().getExactMatchQuery(queries, langs);
        return getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(query);
    }

}
