/*
 * Recalls popular POIs whose names exactly match an expanded query, using an extended-radius
 * filter from the schema query builder, with each query capped at RECALL_SIZE. buildQuery always
 * returns the exact query. It adds a wordgram query only when every doc already in the context's
 * map was matched as a landmark, or when the map is empty. The parent command executes the
 * returned list in order. isSkipped excludes the CN region and brand, category and street/admin
 * queries.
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

public class ExtendRadiusExactMatchCommand extends PlaceSearchCommand
{
    /**
     * Match types that do not depend on distance; documents found only through these do not stop
     * the wordgram fallback.
     */
    private static Set<MatchType> DISTANCE_FREE_MATCH =
            new HashSet<>(Arrays.asList(MatchType.LANDMARK, MatchType.LANDMARK_WORDGRAM));
    private static int RECALL_SIZE = 10;

    public ExtendRadiusExactMatchCommand()
    {
        super(MatchType.EXACT_POPULAR, false);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
    throws IOException
    {
        Query wordGramQuery =
                ExtendRadiusPopularPoiUnderstander.getExtendRadiusWordGramQuery(context.getExpendedQueries(),
                        context.getQueryLangs());
        // A null wordgram query prevents the exact query too, since the method returns before
        // building it.
        if (wordGramQuery == null) {
            return null;
        }

        SearchQuery exactQuery =
                new SearchQuery(getExtendRadiusExactQuery(context.getExpendedQueries(), context.getQueryLangs()),
                        MatchType.EXACT_POPULAR, RECALL_SIZE);
        boolean allExact = false;
        // The flag becomes true if any existing entry has a match type outside
        // DISTANCE_FREE_MATCH. For example, {LANDMARK, EXACT} gives true, so only the exact query
        // runs, while {LANDMARK} or an empty map gives false, so both queries run.
        for (Map.Entry<Integer, MatchType> matches : context.getDocIdMap().entrySet()) {
            if (!DISTANCE_FREE_MATCH.contains(matches.getValue())) {
                allExact = true;
            }
        }
        if (!allExact) {
            SearchQuery wordgramSearchQuery =
                    new SearchQuery(wordGramQuery, MatchType.WORD_GRAM_POPULAR, RECALL_SIZE);
            return Arrays.asList(exactQuery, wordgramSearchQuery);
        }
        return Arrays.asList(exactQuery);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }
        if (Region.is(Region.CN)) {
            return true;
        }
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        return queryIdentifier.matchBrandTag() || queryIdentifier.mightBeCategorySearch()
                || queryIdentifier.containsStreetOrAdmin();
    }

    public Query getExtendRadiusExactQuery(Collection<String> expendQueries, Collection<String> queryLangs)
    throws IOException
    {
        // Exact matching of the expanded queries in the query languages, then wrapped by
        // getExtendRadiusFilteredQuery.
        Query exactQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(expendQueries, queryLangs);
        return getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(exactQuery);
    }
}
