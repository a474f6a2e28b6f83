/*
 * Builds exact-match place queries over the expanded query tokens and hands them to the shared
 * PlaceSearchCommand execution, which tags results as EXACT. The context decides the shape. A
 * bounding-box search yields up to two queries, one for inner and one for adjacent geohash cells.
 * Any other search yields one query, optionally narrowed by the context's loose or smart geo
 * query. isSkipped first defers to the parent's checks and then excludes brand-tag, CN SZM and
 * exact-category queries.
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
import org.apache.lucene.search.Query;

/**
 * Query based on the tokens pool exact match
 */

public class PackedExactCommand extends PlaceSearchCommand
{
    public PackedExactCommand()
    {
        super(MatchType.EXACT);
    }


    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
            throws IOException
    {
        if (context.isBoundingBoxSearch())
        { // bounding box search
            return buildSearchByBoundingBoxQuery(request, context);
        }
        return buildSearchByRadiusSmartGeoQuery(request, context);
    }


    /**
     * Radius path: matches the expanded queries, plus, for each one containing a space, the same
     * text with every space removed, so "coffee shop" also matches "coffeeshop". The HashSet drops
     * duplicates, and with no expanded queries the token set stays empty.
     */
    private List<SearchQuery> buildSearchByRadiusSmartGeoQuery(
            PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        Query query;

        Set<String> tokens = new HashSet<>();
        if (!CollectionUtils.isEmpty(context.getExpendedQueries()))
        {
            tokens.addAll(context.getExpendedQueries());
            // also add the tokens with spaces removed
            for (String q : context.getExpendedQueries())
            {
                if (q.indexOf(" ") != -1)
                {
                    tokens.add(q.replace(" ", ""));
                }
            }
        }
        query = null;
        // For an exact brand tag the raw request query replaces the token set, so neither the
        // expansions nor their space-stripped forms are used.
        if (context.getQueryIdentifier().matchExactBrandTag())
        {
            query = getSchemaPlaceQueryBuilder().getExactMatchQuery(Arrays.asList(request.getQuery()), context.getQueryLangs());
        }
        else
        {
            query = getSchemaPlaceQueryBuilder().getExactMatchQuery(tokens, context.getQueryLangs());
        }
        // When both are present, the loose geo query is used instead of the smart geo query. When
        // the condition fails, the query goes out with no location or admin filter.
        if (meetAddLocationFilterCondition(request))
        {
            if (context.getLooseGeoQuery() != null)
            {
                query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(query, request.getAdmin(),
                        context.getLooseGeoQuery());
            }
            else
            {
                query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(query, request.getAdmin(),
                        context.getSmartGeoQuery());
            }
        }

        // The single query carries the context's smart recall number.
        return Arrays.asList(new SearchQuery(query, context.getSmartRecallNumber()));
    }


    /**
     * Outside the KR region the location filter always applies. In KR it applies only for a
     * nearby-only request or a non-empty admin; for example, a KR request with null admin and
     * nearbyOnly false gets false and therefore an unfiltered query.
     */
    private boolean meetAddLocationFilterCondition(PlaceSearchRequest request)
    {
        if (!Region.is(Region.KR))
        {
            return true;
        }
        // Search by the pivot point
        if (request.isNearbyOnly())
        {
            return true;
        }

        // Search by the admin info
        if (request.getAdmin() != null && !request.getAdmin().isEmpty())
        {
            return true;
        }
        return false;
    }


    /**
     * Bounding-box path: returns zero, one or two queries, with the inner one before the adjacent
     * one, each tagged with its MatchType instead of a recall number. The expanded queries are
     * used as given, without the space-stripped variants.
     */
    private List<SearchQuery> buildSearchByBoundingBoxQuery(
            PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        BoundingBoxSpatial spatial = context.getBoundingBoxSpatial();
        List<SearchQuery> searchQueryList = new ArrayList<SearchQuery>();

        // (1) search geo-hashes that are in the bounding box
        if (!CollectionUtils.isEmpty(spatial.getGeohashInnerList()))
        {
            Query query = getSchemaPlaceQueryBuilder().getExactMatchQuery(
                    context.getExpendedQueries(), spatial.getGeohashInnerList(), null, context.getQueryLangs());
            searchQueryList.add(new SearchQuery(query, MatchType.BOUNDINGBOX_INNER));
        }

        // (2) search geo-hashes that are adjacent to the geo-hashes in 1)
        if (!CollectionUtils.isEmpty(spatial.getGeohashAdjacentList()))
        {
            Query query = getSchemaPlaceQueryBuilder().getExactMatchQuery(
                    context.getExpendedQueries(), spatial.getGeohashAdjacentList(), null, context.getQueryLangs());
            searchQueryList.add(new SearchQuery(query, MatchType.BOUNDINGBOX_ADJACENT));
        }
        return searchQueryList;
    }


    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // The parent's skip rules are checked first, so they apply before the ones below.
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        PlaceSearchContext context = contextWrapper.getContext();

        // skip the brand tag search
        if (contextWrapper.getContext().getQueryIdentifier().matchBrandTag())
        {
            return true;
        }

        // skip the SZM query for cn
        if (!context.isBoundingBoxSearch() && Region.is(Region.CN) && context.getQueryLangs().contains("SZM"))
        {
            // Bounding-box searches are exempt from this check, so an SZM query in CN still runs
            // there.
            return true;
        }

        if (context.getQueryIdentifier().isExactCategorySearch())
        {
            return true;
        }

        return false;
    }
}
