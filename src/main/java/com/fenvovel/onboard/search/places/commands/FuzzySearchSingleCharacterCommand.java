/*
 * Builds a Chinese fuzzy place search that sends the whole query to the word-gram exact query
 * builder and then restricts it by location. It runs only when the base command does not skip, the
 * "chinese.fuzzy" setting is true, and the query languages are Chinese.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * Search places by only matching one character.
 *
 */
public class FuzzySearchSingleCharacterCommand extends PlaceSearchCommand {

    public FuzzySearchSingleCharacterCommand() {
        super(MatchType.FUZZY, true);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // The setting is read on each call here, not once at class load.
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper)
                || !SearchConfig.getConf().getBoolean("chinese.fuzzy")
                || !QueryIdentifierHelper.isCHISearch(contextWrapper.getContext().getQueryLangs());
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        SchemaPlaceQueryBuilder builder = getSchemaPlaceQueryBuilder();
        // The request query is passed as a single-element list instead of the expanded queries, so
        // rewrites are not matched by this command.
        Query query = builder.getPlaceWordGramExactQuery(Arrays.asList(request.getQuery()));

        Query geoQuery;
        // The loose geo query wins when present; otherwise the smart geo query is used.
        if(context.getLooseGeoQuery() != null){
            geoQuery =
                builder.getLocationFilteredQuery(query,
                        request.getAdmin(), context.getLooseGeoQuery());
        }
        else {
            geoQuery = builder
                .getLocationFilteredQuery(query,
                    request.getAdmin(), context.getSmartGeoQuery());
        }
        // Returns exactly one SearchQuery, paired with the context's smart recall number.
        return Arrays.asList(new SearchQuery(geoQuery, context.getSmartRecallNumber()));

    }
}
