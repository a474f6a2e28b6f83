/*
 * Builds exact-match place queries for radius searches and for bounding-box searches. buildQuery
 * picks the path from the context. For a bounding box, it builds one query for the inner geohash
 * cells and one for the adjacent cells, each tagged with its own MatchType. Otherwise it builds a
 * single query from the expanded query strings and filters it with the context's loose or smart
 * geo query. isSkipped excludes brand and category queries, and in CN it also excludes radius
 * searches whose languages include "SZM".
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

public class PackedExactCommand extends PlaceSearchCommand {
	public PackedExactCommand() {
		super(MatchType.EXACT);
	}

	@Override
	protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
		// Bounding-box searches produce up to two tagged queries; every other search produces
		// exactly one.
		if (context.isBoundingBoxSearch()) {
			return buildSearchByBoundingBoxQuery(request, context);
		} else {
            return buildSearchByRadiusSmartGeoQuery(request, context);
        }
	}

	private List<SearchQuery> buildSearchByRadiusQuery(PlaceSearchRequest request, PlaceSearchContext context)
			throws IOException {

		List<String> geohashes = getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(request.getSearchLat(),
				request.getSearchLon(), context.getStoppedDistance());

		Set<String> queryStrings = new HashSet<>();
		if (!CollectionUtils.isEmpty(context.getExpendedQueries())) {
			queryStrings.addAll(context.getExpendedQueries());
			for (String expendedQuery : context.getExpendedQueries()) {
				if (expendedQuery.indexOf(" ") != -1) {
					queryStrings.add(expendedQuery.replace(" ", ""));
				}
			}
		}
		Query query = null;
		if (context.getQueryIdentifier().matchBrandTag()) {
			Query baseQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(Arrays.asList(request.getQuery()),
					context.getQueryLangs());
			query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(baseQuery, geohashes, request.getAdmin());
		} else {
			query = getSchemaPlaceQueryBuilder().getExactMatchQuery(queryStrings, geohashes, request.getAdmin(),
					context.getQueryLangs());
		}

		FilteredQuery filteredQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(query, geohashes,
				request.getAdmin());

		return Arrays.asList(new SearchQuery(filteredQuery, context.getSmartRecallNumber()));
	}

    private List<SearchQuery> buildSearchByRadiusSmartGeoQuery(PlaceSearchRequest request, PlaceSearchContext context)
            throws IOException {

        // The set holds every expanded query plus a copy with all spaces removed. For example,
        // "pizza hut" also adds "pizzahut", and the HashSet drops duplicates. With no expanded
        // queries the set stays empty.
        Set<String> queryStrings = new HashSet<>();
        if (!CollectionUtils.isEmpty(context.getExpendedQueries())) {

            queryStrings.addAll(context.getExpendedQueries());
            for (String expendedQuery : context.getExpendedQueries()) {
                if (expendedQuery.indexOf(" ") != -1) {
                    queryStrings.add(expendedQuery.replace(" ", ""));
                }
            }
        }
        Query query = null;
        // For an exact brand tag, only the raw request text is matched and the expanded strings
        // are ignored.
        if (context.getQueryIdentifier().matchExactBrandTag()) {
            query = getSchemaPlaceQueryBuilder().getExactMatchQuery(Arrays.asList(request.getQuery()),
                    context.getQueryLangs());
        } else {
            query = getSchemaPlaceQueryBuilder().getExactMatchQuery(queryStrings, context.getQueryLangs());
        }

        Query filteredQuery;
        // The loose geo query takes precedence; the smart geo query is used only when no loose one
        // is set.
        if (context.getLooseGeoQuery() != null) {
            filteredQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(query, request.getAdmin(),
                    context.getLooseGeoQuery());
        } else {
            filteredQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(query, request.getAdmin(),
                    context.getSmartGeoQuery());
        }

        return Arrays.asList(new SearchQuery(filteredQuery, context.getSmartRecallNumber()));
    }

	private List<SearchQuery> buildSearchByBoundingBoxQuery(PlaceSearchRequest request, PlaceSearchContext context)
			throws IOException {
		// Each geohash list is checked on its own. If both are empty, the returned list is empty
		// and no query runs.
		BoundingBoxSpatial spatial = context.getBoundingBoxSpatial();

		List<SearchQuery> searchQueries = new ArrayList<>();
		if (!CollectionUtils.isEmpty(spatial.getGeohashInnerList())) {
			// The admin argument is null, so only the inner geohash cells restrict this query.
			Query baseQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(context.getExpendedQueries(),
					spatial.getGeohashInnerList(), null, context.getQueryLangs());

			searchQueries.add(new SearchQuery(baseQuery, MatchType.BOUNDINGBOX_INNER));
		}

		if (!CollectionUtils.isEmpty(spatial.getGeohashAdjacentList())) {
			// Same exact match as the inner query, but over the adjacent cells, so its hits can be
			// told apart by MatchType.
			Query baseQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(context.getExpendedQueries(),
					spatial.getGeohashAdjacentList(), null, context.getQueryLangs());

			searchQueries.add(new SearchQuery(baseQuery, MatchType.BOUNDINGBOX_ADJACENT));
		}

		return searchQueries;
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
		if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
			return true;
		}

		PlaceSearchContext context = contextWrapper.getContext();
		// The SZM rule applies only to CN radius searches, so a CN bounding-box search with "SZM"
		// is not skipped for that reason.
		return context.getQueryIdentifier().matchBrandTag()
				|| (!context.isBoundingBoxSearch() && Region.is(Region.CN)
						&& context.getQueryLangs().contains("SZM"))
				|| context.getQueryIdentifier().mightBeCategorySearch();
	}
}
