/*
 * Exact search for important airports by name, across the expanded queries and query languages. An
 * admin area restricts the query only when the strict-admin feature is on. Execution goes through
 * the base class's location-filtered path, and isSkipped lets an airport code outweigh brand,
 * category and street signals.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * Search airport name exact.
 *
 */
public class ImportantAirportExactCommand extends PlaceSearchCommand {
    public ImportantAirportExactCommand() {
        super(MatchType.AIRPORT);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
        throws IOException {
        GeoAdminArea geoAdminArea = null;
        // Without strict admin, null is passed, so the request's admin area is not applied in the
        // query itself.
        if (FeatureManager.isStrictAdmin()) {
            geoAdminArea = request.getAdmin();
        }
        Query query =
            POISearcher.getSchemaPlaceQueryBuilder()
                .getExactImportantAirportQuery(context.getExpendedQueries(), geoAdminArea,
                    context.getQueryLangs());
        // The second argument is 0 here; the third comes from whether the searcher contains
        // landmark areas.
        return Arrays.asList(new SearchQuery(query, 0, getSearcher().containsLandmarkAreas()));
    }

    @Override
    protected void executeSearchQuery(List<SearchQuery> searchQueryList,
                                      RequestWrapper<PlaceSearchRequest> requestWrapper,
                                      ContextWrapper<PlaceSearchContext> contextWrapper,
                                      ResponseWrapper<PlaceSearchResponse> responseWrapper)
        throws IOException {
        // Replaces the default execution with the location-filtered variant for the whole query
        // list.
        executeSearchQueryWithLocationFilter(searchQueryList, requestWrapper, contextWrapper,
            responseWrapper);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // Order matters here: the airport code is checked first, so a query with both a code and a
        // brand tag is still searched. Without a code, a brand tag, a possible category search or
        // a street skips the command; otherwise it runs.
        if(queryIdentifier.containsAirportCode()) {
            return false;
        } else if(queryIdentifier.matchBrandTag()
            || queryIdentifier.mightBeCategorySearch()
            || queryIdentifier.containsStreet()) {
            return true;
        } else {
            return false;
        }
    }
}
