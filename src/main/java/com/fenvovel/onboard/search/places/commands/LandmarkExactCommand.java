package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Address;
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
import com.fenvovel.onboard.search.places.queryunderstanding.AddressTagQueryHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Query;

/**
 * Landmark exact and needs to get landmark term from place search query. If there are multiple landmark terms, just needs
 * to search landmark terms (remove non-landmark word) without any other search term.
 *
 *     Input: landmark terms like: walmart, gas station, mcdonald, in, mall
 *     Output: 2 queries: a. walmart AND (gas OR gas station) AND (mcdonald OR walmart OR falconer OR donald) AND in AND mall
 *                        b. walmart AND (gas OR gas station) AND (mcdonald OR falconer OR donald) AND mall
 *                        with a, ranking should be better than b
 */
public class LandmarkExactCommand extends PlaceSearchCommand {
    public LandmarkExactCommand() {
        super(MatchType.LANDMARK);
    }
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
            PlaceSearchContext context) throws IOException {
        // If no landmark terms are found, only the single full-query search is built.
        Set<String> landmarkTerms = LandmarkQueryUnderstander.normalizeLandmarkQuery(context.getExpendedQueries());
        Query withLandmarkQuery = null;

        GeoAdminArea geoAdminArea = null;
        // Admin restriction is passed to the builder only in strict-admin mode; otherwise the area
        // stays null.
        if (FeatureManager.isStrictAdmin()) {
            geoAdminArea = request.getAdmin();
        }
        if (!landmarkTerms.isEmpty()) {
            withLandmarkQuery = POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(landmarkTerms, geoAdminArea,context.getQueryLangs());
        }

        Query withoutLandmarkQuery = null;
        // The full-query variant is built here only when a landmark-only query exists, so the
        // ternary below sees both or neither.
        if (withLandmarkQuery != null) {
            withoutLandmarkQuery = POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(context.getExpendedQueries(),
                    geoAdminArea,context.getQueryLangs());
        }

        // With both queries present, the full expanded query runs first and the landmark-only
        // query second. This matches the class note that query a should rank better than b.
        return (withoutLandmarkQuery != null) ?

                Arrays.asList(new SearchQuery(withoutLandmarkQuery, 0), new SearchQuery(withLandmarkQuery, 0))
                :
                Arrays.asList(new SearchQuery(POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(
                        context.getExpendedQueries(), geoAdminArea,context.getQueryLangs()), 0));
    }

    @Override
    protected void executeSearchQuery(List<SearchQuery> queries,
                                      RequestWrapper<PlaceSearchRequest> requestWrapper,
                                      ContextWrapper<PlaceSearchContext> contextWrapper,
                                      ResponseWrapper<PlaceSearchResponse> responseWrapper) throws IOException {
        // Queries go through the location-filtered execution path instead of the default one.
        executeSearchQueryWithLocationFilter(queries, requestWrapper, contextWrapper, responseWrapper);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }
        Address addrFromQualifiedQuery = contextWrapper
                .getContext().getQueryIdentifier().getAddressTag();
        // A qualified address containing a street is left to other commands.
        if (addrFromQualifiedQuery != null && AddressTagQueryHelper.hasStreet(addrFromQualifiedQuery)) {
            return true;
        }

        //since some query like "nat foster" or "tj max" being detected by landmark dic, but actually are part of brand,
        //so we should skip them
        if (contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch()) {
            return true;
        }
        // Queries matching a brand tag are also skipped.
        return contextWrapper.getContext().getQueryIdentifier().matchBrandTag();
    }
}
