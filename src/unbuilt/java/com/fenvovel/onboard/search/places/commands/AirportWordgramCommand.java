/*
 * Adds airport word-gram queries for a place search. In the TW region it first adds an
 * airport-code query for the first AIRPORT-typed document met while iterating the context's doc id
 * map. It then adds a word-gram query over the expanded queries plus the airport rewrite of the
 * request, when that rewrite is non-empty.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.Query;

public class AirportWordgramCommand extends PlaceSearchCommand {

    public AirportWordgramCommand() {
        super(MatchType.AIRPORT_WORDGRAM);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        List<SearchQuery> queries = new ArrayList<>();

        if (Region.is(Region.TW)) {
            for (Map.Entry<Integer, MatchType> entry : context.getDocIdMap().entrySet()) {
                if (entry.getValue() == MatchType.AIRPORT) {
                    POI p = getSearcher().retrievePoi(entry.getKey(), context.getDoc2PoiHelper());
                    Query q = getSchemaPlaceQueryBuilder().getAirportCodeQuery(Arrays.asList(p.getAirportCode()));
                    queries.add(new SearchQuery(q));
                    // Stops at the first AIRPORT entry, so at most one code query is added; if
                    // there are several, the map's iteration order decides which one.
                    break;
                }
            }
        }

        String expentQuery = AirportQueryUnderstander.queryRewrite(request, context);

        if (expentQuery != null && !expentQuery.isEmpty()) {
            context.getExpendedQueries();
            // Copying into a set merges the rewrite with the expanded queries and drops any
            // duplicate strings.
            Set<String> set = new HashSet<>();
            set.addAll(context.getExpendedQueries());
            set.add(expentQuery);

            Query q = getSchemaPlaceQueryBuilder().getAirportWordgramQuery(set, context.getQueryLangs(),
                    request.getAdmin());
            queries.add(new SearchQuery(q));
        }

        // When no query was built, null is returned rather than an empty list.
        return queries.isEmpty() ? null : queries;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> req, ContextWrapper<PlaceSearchContext> ctx,
            ResponseWrapper<PlaceSearchResponse> resp) {
        if (super.isSkipped(req, ctx, resp))
            return true;

        // In CN, the step needs "ENG" among the query languages.
        if (Region.is(Region.CN) && !ctx.getContext().getQueryLangs().contains("ENG"))
            return true;

        QueryIdentifier qi = ctx.getContext().getQueryIdentifier();

        // An airport code in the query keeps the step running even when a brand tag or category
        // search was also detected; without one, either of those skips it.
        if (qi.containsAirportCode()) {
            return false;
        } else if (qi.matchBrandTag() || qi.mightBeCategorySearch()) {
            return true;
        }
        return false;
    }
}
