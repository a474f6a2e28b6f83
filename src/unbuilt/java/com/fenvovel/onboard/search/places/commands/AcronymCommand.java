/*
 * Builds Lucene queries that match places by acronym, using the expanded query strings from the
 * search context. buildQuery picks one of two shapes. With a bounding box, it builds one query per
 * non-empty geohash set (inner, then adjacent), each tagged with its match type. Otherwise it
 * builds a single query filtered by the request's admin value and a geo query, recalled up to the
 * context's smart recall number. The step is skipped outside the CN region, when the query
 * languages lack "SZM", or when the base class says so.
 */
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

public class AcronymCommand extends PlaceSearchCommand {

    public AcronymCommand() {
        super(MatchType.ACRONYM);
    }

    /**
     * Lets a subclass such as AcronymPrefixCommand run under its own match type while reusing the
     * skip rules.
     */
    protected AcronymCommand(MatchType matchType) {
        super(matchType);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        if (context.isBoundingBoxSearch())
            return buildSearchByBoundingBoxQuery(request, context);
        else
            return buildSearchByRadiusSmartGeoQuery(request, context);
    }

    private List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request,
            PlaceSearchContext context) throws IOException {
        SchemaPlaceQueryBuilder queryBuilder = getSchemaPlaceQueryBuilder();
        Query acronymQuery = queryBuilder.getPlaceAcronymQuery(context.getExpendedQueries());

        Query query;

        // When the context has a loose geo query, it is used as the location filter in place of
        // the smart geo query.
        if (context.getLooseGeoQuery() != null) {
            query = queryBuilder.getLocationFilteredQuery(acronymQuery, request.getAdmin(), context.getLooseGeoQuery());
        } else {
            query = queryBuilder.getLocationFilteredQuery(acronymQuery, request.getAdmin(), context.getSmartGeoQuery());
        }
        return Arrays.asList(new SearchQuery(query, context.getSmartRecallNumber()));
    }

    private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request,
            PlaceSearchContext context) throws IOException {
        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();

        List<SearchQuery> searchQueryList = new ArrayList<>();
        SchemaPlaceQueryBuilder queryBuilder = getSchemaPlaceQueryBuilder();
        Query acronymQuery = queryBuilder.getPlaceAcronymQuery(context.getExpendedQueries());

        // inner search
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            FilteredQuery q = queryBuilder.getLocationFilteredQuery(acronymQuery, boundingBoxSpatial.getGeohashInnerList());
            searchQueryList.add(new SearchQuery(q, MatchType.BOUNDINGBOX_INNER));
        }

        // adjacent search
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            FilteredQuery q = queryBuilder.getLocationFilteredQuery(acronymQuery,
                    boundingBoxSpatial.getGeohashAdjacentList());
            searchQueryList.add(new SearchQuery(q, MatchType.BOUNDINGBOX_ADJACENT));
        }

        // Holds zero, one or two queries; with both geohash lists empty the list is empty and
        // nothing is searched.
        return searchQueryList;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> req, ContextWrapper<PlaceSearchContext> ctx,
            ResponseWrapper<PlaceSearchResponse> resp) {
        // The region and language checks short-circuit, so the base class's check runs only for CN
        // requests whose languages include "SZM".
        return !Region.is(Region.CN) || !ctx.getContext().getQueryLangs().contains("SZM") || super.isSkipped(req, ctx, resp);
    }
}
