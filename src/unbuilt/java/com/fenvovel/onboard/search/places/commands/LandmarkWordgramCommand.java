/*
 * Builds a landmark wordgram query from the context's expanded queries and skips itself for brand,
 * category and most street or admin queries. buildQuery first asks
 * ExtendRadiusPopularPoiUnderstander whether the expanded queries yield a wordgram query, and it
 * goes on only if they do. It then builds the actual landmark query through POISearcher's schema
 * builder, limited to the request's admin area. The recall cap depends on whether the request is a
 * good admin query.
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
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

public class LandmarkWordgramCommand extends PlaceSearchCommand {
    /**
     * Recall cap for ordinary requests.
     */
    private static int MAX_RECALL = 20;
    /**
     * Smaller recall cap used when the request is a good admin query.
     */
    private static int MAX_RECALL_GOODADMIN = 10;

    public LandmarkWordgramCommand() {
        super(MatchType.LANDMARK_WORDGRAM);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        // The understander's result is only tested for null and then discarded; when it is null,
        // buildQuery returns null rather than a list, so no query is issued.
        if (ExtendRadiusPopularPoiUnderstander.getExtendRadiusWordGramQuery(context.getExpendedQueries(), context.getQueryLangs()) == null) {
            return null;
        }

        Query query = null;

        int maxRecall = MAX_RECALL;
        // Example: a good admin query gets at most 10 hits instead of 20.
        if (request.isGoodAdminQuery()) {
            maxRecall = MAX_RECALL_GOODADMIN;
        }

        query = POISearcher.getSchemaPlaceQueryBuilder().getLandmarkWordgramQuery(
                context.getExpendedQueries(), context.getQueryLangs(), request.getAdmin());

        return Arrays.asList(new SearchQuery(query, maxRecall));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
            return true;

        // In CN the command only runs when "ENG" is among the query languages.
        if (Region.is(Region.CN)) {
            if (!contextWrapper.getContext().getQueryLangs().contains("ENG")) {
                return true;
            }
        }

        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // A street or admin component causes a skip everywhere except TW, so in TW a query that
        // contains a street can still run this landmark search.
        if(queryIdentifier.matchBrandTag()
                || queryIdentifier.mightBeCategorySearch()
                || (queryIdentifier.containsStreetOrAdmin() && !Region.is(Region.TW))) {
            return true;
        }
        return false;
    }



}
