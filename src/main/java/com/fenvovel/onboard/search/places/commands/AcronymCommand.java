package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

/**
 * It builds the search by acronym query, by radius/smartgeo or by bounding box.
 */
public class AcronymCommand extends PlaceSearchCommand {

    /** Constructor method for AcronymCommand. */
    public AcronymCommand() {
        super(MatchType.ACRONYM);
    }

    /**
     * Constructor method for AcronymCommand.
     *
     * @param matchType match type
     */
    protected AcronymCommand(final MatchType matchType) {
        // Lets subclasses register their own match type while reusing this command's skip rules.
        super(matchType);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {

        // A bounding-box search takes precedence and never also produces the radius/smart-geo
        // queries.
        if (context.isBoundingBoxSearch()) {
            return buildSearchByBoundingBoxQuery(request, context);
        }

        return buildSearchByRadiusSmartGeoQuery(request, context);
    }

    /**
     * Make searchQueryList for Search By RadiusSmartGeo, the returned list contains two search
     * queries; the first one is the admin filtered query; the second one is the loose geo or
     * smartgeo filtered query;
     * 
     * @param request request instance containing searching inputs
     * @param context search context
     * @return search queries
     * @throws IOException
     */
    private List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request,
                    PlaceSearchContext context) throws IOException {

        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = getSchemaPlaceQueryBuilder();
        // One acronym query is built and reused as the base of both returned queries.
        Query acronymQuery =
                        schemaPlaceQueryBuilder.getPlaceAcronymQuery(context.getExpendedQueries());
        // An empty admin leaves the first query unfiltered. Otherwise it is filtered by admin
        // only, with no geo query.
        Query withAdminAcronymQuery = request.getAdmin().isEmpty() ? acronymQuery
                        : schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                                        request.getAdmin(), null);
        List<SearchQuery> searchQueryList =
                        new ArrayList<>(Arrays.asList(new SearchQuery(withAdminAcronymQuery, true)));

        Query disambiguousQuery = null;
        // The loose geo query is preferred over the smart geo query. Either one is combined with
        // the admin filter for the second query.
        if (context.getLooseGeoQuery() != null) {
            disambiguousQuery = schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                            request.getAdmin(), context.getLooseGeoQuery());
        } else {
            disambiguousQuery = schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                            request.getAdmin(), context.getSmartGeoQuery());
        }
        // The second query carries the context's smart recall number, unlike the first, which is
        // built with the flag true.
        searchQueryList.add(new SearchQuery(disambiguousQuery, context.getSmartRecallNumber()));
        return searchQueryList;
    }

    /**
     * Make searchQueryList for Search By Bounding Box
     * 
     * @param request request instance containing searching inputs
     * @param context search context
     * @return search queries
     * @throws IOException
     */
    private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request,
                    PlaceSearchContext context) throws IOException {

        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        List<SearchQuery> searchQueries = new ArrayList<>();

        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = getSchemaPlaceQueryBuilder();
        Query acronymQuery =
                        schemaPlaceQueryBuilder.getPlaceAcronymQuery(context.getExpendedQueries());

        // Each geohash list adds a query only when it is non-empty, with inner before adjacent. If
        // both lists are empty, an empty list is returned.
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            FilteredQuery innerQuery = schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                            boundingBoxSpatial.getGeohashInnerList(), null);
            searchQueries.add(new SearchQuery(innerQuery, MatchType.BOUNDINGBOX_INNER));
        }

        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            FilteredQuery adjacentQuery =
                            schemaPlaceQueryBuilder.getLocationFilteredQuery(acronymQuery,
                                            boundingBoxSpatial.getGeohashAdjacentList(), null);
            searchQueries.add(new SearchQuery(adjacentQuery, MatchType.BOUNDINGBOX_ADJACENT));
        }
        return searchQueries;
    }

    /**
     * This is used to control the SZM/CONSONANT only
     * 
     * @param requestWrapper request wrapper
     * @param contextWrapper context wrapper
     * @param responseWrapper response wrapper
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                    ContextWrapper<PlaceSearchContext> contextWrapper,
                    ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Runs only for CN queries whose languages include "SZM" or KR queries whose languages
        // include "CONSONANT". Every other query is skipped, and the parent's skip rules still
        // apply on top of this.
        return !((Region.is(Region.CN) && contextWrapper.getContext().getQueryLangs().contains("SZM"))
                        || (Region.is(Region.KR)
                                        && contextWrapper.getContext().getQueryLangs().contains("CONSONANT")))
                        || super.isSkipped(requestWrapper, contextWrapper, responseWrapper);
    }
}
